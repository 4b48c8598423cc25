package com.common.testing;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;

/**
 * A pseudo-terminal pair: the code under test opens {@link #slave} as its serial port, the test
 * plays the peripheral on the master side.
 */
public final class Pty implements Closeable {
    interface LibC extends Library {
        LibC INSTANCE = Native.load("c", LibC.class);

        int posix_openpt(int flags);

        int grantpt(int fd);

        int unlockpt(int fd);

        String ptsname(int fd);

        NativeLong read(int fd, byte[] buf, NativeLong count);

        NativeLong write(int fd, byte[] buf, NativeLong count);

        int close(int fd);
    }

    /**
     * Octal Linux values. O_NONBLOCK makes a read with nothing waiting return at once, so read can
     * keep checking its deadline. O_NOCTTY keeps the terminal from becoming the test process's
     * controlling one.
     */
    private static final int O_RDWR = 2, O_NOCTTY = 0400, O_NONBLOCK = 04000;
    private final int master;
    private volatile boolean closed;
    public final String slave;

    public Pty() {
        master = LibC.INSTANCE.posix_openpt(O_RDWR | O_NOCTTY | O_NONBLOCK);
        // The slave can be opened only after grantpt and unlockpt; their results are not checked.
        LibC.INSTANCE.grantpt(master);
        LibC.INSTANCE.unlockpt(master);
        slave = LibC.INSTANCE.ptsname(master);
    }

    public void write(byte[] data) {
        if (!closed) {
            LibC.INSTANCE.write(master, data, new NativeLong(data.length));
        }
    }

    public void write(int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        write(bytes);
    }

    /** Reads until {@code count} bytes came or the time is up; returns what came. */
    public byte[] read(int count, long timeoutMs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + timeoutMs;
        byte[] buf = new byte[4096];
        while (out.size() < count && System.currentTimeMillis() < end && !closed) {
            // Never asks for more than is still wanted, so bytes past count stay for the next
            // read. readAll's huge count is capped at the 4096-byte buffer.
            int n = LibC.INSTANCE.read(master, buf, new NativeLong(Math.min(buf.length, count - out.size()))).intValue();
            if (n > 0) {
                out.write(buf, 0, n);
            } else {
                // With O_NONBLOCK an empty port gives -1, so the loop waits briefly instead of
                // spinning.
                sleep(5);
            }
        }
        return out.toByteArray();
    }

    /** Everything written to the port within the time. */
    public byte[] readAll(long timeoutMs) {
        return read(Integer.MAX_VALUE, timeoutMs);
    }

    /** Stops the peripheral's reads and writes, then closes the master (its number may be reused). */
    @Override
    public void close() {
        closed = true;
        // The pause lets a reader already past its closed check make its last call before the
        // descriptor goes away.
        sleep(50);
        LibC.INSTANCE.close(master);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
