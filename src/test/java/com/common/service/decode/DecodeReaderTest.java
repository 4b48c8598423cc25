/*
 * Checks that DecodeReader reads the scanner port from a system property, turns scanner input into
 * frames for its listener and sends commands verbatim. It also checks that cmdSend fails after
 * close, and that data read just before close is still delivered.
 */
package com.common.service.decode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.common.testing.Device;
import com.common.testing.Pty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DecodeReaderTest {
    @Test
    public void deliversScannedFramesAndSendsCommands() {
        try (Pty pty = new Pty()) {
            ShadowSystemProperties.override("ro.serial.port.hardreader", pty.slave);
            DecodeReader reader = new DecodeReader(RuntimeEnvironment.getApplication());
            List<byte[]> frames = new ArrayList<>();
            reader.setDecodeReaderListener(frames::add);
            assertEquals(0, reader.open(115200));

            // Four zero bytes followed by a pause must not become a frame; 334 confirms that only
            // the CR-terminated text is delivered.
            pty.write(new byte[4]);
            Pty.sleep(400);
            pty.write('6', '9', '0', '1', '\r');
            assertTrue(Device.await(() -> !frames.isEmpty()));
            assertEquals(1, frames.size());
            assertArrayEquals(new byte[]{'6', '9', '0', '1', '\r'}, frames.get(0));

            assertEquals(0, reader.cmdSend(new byte[]{0x16, 0x54, 0x0d}));
            assertArrayEquals(new byte[]{0x16, 0x54, 0x0d}, pty.read(3, 2000));

            reader.close();
            // After close, cmdSend returns 0xF008, which is 61448.
            assertEquals(0xF008, reader.cmdSend(new byte[]{1}));
        }
    }

    @Test
    public void aFramePostedJustBeforeCloseStillReachesItsListener() {
        try (Pty pty = new Pty()) {
            ShadowSystemProperties.override("ro.serial.port.hardreader", pty.slave);
            DecodeReader reader = new DecodeReader(RuntimeEnvironment.getApplication());
            List<byte[]> frames = new ArrayList<>();
            reader.setDecodeReaderListener(frames::add);
            assertEquals(0, reader.open(9600));
            pty.write('A');
            Pty.sleep(500);
            // The byte was read during the 500 ms sleep, so its delivery can still be pending when
            // close runs; the await confirms it is delivered anyway.
            reader.close();
            assertTrue(Device.await(() -> !frames.isEmpty()));
        }
    }
}
