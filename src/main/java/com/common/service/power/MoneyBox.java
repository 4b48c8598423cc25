/*
 * Opens and queries cash drawers by drawer type, trying a per-model hardware path first and
 * otherwise falling back to the library's MoneyBox. Opening pulses the drawer: it drives power on,
 * sleeps for duration milliseconds, then turns it off and returns the result of that last step.
 * The PowerManager and its module flag are static and set only by the constructor on four internal
 * models. A MoneyBox must therefore be constructed before the type 2 paths, and the deprecated
 * methods, can use the pin interface.
 */
package com.common.service.power;

import android.content.Context;
import android.os.Build;

import com.android.libusb.GpioLib;
import com.zenridex.tps550.api.util.SystemUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 钱箱操作
 */
public class MoneyBox {

    /**通过JNI给1号钱箱供电的设备型号*/
    private static final List<String> sMonetBox1PowerCommonDevices = new ArrayList<String>();
    /**
     * Type 1 opening only uses the native power call when Build.MODEL equals one of these names
     * exactly.
     */
    static
    {
        sMonetBox1PowerCommonDevices.add("TPS680D");
        sMonetBox1PowerCommonDevices.add("C9D");
    }

    /**通过JNI读取1号钱箱状态的设备型号*/
    private static final List<String> sMonetBox1StateCommonDevices = new ArrayList<String>();
    static
    {
        sMonetBox1StateCommonDevices.add("C9D");
    }


    private static PowerManager mPowerManager;
    private static boolean isPowerManagerModule = false;

    public MoneyBox(Context context){
        // On any other model the constructor leaves the static fields unchanged, so a value set by
        // an earlier instance stays in effect.
        if (SystemUtil.getInternalModel().equals("C9P")||SystemUtil.getInternalModel().equals("C9H")
                ||SystemUtil.getInternalModel().equals("C9G")||SystemUtil.getInternalModel().equals("C9QI")) {
            mPowerManager = PowerManager.getInstance(context);
            isPowerManagerModule = mPowerManager.checkModule();
        }
    }

    /**
     * 已废弃。<br/>
     * 开启钱箱
     * @return 0：成功；1：失败
     */
    @Deprecated
    public int open(){
        // Pin 9 high, the same pin the type 2 pulse uses, but it stays high until close sets it
        // back to 0.
        if(isPowerManagerModule) {
            return mPowerManager.setPinLevel(new int[]{9}, new int[]{1});
        }
        return com.zenridex.tps550.api.moneybox.MoneyBox.open();
    }

    /**
     * 已废弃。<br/>
     * 关闭钱箱
     * @return 0：成功；1：失败
     */
    @Deprecated
    public int close(){
        if(isPowerManagerModule) {
            return mPowerManager.setPinLevel(new int[]{9}, new int[]{0});
        }
        return com.zenridex.tps550.api.moneybox.MoneyBox.close();
    }

    /**
     * 开启钱箱，兼容所有型号
     * @return 0：成功；1：失败
     */
    public int open(int type, int duration){
        switch (type){
            case 1:
                for (String deviceName: sMonetBox1PowerCommonDevices) {
                    if (deviceName.equals(Build.MODEL)){
                        // Per the native convention here, 0 means supply power and 1 means cut it.
                        // If the supply call fails on a listed model, the loop goes on and ends in
                        // the library fallback.
                        int retMoneyboxOpen = PowerControl.moneyBoxPowerJNI(type, 0); // 0：供电
                        if(retMoneyboxOpen == 0) {
                            try {
                                // An interrupted sleep is only logged, so power is still cut, just
                                // earlier, and the drawer is not left powered.
                                Thread.sleep(duration);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            int retMoneyboxClose = PowerControl.moneyBoxPowerJNI(type, 1); // 1：不供电
                            return retMoneyboxClose;
                        }
                    }
                }
                return com.zenridex.tps550.api.moneybox.MoneyBox.open(type);
            case 2:
                // The pulse runs only when the module is present and pin 9 accepts level 1. For
                // example, open(2, 200) raises pin 9, waits 200 ms, lowers it, and returns the
                // code from lowering; a failed raise falls back to the library.
                if (isPowerManagerModule && mPowerManager.setPinLevel(new int[]{9}, new int[]{1}) == 0) {  //PowerManager底层接口为1 3V（供电），0  0V（断电）
                    try {
                        Thread.sleep(duration);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    int ret =  mPowerManager.setPinLevel(new int[]{9}, new int[]{0});

                    return ret;
                }
                return com.zenridex.tps550.api.moneybox.MoneyBox.open(type);
            case 3:
                // Type 3 writes value 0, waits, and then writes 1 on the same GPIO line, the
                // reverse order of the type 2 pin levels; a failed first write falls back to the
                // library.
                int rret = GpioLib.gpioSet(1060, 17668, 0x08, 0);
                if (rret == 0) {
                    try {
                        Thread.sleep(duration);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    int retrret = GpioLib.gpioSet(1060, 17668, 0x08, 1);
                    return retrret;
                }
                return com.zenridex.tps550.api.moneybox.MoneyBox.open(type);
        }
        // Types other than 1 to 3 go straight to the library.
        return com.zenridex.tps550.api.moneybox.MoneyBox.open(type);
    }

    /**
     * 获取钱箱状态
     * @return 0：关闭；1：开启
     */
    public int getState(int type){
        switch (type){
            case 1:
                // Only listed models read state natively; on others, break leads to the library
                // fallback below.
                for (String deviceName: sMonetBox1StateCommonDevices) {
                if (deviceName.equals(Build.MODEL)){
                    return PowerControl.getMoneyBoxStatusJNI(type);
                } }
                break;
            case 2:
                if(isPowerManagerModule) {
                    return mPowerManager.getPinLevel(8);  //插入钱箱时的状态由0（供电）变成1（断电）
                }
                break;
            case 3:
                // The GPIO read is returned directly, with no library fallback even on failure.
                return GpioLib.gpioGet(1060, 17668, 0x03);
        }
        return com.zenridex.tps550.api.moneybox.MoneyBox.getState(type);
    }

}
