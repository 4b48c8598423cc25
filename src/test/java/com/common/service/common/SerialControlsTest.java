/*
 * Exercises the RS232 and RS485 readers, the RS485 direction switch and the serial colour-LED
 * controller against pseudo-terminals. The POS model is forced before each case because it decides
 * which code path the readers and controllers choose. The LED case also runs a thread that plays
 * the controller board.
 */
package com.common.service.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.common.face.api.FaceUtil;
import com.common.pos.api.util.PosUtil;
import com.common.testing.Device;
import com.common.testing.Pty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** RS232 and RS485 readers, RS485 direction and the serial LED controller. */
@RunWith(RobolectricTestRunner.class)
public class SerialControlsTest {
    /**
     * Sets both the system property and PosUtil's cached internalModel field, since setting the
     * property alone would leave the cached value in place.
     */
    private static void posModel(String model) throws Exception {
        ShadowSystemProperties.override("ro.internal.model", model);
        Field field = PosUtil.class.getDeclaredField("internalModel");
        field.setAccessible(true);
        field.set(null, model);
    }

    @Test
    public void rs232ExchangesBytes() {
        try (Pty pty = new Pty()) {
            ShadowSystemProperties.override("ro.serial.port.rs232", pty.slave);
            RS232Reader reader = new RS232Reader();
            List<byte[]> received = new CopyOnWriteArrayList<>();
            reader.setRSReaderListener(received::add);
            assertEquals(0, reader.rsOpen(CommonConstants.RS232Type.RS232_1, 9600));
            assertEquals(0, reader.rsSend(new byte[]{0x31, 0x32}));
            assertArrayEquals(new byte[]{0x31, 0x32}, pty.read(2, 2000));
            pty.write(0x33);
            assertTrue(Device.await(() -> !received.isEmpty()));
            assertArrayEquals(new byte[]{0x33}, received.get(0));
            reader.rsDestroy();
        }
    }

    @Test
    public void rs485DropsIncomingBytesWhileSending() throws Exception {
        posModel("T20P");
        try (Pty pty = new Pty()) {
            ShadowSystemProperties.override("ro.serial.port.rs485", pty.slave);
            // Creates the RS485 switch status file with "1" so the reader starts in its sending
            // direction.
            Device.file("/sys/class/gpio-ctrl/rs485_switch/status", "1");
            RS485Reader reader = new RS485Reader();
            List<byte[]> received = new CopyOnWriteArrayList<>();
            reader.setRSReaderListener(received::add);
            assertEquals(0, reader.rsOpen(CommonConstants.RS485Type.RS485_1, 9600));
            pty.write(0x01);
            // The wait's result is ignored on purpose; only the check at 252 matters, proving the
            // byte written in send mode was dropped.
            Pty.sleep(300);
            Device.await(() -> !received.isEmpty());
            assertTrue(received.isEmpty());
            // After switching to receive, the next incoming byte must reach the listener.
            assertEquals(0, reader.setMode(CommonConstants.RS485Type.RS485_1, CommonConstants.RSMode.RECV_MODE));
            pty.write(0x02);
            assertTrue(Device.await(() -> !received.isEmpty()));
            assertArrayEquals(new byte[]{0x02}, received.get(0));
            // Sending still works after the direction change.
            assertEquals(0, reader.rsSend(new byte[]{0x03}));
            assertArrayEquals(new byte[]{0x03}, pty.read(1, 2000));
            reader.rsDestroy();
        }
    }

    @Test
    public void rs485DirectionOnTheFaceTerminal() throws Exception {
        posModel("TPS970");
        // On TPS970 the direction is kept in FaceUtil.rs485Mode instead of a GPIO file: setting 1
        // stores 1, and RECV_MODE stores 0.
        assertEquals(0, PosUtil.setRs485Status(1));
        assertEquals(1, FaceUtil.rs485Mode);
        assertEquals(0, new RS485Reader().setMode(CommonConstants.RSMode.RECV_MODE));
        assertEquals(0, FaceUtil.rs485Mode);
        // A mode outside the known values returns -1.
        assertEquals(-1, new RS485Reader().setMode(7));
    }

    @Test
    public void serialLedControllerSwitchesColours() throws Exception {
        posModel("F2");
        try (Pty pty = new Pty()) {
            // With LED control type 3 and the port property set, CommonUtil drives the colour LED
            // over this serial port.
            ShadowSystemProperties.override("persist.ledcontrol.type", "3");
            ShadowSystemProperties.override("ro.serial.port.led", pty.slave);
            CommonUtil common = new CommonUtil(RuntimeEnvironment.getApplication());
            AtomicReference<byte[]> first = new AtomicReference<>();
            // Plays the LED board: reads the 13-byte command, then answers with a 12-byte reply,
            // which lets the first setColorLed return 0.
            new Thread(() -> {
                first.set(pty.read(13, 2000));
                pty.write(0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x00, 0x05, 0x80, 0x21, 0x00, 0x00, 0x00);
            }).start();
            assertEquals(0, common.setColorLed(CommonConstants.LedType.COLOR_LED_1, CommonConstants.LedColor.RED_LED, 200));
            // Any positive brightness is sent as on (1).
            assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x05,
                    (byte) 0x80, 0x21, 0x00, 0x01, 0x00, 0x00}, first.get());
            // The second command gets no reply, so the call returns 61448 only after waiting at
            // least about 900 ms; the command is still written, with brightness 0 sent as off.
            long start = System.currentTimeMillis();
            assertEquals(61448, common.setColorLed(CommonConstants.LedType.COLOR_LED_1, CommonConstants.LedColor.GREEN_LED, 0));
            assertTrue(System.currentTimeMillis() - start >= 900);
            assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x05,
                    (byte) 0x80, 0x21, 0x00, 0x00, 0x00, 0x00}, pty.read(13, 500));
            // LedControl is reached by reflection and destroyed so its port is released before the
            // pty closes.
            Field led = CommonUtil.class.getDeclaredField("mLedControl");
            led.setAccessible(true);
            ((LedControl) led.get(common)).destroy();
        }
    }
}
