/*
 * Stand-in for the device's "Max3255" platform service, the transceiver's transfer self-test. It
 * moves no data and answers 0, a passed test.
 */
package com.common.sdk.max3255;

public class Max32555ServiceManager {
    public int transmitTest(int bytes) {
        return 0;
    }
}
