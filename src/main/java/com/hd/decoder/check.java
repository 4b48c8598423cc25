/*
 * Checks, in a fixed order, that the app holds the Wi-Fi state, internet and phone state
 * permissions and that Wi-Fi is switched on. It returns the RETURN code of the first check that
 * fails, or EM_SUCCESS when all pass. getInstance creates one shared instance on first use.
 */
package com.hd.decoder;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

/**
 * The permission check that the decoder's licence calls run first; answers {@link RETURN} codes.
 */
public class check {
    private static check instance;

    public static check getInstance() {
        if (instance == null) {
            instance = new check();
        }
        return instance;
    }

    public int checkPermission(Context context) {
        if (!granted(context, Manifest.permission.ACCESS_WIFI_STATE)) {
            return RETURN.EM_ACCESS_WIFI_STATE_FAILED;
        }
        if (!granted(context, Manifest.permission.INTERNET)) {
            return RETURN.EM_ACCESS_INTERNET_STATE_FAILED;
        }
        if (!granted(context, Manifest.permission.READ_PHONE_STATE)) {
            return RETURN.EM_READ_PHONE_STATE_FAILED;
        }
        // The service is looked up through the application context. A null WifiManager is reported
        // the same way as Wi-Fi being switched off.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null || !wifi.isWifiEnabled()) {
            return RETURN.EM_WIFI_IS_CLOSED;
        }
        return RETURN.EM_SUCCESS;
    }

    /**
     * Any result of checkSelfPermission other than PERMISSION_GRANTED counts as missing.
     */
    private static boolean granted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
