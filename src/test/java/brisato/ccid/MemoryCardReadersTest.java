/*
 * Exercises the CCID memory-card classes, the slot controller and channel, and HardwareInterface
 * against the CcidReader test device. Before each test a new device is attached and a
 * HardwareInterface is initialised on it. The tests then compare results with the device's memory
 * array and with the escape frames it records. Failure paths are forced by replacing the USB
 * response through UsbPeripheral.respond, and calls a second user would make run through
 * onAnotherThread.
 */
package brisato.ccid;

import static com.common.testing.CcidReader.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import brisato.hw.HWType;
import brisato.hw.HardwareInterface;

import com.common.testing.CcidReader;
import com.common.testing.UsbPeripheral;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** The memory-card readers of the CCID stack, straight on the reader. */
@RunWith(RobolectricTestRunner.class)
public class MemoryCardReadersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CcidReader reader = new CcidReader();
    private final UsbManager manager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    private UsbDevice device;
    private HardwareInterface hardware;

    /**
     * Runs before every test, so each test starts with a newly attached device and a
     * HardwareInterface bound to it through Init.
     */
    @Before
    public void plugIn() throws Exception {
        device = reader.attach();
        hardware = new HardwareInterface(HWType.eUSB, app);
        hardware.Init(manager, device);
    }

    /** Runs a call on another thread, as a second user of the same reader would. */
    private static <T> T onAnotherThread(Callable<T> call) throws Exception {
        // get waits for the call and rethrows its exception wrapped in an ExecutionException, so a
        // failure on the other thread still fails the test.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    @Test
    public void at88sc1608AndAt24cWriteAndReadBack() throws Exception {
        ReaderAT88SC1608 at88 = new ReaderAT88SC1608(hardware);
        assertEquals(0, at88.open());
        assertEquals(0, at88.AT88SC1608Cmd_WriteUserZone((byte) 16, (byte) 3, bytes(7, 8, 9)));
        // The write is checked on the wire: the last escape recorded must end with the zone
        // address 16 followed by the data 7, 8, 9.
        assertArrayEquals(bytes(0x40, 0x70, 0, 0, 0, 0, 5, 0, 0xB0, 16, 7, 8, 9), reader.escapes.get(reader.escapes.size() - 1));
        byte[] read = new byte[3];
        int[] length = new int[1];
        assertEquals(0, at88.AT88SC1608Cmd_ReadUserZone((byte) 16, (byte) 3, read, length));
        assertArrayEquals(bytes(7, 8, 9), read);
        // Filling 128 distinct bytes from offset 16 checks a read much longer than the three-byte
        // one, with length reporting all 128.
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
        // The second-to-last escape of the read carries device address 0xA0 and the address 0x120
        // as the bytes 0x01, 0x20, high byte first.
        assertArrayEquals(bytes(0x40, 0x60, 0x50, 0xA0, 0, 0, 0x01, 0x20), reader.escapes.get(reader.escapes.size() - 2));
        assertEquals(0, at24.AT24CxxCmd_Write(0x8010, ReaderAT24C.AT24C_TWO_BYTE_ADDRESSING, 2, bytes(0x11, 0x22)));
        assertArrayEquals(bytes(0x40, 0x61, 2, 0, ReaderAT24C.AT24C_TWO_BYTE_ADDRESSING, 0, 0, 0, 0x11, 0x22),
                reader.escapes.get(reader.escapes.size() - 1));

        // The reader refuses the address setup: neither write may report success.
        UsbPeripheral.respond(out -> out[0] == 0x6B && out[11] == 0x60
                ? bytes(0x83, 0, 0, 0, 0, 0, out[6], 0x40, 0x01, 0) : reader.answer(out));
        // The responder answers any frame whose first byte is 0x6B and whose byte at index 11 is
        // 0x60 with an error reply echoing byte 6; every other frame still goes to reader.answer.
        assertTrue(at24.AT24CSeriesCmd_Write(0x130, (byte) 0xA0, ReaderAT24C.AT24C_TWO_BYTE_ADDRESSING, 1, bytes(0x77)) != 0);
        assertTrue(at24.AT24CxxCmd_Write(0x130, ReaderAT24C.AT24C_TWO_BYTE_ADDRESSING, 1, bytes(0x77)) != 0);
        // Memory at 0x130 stays zero, so neither refused write reached the card.
        assertEquals(0, reader.memory[0x130]);
    }

    @Test
    public void slotControllerAsksTheReaderOverItsOwnChannel() throws Exception {
        SlotController slot = new SlotController(manager, device, (byte) 0);
        // With no status set, readStatus gives 1 and getState 0; setting iccStatus to 0x81 shows
        // readStatus passes the device's status through.
        assertEquals(1, slot.readStatus());
        assertEquals(0, slot.getState());
        reader.iccStatus = 0x81;
        assertEquals(0x81, slot.readStatus());
        slot.release();
        SlotController second = new SlotController(manager, device, (byte) 1);
        second.readStatus();
        // The slot number given to the constructor appears in byte 5 of the last frame sent, so
        // slot 1 shows up there.
        assertEquals(1, UsbPeripheral.sent.get(UsbPeripheral.sent.size() - 1)[5]);
        second.release();

        CcidChannel channel = new CcidChannel();
        channel.open(manager, device);
        try {
            // A four-byte buffer throws ArrayIndexOutOfBoundsException instead of returning false;
            // afterwards the same channel still sends a full ten-byte frame from another thread.
            channel.write(new byte[4], 4);
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        assertTrue(onAnotherThread(() -> channel.write(bytes(0x65, 0, 0, 0, 0, 0, 1, 0, 0, 0), 10)));
        channel.close();
    }

    @Test
    public void sle4428ReadsOverOneChunkInOrder() throws Exception {
        // Distinct values 0..199 make any misordering of the pieces of a long read visible in the
        // comparison below.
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
        reader.serial = "SN012";
        Reader plain = new Reader(hardware);
        assertEquals(0, plain.open());
        assertEquals(0, plain.close());
        assertEquals(0, plain.open());
        byte[] serial = new byte[64];
        byte[] length = new byte[1];
        assertEquals(0, plain.getSN(serial, length));
        // The serial arrives as UTF-16LE and length counts bytes, so "SN012" comes back with
        // length 10.
        assertEquals(reader.serial, new String(serial, 0, length[0], StandardCharsets.UTF_16LE));

        // A reply larger than the caller's buffer is an error, not an empty success.
        assertEquals(8, plain.escape(bytes(0x40, 0xC7, 0, 0, 0, 0, 0, 0), 8, new byte[2], new int[1]));

        // A command shorter than its stated length throws, and the reader stays usable.
        assertEquals(0, plain.setPower(Reader.CCID_POWERON));
        byte[] apdu = bytes(0x00, 0x84, 0x00, 0x00, 0x08);
        try {
            // The stated length 5 exceeds the two bytes given.
            plain.transmit(bytes(0x00, 0x84), 5, new byte[64], new int[]{64});
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        // The same Reader then completes a full five-byte APDU from another thread, so the call
        // that threw did not leave it blocked.
        assertEquals(0, (int) onAnotherThread(() -> plain.transmit(apdu, apdu.length, new byte[64], new int[]{64})));
    }

    @Test
    public void hardwareWithoutContextRefusesTransfersUntilInitialised() throws Exception {
        HardwareInterface bare = new HardwareInterface(HWType.eUSB, null);
        // With a null context Tx is refused and the low 12 bits of its result hold 9; after Init
        // with the manager and device a Reader on it opens with 0.
        assertEquals(9, bare.Tx(new byte[10], 10) & 0xFFF);
        bare.Init(manager, device);
        assertEquals(0, new Reader(bare).open());
    }
}
