/*
 * Drives an SLE4428 memory card through one of three paths, chosen on every call. On TPS900 and
 * TPS320 device types each operation is delegated to an ICCardReader for mSlot. Otherwise,
 * reader_type 0–2 use inherited helpers keyed by cardType, and any other reader_type casts reader
 * to Reader4428 and sends card commands directly. On those non-delegated paths, memory and PSC
 * writes need an earlier successful pscVerify, recorded in correct_psc_verification. Write success
 * is then judged by reading the bytes back and comparing them.
 */
package com.zenridex.tps550.api.reader;

import brisato.ccid.Reader4428;

import android.content.Context;
import android.util.Log;

import com.zenridex.tps550.api.ZenridexException;
import com.zenridex.tps550.api.util.StringUtil;
import com.zenridex.tps550.api.util.SystemUtil;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Objects;

public class SLE4428Reader2 extends CardReader2 {

    private static final String TAG = "SLE4428Reader2";

    /**
     * Only this constructor creates the ICCardReader that the TPS900 and TPS320 branches call.
     */
    public SLE4428Reader2(Context context) {
        this.context = context;
        this.cardType = CARD_TYPE_SLE4428;
        mSlot = 0;
        mICCardReader = new ICCardReader(context);
    }

    public SLE4428Reader2() {
        this.cardType = CARD_TYPE_SLE4428;
        mSlot = 0;
    }

    @Override
    public boolean open() {
        boolean result;
        // The device type is an int compared against DeviceModelEnum ordinals, so the enum order
        // must match what SystemUtil returns.
        int devicetype = SystemUtil.getDeviceType();
        if (devicetype == StringUtil.DeviceModelEnum.TPS320.ordinal()) {
            try {
                Log.d("tagg", "open switch_mode >> mSlot[" + mSlot + "]");
                // On TPS320 the slot must switch mode successfully (status 0) before power-on and
                // the base open; a nonzero status or an exception both give false.
                if (mICCardReader.switchMode(mSlot, 1) == 0) {
                    mICCardReader.power_on(mSlot);
                    result = super.open();
                    return result;
                }
            } catch (ZenridexException e) {
                Log.e("tagg", "SLE4428Reader open() >> Exception");
            }
            return false;
        } else if (devicetype == StringUtil.DeviceModelEnum.TPS900.ordinal()) {
            try {
                // On TPS900, open succeeding is enough; the base class open is never called.
                mICCardReader.open(1, mSlot);
                return true;
            } catch (ZenridexException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return super.open();
        }
    }

    public byte[] readMainMemory(int pos, int bytesToRead)
            throws InvalidParameterException {
        int devicetype = SystemUtil.getDeviceType();
        // These device types skip the range check below and return data only when the status is 0.
        if (devicetype == StringUtil.DeviceModelEnum.TPS900.ordinal() || devicetype == StringUtil.DeviceModelEnum.TPS320.ordinal()) {
            byte[] out_dat = new byte[bytesToRead];
            int[] outlen = new int[bytesToRead];
            int pass = mICCardReader.readmMinMemory(mSlot, pos, bytesToRead, out_dat, outlen);
            if (pass == 0) {
                return out_dat;
            } else {
                return null;
            }
        }
        // Valid reads stay inside the 1024-byte memory; for example, pos 1000 with 30 bytes ends
        // at 1030 and yields null.
        if (pos < 0 || pos > (0x3FF) || bytesToRead < 0 || bytesToRead > 1024
                || pos + bytesToRead > 1024) {
            Log.e(TAG, "readMainMemory invalid parameter");
            return null;
        }
        if (reader_type == 2 || reader_type == 1 || reader_type == 0) {
            return read_main_mem(cardType, pos, bytesToRead);
        } else {
            int pass;
            Reader4428 tmp_reader = (Reader4428) reader;
            byte[] data = new byte[bytesToRead];
            int ideal_read_length = 123;
            byte[] data_to_read = new byte[ideal_read_length];
            int[] outlen = new int[1];
            // the card is read in chunks of at most 123 bytes
            int num_times = bytesToRead / ideal_read_length;
            int last_read_length = bytesToRead % ideal_read_length;
            int cur_out_index = 0;
            int cur_in_pos = pos;
            for (int i = 0; i < num_times; i++) {
                pass = tmp_reader.SLE4428Cmd_Read8Bits(cur_in_pos,
                        ideal_read_length, data_to_read, outlen);
                // A chunk counts only with status 0 and exactly the requested length; any short or
                // failed chunk discards the whole read rather than returning partial data.
                if (pass == 0 && outlen[0] == ideal_read_length) {
                    System.arraycopy(data_to_read, 0, data, cur_out_index,
                            ideal_read_length);
                    cur_out_index += ideal_read_length;
                    cur_in_pos += ideal_read_length;
                }
                else {
                    Log.e(TAG, "4428 read 8 bits failed: " + pass);
                    return null;
                }
            }
            // The leftover chunk reuses the 123-byte buffer, and only its first last_read_length
            // bytes are copied.
            if (last_read_length != 0) {
                pass = tmp_reader.SLE4428Cmd_Read8Bits(cur_in_pos,
                        last_read_length, data_to_read, outlen);
                if (pass == 0 && outlen[0] == last_read_length) {
                    System.arraycopy(data_to_read, 0, data, cur_out_index,
                            last_read_length);
                } else {
                    Log.e(TAG, "4428 read 8 bits failed: " + pass);
                    return null;
                }
            }
            // With bytesToRead 0 neither read runs and an empty array is returned.
            return data;
        }
    }

    public boolean pscVerify(byte[] pscToVerify) throws InvalidParameterException, NullPointerException {
        Objects.requireNonNull(pscToVerify);
        int deviceType = SystemUtil.getDeviceType();
        if (deviceType == StringUtil.DeviceModelEnum.TPS900.ordinal() || deviceType == StringUtil.DeviceModelEnum.TPS320.ordinal()) {
            // On these device types the length is not checked and correct_psc_verification is left
            // unchanged.
            return mICCardReader.verifyPsc(mSlot, pscToVerify) == 0;
        }

        if (pscToVerify.length != 2)
            throw new InvalidParameterException();
        if (reader_type == 2 || reader_type == 1 || reader_type == 0) {
            // A negative result from the helper means the PSC was rejected.
            if (psc_verify(cardType, pscToVerify) < 0)
                return false;
        } else {
            Reader4428 tmp_reader = (Reader4428) reader;
            int[] outputArray = new int[1];
            // The two PSC bytes are passed separately; any nonzero status is a failure.
            int pass = tmp_reader.SLE4428Cmd_VerifyPSCAndEraseErrorCounter(
                    pscToVerify[0], pscToVerify[1], outputArray);
            if (pass != 0) {
                Log.e(TAG, "4428 verify psc and erase error counter failed: "
                        + pass);
                return false;
            }
        }
        // This flag is what allows updateMainMemory and pscModify on the non-delegated paths, and
        // only this method sets it.
        correct_psc_verification = true;
        return true;
    }


    public boolean updateMainMemory(int pos, byte[] data)
            throws InvalidParameterException, NullPointerException {
        Objects.requireNonNull(data);
        int devicetype = SystemUtil.getDeviceType();
        if (devicetype == StringUtil.DeviceModelEnum.TPS900.ordinal() || devicetype == StringUtil.DeviceModelEnum.TPS320.ordinal()) {
            // Delegated writes need neither a range check nor a prior PSC verification.
            return mICCardReader.writeMainMemory(mSlot, pos, data, data.length) == 0;
        }
        // Writes stop short of 0x3FD, the error counter, ahead of the PSC in the last two bytes,
        // so pscModify is the only way to change them.
        if (pos < 0 || pos > (0x3FC) || data.length < 0
                || data.length > (0x3FD) || data.length + pos > (0x3FD))
            throw new InvalidParameterException();

        // Example: pos 0x3FC with one byte ends at 0x3FD and passes, while two bytes throw.
        // Without a verified PSC the method returns false before touching the card.
        if (!correct_psc_verification)
            return false;

        if (reader_type == 2 || reader_type == 1 || reader_type == 0) {
            // The helper must report that every byte was written.
            if (update_main_mem(cardType, pos, data) != data.length)
                return false;
        } else {
            Reader4428 reader4428 = (Reader4428) reader;
            byte[] isModifiedByte = new byte[data.length];
            byte[] modifyByte = new byte[data.length];
            int[] outputArray = new int[1];
            // Protection bits are read first; a zero marks a byte that cannot be changed, so the
            // update is refused before anything is written, as it is when they cannot be read.
            int pass = reader4428.SLE4428Cmd_Read9Bits(pos, data.length,
                    isModifiedByte, modifyByte, outputArray);
            if (pass == 0) {
                // Only the outputArray[0] bytes the card reported are checked.
                for (int i = 0; i < outputArray[0]; i++) {
                    if (modifyByte[i] == 0) {
                        Log.e(TAG, "The 4428 protected data byte can not be changed");
                        return false;
                    }
                }
            } else {
                return false;
            }
            int write_pos = pos;
            // Bytes are written one address at a time; success is judged only by the read-back
            // below.
            for (int i = 0; i < data.length; i++) {
                reader4428.SLE4428Cmd_WriteEraseWithoutPB(write_pos, data[i]);
                write_pos++;
            }
        }
        // The read-back uses readMainMemory, so it goes through the same reader_type branch as the
        // write.
        byte[] dataRead = readMainMemory(pos, data.length);
        if (dataRead != null && Arrays.equals(data, dataRead)) {
            return true;
        } else {
            Log.e(TAG,
                    "The read data is not consistent with the writen data");
            return false;
        }
    }

    public boolean pscModify(byte[] newPsc)
            throws InvalidParameterException, NullPointerException {
        Objects.requireNonNull(newPsc);
        int devicetype = SystemUtil.getDeviceType();
        if (devicetype == StringUtil.DeviceModelEnum.TPS900.ordinal() || devicetype == StringUtil.DeviceModelEnum.TPS320.ordinal()) {
            // Delegated PSC changes need neither a two-byte length nor a prior verification.
            return mICCardReader.updatePsc(mSlot, newPsc) == 0;
        }

        if (newPsc.length != 2)
            throw new InvalidParameterException();
        if (!correct_psc_verification)
            return false;
        if (reader_type == 2 || reader_type == 1 || reader_type == 0) {
            // On these reader types the helper's status is returned directly, without a read-back.
            return (psc_modify(cardType, newPsc) == 0);
        } else {
            Reader4428 reader4428 = (Reader4428) reader;
            // the PSC is stored in the last two bytes of main memory
            int write_pos = 0x3FE;
            for (int i = 0; i < 2; i++) {
                reader4428.SLE4428Cmd_WriteEraseWithoutPB(write_pos, newPsc[i]);
                write_pos++;
            }
        }
        // 0x3FE plus 2 ends exactly at 1024, so readMainMemory's range check accepts this read.
        byte[] dataRead = readMainMemory(0x3FE, 2);
        if (dataRead != null && Arrays.equals(newPsc, dataRead)) {
            return true;
        } else {
            Log.e(TAG,
                    "The read data is not consistent with the writen data");
            return false;
        }
    }

    public byte[] getUserCode() {
        int devicetype = SystemUtil.getDeviceType();
        // No user code is read on TPS900 or TPS320.
        if (devicetype == StringUtil.DeviceModelEnum.TPS900.ordinal() || devicetype == StringUtil.DeviceModelEnum.TPS320.ordinal()) {
            return null;
        }
        // The user code is the six bytes at offsets 21 to 26; anything other than a full six-byte
        // result gives null.
        byte[] userCode = readMainMemory(21, 6);
        if (userCode == null || userCode.length != 6)
            return null;
        else
            return userCode;
    }
}
