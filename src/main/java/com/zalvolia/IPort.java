package com.zalvolia;

/**
 * A connection to a printer: bytes out, bytes in.
 */
public interface IPort {
    /** 0 when the port at the address opened. */
    int OpenPort(String address);

    boolean ClosePort();

    /** Bytes written, 0 or less on failure. */
    int WriteData(byte[] data);

    /**
     * Writes the first length bytes of data.
     */
    int WriteData(byte[] data, int length);

    /** What the printer sent within the time; empty on time-out, never null. */
    byte[] ReadData(int timeoutMs);
}
