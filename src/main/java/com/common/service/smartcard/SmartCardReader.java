package com.common.service.smartcard;

import android.content.Context;

/**
 * ISO7816 contact-card reader for the ICC slot and PSAM slots; the inherited calls reach the same
 * vendor reader.
 */
public class SmartCardReader extends CardReader{

	/**
	 * Slot 0 is the ICC and 1 to 8 are PSAM slots. This matches the 0-8 range documented for
	 * set_mode and set_pps.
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
	 * Values returned by getProtocol(); 2 means no protocol is available.
	 */
	public static final int PROTOCOL_T0 = 0;
	public static final int PROTOCOL_T1 = 1;
	public static final int PROTOCOL_NA = 2;

	private com.zenridex.tps550.api.reader.SmartCardReader mSmartCardReader;
	/**
	 * Call this function only when get ISO7816 contact ic card from HUB reader. Judge the parameter
	 * support or not, and then open the specified the specified smart card. Support: 1-4 psam card
	 * and their number can not be the same.
	 *
	 * @param slot ,Specify the slot number.
	 */
	public SmartCardReader(Context context,int slot){
		// The slot is fixed for this instance. Transmit and getProtocol without a slot argument
		// act on it.
		mSmartCardReader = new com.zenridex.tps550.api.reader.SmartCardReader(context,slot);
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
		// Send an APDU only after the card has been activated. A null reply means failure.
		return mSmartCardReader.transmit(command);
	}

	/**
	 * to get the supported communication protocol type
	 *
	 * @return Communication protocol type:0-T=0 1-T=1 2-T=N/A
	 */
	public int getProtocol() {
		return mSmartCardReader.getProtocol();
	}

	/**
	 * Set the specified mode for the specified SAM/ICC card.
	 *
	 * @param slot ,SAM/ICC slot number to be set.Range:0-8
	 * @param mode ,The mode to be set.1:auto.
	 * @return OPERATION_OK,OPERATION_ERROR,OPERATION_NODEV,OPERATION_TIMEOUT
	 * Note: ONLY BE CALLED AFTER THE COMMAND OPENSMARTCARD !
	 */
	public int set_mode(int slot, int mode) {
		// Call this after the card is opened and before set_pps.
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
		// Call this only after set_mode has succeeded on the same slot.
		return mSmartCardReader.set_pps(slot, pps);
	}
	@Deprecated
	public SmartCardReader(Context context){
		// The slot is not fixed here, so use the calls that take a slot argument.
		mSmartCardReader=new com.zenridex.tps550.api.reader.SmartCardReader(context);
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
	public SmartCardReader(Context context,int mainUartboard,int fixedUartboard){
		// Board numbers: main 0-3, fixed 0-2.
		mSmartCardReader=new com.zenridex.tps550.api.reader.SmartCardReader(context,mainUartboard, fixedUartboard);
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
		// The icc argument selects the slot for each call, using the SLOT_* values.
		return mSmartCardReader.transmit(command, icc);
	}

	/**
	 * to get the supported communication protocol type of the specified slot
	 *
	 * @param icc ,     Specify the built-in ICC or SAM slot number
	 */
	@Deprecated
	public int getProtocol(int icc) {
		// Returns a PROTOCOL_* value for the given slot.
		return mSmartCardReader.getProtocol(icc);
	}

}
