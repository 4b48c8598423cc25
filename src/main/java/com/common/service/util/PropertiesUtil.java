/*
 * Reads serial-port and LED settings from system properties through SystemUtil.getProperty,
 * falling back to fixed defaults; the LED getter returns the port or the baud rate depending on
 * its tag.
 */
package com.common.service.util;

import com.zenridex.tps550.api.util.SystemUtil;

public class PropertiesUtil {

    public static String getLedSerialMsg(int tag) {
        if (tag == 0) {
            return SystemUtil.getProperty("ro.serial.port.led", "/dev/ttyS7");
        }
        // Any tag other than 0 (port) or 1 (baud rate) yields null.
        if (tag != 1) {
            return null;
        }
        return SystemUtil.getProperty("ro.serial.baud.led", "115200");
    }

    public static String getLedControlType() {
        return SystemUtil.getProperty("persist.ledcontrol.type", "");
    }

    public static String getRSTTLSerialPort() {
        return SystemUtil.getProperty("ro.serial.port.rsttl", "");
    }
}
