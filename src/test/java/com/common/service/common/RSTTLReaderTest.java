/*
 * Checks that RSTTLReader opens the serial port named by a system property, writes bytes unchanged
 * and hands incoming bytes to its listener. It also checks the codes returned for a refused open
 * and for a send after destroy.
 */
package com.common.service.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.common.testing.Device;
import com.common.testing.Pty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RSTTLReaderTest {
    @Test
    public void exchangesBytesWithTheConfiguredPort() {
        try (Pty pty = new Pty()) {
            // The reader takes its device path from this property, so pointing it at the pty slave
            // lets the test play the other end.
            ShadowSystemProperties.override("ro.serial.port.rsttl", pty.slave);
            RSTTLReader reader = new RSTTLReader();
            List<byte[]> received = new ArrayList<>();
            reader.setRSReaderListener(received::add);

            assertEquals(0, reader.rsOpen(20000020, 9600));
            // Bytes above 0x7F, such as 0x80, must pass through unaltered.
            assertEquals(0, reader.rsSend(new byte[]{0x01, 0x7F, (byte) 0x80}));
            assertArrayEquals(new byte[]{0x01, 0x7F, (byte) 0x80}, pty.read(3, 2000));
            pty.write(0xAA, 0x55);
            assertTrue(Device.await(() -> !received.isEmpty()));
            assertArrayEquals(new byte[]{(byte) 0xAA, 0x55}, received.get(0));

            // A second reader opened with 20000021 is refused with 61447.
            assertEquals(61447, new RSTTLReader().rsOpen(20000021, 9600));
            assertEquals(0, reader.rsDestroy());
            // Once destroyed, the reader answers a send with 61448 rather than writing.
            assertEquals(61448, reader.rsSend(new byte[]{1}));
        }
    }
}
