/*
 * Checked exception that canSend throws when its frame format, frame type, id or data length is
 * out of range; each constructor passes its arguments to Exception.
 */
package com.common.sdk.can;

/**
 * Function description: 参数非法异常
 */

public class WrongParamException extends Exception {
    private static final long serialVersionUID = 8612451431999960520L;

    public WrongParamException() {
        super();
    }

    public WrongParamException(String message, Throwable cause) {
        super(message, cause);

    }

    public WrongParamException(String message) {
        super(message);

    }

    public WrongParamException(Throwable cause) {
        super(cause);
    }

    public String getDescription(){
        return "Unexpected error occur!";
    }
}
