/*
 * Tests HardReader against pseudo-terminals that play the reader's serial port. Each of the three
 * blocks points ro.serial.port.hardreader at a fresh Pty's slave, then constructs and opens a
 * reader at 9600 baud. The first block polls with get, and the second receives through a listener.
 * The third closes and reopens the reader while the old read thread is still held inside the
 * listener. The model property set at the start stays in place for all three blocks.
 */
package com.zenridex.tps550.api.hardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.common.testing.Device;
import com.common.testing.Pty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class HardReaderTest {
    /** Waits for the latch without minding interrupts, as the interrupted read thread must. */
    private static void await(CountDownLatch latch) {
        // Returns without failing after five seconds, so a latch that is never counted down ends
        // the wait but not the test.
        long end = System.currentTimeMillis() + 5000;
        while (latch.getCount() > 0 && System.currentTimeMillis() < end) {
            Thread.onSpinWait();
        }
    }

    @Test
    public void readsWhatTheReaderSends() throws Exception {
        ShadowSystemProperties.override("ro.internal.model", "TPS508");
        try (Pty pty = new Pty()) {
            ShadowSystemProperties.override("ro.serial.port.hardreader", pty.slave);
            // No listener is set here, so the received bytes are read back with get, and the wait
            // expects get to report all three.
            HardReader polled = new HardReader();
            polled.open(9600);
            pty.write(0x02, 0x31, 0x03);
            byte[] data = new byte[16];
            assertTrue(Device.await(() -> polled.get(data) == 3));
            assertArrayEquals(new byte[]{0x02, 0x31, 0x03}, Arrays.copyOf(data, 3));
            polled.close();
        }
        try (Pty pty = new Pty()) {
            ShadowSystemProperties.override("ro.serial.port.hardreader", pty.slave);
            HardReader reader = new HardReader();
            List<byte[]> heard = new CopyOnWriteArrayList<>();
            reader.setHardReaderListener(heard::add);
            reader.open(9600);
            pty.write('I', 'D');
            // Both bytes are expected in one callback, as a single two-byte array.
            assertTrue(Device.await(() -> heard.size() == 1));
            assertArrayEquals(new byte[]{'I', 'D'}, heard.get(0));
            reader.close();
            assertFalse(reader.isOpen());
        }
        try (Pty pty = new Pty()) {
            // Closed and opened again before the old thread has finished: the new port stays open.
            ShadowSystemProperties.override("ro.serial.port.hardreader", pty.slave);
            HardReader reader = new HardReader();
            CountDownLatch stopped = new CountDownLatch(1), reopened = new CountDownLatch(1);
            List<byte[]> heard = new CopyOnWriteArrayList<>();
            reader.setHardReaderListener(data -> {
                // A null delivery is taken as the end of the read thread; holding it here keeps
                // that thread alive until the second open has happened.
                if (data == null) {
                    stopped.countDown();
                    await(reopened);
                } else {
                    heard.add(data);
                }
            });
            reader.open(9600);
            reader.close();
            await(stopped);
            reader.open(9600);
            reopened.countDown();
            // Gives the released old thread time to finish, so anything it does on exit has
            // happened before isOpen is checked.
            Pty.sleep(500);
            assertTrue(reader.isOpen());
            pty.write('O', 'K');
            assertTrue(Device.await(() -> heard.size() == 1));
            reader.close();
        }
    }
}
