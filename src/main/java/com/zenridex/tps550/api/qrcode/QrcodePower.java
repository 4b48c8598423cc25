/*
 * Switches power to the QR code module by device model, which is read once when the class loads,
 * after the qrpower native library is loaded. TPS508 writes enable or disable to a sysfs GPIO
 * control file, TPS360T calls the native functions, and other models do nothing.
 */
package com.zenridex.tps550.api.qrcode;

import com.zenridex.tps550.api.util.ShellUtils;
import com.zenridex.tps550.api.util.SystemUtil;

public class QrcodePower {
    static String internalModel;

    static {
        System.loadLibrary("qrpower");
        // Cached once, so both methods branch on this value without querying the system again.
        internalModel = SystemUtil.getInternalModel();
    }

    public static void openQrcode() {
        if (internalModel.equals("TPS508")) {
            ShellUtils.execCommand("echo enable > /sys/class/gpio-ctrl/lcd_pwr_en/ctrl", false);
        } else if (internalModel.equals("TPS360T")) {
            open_em();
        }
    }

    public static void closeQrcode() {
        if (internalModel.equals("TPS508")) {
            ShellUtils.execCommand("echo disable > /sys/class/gpio-ctrl/lcd_pwr_en/ctrl", false);
        } else if (internalModel.equals("TPS360T")) {
            close_em();
        }
    }

    private native static int open_em();

    private native static int close_em();

}
