/*
 * Drives ThermalPrinter over a pseudo-terminal whose slave path replaces the printer's serial-port
 * property, reading back the exact bytes each call writes. The writes are checked in the order
 * they were made, starting with the 1B 40 that start sends, so each read must take exactly the
 * bytes of its call. answerStatus plays the printer's side of the status queries on a background
 * thread, and checkStatus is checked for no paper, a good printer and a printer that does not
 * answer.
 */
package com.common.service.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.common.testing.Pty;
import com.zenridex.tps550.api.DeviceNotOpenException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/** The built-in thermal printer on a pseudo-terminal, through the facade. */
@RunWith(RobolectricTestRunner.class)
public class ThermalPrinterTest {
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** Answers the next DLE EOT n requests with the given status bytes (paper sensor, errors, offline). */
    private static void answerStatus(Pty pty, int requests, int paper, int errors, int offline) {
        new Thread(() -> {
            for (int i = 0; i < requests; i++) {
                byte[] request = pty.read(3, 2000);
                if (request.length < 3) {
                    return;
                }
                pty.write(request[2] == 4 ? paper : request[2] == 3 ? errors : offline);
            }
        }).start();
    }

    @Test
    public void printsTextBarcodesAndImagesAsEscPos() throws Exception {
        ThermalPrinter printer = new ThermalPrinter();
        // Before start the printer is not open, so walkPaper throws DeviceNotOpenException.
        printer.stop();
        assertThrows(DeviceNotOpenException.class, () -> printer.walkPaper(5));
        try (Pty pty = new Pty()) {
            // The override must come before start, which opens the port named by this property.
            ShadowSystemProperties.override("ro.serial.port.printer", pty.slave);
            printer.start();
            assertArrayEquals(bytes(0x1B, 0x40), pty.read(2, 2000));

            printer.setAlgin(1);
            printer.addString("AB");
            printer.printString();
            // 1B 61 01 sets the alignment from setAlgin(1), then the text and a line feed.
            assertArrayEquals(bytes(0x1B, 0x61, 0x01, 'A', 'B', 0x0A), pty.read(6, 2000));

            printer.addBarcode("123");
            printer.printString();
            // 1D 6B 49, then the length 3 and the digits.
            assertArrayEquals(bytes(0x1D, 0x6B, 0x49, 0x03, '1', '2', '3'), pty.read(7, 2000));

            Bitmap logo = Bitmap.createBitmap(9, 2, Bitmap.Config.ARGB_8888);
            logo.eraseColor(Color.WHITE);
            logo.setPixel(0, 0, Color.BLACK);
            logo.setPixel(8, 1, Color.BLACK);
            printer.printLogo(logo);
            // A 9-pixel row needs 2 bytes (02 00) and there are 2 rows (02 00); pixel 0 of row 0
            // is the top bit of its first byte (0x80 0x00), pixel 8 of row 1 the top bit of its
            // second byte (0x00 0x80).
            assertArrayEquals(bytes(0x1D, 0x76, 0x30, 0x00, 0x02, 0x00, 0x02, 0x00, 0x80, 0x00, 0x00, 0x80),
                    pty.read(12, 2000));

            printer.walkPaper(5);
            printer.paperCut();
            // 1B 4A 05 feeds 5 steps and 1D 56 01 cuts.
            assertArrayEquals(bytes(0x1B, 0x4A, 0x05, 0x1D, 0x56, 0x01), pty.read(6, 2000));

            answerStatus(pty, 1, 0x72, 0x12, 0x12);
            // One answered query with paper byte 0x72 is enough for checkStatus to report no
            // paper.
            assertEquals(printer.STATUS_NO_PAPER, printer.checkStatus());
            answerStatus(pty, 3, 0x12, 0x12, 0x12);
            assertEquals(printer.STATUS_OK, printer.checkStatus());
            // No thread answers this time, so the queries time out and the status is unknown.
            assertEquals(printer.STATUS_UNKNOWN, printer.checkStatus());
            printer.stop();
        }
    }
}
