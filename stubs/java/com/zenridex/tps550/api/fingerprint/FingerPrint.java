/*
 * Stand-in for the device's peripheral power rails: switches nothing and answers true.
 */
package com.zenridex.tps550.api.fingerprint;

public class FingerPrint {
    public static boolean printerPower(int onOff) {
        return true;
    }

    public static boolean iccardPower(int onOff) {
        return true;
    }

    public static boolean idcardPower(int onOff) {
        return true;
    }

    public static boolean fingerPrintPower(int onOff) {
        return true;
    }

    public static boolean psamPower(int onOff) {
        return true;
    }

    public static boolean UHFPower(int onOff) {
        return true;
    }

    public static boolean IrisPower(int onOff) {
        return true;
    }
}
