/*
 * Drives the static LedScreenUtil against a pseudo-terminal and checks the exact bytes each
 * display call writes. It also checks that rejected input writes nothing, and that the port speed
 * follows a successful baud change across a close and reopen. The calls share one open port, so
 * openLedScreen must come first and closeLedScreen last.
 */
package com.common.sdk.ledscreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.common.testing.Pty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LedScreenUtilTest {
    @Test
    public void writesTheDisplayFrames() throws Exception {
        try (Pty pty = new Pty()) {
            LedScreenUtil.openLedScreen(pty.slave);
            LedScreenUtil.switchCharacter(LedScreenUtil.character_total_price);
            assertEquals(0, LedScreenUtil.showInputMoney("12.5"));
            LedScreenUtil.clearAll();
            LedScreenUtil.reset();
            assertEquals(0, LedScreenUtil.modifyBaud("1200"));
            // The five accepted calls arrive back to back in call order; the amount "12.5" travels
            // as its ASCII characters, closed by 0x0d.
            assertArrayEquals(new byte[]{0x1b, 0x73, 0x32, 0x1b, 0x51, 0x41, '1', '2', '.', '5', 0x0d,
                    0x0c, 0x1b, 0x40, 0x02, 0x42, 0x33}, pty.readAll(500));

            // A nine-character amount and an unsupported rate both return -1, and the read at 57
            // proves neither produced any output.
            assertEquals(-1, LedScreenUtil.showInputMoney("123456789"));
            assertEquals(-1, LedScreenUtil.modifyBaud("19200"));
            assertEquals(0, pty.readAll(200).length);

            // The port runs at the rate the display was switched to, and still sends.
            Process stty = new ProcessBuilder("stty", "-F", pty.slave, "speed").start();
            assertEquals("1200", new String(stty.getInputStream().readAllBytes()).trim());
            LedScreenUtil.clearAll();
            assertArrayEquals(new byte[]{0x0c}, pty.readAll(500));
            assertEquals(0, LedScreenUtil.closeLedScreen());

            // Reopened, the port keeps that rate.
            LedScreenUtil.openLedScreen(pty.slave);
            stty = new ProcessBuilder("stty", "-F", pty.slave, "speed").start();
            assertEquals("1200", new String(stty.getInputStream().readAllBytes()).trim());
            assertEquals(0, LedScreenUtil.closeLedScreen());
        }
    }
}
