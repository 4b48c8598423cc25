/*
 * Puts LED, relay, sensor, Wiegand, GPIO and input-event functions behind one object that picks a
 * backend for each call. The constructor reads the internal model once and sets flags and
 * power-manager instances for K2, K107, K108 or S104. setColorLed then chooses among a serial
 * LedControl, the power managers, a native flash call or PosUtil, falling back to PosUtil when no
 * path returns. The other methods translate CommonConstants codes into PosUtil arguments.
 * setInputListener needs registerInputBroadcast first, and the last Wiegand type sent decides how
 * incoming Wiegand data is decoded.
 */
package com.common.service.common;

import android.content.Context;

import com.common.pos.api.util.InputListener;
import com.common.pos.api.util.PosUtil;
import com.common.service.power.PowerControl;
import com.common.service.power.PowerManager;
import com.common.service.power.PowerManager_K107;
import com.common.service.power.PowerManager_K108;
import com.common.service.util.PropertiesUtil;
import com.common.service.util.TLog;
import com.zenridex.tps550.api.util.StringUtil;
import com.zenridex.tps550.api.util.SystemUtil;

import java.math.BigInteger;

public class CommonUtil {

    /**
     * Created by registerInputBroadcast and cleared by unRegisterInputBroadcast; non-null means
     * input broadcasts are registered.
     */
    private PosUtil mPosUtil;
    /**
     * Holds the decoding wrapper built by setInputListener, so a later registerInputBroadcast can
     * attach it to a new PosUtil.
     */
    private InputListener mInputListener;

    /**
     * Serial LED controller, created on the first serial setColorLed call and not destroyed by
     * this class.
     */
    private LedControl mLedControl;

    /**
     * Written by wiegandSend and read by the listener's wiegandInput decoding; it stays WG_26
     * until the first send.
     */
    private int mWiegandType = CommonConstants.WiegandType.WG_26;

    public CommonUtil(Context context) {

        // K107 matches both the first and second test, so it gets both PowerManager and
        // PowerManager_K107. A model matching none leaves every flag false, and setColorLed then
        // uses only the serial controller or PosUtil.
        String model = SystemUtil.getInternalModel();

        if (model.equals("K2") || model.equals("K107")) {
            mPowerManager = PowerManager.getInstance(context);
            // setColorLed uses this manager only when its module check passed.
            isPowerManagerModule = mPowerManager.checkModule();
        }

        if (model.equals("K107")) {
            mPowerManagerLED = PowerManager_K107.getInstance(context);
            isPowerManagerLEDModule = mPowerManagerLED.checkModule();
        }

        if (model.equals("K108")) {
            mPowerManager_k108 = PowerManager_K108.getInstance(context);
            isPowerManagerModule_K108 = mPowerManager_k108.checkModule();
        }

        if (model.equals("S104")) {
            isPowerManagerLED_S104 = true;
        }
    }

    static {
        // Loads the native library behind setRS485StatusJNI and getSensorJNI once, when the class
        // is initialized.
        System.loadLibrary("commoncontrol-lib");
    }

    //////机器使用环境类型，TRUE使用PowerManager, FALSE直接访问io口 ///////////
    private boolean isPowerManagerModule = false;
    /**
     * These initializers are declared after the constructor but still run before its body, so the
     * constructor's assignments are not overwritten.
     */
    private boolean isPowerManagerLEDModule = false;
    private boolean isPowerManagerModule_K108 = false;
    private boolean isPowerManagerLED_S104 = false;

    private PowerManager mPowerManager;
    private PowerManager_K107 mPowerManagerLED;
    private PowerManager_K108 mPowerManager_k108;

    /**
     * LED控制,通用接口;
     * brightness范围 0-255
     **/
    public int setColorLed(int ledType, int ledColor, int brightness) {
        // The range check runs before any backend is chosen, so 256 or -1 returns -1 on every
        // model.
        if (!(brightness >= 0 && brightness <= 255)) {
            return -1;
        }
        // The property is read on every call, so changing it switches the backend without a new
        // instance.
        boolean use_serial = PropertiesUtil.getLedControlType().equals("3");
        int result;
        if (use_serial) {
            if (mLedControl == null) {
                mLedControl = new LedControl();
            }
            // init runs on every call and returns 61444 once the port is open. Any other failing
            // result, such as 61448, skips the serial send and falls through to PosUtil below.
            int res = mLedControl.init();
            // 已初始化(61444)也视为可用
            if (res == 0 || res == 61444) {
                // LedControl only distinguishes on from off: any positive brightness is sent as 1.
                return mLedControl.setControl(ledType, ledColor, (byte) (brightness > 0 ? 1 : 0));
            }
        } else {
            // K2/K107 path. Color LED 1 maps red, green and yellow to pins 11, 12 and 13, and any
            // nonzero brightness turns the pin on.
            // K2 has no K107 LED controller, so its IR and fill lights fall through to PosUtil.
            if (isPowerManagerModule || isPowerManagerLEDModule) {
                // Type and color pairs that match no branch below fall through to PosUtil.
                if (mPowerManager != null && (mPowerManagerLED != null || ledType == CommonConstants.LedType.COLOR_LED_1)) {
                    int pin = 0;
                    if (ledType == CommonConstants.LedType.COLOR_LED_1) {
                        if (ledColor == CommonConstants.LedColor.RED_LED) {
                            pin = 11;
                        } else if (ledColor == CommonConstants.LedColor.GREEN_LED) {
                            pin = 12;
                        } else if (ledColor == CommonConstants.LedColor.YELLOW_LED) {
                            pin = 13;
                        } else {
                            // Blue, white and orange on COLOR_LED_1 return 61447 here without
                            // trying PosUtil.
                            return 61447;
                        }
                        if (brightness > 0) {
                            return mPowerManager.setLedPinLevel(new int[]{pin}, new int[]{1});
                        } else {
                            return mPowerManager.setLedPinLevel(new int[]{pin}, new int[]{0});
                        }
                    } else if (ledType == CommonConstants.LedType.IR_LED_1 && ledColor == CommonConstants.LedColor.RED_LED) {
                        // IR_LED_1 is handled only with RED_LED and is only switched on or off;
                        // the brightness value itself is not passed.
                        return mPowerManagerLED.setLedEnable(1, brightness > 0 ? 1 : 0);
                    } else if (ledType == CommonConstants.LedType.FILL_LIGHT_1 && ledColor == CommonConstants.LedColor.WHITE_LED) {
                        // Fill light 1 with WHITE_LED passes the 0-255 brightness unchanged.
                        return mPowerManagerLED.setLedBrightness(0, brightness);
                    }
                }
            } else {
                if (isPowerManagerModule_K108) {
                    if (ledType == CommonConstants.LedType.FILL_LIGHT_1) {
                        // K108 handles FILL_LIGHT_1 in any color, sending an on flag plus the
                        // brightness; every other LED on K108 goes to PosUtil.
                        return mPowerManager_k108.setFillLightBrightness(brightness > 0, brightness);
                    }
                } else {
                    if (isPowerManagerLED_S104) {
                        if (ledType == CommonConstants.LedType.FILL_LIGHT_1) {
                            // S104 likewise sends only FILL_LIGHT_1 to the native flash call, as
                            // an on/off flag and a brightness.
                            return PowerControl.flashPowerJNI(brightness > 0 ? 1 : 0, brightness);
                        }
                    }
                }
            }
        }
        // Reached when serial init fails, for combinations no branch above returned, and on models
        // with no power manager. Any nonzero PosUtil result becomes 61447.
        int res = PosUtil.setColorLed(ledType, ledColor, brightness);
        if (res == 0) {
            result = 0;
        } else {
            result = 61447;
        }
        return result;
    }

    /**
     * RS485控制
     *
     * @param streamType :
     *                   RS485_1 :RS485-1
     *                   RS485_2 :RS485-2
     * @param mode       :
     *                   SEND_MODE : 发送模式
     *                   RECV_MODE : 接收模式
     */
    protected static native int setRS485StatusJNI(int streamType, int mode);

    /**
     * 继电器供电控制
     *
     * @param waysType {@link CommonConstants.RelayType}
     */
    public int setRelayPower(int waysType, int power) {

        // Unknown relay codes keep this default and switch relay 1.
        int way = 1;

        if (waysType == CommonConstants.RelayType.RELAY_1) {
            way = 1;
        } else if (waysType == CommonConstants.RelayType.RELAY_2) {
            way = 2;
        } else if (waysType == CommonConstants.RelayType.RELAY_3) {
            way = 3;
        } else if (waysType == CommonConstants.RelayType.RELAY_4) {
            way = 4;
        }

        return PosUtil.setRelayPower(way, power);
    }

    /**
     * 摄像头温度传感器读取
     */
    private static native int getSensorJNI(int type);

    /**
     * @param type : SensorType
     */
    public int getPriximitySensorStatus(int type) {
        // Ids 11, 12 and 13 pass this range test and go to the native reader.
        if (type >= CommonConstants.SensorType.RGBCAMERA_TEMPERATURESENSOR
                && type <= CommonConstants.SensorType.LEFTCAMERA_TEMPERATURESENSOR) {
            return getSensorJNI(type);
        } else {
            return PosUtil.getPriximitySensorStatus(type);
        }
    }


    /**
     * 发送韦根
     *
     * @param data : 需要发送韦根的byte数据
     */
    public int wiegandSend(int type, byte[] data) {

        // Stored before the data is checked, so even a send that fails below changes how later
        // received Wiegand data is decoded.
        mWiegandType = type;
        Long wiegandNo = 0L;

        try {
            String hexString = StringUtil.toHexString(data);
            // The hex text is parsed base 16 as one unsigned number; for example, the text 0102
            // gives 258. longValue keeps only the low 64 bits of longer data, and a parse failure
            // returns -1 before anything is sent.
            wiegandNo = new BigInteger(hexString, 16).longValue();
            TLog.d("wiegandSend " + wiegandNo);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        if (type == CommonConstants.WiegandType.WG_26) {
            return PosUtil.getWg26Status(wiegandNo);
        } else if (type == CommonConstants.WiegandType.WG_34) {
            return PosUtil.getWg34Status(wiegandNo);
        } else if (type == CommonConstants.WiegandType.WG_SPECIAL) {
            // WG_SPECIAL ignores the number computed above and re-encodes the bytes as a bit
            // string.
            if (data == null || data.length == 0) {
                return -1;
            }
            String hexString = StringUtil.toHexString(data);
            int len = hexString.length();

            // 每个十六进制字符展开为4位二进制
            StringBuffer sb = new StringBuffer();
            // Each hex digit becomes exactly four bits, so n bytes give 8n bits: digit A gives
            // 1010, and digit 3 gives 11, padded to 0011.
            for (int i = 0; i < len; i++) {
                String keyData = hexString.substring(i, i + 1);
                String oneHex = Integer.toBinaryString(Integer.parseInt(keyData, 16));
                while (oneHex.length() < 4) {
                    oneHex = "0" + oneHex;
                }
                sb.append(oneHex);
            }
            return PosUtil.sendSpecialWG(sb.toString());
        } else {
            return -1;
        }
    }

    /**
     * 切换韦根输出方向
     *
     * @param type : INPUT 输入
     *             OUTPUT 输出
     */
    public int setWiegandDirection(int type) {
        if (type == CommonConstants.WiegandDirection.INPUT) {
            return PosUtil.setWgStatus(0);
        } else if (type == CommonConstants.WiegandDirection.OUTPUT) {
            return PosUtil.setWgStatus(1);
        } else {
            return -1;
        }
    }

    /**
     * 切换仓门与韦根输入
     *
     * @param doorInput    : {@link CommonConstants.InputType} DOOR_INPUT or WIEGAND_INPUT
     * @param wiegandInput : {@link CommonConstants.InputType} WIEGAND_INPUT or DOOR_INPUT
     * @param wiegandType  : {@link CommonConstants.WiegandType}  WG_26 or WG_34
     */
    @Deprecated
    public int switchInput(String doorInput, String wiegandInput, int wiegandType) {
        // WG_26 and WG_34 become 0 and 1, and any other value is passed through unchanged.
        // PosUtil's boolean becomes 0 or -1.
        boolean isSuccess = PosUtil.switchInputType(doorInput, wiegandInput,
                wiegandType == CommonConstants.WiegandType.WG_26 ? 0 : wiegandType == CommonConstants.WiegandType.WG_34 ? 1 : wiegandType);
        if (isSuccess) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * 切换输入类型
     *
     * @param inputType : {@link CommonConstants.InputType}
     */
    @Deprecated
    public int switchInput(String inputType) {
        return PosUtil.switchInputType(inputType);
    }

    /**
     * 设置GPIO输入输出方向：
     *
     * @param gpioType :
     *                 {@link CommonConstants.GPIOType}
     *                 GPIO152:GPIO-4
     *                 GPIO41:GPIO-3
     *                 GPIO144:GPIO-2
     *                 GPIO145:GPIO-1
     */
    public int setGPIOControl(int gpioType, int status) {
        // A code that is neither INPUT nor OUTPUT is passed through as it is rather than rejected.
        return PosUtil.setGPIOControl(gpioType, status == CommonConstants.GPIODirection.INPUT ? PosUtil.GPIO_STATUS_INPUT
                : status == CommonConstants.GPIODirection.OUTPUT ? PosUtil.GPIO_STATUS_OUTPUT : status);
    }


    /**
     * 获取GPIO输入输出状态
     *
     * @param gpioType gpio子类
     */
    public int[] getGPIOStatus(int gpioType) {
        // Expects at least two entries, [0] direction and [1] level; a -1 from a failed read is
        // left as it is.
        int[] status = PosUtil.getGPIOStatus(gpioType);
        if (status[0] != -1) {
            // Any value other than GPIO_STATUS_INPUT is reported as OUTPUT.
            status[0] = status[0] == PosUtil.GPIO_STATUS_INPUT ? CommonConstants.GPIODirection.INPUT : CommonConstants.GPIODirection.OUTPUT;
        }
        if (status[1] != -1) {
            // 0 becomes LOW_LEVEL and any other level HIGH_LEVEL.
            status[1] = status[1] == 0 ? CommonConstants.GPIOLevel.LOW_LEVEL : CommonConstants.GPIOLevel.HIGH_LEVEL;
        }
        return status;
    }

    /**
     * 设置GPIO输出电平值：
     *
     * @param gpioType :
     *                 GPIO152:GPIO-4
     *                 GPIO41:GPIO-3
     *                 GPIO144:GPIO-2
     *                 GPIO145:GPIO-1
     * @param status   : {@link CommonConstants.GPIOLevel}
     */
    public int setGPIOLevel(int gpioType, int status) {
        // Codes other than LOW_LEVEL and HIGH_LEVEL are passed through as raw levels.
        return PosUtil.setGPIOLevel(gpioType, status == CommonConstants.GPIOLevel.LOW_LEVEL ? 0
                : status == CommonConstants.GPIOLevel.HIGH_LEVEL ? 1 : status);
    }

    /**
     * 传感器监听
     */
    public void registerInputBroadcast(Context mContext) {
        // Only the first call, or the first after unRegisterInputBroadcast, creates and registers
        // PosUtil, which gets the listener set before. Later calls ignore their context.
        if (mPosUtil == null) {
            mPosUtil = new PosUtil(mContext);
            mPosUtil.registerInputBroadcast();
            if (mInputListener != null) {
                mPosUtil.setListener(mInputListener);
            }
        }
    }

    public void unRegisterInputBroadcast() {
        if (mPosUtil != null) {
            mPosUtil.unRegisterInputBroadcast();
            // Nulling it lets the next registerInputBroadcast create and register a fresh PosUtil.
            mPosUtil = null;
        }
    }

    /**
     * Has no effect unless registerInputBroadcast was called first. The listener stays after
     * unRegisterInputBroadcast and a later registerInputBroadcast.
     */
    public void setInputListener(final InputListener inputListener) {
        if (mPosUtil != null) {
            // The wrapper, not the caller's listener, is stored and registered, so the bit
            // decoding below runs for every Wiegand event.
            mPosUtil.setListener(mInputListener = new InputListener() {

                @Override
                public void wiegandInput(byte[] data) {
                    if (inputListener != null) {

                        // Each received byte carries one bit: its two hex digits, read base 2,
                        // give 0 or 1. Bytes other than 0x00 and 0x01 break the base-2 parsing
                        // below.
                        String Temp = StringUtil.toHexString(data);
                        StringBuilder sb = new StringBuilder();
                        int len = Temp.length();
                        // The mode comes from the last type given to wiegandSend, not from the
                        // received data.
                        if (mWiegandType == CommonConstants.WiegandType.WG_SPECIAL) {
                            for (int i = 0; i < len / 2; i++) {
                                String Data = Temp.substring(i * 2, (i + 1) * 2);
                                Data = Integer.toHexString(Integer.parseInt(Data, 2)).toUpperCase();
                                sb.append(Data);
                            }
                        } else {
                            // 去掉首尾校验位
                            for (int i = 1; i < len / 2 - 1; i++) {
                                String Data = Temp.substring(i * 2, (i + 1) * 2);
                                Data = Integer.toHexString(Integer.parseInt(Data, 2)).toUpperCase();
                                sb.append(Data);
                            }
                        }

                        String Sub_cardNo = sb.toString();
                        StringBuilder sb1 = new StringBuilder();
                        len = Sub_cardNo.length();
                        // Packs each four bits into one hex digit, so bits 0001 1010 give 1A. Bits
                        // after the last full group of four are dropped.
                        for (int i = 0; i < len / 4; i++) {
                            String Data = Sub_cardNo.substring(i * 4, (i + 1) * 4);
                            Data = Integer.toHexString(Integer.parseInt(Data, 2)).toUpperCase();
                            sb1.append(Data);
                        }
                        String cardNo = sb1.toString();
                        // cardNo is hex text, for example six digits for a 24-bit WG_26 number,
                        // converted to bytes by StringUtil.toBytes.
                        inputListener.wiegandInput(StringUtil.toBytes(cardNo));
                    }
                }

                @Override
                public void physical(int which, int type) {
                    if (inputListener != null) {
                        // Physical and input events are forwarded to the caller's listener
                        // unchanged.
                        inputListener.physical(which, type);
                    }
                }

                @Override
                public void input(int which, final int type) {
                    if (inputListener != null) {
                        inputListener.input(which, type);
                    }
                }

                @Override
                public void input(String which, int type) {

                }
            });
        }
    }
}
