/*
 * Stand-in for the T2O card module driver's update callback (the module is the device).
 */
package com.zenridex.tps550.api.idcard;

public interface T2OReaderCallBack {
    void updateComplete(boolean success);
}
