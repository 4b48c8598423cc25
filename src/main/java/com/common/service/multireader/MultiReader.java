/*
 * Wraps a single ID-card and contactless reader object and passes each call through to it. Opening
 * picks USB or serial by asking the reader itself, and readUIDType adapts its result to the reader
 * firmware version. Methods return false or null instead of calling the reader when the field is
 * null. Callers open the reader first, use the card, read/write or APDU methods, and close it when
 * done.
 */
package com.common.service.multireader;

import android.content.Context;
import android.graphics.Bitmap;

import com.common.service.util.ToolUtil;
import com.zenridex.tps550.api.idcard.IdentityMsg;
import com.zenridex.tps550.api.idcard.T2OReader;
import com.zenridex.tps550.api.idcard.T2OReaderCallBack;

/**
 * 读卡器接口，打开时区分USB读卡器与串口读卡器
 */
public class MultiReader{

    public static final int READER_SERIAL = 0;
    public static final int READER_USB = 1;

    /**
     * The one reader that every method of this wrapper delegates to; it is created together with
     * the wrapper, so opening, card calls and closing all act on the same connection state.
     */
    private T2OReader mT2OReader = new T2OReader();

    public MultiReader(Context context){

    }

    /**
     * 打开读卡器
     * @param context
     * @return true：成功; false：失败
     */
    public boolean openReader(Context context) {
        // USB detection needs the Context, so the USB branch also passes it to openReader;
        // anything not detected as USB is opened through the serial overload.
        if (mT2OReader != null) {
            if (mT2OReader.isUSBReader(context)){// USB读卡器
                return mT2OReader.openReader(context);
            }else{// 默认为串口读卡器
                return mT2OReader.openReader();
            }
        }
        return false;
    }

    public String getIDSN(){
        if (mT2OReader != null) {
            return mT2OReader.getIDSam();
        }
        return null;
    }

    public boolean passwordCheckType(int type, String blockNumInput, String passwordInput){
        if (mT2OReader != null) {
            // Type 0 uses the two-argument Type A password check and type 1 the overload with an
            // extra argument of 1; any other type skips the reader and returns false.
            if (type == 0) {
                return mT2OReader.passwordCheckTypeA(blockNumInput, passwordInput);
            } else if (type == 1){
                return mT2OReader.passwordCheckTypeA(blockNumInput, passwordInput, 1);
            }
        }
        return false;
    }

    public void closeReader(){
        if (mT2OReader != null) {
            mT2OReader.closeReader();
        }
    }

    public boolean findIDCard(){
        if (mT2OReader != null) {
            return mT2OReader.findIDCard();
        }
        return false;
    }

    public boolean selectIDCard(){
        if (mT2OReader != null) {
            return mT2OReader.selectIDCard();
        }
        return false;
    }

    public byte[] readIDCard(){
        if (mT2OReader != null) {
            return mT2OReader.readIDCard();
        }
        return null;
    }

    public IdentityMsg checkIDCard(boolean isNeedFingerInfo){
        if (mT2OReader != null) {
            return mT2OReader.checkIDCard(isNeedFingerInfo);
        }
        return null;
    }

    public String getVersion(){
        if (mT2OReader != null) {
            return mT2OReader.getVersion();
        }
        return null;
    }

    public byte[] getIDPhyAddr(){
        if (mT2OReader != null) {
            return mT2OReader.getIDPhyAddr();
        }
        return null;
    }

    public byte[] getIDImage(IdentityMsg idm){
        if (mT2OReader != null) {
            return mT2OReader.getIDImage(idm);
        }
        return null;
    }

    public Bitmap decodeIDImage(byte[] image){
        if (mT2OReader != null) {
            return mT2OReader.decodeIDImage(image);
        }
        return null;
    }

    public byte[] getIDFinger(IdentityMsg idm){
        if (mT2OReader != null) {
            return mT2OReader.getIDFinger(idm);
        }
        return null;
    }

    public byte[] sendAPDU(byte[] data){
        if (mT2OReader != null) {
            return mT2OReader.sendAPDU(data);
        }
        return null;
    }

    public String[] readUIDType(boolean isChar){
        if (mT2OReader != null) {
            // Firmware below 2.5 (compareVersion returning -1) only offers the single-string UID
            // call, so the result is padded with an empty second element to keep a two-element
            // array for callers. The version is queried from the reader on every call.
            if (ToolUtil.compareVersion(mT2OReader.getVersion(), "2.5") == -1) {
                return new String[]{mT2OReader.readUIDTypeA(isChar), ""};
            }
            else {
                // The result's second element is a numeric type code: "0" becomes "M1" and "2"
                // becomes "CPU", and any other code is returned unchanged. For example {"A1B2",
                // "2"} comes back as {"A1B2", "CPU"}; an array shorter than two or a null result
                // is returned as is.
                String[] strResult = mT2OReader.readUIDTypeA(true, isChar);
                if (strResult != null && strResult.length > 1) {
                    if (strResult[1].equals("0")) {
                        strResult[1] = "M1";
                    } else if (strResult[1].equals("2")) {
                        strResult[1] = "CPU";
                    }
                }
                return strResult;
            }
        }
        return null;
    }

    public String readDataType(){
        if (mT2OReader != null) {
            return mT2OReader.readDataTYPEA();
        }
        return null;
    }

    public boolean writeDataType(String writeData){
        if (mT2OReader != null) {
            return mT2OReader.writeDataTypeA(writeData);
        }
        return false;
    }

    /**
     * Synchronized on this wrapper, so sub-commands added from several threads reach the reader
     * one at a time.
     */
    public synchronized boolean addSubCommand(int mode, String command) {
        if (mT2OReader != null) {
            return mT2OReader.addSubCommand(mode, command);
        }
        return false;
    }

    public String readWalletCommand(){
        if (mT2OReader != null) {
            return mT2OReader.readWalletCommand();
        }
        return null;
    }

    public boolean writeWalletCommand(String dataStr){
        if (mT2OReader != null) {
            return mT2OReader.writeWalletCommand(dataStr);
        }
        return false;
    }

    public void moduleUpdate(Context context,T2OReaderCallBack callBack){
        if (mT2OReader != null) {
            // The update runs inside the reader library, which reports through the given callback
            // rather than a return value.
            mT2OReader.moduleUpdate(context, callBack);
        }
    }

    public void enableLog(boolean isEnable) {
        if (mT2OReader != null) {
            mT2OReader.enableLog(isEnable);
        }
    }


}
