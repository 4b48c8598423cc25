package com.common.service.smartcard;

import android.content.Context;

import java.security.InvalidParameterException;

/**
 * Same as SLE4428Reader but backed by the vendor SLE4428Reader2. It extends CardReader, not
 * CardReader2.
 */
public class SLE4428Reader2 extends CardReader {

    private com.zenridex.tps550.api.reader.SLE4428Reader2 mSLE4428Reader;
    public SLE4428Reader2(Context context){
        super();
        // This vendor reader is the only one used by the methods below.
        mSLE4428Reader = new com.zenridex.tps550.api.reader.SLE4428Reader2(context);
        mCardReader = mSLE4428Reader;
    }
    /**
     * Reset the card, can be used to power off/on this card, clear the data,
     * so as to achieve the purpose of card exchange.
     * @return ture:Success    false:Failure
     */
    @Override
    public boolean open() {
        // Opens the SLE4428Reader2 device in its card mode.
        return mSLE4428Reader.open();
    }

    /**
     * Read the memory data of the specified address. offset+readLen cannot exceed 1024bit
     * @param offset, Starting address
     * @param readLen,Length of data read
     * @return The first byte stores the number of error correction bits, the subsequent data Return null if the returned byte length does not meet the requirements.
     * @throws InvalidParameterException,If an improper parameter is set for this operation, the exception will be caught.
     */
    public byte[] readMainMemory(int offset, int readLen) throws InvalidParameterException {
        // Result byte 0 holds the error-correction bit count and the data follows. Returns null on
        // a short reply.
        return mSLE4428Reader.readMainMemory(offset, readLen);
    }

    /**
     * SLE4428 Validates PSC data
     * @param psc_buf, PSC data
     * @return ture:Success    false:Failure
     * @throws InvalidParameterException,If an improper parameter is set for this operation, the exception will be caught.
     * @throws NullPointerException, Throws an exception if any input parameter is empty.
     */
    public boolean pscVerify(byte[] psc_buf) throws InvalidParameterException, NullPointerException {
        // Must succeed before writes or a PSC change. Throws NullPointerException on a null
        // buffer.
        return mSLE4428Reader.pscVerify(psc_buf);
    }

    /**
     * SLE4428 Writing main memory data
     * @param offset, rewrite the starting address
     * @param modData, data to be rewritten
     * @return ture:Success    false:Failure
     * @throws InvalidParameterException,If an improper parameter is set for this operation, the exception will be caught.
     * @throws NullPointerException, Throws an exception if any input parameter is empty.
     */
    public boolean updateMainMemory(int offset, byte[] modData) throws InvalidParameterException, NullPointerException {
        // Needs a prior successful pscVerify.
        return mSLE4428Reader.updateMainMemory(offset, modData);
    }

    /**
     * SLE4428 Modify PSC
     * @param pscModData,Data to be modified
     * @return ture:Success    false:Failure
     * @throws InvalidParameterException,If an improper parameter is set for this operation, the exception will be caught.
     * @throws NullPointerException, Throws an exception if any input parameter is empty.
     */
    public boolean pscModify(byte[] pscModData) throws InvalidParameterException, NullPointerException {
        // After this call, pscVerify must be given the new PSC.
        return mSLE4428Reader.pscModify(pscModData);
    }

    /**
     * Get the user code from the card
     * @return The returned user code is 4 bytes. If the return is null, the call fails.
     */
    public byte[] getUserCode() {
        // Returns 4 bytes, or null on failure.
        return mSLE4428Reader.getUserCode();
    }

}
