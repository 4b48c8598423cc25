/*
 * Stand-in for the device's "security" platform service (tamper detection and beeper). It keeps
 * the state it is given and detects nothing: no attack, RTC time zero, beepers as last set.
 */
package com.common.sdk.security;

public class SecurityServiceManager {
    private int bpkBeep;
    private int beep;

    public byte[] getAttackRTCTime() {
        return new byte[6];
    }

    public byte[] getAttackStatus() {
        return new byte[]{0};
    }

    public int setBpkBeepEnable(int enable) {
        bpkBeep = enable;
        return 0;
    }

    public int setBeepEnable(int enable) {
        beep = enable;
        return 0;
    }
}
