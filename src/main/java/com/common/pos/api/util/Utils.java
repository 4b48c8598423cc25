package com.common.pos.api.util;

import com.zenridex.tps550.api.util.StringUtil;
import com.zenridex.tps550.api.util.SystemUtil;

/**
 * Device settings and conversions for PosUtil.
 */
public class Utils {

    public static String getInternalModel() {
        return SystemUtil.getInternalModel();
    }

    public static String getProperty(String key, String defaultValue) {
        return SystemUtil.getProperty(key, defaultValue);
    }

    public static void setProperty(String key, String value) {
        SystemUtil.setProperty(key, value);
    }

    /** Comma separated RS232 device paths; "" when the device names none. */
    public static String getAllRS232SerialPort() {
        // The device property holds the list; nothing else supplies ports.
        return getProperty("ro.serial.port.rs232", "");
    }

    /** Comma separated RS485 device paths; "" when the device names none. */
    public static String getAllRS485SerialPort() {
        return getProperty("ro.serial.port.rs485", "");
    }

    /**
     * The 48-bit Wiegand frame around the given bits: an even parity bit over the first half, the
     * bits, an odd parity bit over the second half. Anything but 1 to 126 binary digits is returned
     * unchanged, for the sender to refuse.
     */
    public static String spliceSpecialWG48(String bits) {
        if (bits == null || !bits.matches("[01]{1,126}")) {
            return bits;
        }
        // With an odd length the second half gets the extra bit: 5 bits split as 2 and 3.
        int half = bits.length() / 2;
        int firstOnes = bits.substring(0, half).replace("0", "").length();
        int secondOnes = bits.substring(half).replace("0", "").length();
        // Example: "0110" has one 1 in each half, so the frame is "1" + "0110" + "0" = "101100";
        // 46 bits give 48.
        return (firstOnes % 2 == 0 ? "0" : "1") + bits + (secondOnes % 2 == 0 ? "1" : "0");
    }

    public static byte[] toBytes(String hex) {
        return StringUtil.toBytes(hex);
    }

    public static String toHexString(byte[] data) {
        return StringUtil.toHexString(data);
    }
}
