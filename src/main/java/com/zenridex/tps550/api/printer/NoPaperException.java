/*
 * ZenridexException subtype without a message, which callers can catch apart from other printer
 * errors.
 */
package com.zenridex.tps550.api.printer;

import com.zenridex.tps550.api.ZenridexException;

public class NoPaperException extends ZenridexException {
    public NoPaperException() {
    }
}
