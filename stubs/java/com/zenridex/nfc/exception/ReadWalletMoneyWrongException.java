/*
 * Stand-in for the NFC module driver's exception (the module is the device).
 */
package com.zenridex.nfc.exception;

public class ReadWalletMoneyWrongException extends Exception {
    public ReadWalletMoneyWrongException() {
    }
}
