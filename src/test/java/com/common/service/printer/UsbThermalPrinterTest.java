/*
 * Drives UsbThermalPrinter against a USB peripheral with vendor 0x0483 and product 0xB001 whose
 * responder answers every frame with reply(status). Frames start 69 96 B0 0B with the payload
 * length at byte 4 and the payload after a 16-byte header. The tests check the start and
 * paper-feed frames, the first raster line of a logo, that cleared text sends nothing, that drawn
 * text produces dot data, the background of a generated table row, and how reply statuses map to
 * status codes and to NoPaperException.
 */
package com.common.service.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.common.testing.UsbPeripheral;
import com.zenridex.tps550.api.printer.NoPaperException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The 58 mm USB printer (0x0483:0xB001) through the facade. */
@RunWith(RobolectricTestRunner.class)
public class UsbThermalPrinterTest {
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** A printer reply: 16 header bytes, then the status byte. */
    private static byte[] reply(int status) {
        // The printer's answer is 17 bytes with the status at index 16.
        byte[] reply = new byte[17];
        reply[16] = (byte) status;
        return reply;
    }

    private static Bitmap white(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    @Test
    public void startsWalksAndPrintsImages() throws Exception {
        UsbPeripheral.attach(0x0483, 0xB001, 7, out -> reply(0));
        UsbThermalPrinter printer = new UsbThermalPrinter(RuntimeEnvironment.getApplication());
        printer.start(0);
        // Payload length 2 at byte 4 matches the two payload bytes 11 01 after the header.
        assertArrayEquals(bytes(0x69, 0x96, 0xB0, 0x0B, 0x02, 0, 0, 0, 0, 0, 0x02, 0x01, 0, 0, 0, 0, 0x11, 0x01),
                UsbPeripheral.sent.get(0));
        printer.walkPaper(5);
        // Feeding 5 steps: payload 13 05 00, the count little-endian, and byte 4 is 3.
        assertArrayEquals(bytes(0x69, 0x96, 0xB0, 0x0B, 0x03, 0, 0, 0, 0, 0, 0x02, 0x01, 0, 0, 0, 0, 0x13, 0x05, 0x00),
                UsbPeripheral.sent.get(1));

        Bitmap logo = white(384, 2);
        logo.setPixel(0, 0, Color.BLACK);
        printer.printLogo(logo, false);
        byte[] frame = UsbPeripheral.sent.get(2);
        // Byte 4 is 0x60 = 96, the bytes of one 384-pixel row (384 / 8); pixel 0 being black sets
        // the top bit of the first data byte, 0x80.
        assertArrayEquals(bytes(0x69, 0x96, 0xB0, 0x0B, 0x60, 0, 0, 0, 0, 0, 0x02, 0x00, 0, 0, 0, 0, 0x80),
                Arrays.copyOf(frame, 17));
        // 16 header bytes plus one 96-byte row per frame.
        assertEquals(16 + 96, frame.length);
        // The rest of the first row is white, so all 95 remaining bytes are zero.
        assertArrayEquals(new byte[95], Arrays.copyOfRange(frame, 17, frame.length));
        assertEquals(UsbThermalPrinter.CODE_PRINTER_OK, printer.checkStatus());

        printer.addString("cleared");
        printer.clearString();
        // clearString drops the added text, so printString adds no frame to the log.
        int frames = UsbPeripheral.sent.size();
        printer.printString();
        assertEquals(frames, UsbPeripheral.sent.size());

        // Drawn text prints as dots on a white ground: its frames hold both set and clear dots.
        printer.addString("Receipt 42");
        printer.printString();
        boolean set = false, clear = false;
        // Scans every frame sent for the text from its byte 16 on, looking for both a non-zero and
        // a non-0xFF byte.
        for (byte[] text : UsbPeripheral.sent.subList(frames, UsbPeripheral.sent.size())) {
            for (int i = 16; i < text.length; i++) {
                set |= text[i] != 0;
                clear |= text[i] != (byte) 0xFF;
            }
        }
        assertTrue(set && clear);
    }

    @Test
    public void aFullWidthTableRowHasAWhiteBackground() {
        Bitmap row = com.zenridex.tps550.api.printer.Printer58mm.generateSingleRowTable(
                new String[]{"", ""}, new int[]{20, 10}, new int[]{0, 0}, 24);
        // Two empty cells with widths 20 and 10 come out as a 390-pixel row whose pixel at (5, 5)
        // is white.
        assertEquals(390, row.getWidth());
        assertEquals(Color.WHITE, row.getPixel(5, 5));
    }

    @Test
    public void reportsNoPaper() throws Exception {
        UsbPeripheral.attach(0x0483, 0xB001, 7, out -> reply(0));
        UsbThermalPrinter printer = new UsbThermalPrinter(RuntimeEnvironment.getApplication());
        printer.start(0);
        // Status 0x10 reports no paper, and printLogo throws NoPaperException instead of sending
        // the image.
        UsbPeripheral.respond(out -> reply(0x10));
        assertEquals(UsbThermalPrinter.CODE_PRINTER_NOPAPER, printer.checkStatus());
        assertThrows(NoPaperException.class, () -> printer.printLogo(white(384, 100), false));
        UsbPeripheral.respond(out -> reply(0x11));
        assertEquals(UsbThermalPrinter.CODE_PRINTER_OVER_HOT, printer.checkStatus());
        // No reply at all maps to the unknown error.
        UsbPeripheral.respond(out -> null);
        assertEquals(UsbThermalPrinter.CODE_PRINTER_ERR_UNKNOWN, printer.checkStatus());
    }
}
