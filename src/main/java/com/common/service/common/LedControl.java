/*
 * Drives LEDs over a serial port with framed requests and replies. init opens the port named in
 * properties, takes its streams and starts a reader thread. setControl builds a color payload for
 * an LED code, sendCommand wraps it in a frame, and sendData writes the frame and waits up to a
 * timeout for the reader to flag a whole reply. The reader thread and sendData share receiveData
 * and receiveComplete, and serialLock lets only one request wait at a time. setControl returns 0
 * only for a 12-byte reply that echoes the LED's command code followed by a zero byte.
 */
package com.common.service.common;

import com.common.service.util.PropertiesUtil;
import com.common.service.util.TLog;
import com.zenridex.tps550.api.serial.Serial;
import com.zenridex.tps550.api.util.StringUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LedControl {

    /**
     * Every frame starts with these five bytes, and ReadThread uses the same bytes to find the
     * start of a reply.
     */
    private static final byte[] preamble_bytes = new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69}; // 前导

    /**
     * Two-byte command codes, one per LED. setControl sends them after the length field and
     * expects them echoed at reply offsets 7 and 8.
     */
    private static final byte[] k31_color_light_1 = new byte[]{(byte) 0x80, (byte) 0x21};//识别灯-1
    private static final byte[] k31_color_light_2 = new byte[]{(byte) 0x80, (byte) 0x22};//识别灯-2
    private static final byte[] k31_color_light_3 = new byte[]{(byte) 0x80, (byte) 0x23};//状态灯-1
    private static final byte[] k31_color_light_4 = new byte[]{(byte) 0x80, (byte) 0x24};//状态灯-2
    private static final byte[] k31_fill_light_1 = new byte[]{(byte) 0x80, (byte) 0x25};//补光灯-1
    private static final byte[] k31_fill_light_2 = new byte[]{(byte) 0x80, (byte) 0x26};//补光灯-2
    private static final byte[] k31_fill_light_3 = new byte[]{(byte) 0x80, (byte) 0x27};//补光灯-3

    private Serial serial;
    private OutputStream mOutputStream;
    private InputStream mInputStream;
    /**
     * Held for a whole request and its reply, so concurrent setControl calls run one after
     * another.
     */
    private Lock serialLock = new ReentrantLock();
    private ReadThread mReadThread;

    /**
     * Set by ReadThread when a whole frame has arrived, and reset by sendData before each write.
     */
    private volatile boolean receiveComplete = false;
    /**
     * True between a successful init and destroy.
     */
    private boolean initFlag = false;
    /**
     * Bytes gathered by ReadThread since sendData last cleared it. It starts empty and is nulled
     * before each write and after a timeout.
     */
    private volatile byte[] receiveData = new byte[0];


    //初始化
    public int init() {
        // A repeat call returns 61444 without touching the port, and CommonUtil treats that like
        // success.
        if (initFlag) {
            return 61444;
        } else {
            try {
                // Each part is created only if missing, so a retry after a partial failure reuses
                // what was already opened.
                if (serial == null) {
                    String uart = PropertiesUtil.getLedSerialMsg(0);
                    String speed = PropertiesUtil.getLedSerialMsg(1);
                    // Port name and speed come from properties; a speed that is not a number
                    // throws, and init returns 61448.
                    serial = new Serial(uart, Integer.valueOf(speed), 0);
                }
                if (mOutputStream == null) {
                    mOutputStream = serial.getOutputStream();
                }
                if (mInputStream == null) {
                    mInputStream = serial.getInputStream();
                }
                if (mReadThread == null) {
                    mReadThread = new ReadThread();
                    mReadThread.start();
                }
                initFlag = true;
            } catch (Exception e) {
                e.printStackTrace();
                return 61448;
            }
            return 0;
        }
    }

    //销毁
    public void destroy() {
        // The flag is cleared first so init can reopen. One try covers every step, so an exception
        // from one close leaves the later fields unchanged.
        initFlag = false;
        try {
            if (mReadThread != null) {
                // interrupt only sets the flag that ReadThread checks, so the thread exits on its
                // next pass.
                mReadThread.interrupt();
                mReadThread = null;
            }
            if (mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }
            if (mInputStream != null) {
                mInputStream.close();
                mInputStream = null;
            }
            if (serial != null) {
                serial.close();
                serial = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //控制
    public int setControl(int type,int lightNum,byte status){
        int ledStatus = 0;
        byte[] data = null;
        byte[] color_type = null;

        // An LED code with no case leaves data and color_type null, and the null check below
        // returns 61448 before color_type is read.
        switch (type){
            case CommonConstants.LedType.COLOR_LED_1:
                // Any positive status is clamped to 1.
                ledStatus = status;
                if (ledStatus > 0)
                    ledStatus = 1;

                color_type = k31_color_light_1;
                // The payload is three bytes: GREEN sets the first, RED the second and YELLOW
                // both, and the third is always 0. Other colors send nothing, so the method
                // returns 61448.
                if (lightNum == CommonConstants.LedColor.GREEN_LED) {
                    data = sendCommand(k31_color_light_1, new byte[]{(byte) ledStatus, (byte) 0x00, (byte) 0x00});
                } else if (lightNum == CommonConstants.LedColor.RED_LED) {
                    data = sendCommand(k31_color_light_1, new byte[]{(byte) 0x00, (byte) ledStatus, (byte) 0x00});
                } else if (lightNum == CommonConstants.LedColor.YELLOW_LED) {
                    data = sendCommand(k31_color_light_1, new byte[]{(byte) ledStatus, (byte) ledStatus, (byte) 0x00});
                }
                break;

            case CommonConstants.LedType.COLOR_LED_2:
                ledStatus = status;
                if (ledStatus > 0)
                    ledStatus = 1;

                color_type = k31_color_light_2;
                if (lightNum == CommonConstants.LedColor.GREEN_LED) {
                    data = sendCommand(k31_color_light_2, new byte[]{(byte) ledStatus, (byte) 0x00, (byte) 0x00});
                } else if (lightNum == CommonConstants.LedColor.RED_LED) {
                    data = sendCommand(k31_color_light_2, new byte[]{(byte) 0x00, (byte) ledStatus, (byte) 0x00});
                } else if (lightNum == CommonConstants.LedColor.YELLOW_LED) {
                    data = sendCommand(k31_color_light_2, new byte[]{(byte) ledStatus, (byte) ledStatus, (byte) 0x00});
                }
                break;

            case CommonConstants.LedType.COLOR_LED_3:
                ledStatus = status;
                if (ledStatus > 0)
                    ledStatus = 1;

                color_type = k31_color_light_3;
                if (lightNum == CommonConstants.LedColor.GREEN_LED) {
                    data = sendCommand(k31_color_light_3, new byte[]{(byte) ledStatus, (byte) 0x00, (byte) 0x00});
                } else if (lightNum == CommonConstants.LedColor.RED_LED) {
                    data = sendCommand(k31_color_light_3, new byte[]{(byte) 0x00, (byte) ledStatus, (byte) 0x00});
                } else if (lightNum == CommonConstants.LedColor.YELLOW_LED) {
                    data = sendCommand(k31_color_light_3, new byte[]{(byte) ledStatus, (byte) ledStatus, (byte) 0x00});
                }
                break;

            case CommonConstants.LedType.COLOR_LED_4:
                ledStatus = status;
                if (ledStatus > 0)
                    ledStatus = 1;

                color_type = k31_color_light_4;
                if (lightNum == CommonConstants.LedColor.GREEN_LED) {
                    data = sendCommand(k31_color_light_4, new byte[]{(byte) ledStatus, (byte) 0x00, (byte) 0x00});
                } else if (lightNum == CommonConstants.LedColor.RED_LED) {
                    data = sendCommand(k31_color_light_4, new byte[]{(byte) 0x00, (byte) ledStatus, (byte) 0x00});
                } else if (lightNum == CommonConstants.LedColor.YELLOW_LED) {
                    data = sendCommand(k31_color_light_4, new byte[]{(byte) ledStatus, (byte) ledStatus, (byte) 0x00});
                }
                break;

            case CommonConstants.LedType.FILL_LIGHT_1:
                ledStatus = status;
                if (ledStatus > 0)
                    ledStatus = 1;

                color_type = k31_fill_light_1;
                // Fill lights 1 and 2 respond only to BLUE_LED and fill light 3 only to WHITE_LED;
                // any other color sends nothing.
                if (lightNum == CommonConstants.LedColor.BLUE_LED) {
                    data = sendCommand(k31_fill_light_1, new byte[]{(byte) ledStatus, (byte) 0x00, (byte) 0x00});
                }
                break;

            case CommonConstants.LedType.FILL_LIGHT_2:
                ledStatus = status;
                if (ledStatus > 0)
                    ledStatus = 1;

                color_type = k31_fill_light_2;
                if (lightNum == CommonConstants.LedColor.BLUE_LED) {
                    data = sendCommand(k31_fill_light_2, new byte[]{(byte) ledStatus, (byte) 0x00, (byte) 0x00});
                }
                break;

            case CommonConstants.LedType.FILL_LIGHT_3:
                ledStatus = status;
                if (ledStatus > 0)
                    ledStatus = 1;

                color_type = k31_fill_light_3;
                if (lightNum == CommonConstants.LedColor.WHITE_LED) {
                    data = sendCommand(k31_fill_light_3, new byte[]{(byte) ledStatus, (byte) 0x00, (byte) 0x00});
                }
                break;

        }

        // 应答须为12字节，且回传的类型字节一致、状态字节为0
        if (data == null || data.length != 12 || !(data[7] == color_type[0] && data[8] == color_type[1] && data[9] == (byte) 0x00)){
            // Reached for unknown codes or colors, a timeout, or a reply with the wrong length,
            // echo or status byte.
            return 61448;
        }
        return 0;
    }

    private byte[] sendData(byte[] sendData, int timeout) {
        // The lock is taken before the shared fields are cleared, so one caller's reply is never
        // mixed with another's.
        serialLock.lock();
        try {
            try {
                receiveComplete = false;
                // With no output stream nothing is sent, and the loop below waits the full timeout
                // before null is returned.
                if (mOutputStream != null) {
                    // Clearing receiveData before the write makes ReadThread start a new buffer
                    // with the reply's first bytes, because addBytes(null, chunk) returns the
                    // chunk.
                    receiveData = null;
                    mOutputStream.write(sendData);
                    setLog("send[" + StringUtil.toHexString(sendData) + "]");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                long time = System.currentTimeMillis();
                // Polls every millisecond. An interrupt during sleep is logged, and the wait goes
                // on.
                while (!receiveComplete) {
                    if (System.currentTimeMillis() - time < timeout) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            // After a timeout any partial reply is dropped, so null is returned.
            if (!receiveComplete) {
                receiveData = null;
            }
            serialLock.unlock();
        }
        return receiveData;
    }

    private byte[] sendCommand(byte[] type_bytes, byte[] data_bytes) {
        int data_len;
        byte[] len_bytes = null, //data length
                data = null, tempData = null;

        data = addBytes(type_bytes, data_bytes);
        data_len = data.length;
        // The length is two bytes, high byte first, and counts only the command code and payload:
        // 2 + 3 = 5 gives 0x00, 0x05.
        len_bytes = new byte[]{(byte) ((data_len >> 8) & 0xFF), (byte) (data_len & 0xFF)};
        tempData = addBytes(len_bytes, data);

        tempData = addBytes(preamble_bytes, tempData);
        // The frame is 5 preamble + 2 length + 5 data + 1 trailing zero byte = 13 bytes, sent with
        // a 1000 ms timeout.
        tempData = addBytes(tempData, new byte[]{0});//op_check
        return sendData(tempData, 1000);
    }

    /**
     * 数据校验
     */
    private byte sumCheck(byte[] cmdData) {
        int b = 0;
        for (int i = 0; i < cmdData.length; i++) {
            b += cmdData[i];
        }
        if (b > 255) {
            b = (~b) + 1;
        }
        b = b & 0xFF;

        return (byte) b;
    }

    /**
     * When one side is null, the other array itself is returned rather than a copy; when both are
     * null, the result is null.
     */
    private byte[] addBytes(byte[] src1, byte[] src2) {
        byte[] src3 = null;

        if (src1 == null && src2 == null) {
            return src3;
        } else if (src1 == null && src2 != null) {
            return src2;
        } else if (src1 != null && src2 == null) {
            return src1;
        } else { // 真正进行拷贝的
            int src1Len = src1.length;
            int src2Len = src2.length;

            src3 = new byte[src1Len + src2Len];

            System.arraycopy(src1, 0, src3, 0, src1Len);
            System.arraycopy(src2, 0, src3, src1Len, src2Len);
        }

        return src3;
    }

    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            // Polls available() in a loop with no sleep until interrupted.
            while (!isInterrupted()) {
                try {
                    if (mInputStream != null) {
                        if (mInputStream.available() > 0) {
                            // Reads up to 64 bytes at a time and appends them, so a reply split
                            // across several reads is rebuilt.
                            byte[] buffer = new byte[64];
                            int size = mInputStream.read(buffer);
                            if (size > 0) {
                                byte[] copyData = Arrays.copyOfRange(buffer, 0, size);
                                receiveData = addBytes(receiveData, copyData);
                                if (receiveData != null) {
                                    // With a short buffer these index reads can throw; the
                                    // exception is caught below and the bytes stay buffered for
                                    // the next read.
                                    if (receiveData[0] == preamble_bytes[0] &&
                                            receiveData[1] == preamble_bytes[1] &&
                                            receiveData[2] == preamble_bytes[2] &&
                                            receiveData[3] == preamble_bytes[3] &&
                                            receiveData[4] == preamble_bytes[4]) {
                                        // 前导后两字节为数据长度
                                        int dataLen = Integer.valueOf(StringUtil.toHexString(new byte[]{receiveData[5], receiveData[6]}),
                                                16);
                                        // The reply is complete only when exactly 7 + length bytes
                                        // are buffered; for example, length 5 needs 12 bytes. A
                                        // buffer that does not start with the preamble, or that
                                        // overshoots, never completes until sendData clears it.
                                        if (receiveData.length - 7 == dataLen) {
                                            receiveComplete = true;
                                            String rec = StringUtil.toHexString(receiveData);
                                            setLog("receiveData[" + rec + "]");
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setLog(String msg) {
        // Prefixes the simple class name, giving lines such as LedControl:send[...].
        String log = getClass().getSimpleName() + ":" + msg;
        TLog.d(log);
    }
}
