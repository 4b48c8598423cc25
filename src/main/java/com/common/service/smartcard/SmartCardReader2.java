package com.common.service.smartcard;

import android.content.Context;

/**
 * Same API as SmartCardReader but backed by the vendor SmartCardReader2; the inherited calls reach
 * the same vendor reader.
 */
public class SmartCardReader2 extends CardReader {

    /**
     * 0 is the ICC and 1 to 8 are PSAM slots, matching the documented 0-8 slot range.
     */
    public static final int SLOT_ICC = 0;
    public static final int SLOT_PSAM1 = 1;
    public static final int SLOT_PSAM2 = 2;
    public static final int SLOT_PSAM3 = 3;
    public static final int SLOT_PSAM4 = 4;
    public static final int SLOT_PSAM5 = 5;
    public static final int SLOT_PSAM6 = 6;
    public static final int SLOT_PSAM7 = 7;
    public static final int SLOT_PSAM8 = 8;

    /**
     * getProtocol() results: 0 is T=0, 1 is T=1, 2 means none.
     */
    public static final int PROTOCOL_T0 = 0;
    public static final int PROTOCOL_T1 = 1;
    public static final int PROTOCOL_NA = 2;

    private com.zenridex.tps550.api.reader.SmartCardReader2 mSmartCardReader;

    /**
     * Call this function only when get ISO7816 contact ic card from HUB reader. Judge the parameter
     * support or not, and then open the specified the specified smart card. Support: 1-4 psam card
     * and their number can not be the same.
     *
     * @param slot ,Specify the slot number.
     */
    public SmartCardReader2(Context context, int slot) {
            // The slot chosen here is used by transmit(command) and getProtocol().
            mSmartCardReader = new com.zenridex.tps550.api.reader.SmartCardReader2(context, slot);
            mCardReader = mSmartCardReader;
    }

    /**
     * After the smart card is activated, the interface is used to send the APDU command to
     * communicate with the smart card.
     *
     * @param command ,Command
     * @return return value, Response data, if failed, return null
     */
    public byte[] transmit(byte[] command) throws NullPointerException {
        // Needs an activated card. Null means the exchange failed.
        return mSmartCardReader.transmit(command);
    }

    /**
     * to get the supported communication protocol type
     *
     * @return Communication protocol type:0-T=0 1-T=1 2-T=N/A
     */
    public int getProtocol() {
        // Returns a PROTOCOL_* value for the slot fixed at construction.
        return mSmartCardReader.getProtocol();
    }

    /**
     * Set the specified mode for the specified SAM/ICC card.
     *
     * @param slot ,SAM/ICC slot number to be set.Range:0-8
     * @param mode ,The mode to be set.1:auto.
     * @return OPERATION_OK,OPERATION_ERROR,OPERATION_NODEV,OPERATION_TIMEOUT
     * Note: ONLY BE CALLED AFTER THE COMMAND OPEN SMARTCARD !
     */
    public int set_mode(int slot, int mode) {
        // Call this only after the card is opened. set_pps depends on this having run.
        return mSmartCardReader.set_mode(slot, mode);
    }

    /**
     * Set special parameters for the specified SAM/ICC card.
     *
     * @param slot ,SAM/ICC slot to be set.Range:0-8
     * @param pps ,The special parameters to be set.Value:0x11,0x16,0x96.
     * @return OPERATION_OK,OPERATION_ERROR,OPERATION_NODEV,OPERATION_TIMEOUT
     * Note: ONLY BE CALLED AFTER THE COMMAND SET_MODE !
     */
    public int set_pps(int slot, int pps) {
        // Valid only after set_mode on the same slot.
        return mSmartCardReader.set_pps(slot, pps);
    }

    @Deprecated
    public SmartCardReader2(Context context) {
        // No slot is fixed, so pass the slot to transmit and getProtocol.
        mSmartCardReader = new com.zenridex.tps550.api.reader.SmartCardReader2(context);
        mCardReader = mSmartCardReader;
    }

    /**
     * Call this function only when get ISO7816 contact smart card from HUB reader.
     * Set the main UartBoard and fixed uartboard so that the specified smart card can be opened separately.
     *
     * @param mainUartboard，Specify the main UartBoard port number,values: 0-3
     * @param fixedUartboard，Specify the fixed UartBoard port number,values: 0-2
     */
    @Deprecated
    public SmartCardReader2(Context context, int mainUartboard, int fixedUartboard) {
        // Main board 0-3, fixed board 0-2.
        mSmartCardReader = new com.zenridex.tps550.api.reader.SmartCardReader2(context, mainUartboard, fixedUartboard);
        mCardReader = mSmartCardReader;
    }

    /**
     * After the smart card is activated, the interface is used to send the APDU command to communicate with the smart card.
     *
     * @param command,Command
     * @param icc,    Specify the built-in ICC or SAM slot number
     * @return return value, Response data, if failed, return null
     */
    @Deprecated
    public byte[] transmit(byte[] command, int icc) throws NullPointerException {
        // icc chooses the slot for each call, using the SLOT_* values.
        return mSmartCardReader.transmit(command, icc);
    }

    /**
     * to get the supported communication protocol type of the specified slot
     *
     * @param icc ,     Specify the built-in ICC or SAM slot number
     */
    @Deprecated
    public int getProtocol(int icc) {
        // Returns a PROTOCOL_* value for that slot.
        return mSmartCardReader.getProtocol(icc);
    }

}
