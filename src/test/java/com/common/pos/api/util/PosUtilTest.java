/*
 * Drives the static PosUtil API and the CommonUtil facade on a Robolectric device whose system
 * properties are overridden and whose sysfs files are created and read through the Device helper.
 * The tests assert return codes, the text left in those files and the values FaceUtil records for
 * Wiegand output. Calls that depend on the model must follow the model helper, because PosUtil
 * caches the model. Input events are gathered in a thread-safe list and polled with Device.await,
 * since listeners may run on other threads.
 */
package com.common.pos.api.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.common.face.api.FaceUtil;
import com.common.service.common.CommonConstants;
import com.common.service.common.CommonUtil;
import com.common.testing.Device;
import com.common.testing.Pty;
import com.zenridex.tps550.api.util.SystemUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PosUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** PosUtil reads the model once, in its static initialiser. */
    static void model(String model) throws Exception {
        // Both the property and the cached field are set, so code reading either sees the same
        // model.
        ShadowSystemProperties.override("ro.internal.model", model);
        Field field = PosUtil.class.getDeclaredField("internalModel");
        field.setAccessible(true);
        // Passing null as the target works only because the field is static.
        field.set(null, model);
    }

    @Test
    public void looksUpSerialPorts() throws Exception {
        model("F2");
        assertEquals("dev/ttyS4", PosUtil.getRSSerialPort(2, 1));
        assertEquals("dev/ttyUSB8", PosUtil.getRSSerialPort(1, 1));
        // Once the rs485 property is set, the port comes from its comma-separated list by a
        // 1-based index: 2 picks the second entry, while 3, past the end, and 0 give null.
        ShadowSystemProperties.override("ro.serial.port.rs485", "/dev/ttyS5,/dev/ttyS6");
        assertEquals("/dev/ttyS6", PosUtil.getRSSerialPort(2, 2));
        assertNull(PosUtil.getRSSerialPort(2, 3));
        assertNull(PosUtil.getRSSerialPort(2, 0));
        assertEquals(0, PosUtil.selectRS485_RS232(1));
    }

    @Test
    public void switchesRelaysAndDoorOutputs() throws Exception {
        model("TPS980P");
        ShadowSystemProperties.override("ro.board.platform", "rk356x");
        Device.file("/sys/class/gpio-ctrl/relay1/enable", "");
        Device.file("/sys/class/gpio-ctrl/relay4/enable", "");
        // Each relay file receives the inverse of the requested level: setRelayPower(1, 1) leaves
        // "0" in relay1's file, and RELAY_4 with 0 leaves "1".
        assertEquals(0, PosUtil.setRelayPower(1, 1));
        assertEquals("0", Device.read("/sys/class/gpio-ctrl/relay1/enable"));
        assertEquals(0, new CommonUtil(app).setRelayPower(CommonConstants.RelayType.RELAY_4, 0));
        assertEquals("1", Device.read("/sys/class/gpio-ctrl/relay4/enable"));
    }

    @Test
    public void sendsWiegandFrames() throws Exception {
        model("F2");
        // On model F2 both Wiegand overloads return -2, even for a null string.
        assertEquals(-2, PosUtil.sendSpecialWG("102"));
        assertEquals(-2, PosUtil.sendSpecialWG(null, 100, 2000));
        model("TPS970");
        CommonUtil common = new CommonUtil(app);
        // On TPS970 frames go to FaceUtil's static fields: WG_26 with bytes 1, 2 sends 0x0102,
        // which is 258, in 26 bits.
        assertEquals(0, common.wiegandSend(CommonConstants.WiegandType.WG_26, new byte[]{1, 2}));
        assertEquals(26, FaceUtil.wiegandBitLength);
        assertEquals(258, FaceUtil.wiegandSent);
        // WG_SPECIAL sends the given bytes unchanged, 0xA5 in 8 bits.
        assertEquals(0, common.wiegandSend(CommonConstants.WiegandType.WG_SPECIAL, new byte[]{(byte) 0xA5}));
        assertEquals(8, FaceUtil.wiegandBitLength);
        assertEquals(0b10100101, FaceUtil.wiegandSent);
        // 46 bits with one 1 in the first half: even parity 1 in front, odd parity 1 behind.
        String bits = "01" + "0".repeat(44);
        // 48 is the 46 data bits plus the two parity bits.
        assertEquals(0, PosUtil.sendSpecialWG(bits, 48));
        assertEquals(48, FaceUtil.wiegandBitLength);
        assertEquals(Long.parseLong("1" + bits + "1", 2), FaceUtil.wiegandSent);
    }

    @Test
    public void deliversInputEventsUntilUnregistered() throws Exception {
        model("F2");
        ShadowSystemProperties.override("ro.board.platform", "rk3399");
        ShadowSystemProperties.override("ro.share.wg.doorkey.model", "1");
        // With the doorkey model property at 1, switching to door input sets the shared Wiegand
        // enable property to "0".
        assertEquals(0, PosUtil.switchInputType(PosUtil.DOOR_INPUT));
        assertEquals("0", SystemUtil.getProperty("persist.share.wg.enable", ""));
        ShadowSystemProperties.override("ro.share.wg.doorkey.model", "0");

        Device.file("sys/class/telpoio/door_open", "1");
        Device.file("sys/class/telpoio/door_status", "1");
        List<String> events = new CopyOnWriteArrayList<>();
        CommonUtil common = new CommonUtil(app);
        common.registerInputBroadcast(app);
        InputListener listener = new InputListener() {
            public void wiegandInput(byte[] data) {
                events.add("wiegand " + com.zenridex.tps550.api.util.StringUtil.toHexString(data));
            }

            public void physical(int which, int type) {
                events.add("physical " + which + " " + type);
            }

            public void input(int which, int type) {
                events.add("input " + which + " " + type);
            }

            public void input(String which, int type) {
            }
        };
        common.setInputListener(listener);
        // door_open at "1" is reported as type 0 and changing it to "0" as type 1, so the event
        // type is the inverse of the file level, and later changes to the file are reported too.
        assertTrue(Device.await(() -> events.contains("physical 1 0")));
        Device.file("sys/class/telpoio/door_open", "0");
        assertTrue(Device.await(() -> events.contains("physical 1 1")));

        // 26-bit frame of 0x123456: even parity, 24 data bits, odd parity; one bit a byte.
        String frame = "0" + String.format("%24s", Integer.toBinaryString(0x123456)).replace(' ', '0') + "0";
        // One bit goes in each byte; the listener receives 123456, so the 24 data bits are packed
        // into three bytes without the parity bits. Both parity bits are 0 here: the first 12 data
        // bits, 0x123, hold four ones and the last 12, 0x456, hold five.
        byte[] bits = new byte[26];
        for (int i = 0; i < 26; i++) {
            bits[i] = (byte) (frame.charAt(i) - '0');
        }
        app.sendBroadcast(new Intent("com.android.action.WIEGANDINPUT").putExtra("data", bits));
        // The code extra becomes which and physical_status becomes type, so code 7 with status 1
        // gives "physical 7 1".
        app.sendBroadcast(new Intent("android.intent.action.PHYSICAL_STATUS").putExtra("physical_status", 1).putExtra("code", 7));
        assertTrue(Device.await(() -> events.contains("wiegand 123456") && events.contains("physical 7 1")));

        common.unRegisterInputBroadcast();
        // A second unregister must not throw.
        common.unRegisterInputBroadcast();
        events.clear();
        app.sendBroadcast(new Intent("android.intent.action.PHYSICAL_STATUS").putExtra("physical_status", 0).putExtra("code", 7));
        Device.file("sys/class/telpoio/door_open", "1");
        // After unregistering, neither the broadcast nor the file change may reach the listener;
        // the sleep and the await give any late event a chance to arrive before the list is
        // checked empty.
        Pty.sleep(200);
        Device.await(() -> !events.isEmpty());
        assertEquals(List.of(), events);
        // Registering again restores delivery.
        common.registerInputBroadcast(app);
        app.sendBroadcast(new Intent("android.intent.action.PHYSICAL_STATUS").putExtra("physical_status", 1).putExtra("code", 7));
        assertTrue(Device.await(() -> events.contains("physical 7 1")));
        common.unRegisterInputBroadcast();
        // A PosUtil built without a context must accept registerInputBroadcast without throwing.
        new PosUtil().registerInputBroadcast();
    }

    @Test
    public void readsSensorAndDoorStatus() throws Exception {
        model("F2");
        ShadowSystemProperties.override("ro.board.platform", "rk3399");
        Device.file("sys/class/telpoio/door_status", "0");
        // Sensor 3 reports the door status file inverted: "0" gives 1 and "1" gives 0.
        assertEquals(1, PosUtil.getPriximitySensorStatus(3));
        Device.file("sys/class/telpoio/door_status", "1");
        assertEquals(0, PosUtil.getPriximitySensorStatus(3));
        Device.file("/sys/class/lock/ctrl", "1");
        assertEquals(1, PosUtil.checkPhysicalStatus());
    }

    @Test
    public void drivesLedsAndFillLights() throws Exception {
        model("T20P");
        Device.file("/sys/class/leds/filllight/brightness", "");
        // A brightness of 300 is capped at 255 in the fill light file.
        PosUtil.setLedLight(300);
        assertEquals("255", Device.read("/sys/class/leds/filllight/brightness"));
        assertEquals(-1, PosUtil.setColorLed(100101, 9, 100));
        model("TPS508");
        // On TPS508 the call (1, 1) succeeds once and returns -1 when repeated, and (0, 1) then
        // succeeds.
        assertEquals(0, PosUtil.setColorLed(1, 1));
        assertEquals(-1, PosUtil.setColorLed(1, 1));
        assertEquals(0, PosUtil.setColorLed(0, 1));
    }

    @Test
    public void refusesBadArgumentsBeforeTheDevice() throws Exception {
        // These calls fail before touching any device: backlight 256 is refused, vendor storage
        // takes 256 é but refuses 257 é and 513 plain letters, and the scanner call gives an empty
        // string rather than null.
        assertEquals(-1, PosUtil.setBackLight(256));
        assertEquals(-1, PosUtil.write_VendorStorage("x".repeat(513), 0));
        assertEquals(-1, PosUtil.write_VendorStorage("\u00e9".repeat(257), 0));
        assertEquals(0, PosUtil.write_VendorStorage("\u00e9".repeat(256), 0));
        assertEquals("", PosUtil.barcode_scaner(1));
    }

    @Test
    public void setsAndReadsGpios() throws Exception {
        model("TPS980P");
        // On TPS980P, GPIO 1 is backed by gpio41, whose direction and value files the calls below
        // rewrite and read back.
        Device.file("/sys/class/gpio/gpio41/value", "0");
        Device.file("/sys/class/gpio/gpio41/direction", "in");
        CommonUtil common = new CommonUtil(app);
        assertEquals(0, common.setGPIOControl(1, CommonConstants.GPIODirection.OUTPUT));
        assertEquals(0, common.setGPIOLevel(1, CommonConstants.GPIOLevel.HIGH_LEVEL));
        assertEquals("out", Device.read("/sys/class/gpio/gpio41/direction"));
        assertEquals("1", Device.read("/sys/class/gpio/gpio41/value"));
        assertArrayEquals(new int[]{CommonConstants.GPIODirection.OUTPUT, CommonConstants.GPIOLevel.HIGH_LEVEL},
                common.getGPIOStatus(1));
        assertEquals(0, common.setGPIOLevel(1, CommonConstants.GPIOLevel.LOW_LEVEL));
        // After the level is set low, PosUtil reports output with level 0; GPIO 2 is refused with
        // -1.
        assertArrayEquals(new int[]{PosUtil.GPIO_STATUS_OUTPUT, 0}, PosUtil.getGPIOStatus(1));
        assertEquals(-1, PosUtil.setGPIOLevel(2, 1));
        assertEquals(0, com.android.libusb.GpioLib.gpioSet(1, 2, 3, 1));
        assertEquals(0, com.android.libusb.GpioLib.gpioGet(1, 2, 3));
    }

    @Test
    public void calibratesTheIrLight() throws Exception {
        try (Pty pty = new Pty()) {
            List<String> results = new CopyOnWriteArrayList<>();
            PosUtil.AdjustIrCallback callback = new PosUtil.AdjustIrCallback() {
                public void adjustFail() {
                    results.add("fail");
                }

                public void adjustSuccess() {
                    results.add("success");
                }

                public void adjusting() {
                    results.add("adjusting");
                }
            };
            PosUtil pos = new PosUtil(app);
            // startAdjustIR first writes a four-byte command to the port; a reply with 0x4F, 0x4B
            // between 0xFF separators leads to adjustSuccess.
            pos.startAdjustIR(pty.slave, callback, 0);
            assertArrayEquals(new byte[]{0x53, 0x35, 0x35, 0x41}, pty.read(4, 2000));
            pty.write(0x53, 0xFF, 0x4F, 0xFF, 0x4B, 0xFF, 0x41);
            assertTrue(Device.await(() -> results.contains("success")));
            pos.stopAdjustIR();
        }
        try (Pty pty = new Pty()) {
            List<String> results = new CopyOnWriteArrayList<>();
            PosUtil pos = new PosUtil(app);
            pos.startAdjustIR(pty.slave, new PosUtil.AdjustIrCallback() {
                public void adjustFail() {
                    results.add("fail");
                }

                public void adjustSuccess() {
                }

                public void adjusting() {
                }
            }, 0);
            pty.read(4, 2000);
            // A reply starting 0x4E, 0x4F instead leads to adjustFail.
            pty.write(0x53, 0xFF, 0x4E, 0xFF, 0x4F, 0xFF, 0x41);
            assertTrue(Device.await(() -> results.contains("fail")));
            pos.stopAdjustIR();
        }
    }
}
