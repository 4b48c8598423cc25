/*
 * Drives a serial-attached reader. open picks a device path, opens the port at the given baud rate
 * and starts one background poller. cmdSend writes raw bytes to the port. close stops the poller,
 * closes the streams and port, and drops the listener. The poller reads only after the count of
 * available bytes has stayed the same for several 10 ms polls, then passes a trimmed copy to the
 * listener on the main thread unless every byte is zero. open must succeed before cmdSend can
 * write anything.
 */
package com.common.service.decode;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.common.callback.IDecodeReaderListener;
import com.common.service.util.TLog;
import com.zenridex.tps550.api.serial.Serial;
import com.zenridex.tps550.api.util.StringUtil;
import com.zenridex.tps550.api.util.SystemUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DecodeReader {
    private final String TAG = this.getClass().getSimpleName();
    private Serial mSerial;
    private int mBaud;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps a Build.MODEL value to a fixed serial device path that overrides the path reported by
     * SystemUtil; only one model is listed.
     */
    private static final Map<String, String> sDevices = new HashMap<>();
    private IDecodeReaderListener mHardReaderListener;
    private InputStream inputStream;
    private OutputStream outputStream;
    private ReadThread readThread;

    static {
        sDevices.put("TPS980B", "/dev/ttyS0");
    }

    /**
     * 读取前可用字节数需保持不变的轮询次数，取决于波特率
     */
    private int getWaitCountWithBr() {
        // Polls are 10 ms apart, so at 115200 baud the byte count must stay unchanged for about
        // 100 ms before a read, and for about 80 ms at any other rate.
        if (this.mBaud == 115200) {
            return 10;
        } else {
            return 8;
        }
    }

    public void setDecodeReaderListener(IDecodeReaderListener listener) {
        this.mHardReaderListener = listener;
    }

    /**
     * 接收数据线程
     */
    private class ReadThread extends Thread {
        /**
         * mBytesAvailable is the byte count seen at the previous poll, and mCount is how many
         * consecutive polls have matched it. Both reset to zero when the count changes or drops to
         * zero.
         */
        private int mBytesAvailable = 0;
        private int mCount = 0;

        @Override
        public void run() {
            super.run();
            TLog.d(TAG + " readThread start!");
            while (!isInterrupted()) {
                final byte[] buffer;
                int size;
                try {
                    if (inputStream == null) continue;
                    int bytesAvailable = inputStream.available();
                    if (bytesAvailable > 0) {
                        // 可用字节数连续若干次不变后再读取，保证收到的数据包的完整性
                        if (bytesAvailable == mBytesAvailable) {
                            // Example at 115200: the count moves from 5 to 12, which resets mCount
                            // to 0. The next ten polls that still see 12 raise mCount to 10, and
                            // the tenth reads all 12 bytes. Once the read empties the stream, the
                            // next poll sees zero and resets both fields.
                            if (++mCount >= getWaitCountWithBr()) {
                                buffer = new byte[bytesAvailable];
                                size = inputStream.read(buffer);
                                if (size > 0) {
                                    // read may return fewer bytes than requested, so only the
                                    // filled part is passed on.
                                    byte[] buffer_ = Arrays.copyOfRange(buffer, 0, size);
                                    final IDecodeReaderListener listener = mHardReaderListener;
                                    // Reading the listener field once means the null check and the
                                    // later call use the same object, even if close clears the
                                    // field in between.
                                    if (listener != null && !isAllZeroBytes(buffer_)) {
                                        // The callback is posted to the main looper, so onRecvData
                                        // always runs on the UI thread. Each post captures its own
                                        // copy in buffer_ and the listener of the moment.
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                TLog.d(TAG + " recv << " + StringUtil.toHexString(buffer_));
                                                listener.onRecvData(buffer_);
                                            }
                                        });
                                    }
                                }
                            }
                        } else {
                            mBytesAvailable = bytesAvailable;
                            mCount = 0;
                        }
                    } else {
                        mBytesAvailable = 0;
                        mCount = 0;
                    }
                } catch (Exception e) {
                    // 捕获所有异常以免线程挂掉
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                    // Thread.sleep clears the interrupt flag when it throws, so the flag is set
                    // again here to end the while loop.
                    interrupt();
                }
            }
            TLog.d(TAG + " readThread end!");
        }
    }

    /**
     * @param mContext 上下文对象
     */
    public DecodeReader(Context mContext) {
        // Empty
    }

    /**
     * 打开产品
     *
     * @return 打开状态 0: 成功, 非0: 失败
     */
    public int open(int baud) {
        String mDevicePath = SystemUtil.getHardReaderSerialMsg(0);
        // If Build.MODEL matches a key, its mapped path replaces the one from SystemUtil;
        // otherwise the SystemUtil path is used as is.
        for (String name : sDevices.keySet()) {
            if (!name.equals(Build.MODEL)) {
                continue;
            }
            mDevicePath = sDevices.get(name);
            if (mDevicePath == null) {
                break;
            }
        }
        if (mDevicePath == null || mDevicePath.isEmpty()) {
            return -1;
        }
        // Calling open again while the port is open keeps the first baud rate and port, and
        // returns 0.
        if (mSerial == null) {
            try {
                mBaud = baud;
                mSerial = new Serial(mDevicePath, mBaud, 0);
                inputStream = mSerial.getInputStream();
                outputStream = mSerial.getOutputStream();
                TLog.d(TAG + " Open serial port OK!");
            } catch (Exception e) {
                e.printStackTrace();
                // On failure mSerial stays null and the poller is not started, so a later call to
                // open tries again.
                return -1;
            }
        }
        if (readThread == null) {
            readThread = new ReadThread();
            readThread.start();
        }
        return 0;
    }

    /**
     * 关闭串口及接收线程
     *
     * @return 关闭状态 0: 成功, 非0: 失败
     */
    public int close() {
        if (readThread != null) {
            // interrupt does not wait for the poller; it stops at its next loop check, and once
            // inputStream is null it makes no further reads.
            readThread.interrupt();
            readThread = null;
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                TLog.d(TAG + " inputStream close failed!");
            }
            inputStream = null;
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
                TLog.d(TAG + " outputStream close failed!");
            }
            outputStream = null;
        }
        if (mSerial != null) {
            mSerial.close();
            mSerial = null;
        }
        if (mHardReaderListener != null) {
            // Runnables already posted hold their own listener reference, so data read just before
            // close may still be delivered.
            mHardReaderListener = null;
        }
        TLog.d(TAG + " close serial port OK!");
        return 0;
    }

    public int cmdSend(byte[] buffer) {
        int ret;
        if (outputStream != null) {
            try {
                outputStream.write(buffer);
                TLog.d(TAG + " send >> " + StringUtil.toHexString(buffer));
                ret = 0;
            } catch (IOException e) {
                // The same code 0xF008 is returned whether the port is not open or the write
                // fails; 0 means the bytes were written.
                ret = 0xF008;
                e.printStackTrace();
            }
        } else {
            ret = 0xF008;
        }
        return ret;
    }

    /**
     * 检查字节数组是否全为 0x00
     *
     * @param data 待检查的字节数组
     * @return true 如果所有字节都为 0x00, 否则返回 false
     */
    private boolean isAllZeroBytes(byte[] data) {
        // 使用 Arrays.equals() 方法和一个全是 0x00 的字节数组进行比较
        return Arrays.equals(data, new byte[data.length]);
    }
}
