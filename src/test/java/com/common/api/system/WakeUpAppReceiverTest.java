/*
 * Checks that WakeUpAppReceiver, registered for package-added broadcasts, starts the launcher
 * activity of the package named in its static packName only while its static wakeUpControlFlag is
 * set, and that it clears the flag after one start.
 */
package com.common.api.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WakeUpAppReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends the package-added broadcast with a package: data URI and idles the main looper so the
     * receiver has run before the test looks for started activities.
     */
    private void installed(String pkg) {
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsTheArmedAppOnceAfterItIsInstalled() {
        ComponentName main = new ComponentName("com.shop.till", "com.shop.till.MainActivity");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(main.getPackageName());
        // Registering the activity with a MAIN/LAUNCHER filter gives the package a launcher
        // activity for the receiver to start.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        // The filter needs the package data scheme; without it, broadcasts carrying package: URIs
        // would not match.
        app.registerReceiver(new WakeUpAppReceiver(), filter);

        installed("com.shop.till");
        assertNull("unarmed, nothing starts", shadowOf(app).getNextStartedActivity());

        WakeUpAppReceiver.packName = "com.shop.till";
        WakeUpAppReceiver.wakeUpControlFlag = true;
        installed("com.shop.till");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        // Starting an activity from a receiver's context needs FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertFalse(WakeUpAppReceiver.wakeUpControlFlag);

        // The flag is now false, so a second install starts nothing.
        installed("com.shop.till");
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
