/*
 * Switches power for peripherals through three backends: native calls from powercontrol-lib, the
 * FingerPrint library's boolean power calls, and PowerManager pin levels. Methods return 0 on
 * success, 61448 when a backend reports failure, 61447 when the PowerManager path is unavailable
 * or the device id is out of range, and -2 for a bad status argument. On/off polarity differs by
 * backend: the JNI and FingerPrint methods document 0 as on, while the PowerManager pin methods
 * use 1 as on. The constructor resolves the PowerManager once, and all pin-based methods depend on
 * that result.
 */
package com.common.service.power;

import android.content.Context;

import com.zenridex.nfc.NfcUtil;
import com.zenridex.tps550.api.fingerprint.FingerPrint;
import com.zenridex.tps550.api.util.SystemUtil;

import java.io.File;

public class PowerControl {

    /**供电操作失败*/
    private static final int ZENRIDEX_ERROR_API_POWERCONTOL = 61448;
    /**当前设备不支持该供电操作*/
    private static final int ERROR_API_POWERCONTOL = 61447;
    /**参数错误*/
    private static final int ERROR_API_PARMSERROR = -2;

    private PowerManager mPowerManager;
    private boolean isPowerManagerModule = false;

    /**
     * The module check runs once here, so a PowerControl built before the module is usable keeps
     * isPowerManagerModule false and returns 61447 from every pin method.
     */
    public PowerControl(Context context){
        mPowerManager = PowerManager.getInstance(context);
        isPowerManagerModule = mPowerManager.checkModule();
    }

    /**
     * 指纹模块设备供电
     * @param onOff 开关机状态码:0：开启; 1：关闭
     * @return 返回码:0：成功; 非0：失败
     */
    public int fingerPrintPower(int onOff){
        boolean retFinger;
        // S104 powers the fingerprint module natively, where any nonzero native result counts as
        // failure; other models use the FingerPrint library's boolean result.
        if (SystemUtil.getInternalModel().equals("S104")) {
            if (fingerPowerJNI(onOff) != 0)
                return ZENRIDEX_ERROR_API_POWERCONTOL;
        }else{
            retFinger = FingerPrint.fingerPrintPower(onOff);
            if (!retFinger)
                return ZENRIDEX_ERROR_API_POWERCONTOL;
        }
        return 0;
    }

    /**
     * 二代证设备供电
     * @param onOff 开关机状态码:0：开启; 1：关闭
     * @return 返回码:0：成功; 非0：失败
     */
    public int idcardPower(int onOff){
        boolean retIdcard = FingerPrint.idcardPower(onOff);
        if (!retIdcard)
            return ZENRIDEX_ERROR_API_POWERCONTOL;
        return 0;
    }

    /**
     * Sam卡设备供电
     * @param onOff 开关机状态码:0：开启; 1：关闭
     * @return 返回码:0：成功; 非0：失败
     */
    public int iccardPower(int onOff){
        boolean retIccard = FingerPrint.iccardPower(onOff);
        if (!retIccard)
            return ZENRIDEX_ERROR_API_POWERCONTOL;
        return 0;
    }

    /**
     * PSAM卡设备供电
     * @param onOff 开关机状态码:0：开启; 1：关闭
     * @return 返回码:0：成功; 非0：失败
     */
    public int psamcardPower(int onOff){
        boolean retPsam = FingerPrint.psamPower(onOff);
        if (!retPsam)
            return ZENRIDEX_ERROR_API_POWERCONTOL;
        return 0;
    }

    /**
     * UHF设备供电
     * @param onOff 开关机状态码:0：开启; 1：关闭
     * @return 返回码:0：成功; 非0：失败
     */
    public int uhfPower(int onOff){
        boolean retUhf = FingerPrint.UHFPower(onOff);
        if (!retUhf)
            return ZENRIDEX_ERROR_API_POWERCONTOL;
        return 0;
    }

    /**
     * 扫描模块设备供电
     * @param onOff 开关机状态码:0：开启; 1：关闭
     * @return 返回码:0：成功; 非0：失败
     */
    public int decodePower(int onOff){
        if(decodePowerJNI(onOff) != 0)
            return ZENRIDEX_ERROR_API_POWERCONTOL;
        return 0;
    }

    /**
     * IRIS模块设备供电
     * @param onOff 开关机状态码:0：开启; 1：关闭
     * @return 返回码:0：成功; 非0：失败
     */
    public int irisPower(int onOff){
        boolean retIris = FingerPrint.IrisPower(onOff);
        if (!retIris)
            return ZENRIDEX_ERROR_API_POWERCONTOL;
        return 0;
    }

    /**
     * 打印模块设备供电
     * @param onOff 开关机状态码:0：开启; 1：关闭
     * @return 返回码:0：成功; 非0：失败
     */
    public int printerPower(int onOff){
        boolean retPrinter = FingerPrint.printerPower(onOff);
        if (!retPrinter)
            return ZENRIDEX_ERROR_API_POWERCONTOL;
        return 0;
    }

    /**
     * nfc模块设备供电
     * @param onOff 开关机状态码:0：开启; 1：关闭
     * @return 返回码:0：成功; 非0：失败
     */
    public int nfcPower(int onOff){
        File file = new File("/dev/pn544");
        // The connection type is cached in a system property, so the detection below runs only
        // while the property is empty; later calls, including from other PowerControl objects, go
        // straight to the usb or serial branch.
        String connectType = SystemUtil.getProperty("nfc.connect.type", "");
        if (connectType.isEmpty()) {
            // When neither the PN512 check nor /dev/pn544 shows the module, it is probed over
            // serial. For example, if checkVersion returns -1, the property becomes "usb" and
            // power is switched with nfcPowerJNI(1, onOff); any other version, a PN512 module or
            // an existing /dev/pn544 leads to "serial" and type 0.
            if(!SystemUtil.isPN512NFC() && !file.exists()){  //未知连接方式时，先通过串口检测模块，检测不到则按USB处理
                NfcUtil nfcUtil = NfcUtil.getInstance();
                nfcUtil.initSerial();
                int version = nfcUtil.checkVersion();
                // The serial port is released right after probing and before the native power
                // call, so the probe does not keep it open.
                nfcUtil.destroySerial();
                if (version == -1){
                    SystemUtil.setProperty("nfc.connect.type", "usb");
                    if(nfcPowerJNI(1,onOff) != 0)
                        return ZENRIDEX_ERROR_API_POWERCONTOL;
                    return 0;
                }
            }
            SystemUtil.setProperty("nfc.connect.type", "serial");
            if(nfcPowerJNI(0,onOff) != 0)
                return ZENRIDEX_ERROR_API_POWERCONTOL;
            return 0;
        }
        // Any stored value other than "usb" is treated as serial, with native type 0.
        if(connectType.equals("usb")){
            if(nfcPowerJNI(1,onOff) != 0)
                return ZENRIDEX_ERROR_API_POWERCONTOL;
            return 0;
        }else{
            if(nfcPowerJNI(0,onOff) != 0)
                return ZENRIDEX_ERROR_API_POWERCONTOL;
            return 0;
        }
    }

    /**
     * 蜂鸣器模块供电
     * @param onOff 开关机状态码:0：开启; 1：关闭
     * @return 返回码:0：成功; 非0：失败
     */
    public int beepPower(int onOff){
        if(beepPowerJNI(onOff) != 0)
            return ZENRIDEX_ERROR_API_POWERCONTOL;
        return 0;
    }

    /**
     * USB供电
     * @param num 设备Id：1-6
     * @param onOff 开关机状态码:1：开启; 0：关闭
     * @return 返回码:0：成功; 非0：失败
     */
    public int usbPower(int num,int onOff){
        // Device ids 1 to 6 map to PowerManager pins 0 to 5, and the pin call's own return code is
        // passed back. For example, usbPower(3, 1) sets pin 2 to 1, while an id outside 1 to 6
        // returns 61447.
        if (isPowerManagerModule) {
            if (num == 1) {
                return mPowerManager.setPinLevel(new int[]{0}, new int[]{onOff});
            } else if (num == 2) {
                return mPowerManager.setPinLevel(new int[]{1}, new int[]{onOff});
            } else if (num == 3) {
                return mPowerManager.setPinLevel(new int[]{2}, new int[]{onOff});
            } else if (num == 4) {
                return mPowerManager.setPinLevel(new int[]{3}, new int[]{onOff});
            } else if (num == 5) {
                return mPowerManager.setPinLevel(new int[]{4}, new int[]{onOff});
            } else if (num == 6) {
                return mPowerManager.setPinLevel(new int[]{5}, new int[]{onOff});
            }
        }
        return ERROR_API_POWERCONTOL;

    }

    /**
     * MPOS供电
     * @param num 设备Id：1-2
     * @param onOff 开关机状态码:1：开启; 0：关闭
     * @return 返回码:0：成功; 非0：失败
     */
    public int mposPower(int num,int onOff){
        // MPOS ids 1 and 2 map to pins 6 and 7; any other id returns 61447.
        if(isPowerManagerModule) {
            if (num == 1) {
                return mPowerManager.setPinLevel(new int[]{6}, new int[]{onOff});
            }else if (num == 2){
                return mPowerManager.setPinLevel(new int[]{7}, new int[]{onOff});
            }
        }
        return ERROR_API_POWERCONTOL;
    }

    /**
     * LAN供电
     * @param num 设备Id：1
     * @param onOff 开关机状态码:1：开启; 0：关闭
     * @return 返回码:0：成功; 非0：失败
     */
    public int lanPower(int num,int onOff){
        // Only id 1 is accepted, which drives pin 10.
        if(isPowerManagerModule) {
            if (num == 1) {
                    return mPowerManager.setPinLevel(new int[]{10}, new int[]{onOff});
            }
        }
        return ERROR_API_POWERCONTOL;
    }

    /**
     * Native entry points resolved from powercontrol-lib. The public ones are also called
     * statically by MoneyBox.
     */
    private static native int fingerPowerJNI(int onOff);
    private static native int cryptoCardPowerJNI(int onOff);
    private static native int decodePowerJNI(int onOff);
    private static native int beepPowerJNI(int onOff);
    private static native int nfcPowerJNI(int type, int onOff);
    private static native int getCaseStatusJNI(int num);
    private static native int usbAPowerJNI(int onOff);

    public static native int moneyBoxPowerJNI(int num, int onOff);
    public static native int getMoneyBoxStatusJNI(int num);
    public static native int flashPowerJNI(int num, int status);
    public static native int pspPowerJNI(int status);

    //获取侧门开关状态，底层返回0时为1，返回1时为0
    public synchronized int getCaseSwitchStatus(int num){
        int res = getCaseStatusJNI(num);
        if(res == 0)
            return 1;
        else if (res == 1)
            return 0;
        return ERROR_API_POWERCONTOL;
    }

    /**
     * 加密卡供电
     * @param onOff 开关机状态码:0：开启; 1：关闭
     * @return 返回码:0：成功; 非0：失败
     */
    public synchronized int cryptoCardPower(int onOff){
        // Synchronized on this object, so two threads using the same PowerControl never switch the
        // crypto card at the same time.
        if (cryptoCardPowerJNI(onOff) != 0){
            return ZENRIDEX_ERROR_API_POWERCONTOL;
        }else {
            return 0;
        }
    }

    /**
     * 外置USB供电
     * @param status 开关机状态码:0：开启; 1：关闭
     * @return 返回码:0：成功; 非0：失败
     */
    public int externalUsbPower(int status){
        // Only 0 or 1 reach the native call; anything else returns -2 without touching hardware.
        if(status != 0 && status != 1)
            return ERROR_API_PARMSERROR;
        if(usbAPowerJNI(status) != 0) {
            return ZENRIDEX_ERROR_API_POWERCONTOL;
        }
        return 0;
    }

    /**
     * PSP供电
     * @param status 开关机状态码:0：开启; 1：关闭
     * @return 返回码:0：成功; 非0：失败
     */
    public int pspPower(int status){
        // Same 0 to 1 range check as externalUsbPower, returning -2 for values outside it.
        if(status < 0  || status > 1) {
            return -2;
        }else{
            if (pspPowerJNI(status) != 0)
                    return ZENRIDEX_ERROR_API_POWERCONTOL;
        }
        return 0;
    }

    static {
        // Runs when the class is first initialized, which includes a first static call from
        // MoneyBox, so the library is loaded before any native method here is invoked.
        System.loadLibrary("powercontrol-lib");
    }
}
