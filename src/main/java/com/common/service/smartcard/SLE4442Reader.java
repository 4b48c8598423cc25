package com.common.service.smartcard;

import android.content.Context;

import java.security.InvalidParameterException;

/**
 * Reader for SLE4442 memory cards; the inherited calls reach the same vendor reader.
 */
public class SLE4442Reader extends CardReader{
    private com.zenridex.tps550.api.reader.SLE4442Reader mSLE4442Reader;
    public SLE4442Reader(Context context){
        super();
        mSLE4442Reader = new com.zenridex.tps550.api.reader.SLE4442Reader(context);
        mCardReader = mSLE4442Reader;
    }

    /**
     * Reset the card, can be used to power off/on this card, clear the data,
     * so as to achieve the purpose of card exchange.
     * @return ture:Success    false:Failure
     */
    @Override
    public boolean open() {
        // Overrides the base open so that the SLE4442 device is the one opened.
        return mSLE4442Reader.open();
    }

    /**
     * Read the memory data of the specified address. offset+readLen cannot exceed 1024bit
     * @param offset,Starting address
     * @param readLen,Length of data read
     * @return The first byte stores the number of error correction bits, the subsequent data
     * Return null if the returned byte length does not meet the requirements.
     */
    public byte[] readMainMemory(int offset, int readLen) {
        // Unlike the SLE4428 variant, no checked exceptions are declared. Byte 0 holds the
        // error-correction bit count; null means the reply was too short.
        return mSLE4442Reader.readMainMemory(offset, readLen);
    }

    /**
     * SLE4442、SLE44218、MCU4403 Validates PSC data
     * @param psc_buf, PSC data
     * @return ture:Success    false:Failure
     * @throws InvalidParameterException,If an improper parameter is set for this operation, the exception will be caught.
     * @throws NullPointerException, Throws an exception if any input parameter is empty.
     */
    public boolean pscVerify(byte[] psc_buf) throws InvalidParameterException, NullPointerException {
        // Unlocks writes for this session. Pass a non-null buffer.
        return mSLE4442Reader.pscVerify(psc_buf);
    }

    /**
     * SLE4442、SLE4428 Writing main memory data
     * @param offset,rewrite the starting address
     * @param modData,data to be rewritten
     * @return ture:Success    false:Failure
     * @throws InvalidParameterException,If an improper parameter is set for this operation, the exception will be caught.
     * @throws NullPointerException, Throws an exception if any input parameter is empty.
     */
    public boolean updateMainMemory(int offset, byte[] modData) throws InvalidParameterException, NullPointerException {
        // Succeeds only after pscVerify has passed.
        return mSLE4442Reader.updateMainMemory(offset, modData);
    }

    /**
     * SLE4442、SLE4428、MCU4403 PSC Modifies
     * @param pscModData,Data to be modified
     * @return ture:Success    false:Failure
     * @throws InvalidParameterException,If an improper parameter is set for this operation, the exception will be caught.
     * @throws NullPointerException, Throws an exception if any input parameter is empty.
     */
    public boolean pscModify(byte[] pscModData) throws InvalidParameterException, NullPointerException {
        // Later pscVerify calls must use the new PSC.
        return mSLE4442Reader.pscModify(pscModData);
    }

    /**
     * Get the protection memory
     * @return The returned protection memory is 4 bytes. If the return is null, the call fails.
     */
    public byte[] readProtectionMemory() {
        // Returns 4 bytes, or null on failure.
        return mSLE4442Reader.readProtectionMemory();
    }

    /**
     * Get the user code from the card
     * @return The returned user code is 4 bytes. If the return is null, the call fails.
     */
    public byte[] getUserCode() {
        // Returns 4 bytes, or null on failure.
        return mSLE4442Reader.getUserCode();
    }

}
