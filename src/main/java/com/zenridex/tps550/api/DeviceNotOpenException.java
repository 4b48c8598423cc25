/*
 * Thrown by ThermalPrinter when it writes or reads while its stream is not open.
 */
package com.zenridex.tps550.api;

public class DeviceNotOpenException extends ZenridexException {
    public DeviceNotOpenException() {
    }
}
