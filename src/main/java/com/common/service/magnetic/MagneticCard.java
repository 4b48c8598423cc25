/*
 * Forwards every call to the library's static magnetic-stripe reader, so all instances share one
 * reader. The open and close calls bracket reading, and check returns the data of the three
 * tracks.
 */
package com.common.service.magnetic;

import android.content.Context;

import com.zenridex.tps550.api.ZenridexException;

/**
 * 磁条卡读卡
 */
public class MagneticCard {

    /**
     * 供用户在某些Activity的暂停和恢复时作相应的open和close操作。
     */
    public void open(Context context) throws ZenridexException {
        com.zenridex.tps550.api.magnetic.MagneticCard.open(context);
    }

    /**
     * 供用户在某些Activity的暂停和恢复时作相应的open和close操作。
     */
    public void close() {
        com.zenridex.tps550.api.magnetic.MagneticCard.close();
    }


    /**
     * 读取磁条卡磁道信息数据
     * @return 字符串中含有三个磁道中的数据
     * @param timeOut 超时时间 (单位：毫秒)
     */
    public static synchronized String[] check(int timeOut) throws ZenridexException {
        // Being static and synchronized, concurrent check calls from any instance run one at a
        // time on the class lock, each waiting on the library for its timeOut.
        return com.zenridex.tps550.api.magnetic.MagneticCard.check(timeOut);
    }

    /**
     * 启动读磁卡。
     */
    public int startReading() {
        return com.zenridex.tps550.api.magnetic.MagneticCard.startReading();
    }

    /**
     * 已废弃。
     * 打开磁条卡模块。
     */
    @Deprecated
    public void open() throws ZenridexException {
        com.zenridex.tps550.api.magnetic.MagneticCard.open();
    }


}
