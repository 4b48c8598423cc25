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

@RunWith(RobolectricTestRunner.class)
public class HardReaderTest {
    @Test
    public void readsWhatTheReaderSends() throws Exception {
        ShadowSystemProperties.override("ro.internal.model", "TPS508");
        try (Pty pty = new Pty()) {
            ShadowSystemProperties.override("ro.serial.port.hardreader", pty.slave);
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
            assertTrue(Device.await(() -> heard.size() == 1));
            assertArrayEquals(new byte[]{'I', 'D'}, heard.get(0));
            reader.close();
            assertFalse(reader.isOpen());
        }
    }
}
