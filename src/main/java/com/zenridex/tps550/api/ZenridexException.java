/*
 * Base checked exception, without a message, for this printer API's errors.
 */
package com.zenridex.tps550.api;

public class ZenridexException extends Exception {
    public ZenridexException() {
    }
}
