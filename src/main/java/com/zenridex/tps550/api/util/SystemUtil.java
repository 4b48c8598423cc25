package com.zenridex.tps550.api.util;

import java.lang.reflect.Method;

/**
 * Device settings, read from the system properties of the terminal.
 */
public class SystemUtil {

    public static String getInternalModel() {
        return getProperty("ro.internal.model", "");
    }

    /**
     * The ordinal of the {@link StringUtil.DeviceModelEnum} constant named like the model, -1 when
     * the model has none.
     */
    public static int getDeviceType() {
        try {
            // valueOf is case-sensitive and throws for any name without a constant, including ""
            // when the property is unset.
            return StringUtil.DeviceModelEnum.valueOf(getInternalModel()).ordinal();
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    public static String getProperty(String key, String defaultValue) {
        try {
            // SystemProperties is reached by reflection. Any failure, such as running off the
            // device, falls back to the default value.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            // For a static method, invoke ignores the receiver, so passing clazz is harmless.
            return (String) get.invoke(clazz, key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    public static void setProperty(String key, String value) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method set = clazz.getMethod("set", String.class, String.class);
            set.invoke(clazz, key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tag 0 reads the hard reader's serial port path and tag 1 its baud rate as text.
     */
    public static String getHardReaderSerialMsg(int tag) {
        return getSerialMsg("hardreader", tag, "115200");
    }

    /**
     * Tag 0 reads the parcel locker's serial port path and tag 1 its baud rate as text.
     */
    public static String getDeliveryLockerSerialMsg(int tag) {
        return getSerialMsg("deliverylocker", tag, "9600");
    }

    private static String getSerialMsg(String thing, int tag, String defaultBaud) {
        if (tag == 0) {
            return getProperty("ro.serial.port." + thing, "");
        }
        // Tags other than 0 and 1 give null, not the default.
        if (tag != 1) {
            return null;
        }
        return getProperty("ro.serial.baud." + thing, defaultBaud);
    }

    public static int getICCReaderType() {
        return getIntProperty("ro.icc.reader.type");
    }

    public static int getICCardType() {
        return getIntProperty("ro.icc.card.type");
    }

    public static boolean isPN512NFC() {
        // The comparison ignores case, and a missing property gives false.
        return "PN512".equalsIgnoreCase(getProperty("ro.nfc.chip", ""));
    }

    private static int getIntProperty(String key) {
        try {
            // A value that is not a whole number gives 0, the same as an unset property.
            return Integer.parseInt(getProperty(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
