package com.common.service.smartcard;

import android.content.Context;
import android.hardware.usb.UsbDevice;

/**
 * Wraps the vendor card reader and passes every call straight through. The status, type and hub
 * constants here mirror the codes that reader returns, so changing their values breaks comparisons
 * with those results.
 */
public class CardReader {
    /**
     * Used only by subclasses, which create their own vendor reader and hand it on in mCardReader.
     */
    protected CardReader(){
    }
    protected com.zenridex.tps550.api.reader.CardReader2 mCardReader;
    /**
     * Returned by getCardType(); -1 means the reader could not classify the card.
     */
    public static final int CARD_TYPE_UNKNOWN = -1;
    public static final int CARD_TYPE_MSC = 0;
    public static final int CARD_TYPE_ISO7816 = 1;
    public static final int CARD_TYPE_SLE4442 = 2;
    public static final int CARD_TYPE_SLE4428 = 3;
    public static final int CARD_TYPE_AT88SC153 = 4;
    /**
     * Values from getCardStatus()/getICCStatus(): 0 is powered and active, 1 is present but not
     * powered, 2 is no card in the slot.
     */
    public static final int SLOT_STATUS_ICC_ACTIVE = 0;
    public static final int SLOT_STATUS_ICC_INACTIVE = 1;
    public static final int SLOT_STATUS_ICC_ABSENT = 2;
    /**
     * Mode token for the reader hub, as passed to open(mode) or close(mode); the built-in reader
     * uses token 0.
     */
    public static final int CARDREADER_HUB = 1;

    /**
     * The vendor reader is created once here and kept for the whole life of this wrapper. Every
     * public call delegates to it.
     */
    public CardReader(Context context) {
        mCardReader = new com.zenridex.tps550.api.reader.CardReader(context);
    }

    /**
     * Before using CardReader, must call this function to open the specified card reader;
     * Only after successfully opening the CardReader, the algorithm of writing the card can
     * be performed.
     *
     * @param mode ,CardReader Token, This parameter is generally used to distinguish different
     *             CardReaders, such as the optional CardReader Hub. This parameter is set to
     *             CARDREADER_DEFAULT, indicating the default CardReader, usually the built-in
     *             one, or that the Card Reader Hub, distinguished by the ID of the connected
     *             device，
     * @param slot ,Specify the slot of the Card Reader. For the build-in CardReader, only
     *             one slot can be specified, and the slot number is 0, but to support Card
     *             Reader Hub, slot 0-n can be specified. In an N-slot Card Reader Hub, the
     *             slot number ranges from 0 to n.
     * @return 1。The built-in CardReader can only correspond to CardReader Token = 0 and slot=0,
     * and open 0/0 to open the default CardReader.
     * 2. Card Reader Hub can correspond to CardReader Token = 1 and slot = 0-n, specify to open
     * the specified slot of the Card Reader Hub.
     * 3.返回값:true - Success
     * false - failure
     */
    @Deprecated
    public boolean open(int mode, int slot) {
        return mCardReader.open(mode, slot);
    }

    /**
     * Before using the CardReader, must call this function to open the specified CardReader;
     * After the CardReader is successfully opened, it can perform the algorithm of writing the card.
     *
     * @param mode, CardReaderToken, this parameter is generally used to distinguish different
     *              CardReaders, such as the optional CardReader Hub. If the parameter is set to
     *              CARDREADER_DEFAULT, it indicates the default CardReader, which is usually a
     *              builtin one, and the Card Reader Hub can also support it, distinguished by
     *              the ID of the connected device,
     * @return 1.The built-in CardReader will only open the slot 0, and the value of mode is CARDREADER_DEFAULT,
     * 2.CardReader Hub, you need to clarify the number of a SLOT, the next function opens the
     * CardReader with this slot number. valueless mode.
     * Return value: true: Success, false: Failure.
     */
    @Deprecated
    public boolean open(int mode) {
        return mCardReader.open(mode);
    }

    @Deprecated
    public UsbDevice getAT88SC153Device() {
        return mCardReader.getAT88SC153Device();
    }

    /**
     * Opens the default reader. Call this and check for true before powering or reading a card.
     */
    public boolean open() {
        return mCardReader.open();
    }

    /**
     * Call this function at the end of the program
     * to close the default CardReader and free up system resources.
     *
     * @param mode, CardReaderHub, distinguish different Card Readers
     * @return return value, true:Success false:Failure
     */
    @Deprecated
    public boolean close(int mode) {
        return mCardReader.close(mode);
    }

    /**
     * Exposed the close operation of smart card reader, used to release system resources
     *
     * @return
     */
    public boolean close() {
        // Call this once card work is finished. It pairs with open(), not with powerOn().
        return mCardReader.close();
    }

    @Deprecated
    public boolean iccPowerOn(int mode) {
        return mCardReader.iccPowerOn(mode);
    }

    @Deprecated
    public void escape4057() {
        mCardReader.escape4057();
    }

    @Deprecated
    public boolean iccPowerOn() {
        return mCardReader.iccPowerOn();
    }

    /**
     * Same call as the deprecated iccPowerOn(). It needs a successful open() first.
     */
    public boolean powerOn() {
        return mCardReader.iccPowerOn();
    }

    /**
     * This function is after card activated(IccPowerOn)，The default CPU runs at 9.83M. Call this function will set CPU run speed to 4.915M ( mode = 1)
     */
    public void switchHighSpeedMode() {
        // Sends the same escape4057 command as the deprecated method. Use it only after powerOn()
        // has activated the card.
        mCardReader.escape4057();
    }

    @Deprecated
    public boolean iccPowerOff(int slot) {
        return mCardReader.iccPowerOff(slot);
    }

    @Deprecated
    public boolean iccPowerOff() {
        return mCardReader.iccPowerOff();
    }

    /**
     * Same call as the deprecated iccPowerOff(). It leaves the reader open.
     */
    public boolean powerOff() {
        return mCardReader.iccPowerOff();
    }

    @Deprecated
    public int getICCStatus() {
        return mCardReader.getICCStatus();
    }

    /**
     * Returns one of the SLOT_STATUS_* values.
     */
    public int getCardStatus() {
        return mCardReader.getICCStatus();
    }

    /**
     * Determine whether there is an ICC card present in the slot
     *
     * @return true: exist false : not exist
     */
    @Deprecated
    public boolean isICCPresent(int slot) {
        return mCardReader.isICCPresent(slot);
    }

    @Deprecated
    public boolean isICCPresent() {
        return mCardReader.isICCPresent();
    }


    /**
     * Same call as the deprecated isICCPresent().
     */
    public boolean isCardPresent() {
        return mCardReader.isICCPresent();
    }

    /**
     * Call this function to convert ATR data to a string
     *
     * @return return string
     */
    public String getATRString() {
        return mCardReader.getATRString();
    }

    @Deprecated
    public String getATRString(int isic360) {
        return mCardReader.getATRString(isic360);
    }
    /**
     * Call this function to set the multi-function reader as a CPU card.
     *
     * @param cardType ,CARD_TYPE_AT88SC153(Fixed parameter passing)
     * @return whether switching succeeded
     */

    @Deprecated
    public boolean switchMode(int cardType) {
        return mCardReader.switchMode(cardType);
    }

    /**
     * Returns one of the CARD_TYPE_* values.
     */
    public int getCardType() {
        return mCardReader.getCardType();
    }

    /**
     * AT24CXX access is not available here; always returns 61447.
     */
    public int AT24CXX_read(int mode, int offset, int data_len, byte[] data_buff, int[] out_len) {
        // Never touches the reader and ignores all arguments; data_buff and out_len are left
        // unchanged.
        return 61447;
    }

    /**
     * AT24CXX access is not available here; always returns 61447.
     */
    public int AT24CXX_write(int mode, int offset, byte[] data_buff, int data_len) {
        return 61447;
    }

    /**
     * Returns the same fixed 61447 code as the AT24CXX methods, not a file descriptor.
     */
    public int getFD() {
        return 61447;
    }
}
