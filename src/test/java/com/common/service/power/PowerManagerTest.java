/*
 * Tests the control-board manager against the board set up by Board.attach, with
 * UsbPeripheral.sent recording every outgoing frame in order so each assertion indexes the frame a
 * call produced. One test covers pins, LEDs, the serial pass-through and input reads, including
 * bad arguments that are refused before anything is sent and a reply with a wrong header. The
 * other tests run the firmware update through Board.update and check its request frame and the
 * result for accepted and refused chunks.
 */
package com.common.service.power;

import static com.common.service.power.Board.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.common.testing.UsbPeripheral;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PowerManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The manager singleton, opened before every test so each test starts from a board that
     * answered open with 0.
     */
    private PowerManager board;

    @Before
    public void open() {
        Board.attach();
        board = PowerManager.getInstance(app);
        assertEquals(0, board.open());
    }

    @Test
    public void drivesPinsLedsAndTheUartPassThrough() {
        // A second open finds the board it already knows.
        assertTrue(board.checkModule());
        assertEquals("105", board.getVersion());
        UsbPeripheral.sent.clear();
        // The checksum byte is the body length plus the body bytes, truncated to a byte: 6 + 0x10
        // + 0x01 + 0x08 + 0x01 = 0x20.
        assertEquals(0, board.setPinLevel(new int[]{0, 10}, new int[]{1, 0}));
        assertArrayEquals(bytes(0xAA, 0xAA, 0xAA, 0x88, 0x06, 0x00, 0x10, 0x00, 0x01, 0x08, 0x01, 0x00, 0x20),
                UsbPeripheral.sent.get(0));
        // A level other than 0 or 1, and arrays of different lengths, both return -2 without a
        // frame, so the log still holds only the frame from above.
        assertEquals(-2, board.setPinLevel(new int[]{0}, new int[]{2}));
        assertEquals(-2, board.setPinLevel(new int[]{0, 1}, new int[]{1}));
        assertEquals(1, UsbPeripheral.sent.size());

        assertEquals(0, board.setLedPinLevel(new int[]{PowerManager.RED_LED, PowerManager.YELLOW_LED}, new int[]{1, 1}));
        // Both LEDs go out in one frame with a 4-byte body; its checksum is 4 + 0x10 + 0x05 =
        // 0x19.
        assertArrayEquals(bytes(0xAA, 0xAA, 0xAA, 0x88, 0x04, 0x00, 0x10, 0x00, 0x05, 0x00, 0x19),
                UsbPeripheral.sent.get(1));

        // The board's reply payload comes back as the result, and the sent frame wraps the two
        // data bytes after command 0x12: 4 + 0x12 + 0x41 + 0x42 = 0x99.
        assertArrayEquals("OK".getBytes(), board.serialCommand(1, new byte[]{0x41, 0x42}));
        assertArrayEquals(bytes(0xAA, 0xAA, 0xAA, 0x88, 0x04, 0x00, 0x12, 0x00, 0x41, 0x42, 0x99),
                UsbPeripheral.sent.get(2));

        Board.pins = 1;
        // Board.pins sets the input the board reports, so the money box input reads back as 1.
        assertEquals(1, board.getPinLevel(PowerManager.MONEYBOX_IN));
        UsbPeripheral.respond(out -> new byte[]{0x55, 0x55, 0x55, 0x55, 0, 0, 0x10, 0x00, 0x00});
        // A reply starting 55 55 55 55 instead of the expected frame makes setPinLevel return the
        // error code 61448 instead of 0.
        assertEquals(61448, board.setPinLevel(new int[]{0}, new int[]{1}));
    }

    @Test
    public void updatesTheBoardFirmware() throws Exception {
        byte[] firmware = {0x01, 0x02, 0x03};
        // Acknowledges every request; status byte 9 is 0 for the finished download.
        assertTrue(Board.update(firmware, out -> new byte[12], board::moduleUpdate));
        // Request: the file length (4 bytes LE), its CRC-16/XMODEM (2 bytes LE) and an XOR.
        assertArrayEquals(bytes(0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x00, 0x07, 0x80, 0x20,
                0x03, 0x00, 0x00, 0x00, 0x31, 0x61, 0xF4), UsbPeripheral.sent.get(0));
        // The firmware itself follows the request as a second write, unframed.
        assertArrayEquals(firmware, UsbPeripheral.sent.get(1));
        // A CRC below 0x1000 (here 0) is padded to two bytes.
        assertTrue(Board.update(new byte[32], out -> new byte[12], board::moduleUpdate));
        // The XOR covers the bytes after 96 69, payload included: for the 3-byte file above, 0x07
        // ^ 0x80 ^ 0x20 ^ 0x03 ^ 0x31 ^ 0x61 = 0xF4; here the length 0x20 cancels the earlier
        // 0x20, leaving 0x87.
        assertArrayEquals(bytes(0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x00, 0x07, 0x80, 0x20,
                0x20, 0x00, 0x00, 0x00, 0x00, 0x00, 0x87), UsbPeripheral.sent.get(0));
    }

    @Test
    public void aRejectedUpdateIsReportedAsFailed() throws Exception {
        byte[] rejected = new byte[12];
        // Byte 9 of a reply is the status the update reads; 2 marks a refused chunk.
        rejected[9] = 0x02;
        // The last chunk is refused and no version answers after it.
        assertFalse(Board.update(new byte[7001], out -> out.length == 1 ? rejected : new byte[12], board::moduleUpdate));
    }
}
