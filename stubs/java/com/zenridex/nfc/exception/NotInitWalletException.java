/*
 * Stand-in for the NFC module driver's exception (the module is the device).
 */
package com.zenridex.nfc.exception;

public class NotInitWalletException extends Exception {
    public NotInitWalletException() {
    }
}
