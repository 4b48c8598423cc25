/*
 * Launches one chosen app after a package-added broadcast, as a one-shot armed by setting the
 * static packName and wakeUpControlFlag beforehand.
 */
package com.common.api.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class WakeUpAppReceiver extends BroadcastReceiver {
    public static boolean wakeUpControlFlag;
    public static String packName = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (wakeUpControlFlag == false)
            return;

        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            PackageManager packageManager = context.getPackageManager();
            if (packName != null) {
                Intent launchIntent = packageManager.getLaunchIntentForPackage(packName);
                if (launchIntent != null) {
                    // A receiver's Context is not an Activity, so the launch needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchIntent);
                }
            }
            // Both statics are cleared on any package-added event while armed, even when packName
            // is null or has no launch intent, so each arming fires at most once.
            wakeUpControlFlag = false;
            packName = null;
        }
    }
}
