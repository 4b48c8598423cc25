/*
 * Base for printer ports built on an input and output stream pair, which subclasses assign when
 * they open and clear through closeStreams. Writes go straight to the output stream and are
 * flushed. Reads poll the input stream until the time runs out, or until a pause follows received
 * data.
 */
package com.zalvolia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A port over a pair of streams (socket, serial line).
 */
abstract class StreamPort implements IPort {
    protected InputStream input;
    protected OutputStream output;

    @Override
    public int WriteData(byte[] data) {
        return WriteData(data, data.length);
    }

    @Override
    public int WriteData(byte[] data, int length) {
        // Returns -1 while no stream is open, the failure value that IPort callers check for.
        if (output == null) {
            return -1;
        }
        try {
            output.write(data, 0, length);
            output.flush();
            return length;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** Reads what arrives until the time is up, stopping at the first pause once bytes came. */
    @Override
    public byte[] ReadData(int timeoutMs) {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        if (input == null) {
            return new byte[0];
        }
        long end = System.currentTimeMillis() + timeoutMs;
        byte[] buffer = new byte[1024];
        try {
            while (System.currentTimeMillis() < end) {
                int available = input.available();
                if (available > 0) {
                    // Asks for no more than available() reported, so the read should not block
                    // past the time-out.
                    int n = input.read(buffer, 0, Math.min(available, buffer.length));
                    answer.write(buffer, 0, n);
                } else if (answer.size() > 0) {
                    break;
                } else {
                    Thread.sleep(5);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The error is printed, and whatever was collected before it is still returned.
            e.printStackTrace();
        }
        return answer.toByteArray();
    }

    protected void closeStreams() {
        try {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The streams are nulled even when close failed, so later writes return -1 and reads
        // return an empty array.
        input = null;
        output = null;
    }
}
