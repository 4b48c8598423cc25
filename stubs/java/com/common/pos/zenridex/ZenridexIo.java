/*
 * Stand-in for the F10's firmware IO class, found by reflection (the firmware is the device): the
 * door magnet is enabled or not as last set, the door and key inputs read closed (0).
 */
package com.common.pos.zenridex;

public class ZenridexIo {
    private static int doorMagneticEnable;

    public static int getDoorMagneticStatus() {
        return 0;
    }

    public static int getKeyInputStatus() {
        return 0;
    }

    public static int setDoorMagneticEnable(int enable) {
        doorMagneticEnable = enable;
        return 0;
    }
}
