/*
 * Tests the K107 and K108 variants of the power manager. The K107 uses the same AA AA AA 88 frames
 * as the base board, checked both through the USB board from Board.attach and over a
 * pseudo-terminal serial line where a stray byte comes before the reply. The K108 uses 5B 5B … 5D
 * 5D frames answered by the k108 responder, and its open depends on the ro.internal.model
 * property. Each test checks the exact frames sent, that bad arguments send nothing, and the
 * values or error codes returned.
 */
package com.common.service.power;

import static com.common.service.power.Board.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.common.testing.Pty;
import com.common.testing.UsbPeripheral;
import com.zenridex.tps550.api.util.SystemUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PowerManagersK107K108Test {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void board() {
        Board.attach();
    }

    @Test
    public void k107SwitchesTheIrLedAndDimsTheFillLight() throws Exception {
        PowerManager_K107 k107 = PowerManager_K107.getInstance(app);
        assertEquals(0, k107.open());
        assertTrue(k107.checkModule());
        UsbPeripheral.sent.clear();
        assertEquals(0, k107.setLedEnable(PowerManager_K107.RED_IR_LED, 1));
        // Checksum: length 3 + 0x10 + 0x00 + 0x01 = 0x14.
        assertArrayEquals(bytes(0xAA, 0xAA, 0xAA, 0x88, 0x03, 0x00, 0x10, 0x00, 0x01, 0x14), UsbPeripheral.sent.get(0));
        assertEquals(0, k107.setLedBrightness(PowerManager_K107.WHITE_FILL_LED, 200));
        // Brightness 200 is 0xC8 in the last body byte; checksum 3 + 0x10 + 0x01 + 0xC8 = 220 =
        // 0xDC.
        assertArrayEquals(bytes(0xAA, 0xAA, 0xAA, 0x88, 0x03, 0x00, 0x10, 0x01, 0xC8, 0xDC), UsbPeripheral.sent.get(1));
        // Refused with -2: an enable value of 2, a switch request for the fill light, and a
        // brightness of 256 that does not fit a byte.
        assertEquals(-2, k107.setLedEnable(PowerManager_K107.RED_IR_LED, 2));
        assertEquals(-2, k107.setLedEnable(PowerManager_K107.WHITE_FILL_LED, 1));
        assertEquals(-2, k107.setLedBrightness(PowerManager_K107.WHITE_FILL_LED, 256));
        // None of the three refusals sent a frame.
        assertEquals(2, UsbPeripheral.sent.size());
        // A reply cut short is no version, not a crash.
        UsbPeripheral.respond(out -> bytes(0xAA, 0xAA, 0xAA, 0x88, 0x03, 0x00, 0x11, 0x00));
        assertEquals("", k107.getVersion());
        // The firmware update's request frame, with a CRC below 0x1000 (here 0) padded to two bytes.
        assertTrue(Board.update(new byte[32], out -> new byte[12], k107::moduleUpdate));
        assertArrayEquals(bytes(0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x00, 0x07, 0x80, 0x20,
                0x20, 0x00, 0x00, 0x00, 0x00, 0x00, 0x87), UsbPeripheral.sent.get(0));
        // A refused last chunk, with no version behind it, is a failed update.
        byte[] rejected = new byte[12];
        rejected[9] = 0x02;
        assertFalse(Board.update(new byte[7001], out -> out.length == 1 ? rejected : new byte[12], k107::moduleUpdate));
    }

    @Test
    public void k107FindsItsReplyAfterAStrayByteOnTheSerialLine() throws Exception {
        try (Pty pty = new Pty()) {
            PowerManager_K107 k107 = PowerManager_K107.getInstance(app);
            // The K107's serial port is a fixed device node: point the manager at the test's one.
            set(k107, "mConnectType", 20000019);
            set(k107, "serialPath", pty.slave);
            set(k107, "baudrate", 115200);
            // open must run after the fields are set, so it opens the pseudo-terminal.
            assertEquals(0, k107.open());
            // Plays the board: reads the 10-byte request, writes one stray byte 0x17, then the
            // proper answer, so the manager has to skip the stray byte to find the frame.
            new Thread(() -> {
                byte[] request = pty.read(10, 5000);
                pty.write(0x17);
                pty.write(Board.answer(request));
            }).start();
            assertEquals(0, k107.setLedEnable(PowerManager_K107.RED_IR_LED, 1));
            // Closing inside the try block releases the port before the pseudo-terminal is closed.
            k107.close();
        }
    }

    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared on the runtime class itself, not inherited
        // ones, so each name must be declared in PowerManager_K107.
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** K108 frames: 5B 5B, length, command, data, CRC, 5D 5D; replies echo the command with status 0. */
    private static byte[] k108(byte[] out) {
        // The command byte sits at index 4, after 5B 5B and the two length bytes.
        int command = out[4];
        if (command == 0x14) {
            // Version request: a 33-byte reply with the version text at offset 6 and zeros around
            // it.
            byte[] reply = new byte[33];
            reply[4] = 0x14;
            System.arraycopy("K108-V1.2".getBytes(), 0, reply, 6, 9);
            return reply;
        }
        // Commands 0x11 and 0x12 get an 11-byte reply, all others 10 bytes; every reply echoes the
        // command at index 4.
        byte[] reply = new byte[command == 0x11 || command == 0x12 ? 11 : 10];
        reply[4] = (byte) command;
        // Bits 0 and 2 set, which getPeripheralsState reports as {1, 0, 1}.
        reply[6] = 0b101;
        return reply;
    }

    @Test
    public void k108ReportsItsVersionAndPeripheralsAndSetsTheFillLight() {
        // Off a K108 there is no USB helper: open fails and close has nothing to release.
        SystemUtil.setProperty("ro.internal.model", "K2");
        // With the model at K2, open returns 61448 and checkModule is false.
        assertEquals(61448, PowerManager_K108.getInstance(app).open());
        assertFalse(PowerManager_K108.getInstance(app).checkModule());
        new PowerManager_K108(app);
        // After the model becomes K108 and the responder is in place, getInstance is asked again
        // before open.
        SystemUtil.setProperty("ro.internal.model", "K108");
        UsbPeripheral.respond(PowerManagersK107K108Test::k108);
        PowerManager_K108 k108 = PowerManager_K108.getInstance(app);
        assertEquals(0, k108.open());
        // The version reply is padded with zeros, so the text is trimmed and stripped of NUL
        // characters before the comparison.
        assertEquals("K108-V1.2", k108.getVersion().trim().replace("\0", ""));
        // The version request carries command 0x14 with no data, its length byte 5, then two CRC
        // bytes and the 5D 5D trailer.
        assertArrayEquals(bytes(0x5B, 0x5B, 0x05, 0x00, 0x14, 0x45, 0xB9, 0x5D, 0x5D), UsbPeripheral.sent.get(0));
        assertEquals(0, k108.setFillLightBrightness(true, 128));
        // Brightness 128 goes out as 0x80 in command 0x10's data.
        assertArrayEquals(bytes(0x5B, 0x5B, 0x07, 0x00, 0x10, 0x00, 0x80, 0x3F, 0xB5, 0x5D, 0x5D), UsbPeripheral.sent.get(1));
        // 256 does not fit a byte: 61441 is returned and the log still holds two frames.
        assertEquals(61441, k108.setFillLightBrightness(true, 256));
        assertEquals(2, UsbPeripheral.sent.size());
        assertArrayEquals(new int[]{1, 0, 1}, k108.getPeripheralsState());
    }
}
