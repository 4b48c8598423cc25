package com.common.service.can;

import com.zenridex.tps550.api.util.StringUtil;

/**
 * Holds one frame that CanUtil parses from a candump line. Fields the line lacks keep their
 * defaults. recvData stays null for remote frames and empty payloads. frameFormat and frameType
 * start at 0, the standard and data values.
 */
public class CanRecvInfo {
    /**
     * The hex id as candump prints it, with spaces removed, for example "123".
     */
    private String recvId; // can接收id
    /**
     * Taken from the bracketed count on the line, not from recvData, so a remote frame can report
     * a length while carrying no data.
     */
    private int recvDataLen; // can接收数据长度
    private byte[] recvData; // can接收数据
    private int frameFormat;//帧格式
    private int frameType;//帧类型

    /**
     * 获取can接收id
     *
     * @return String can接收id
     */
    public String getRecvId() {
        return recvId;
    }

    /**
     * 设置can接收id
     *
     * @param recvId can接收id
     */
    public void setRecvId(String recvId) {
        this.recvId = recvId;
    }

    /**
     * 获取can接收数据
     *
     * @return byte[] can接收数据
     */
    public byte[] getRecvData() {
        return recvData;
    }

    /**
     * 设置can接收数据
     *
     * @param recvData can接收数据
     */
    public void setRecvData(byte[] recvData) {
        this.recvData = recvData;
    }

    /**
     * 获取can接收数据长度
     *
     * @return recvDataLen can接收数据长度
     */
    public int getRecvDataLen() {
        return recvDataLen;
    }

    /**
     * 设置can接收数据长度
     *
     * @param recvDataLen can接收数据长度
     */
    public void setRecvDataLen(int recvDataLen) {
        this.recvDataLen = recvDataLen;
    }

    /**
     * 获取帧格式
     *
     * @return frameFormat 帧格式
     */
    public int getFrameFormat() {
        return frameFormat;
    }

    /**
     * 设置帧格式
     *
     * @param frameFormat 帧格式
     */
    public void setFrameFormat(int frameFormat) {
        this.frameFormat = frameFormat;
    }

    /**
     * 获取帧类型
     *
     * @return frameType 帧类型
     */
    public int getFrameType() {
        return frameType;
    }

    /**
     * 设置帧类型
     *
     * @param frameType 帧类型
     */
    public void setFrameType(int frameType) {
        this.frameType = frameType;
    }

    @Override
    public String toString() {
        // recvData is shown as hex, not as array identity.
        return "CanRecvInfo{" +
                "recvId='" + recvId + '\'' +
                ", recvDataLen=" + recvDataLen +
                ", recvData=" + StringUtil.toHexString(recvData) +
                ", frameFormat=" + frameFormat +
                ", frameType=" + frameType +
                '}';
    }
}
