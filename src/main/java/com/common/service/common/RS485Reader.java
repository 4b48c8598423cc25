/*
 * Opens one of two RS485 serial ports, writes bytes to it and passes received bytes to a listener
 * on the main thread, while tracking whether the port is switched to output mode. On T20P models
 * the constructor reads the current switch state from a sysfs file; setMode changes the switch
 * through a native call, falls back to an older switch, and updates isOutputMode only when the
 * switch call returns 0. rsOpen builds the Serial object, its streams and one background
 * ReadThread, rsSend writes through the shared output stream, and rsDestroy tears everything down.
 * The read thread drops incoming data while output mode is set.
 */
package com.common.service.common;

import android.os.Handler;
import android.os.Looper;

import com.common.callback.IRSReaderListener;
import com.common.pos.api.util.PosUtil;
import com.common.service.util.TLog;
import com.common.service.util.ToolUtil;
import com.zenridex.tps550.api.serial.Serial;
import com.zenridex.tps550.api.util.SystemUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class RS485Reader {
    private final String TAG = this.getClass().getSimpleName();
    private IRSReaderListener mIRSReaderListener;
    private ReadThread mReadThread;
    private OutputStream mOutputStream;
    private volatile InputStream mInputStream;
    private Serial mSerial;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts false, so input mode is assumed unless the sysfs file or a successful setMode says
     * otherwise.
     */
    private boolean isOutputMode = false;
    public RS485Reader() {
        // On any other model the file is never read and the flag stays false.
        if (SystemUtil.getInternalModel().equals("T20P")) {
            String modeStatus = ToolUtil.getFileContent("/sys/class/gpio-ctrl/rs485_switch/status");
            TLog.d("modeStatus = " + modeStatus);
            // A null result, or any content other than exactly "0" or "1", leaves the flag false.
            if(modeStatus != null){
                if(modeStatus.equals("0")){
                    isOutputMode = false;
                }else if(modeStatus.equals("1")){
                    isOutputMode = true;
                }
            }
        }
    }

    /**
     * Uses the same mapping as rsOpen without opening anything: 20000012 gives function 2, and
     * every other number gives function 1.
     */
    public String getSerialPath(int number) {
        int fun = 1;
        if (number == 20000011) {
            fun = 1;
        } else if (number == 20000012) {
            fun = 2;
        }
        // 2 selects the RS485 port group
        return PosUtil.getRSSerialPort(2, fun);
    }
    public void setRSReaderListener(IRSReaderListener RSReaderListener) {
        mIRSReaderListener = RSReaderListener;
    }

    /**
     * Pieces are created only while their fields are null, so repeated calls reuse the open port
     * and ignore new arguments until rsDestroy runs. Any exception returns -1.
     */
    public int rsOpen(int number, int baudRate) {
        int fun = 1;
        if (number == 20000011) {
            fun = 1;
        } else if (number == 20000012) {
            fun = 2;
        }
        String devPath = PosUtil.getRSSerialPort(2, fun);
        TLog.d("RS485["+fun+"] devPath = "+devPath);
        try {
            if (mSerial == null) {
                mSerial = new Serial(devPath, baudRate, 0);
            }
            if (mOutputStream == null) {
                mOutputStream = mSerial.getOutputStream();
            }
            if (mInputStream == null) {
                mInputStream = mSerial.getInputStream();
            }
            if (mReadThread == null) {
                mReadThread = new ReadThread();
                mReadThread.start();
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Stops the reader, then closes output, input and the port in that order; a close that throws
     * returns -1 and leaves the later fields set.
     */
    public int rsDestroy() {
        try {
            if (mReadThread != null) {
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
            if (mSerial != null) {
                mSerial.close();
                mSerial = null;
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns 0 after a full write, and -1 if the port is closed or the write throws. The
     * output-mode flag is not checked here.
     */
    public int rsSend(byte[] send) {
        if (mOutputStream != null) {
            try {
                mOutputStream.write(send);
                return 0;
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        }
        return -1;
    }

    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();

            while (!isInterrupted()) {
                try {
                    // With a fixed 64-byte buffer, one read delivers at most 64 bytes, so a
                    // 150-byte burst can arrive as chunks of 64, 64 and 22.
                    byte[] buffer = new byte[64];
                    int size = 0;
                    // One read of the field, so a destroy nulling it meanwhile cannot break this pass.
                    InputStream in = mInputStream;
                    if (in != null) {
                        size = in.read(buffer);
                    }
                    // Bytes are still read in output mode, so they are taken off the stream and
                    // discarded instead of being left queued.
                    if (size > 0) {
                        // 输出模式下不允许读
                        if (!isOutputMode) {
                            TLog.d("Read Succeed Len = " + size);
                            // Copies only the bytes read, so the listener never sees the unused
                            // tail of the 64-byte buffer.
                            buffer = Arrays.copyOfRange(buffer, 0, size);
                            final byte[] finalBuffer = buffer;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mIRSReaderListener != null) {
                                        mIRSReaderListener.onRecvData(finalBuffer);
                                    }
                                }
                            });
                        }
                    }
                } catch (IOException e) {
                    // Errors are logged and the loop tries again.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Older switch: 20000013 sets status 1 and output mode, and 20000014 sets status 0 and input
     * mode. Any other mode returns -1 without a call, and the flag changes only when the call
     * returns 0.
     */
    @Deprecated
    public int setMode(int mode) {
        int ret = -1;
        if (mode == 20000013) {
            ret = PosUtil.setRs485Status(1);
            if (ret == 0) {
                isOutputMode = true;
            }
        } else if (mode == 20000014) {
            ret = PosUtil.setRs485Status(0);
            if (ret == 0) {
                isOutputMode = false;
            }
        }
        return ret;
    }

    /**
     * The number picks function 1 or 2 as in rsOpen, and the mode picks status 1 or 0 as in the
     * one-argument setMode.
     */
    public int setMode(int number, int mode) {
        int fun = 1;
        if (number == 20000011) {
            fun = 1;
        } else if (number == 20000012) {
            fun = 2;
        }

        int ret = -1;
        if (mode == 20000013) {
            ret = CommonUtil.setRS485StatusJNI(fun, 1);
            if (ret == 0) {
                isOutputMode = true;
            }
        } else if (mode == 20000014) {
            ret = CommonUtil.setRS485StatusJNI(fun, 0);
            if (ret == 0) {
                isOutputMode = false;
            }
        }
        // fall back to the legacy switch when the JNI call fails
        if (ret != 0) {
            // The legacy switch takes no port number, so it ignores the function chosen above. An
            // unknown mode also reaches this line with ret at -1, and the legacy call then returns
            // -1 as well.
            ret = setMode(mode);
        }

        return ret;
    }
}
