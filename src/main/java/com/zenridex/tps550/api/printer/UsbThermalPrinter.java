package com.zenridex.tps550.api.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.zenridex.tps550.api.InternalErrorException;
import com.zenridex.tps550.api.ZenridexException;

import java.nio.charset.StandardCharsets;

/**
 * The 58 mm USB printer with the rest of the API: status codes, text attributes, columns and raw
 * images on the print queue, ESC/POS pass-through and password-protected start, all over
 * Printer58mm's own frames.
 */
public class UsbThermalPrinter extends Printer58mm {
    /**
     * What checkStatus returns: the raw printer status mapped onto these four values.
     */
    private static final int CODE_PRINTER_OK = 0, CODE_PRINTER_NOPAPER = 0xf1, CODE_PRINTER_OVER_HOT = 0xf3,
            CODE_PRINTER_ERR_UNKNOWN = 0xf4;
    /** Frame types of the password check and of the print authority level. */
    private static final byte CMD_PASSWORD = 24, CMD_AUTH_LEVEL = 25, CMD_WALK = 19;
    /** Dots in a text line of the 58 mm head. */
    private static final int DOTS_PER_LINE = 24;

    /**
     * Read by styleText and stringToBitmap each time a text is drawn.
     */
    private boolean monoSpace;
    private boolean highlight;
    private boolean italic;
    private boolean tripleHeight;
    /**
     * On by default, so texts wrap unless autoBreakSet(false) is called.
     */
    private boolean autoBreak = true;
    private boolean autoAdjGray;
    /**
     * 0 leaves images to printLogo's own handling unless autoAdjGray is on; 1 makes
     * toBlackAndWhite dither.
     */
    private int algorithm;

    public UsbThermalPrinter(Context context) {
        super(context);
    }

    /** Starts the printer and hands it the password; the printer's answer decides. */
    public void start(String pwd) throws ZenridexException {
        // The printer is started before the password frame goes out. A refused password throws
        // InternalErrorException with the printer already started.
        start(0);
        sendAuthority(CMD_PASSWORD, new byte[0], pwd);
    }

    public void setPrintAuthLevel(int action, String pwd) throws ZenridexException {
        checkHasOpenPrinter();
        // Only the low 8 bits of the action reach the printer.
        sendAuthority(CMD_AUTH_LEVEL, new byte[]{(byte) action}, pwd);
    }

    private void sendAuthority(byte type, byte[] head, String pwd) throws ZenridexException {
        // A null password sends the head alone. Characters outside US-ASCII are sent as the
        // encoder's replacement byte.
        byte[] password = pwd == null ? new byte[0] : pwd.getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[head.length + password.length];
        System.arraycopy(head, 0, data, 0, head.length);
        System.arraycopy(password, 0, data, head.length, password.length);
        // The frame body is the head followed by the password. Any answer that does not decode as
        // true throws.
        if (!decodeBooleanResponse(sendCommandUSB(splicePrinterCMD(type, data), true))) {
            throw new InternalErrorException();
        }
    }

    @Override
    public int checkStatus() throws ZenridexException {
        // Only 0x10 and 0x11 have their own codes. Every other nonzero status is reported as
        // unknown.
        int status = super.checkStatus();
        if (status == 0) {
            return CODE_PRINTER_OK;
        } else if (status == 0x10) {
            return CODE_PRINTER_NOPAPER;
        } else if (status == 0x11) {
            return CODE_PRINTER_OVER_HOT;
        }
        return CODE_PRINTER_ERR_UNKNOWN;
    }

    public void setMonoSpace(boolean enable) throws ZenridexException {
        checkHasOpenPrinter();
        monoSpace = enable;
    }

    /** White text on black. */
    public void setHighlight(boolean enable) throws ZenridexException {
        checkHasOpenPrinter();
        highlight = enable;
    }

    public void setItalic(boolean enable) throws ZenridexException {
        checkHasOpenPrinter();
        italic = enable;
    }

    public void setThripleHeight(boolean enable) throws ZenridexException {
        checkHasOpenPrinter();
        tripleHeight = enable;
    }

    /** Off: each text prints on one line, cut where the paper ends. */
    public void autoBreakSet(boolean enable) throws ZenridexException {
        checkHasOpenPrinter();
        autoBreak = enable;
    }

    @Override
    protected void styleText(TextPaint textPaint) {
        textPaint.setTypeface(monoSpace ? Typeface.MONOSPACE : Typeface.DEFAULT);
        // A negative skew leans the tops of the glyphs to the right.
        textPaint.setTextSkewX(italic ? -0.25f : 0f);
    }

    @Override
    protected Bitmap stringToBitmap(Context context, String text, int textSize, int lineSpace, int leftIndent,
                                    int algin, boolean isUnderstroke) {
        // Without auto break, newlines become spaces. The text is then cut one character at a time
        // until it fits 384 dots less the indent, and at least one character is kept. With an
        // indent of 40, the text must fit in 344 dots.
        if (!autoBreak) {
            text = text.replace('\n', ' ');
            while (text.length() > 1 && measureText(text) > 384 - leftIndent) {
                text = text.substring(0, text.length() - 1);
            }
        }
        Bitmap bitmap = super.stringToBitmap(context, text, textSize, lineSpace, leftIndent, algin, isUnderstroke);
        // Only the rows are stretched, with no filtering, so dots stay sharp and the width is
        // unchanged.
        if (tripleHeight) {
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight() * 3, false);
        }
        if (highlight) {
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            // RGB is inverted per pixel. Color.rgb gives full alpha, so transparent pixels come
            // out opaque.
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = Color.rgb(255 - Color.red(pixels[i]), 255 - Color.green(pixels[i]), 255 - Color.blue(pixels[i]));
            }
            bitmap = Bitmap.createBitmap(pixels, bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }
        return bitmap;
    }

    @Deprecated
    public void addSringOneLine(String str) throws ZenridexException {
        // Newlines become spaces, but wrapping still follows autoBreak.
        addString(str.replace('\n', ' '));
    }

    /** The text from the offset in dots; the left indent set before is kept for what follows. */
    public void addStringOffset(int offset, String str) throws ZenridexException {
        checkHasOpenPrinter();
        // The last queued entry starting with "4" is the indent in force. When none is queued,
        // "40" (offset 0) is restored.
        String indent = "40";
        for (String entry : foreignLaunage_cmdList) {
            if (entry.startsWith("4")) {
                indent = entry;
            }
        }
        // For offset 100 this queues "4100", then the text, then the earlier indent.
        foreignLaunage_cmdList.add("4" + offset);
        addString(str);
        foreignLaunage_cmdList.add(indent);
    }

    /** Ends the line: a blank line. */
    public void endLine() throws ZenridexException {
        addString("");
    }

    /** Queues a row of columns, drawn as printColumnsString draws it. */
    public void addColumnsString(String[] texts, int[] widths, int[] aligns, int textSize) throws ZenridexException {
        checkHasOpenPrinter();
        queue(generateSingleRowTable(texts, widths, aligns, textSize));
    }

    private void queue(Bitmap image) {
        // The entry takes the image's index before the add, so entry and list stay in step and the
        // first image is "70".
        foreignLaunage_cmdList.add("7" + queuedImages.size());
        queuedImages.add(image);
    }

    /** Prints the queue, then walks forward (0) or back (1) by lines (1) or dot lines (0). */
    public void printStringAndWalk(int direction, int type, int step) throws ZenridexException {
        printString();
        // Dot steps round up to whole 24-dot lines: 25 dots walk 2 lines, and 0 walks none.
        int lines = type == 0 ? (step + DOTS_PER_LINE - 1) / DOTS_PER_LINE : step;
        // Direction and line count each go as one byte, so only their low 8 bits are sent.
        if (!decodeBooleanResponse(sendCommandUSB(splicePrinterCMD(CMD_WALK, new byte[]{(byte) direction, (byte) lines}), true))) {
            throw new InternalErrorException();
        }
    }

    public void printLogoRaw(byte[] data, int width, int length) throws ZenridexException {
        printLogoRaw(data, width, length, false);
    }

    /**
     * Raw 1-bit rows, (width + 7) / 8 bytes each, length rows; sent in data frames, or only queued
     * with the text when isBuffer.
     */
    public void printLogoRaw(byte[] data, int width, int length, boolean isBuffer) throws ZenridexException {
        checkHasOpenPrinter();
        // Rows are padded to whole bytes and read from the high bit first. For width 10 each row
        // takes 2 bytes, and x 9 is bit 0x40 of the second byte. data must hold at least rowBytes
        // * length bytes.
        int rowBytes = (width + 7) / 8;
        int[] pixels = new int[width * length];
        for (int y = 0; y < length; y++) {
            for (int x = 0; x < width; x++) {
                boolean dot = (data[y * rowBytes + x / 8] & (0x80 >> (x % 8))) != 0;
                pixels[y * width + x] = dot ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap image = Bitmap.createBitmap(pixels, width, length, Bitmap.Config.ARGB_8888);
        // Queued images print with the text on printString. Otherwise the image prints now through
        // printLogo, so the grey settings apply.
        if (isBuffer) {
            queue(image);
        } else {
            printLogo(image, false);
        }
    }

    /** Hands ESC/POS bytes to the printer; its first answer byte, 0 when it answers none. */
    public byte EscPosCommandExe(byte[] data) throws ZenridexException {
        checkHasOpenPrinter();
        byte[] answer = sendCommandUSB(data, true);
        return answer == null || answer.length == 0 ? 0 : answer[0];
    }

    /** GS V 1: a partial cut. */
    public void paperCut() throws ZenridexException {
        EscPosCommandExe(new byte[]{0x1D, 0x56, 0x01});
    }

    /** GS FF: to the next black mark, then ESC J the walk distance in dots. */
    public void searchMark(int searchDistance, int walkDistance) throws ZenridexException {
        EscPosCommandExe(new byte[]{0x1D, 0x0C});
        // The walk distance goes as one byte, from 0 to 255 dots.
        EscPosCommandExe(new byte[]{0x1B, 0x4A, (byte) walkDistance});
    }

    /** On: images are cut at their own mean grey instead of the fixed middle. */
    public void setAutoAdjGray(boolean enable) throws ZenridexException {
        // Takes effect at the next printLogo and needs no open printer.
        autoAdjGray = enable;
    }

    public boolean isAutoAdjGray() throws ZenridexException {
        return autoAdjGray;
    }

    /** 0: cut at a grey level; 1: Floyd-Steinberg dithering. */
    public void setAlgorithm(int algorithm) throws ZenridexException {
        this.algorithm = algorithm;
    }

    @Override
    public void printLogo(Bitmap logo, boolean flag) throws ZenridexException {
        // The image is converted here only when one of the two settings is on; otherwise it goes
        // to the base class unchanged.
        super.printLogo(autoAdjGray || algorithm == 1 ? toBlackAndWhite(logo) : logo, flag);
    }

    private Bitmap toBlackAndWhite(Bitmap logo) {
        int width = logo.getWidth(), height = logo.getHeight();
        int[] pixels = new int[width * height];
        logo.getPixels(pixels, 0, width, 0, 0, width, height);
        float[] grey = new float[pixels.length];
        float sum = 0;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Pixels under half opacity count as white paper. Other pixels weigh 299/587/114 per
            // mille, so pure green gives a grey of about 149.7.
            grey[i] = Color.alpha(p) < 128 ? 255 : (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000f;
            sum += grey[i];
        }
        // Grey exactly at the threshold prints white, because the test below is strict.
        float threshold = autoAdjGray ? sum / pixels.length : 128;
        // The scan is row-major, so error pushed right and down always lands on pixels not yet
        // decided. The weights are 7, 3, 5 and 1 sixteenths.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                boolean dark = grey[i] < threshold;
                pixels[i] = dark ? Color.BLACK : Color.WHITE;
                if (algorithm == 1) {
                    // Error is measured from the corrected grey, which may already lie outside 0
                    // to 255.
                    float error = grey[i] - (dark ? 0 : 255);
                    if (x + 1 < width) grey[i + 1] += error * 7 / 16;
                    if (y + 1 < height && x > 0) grey[i + width - 1] += error * 3 / 16;
                    if (y + 1 < height) grey[i + width] += error * 5 / 16;
                    if (y + 1 < height && x + 1 < width) grey[i + width + 1] += error / 16;
                }
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
