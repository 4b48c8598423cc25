package com.common.service.smartcard;

import android.content.Context;

import java.security.InvalidParameterException;

/**
 * Reader for SLE4428 memory cards; the inherited calls reach the same vendor reader.
 */
public class SLE4428Reader extends CardReader{

    /**
     * The only reader this class actually talks to.
     */
    private com.zenridex.tps550.api.reader.SLE4428Reader mSLE4428Reader;
    public SLE4428Reader(Context context){
        // Uses the protected constructor so no second, unused vendor CardReader is created.
        super();
        mSLE4428Reader = new com.zenridex.tps550.api.reader.SLE4428Reader(context);
        mCardReader = mSLE4428Reader;
    }
    /**
     * Reset the card, can be used to power off/on this card, clear the data,
     * so as to achieve the purpose of card exchange.
     * @return ture:Success    false:Failure
     */
    @Override
    public boolean open() {
        // Opens the SLE4428 reader in its card mode.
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
        // The first byte of the result is the error-correction bit count and the data follows it.
        // Returns null on a short reply, so check the length before indexing.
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
        // Verify the PSC before updateMainMemory or pscModify. A null buffer throws
        // NullPointerException.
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
        // Expects a successful pscVerify first in the same session.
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
        // Changes the PSC. Afterwards, later pscVerify calls must use the new value.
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
