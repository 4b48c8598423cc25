/*
 * Stand-in for the driver of the T2O card module (ID cards, Type A cards, the C10 sub-LCD and its
 * firmware update). The module is the device: this class plays one module with one ID card and one
 * MIFARE Classic Type A card in its field. What is written reads back; nothing answers before
 * openReader.
 */
package com.zenridex.tps550.api.idcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class T2OReader {
    private static final String[][] ID_CARD = {{"name", "Zhang San"}, {"sex", "1"}, {"nation", "01"},
            {"born", "19900101"}, {"address", "1 Station Road"}, {"idNo", "110101199001011234"},
            {"grantDept", "City Police"}, {"userLifeBegin", "20200101"}, {"userLifeEnd", "20400101"}};
    private static final int PHOTO_WIDTH = 102, PHOTO_HEIGHT = 126;
    private static final byte[] TYPE_A_UID = {0x1A, 0x2B, 0x3C, 0x4D};
    private static final String TYPE_A_KEY = "FFFFFFFFFFFF";

    private static String version = "2.6";
    private static boolean idCardInField = true;
    private static boolean opened;
    private static boolean idCardSelected;
    private static final byte[][] typeABlocks = new byte[64][16];
    private static int authenticatedBlock = -1;
    private static long wallet;

    public T2OReader() {
    }

    public boolean isUSBReader(Context context) {
        return true;
    }

    public boolean openReader(Context context) {
        opened = true;
        return true;
    }

    public boolean openReader() {
        return openReader(null);
    }

    public void closeReader() {
        opened = false;
        idCardSelected = false;
        authenticatedBlock = -1;
    }

    public void enableLog(boolean isEnable) {
    }

    public String getVersion() {
        return opened ? version : null;
    }

    public int getIDSamStatusUSB() {
        return opened ? 0x90 : 0x01;
    }

    public String getIDSam() {
        return opened ? "05.01-20261212-0000000001-0123456789" : null;
    }

    public int findIDCardUSB() {
        if (!opened) {
            return 0x01;
        }
        return idCardInField ? 0x9F : 0x80;
    }

    public Bundle readIDCardUSB(boolean withPhoto) {
        if (findIDCardUSB() != 0x9F) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (String[] field : ID_CARD) {
            bundle.putString(field[0], field[1]);
        }
        if (withPhoto) {
            bundle.putParcelable("photo", decodeIDImage(photo()));
        }
        return bundle;
    }

    public boolean findIDCard() {
        return findIDCardUSB() == 0x9F;
    }

    public boolean selectIDCard() {
        idCardSelected = findIDCard();
        return idCardSelected;
    }

    public byte[] readIDCard() {
        if (!idCardSelected) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (String[] field : ID_CARD) {
            text.append(field[1]).append('|');
        }
        return text.toString().getBytes(StandardCharsets.UTF_16LE);
    }

    public IdentityMsg checkIDCard(boolean isNeedFingerInfo) {
        return idCardSelected ? new IdentityMsg(ID_CARD[0][1], ID_CARD[5][1]) : null;
    }

    public byte[] getIDPhyAddr() {
        return idCardSelected ? new byte[]{0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07} : null;
    }

    public byte[] getIDImage(IdentityMsg idm) {
        return idm == null || !idCardSelected ? null : photo();
    }

    /** The photo as 8-bit grey pixels, row by row. */
    private static byte[] photo() {
        byte[] pixels = new byte[PHOTO_WIDTH * PHOTO_HEIGHT];
        Arrays.fill(pixels, (byte) 0x80);
        return pixels;
    }

    public Bitmap decodeIDImage(byte[] image) {
        if (image == null || image.length != PHOTO_WIDTH * PHOTO_HEIGHT) {
            return null;
        }
        int[] colors = new int[image.length];
        for (int i = 0; i < image.length; i++) {
            int grey = image[i] & 0xFF;
            colors[i] = Color.rgb(grey, grey, grey);
        }
        return Bitmap.createBitmap(colors, PHOTO_WIDTH, PHOTO_HEIGHT, Bitmap.Config.ARGB_8888);
    }

    public byte[] getIDFinger(IdentityMsg idm) {
        return idm == null || !idCardSelected ? null : new byte[1024];
    }

    /** The Type A card in the field answers every APDU with 90 00. */
    public byte[] sendAPDU(byte[] data) {
        // Unlike a real MIFARE Classic card, which speaks no ISO 14443-4 APDUs, this stub answers
        // 90 00 to any command of four or more bytes.
        return opened && data != null && data.length >= 4 ? new byte[]{(byte) 0x90, 0x00} : null;
    }

    public String readUIDTypeA(boolean isChar) {
        if (!opened) {
            return null;
        }
        if (isChar) {
            StringBuilder hex = new StringBuilder();
            for (byte b : TYPE_A_UID) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        }
        return String.valueOf(new java.math.BigInteger(1, TYPE_A_UID).longValue());
    }

    /** [0] the UID, [1] the card type: "0" for M1, "2" for CPU. */
    public String[] readUIDTypeA(boolean withType, boolean isChar) {
        String uid = readUIDTypeA(isChar);
        return uid == null ? null : new String[]{uid, "0"};
    }

    public boolean passwordCheckTypeA(String blockNum, String password) {
        return passwordCheckTypeA(blockNum, password, 0);
    }

    public boolean passwordCheckTypeA(String blockNum, String password, int keyType) {
        authenticatedBlock = -1;
        int block;
        try {
            block = Integer.parseInt(blockNum);
        } catch (NumberFormatException e) {
            return false;
        }
        if (!opened || block < 0 || block >= typeABlocks.length || !TYPE_A_KEY.equalsIgnoreCase(password)) {
            return false;
        }
        // Only this one block becomes readable and writable, and keyType is ignored, so one key
        // serves as both A and B. A real MIFARE Classic card authenticates a whole sector and
        // checks each key separately.
        authenticatedBlock = block;
        return true;
    }

    public String readDataTYPEA() {
        if (authenticatedBlock < 0) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : typeABlocks[authenticatedBlock]) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    public boolean writeDataTypeA(String data) {
        if (authenticatedBlock < 0 || data == null || !data.matches("[0-9A-Fa-f]{32}")) {
            return false;
        }
        for (int i = 0; i < 16; i++) {
            typeABlocks[authenticatedBlock][i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
        }
        return true;
    }

    /** Mode 0 adds the amount to the wallet, mode 1 subtracts it. */
    public boolean addSubCommand(int mode, String amount) {
        if (authenticatedBlock < 0) {
            return false;
        }
        long value = Long.parseLong(amount);
        // The wallet is one shared value, not kept in any block, so every authenticated block
        // reads and changes the same balance, unlike the per-block value blocks of a real card.
        wallet += mode == 0 ? value : -value;
        return true;
    }

    public String readWalletCommand() {
        return authenticatedBlock < 0 ? null : String.valueOf(wallet);
    }

    /** Initialises the wallet with the value. */
    public boolean writeWalletCommand(String value) {
        if (authenticatedBlock < 0) {
            return false;
        }
        wallet = Long.parseLong(value);
        return true;
    }

    public void moduleUpdate(Context context, T2OReaderCallBack callBack) {
        callBack.updateComplete(opened);
    }

    public boolean usbModuleUpdate(Context context, String path) {
        return opened && path != null && new File(path).isFile();
    }

    /**
     * Shows a BMP on the sub-LCD: 0 shown, -1 no such file, 1 not a BMP, 3 module not open, 4
     * unreadable.
     */
    public int showFrame(String bmpPath) {
        if (!opened) {
            return 3;
        }
        File file = new File(bmpPath);
        if (!file.isFile()) {
            return -1;
        }
        byte[] header = new byte[2];
        try (FileInputStream in = new FileInputStream(file)) {
            if (in.read(header) != 2 || header[0] != 'B' || header[1] != 'M') {
                return 1;
            }
        } catch (IOException e) {
            return 4;
        }
        return 0;
    }
}
