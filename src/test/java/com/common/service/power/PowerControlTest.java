/*
 * Checks PowerControl's board frames and its range checks, the power calls handled without the
 * board, and LED routing on K2. It also covers finding the board after MoneyBox took it, and
 * recording USB as the NFC connection. A fresh board and cleared manager singletons before each
 * test keep state from leaking.
 */
package com.common.service.power;

import static com.common.service.power.Board.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.common.service.common.CommonConstants;
import com.common.service.common.CommonUtil;
import com.common.testing.UsbPeripheral;
import com.zenridex.tps550.api.util.SystemUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PowerControlTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void board() {
        // Reattaches the board and clears the cached manager instances, so each test sees a new
        // one.
        Board.attach();
    }

    @Test
    public void switchesPeripheralRailsThroughTheBoard() {
        PowerControl power = new PowerControl(app);
        UsbPeripheral.sent.clear();
        assertEquals(0, power.usbPower(3, 1));
        // The same bit appears in both 16-bit fields, and the checksum is the byte sum from the
        // length byte on: 0x06 + 0x10 + 0x04 + 0x04 = 0x1E.
        assertArrayEquals(bytes(0xAA, 0xAA, 0xAA, 0x88, 0x06, 0x00, 0x10, 0x00, 0x04, 0x00, 0x04, 0x00, 0x1E),
                UsbPeripheral.sent.get(0));
        assertEquals(0, power.lanPower(1, 1));
        assertArrayEquals(bytes(0xAA, 0xAA, 0xAA, 0x88, 0x06, 0x00, 0x10, 0x00, 0x00, 0x08, 0x00, 0x08, 0x26),
                UsbPeripheral.sent.get(1));
        // Out-of-range ports return 61447 before any frame goes out, which 790 confirms by
        // counting only two sent.
        assertEquals(61447, power.usbPower(7, 1));
        assertEquals(61447, power.lanPower(2, 1));
        assertEquals(2, UsbPeripheral.sent.size());

        assertEquals(0, power.printerPower(1));
        assertEquals(0, power.fingerPrintPower(1));
        assertEquals(0, power.beepPower(1));
        // Port 2 for external USB returns -2.
        assertEquals(-2, power.externalUsbPower(2));
        assertEquals(1, power.getCaseSwitchStatus(1));
    }

    @Test
    public void findsTheBoardAgainAfterTheCashDrawerHeldIt() {
        // MoneyBox on C9P opens the board first; PowerControl must still find it afterwards.
        SystemUtil.setProperty("ro.internal.model", "C9P");
        new MoneyBox(app);
        assertEquals(0, new PowerControl(app).mposPower(1, 1));
    }

    @Test
    public void k2SwitchesColourLedsOnTheBoardAndLeavesTheOthersToPosUtil() {
        SystemUtil.setProperty("ro.internal.model", "K2");
        CommonUtil common = new CommonUtil(app);
        UsbPeripheral.sent.clear();
        assertEquals(0, common.setColorLed(CommonConstants.LedType.COLOR_LED_1, CommonConstants.LedColor.RED_LED, 10));
        // On K2 the colour LED is one short board frame: 0x04 + 0x10 + 0x01 = 0x15.
        assertArrayEquals(bytes(0xAA, 0xAA, 0xAA, 0x88, 0x04, 0x00, 0x10, 0x00, 0x01, 0x00, 0x15), UsbPeripheral.sent.get(0));
        common.setColorLed(CommonConstants.LedType.IR_LED_1, CommonConstants.LedColor.RED_LED, 10);
        common.setColorLed(CommonConstants.LedType.FILL_LIGHT_1, CommonConstants.LedColor.WHITE_LED, 10);
        // IR and fill-light requests on K2 send nothing to the board.
        assertEquals(1, UsbPeripheral.sent.size());
    }

    @Test
    public void decidesTheNfcModuleIsOnUsbWhenNoSerialModuleAnswers() {
        // With no serial NFC module answering, nfcPower still returns 0 and stores "usb" in
        // nfc.connect.type.
        assertEquals(0, new PowerControl(app).nfcPower(1));
        assertEquals("usb", SystemUtil.getProperty("nfc.connect.type", ""));
    }
}
