package brisato.ccid;

import static com.common.testing.CcidReader.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import brisato.hw.HWType;
import brisato.hw.HardwareInterface;

import com.common.testing.CcidReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The memory-card readers of the CCID stack, straight on the reader. */
@RunWith(RobolectricTestRunner.class)
public class MemoryCardReadersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CcidReader reader = new CcidReader();
    private HardwareInterface hardware;

    @Before
    public void plugIn() throws Exception {
        UsbDevice device = reader.attach();
        hardware = new HardwareInterface(HWType.eUSB, app);
        hardware.Init((UsbManager) app.getSystemService(Context.USB_SERVICE), device);
    }

    @Test
    public void at88sc1608AndAt24cWriteAndReadBack() throws Exception {
        ReaderAT88SC1608 at88 = new ReaderAT88SC1608(hardware);
        assertEquals(0, at88.open());
        assertEquals(0, at88.AT88SC1608Cmd_WriteUserZone((byte) 16, (byte) 3, bytes(7, 8, 9)));
        assertArrayEquals(bytes(0x40, 0x70, 0, 0, 0, 0, 5, 0, 0xB0, 16, 7, 8, 9), reader.escapes.get(reader.escapes.size() - 1));
        byte[] read = new byte[3];
        int[] length = new int[1];
        assertEquals(0, at88.AT88SC1608Cmd_ReadUserZone((byte) 16, (byte) 3, read, length));
        assertArrayEquals(bytes(7, 8, 9), read);
        for (int i = 0; i < 128; i++) {
            reader.memory[16 + i] = (byte) i;
        }
        byte[] zone = new byte[128];
        assertEquals(0, at88.AT88SC1608Cmd_ReadUserZone((byte) 16, (byte) 128, zone, length));
        assertEquals(128, length[0]);
        assertArrayEquals(Arrays.copyOfRange(reader.memory, 16, 144), zone);

        ReaderAT24C at24 = new ReaderAT24C(hardware);
        assertEquals(0, at24.open());
        assertEquals(0, at24.AT24CSeriesCmd_Write(0x120, (byte) 0xA0, ReaderAT24C.AT24C_TWO_BYTE_ADDRESSING, 2, bytes(0x55, 0x66)));
        assertArrayEquals(bytes(0x55, 0x66), Arrays.copyOfRange(reader.memory, 0x120, 0x122));
        byte[] data = new byte[2];
        assertEquals(0, at24.AT24CSeriesCmd_Read(0x120, (byte) 0xA0, 2, data, length));
        assertArrayEquals(bytes(0x55, 0x66), data);
        assertArrayEquals(bytes(0x40, 0x60, 0x50, 0xA0, 0, 0, 0x01, 0x20), reader.escapes.get(reader.escapes.size() - 2));
    }

    @Test
    public void sle4428ReadsOverOneChunkInOrder() throws Exception {
        for (int i = 0; i < 200; i++) {
            reader.memory[i] = (byte) i;
        }
        Reader4428 sle4428 = new Reader4428(hardware);
        assertEquals(0, sle4428.open());
        byte[] data = new byte[200];
        int[] n = new int[1];
        assertEquals(0, sle4428.SLE4428Cmd_Read8Bits(0, 200, data, n));
        assertEquals(200, n[0]);
        assertArrayEquals(Arrays.copyOf(reader.memory, 200), data);
    }

    @Test
    public void readsTheReaderSerialNumber() throws Exception {
        Reader plain = new Reader(hardware);
        assertEquals(0, plain.open());
        byte[] serial = new byte[64];
        byte[] length = new byte[1];
        assertEquals(0, plain.getSN(serial, length));
        assertEquals(reader.serial, new String(serial, 0, length[0], StandardCharsets.UTF_16LE));
    }
}
