/*
 * Opens one of two RS232 serial ports, writes bytes to it and hands received bytes to a listener
 * on the main thread. rsOpen maps the caller's number to a device path, creates the Serial object
 * and its two streams when each is still unset, and starts one background ReadThread. rsSend
 * writes through the shared output stream, and rsDestroy interrupts the thread and closes and
 * clears every field so that a later rsOpen builds them again. Each received chunk is copied and
 * posted to a main-looper Handler, so onRecvData runs on the UI thread. Methods return 0 on
 * success and -1 on failure.
 */
package com.common.service.common;

import android.os.Handler;
import android.os.Looper;

import com.common.callback.IRSReaderListener;
import com.common.pos.api.util.PosUtil;
import com.common.service.util.TLog;
import com.zenridex.tps550.api.serial.Serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class RS232Reader {
    private final String TAG = this.getClass().getSimpleName();
    private IRSReaderListener mIRSReaderListener;
    private ReadThread mReadThread;
    private OutputStream mOutputStream;
    private volatile InputStream mInputStream;
    private Serial mSerial;
    /**
     * Every listener callback is posted through this handler, so onRecvData runs on the main
     * thread and not on the read thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns the path rsOpen would use without opening anything: 20000010 gives function 2, and
     * every other number, 20000009 included, gives function 1.
     */
    public String getSerialPath(int number) {
        int fun = 1;
        if(number == 20000009){
            fun = 1;
        }else if(number == 20000010){
            fun = 2;
        }
        // 1 selects the RS232 port group
        return PosUtil.getRSSerialPort(1,fun);
    }

    public void setRSReaderListener(IRSReaderListener RSReaderListener) {
        mIRSReaderListener = RSReaderListener;
    }

    /**
     * Each piece is created only while its field is null, so a second call after a success reuses
     * the open port and ignores the new number and baudRate; call rsDestroy first to switch ports.
     * Any exception returns -1 and leaves whatever was already created in place.
     */
    public int rsOpen(int number, int baudRate) {
        int fun = 1;
        if(number == 20000009){
            fun = 1;
        }else if(number == 20000010){
            fun = 2;
        }
        String devPath = PosUtil.getRSSerialPort(1,fun);
        TLog.d("RS232["+fun+"] devPath = "+devPath);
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
     * Stops the reader first, then closes the output stream, the input stream and the port in that
     * order. If a close throws, the method returns -1 and the fields after it keep their old
     * values.
     */
    public int rsDestroy() {
        try {
            if (mReadThread != null) {
                // interrupt sets the flag that the read loop checks, so the loop ends at its next
                // check of isInterrupted.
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
     * Writes the whole array in one call; returns -1 when the port is not open or the write
     * throws, and 0 otherwise.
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
                    // available() sizes the buffer, so when nothing is waiting the array is empty,
                    // read returns 0 and the loop spins without blocking until data arrives.
                    // One read of the field, so rsDestroy nulling it meanwhile cannot break this pass.
                    InputStream in = mInputStream;
                    byte[] buffer = new byte[in != null ? in.available() : 0];
                    int size = 0;
                    if (in != null) {
                        size = in.read(buffer);
                    }
                    if (size > 0) {
                        TLog.d("Read Succeed Len = "+size);
                        // Trims to the bytes actually read: a 10-byte buffer with read returning 6
                        // becomes a 6-byte array.
                        buffer = Arrays.copyOfRange(buffer, 0, size);
                        // Each chunk gets its own array captured by the runnable, so a later pass
                        // cannot overwrite bytes the main thread has not delivered yet.
                        final byte[] finalBuffer = buffer;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The listener is read when the runnable runs, not when it was
                                // posted, so a listener cleared in between receives nothing.
                                if (mIRSReaderListener != null) {
                                    mIRSReaderListener.onRecvData(finalBuffer);
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    // An IOException is only logged; the loop keeps running and tries again on the
                    // next pass.
                    e.printStackTrace();
                }
            }
        }
    }

}
