/*
 * Checks that QrcodePower, on a TPS508, switches the module's power through a sysfs control file
 * that Device.file seeds empty.
 */
package com.zenridex.tps550.api.qrcode;

import static org.junit.Assert.assertEquals;

import com.common.testing.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class QrcodePowerTest {
    private static final String CTRL = "/sys/class/gpio-ctrl/lcd_pwr_en/ctrl";

    @Test
    public void switchesTheModulePowerOnTps508() throws Exception {
        ShadowSystemProperties.override("ro.internal.model", "TPS508");
        Device.file(CTRL, "");
        QrcodePower.openQrcode();
        assertEquals("enable", Device.read(CTRL));
        QrcodePower.closeQrcode();
        // Reading only disable shows that the second write replaced the file's content rather than
        // appending to it.
        assertEquals("disable", Device.read(CTRL));
    }
}
