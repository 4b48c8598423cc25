package com.zenridex.tps550.api.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.zenridex.tps550.api.DeviceNotOpenException;
import com.zenridex.tps550.api.InternalErrorException;
import com.zenridex.tps550.api.ZenridexException;
import com.zenridex.tps550.api.fingerprint.FingerPrint;
import com.zenridex.tps550.api.serial.Serial;
import com.zenridex.tps550.api.util.StringUtil;
import com.zenridex.tps550.api.util.SystemUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The built-in thermal printer on its serial port (ro.serial.port.printer at
 * ro.serial.baud.printer), driven with ESC/POS. Text and barcodes are queued and sent by
 * printString; the 80 mm USB printer takes the output instead once it is set up.
 */
public class ThermalPrinter {
    /**
     * The codes checkStatus returns; callers compare against these numbers, so they must stay as
     * they are.
     */
    private static final int STATUS_OK = 0, STATUS_NO_PAPER = 1, STATUS_OVER_HEAT = 2,
            STATUS_UNKNOWN = 4, STATUS_BOX_OPEN = 5, STATUS_CUT_WRONG = 6, STATUS_HARDWARE_ALARM = 10002;
    /**
     * 73 selects CODE128 in the GS k form that carries a length byte.
     */
    private static final int BARCODE_TYPE_CODE128 = 0x49;

    private static Serial serial;
    private static OutputStream output;
    private static InputStream input;
    /**
     * Once true with a USB printer set, write and read bypass the serial port.
     */
    private static boolean has80mmUsbPrinter;
    private static PortPrinter usbPrinter;
    /**
     * Holds Strings and ready command byte arrays, in order, until printString, reset or stop.
     */
    private static final List<Object> pending = new ArrayList<>();
    /**
     * In dots; printLogo clips images to it. 384 suits 58 mm paper.
     */
    private static int paperWidth = 384;
    /**
     * Milliseconds spent in printString since the process started; never reset.
     */
    private static long printTextTime;

    public ThermalPrinter() {
    }

    public static void start() throws ZenridexException {
        start(true);
    }

    public static void start(Context context) throws ZenridexException {
        start(true);
    }

    public static void start(Context context, boolean autoPowerOn) throws ZenridexException {
        start(autoPowerOn);
    }

    /** Opens the printer's serial port, powering the printer first when asked, and resets it. */
    public static synchronized void start(boolean autoPowerOn) throws ZenridexException {
        if (autoPowerOn) {
            printerPowerOn();
        }
        // Opened once, so a second start reuses the port; with the USB printer set no serial port
        // is opened.
        if (!has80mmUsbPrinter && serial == null) {
            try {
                // A non-numeric baud property throws NumberFormatException, reported as
                // InternalErrorException.
                serial = new Serial(SystemUtil.getProperty("ro.serial.port.printer", "/dev/ttyS1"),
                        Integer.parseInt(SystemUtil.getProperty("ro.serial.baud.printer", "115200")), 0);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                throw new InternalErrorException();
            }
            output = serial.getOutputStream();
            input = serial.getInputStream();
        }
        // ESC @ also empties the queue; it goes to the USB printer when that is in use.
        reset();
    }

    public static void stop() {
        stop(true);
    }

    public static void stop(Context context) {
        stop(true);
    }

    public static void stop(Context context, boolean autoPowerOff) throws ZenridexException {
        stop(autoPowerOff);
    }

    public static synchronized void stop(boolean autoPowerOff) {
        // The USB printer stays open; only the serial port and the queue are dropped.
        if (serial != null) {
            serial.close();
            serial = null;
            output = null;
            input = null;
        }
        pending.clear();
        if (autoPowerOff) {
            FingerPrint.printerPower(0);
        }
    }

    public static void printerPowerOn() throws ZenridexException {
        if (!FingerPrint.printerPower(1)) {
            throw new InternalErrorException();
        }
    }

    public static void printerPowerOff() throws ZenridexException {
        if (!FingerPrint.printerPower(0)) {
            throw new InternalErrorException();
        }
    }

    private static void write(byte... data) throws ZenridexException {
        // The USB printer takes precedence and output is not touched.
        if (has80mmUsbPrinter && usbPrinter != null) {
            usbPrinter.sendCommandUSB(data, 0, false);
            return;
        }
        if (output == null) {
            throw new DeviceNotOpenException();
        }
        try {
            output.write(data);
        } catch (IOException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        }
    }

    /** What the printer answers within the time, at most count bytes. */
    private static byte[] read(int count, long timeoutMs) throws ZenridexException {
        // The USB reply does not honour count.
        if (has80mmUsbPrinter && usbPrinter != null) {
            byte[] answer = usbPrinter.sendCommandUSB(new byte[0], (int) timeoutMs, true);
            return answer == null ? new byte[0] : answer;
        }
        if (input == null) {
            throw new DeviceNotOpenException();
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            // One byte at a time, so no more than count is consumed; the rest waits for drain.
            while (answer.size() < count && System.currentTimeMillis() < end) {
                if (input.available() > 0) {
                    answer.write(input.read());
                } else {
                    Thread.sleep(5);
                }
            }
        } catch (IOException | InterruptedException e) {
            // An interrupt ends the wait with the bytes read so far.
            e.printStackTrace();
        }
        return answer.toByteArray();
    }

    /** ESC @: the printer's settings back to their defaults; the queue is emptied. */
    public static void reset() throws ZenridexException {
        pending.clear();
        write((byte) 0x1B, (byte) 0x40);
    }

    /** Drops whatever the SY581 module left in the serial buffer. */
    public static void clearSerialSY581() throws ZenridexException {
        drain();
    }

    /**
     * Status and version queries drain first, so a stale byte is not taken as the answer.
     */
    private static void drain() throws ZenridexException {
        // With no serial input, as with the USB printer, there is nothing to drop.
        if (input == null) {
            return;
        }
        try {
            while (input.available() > 0) {
                input.read();
            }
        } catch (IOException e) {
            throw new InternalErrorException();
        }
    }

    /** ESC J n: feeds the paper n dot lines. */
    public static void walkPaper(int step) throws ZenridexException {
        // step goes out as one byte: 0 to 255, and 256 wraps to 0.
        write((byte) 0x1B, (byte) 0x4A, (byte) step);
    }

    /** ESC d n: the SW681 module feeds n text lines. */
    public static void walkPaper681(int step) throws ZenridexException {
        write((byte) 0x1B, (byte) 0x64, (byte) step);
    }

    /**
     * Asks with DLE EOT for the paper sensor (4), the error status (3) and the offline status (2)
     * and decodes the answers; STATUS_UNKNOWN when the printer does not answer.
     */
    public static int checkStatus() throws ZenridexException {
        // Paper is checked first, so no paper outranks any error. Each silent query costs 1 s, up
        // to 3 s in all.
        int paper = status(4);
        if (paper < 0) {
            return STATUS_UNKNOWN;
        }
        // Bits 5 and 6 of the paper sensor status.
        if ((paper & 0x60) != 0) {
            return STATUS_NO_PAPER;
        }
        int error = status(3);
        // An unanswered error query is skipped, not reported as unknown.
        if (error >= 0) {
            // Cutter, then alarm, then heat: the first set bit decides.
            if ((error & 0x08) != 0) {
                return STATUS_CUT_WRONG;
            } else if ((error & 0x40) != 0) {
                return STATUS_HARDWARE_ALARM;
            } else if ((error & 0x20) != 0) {
                return STATUS_OVER_HEAT;
            }
        }
        int offline = status(2);
        // An unanswered offline query counts as OK.
        if (offline >= 0 && (offline & 0x04) != 0) {
            return STATUS_BOX_OPEN;
        }
        return STATUS_OK;
    }

    private static int status(int which) throws ZenridexException {
        drain();
        // DLE EOT n; the answer is one status byte.
        write((byte) 0x10, (byte) 0x04, (byte) which);
        byte[] answer = read(1, 1000);
        // & 0xFF keeps 0x80 and above positive, since -1 means no answer.
        return answer.length == 0 ? -1 : answer[0] & 0xFF;
    }

    /** GS !: character width and height, each 1 to 8 times. */
    public static void enlargeFontSize(int widthMulti, int heightMulti) throws ZenridexException {
        // Width 2 and height 3 give 0x12; values outside 1 to 8 wrap, so 9 acts as 1.
        write((byte) 0x1D, (byte) 0x21, (byte) (((widthMulti - 1) & 0x07) << 4 | ((heightMulti - 1) & 0x07)));
    }

    /** ESC M: selects character font n. */
    public static void setFontSize(int font) throws ZenridexException {
        write((byte) 0x1B, (byte) 0x4D, (byte) font);
    }

    /** The heating level, sent as the print density (DC2 # n). */
    public static void setTem(int tem) throws ZenridexException {
        setGray(tem);
    }

    /** DC2 # n: the print density. */
    public static void setGray(int gray) throws ZenridexException {
        write((byte) 0x12, (byte) 0x23, (byte) gray);
    }

    /** GS B: white on black. */
    public static void setHighlight(boolean highlight) throws ZenridexException {
        write((byte) 0x1D, (byte) 0x42, (byte) (highlight ? 1 : 0));
    }

    /** ESC {: upside-down printing. */
    public static void setInverse(boolean enable) throws ZenridexException {
        write((byte) 0x1B, (byte) 0x7B, (byte) (enable ? 1 : 0));
    }

    /** ESC E: emphasized (bold) characters. */
    public static void setBold(boolean enable) throws ZenridexException {
        write((byte) 0x1B, (byte) 0x45, (byte) (enable ? 1 : 0));
    }

    /** ESC a: 0 left, 1 centre, 2 right. */
    public static void setAlgin(int algin) throws ZenridexException {
        write((byte) 0x1B, (byte) 0x61, (byte) algin);
    }

    /** ESC 3 n: the line spacing in dots. */
    public static void setLineSpace(int lineSpace) throws ZenridexException {
        // 0 to 255 dots in one byte.
        write((byte) 0x1B, (byte) 0x33, (byte) lineSpace);
    }

    /** GS L: the left margin in dots. */
    public static void setLeftIndent(int space) throws ZenridexException {
        // Low byte first: 300 dots sends 0x2C, 0x01.
        write((byte) 0x1D, (byte) 0x4C, (byte) space, (byte) (space >> 8));
    }

    /** GS W: the printing area width in dots, 384 (58 mm) or 576 (80 mm). */
    public static void setPaperWidth(int width) {
        // Kept even with no port open, for printLogo's clipping.
        paperWidth = width;
        // Sent only with a port open; 576 sends 0x40, 0x02. A failure is printed, not thrown.
        if (output != null || has80mmUsbPrinter) {
            try {
                write((byte) 0x1D, (byte) 0x57, (byte) width, (byte) (width >> 8));
            } catch (ZenridexException e) {
                e.printStackTrace();
            }
        }
    }

    public static synchronized void addString(String content) throws ZenridexException {
        // Nothing goes out until printString.
        pending.add(content);
    }

    /** GS k (CODE128): the barcode is queued with the text. */
    public static synchronized void addBarcode(String data) throws ZenridexException {
        // Characters outside ASCII become '?'.
        byte[] bytes = data.getBytes(Charset.forName("US-ASCII"));
        // GS k 73 n data; n is one byte, so data over 255 bytes wraps the length.
        byte[] command = Arrays.copyOf(new byte[]{0x1D, 0x6B, (byte) BARCODE_TYPE_CODE128, (byte) bytes.length},
                4 + bytes.length);
        System.arraycopy(bytes, 0, command, 4, bytes.length);
        pending.add(command);
    }

    public static synchronized void clearString() throws ZenridexException {
        pending.clear();
    }

    public static void printString() throws ZenridexException {
        // GB2312 for the default text.
        printString("gb2312");
    }

    public static void printStringPersian() throws ZenridexException {
        printString("UTF-16BE_PERSIAN");
    }

    /**
     * Sends the queue: each text in the encoding named (the facade's names; the UTF-16BE_ ones
     * print as UTF-16BE, Persian shaped by ThermalUTF16) followed by a line feed, each barcode as
     * queued.
     */
    public static synchronized void printString(String encode) throws ZenridexException {
        // Times building and sending together, for getPrintTextTime.
        long start = System.currentTimeMillis();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object item : pending) {
            byte[] bytes;
            if (item instanceof byte[]) {
                bytes = (byte[]) item;
            } else if ("UTF-16BE_PERSIAN".equals(encode)) {
                bytes = new ThermalUTF16().getUniXCode((String) item);
            } else {
                // Any UTF-16BE_ name prints as UTF-16BE and LAOS as UTF-8; other names are Java
                // charsets, and an unknown one throws with the queue kept.
                String charset = encode.startsWith("UTF-16BE") ? "UTF-16BE" : "LAOS".equals(encode) ? "UTF-8" : encode;
                bytes = ((String) item).getBytes(Charset.forName(charset));
            }
            out.write(bytes, 0, bytes.length);
            if (!(item instanceof byte[])) {
                // A line feed after each text; barcodes get none.
                out.write(0x0A);
            }
        }
        // Cleared before sending, so a failed write loses the queue.
        pending.clear();
        write(out.toByteArray());
        printTextTime += System.currentTimeMillis() - start;
    }

    /** Prints the queue, then feeds forward (ESC J dots, ESC d lines) or back (ESC K, ESC e). */
    public static void printStringAndWalk(int direction, int type, int step) throws ZenridexException {
        printString();
        // direction 0 forward, else back; type 0 dots, else lines: direction 1, type 1 gives ESC
        // e.
        byte command = direction == 0 ? (type == 0 ? (byte) 0x4A : (byte) 0x64) : (type == 0 ? (byte) 0x4B : (byte) 0x65);
        write((byte) 0x1B, command, (byte) step);
    }

    public static void printLogo(Bitmap img) throws ZenridexException {
        printLogo(img, 0);
    }

    /**
     * GS v 0: the image as a 1-bit raster, a dot where the pixel is dark; the mode doubles width
     * (1), height (2) or both (3).
     */
    public static void printLogo(Bitmap img, int printMode) throws ZenridexException {
        // Wider images are cut at paperWidth; height is not limited.
        int width = Math.min(img.getWidth(), paperWidth);
        // Rows round up to whole bytes: 100 dots take 13 bytes, the last 4 bits blank.
        int rowBytes = (width + 7) / 8;
        byte[] raster = new byte[rowBytes * img.getHeight()];
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < width; x++) {
                int pixel = img.getPixel(x, y);
                // Weights 0.299, 0.587 and 0.114 in thousandths, integers only.
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                // Pixels more than half transparent stay white whatever their colour.
                if (Color.alpha(pixel) > 127 && luminance < 128) {
                    // Leftmost dot in the high bit: x = 10 sets 0x20 in byte 1 of the row.
                    raster[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        printRaster(printMode, rowBytes, img.getHeight(), raster);
    }

    /** A raster already packed a bit a dot, width in dots, one char a byte. */
    public static void printLogo(int width, int height, char[] img) throws ZenridexException {
        int rowBytes = (width + 7) / 8;
        byte[] raster = new byte[rowBytes * height];
        // Only the low byte of each char is used; a short array leaves the rest white, extra chars
        // are ignored.
        for (int i = 0; i < raster.length && i < img.length; i++) {
            raster[i] = (byte) img[i];
        }
        printRaster(0, rowBytes, height, raster);
    }

    private static void printRaster(int mode, int rowBytes, int height, byte[] raster) throws ZenridexException {
        // GS v 0 m xL xH yL yH, low bytes first: height 300 sends 0x2C, 0x01.
        byte[] command = Arrays.copyOf(new byte[]{0x1D, 0x76, 0x30, (byte) mode, (byte) rowBytes, (byte) (rowBytes >> 8),
                (byte) height, (byte) (height >> 8)}, 8 + raster.length);
        System.arraycopy(raster, 0, command, 8, raster.length);
        write(command);
    }

    /** The SY581 prints a grey image: converted to grey, then printed from the left margin given. */
    public static void printLogo581Left(int left, Bitmap img) throws ZenridexException {
        setLeftIndent(left);
        printLogo(toGrayscale(img));
        // Margin back to 0 for later output.
        setLeftIndent(0);
    }

    public static Bitmap toGrayscale(Bitmap bmpOriginal) {
        int width = bmpOriginal.getWidth(), height = bmpOriginal.getHeight();
        int[] pixels = new int[width * height];
        bmpOriginal.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int grey = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
            pixels[i] = Color.argb(Color.alpha(p), grey, grey, grey);
        }
        // A new bitmap; alpha is kept so transparent pixels still print white.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** GS I 65: the firmware version the printer reports. */
    public static String getVersion() throws ZenridexException {
        drain();
        write((byte) 0x1D, (byte) 0x49, (byte) 0x41);
        // Up to 64 bytes or 1 s.
        byte[] answer = read(64, 1000);
        int end = 0;
        while (end < answer.length && answer[end] != 0) {
            end++;
        }
        // A leading '_' is dropped and the reply ends at the first 0 byte: "_AB" then 0 gives
        // "AB".
        int start = answer.length > 0 && answer[0] == 0x5F ? 1 : 0;
        // No characters left: InternalErrorException.
        if (end <= start) {
            throw new InternalErrorException();
        }
        return new String(answer, start, end - start, Charset.forName("US-ASCII"));
    }

    /** GS FF: feeds to the next mark within the search distance, then ESC J the walk distance. */
    public static void searchMark(int searchDistance, int walkDistance) throws ZenridexException {
        write((byte) 0x1D, (byte) 0x0C);
        walkPaper(walkDistance);
    }

    /** GS V 1: a partial cut. */
    public static void paperCut() throws ZenridexException {
        cut(1);
    }

    /** GS V 0: a full cut. */
    public static void paperCutAll() throws ZenridexException {
        cut(0);
    }

    private static void cut(int mode) throws ZenridexException {
        write((byte) 0x1D, (byte) 0x56, (byte) mode);
        // Counted per cut in a persistent property, so the count outlasts a reboot.
        SystemUtil.setProperty("persist.cut.count", String.valueOf(getCutCount() + 1));
    }

    /** A command given in hex. */
    public static void sendCommand(String cmdStr) throws ZenridexException {
        write(StringUtil.toBytes(cmdStr));
    }

    public static void sendCommand(byte[] cmdStr, int len) throws ZenridexException {
        // A len past the array's end pads with zero bytes; a negative len throws.
        write(Arrays.copyOf(cmdStr, len));
    }

    public static void setHas80mmUsbPrinter(boolean has) {
        // true without init80mmUsbPrinter still writes to serial, since no USB printer is set.
        has80mmUsbPrinter = has;
    }

    /** Opens the 80 mm USB printer; output goes to it from then on. */
    public static boolean init80mmUsbPrinter(Context context) {
        if (usbPrinter == null) {
            // Made once and reused on later calls.
            usbPrinter = new PortPrinter();
        }
        usbPrinter.connectUSB(context);
        // A failed connect sets the flag back to false, so output returns to serial.
        has80mmUsbPrinter = usbPrinter.hasConnect;
        return has80mmUsbPrinter;
    }

    public static long getPrintCount() {
        // A non-numeric property makes parseLong throw NumberFormatException.
        return Long.parseLong(SystemUtil.getProperty("persist.print.count", "0"));
    }

    public static long getCutCount() {
        return Long.parseLong(SystemUtil.getProperty("persist.cut.count", "0"));
    }

    public static long getPrintTextTime() {
        return printTextTime;
    }
}
