/*
 * Stand-in for the magnetic stripe reader's driver (the reader is the device). A card swiped into
 * it with swipe() is read back by check() as its three tracks; with none, check() waits its time-out
 * and answers null, no card.
 */
package com.zenridex.tps550.api.magnetic;

import android.content.Context;

import com.zenridex.tps550.api.DeviceNotOpenException;
import com.zenridex.tps550.api.ZenridexException;

public class MagneticCard {
    private static boolean opened;
    private static String[] swiped;

    public static void open(Context context) throws ZenridexException {
        open();
    }

    public static void open() throws ZenridexException {
        opened = true;
    }

    public static void close() {
        opened = false;
        swiped = null;
    }

    public static int startReading() {
        return opened ? 0 : -1;
    }

    /** The test's own call: a card is swiped through the reader. */
    public static synchronized void swipe(String track1, String track2, String track3) {
        swiped = new String[]{track1, track2, track3};
        MagneticCard.class.notifyAll();
    }

    public static synchronized String[] check(int timeoutMs) throws ZenridexException {
        if (!opened) {
            throw new DeviceNotOpenException();
        }
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (swiped == null && System.currentTimeMillis() < end) {
                MagneticCard.class.wait(Math.max(1, end - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String[] tracks = swiped;
        swiped = null;
        return tracks;
    }
}
