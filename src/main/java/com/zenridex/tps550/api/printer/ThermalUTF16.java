/*
 * Turns a string into two bytes per character, using two parallel tables keyed 1 to 80:
 * charStrings holds the text for each key and byteCodes holds the byte for it. The constructor
 * fills both tables, and the conversion methods read them. getNumberUnixCode codes each character
 * on its own, in input order. getUniXCode reverses the character order and, through getCharCode,
 * picks a variant key for each character from the keys of the characters before and after it.
 * isHeadOrBottom and isLastChar classify a neighbour's key to steer that choice.
 */
package com.zenridex.tps550.api.printer;

import java.util.HashMap;

/**
 * Converts Arabic characters according to
 * the order and display of unicode code of UTF16.
 */
public class ThermalUTF16 {
    /**
     * Byte value for each key 1 to 80. Several characters own two to four consecutive keys, and
     * getCharCode reaches the higher ones by adding 1, 2 or 3 to the lowest key, so inserting or
     * removing an entry would shift those offsets.
     */
    HashMap<Integer, Byte> byteCodes = new HashMap();
    /**
     * Text for each key, parallel to byteCodes. Lookups scan keys upward and stop at the first
     * equal string, so a repeated string is only ever found at its lowest key. Key 67 holds two
     * characters, so it never equals the single-character substrings compared against it.
     */
    HashMap<Integer, String> charStrings = new HashMap();
    public ThermalUTF16() {
        
        // Both tables must be filled before any conversion, because getCharCode unboxes the map
        // values and a missing key would throw.
        InitBCode();
    }
    /**
     * Keys run 1 to 80 in both tables with no gaps, which the fixed loop bounds elsewhere rely on.
     */
    private void InitBCode() {
        byteCodes.put(1, (byte) 0x60);
        byteCodes.put(2, (byte) 0x61);
        byteCodes.put(3, (byte) 0x62);
        byteCodes.put(4, (byte) 0x63);
        byteCodes.put(5, (byte) 0x64);
        byteCodes.put(6, (byte) 0x65);
        byteCodes.put(7, (byte) 0x66);
        byteCodes.put(8, (byte) 0x67);
        byteCodes.put(9, (byte) 0x68);
        byteCodes.put(10, (byte) 0x69);
        byteCodes.put(11, (byte) 0x8a);
        byteCodes.put(12, (byte) 0x8b);
        byteCodes.put(13, (byte) 0x8c);
        byteCodes.put(14, (byte) 0x81);
        byteCodes.put(15, (byte) 0x8e);
        byteCodes.put(16, (byte) 0x8f);
        byteCodes.put(17, (byte) 0x8d);
        byteCodes.put(18, (byte) 0x8e);
        byteCodes.put(19, (byte) 0x90);
        byteCodes.put(20, (byte) 0x91);
        byteCodes.put(21, (byte) 0x57);
        byteCodes.put(22, (byte) 0x58);
        byteCodes.put(23, (byte) 0x96);
        byteCodes.put(24, (byte) 0x97);
        byteCodes.put(25, (byte) 0x9a);
        byteCodes.put(26, (byte) 0x9b);
        byteCodes.put(27, (byte) 0x9e);
        byteCodes.put(28, (byte) 0x9f);
        byteCodes.put(29, (byte) 0x7a);
        byteCodes.put(30, (byte) 0x7c);
        byteCodes.put(31, (byte) 0xa2);
        byteCodes.put(32, (byte) 0xa3);
        byteCodes.put(33, (byte) 0xa6);
        byteCodes.put(34, (byte) 0xa7);
        byteCodes.put(35, (byte) 0xa9);
        byteCodes.put(36, (byte) 0xab);
        byteCodes.put(37, (byte) 0xad);
        byteCodes.put(38, (byte) 0xaf);
        byteCodes.put(39, (byte) 0x8a);
        byteCodes.put(40, (byte) 0xb2);
        byteCodes.put(41, (byte) 0xb3);
        byteCodes.put(42, (byte) 0xb6);
        byteCodes.put(43, (byte) 0xb7);
        byteCodes.put(44, (byte) 0xba);
        byteCodes.put(45, (byte) 0xbb);
        byteCodes.put(46, (byte) 0xbe);
        byteCodes.put(47, (byte) 0xbf);
        byteCodes.put(48, (byte) 0xc1);
        byteCodes.put(49, (byte) 0xc5);
        byteCodes.put(50, (byte) 0xc9);
        byteCodes.put(51, (byte) 0xca);
        byteCodes.put(52, (byte) 0xcc);
        byteCodes.put(53, (byte) 0xcb);
        byteCodes.put(54, (byte) 0xcd);
        byteCodes.put(55, (byte) 0xce);
        byteCodes.put(56, (byte) 0xd0);
        byteCodes.put(57, (byte) 0xcf);
        byteCodes.put(58, (byte) 0xd2);
        byteCodes.put(59, (byte) 0xd3);
        byteCodes.put(60, (byte) 0xd6);
        byteCodes.put(61, (byte) 0xd7);
        byteCodes.put(62, (byte) 0xda);
        byteCodes.put(63, (byte) 0xdb);
        byteCodes.put(64, (byte) 0x92);
        byteCodes.put(65, (byte) 0x94);
        byteCodes.put(66, (byte) 0xde);
        byteCodes.put(67, (byte) 0xdf);
        byteCodes.put(68, (byte) 0xe0);
        byteCodes.put(69, (byte) 0xe2);
        byteCodes.put(70, (byte) 0xe3);
        byteCodes.put(71, (byte) 0xe6);
        byteCodes.put(72, (byte) 0xe7);
        byteCodes.put(73, (byte) 0xED);
        byteCodes.put(74, (byte) 0xe9);
        byteCodes.put(75, (byte) 0xec);
        byteCodes.put(76, (byte) 0xeb);
        byteCodes.put(77, (byte) 0xef);
        byteCodes.put(78, (byte) 0xf2);
        byteCodes.put(79, (byte) 0xf3);
        byteCodes.put(80, (byte) 0x73);
        
        
        // Same keys as byteCodes above: entry k here is the text whose byte is byteCodes entry k.
        charStrings.put(1, "0");
        charStrings.put(2, "1");
        charStrings.put(3, "2");
        charStrings.put(4, "3");
        charStrings.put(5, "4");
        charStrings.put(6, "5");
        charStrings.put(7, "6");
        charStrings.put(8, "7");
        charStrings.put(9, "8");
        charStrings.put(10, "9");
        charStrings.put(11, "\u060c");
        charStrings.put(12, "-");
        charStrings.put(13, "\u061f");
        charStrings.put(14, "\u0622");
        charStrings.put(15, "\u0626");
        charStrings.put(16, "\u0621");
        charStrings.put(17, "\u0627");
        charStrings.put(18, "\u0627");
        charStrings.put(19, "\u0628");
        charStrings.put(20, "\u0628");
        charStrings.put(21, "\u067e");
        charStrings.put(22, "\u067e");
        charStrings.put(23, "\u062a");
        charStrings.put(24, "\u062a");
        charStrings.put(25, "\u062b");
        charStrings.put(26, "\u062b");
        charStrings.put(27, "\u062c");
        charStrings.put(28, "\u062c");
        charStrings.put(29, "\u0686");
        charStrings.put(30, "\u0686");
        charStrings.put(31, "\u062d");
        charStrings.put(32, "\u062d");
        charStrings.put(33, "\u062e");
        charStrings.put(34, "\u062e");
        charStrings.put(35, "\u062f");
        charStrings.put(36, "\u0630");
        charStrings.put(37, "\u0631");
        charStrings.put(38, "\u0632");
        charStrings.put(39, "\u0698");
        charStrings.put(40, "\u0633");
        charStrings.put(41, "\u0633");
        charStrings.put(42, "\u0634");
        charStrings.put(43, "\u0634");
        charStrings.put(44, "\u0635");
        charStrings.put(45, "\u0635");
        charStrings.put(46, "\u0636");
        charStrings.put(47, "\u0636");
        charStrings.put(48, "\u0637");
        charStrings.put(49, "\u0638");
        charStrings.put(50, "\u0639");
        charStrings.put(51, "\u0639");
        charStrings.put(52, "\u0639");
        charStrings.put(53, "\u0639");
        charStrings.put(54, "\u063a");
        charStrings.put(55, "\u063a");
        charStrings.put(56, "\u063a");
        charStrings.put(57, "\u063a");
        charStrings.put(58, "\u0641");
        charStrings.put(59, "\u0641");
        charStrings.put(60, "\u0642");
        charStrings.put(61, "\u0642");
        charStrings.put(62, "\u0643");
        charStrings.put(63, "\u0643");
        charStrings.put(64, "\u06af");
        charStrings.put(65, "\u06af");
        charStrings.put(66, "\u0644");
        charStrings.put(67, "\u0644\u0627");
        charStrings.put(68, "\u0644");
        charStrings.put(69, "\u0645");
        charStrings.put(70, "\u0645");
        charStrings.put(71, "\u0646");
        charStrings.put(72, "\u0646");
        charStrings.put(73, "\u0648");
        charStrings.put(74, "\u0647");
        charStrings.put(75, "\u0647");
        charStrings.put(76, "\u0647");
        charStrings.put(77, "\u06cc");
        charStrings.put(78, "\u064a");
        charStrings.put(79, "\u064a");
        charStrings.put(80, " ");
        
    }
    
    /**
     * Null or empty input gives an empty array. Example: "12" matches keys 2 and 3, giving {0x06,
     * 0x61, 0x06, 0x62}.
     */
    public byte[] getNumberUnixCode(String data) {
        if (data == null || "".equals(data)) return new byte[0];
        
        int i;
        // Each character takes two bytes: 0x06, then its code without neighbour forms, from its
        // lowest key. A character not found among keys 1 to 79, including space (key 80), leaves
        // both bytes 0.
        byte[] px = new byte[data.length() * 2];
        for (i = 0; i <= data.length() - 1; i++) {
            for (int j = 1; j <= 79; j++) {
                if (data.substring(i, i + 1).equals(charStrings.get(j))) {
                    px[i * 2] = 0x06;
                    // With both flags false, getCharCode returns the byte of the key itself for
                    // every lowest key, so front is not needed and 0 is passed.
                    px[i * 2 + 1] = getCharCode(j, false, false, 0);
                    break;
                }
            }
        }
        return px;
    }

    /**
     * Output positions are mirrored: character i fills bytes len*2-(2i+2) and len*2-(2i+1). For
     * "ab", b goes to bytes 0 and 1 and a goes to bytes 2 and 3. Null or empty input gives an
     * empty array.
     */
    public byte[] getUniXCode(String data) {
        if (data == null || "".equals(data)) return new byte[0];
       
        String strdata = data.replaceAll("\u06a9", "\u0643").replaceAll("\u064a", "\u06cc");
           
        int lentg = strdata.length() * 2;    //The length of the return byte array
        byte[] px = new byte[lentg];
        // Each step reads only strdata and writes its own two bytes, so walking from the last
        // index down changes no result.
        for (int i = strdata.length() - 1; i >= 0; i--) {
            // front is the key of the character at i-1 and back is the key of the one at i+1. Each
            // stays 0 when that neighbour does not exist. findeCharNumber also returns 0 for an
            // unknown neighbour, which isHeadOrBottom counts as true.
            int front = 0;
            int back = 0;
            if (i > 0) { //To determine whether the next position exists to the left
                if (i == strdata.length() - 1) {    //Explain the first character and will not search to the right
                    front = findeCharNumber(strdata.substring(i - 1, i));
                } else {    //Both neighbours exist
                    front = findeCharNumber(strdata.substring(i - 1, i));
                    back = findeCharNumber(strdata.substring(i + 1, i + 2));
                }
            } else {    //Explain the last character and will not search to the left
                if (strdata.length() > 1) {
                    back = findeCharNumber(strdata.substring(i + 1, i + 2));
                }
            }
            boolean complete = false;
            // Scans up to key 80, so the space is coded too, unlike in getNumberUnixCode. The
            // first match is the lowest key, which getCharCode expects.
            for (int j = 1; j <= 80; j++) {
                String sub = strdata.substring(i, i + 1);
                if (sub.equals(charStrings.get(j))) {
                    // At the last index only the previous character is considered, and the i > 0
                    // test keeps a one-character string at head false. At index 0 only the next
                    // character counts. In every other position both neighbours decide.
                    if (i + 1 == strdata.length()) {        //Note:Here return to the array is the opposite
                        px[strdata.length() * 2 - (i * 2 + 2)] = (byte) 0xFE;    //remember to remove Seperator
                        px[strdata.length() * 2 - (i * 2 + 1)] = getCharCode(j, i > 0 && isHeadOrBottom(front), false, front);
                    } else if (i == 0) {
                        px[strdata.length() * 2 - (i * 2 + 2)] = (byte) 0xFE;    //remember to remove Seperator
                        px[strdata.length() * 2 - (i * 2 + 1)] = getCharCode(j, false, isHeadOrBottom(back), front);
                    } else {
                        px[strdata.length() * 2 - (i * 2 + 2)] = (byte) 0xFE;    //remember to remove Seperator
                        px[strdata.length() * 2 - (i * 2 + 1)] = getCharCode(j, isHeadOrBottom(front), isHeadOrBottom(back), front);
                    }
                    // Setting j past 80 ends the scan after the first match.
                    j = 100;
                    complete = true;
                    
                    // For these four characters the first byte is overwritten with 0xFB, while the
                    // second byte chosen above stays.
                    if ("\u06af\u0698\u067e\u0686".contains(sub)) {
                        px[strdata.length() * 2 - (i * 2 + 2)] = (byte) 0xFB;
                    }
                }
            }
            // A character found in no table entry gets 0xFE then 0x7f. This keeps every character
            // at exactly two bytes, so the mirrored positions stay aligned.
            if (complete==false) {
                px[strdata.length() * 2 - (i * 2 + 2)] = (byte) 0xFE;    //remember to remove Seperator
                px[strdata.length() * 2 - (i * 2 + 1)] = 0x7f;
            }
        }
        return px;
    }

    /**
     * Returns the lowest key whose text equals Char, or 0 when none does. Key 0 is in no case of
     * isHeadOrBottom or isLastChar, so it counts as true in both.
     */
    private int findeCharNumber(String Char) {
        for (int j = 1; j <= 80; j++) {
            if (Char.equals(charStrings.get(j) )) return j;
        }
        return 0;
    }

    /**
     * Maps a lowest key i to a byte. It picks a higher key by offset when head (the previous
     * character is classed true) or bottom (the next character is classed true) is set. front, the
     * previous character's key, refines some of these choices through isLastChar.
     */
    private byte getCharCode(int i, boolean head, boolean bottom, int front) {
        switch (i) {
            // These keys have a single byte, whatever the neighbours.
            case 0x01:
            case 0x02:
            case 0x03:
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x07:
            case 0x08:
            case 0x09:
            case 0x0a:
            case 0x0b:
            case 0x0c:
            case 0x0d:
            case 0x0e:
            case 0x0f:
            case 0x10:
            case 0x23:
            case 0x24:
            case 0x25:
            case 0x26:
            case 0x27:
            case 0x30:
            case 0x31:
            case 0x49:
            case 0x50:
                return (byte) byteCodes.get(i);

            // Key 17 moves to key 18 only when head is set and the previous key passes isLastChar.
            // For example, a previous key of 19 gives 0x8e, while a previous key of 16 keeps 0x8d.
            case 0x11:
                if (head&&isLastChar(front)) {
                    return (byte) byteCodes.get(i + 1);
                } else if (head) {
                    return (byte) byteCodes.get(i);
                } else {

                    return (byte) byteCodes.get(i);
                }
            // Two-key characters: bottom selects key i+1. Example: key 19 before a letter gives
            // byteCodes entry 20, 0x91; before a space (key 80) it keeps 0x90, because
            // isHeadOrBottom(80) is false.
            case 0x13:
            case 0x15:
            case 0x17:
            case 0x19:    
            case 0x1b:
            case 0x1d:
            case 0x1f:
            case 0x21:
            case 0x28:
            case 0x2a:
            case 0x2c:
            case 0x2e:
            case 58:
            case 60:
            case 62:        //Different writing methods lead to different encoding
            case 64:
            case 69:
            case 71:
            case 78:
                if (bottom) {
                    return (byte) byteCodes.get(i + 1);
                } else {
                    return (byte) byteCodes.get(i);
                }
            // Key 66 skips key 67, which holds a two-character string, and takes key 68 (0xe0)
            // when bottom is set; otherwise it keeps 0xde.
            case 0x42:
                if (bottom) {
                    return (byte) byteCodes.get(i + 2);
                } else {
                    return (byte) byteCodes.get(i);
                }
            // Key 74 owns three keys. With both flags set it takes key 75 (0xec) when the previous
            // key passes isLastChar and key 76 (0xeb) otherwise. Bottom alone gives key 76, and no
            // bottom keeps key 74. The four branches cover every flag pair, so each path returns
            // here.
            case 74:
                if (head && bottom) {
                    if (isLastChar(front)) {
                        return (byte) byteCodes.get(i + 1);
                    } else {
                        return (byte) byteCodes.get(i + 2);
                    }
                } else if (head && !bottom) {
                    return (byte) byteCodes.get(i);
                } else if (!head && bottom) {
                    return (byte) byteCodes.get(i + 2);
                } else if (!head && !bottom) {
                    return (byte) byteCodes.get(i);
                }
                
            // Key 77 uses key 79 (0xf3) whenever bottom is set and key 77 (0xef) otherwise; head
            // does not change it.
            case 0x4d:
                if (head && bottom) {
                    return (byte) byteCodes.get(i + 2);
                } else if (head && !bottom) {
                    return (byte) byteCodes.get(i);
                } else if (!head && bottom) {
                    return (byte) byteCodes.get(i + 2);
                } else if (!head && !bottom) {
                    return (byte) byteCodes.get(i);
                } 
            // Keys 50 and 54 own four keys each. Example for 50: both flags with a passing
            // previous key give key 52 (0xcc), and with a failing one key 53 (0xcb). Head alone
            // gives 51 (0xca) or 50 (0xc9) by the same test. Bottom alone gives 53, and no flags
            // give 50.
            case 50:
            case 54:
                if (head && bottom) {
                    if (isLastChar(front)) {
                        return (byte) byteCodes.get(i + 2);
                    } else {
                        return (byte) byteCodes.get(i + 3);
                    }
                } else if (head && !bottom) {
                    if (isLastChar(front)) {
                        return (byte) byteCodes.get(i + 1);
                    } else {
                        return (byte) byteCodes.get(i);

                    }
                } else if (!head && bottom) {
                    return (byte) byteCodes.get(i + 3);
                } else if (!head && !bottom) {
                    return (byte) byteCodes.get(i);
                } 
            // Reached only by keys that are listed in no case above.
            default:
                return (byte) 0x8c;
        }
    }

    /**
     * False for keys 1 to 14 and the space key 80, and true for every other key, including 0. So a
     * digit, key 11 to 14 or a space beside a character leaves that side's flag unset.
     */
    private boolean isHeadOrBottom(int i) {
        switch (i) {
            case 0x01:
            case 0x02:
            case 0x03:
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x07:
            case 0x08:
            case 0x09:
            case 0x0a:
            case 0x0b:
            case 0x0c:
            case 0x0d:
            case 0x0e:
            case 0x50:
                return false;
            default:
                return true;
        }
    }
    /**
     * False for keys 1 to 14, 16, 17, 35 to 39 and 73, and true otherwise, including 0 and 80.
     * getCharCode calls it only with the previous character's key, and only once head is already
     * set.
     */
    private boolean isLastChar(int i) {
        switch (i) {
            case 0x01:
            case 0x02:
            case 0x03:
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x07:
            case 0x08:
            case 0x09:
            case 0x0a:
            case 0x0b:
            case 0x0c:
            case 0x0d:
            case 0x0e:
            case 0x10:
            case 0x11:
            case 0x49:
            case 0x23:
            case 0x24:
            case 0x25:
            case 0x26:
            case 0x27:
                
                return false;
            default:
                return true;
        }
    }
}
