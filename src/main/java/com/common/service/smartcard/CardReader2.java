package com.common.service.smartcard;

import android.content.Context;
import android.hardware.usb.UsbDevice;

/**
 * Same pass-through API as CardReader, backed by the vendor CardReader2. Neither class extends the
 * other, and the SLE*Reader2 classes extend CardReader, not this class.
 */
public class CardReader2 {

    private com.zenridex.tps550.api.reader.CardReader2 mCardReader;
    /**
     * Same values as the CardReader constants. Keep both sets in step.
     */
    public static final int CARD_TYPE_UNKNOWN = -1;
    public static final int CARD_TYPE_MSC = 0;
    public static final int CARD_TYPE_ISO7816 = 1;
    public static final int CARD_TYPE_SLE4442 = 2;
    public static final int CARD_TYPE_SLE4428 = 3;
    public static final int CARD_TYPE_AT88SC153 = 4;
    /**
     * Values from getCardStatus(): 0 active, 1 inactive, 2 absent.
     */
    public static final int SLOT_STATUS_ICC_ACTIVE = 0;
    public static final int SLOT_STATUS_ICC_INACTIVE = 1;
    public static final int SLOT_STATUS_ICC_ABSENT = 2;
    /**
     * Hub token for open(mode) and close(mode); 0 selects the built-in reader.
     */
    public static final int CARDREADER_HUB = 1;

    /**
     * The vendor CardReader2 is created once per wrapper and used by every call.
     */
    public CardReader2(Context context) {
        mCardReader = new com.zenridex.tps550.api.reader.CardReader2(context);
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
     * Must succeed before powerOn() or any card access.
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
        // Releases the reader opened by open().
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
     * Alias of the deprecated iccPowerOn(). It needs an open reader.
     */
    public boolean powerOn() {
        return mCardReader.iccPowerOn();
    }

    /**
     * This function is after card activated(IccPowerOn)，The default CPU runs at 9.83M. Call this function will set CPU run speed to 4.915M ( mode = 1)
     */
    public void switchHighSpeedMode() {
        // Sends escape4057, exactly like the deprecated method. Call it only after powerOn().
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
     * Powers the card off but keeps the reader open.
     */
    public boolean powerOff() {
        return mCardReader.iccPowerOff();
    }

    @Deprecated
    public int getICCStatus() {
        return mCardReader.getICCStatus();
    }

    /**
     * Returns a SLOT_STATUS_* value.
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
     * Alias of the deprecated isICCPresent().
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
     * Returns a CARD_TYPE_* value.
     */
    public int getCardType() {
        return mCardReader.getCardType();
    }

    /**
     * AT24CXX access is not available here; always returns 61447.
     */
    public int AT24CXX_read(int mode, int offset, int data_len, byte[] data_buff, int[] out_len) {
        // Never reaches the reader; buffers passed in are not modified.
        return 61447;
    }

    /**
     * AT24CXX access is not available here; always returns 61447.
     */
    public int AT24CXX_write(int mode, int offset, byte[] data_buff, int data_len) {
        return 61447;
    }

    /**
     * Fixed 61447 code, not a real descriptor.
     */
    public int getFD() {
        return 61447;
    }
}
