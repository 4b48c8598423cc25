/*
 * Exposes native GPIO set and get calls from gpio-lib, loaded once when the class initializes.
 */
package com.android.libusb;

public class GpioLib {
    static {
        System.loadLibrary("gpio-lib");
    }

    public static native int gpioSet(int group, int pin, int bit, int value);

    public static native int gpioGet(int group, int pin, int bit);

    public static String getSDKVersion() {
        return "1.0.0";
    }
}
