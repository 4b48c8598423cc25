/*
 * Callback interface: updateComplete reports whether an update ended with success.
 */
package com.common.callback;

public interface IUpdateCallBack {
    void updateComplete(boolean success);
}
