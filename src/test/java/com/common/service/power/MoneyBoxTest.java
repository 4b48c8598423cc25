/*
 * Checks that MoneyBox pulses a drawer pin through the USB power board on C9P and reads the pin
 * state back. Other models are handed to the drawer driver. Board.attach must run before MoneyBox
 * is built so the board is present and the singletons are fresh.
 */
package com.common.service.power;

import static com.common.service.power.Board.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.common.testing.UsbPeripheral;
import com.zenridex.tps550.api.util.SystemUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoneyBoxTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pulsesTheDrawerPinOnTheBoardAndReadsItsState() {
        Board.attach();
        SystemUtil.setProperty("ro.internal.model", "C9P");
        MoneyBox drawer = new MoneyBox(app);
        UsbPeripheral.sent.clear();
        long start = System.currentTimeMillis();
        // open(2, 300) sets the pin, waits the pulse time and clears it, so the call takes at
        // least 300 ms.
        assertEquals(0, drawer.open(2, 300));
        assertTrue(System.currentTimeMillis() - start >= 300);
        // The last byte is the low byte of the sum from the length byte on: 0x06 + 0x10 + 0x04 +
        // 0x04 = 0x1E; the clearing frame drops one 0x04, giving 0x1A.
        assertArrayEquals(bytes(0xAA, 0xAA, 0xAA, 0x88, 0x06, 0x00, 0x10, 0x00, 0x00, 0x04, 0x00, 0x04, 0x1E),
                UsbPeripheral.sent.get(0));
        assertArrayEquals(bytes(0xAA, 0xAA, 0xAA, 0x88, 0x06, 0x00, 0x10, 0x00, 0x00, 0x04, 0x00, 0x00, 0x1A),
                UsbPeripheral.sent.get(1));
        // getState reflects the pin byte the board reports, here 1 and then 0.
        Board.pins = 1;
        assertEquals(1, drawer.getState(2));
        Board.pins = 0;
        assertEquals(0, drawer.getState(2));

        assertEquals(0, drawer.open(3, 10));
        assertEquals(0, drawer.getState(3));
    }

    @Test
    public void otherModelsUseTheDrawerDriver() {
        // TPS900 goes to the drawer driver instead of the board, with no Board.attach needed.
        SystemUtil.setProperty("ro.internal.model", "TPS900");
        MoneyBox drawer = new MoneyBox(app);
        assertEquals(0, drawer.open(1, 10));
        assertEquals(1, drawer.getState(1));
    }
}
