/*
 * Returns a fixed service version string; the context is ignored.
 */
package com.common.service.util;

import android.content.Context;

public class SDKUtil {

    public SDKUtil(Context context) {
    }

    public String getServiceVersion() {
        return "1.2.20250118160120";
    }
}
