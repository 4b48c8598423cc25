/*
 * Converts between byte arrays and hex text, and lists the model names that
 * SystemUtil.getDeviceType looks up by name and turns into an ordinal.
 */
package com.zenridex.tps550.api.util;

public class StringUtil {

    public enum DeviceModelEnum {
        FFP2, TPS320, TPS350L, TPS350_4G, TPS360A, TPS360C, TPS360IC, TPS360U, TPS365, TPS390L,
        TPS390P, TPS390U, TPS450, TPS450C, TPS450CIC, TPS470, TPS510A, TPS510A_NHW, TPS510D,
        TPS510P, TPS573, TPS613, TPS716, TPS900, TPS900MB, TPS980P
    }

    /**
     * Upper-case hex, no separators; "" for null or empty data.
     */
    public static String toHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // The mask turns the signed byte into an int in 0..255, so -1 prints as FF rather than
            // FFFFFFFF.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] toBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        hex = hex.replace(" ", "");
        // The integer division drops an odd trailing digit, e.g. "ABC" gives the single byte 0xAB;
        // a non-hex pair throws NumberFormatException.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }
}
