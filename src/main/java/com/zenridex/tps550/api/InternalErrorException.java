/*
 * Thrown by ThermalPrinter when the serial port or printer power fails, or when a reply is
 * unusable.
 */
package com.zenridex.tps550.api;

public class InternalErrorException extends ZenridexException {
    public InternalErrorException() {
    }
}
