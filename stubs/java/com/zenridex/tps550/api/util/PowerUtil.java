/*
 * Stand-in for the device's reader and PSAM power controls (the controls are the device): it
 * switches nothing and answers 0.
 */
package com.zenridex.tps550.api.util;

public class PowerUtil {
    public static int c10ioctl(int device, int onOff) {
        return 0;
    }

    public static int TPS537psamReset(int slot) {
        return 0;
    }
}
