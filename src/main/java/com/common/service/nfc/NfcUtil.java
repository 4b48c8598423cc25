/*
 * Proxies the contactless-module library: one library object holds the serial connection used by
 * the card calls, while logging and byte/hex helpers are static library calls. Callers set up the
 * serial port with initSerial, may confirm the module with checkVersion, select a card, run M1
 * block and wallet operations or APDUs, then release the port with destroySerial. Card selection
 * results are rebuilt as this package's SelectCardReturn with a CardTypeEnum type.
 */
package com.common.service.nfc;

import com.zenridex.nfc.exception.NotInitWalletException;
import com.zenridex.nfc.exception.ReadWalletMoneyWrongException;
import com.zenridex.nfc.exception.WrongParamException;

/**NFC模块接口代理*/
public class NfcUtil {

    /**
     * Each proxy owns its own library object, so the serial port opened through one proxy is
     * closed only through that same proxy.
     */
    private com.zenridex.nfc.NfcUtil mNfcUtil = new com.zenridex.nfc.NfcUtil();

    /**设置是否打印日志*/
    public void setLogShow(boolean isShow){
        // Static in the library, so the log setting applies to every proxy at once.
        com.zenridex.nfc.NfcUtil.setLogShow(isShow);
    }

    /**串口初始化*/
    public void initSerial(){
        mNfcUtil.initSerial();
    }

    /**串口初始化*/
    public void initSerial(String uartPath,int baudrate){
        mNfcUtil.initSerial(uartPath,baudrate);
    }

    /**串口关闭*/
    public void destroySerial(){
        mNfcUtil.destroySerial();
    }

    /**返回模块版本, -1表示模块没有初始化或者模块不支持当前版本*/
    public int checkVersion(){
        return mNfcUtil.checkVersion();
    }

    public byte[] selectCardSuperSim() {
        return mNfcUtil.selectCardSuperSim();
    }

    public byte[] sendAPDU(byte[] apdu,int timeout){
        return mNfcUtil.sendAPDU(apdu,timeout);
    }

    public SelectCardReturn selectCard(){
        com.zenridex.nfc.SelectCardReturn selected = mNfcUtil.selectCard();
        SelectCardReturn result = new SelectCardReturn();
        result.setCardNum(selected.getCardNum());
        // The library's card type is turned into its string form and looked up by name, so it must
        // exactly match a CardTypeEnum constant; for example "M1" maps to CardTypeEnum.M1, and a
        // name with no match makes valueOf throw IllegalArgumentException.
        result.setCardType(CardTypeEnum.valueOf(String.valueOf(selected.getCardType())));
        return result;
    }

    @Deprecated
    public SelectCardReturn selectCardUID(){
        com.zenridex.nfc.SelectCardReturn selected = mNfcUtil.selectCardUID();
        SelectCardReturn result = new SelectCardReturn();
        result.setCardNum(selected.getCardNum());
        // Same name-based type mapping as selectCard, applied to the UID selection result.
        result.setCardType(CardTypeEnum.valueOf(String.valueOf(selected.getCardType())));
        return result;
    }

    public boolean M1_AUTHENTICATE(int blockNum, int keyAOrB, byte[] keyData) throws WrongParamException {
        return mNfcUtil.M1_AUTHENTICATE(blockNum, keyAOrB, keyData);
    }

    public boolean M1_WRITE_BLOCK(int blockNum, byte[] data) throws WrongParamException {
        return mNfcUtil.M1_WRITE_BLOCK(blockNum, data);
    }

    public byte[] M1_READ_BLOCK(int blockNum) throws WrongParamException {
        return mNfcUtil.M1_READ_BLOCK(blockNum);
    }

    public boolean M1_INIT_WALLET(int blockNum, int balance) throws WrongParamException {
        return mNfcUtil.M1_INIT_WALLET(blockNum, balance);
    }

    public Long M1_READ_WALLET(int blockNum) throws WrongParamException, ReadWalletMoneyWrongException, NotInitWalletException{
        return mNfcUtil.M1_READ_WALLET(blockNum);
    }

    public boolean M1_WRITE_WALLET(int blockNum, int wType, int money) throws WrongParamException {
        return mNfcUtil.M1_WRITE_WALLET(blockNum, wType, money);
    }

    public boolean M1_TRANSFER(int blockNum) throws WrongParamException {
        return mNfcUtil.M1_TRANSFER(blockNum);
    }

    public boolean M1_RESTORE(int blockNum) throws WrongParamException {
        return mNfcUtil.M1_RESTORE(blockNum);
    }

    public boolean M1_CLOSE_CARD() {
        return mNfcUtil.M1_CLOSE_CARD();
    }

    /**
     * This helper and the two below call static library methods, so they work without initSerial.
     */
    public byte[] toBytes(String s) {
        return com.zenridex.nfc.NfcUtil.toBytes(s);
    }

    public String toHexString(byte[] b) {
        return com.zenridex.nfc.NfcUtil.toHexString(b);
    }

    public byte[] merge(byte[] s1, byte[] s2) {
        return com.zenridex.nfc.NfcUtil.merge(s1, s2);
    }

}
