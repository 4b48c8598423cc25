/*
 * Reads, writes and guards an SLE4442 card by sending each call down one of three paths: to
 * mICCardReader when delegated() is true, to the native functions inherited from CardReader2 when
 * serial() is true, and otherwise to the reader field cast to Reader4442. On the last two paths,
 * writes and PSC changes go ahead only once pscVerify has succeeded and set
 * correct_psc_verification, so pscVerify must be called first. updateMainMemory checks its own
 * work by calling readMainMemory on the same range.
 */
package com.zenridex.tps550.api.reader;

import brisato.ccid.Reader4442;

import android.content.Context;
import android.util.Log;

import com.zenridex.tps550.api.util.StringUtil;
import com.zenridex.tps550.api.util.SystemUtil;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Objects;

/**
 * The SLE4442 memory card: 256 bytes of main memory, 32 protection bits, a 3-byte PSC. Routed as
 * SLE4428Reader2 routes: the delegated models' reader, the native card_reader2 functions on the
 * serial readers, Reader4442 on the USB CCID reader.
 */
public class SLE4442Reader2 extends CardReader2 {
    private static final String TAG = "SLE4442Reader2";
    /** Bytes a single read command asks the reader for. */
    private static final int READ_CHUNK = 128;

    public SLE4442Reader2(Context context) {
        super(context);
        this.cardType = CARD_TYPE_SLE4442;
        mSlot = 0;
        // An ICCardReader is built only when the inherited field is still null; otherwise the
        // existing one is kept.
        if (mICCardReader == null) {
            mICCardReader = new ICCardReader(context);
        }
    }

    /**
     * True on TPS900 and TPS320 models; their calls skip this class's range, length and PSC-flag
     * checks and go straight to mICCardReader.
     */
    private static boolean delegated() {
        int devicetype = SystemUtil.getDeviceType();
        return devicetype == StringUtil.DeviceModelEnum.TPS900.ordinal()
                || devicetype == StringUtil.DeviceModelEnum.TPS320.ordinal();
    }

    /**
     * A reader_type of 0, 1 or 2 selects the native serial functions; any other value selects the
     * Reader4442 path.
     */
    private boolean serial() {
        return reader_type == 2 || reader_type == 1 || reader_type == 0;
    }

    public byte[] readMainMemory(int pos, int bytesToRead) throws InvalidParameterException {
        if (delegated()) {
            byte[] data = new byte[bytesToRead];
            return mICCardReader.readmMinMemory(mSlot, pos, bytesToRead, data, new int[1]) == 0 ? data : null;
        }
        // Valid requests keep pos within 0 to 255 and pos + bytesToRead within 256; pos 200 with
        // 60 bytes gives 260, which is rejected by returning null rather than by throwing.
        if (pos < 0 || pos > 0xFF || bytesToRead < 0 || pos + bytesToRead > 256) {
            Log.e(TAG, "readMainMemory invalid parameter");
            return null;
        }
        if (serial()) {
            return read_main_mem(cardType, pos, bytesToRead);
        }
        Reader4442 reader4442 = (Reader4442) reader;
        byte[] data = new byte[bytesToRead];
        for (int done = 0; done < bytesToRead; ) {
            int length = Math.min(READ_CHUNK, bytesToRead - done);
            byte[] chunk = new byte[length];
            int[] n = new int[1];
            // Since done < bytesToRead and pos + bytesToRead ≤ 256, pos + done stays below 256 and
            // fits the byte cast; an answer shorter than asked for counts as a failure.
            if (reader4442.SLE4442Cmd_ReadMainMemory((byte) (pos + done), (byte) length, chunk, n) != 0 || n[0] != length) {
                Log.e(TAG, "4442 read main memory failed");
                return null;
            }
            System.arraycopy(chunk, 0, data, done, length);
            done += length;
        }
        return data;
    }

    public boolean pscVerify(byte[] pscToVerify) throws InvalidParameterException, NullPointerException {
        Objects.requireNonNull(pscToVerify);
        if (delegated()) {
            return mICCardReader.verifyPsc(mSlot, pscToVerify) == 0;
        }
        // The length check comes after the delegated branch, so delegated models get the PSC at
        // whatever length the caller passes.
        if (pscToVerify.length != 3)
            throw new InvalidParameterException();
        if (serial()) {
            if (psc_verify(cardType, pscToVerify) < 0)
                return false;
        } else if (((Reader4442) reader).SLE4442Cmd_Verify(3, pscToVerify) != 0) {
            Log.e(TAG, "4442 verify psc failed");
            return false;
        }
        // Set only after a successful non-delegated check; updateMainMemory and pscModify return
        // false until it is set.
        correct_psc_verification = true;
        return true;
    }

    public boolean updateMainMemory(int pos, byte[] data) throws InvalidParameterException, NullPointerException {
        Objects.requireNonNull(data);
        if (delegated()) {
            return mICCardReader.writeMainMemory(mSlot, pos, data, data.length) == 0;
        }
        // Out-of-range writes throw, while out-of-range reads in readMainMemory return null.
        if (pos < 0 || pos > 0xFF || data.length + pos > 256)
            throw new InvalidParameterException();
        if (!correct_psc_verification)
            return false;
        if (serial()) {
            // The native write returns the number of bytes written, so any other count means
            // failure.
            if (update_main_mem(cardType, pos, data) != data.length)
                return false;
        } else {
            Reader4442 reader4442 = (Reader4442) reader;
            // Each byte goes out in its own command, and whether it was stored is decided by the
            // read-back below.
            for (int i = 0; i < data.length; i++) {
                reader4442.SLE4442Cmd_UpdateMainMemory((byte) (pos + i), data[i]);
            }
        }
        // The card reports protected bytes by not changing them, so the range is read back.
        byte[] dataRead = readMainMemory(pos, data.length);
        return dataRead != null && Arrays.equals(data, dataRead);
    }

    public boolean pscModify(byte[] newPsc) throws InvalidParameterException, NullPointerException {
        Objects.requireNonNull(newPsc);
        if (delegated()) {
            return mICCardReader.updatePsc(mSlot, newPsc) == 0;
        }
        if (newPsc.length != 3)
            throw new InvalidParameterException();
        if (!correct_psc_verification)
            return false;
        if (serial()) {
            return psc_modify(cardType, newPsc) == 0;
        }
        Reader4442 reader4442 = (Reader4442) reader;
        // The new PSC is written byte by byte to security memory addresses 1, 2 and 3, stopping at
        // the first nonzero result.
        for (int i = 0; i < 3; i++) {
            if (reader4442.SLE4442Cmd_UpdateSecurityMemory((byte) (i + 1), newPsc[i]) != 0)
                return false;
        }
        return true;
    }

    /** The 32 protection bits of bytes 0 to 31, as 4 bytes; null where the reader cannot tell. */
    public byte[] readProtectionMemory() {
        // Both the delegated and the serial paths give null here.
        if (delegated() || serial()) {
            return null;
        }
        byte[] data = new byte[4];
        int[] n = new int[1];
        // Four bytes are asked for, and the result counts only when exactly four come back.
        return ((Reader4442) reader).SLE4442Cmd_ReadProtectionMemory((byte) 4, data, n) == 0 && n[0] == 4 ? data : null;
    }

    /** Six bytes from address 21, as on the SLE4428. */
    public byte[] getUserCode() {
        if (delegated()) {
            return null;
        }
        // Reads main memory bytes 21 to 26.
        byte[] userCode = readMainMemory(21, 6);
        return userCode == null || userCode.length != 6 ? null : userCode;
    }
}
