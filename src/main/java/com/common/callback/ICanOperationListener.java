/*
 * Callback interface: canInput is handed received CAN data as a CanRecvInfo.
 */
package com.common.callback;

import com.common.service.can.CanRecvInfo;

public interface ICanOperationListener {
    void canInput(CanRecvInfo info);
}
