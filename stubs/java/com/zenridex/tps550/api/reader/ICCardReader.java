/*
 * Stand-in for the contact card reader of TPS900, TPS390P/L, TPS900MB, TPS320, TPS450CIC, TPS580P
 * and TPS388 (the reader is the device). It plays one reader whose slots hold a powered-off
 * SLE4428 card: 1024 bytes of main memory, the PSC FF FF, and an SLE4428 ATR. Being one reader, it
 * keeps the card's memory and PSC in one place for every instance, so what one instance wrote
 * another reads back. Switching the mode and powering the card work before open, as on TPS320.
 */
package com.zenridex.tps550.api.reader;

import android.content.Context;

import com.zenridex.tps550.api.DeviceNotOpenException;
import com.zenridex.tps550.api.ZenridexException;

import java.util.Arrays;

public class ICCardReader {
    private static final String ATR = "92231091";
    private static final byte[] memory = new byte[1024];
    private static final byte[] psc = {(byte) 0xFF, (byte) 0xFF};
    private boolean opened;
    private boolean powered;
    private boolean verified;

    public ICCardReader(Context context) {
    }

    public void open(int slot) throws ZenridexException {
        opened = true;
    }

    public void open(int mode, int slot) throws ZenridexException {
        opened = true;
    }

    public void close(int slot) throws ZenridexException {
        opened = false;
        powered = false;
        verified = false;
    }

    /** 0 when a card is in the slot. */
    public int detect(int slot, int timeoutMs) throws ZenridexException {
        check();
        return 0;
    }

    public String getAtr(int slot) throws ZenridexException {
        check();
        return powered ? ATR : null;
    }

    public void power_on(int slot) throws ZenridexException {
        powered = true;
    }

    public void power_off(int slot) throws ZenridexException {
        check();
        powered = false;
        verified = false;
    }

    public int switchMode(int slot, int mode) throws ZenridexException {
        return 0;
    }

    private void check() throws ZenridexException {
        if (!opened) {
            throw new DeviceNotOpenException();
        }
    }

    private boolean inRange(int offset, int length) {
        return opened && offset >= 0 && length >= 0 && offset + length <= memory.length;
    }

    public int AT24CXX_read(int mode, int offset, int length, byte[] data, int[] outLength) throws ZenridexException {
        check();
        if (!inRange(offset, length)) {
            return -1;
        }
        System.arraycopy(memory, offset, data, 0, length);
        outLength[0] = length;
        return 0;
    }

    public int AT24CXX_write(int mode, int offset, byte[] data, int length) throws ZenridexException {
        check();
        if (!inRange(offset, length)) {
            return -1;
        }
        System.arraycopy(data, 0, memory, offset, length);
        return 0;
    }

    public int readmMinMemory(int slot, int offset, int length, byte[] data, int[] outLength) {
        if (!inRange(offset, length)) {
            return -1;
        }
        System.arraycopy(memory, offset, data, 0, length);
        outLength[0] = length;
        return 0;
    }

    public int verifyPsc(int slot, byte[] code) {
        verified = opened && Arrays.equals(psc, code);
        return verified ? 0 : -1;
    }

    public int writeMainMemory(int slot, int offset, byte[] data, int length) {
        if (!verified || !inRange(offset, length)) {
            return -1;
        }
        System.arraycopy(data, 0, memory, offset, length);
        return 0;
    }

    public int updatePsc(int slot, byte[] code) {
        if (!verified || code.length != psc.length) {
            return -1;
        }
        System.arraycopy(code, 0, psc, 0, psc.length);
        return 0;
    }
}
