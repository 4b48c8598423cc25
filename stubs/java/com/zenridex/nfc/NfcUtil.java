/*
 * Stand-in for the NFC module's driver (the module is the device). The module answers only on a
 * serial port that exists; it keeps one MIFARE Classic 1K card in its field: a 4-byte UID, 16
 * sectors of 4 blocks, key A and key B in each sector trailer (FF..FF at first), and value blocks
 * in the standard MIFARE value-block layout.
 */
package com.zenridex.nfc;

import com.zenridex.nfc.exception.NotInitWalletException;
import com.zenridex.nfc.exception.ReadWalletMoneyWrongException;
import com.zenridex.nfc.exception.WrongParamException;
import com.zenridex.tps550.api.util.SystemUtil;

import java.io.File;
import java.util.Arrays;

public class NfcUtil {
    /** M1_WRITE_WALLET types. */
    public static final int WALLET_ADD = 1, WALLET_SUBTRACT = 2;
    private static final byte[] UID = {(byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4};
    private static NfcUtil instance;
    private final byte[][] blocks = new byte[64][16];
    private boolean connected;
    private int authenticatedSector = -1;
    private long transferBuffer;

    public NfcUtil() {
        System.arraycopy(UID, 0, blocks[0], 0, 4);
        blocks[0][4] = (byte) (UID[0] ^ UID[1] ^ UID[2] ^ UID[3]);
        for (int trailer = 3; trailer < 64; trailer += 4) {
            Arrays.fill(blocks[trailer], (byte) 0xFF);
            System.arraycopy(new byte[]{(byte) 0xFF, 0x07, (byte) 0x80, 0x69}, 0, blocks[trailer], 6, 4);
        }
    }

    public static NfcUtil getInstance() {
        if (instance == null) {
            instance = new NfcUtil();
        }
        return instance;
    }

    public static void setLogShow(boolean isShow) {
    }

    /** Opens the module's port named by ro.serial.port.nfc. */
    public void initSerial() {
        initSerial(SystemUtil.getProperty("ro.serial.port.nfc", ""), 115200);
    }

    public void initSerial(String uartPath, int baudrate) {
        connected = uartPath != null && !uartPath.isEmpty() && new File(uartPath).exists();
    }

    public void destroySerial() {
        connected = false;
        authenticatedSector = -1;
    }

    /** The module's version, -1 when no module answers. */
    public int checkVersion() {
        return connected ? 1 : -1;
    }

    public SelectCardReturn selectCard() {
        return connected ? new SelectCardReturn(UID.clone(), SelectCardReturn.CardType.M1) : null;
    }

    public SelectCardReturn selectCardUID() {
        return selectCard();
    }

    /** The card in the field is no SuperSIM and no ISO 14443-4 card. */
    public byte[] selectCardSuperSim() {
        return null;
    }

    public byte[] sendAPDU(byte[] apdu, int timeout) {
        return null;
    }

    private static void checkBlock(int blockNum) throws WrongParamException {
        if (blockNum < 0 || blockNum >= 64) {
            throw new WrongParamException();
        }
    }

    /**
     * Access here needs only that the last successful authentication covered the block's sector.
     * Unlike a real MIFARE Classic card, this stub never consults the access bits stored in the
     * sector trailer, so either key allows every read and write.
     */
    private boolean canAccess(int blockNum) {
        return connected && authenticatedSector == blockNum / 4;
    }

    public boolean M1_AUTHENTICATE(int blockNum, int keyAOrB, byte[] keyData) throws WrongParamException {
        checkBlock(blockNum);
        if ((keyAOrB != 0 && keyAOrB != 1) || keyData == null || keyData.length != 6) {
            throw new WrongParamException();
        }
        byte[] trailer = blocks[blockNum / 4 * 4 + 3];
        byte[] key = Arrays.copyOfRange(trailer, keyAOrB == 0 ? 0 : 10, keyAOrB == 0 ? 6 : 16);
        authenticatedSector = connected && Arrays.equals(key, keyData) ? blockNum / 4 : -1;
        return authenticatedSector >= 0;
    }

    public boolean M1_WRITE_BLOCK(int blockNum, byte[] data) throws WrongParamException {
        checkBlock(blockNum);
        if (data == null || data.length != 16) {
            throw new WrongParamException();
        }
        if (blockNum == 0 || !canAccess(blockNum)) {
            return false;
        }
        blocks[blockNum] = data.clone();
        return true;
    }

    public byte[] M1_READ_BLOCK(int blockNum) throws WrongParamException {
        checkBlock(blockNum);
        if (!canAccess(blockNum)) {
            return null;
        }
        byte[] data = blocks[blockNum].clone();
        if (blockNum % 4 == 3) {
            Arrays.fill(data, 0, 6, (byte) 0);
        }
        return data;
    }

    private static boolean isDataBlock(int blockNum) {
        return blockNum != 0 && blockNum % 4 != 3;
    }

    private void writeValue(int blockNum, long value) {
        byte[] block = new byte[16];
        for (int i = 0; i < 4; i++) {
            byte b = (byte) (value >> (8 * i));
            block[i] = b;
            block[4 + i] = (byte) ~b;
            block[8 + i] = b;
        }
        block[12] = block[14] = (byte) blockNum;
        block[13] = block[15] = (byte) ~blockNum;
        blocks[blockNum] = block;
    }

    private Long readValue(int blockNum) {
        byte[] b = blocks[blockNum];
        for (int i = 0; i < 4; i++) {
            if (b[i] != b[8 + i] || b[i] != (byte) ~b[4 + i]) {
                return null;
            }
        }
        if (b[12] != b[14] || b[13] != b[15] || b[12] != (byte) ~b[13]) {
            return null;
        }
        return (long) ((b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24);
    }

    public boolean M1_INIT_WALLET(int blockNum, int balance) throws WrongParamException {
        checkBlock(blockNum);
        if (!isDataBlock(blockNum) || balance < 0) {
            throw new WrongParamException();
        }
        if (!canAccess(blockNum)) {
            return false;
        }
        writeValue(blockNum, balance);
        return true;
    }

    public Long M1_READ_WALLET(int blockNum) throws WrongParamException, ReadWalletMoneyWrongException, NotInitWalletException {
        checkBlock(blockNum);
        if (!canAccess(blockNum)) {
            throw new ReadWalletMoneyWrongException();
        }
        Long value = readValue(blockNum);
        if (value == null) {
            throw new NotInitWalletException();
        }
        return value;
    }

    /** Adds or subtracts the money and transfers the result back into the block. */
    public boolean M1_WRITE_WALLET(int blockNum, int wType, int money) throws WrongParamException {
        checkBlock(blockNum);
        if ((wType != WALLET_ADD && wType != WALLET_SUBTRACT) || money < 0) {
            throw new WrongParamException();
        }
        if (!M1_RESTORE(blockNum)) {
            return false;
        }
        transferBuffer += wType == WALLET_ADD ? money : -money;
        return M1_TRANSFER(blockNum);
    }

    /** Writes the transfer buffer into a value block. */
    public boolean M1_TRANSFER(int blockNum) throws WrongParamException {
        checkBlock(blockNum);
        if (!isDataBlock(blockNum) || !canAccess(blockNum)) {
            return false;
        }
        writeValue(blockNum, transferBuffer);
        return true;
    }

    /** Loads a value block into the transfer buffer. */
    public boolean M1_RESTORE(int blockNum) throws WrongParamException {
        checkBlock(blockNum);
        Long value = canAccess(blockNum) ? readValue(blockNum) : null;
        if (value == null) {
            return false;
        }
        transferBuffer = value;
        return true;
    }

    public boolean M1_CLOSE_CARD() {
        authenticatedSector = -1;
        return connected;
    }

    public static byte[] toBytes(String s) {
        s = s.replace(" ", "");
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] merge(byte[] s1, byte[] s2) {
        byte[] merged = Arrays.copyOf(s1, s1.length + s2.length);
        System.arraycopy(s2, 0, merged, s1.length, s2.length);
        return merged;
    }
}
