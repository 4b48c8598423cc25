package com.common.sdk.can;

/**
 * Function description: CAN 总线接口
 */

public interface CanOperationListener {
    /**
     * CAN接收回调
     * @param mCanRecvInfo can接收的数据内容
     */
    public void canInput(CanRecvInfo mCanRecvInfo);
}
