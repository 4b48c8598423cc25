/*
 * Opens one of two TTL serial ports whose device paths come from a comma-separated property,
 * writes bytes to it and passes received bytes to a listener on the main thread. rsOpen picks the
 * path and creates the Serial object, its streams and one background ReadThread when each is
 * missing. rsSend writes through the shared output stream, and rsDestroy interrupts the thread and
 * closes and clears every field. Success returns 0; rsOpen returns 61447 when no path exists for
 * the requested port, and 61448 is returned for exceptions or for sending with no open port.
 */
package com.common.service.common;

import android.os.Handler;
import android.os.Looper;

import com.common.callback.IRSReaderListener;
import com.common.service.util.PropertiesUtil;
import com.common.service.util.TLog;
import com.zenridex.tps550.api.serial.Serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class RSTTLReader {
    private final String TAG = this.getClass().getSimpleName();
    private IRSReaderListener mIRSReaderListener;
    private ReadThread mReadThread;
    private OutputStream mOutputStream;
    private volatile InputStream mInputStream;
    private Serial mSerial;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void setRSReaderListener(IRSReaderListener RSReaderListener) {
        mIRSReaderListener = RSReaderListener;
    }

    public int rsOpen(int number, int baudRate) {
        // 20000021 gives function 2; every other number, 20000020 included, gives function 1.
        int fun = 1;
        if (number == 20000020) {
            fun = 1;
        } else if (number == 20000021) {
            fun = 2;
        }
        // comma separated list of TTL device paths
        String rsttlSerialPort = PropertiesUtil.getRSTTLSerialPort();
        String devPath = null;
        if(rsttlSerialPort != null && !rsttlSerialPort.isEmpty()){
            String[] split = rsttlSerialPort.split(",");
            // Function 1 takes the first entry and function 2 the second, so "a,b" with fun 2
            // gives "b". With a single entry, fun 2 leaves devPath null.
            if (split.length >= fun) {
                devPath = split[fun - 1];
            }
        }
        TLog.d("RSTTL["+fun+"] devPath = "+devPath);
        try {
            // Without a path, nothing is created and 61447 is returned. Once open, the port is
            // reused by later calls until rsDestroy, whatever number they pass.
            if(devPath != null) {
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
            }else{
                return 61447;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception returns 61448, and parts created before it stay set.
            return 61448;
        }
    }

    /**
     * Stops the reader first, then closes output, input and the port; a close that throws returns
     * 61448 and leaves the remaining fields set.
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
            return 61448;
        }
    }

    /**
     * Returns 0 after writing the whole array, and 61448 if the port is closed or the write
     * throws.
     */
    public int rsSend(byte[] send) {
        if (mOutputStream != null) {
            try {
                mOutputStream.write(send);
                return 0;
            } catch (IOException e) {
                e.printStackTrace();
                return 61448;
            }
        }
        return 61448;
    }

    /**
     * Reads up to 64 bytes per pass until interrupted, and posts each trimmed chunk to the
     * listener on the main thread.
     */
    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();

            while (!isInterrupted()) {
                try {
                    byte[] buffer = new byte[64];
                    int size = 0;
                    // One read of the field, so a destroy nulling it meanwhile cannot break this pass.
                    InputStream in = mInputStream;
                    if (in != null) {
                        size = in.read(buffer);
                    }
                    if (size > 0) {
                        TLog.d("Read Succeed Len = " + size);
                        // A read of 20 bytes yields a 20-byte copy, so the listener never sees the
                        // unused part of the 64-byte buffer.
                        buffer = Arrays.copyOfRange(buffer, 0, size);
                        final byte[] finalBuffer = buffer;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The listener is checked at delivery time, so one cleared after
                                // posting receives nothing.
                                if (mIRSReaderListener != null) {
                                    mIRSReaderListener.onRecvData(finalBuffer);
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    // The exception is logged and the loop continues with the next read.
                    e.printStackTrace();
                }
            }
        }
    }

}
