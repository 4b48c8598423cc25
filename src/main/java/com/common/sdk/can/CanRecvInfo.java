/*
 * Holds one CAN frame parsed from a candump output line: the id as hex text, the payload bytes,
 * the length read from the brackets, and format and type codes taken from CanUtil's constants.
 * CanUtil's receive thread fills it through the setters and hands it to the listener.
 */
package com.common.sdk.can;

import com.zenridex.tps550.api.util.StringUtil;

/**
 * Function description: CAN 接收信息包
 */

public class CanRecvInfo {
    /**
     * Hex digits with spaces removed; the parser marks an 8-digit id as extended format.
     */
    private String recvId;// 分为11位和29位2种
    /**
     * Stays null for remote frames and for lines with nothing after the length bracket.
     */
    private byte[] recvData;
    private int recvDataLen;// 范围为0 ~8
    /**
     * Left at 0 when the parsed id is empty, and 0 equals STANDARD_FRAME_FORMAT.
     */
    private int frameFormat;
    /**
     * Left at 0, which equals DATA_FRAME_TYPE, when a line carries no data text.
     */
    private int frameType;



    public String getRecvId() {
        return recvId;
    }

    public void setRecvId(String recvId) {
        this.recvId = recvId;
    }

    public byte[] getRecvData() {
        return recvData;
    }

    public void setRecvData(byte[] recvData) {
        this.recvData = recvData;
    }

    public int getRecvDataLen() {
        return recvDataLen;
    }

    public void setRecvDataLen(int recvDataLen) {
        this.recvDataLen = recvDataLen;
    }

    public int getFrameFormat() {
        return frameFormat;
    }

    public void setFrameFormat(int frameFormat) {
        this.frameFormat = frameFormat;
    }

    public int getFrameType() {
        return frameType;
    }

    public void setFrameType(int frameType) {
        this.frameType = frameType;
    }

    @Override
    public String toString() {
        return "CanRecvInfo{" +
                "recvId='" + recvId + '\'' +
                ", recvDataLen=" + recvDataLen +
                ", recvData=" + StringUtil.toHexString(recvData) +
                ", frameFormat=" + frameFormat +
                ", frameType=" + frameType +
                '}';
    }
}
