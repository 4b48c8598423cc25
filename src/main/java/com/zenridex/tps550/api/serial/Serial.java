/*
 * Opens a tty for raw I/O: it checks that the path exists, runs stty to set raw mode, no echo and
 * the baud rate, and opens the file for reading and writing only if stty exits with 0.
 */
package com.zenridex.tps550.api.serial;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * A serial port: the tty at the path, opened for reading and writing in raw mode at the baud rate.
 */
public class Serial {
    private final RandomAccessFile mFile;
    private final FileInputStream mInputStream;
    private final FileOutputStream mOutputStream;

    public Serial(String path, int baudrate, int flags) throws SecurityException, IOException {
        File device = new File(path);
        if (!device.exists()) {
            throw new IOException("no such device: " + path);
        }
        Process stty = new ProcessBuilder("stty", "-F", device.getAbsolutePath(), "raw", "-echo",
                String.valueOf(baudrate)).redirectErrorStream(true).start();
        try {
            if (stty.waitFor() != 0) {
                throw new IOException("cannot set up " + path + " at " + baudrate);
            }
        } catch (InterruptedException e) {
            // An interrupted wait for stty is reported as an IOException.
            throw new IOException(e);
        }
        mFile = new RandomAccessFile(device, "rw");
        // Both streams wrap mFile's one descriptor, so closing mFile in close() ends both of them.
        mInputStream = new FileInputStream(mFile.getFD());
        mOutputStream = new FileOutputStream(mFile.getFD());
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    public void close() {
        try {
            mFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
