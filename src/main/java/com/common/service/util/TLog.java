/*
 * Writes debug messages to the Android log at debug level under the fixed tag CommonService.
 */
package com.common.service.util;

import android.util.Log;

public class TLog {
    private static final String TAG = "CommonService";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
