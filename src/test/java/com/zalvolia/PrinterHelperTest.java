/*
 * Checks PrinterHelper's output byte for byte over every kind of port. It uses a loopback TCP
 * server, the UsbPeripheral shadow, a pseudo-terminal as the serial port, and Robolectric's
 * Bluetooth socket. The port is static inside PrinterHelper, so each test constructs
 * PrinterHelper, then calls PortOpen, and the @After method closes the port for the next test.
 * Separate tests decompress an LZO raster and render chosen pages of a generated PDF.
 */
package com.zalvolia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.common.testing.Pty;
import com.common.testing.UsbPeripheral;

import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoDecompressor;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.lzo_uintp;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrinterHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Keeps the low eight bits of each value, so 0xFF becomes (byte) -1.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** Reads exactly n bytes the printer received. */
    private static byte[] received(InputStream in, int n) throws Exception {
        byte[] data = new byte[n];
        int read = 0;
        // Socket reads may return fewer bytes than asked for, hence the loop. At end of stream it
        // stops early, and the shorter array makes the assertion fail with the data that did
        // arrive.
        while (read < n) {
            int r = in.read(data, read, n - read);
            if (r < 0) {
                break;
            }
            read += r;
        }
        return Arrays.copyOf(data, read);
    }

    private static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @After
    public void close() throws Exception {
        // The port is static, so closing it here keeps a test's connection from reaching the next
        // test.
        PrinterHelper.PortClose();
    }

    @Test
    public void printsEscPosOverTcp() throws Exception {
        // Port 0 picks a free port, and the server accepts one connection on loopback only.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            new PrinterHelper(app, "");
            PrinterHelper.LanguageEncode = "GBK";
            // The descriptor has an empty first field, then the host and port. 0 means the port
            // opened.
            assertEquals(0, PrinterHelper.PortOpen("," + "127.0.0.1," + server.getLocalPort()));
            Socket printer = server.accept();
            // If the expected bytes never come, received throws after five seconds instead of
            // blocking the test.
            printer.setSoTimeout(5000);
            InputStream in = printer.getInputStream();

            PrinterHelper.PrintBarCode(73, "12345");
            // Barcode type 73 is sent as 0x49, followed by the data length 5 and the digits.
            assertArrayEquals(bytes(0x1D, 0x6B, 0x49, 0x05, '1', '2', '3', '4', '5'), received(in, 9));
            PrinterHelper.CutPaper(1, 3);
            // Mode 1 is sent as 0x42 with the count 3 after it. Mode 0 gives 0x41, as the USB case
            // below shows.
            assertArrayEquals(bytes(0x1D, 0x56, 0x42, 0x03), received(in, 4));
            PrinterHelper.BeepBuzzer((byte) 2, (byte) 3, (byte) 4);
            // The little-endian length 0x0005 counts the five bytes after it: 61 64 02 03 04.
            assertArrayEquals(bytes(0x1B, 0x28, 0x41, 0x05, 0x00, 0x61, 0x64, 0x02, 0x03, 0x04), received(in, 10));
            PrinterHelper.PrintText("AB", 1, 0x06, 0x11);
            assertArrayEquals(bytes(0x1B, 0x61, 0x01, 0x1B, 0x21, 0x88, 0x1D, 0x21, 0x11, 0x1D, 0x42, 0x00, 'A', 'B', 0x0D, 0x0A),
                    received(in, 16));
            PrinterHelper.PrintBitmap(filled(16, 2, Color.BLACK), (byte) 0, (byte) 0, 0);
            // A 16-pixel row is 2 bytes wide and there are 2 rows, so the four 0xFF bytes are all
            // black.
            assertArrayEquals(bytes(0x1D, 0x76, 0x30, 0x00, 0x02, 0x00, 0x02, 0x00, 0xFF, 0xFF, 0xFF, 0xFF), received(in, 12));
            PrinterHelper.PrintAndFeed(300);
            // 300 dots is more than one byte can hold, so the feed is split into 255 (0xFF) plus
            // 45 (0x2D).
            assertArrayEquals(bytes(0x1B, 0x4A, 0xFF, 0x1B, 0x4A, 0x2D), received(in, 6));
            PrinterHelper.PrintNVImage("AB", 3);
            // The length 0x0006 counts the bytes 30 45 'A' 'B' 02 02.
            assertArrayEquals(bytes(0x1D, 0x28, 0x4C, 0x06, 0x00, 0x30, 0x45, 'A', 'B', 0x02, 0x02), received(in, 11));
            PrinterHelper.DeleteSpecifiedNVImage("AB");
            // The length 0x0004 counts 30 42 'A' 'B'.
            assertArrayEquals(bytes(0x1D, 0x28, 0x4C, 0x04, 0x00, 0x30, 0x42, 'A', 'B'), received(in, 9));

            // This byte arrives before any query, and the answer must still be 0x16, not this
            // unrequested 0x55.
            printer.getOutputStream().write(0x55);
            Pty.sleep(100);
            new Thread(() -> {
                try {
                    // The answer is sent only if the third query byte is the requested status
                    // number 1.
                    if (received(in, 3)[2] == 0x01) {
                        printer.getOutputStream().write(0x16);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            assertArrayEquals(new byte[]{0x16}, PrinterHelper.GetRealTimeStatus((byte) 1));

            // A printer that misses the first query answers when it is asked again.
            new Thread(() -> {
                try {
                    // The first 10 04 02 query is ignored, and only the repeat is answered with
                    // 0x12. The status query below is treated the same way, with 1D 72 01 01
                    // answered by 0x00.
                    received(in, 3);
                    if (Arrays.equals(received(in, 3), bytes(0x10, 0x04, 0x02))) {
                        printer.getOutputStream().write(0x12);
                    }
                    received(in, 4);
                    if (Arrays.equals(received(in, 4), bytes(0x1D, 0x72, 0x01, 0x01))) {
                        printer.getOutputStream().write(0x00);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            assertArrayEquals(new byte[]{0x12}, PrinterHelper.GetRealTimeStatus((byte) 2));
            assertArrayEquals(new byte[]{0x00}, PrinterHelper.GetTransmitStatus(1));
            printer.close();
        }
    }

    @Test
    public void compressesRastersWithLzo() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            new PrinterHelper(app, "");
            assertEquals(0, PrinterHelper.PortOpen(",127.0.0.1," + server.getLocalPort()));
            Socket printer = server.accept();
            // The read loop below stops on SocketTimeoutException: two seconds with no data means
            // the raster has all arrived.
            printer.setSoTimeout(2000);
            PrinterHelper.PrintBitmapLZO(filled(64, 32, Color.BLACK), 0, 0);
            byte[] sent = new byte[4096];
            int n = 0;
            try {
                for (int r; (r = printer.getInputStream().read(sent, n, sent.length - n)) > 0; ) {
                    n += r;
                }
            } catch (java.net.SocketTimeoutException done) {
                // all received
            }
            // GS v 0 with the LZO mode, 8 bytes x 32 rows, the payload length, the payload.
            assertArrayEquals(bytes(0x1D, 0x76, 0x30, 0x30, 0x08, 0x00, 0x20, 0x00), Arrays.copyOf(sent, 8));
            // The payload length is stored little-endian at offsets 8..10, and the payload starts
            // after the 12-byte header.
            int length = (sent[8] & 0xFF) | (sent[9] & 0xFF) << 8 | (sent[10] & 0xFF) << 16;
            assertEquals(n - 12, length);
            byte[] raster = new byte[1024];
            lzo_uintp rasterLength = new lzo_uintp(raster.length);
            LzoDecompressor decompressor = LzoLibrary.getInstance().newDecompressor(LzoAlgorithm.LZO1X, null);
            // LZO returns 0 on success and sets rasterLength to the number of bytes it produced.
            assertEquals(0, decompressor.decompress(sent, 12, length, raster, 0, rasterLength));
            byte[] black = new byte[8 * 32];
            Arrays.fill(black, (byte) 0xFF);
            // 64 pixels is 8 bytes per row, times 32 rows gives 256 bytes, all 0xFF because the
            // bitmap is all black.
            assertArrayEquals(black, Arrays.copyOf(raster, rasterLength.value));
            printer.close();
        }
    }

    @Test
    public void printsOverUsbSerialAndBluetooth() throws Exception {
        new PrinterHelper(app, "");
        // Clears any sent data and replies left from earlier tests before the device is attached.
        UsbPeripheral.respond(out -> null);
        // Class 7 is the USB printer class. The responder never answers, so the printer only
        // receives data.
        assertEquals(0, PrinterHelper.PortOpen(UsbPeripheral.attach(0x0FE6, 0x811E, 7, out -> null)));
        PrinterHelper.CutPaper(0, 0);
        assertArrayEquals(bytes(0x1D, 0x56, 0x41, 0x00), UsbPeripheral.allSent());
        PrinterHelper.PortClose();

        try (Pty pty = new Pty()) {
            // The pseudo-terminal's slave device is opened as the serial port at 9600 baud.
            assertEquals(0, PrinterHelper.PortOpen("Serial," + pty.slave + ",9600"));
            PrinterHelper.CutPaper(1, 5);
            assertArrayEquals(bytes(0x1D, 0x56, 0x42, 0x05), pty.read(4, 2000));
            PrinterHelper.PortClose();
        }

        assertEquals(0, PrinterHelper.PortOpen("Bluetooth,00:11:22:33:44:55"));
        PrinterHelper.CutPaper(1, 7);
        // Reflection reaches the Bluetooth socket inside the static port, because Robolectric's
        // shadow exposes what was written only through that socket.
        Field portField = PrinterHelper.class.getDeclaredField("port");
        portField.setAccessible(true);
        Field socketField = BTOperator.class.getDeclaredField("socket");
        socketField.setAccessible(true);
        BluetoothSocket socket = (BluetoothSocket) socketField.get(portField.get(null));
        assertArrayEquals(bytes(0x1D, 0x56, 0x42, 0x07), received(shadowOf(socket).getOutputStreamSink(), 4));
    }

    @Test
    public void rendersSelectedPdfPages() throws Exception {
        File file = new File("pages.pdf").getAbsoluteFile();
        try (PDDocument document = new PDDocument()) {
            // Builds two 200 × 100 pages: page 0 is black on its left half and page 1 on its right
            // half.
            for (int page = 0; page < 2; page++) {
                PDPage pdPage = new PDPage(new PDRectangle(200, 100));
                document.addPage(pdPage);
                try (PDPageContentStream content = new PDPageContentStream(document, pdPage)) {
                    content.addRect(page == 0 ? 0 : 100, 0, 100, 100);
                    content.fill();
                }
            }
            document.save(file);
        }
        // The range lists pages 1, 2, 2 and 4 of a two-page file, yet only two bitmaps come back.
        List<Bitmap> pages = PrinterHelper.PrintPDF(app, file, "1-2,2,4", 384);
        assertEquals(2, pages.size());
        for (Bitmap page : pages) {
            assertEquals(384, page.getWidth());
            // Width 384 from 200 is a scale of 1.92, so 100 × 1.92 gives a height of 192.
            assertEquals(192, page.getHeight());
        }
        // OR-ing in 0xFF000000 makes the colour opaque, so only RGB is compared. x = 50 falls in
        // the left half of the page and x = 300 in the right half.
        assertEquals(Color.BLACK, pages.get(0).getPixel(50, 96) | 0xFF000000);
        assertEquals(Color.WHITE, pages.get(0).getPixel(300, 96) | 0xFF000000);
        assertEquals(Color.WHITE, pages.get(1).getPixel(50, 96) | 0xFF000000);
        assertEquals(Color.BLACK, pages.get(1).getPixel(300, 96) | 0xFF000000);
    }
}
