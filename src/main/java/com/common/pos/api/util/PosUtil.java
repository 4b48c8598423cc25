package com.common.pos.api.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.common.face.api.FaceUtil;
import com.common.face.api.WiegandRd_Utils;
import com.zenridex.tps550.api.serial.Serial;
import com.zenridex.tps550.api.util.ShellUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * PosUtil can control POS machine hardware equipment.
 *
 */
public class PosUtil {
    public static final int F206_BLUE = 4;
    public static final int F206_GREEN = 5;
    public static final int F206_RED = 3;
    /**
     * sysfs GPIO numbers that setGPIOControl, getGPIOStatus and setGPIOLevel use in place of the
     * logical gpioNumber 1 to 4; for example gpioNumber 2 addresses /sys/class/gpio/gpio144.
     */
    public static final int GPIO1 = 41;
    public static final int GPIO2 = 144;
    public static final int GPIO3 = 145;
    public static final int GPIO4 = 152;
    /**
     * Level and direction constants share the values 0 and 1, so GPIO_STATUS_INPUT equals
     * GPIO_STATUS_LOW_LEVEL and GPIO_STATUS_OUTPUT equals GPIO_STATUS_HIGH_LEVEL; only the
     * parameter they are passed to tells them apart.
     */
    public static final int GPIO_STATUS_HIGH_LEVEL = 1;
    public static final int GPIO_STATUS_INPUT = 0;
    public static final int GPIO_STATUS_LOW_LEVEL = 0;
    public static final int GPIO_STATUS_OUTPUT = 1;
    public static final int SELECT_TO_DOOR = 0;
    public static final int SELECT_TO_WIEGAND = 1;

    /**
     * Read once when the class loads; every model check in this class compares against this cached
     * value and nothing reassigns it, so it holds for the life of the process.
     */
    private static String internalModel = Utils.getInternalModel();
    /**
     * Torch fallback state for the white LED in setColorLed: a non-null camera means this class
     * opened camera 0 and left the torch on, and it must be released before the next open.
     */
    private static Camera camera = null;
    private static Camera.Parameters parameters = null;
    /**
     * Bound to the main looper, so the polling thread's change checks and InputListener callbacks
     * run on the main thread rather than on the polling thread.
     */
    private Handler myHandler = new Handler(Looper.getMainLooper());
    private Context mContext = null;
    /**
     * Both stay null until registerInputBroadcast; unRegisterInputBroadcast unregisters only when
     * both are non-null and then nulls them, which lets a later registration run again.
     */
    private IntentFilter mIntentFilter = null;
    private InputReceiver wiegandInputReceiver = null;

    /** UART serial interface */
    ///////////////////////////
    private Serial serial;
    /**
     * Taken from serial in startAdjustIR and shared with ReadThread and the delayed start-command
     * thread; stopAdjustIR nulls the input stream, so ReadThread's availability check stops
     * reading.
     */
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    /**
     * Holds the hex text of received IR adjustment bytes so that a reply frame split across
     * several reads can still be matched; checkResult leaves only the unparsed tail in it.
     */
    private StringBuffer adjustIRBuffer = new StringBuffer();

    /** Read data of UART serial port */
    ///////////////////////////
    private ReadThread readThread;

    /** Input listener */
    private InputListener inputListener;
    /**
     * Set by getWiegandInput on models without the Wiegand reader; InputReceiver calls it for
     * Wiegand broadcasts in addition to inputListener.
     */
    @Deprecated
    private WiegandInputListener wiegandInputListener;

    /** Adjust IR light callback */
    private AdjustIrCallback callback;

    static {
        // Loads the native library behind every native method here; it runs once on first use of
        // the class, and if loading fails, class initialisation fails and no method of this class
        // can be used.
        System.loadLibrary("posutil");
    }

    /** Constructor */
    ////////////
    public PosUtil() {
    }

    /**
     * The Context is used only by registerInputBroadcast and unRegisterInputBroadcast; with the
     * no-argument constructor the first returns at once and the second skips unregistering.
     */
    public PosUtil(Context mContext) {
        this.mContext = mContext;
    }

    /** Get the serial port name of RS485 */
    ///////////////////////////
    public static String getRS485SerialPort() {
        // Maps the cached model to its RS485 device path by exact match; unmatched models fall
        // back to dev/ttyS1. The returned paths carry no leading slash, unlike the ports chosen in
        // startAdjustIR.
        if("V102".equals(internalModel)) {

            return "dev/ttyS3";

        } else if("F2".equals(internalModel) ||
                "F203".equals(internalModel) ||
                "F2D".equals(internalModel) ||
                "F8".equals(internalModel) ||
                "F801".equals(internalModel) ||
                "TPS537".equals(internalModel) ||
                "TPS967".equals(internalModel) ||
                "TPS980".equals(internalModel) ||
                "TPS980P".equals(internalModel) ||
                "TPS983".equals(internalModel) ||
                "TPS985".equals(internalModel) ||
                "TPS986".equals(internalModel) ||
                "TPS990H".equals(internalModel) ||
                "V216".equals(internalModel)) {

            return "dev/ttyS4";

        } else {
            // Substring test, so any model whose name contains this text lands here: the two exact
            // variants checked inside get the HSL path and every other variant gets the MT path.
            if(internalModel.contains("TPS530")) {
                if("TPS530G".equals(internalModel) || "TPS530T".equals(internalModel)) {
                    return "dev/ttyHSL0";
                } else {
                    return "dev/ttyMT1";
                }
            } else if("TPS465B".equals(internalModel) ||
                    "TPX910L".equals(internalModel) ||
                    "TPS950".equals(internalModel) ||
                    "TPS950L".equals(internalModel) ||
                    "TPS950B".equals(internalModel) ||
                    "TPS980Q".equals(internalModel)) {
                return "dev/ttyHSL1";
            } else if("TPX920".equals(internalModel)) {
                return "dev/ttyHSL2";
            } else if("F10".equals(internalModel)) {
                return "dev/ttyHSL3";
            } else if("TPS743".equals(internalModel)) {
                return "dev/ttyUSB7";
            } else {
                return "dev/ttyS1";
            }
        }
    }

    /** Get the serial port name of RS232 */
    ///////////////////////////
    public static String getRS232SerialPort() {
        // Only four models have their own RS232 path; every other model gets dev/ttyS1, the same
        // fallback that getRS485SerialPort uses.
        if("V102".equals(internalModel) || "V216".equals(internalModel)) {

            return "dev/ttyS3";

        } else if("F2".equals(internalModel)) {

            return "dev/ttyUSB8";

        } else if("F8".equals(internalModel)) {

            return "dev/ttyUSB7";

        } else {

            return "dev/ttyS1";
        }
    }

    /**
     * Get other special serial ports
     * @param type
     * 1: RS232
     * 2: RS485
     * @param position : port sequence number
     *
     * @return
     */
    public static String getRSSerialPort(int type, int position) {
        // position is 1-based; zero or a negative value returns null before any lookup.
        if(position < 1) {
            return null;
        }

        String port = null;

        // A type other than 1 or 2 leaves port null, and null is returned.
        if(type == 1) {

            // The comma-separated list from Utils is indexed by position: a list "a,b,c" with
            // position 2 gives "b", and position 4 gives null. An empty list falls back to the
            // single default port for the model, whatever the position.
            String ttyString = Utils.getAllRS232SerialPort();

            if(!ttyString.isEmpty()) {

                String[] ttyArr = ttyString.split(",");

                if(ttyArr.length >= position) {
                    port = ttyArr[position - 1];
                }

            } else {
                port = getRS232SerialPort();
            }

        } else if(type == 2) {

            String ttyString = Utils.getAllRS485SerialPort();

            if(!ttyString.isEmpty()) {
                String[] ttyArr = ttyString.split(",");
                if(ttyArr.length >= position) {
                    port = ttyArr[position - 1];
                }
            } else {
                port = getRS485SerialPort();
            }
        }

        return port;
    }

    /**
     * Reads an Android system property by reflection on the hidden SystemProperties class; any
     * reflective failure is logged and the given default is returned. Only selectRS485_RS232 uses
     * this; the other methods call Utils.getProperty.
     */
    private static String getProperty(String key, String defaultValue) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getStr = clazz.getMethod("get", String.class, String.class);
            defaultValue = (String) getStr.invoke(clazz, key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    private static synchronized native int setCameraPowerJNI(int power);

    /**
     * type 0 sets main camera power, type 1 sets IR camera power, and any other type returns -1
     * without touching hardware.
     */
    public static synchronized int setCameraPower(int type, int power) {
        if (type == 0) {
            return setCameraPower(power);
        } else if (type == 1) {
            return setIRCameraPower(power);
        } else {
            return -1;
        }
    }

    /**
     * One model powers its camera by resetting the USB hub; every other model passes the same
     * power value to the native camera power call.
     */
    public static synchronized int setCameraPower(int power) {
        if ("TPS401B".equals(internalModel)) {
            return resetUsbHub(power);
        } else {
            return setCameraPowerJNI(power);
        }
    }

    public static synchronized native int setIRCameraPower(int power);

    public static synchronized native int resetUsbHub(int power);

    private static synchronized native int setRelayPowerJNI(int power);

    private static synchronized native int setRelayPowerJNIV216(int power);

    private static synchronized native int setRelayPowerCharJNI(int power);

    private static synchronized native int setRelayPower2JNIV216(int power);

    public static synchronized native int setRelayPower2Qualcomm(int power);

    private static synchronized native int setRelayPower2RK(int power);

    private static synchronized native int setRelayPower2TPS967(int power);

    /**
     * Relay 1 dispatcher. The FaceUtil model goes to setRelayPower(1, power), which calls
     * FaceUtil.RelaysSet directly for that model, so control does not come back here. The board
     * platform property is read again in each condition. The matched platforms, one model and one
     * platform on API 30 or later write sysfs through rk356x_rk3588_common_setRelay.
     */
    public static synchronized int setRelayPower(int power) {
        if("TPS970".equals(internalModel)) {

            return setRelayPower(1, power);
        } else if("C101".equals(internalModel) || "C101P".equals(internalModel) || "F225".equals(internalModel)) {

            return setRelayPowerCharJNI(power);
        } else if ( "V216".equals(internalModel)) {

            return setRelayPowerJNIV216(power);
        } else if ("rk356x".equalsIgnoreCase(Utils.getProperty("ro.board.platform", ""))
                || "rk3588".equalsIgnoreCase(Utils.getProperty("ro.board.platform", ""))
                    || "T20P".equals(internalModel)
                    || (Build.VERSION.SDK_INT >= 30 && "rk3399".equalsIgnoreCase(Utils.getProperty("ro.board.platform", "")))) {

            return rk356x_rk3588_common_setRelay(1, power);
        } else {

            return setRelayPowerJNI(power);
        }
    }

    /**
     * Writes the inverted power value to /sys/class/gpio-ctrl/relay<N>/enable: power 1 writes "0"
     * and power 0 writes "1", so turning relay 2 on writes "0" to relay2/enable. Other power
     * values are written unchanged. Returns 0 after a successful write and flush and -1 if opening
     * or writing throws, for example when no file exists for that relay number; an opened stream
     * is closed in finally.
     */
    private static int rk356x_rk3588_common_setRelay(int relayNum, int power) {
        if(power == 0) {
            power = 1;
        } else if(power == 1) {
            power = 0;
        }

        FileOutputStream enableFile  = null;
        try {
            enableFile  = new FileOutputStream(new File("/sys/class/gpio-ctrl/relay"+ relayNum +"/enable"));
            enableFile .write(("" + power).getBytes());
            enableFile .flush();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }finally {
            if(enableFile != null) {
                try {
                    enableFile .close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Relay 2 dispatcher. Any platform string that contains "rk" takes one of three paths inside;
     * a platform without "rk" uses setRelayPower2Qualcomm.
     */
    public static synchronized int setRelayPower1(int power) {
        if("TPS970".equals(internalModel)) {

            return setRelayPower(2, power);
        } else if("TPS967".equals(internalModel)) {

            return setRelayPower2TPS967(power);
        } else {

            if(Utils.getProperty("ro.board.platform", "").contains("rk")) {
                if("V216".equals(internalModel))
                    return setRelayPower2JNIV216(power);

                if ("rk356x".equalsIgnoreCase(Utils.getProperty("ro.board.platform", ""))
                        || "rk3588".equalsIgnoreCase(Utils.getProperty("ro.board.platform", "")))
                    return rk356x_rk3588_common_setRelay(2, power);
                else
                    return setRelayPower2RK(power);
            }else {
                return setRelayPower2Qualcomm(power);
            }
        }
    }

    /**
     * Relays 1 and 2 go through their dispatchers; any other number goes to FaceUtil on one model
     * and straight to the sysfs helper elsewhere, so relay 3 writes
     * /sys/class/gpio-ctrl/relay3/enable and a number with no such file returns -1.
     */
    public static synchronized int setRelayPower(int relayNum, int power) {
        if(relayNum == 1) {
            if("TPS970".equals(internalModel)) {

                return FaceUtil.RelaysSet(1, power);
            } else {

                return setRelayPower(power);
            }

        } else if(relayNum == 2) {
            if("TPS970".equals(internalModel)) {

                return FaceUtil.RelaysSet(2, power);
            } else {

                return setRelayPower1(power);
            }
        } else {
            if("TPS970".equals(internalModel)) {

                return FaceUtil.RelaysSet(relayNum, power);
            } else {

                return rk356x_rk3588_common_setRelay(relayNum, power);
            }
        }
    }

    /** F2 select RS485/RS232 connect serial port */
    ///////////////////////////
    public static synchronized int selectRS485_RS232(int select) {
        // Acts only when ro.product.version starts with "1", passing select unchanged to the
        // native setUsbPsamPower; any other value, including the empty default when the property
        // is unset or unreadable, returns 0 without doing anything.
        if (getProperty("ro.product.version", "").startsWith("1")){
            return setUsbPsamPower(select);
        } else {
            return 0;
        }
    }

    private static synchronized native int setRs485StatusJNI(int status, int timeout);

    private static synchronized native int setRs485StatusJNIV216(int status);

    // On F8 the high and low levels are swapped.
    public static synchronized int setRs485Status(int status) {
        // Only the values 0 and 1 are exchanged; any other status reaches the chosen backend
        // unchanged.
        if("F8".equals(internalModel)) {
            if(status == GPIO_STATUS_HIGH_LEVEL) {
                status = GPIO_STATUS_LOW_LEVEL;
            } else if(status == GPIO_STATUS_LOW_LEVEL) {
                status = GPIO_STATUS_HIGH_LEVEL;
            }
        }

        if("TPS970".equals(internalModel)) {

            return FaceUtil.RS485SetMode(status);

        } else if ("V216".equals(internalModel)) {

            return setRs485StatusJNIV216(status);

        } else if("rk356x".equalsIgnoreCase(Utils.getProperty("ro.board.platform", "")) || "T20P".equals(internalModel) ||
                ("rk3399".equalsIgnoreCase(Utils.getProperty("ro.board.platform", "")) && Build.VERSION.SDK_INT >= 30)
                || "rk3588".equalsIgnoreCase(Utils.getProperty("ro.board.platform", ""))) {

            // Mode 2 of the native TPS967MInterface sets RS485 status here, with the status sent
            // as decimal text, length 1 and no delay; setWgStatus uses mode 1 of the same call.
            return TPS967MInterface(2, "" + status, 1, 0);

        } else {

            // A fixed 10000 is passed as the timing argument; the two-argument overload passes
            // delay * 1000 instead, so delay 10 there gives the same value.
            return setRs485StatusJNI(status, 10000);
        }
    }

    // On F8 the high and low levels are swapped.
    public static synchronized int setRs485Status(int status, int delay) {
        if("F8".equals(internalModel)) {
            if(status == GPIO_STATUS_HIGH_LEVEL) {
                status = GPIO_STATUS_LOW_LEVEL;
            } else if(status == GPIO_STATUS_LOW_LEVEL) {
                status = GPIO_STATUS_HIGH_LEVEL;
            }
        }

        // Unlike the one-argument overload, this has no FaceUtil branch, and its platform branch
        // matches one platform string only, so other platforms handled there reach
        // setRs485StatusJNI. delay is in units multiplied by 1000 with int arithmetic, so delay 5
        // passes 5000.
        if ("V216".equals(internalModel)) {

            return setRs485StatusJNIV216(status);

        } else if("rk356x".equalsIgnoreCase(Utils.getProperty("ro.board.platform", ""))) {

            return TPS967MInterface(2, "" + status, 1, delay * 1000);

        } else {

            return setRs485StatusJNI(status, delay * 1000);
        }
    }

    /**
     * Choose a different rs485 Port
     *
     * @param position
     * port sequence number
     * @param status
     * GPIO_STATUS_HIGH_LEVEL: {@link PosUtil#GPIO_STATUS_HIGH_LEVEL}
     * GPIO_STATUS_LOW_LEVEL:  {@link PosUtil#GPIO_STATUS_LOW_LEVEL}
     */
    private static synchronized native int setRs485StatusSelectJNI(int position, int status, int delay);

    // On F8 the high and low levels are swapped.
    public static synchronized int setRs485StatusSelect(int position, int status) {
        if("F8".equals(internalModel)) {
            if(status == GPIO_STATUS_HIGH_LEVEL) {
                status = GPIO_STATUS_LOW_LEVEL;
            } else if(status == GPIO_STATUS_LOW_LEVEL) {
                status = GPIO_STATUS_HIGH_LEVEL;
            }
        }

        // position is used only by the final native path; the FaceUtil, single-model and platform
        // paths ignore it and behave like setRs485Status. The default timing argument here is
        // 100000, ten times the one setRs485Status uses.
        if("TPS970".equals(internalModel)) {

            return FaceUtil.RS485SetMode(status);

        } else if ("V216".equals(internalModel)) {

            return setRs485StatusJNIV216(status);

        } else if ("rk356x".equalsIgnoreCase(Utils.getProperty("ro.board.platform", ""))) {

            return TPS967MInterface(2, "" + status, 1, 0);

        } else {

            return setRs485StatusSelectJNI(position, status, 100000);
        }
    }

    // On F8 the high and low levels are swapped.
    public static synchronized int setRs485StatusSelect(int position, int status, int delay) {
        if("F8".equals(internalModel)) {
            if(status == GPIO_STATUS_HIGH_LEVEL) {
                status = GPIO_STATUS_LOW_LEVEL;
            } else if(status == GPIO_STATUS_LOW_LEVEL) {
                status = GPIO_STATUS_HIGH_LEVEL;
            }
        }

        if("TPS970".equals(internalModel)) {

            return FaceUtil.RS485SetMode(status);

        } else if ("V216".equals(internalModel)) {

            return setRs485StatusJNIV216(status);

        } else if("rk356x".equalsIgnoreCase(Utils.getProperty("ro.board.platform", ""))) {

            return TPS967MInterface(2, "" + status, 1, delay * 1000);

        } else {

            // delay * 1000 replaces the 100000 default, so delay 100 reproduces it.
            return setRs485StatusSelectJNI(position, status, delay * 1000);
        }
    }

    private static synchronized native int outputV216JNI(int index, int power);

    /**
     * Validates before any native call: index must be 1 to 8 and power exactly 0 or 1, so index 9
     * or power 2 each return -1 without touching hardware.
     */
    public static synchronized int setOutputV216(int index, int power) {
        int value = -1;
        if (index < 1 || index > 8) {
            return value;
        }
        if (power != 1 && power != 0) {
            return value;
        }

        return outputV216JNI(index, power);
    }

    private static synchronized native int getWg26StatusJNI(long status);

    /**
     * Sends status as a 26-bit Wiegand frame rather than reading anything. On the FaceUtil model
     * the bit length is set to 26 before WiegandSend; other models pass the value to the native
     * 26-bit call.
     */
    public static synchronized int getWg26Status(long status) {
        if("TPS970".equals(internalModel)) {

            FaceUtil.WiegandSetBitLength(26);

            return FaceUtil.WiegandSend(status);

        } else {

            return getWg26StatusJNI(status);
        }
    }

    @Deprecated
    private static synchronized native int getWg32StatusJNI(long status);

    /**
     * Same pattern as getWg26Status with a bit length of 32.
     */
    public static synchronized int getWg32Status(long status) {
        if("TPS970".equals(internalModel)) {

            FaceUtil.WiegandSetBitLength(32);

            return FaceUtil.WiegandSend(status);

        } else {

            return getWg32StatusJNI(status);
        }
    }

    private static synchronized native int getWg34StatusJNI(long status);

    /**
     * Same pattern as getWg26Status with a bit length of 34.
     */
    public static synchronized int getWg34Status(long status) {
        if("TPS970".equals(internalModel)) {

            FaceUtil.WiegandSetBitLength(34);

            return FaceUtil.WiegandSend(status);

        } else {

            return getWg34StatusJNI(status);
        }
    }

    private static synchronized native int getWg36StatusJNI(long status);

    /**
     * No FaceUtil branch: every model uses the native 36-bit call.
     */
    public static synchronized int getWg36Status(long status) {
        return getWg36StatusJNI(status);
    }

    /**
     * signal is a string of binary digits. On the FaceUtil model its length becomes the bit length
     * and its value is parsed in base 2, so "1011" sends 4 bits of value 11; a string with other
     * characters, or a value too large for a long, makes Long.parseLong throw
     * NumberFormatException. Other models use the three-argument overload with 100 and 2000, which
     * validates the input and returns -2 when a check fails.
     */
    public static synchronized int sendSpecialWG(String signal) {
        Log.d("tagg", "sendSpecialWG > cardNumBin[" + signal + "]");

        if("TPS970".equals(internalModel)) {
            FaceUtil.WiegandSetBitLength(signal.length());

            return FaceUtil.WiegandSend(Long.parseLong(signal, 2));
        } else {
            return sendSpecialWG(signal, 100, 2000);
        }
    }

    /**
     * Only length 48 is treated specially, by rearranging the signal with Utils.spliceSpecialWG48
     * before sending; any other length value is ignored and the bit count comes from the string
     * itself.
     */
    public static synchronized int sendSpecialWG(String signal, int length) {
        if (length == 48) {
            return sendSpecialWG(Utils.spliceSpecialWG48(signal));
        } else {
            return sendSpecialWG(signal);
        }
    }

    /**
     * Works on one board platform only and returns -1 on the rest; switchInputType passes 0 for
     * Wiegand input and 1 for Wiegand output.
     */
    public static synchronized int setWgStatus(int status) {
        if("rk356x".equalsIgnoreCase(Utils.getProperty("ro.board.platform", ""))) {

            return TPS967MInterface(1, "" + status, 1, 0);

        } else {
            return -1;
        }
    }

    /**
     * Passes -1, so on models that read the switch bitmask the result is always -1; only the lock
     * paths in getPhysicalStatus return a real value.
     */
    public static int checkPhysicalStatus() {
        return checkPhysicalStatus(-1);
    }

    /**
     * Only one model has a key input reader; every other model gets -1.
     */
    public static int checkKeyInpuStatus() {
        return "F10".equals(internalModel) ? checkKeyInputStatusForF10() : -1;
    }

    public static int checkPhysicalStatus(int SWindex) {
        return getPhysicalStatus(SWindex);
    }

    /**
     * Select which IO to control the door on the TPS980P model
     * @param index
     * 0 or 1
     */
    public static void selectD0(int index) {
        // Acts only on one model and only for index 0 or 1, writing the index to
        // /sys/class/lock/ctrl through ShellUtils; the shell result is not checked and nothing is
        // returned, so a failed write goes unreported.
        if ("TPS980P".equals(internalModel)) {
            if (index == 0 || index == 1) {
                ShellUtils.execCommand("echo " + index + " > /sys/class/lock/ctrl",true);
            }
        }
    }

    /**
     * Created and opened by registerInputBroadcast on one model only; setListener and
     * getWiegandInput use it on that model, so they must be called after registerInputBroadcast.
     */
    private WiegandRd_Utils wiegandRd;

    @Deprecated
    public void registerBroadcastWiegandInput() {
        registerInputBroadcast();
    }

    /**
     * Static, so it is shared by every PosUtil instance: it keeps each polling thread started by
     * registerInputBroadcast looping, and unRegisterInputBroadcast on any instance sets it false,
     * which ends all such threads at their next loop check.
     */
    private static boolean has_regist_listener = false;
    public void registerInputBroadcast() {
        // Without a Context nothing is registered and no polling thread starts.
        if (mContext == null) {
            return;
        }
        // On this model a WiegandRd_Utils reader is created and opened; setListener and
        // getWiegandInput attach to it later.
        if("TPS970".equals(internalModel)) {
            wiegandRd=new WiegandRd_Utils(mContext);
            wiegandRd.open();
        }

        // Registers only when this instance has no receiver yet, so repeated calls do not add a
        // second receiver. One model listens for the ExtInput action alone; every other model
        // listens for the Wiegand input and physical status actions, all handled by InputReceiver.
        if("S1".equals(internalModel)) {

            if (mIntentFilter == null || (wiegandInputReceiver == null && mContext != null)) {
                mIntentFilter = new IntentFilter();
                mIntentFilter.addAction("android.intent.action.ExtInput");
                wiegandInputReceiver = new InputReceiver();
                mContext.registerReceiver(wiegandInputReceiver, mIntentFilter);
            }

        }else{
            if (mIntentFilter == null || (wiegandInputReceiver == null && mContext != null)) {
                mIntentFilter = new IntentFilter("com.android.action.WIEGANDINPUT");
                mIntentFilter.addAction("android.intent.action.PHYSICAL_STATUS");
                wiegandInputReceiver = new InputReceiver();
                mContext.registerReceiver(wiegandInputReceiver, mIntentFilter);
            }
        }
        has_regist_listener = true;

        // Resetting the last values to -1 makes the first poll report each readable input once,
        // because any valid reading then differs from the stored -1.
        last_rk356x_key_value = -1;
        last_rk356x_door_value = -1;
        last_rk356x_hall_value = -1;
        last_rk356x_hall2_value = -1;


        // 获取 按键状态 和 门磁状态
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 50 ms: key input through getPriximitySensorStatus(2), door input
                // through index 3, and on two models two hall inputs through 9 and 10. The reads
                // run on this background thread; the comparisons and callbacks are posted to the
                // main looper.
                while (has_regist_listener) {
                    final int rk356x_key_value = getPriximitySensorStatus(2);
                    final int rk356x_door_value = getPriximitySensorStatus(3);
                    if ("F10B".equals(internalModel) || "F8B".equals(internalModel)) {
                        // The hall readings go into static fields rather than final locals; the
                        // posted Runnable reads those fields when it runs on the main thread.
                        rk356x_hall_value = getPriximitySensorStatus(9);
                        rk356x_hall2_value = getPriximitySensorStatus(10);
                    }
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A change is reported only when the new reading is valid (not -1) and
                            // differs from the last one, yet the last value is updated even with
                            // -1; so readings 0, -1, 0 report 0 twice. Key changes go to
                            // physical(1, v) and door changes to input(1, v).
                            if (rk356x_key_value != -1 && last_rk356x_key_value != rk356x_key_value) {
                                if (inputListener != null) {
                                    inputListener.physical(1, rk356x_key_value);
                                }
                            }
                            last_rk356x_key_value = rk356x_key_value;

                            if (rk356x_door_value != -1 && last_rk356x_door_value != rk356x_door_value) {
                                if (inputListener != null) {
                                    inputListener.input(1, rk356x_door_value);
                                }
                            }
                            last_rk356x_door_value = rk356x_door_value;

                            // Hall inputs 9 and 10 are reported as physical codes 2 and 3.
                            if ("F10B".equals(internalModel) || "F8B".equals(internalModel)) {
                                if (rk356x_hall_value != -1 && last_rk356x_hall_value != rk356x_hall_value) {
                                    if (inputListener != null) {
                                        inputListener.physical(2, rk356x_hall_value);
                                    }
                                }
                                last_rk356x_hall_value = rk356x_hall_value;

                                if (rk356x_hall2_value != -1 && last_rk356x_hall2_value != rk356x_hall2_value) {
                                    if (inputListener != null) {
                                        inputListener.physical(3, rk356x_hall2_value);
                                    }
                                }
                                last_rk356x_hall2_value = rk356x_hall2_value;
                            }
                        }
                    });
                    sleepThread(50);
                }
            }
        }).start();

    }

    /**
     * Static, so every instance shares them; the posted tasks write them on the main thread and
     * registerInputBroadcast resets them.
     */
    private static int last_rk356x_key_value = -1;
    private static int last_rk356x_door_value = -1;
    private static int last_rk356x_hall_value = -1;
    private static int last_rk356x_hall2_value = -1;
    private static int rk356x_hall_value = -1;
    private static int rk356x_hall2_value = -1;
    /**
     * An interrupt is logged and swallowed, so it never ends the polling loop; only
     * has_regist_listener does.
     */
    private static void sleepThread(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * On the reader model this attaches a listener to wiegandRd that turns the received string
     * into bytes with the default charset; on other models it stores the listener that
     * InputReceiver calls for Wiegand broadcasts.
     */
    @Deprecated
    public void getWiegandInput(final WiegandInputListener l) {
        if("TPS970".equals(internalModel)) {
            wiegandRd.addListener(new WiegandRdlistener() {
                @Override
                public void onRecv(String data) {
                    l.wiegandInput(data.getBytes());
                }
            });
        } else {
            this.wiegandInputListener = l;
        }
    }

    /**
     * On the reader model the InputListener gets only Wiegand data from wiegandRd, because
     * inputListener stays unset there and so receives no physical or input callbacks; on other
     * models it gets broadcast data and the polling thread's sensor changes.
     */
    public void setListener(final InputListener l) {
        if("TPS970".equals(internalModel)) {
            wiegandRd.addListener(new WiegandRdlistener() {
                @Override
                public void onRecv(String data) {
                    l.wiegandInput(data.getBytes());
                }
            });
        } else {
            this.inputListener = l;
        }
    }

    /**
     * Index values and type names compared by the two switchInputType methods.
     */
    public static final int SWITCH_OPEN_INPUT1 = 0;
    public static final int SWITCH_OPEN_INPUT2 = 1;
    public static final String WIEGAND_INPUT = "wiegand_input";
    public static final String DOOR_INPUT = "door_input";

    /** Select which IO to control the door（F225/F10）*/
    ///////////
    public static boolean switchInputType(String openType, String setType, int value) {
        // value 20000003 and 20000004 are first mapped to SWITCH_OPEN_INPUT1 and
        // SWITCH_OPEN_INPUT2. Switching from Wiegand to door writes value unchanged on the two
        // special models but stores value XOR 1 in persist.share.wg.enable elsewhere; switching
        // from door to Wiegand does the reverse. For example openType wiegand_input, setType
        // door_input and value 0 on another model stores "1". Any other pair returns false, and
        // true means the chosen path reported 0.
        int led_sw;
        if (value == 20000003) {
            value = SWITCH_OPEN_INPUT1;
        } else if (value == 20000004) {
            value = SWITCH_OPEN_INPUT2;
        }
        if (openType.equals(WIEGAND_INPUT) && setType.equals(DOOR_INPUT)) {
            if("F225".equals(internalModel)) {
                led_sw = ShellUtils.execCommand("echo " + value + " > /sys/devices/platform/soc/soc:wiegand_input/door_open_det", false).result;
            } else if("F10".equals(internalModel)) {
                led_sw = switchInputForF10(value);
            } else {
                led_sw = 0;
                value ^= 0x01;
                Utils.setProperty("persist.share.wg.enable", value + "");
            }
        } else if (setType.equals(WIEGAND_INPUT) && openType.equals(DOOR_INPUT)){
            if("F225".equals(internalModel)) {
                led_sw = ShellUtils.execCommand("echo " + (value^=1) + " > /sys/devices/platform/soc/soc:wiegand_input/door_open_det", false).result;
            } else if("F10".equals(internalModel)) {
                led_sw = switchInputForF10(value^=1);
            } else {
                led_sw = 0;
                Utils.setProperty("persist.share.wg.enable", value + "");
            }
        } else {
            led_sw = -1;
        }

        Log.d("tagg", "switchInputType sw = " + value);
        return (led_sw == 0) ? true:false;
    }

    /**
     * When ro.share.wg.doorkey.model is "1", door input writes 1 (or sets persist.share.wg.enable
     * to "0"), Wiegand input writes 0 (or sets it to "1"), and wiegand_output sets it to "2" on
     * every model; "0" is the only value under which getPriximitySensorStatus reads sensors on
     * such devices. Without that property only the Wiegand names work, through setWgStatus 0 and
     * 1. Unknown names, and door_input without the property, return -1.
     */
    public static int switchInputType(String value) {
        if (Utils.getProperty("ro.share.wg.doorkey.model", "").equals("1")) {
            if (value.equals(DOOR_INPUT)) {
                if("F225".equals(internalModel)) {
                    return ShellUtils.execCommand("echo 1 > /sys/devices/platform/soc/soc:wiegand_input/door_open_det", false).result;
                } else if("F10".equals(internalModel)) {
                    return switchInputForF10(1);
                } else {
                    Utils.setProperty("persist.share.wg.enable", "0");
                    return 0;
                }

            } else if (value.equals(WIEGAND_INPUT)) {
                if("F225".equals(internalModel)) {
                    return ShellUtils.execCommand("echo 0 > /sys/devices/platform/soc/soc:wiegand_input/door_open_det", false).result;
                } else if("F10".equals(internalModel)) {
                    return switchInputForF10(0);
                } else {
                    Utils.setProperty("persist.share.wg.enable", "1");
                    return 0;
                }
            } else if (value.equals("wiegand_output")) {
                Utils.setProperty("persist.share.wg.enable", "2");
                return 0;
            }
        } else {
            if (value.equals(WIEGAND_INPUT)) {
                return setWgStatus(0);
            } else if (value.equals("wiegand_output")) {
                return setWgStatus(1);
            }
        }
        return -1;
    }

    /**
     * The single-model and single-platform lock paths ignore num; elsewhere num selects one bit of
     * the switch bitmask, and a negative num returns -1 without reading the file.
     */
    private static int getPhysicalStatus(int num) {
        if("F10".equals(internalModel)) {

            return checkLockStatusForF10();
        } else if("rk3399".equalsIgnoreCase(Utils.getProperty("ro.board.platform", ""))) {

            return checkLockStatusForRK3399();
        } else {
            if (num > -1) {
                String status = readSWstatus();

                return getSWstatus(num,status);
            } else {
                return -1;
            }
        }
    }

    /**
     * status is parsed as hexadecimal and bit num tested: "5" (binary 101) gives 1 for num 0 and 2
     * and gives 0 for num 1. A null or non-hex status returns -1.
     */
    private static int getSWstatus(int num, String status) {
        if (status != null) {
            try {
                long data = Long.valueOf(status, 16);
                long b = data & (1 << (num));
                return b == 0L ? 0 : 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return -1;
    }

    /**
     * Returns the first line of the gpio-keys switches_status file, or null if it cannot be opened
     * or read; any reader that was opened is closed in finally.
     */
    private static String readSWstatus() {
        FileReader fr = null;
        BufferedReader br = null;
        String switches_status = null;
        try {
            fr = new FileReader("/sys/devices/platform/gpio-keys/switches_status");
            br = new BufferedReader(fr);
            switches_status = br.readLine();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null){
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return switches_status;
    }

    /**
     * F10 check the status of the door lock
     *
     * @return
     * -1: exception
     */
    private static int checkLockStatusForF10() {
        // Calls the static getDoorMagneticStatus of a class looked up by name, so this file
        // compiles without that class; any failure, such as the class being absent or the result
        // not being an Integer, leaves -1.
        int status = -1;
        try {
            Class<?> zenridexIo = Class.forName("com.common.pos.zenridex.ZenridexIo");
            Method doorOpen = zenridexIo.getMethod("getDoorMagneticStatus");
            status = (int) doorOpen.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * F10 read the status of the button
     *
     * @return
     * -1: exception
     */
    private static int checkKeyInputStatusForF10() {
        // Looks up the same class and its static getKeyInputStatus by reflection and returns the
        // int it gives; if the invocation throws, -1 is returned.
        int status = -1;
        Class<?> zenridexIo = null;

        try {
            zenridexIo = Class.forName("com.common.pos.zenridex.ZenridexIo");
        } catch(ClassNotFoundException e) {
            e.printStackTrace();
        }

        Method getKeyInputStatus = null;
        try {
            getKeyInputStatus = zenridexIo.getMethod("getKeyInputStatus");
        } catch(NoSuchMethodException e) {
            e.printStackTrace();
        }

        try {
            status = (int) getKeyInputStatus.invoke(null);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * F10 enable/disable door magnetism function
     * @param status
     *
     * @return
     * -1: fail
     */
    private static int switchInputForF10(int status) {
        // Invokes the static setDoorMagneticEnable(int) by reflection with status and returns its
        // int result; -1 stays when the invocation throws.
        int value = -1;

        Class<?> zenridexIo = null;
        try {
            zenridexIo = Class.forName("com.common.pos.zenridex.ZenridexIo");
        } catch(ClassNotFoundException e) {
            e.printStackTrace();
        }

        Method setDoorSensorStatus = null;
        try {
            setDoorSensorStatus = zenridexIo.getMethod("setDoorMagneticEnable", int.class);
        } catch(NoSuchMethodException e) {
            e.printStackTrace();
        }

        try {
            value = (int) setDoorSensorStatus.invoke(null, status);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * RK3399 read the lock control value
     *
     * @return
     * -1: exception
     */
    private static int checkLockStatusForRK3399() {
        // Reads only the first byte of /sys/class/lock/ctrl, the same file selectD0 writes, and
        // parses it as a decimal digit, so content "10" would give 1; a missing or unreadable file
        // leaves -1.
        int value = -1;
        File controlFile = new File("/sys/class/lock/ctrl");
        try {
            InputStream inputStream = new FileInputStream(controlFile);
            try {
                byte[] bData = new byte[1];
                inputStream.read(bData);
                String data = new String(bData);
                value = Integer.valueOf(data);
                inputStream.close();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        } catch (FileNotFoundException exception) {
            exception.printStackTrace();
        }

        return value;
    }

    @Deprecated
    public void unRegisterBroadcastWiegandInput() {
        unRegisterInputBroadcast();
    }

    /**
     * Unregisters the receiver only if this instance registered one, then clears the references so
     * registerInputBroadcast can register again. It also detaches and closes the Wiegand reader
     * and clears the shared flag, which stops every polling thread.
     */
    public void unRegisterInputBroadcast() {
        if (mIntentFilter != null && wiegandInputReceiver != null && mContext != null) {
            mContext.unregisterReceiver(wiegandInputReceiver);
        }
        mIntentFilter = null;
        wiegandInputReceiver = null;
        if(wiegandRd!=null){
            wiegandRd.removeListeners();
            wiegandRd.close();
            wiegandRd = null;
        }
        has_regist_listener = false;
    }

    /** 控制LED灯总电源 */
    ///////////////////////
    public static synchronized int setLedPower(int power) {
        // Same as setLedLight.
        return setLedLight(power);
    }

    public static synchronized int setLedLight(int value) {
        // Two models drive the fill light through controlLedBright channel 3 with the raw value,
        // skipping the clamping below.
        if ("F10".equals(internalModel) || "F10B".equals(internalModel)) {
            int led_index = 3;
            return controlLedBright(led_index, value);
        }
        // The accepted range depends on the path: 0 or 1 on the on/off paths (larger values become
        // 1), 0 to 255 on the rk-image paths and 0 to 31 on the other platform; negative values
        // are never clamped.
        if ("C20".equals(internalModel)) {
            if (value > 1) {
                value = 1;
            }
            return setColorLedJNI(value, 60);
        } else if(Utils.getProperty("ro.board.platform", "").contains("rk") || "T20P".equals(internalModel) ||
                "D60".equals(internalModel) || "C50H".equals(internalModel)) {
            //rk img
            if("TPS462".equals(internalModel)) {
                if (value > 1) {
                    value = 1;
                }
                return setLedPowerJNI(value);
            } else {
                // Values above 255 are cut to 255, so 300 becomes 255, before being turned into
                // text for the sysfs and character-based native paths.
                if (value > 255) {
                    value = 255;
                }

                String val = value + "";
                if("F2".equals(internalModel) || "F8B".equals(internalModel)) {
                    return controlLedBright(3, value);
                } else if("TPS985".equals(internalModel) ||
                        "F8P".equals(internalModel) ||
                        "F8".equals(internalModel)) {
                    String cmd = "echo " + value + " > /sys/class/backlight/led-brightness/brightness";
                    ShellUtils.CommandResult ret = ShellUtils.execCommand(cmd, true);
                    return ret.result;
                } else if("TPS980P".equals(internalModel) ||
                        "rk3399".equalsIgnoreCase(Utils.getProperty("ro.board.platform", "")) ||
                        "rk356x".equalsIgnoreCase(Utils.getProperty("ro.board.platform", ""))) {

                    // One model passes type 2 to setLedLightJNI; the other models and platforms
                    // matched here pass type 1.
                    if ("C50A".equals(internalModel)) {
                        return setLedLightJNI(2, val, val.length());
                    } else {
                        return setLedLightJNI(1, val, val.length());
                    }
                } else if ("C50H".equals(internalModel)) {
                    // This path only switches on and off: any value above 0 sends "on", and 0 or
                    // less sends "off", with type 3.
                    String cmd = "off";
                    if (value > 0) {
                        cmd = "on";
                    }
                    return setLedLightJNI(3, cmd, cmd.length());
                } else if ("C101P".equals(internalModel)) {
                    String value1 = value + "";
                    return setLedLightJNI(5, value1, value1.length());
                } else if("TPS967".equals(internalModel) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String cmd = "echo " + value + " > /sys/class/backlight/backlight_extend/brightness";
                    ShellUtils.CommandResult ret = ShellUtils.execCommand(cmd, true);
                    return ret.result;
                } else if("T20P".equals(internalModel) || "D60".equals(internalModel)) {
                    String cmd = "echo " + value + " > /sys/class/leds/filllight/brightness";
                    // This write passes false as the second ShellUtils argument, unlike the other
                    // sysfs writes in this method.
                    ShellUtils.CommandResult ret = ShellUtils.execCommand(cmd, false);
                    return ret.result;
                } else if("TPS465".equals(internalModel) || "TPS467".equals(internalModel)
                        || "TPS468".equals(internalModel) || "TPS469".equals(internalModel)
                        || "TPS967".equals(internalModel)) {
                    String cmd = "echo " + value + " > /sys/class/backlight/rk28_bl_sub/brightness";
                    ShellUtils.CommandResult ret = ShellUtils.execCommand(cmd, true);
                    return ret.result;
                } else {
                    return setLedLightJNI(0, val, val.length());
                }
            }
        } else {
            //qc img
            if (value > 31) {
                // Values above 31 become 31 on this path, so 100 becomes 31, before the native
                // brightness call.
                value = 31;
            }
            return setLedBright(value);
        }
    }

    /**
     * Mirrors only some of setLedLight's paths. Two groups read sysfs text through the shell and
     * parse it, returning -1 if the read is missing or not a number; one model and one platform
     * read native type 1; all others read native type 0, even models that setLedLight drives
     * another way.
     */
    public static synchronized int getLedLight() {
        if("TPS985".equals(internalModel)) {
            try {
                String value = ShellUtils.execCommand("cat /sys/class/backlight/led-brightness/brightness", true).successMsg;
                return Integer.valueOf(value);
            } catch(Exception e){
                e.printStackTrace();
            }
            return -1;
        } else if("TPS980P".equals(internalModel) || "rk3399".equalsIgnoreCase(Utils.getProperty("ro.board.platform", ""))) {
            return getLedLightJNI(1);
        } else if ("TPS465".equals(internalModel) || "TPS467".equals(internalModel)
                || "TPS468".equals(internalModel) || "TPS469".equals(internalModel)) {
            try {
                String bright = ShellUtils.execCommand("cat /sys/class/backlight/rk28_bl_sub/brightness", true).successMsg;
                return Integer.valueOf(bright);
            } catch(Exception e){
                e.printStackTrace();
            }
            return -1;
        } else {
            return getLedLightJNI(0);
        }
    }

    private static synchronized native int getLedLightJNI(int type);

    /** Control the light of color LED without distinguishing between QC and RK platforms */
    ///////////////////////////
    public static synchronized int setColorLed(int power, int led) {
        // Any positive power becomes 1, so every positive value means on; negative values pass
        // through unchanged. Each model group then maps led to its own backend, and an led number
        // the group does not handle returns -1.
        if(power > 0) {
            power = 1;
        }

        // 60/61/62 are aliases of 1/2/3
        if(led == 1 || led == 60) {
            led = 1;
        } else if(led == 2 || led == 61) {
            led = 2;
        } else if(led == 3 || led == 62) {
            led = 3;
        }
        // On this model led 1, 2 and 4 drive named GPIOs through FaceUtil; led 3 and 5 return -1.
        if("TPS970".equals(internalModel)) {

            if (led == 1) {
                return FaceUtil.GPIOSet("white_led_en", power);
            } else if (led == 2) {
                return FaceUtil.GPIOSet("red_led_en", power);
            } else if (led == 4) {
                return FaceUtil.GPIOSet("blue_led_en", power);
            } else {
                return -1;
            }

        } else if("TPS988".equals(internalModel)) {

            // Here led 5, 4 and 2 map to channels 1, 2 and 3 of TPS988SetColorLedPower; led 1 and
            // 3 return -1.
            if (led == 5) {
                return TPS988SetColorLedPower(1, power);
            } else if (led == 4) {
                return TPS988SetColorLedPower(2, power);
            } else if (led == 2) {
                return TPS988SetColorLedPower(3, power);
            } else {
                return -1;
            }

        } else if("TPS508".equals(internalModel)) {

            if (led == 1) {
                // A readable white LED class file is used when present; otherwise the camera torch
                // takes its place, opening camera 0 on power 1 and switching the torch off and
                // releasing the camera on power 0.
                if (new File("/sys/class/leds/led-white").canRead()) {
                    return FaceUtil.LedSet("led-white", power);
                } else {
                    if (power == 0) {
                        // Turning off when this class holds no camera, or turning on when it
                        // already holds one, returns -1 instead of 0.
                        if (camera != null) {
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

                            camera.setParameters(parameters);

                            camera.release();
                            camera = null;

                            return 0;
                        }
                    } else if(power == 1) {
                        if (camera == null) {
                            // Camera.open throws a RuntimeException if the camera cannot be
                            // opened, for example while another user holds it; the exception
                            // reaches the caller.
                            camera = Camera.open(0);

                            parameters = camera.getParameters();

                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

                            camera.setParameters(parameters);

                            return 0;
                        }
                    }
                    return -1;
                }
            } else if (led == 4) {
                return FaceUtil.LedSet("led-blue", power);
            } else if (led == 2) {
                return FaceUtil.LedSet("led-red", power);
            } else {
                return -1;
            }

        } else if("C101".equals(internalModel) ||
                "C101P".equals(internalModel) ||
                "V405".equals(internalModel) ||
                "S1".equals(internalModel) ||
                "C31".equals(internalModel) ||
                "K210".equals(internalModel) ||
                "V502".equals(internalModel)) {
            // On one model, turning led 2 or 3 off is refused with -1 before any native call.
            if("V502".equals(internalModel) &&
                    (led == 2 || led == 3) &&
                    power == 0) {
                return -1;
            }

            // led 1 to 5 are passed to the native call as its mode; any other led returns -1.
            if (led == 1) {
                return setColorLedPowerCharJNI(power, 1);
            } else if (led == 2) {
                return setColorLedPowerCharJNI(power, 2);
            } else if (led == 3) {
                return setColorLedPowerCharJNI(power, 3);
            } else if (led == 4) {
                return setColorLedPowerCharJNI(power, 4);
            } else if (led == 5) {
                return setColorLedPowerCharJNI(power, 5);
            } else {
                return -1;
            }

        } else {

            // All remaining models pass power and led straight to the native call without a range
            // check.
            return setColorLedJNI(power, led);
        }
    }

    private static synchronized native String readVendorStorage(int addr);
    private static synchronized native int readVendorStorage2(int addr, byte[] value);
    private static synchronized native int writeVendorStorage(String value,int length, int addr);

    /**
     * Read up to 512 bytes from the specified address
     * @param addr
     * segment address
     * @return
     * data read, or null if nothing was read
     */
    public static synchronized String read_VendorStorage(int addr) {
        // Reads into a fixed 512-byte buffer and decodes only the first len bytes with the
        // platform default charset; a result of 0 or less gives null, so an empty record and a
        // failed read look the same.
        byte[] pack = new byte[512];

        int len = readVendorStorage2(addr, pack);

        if (len > 0) {
            byte[] bytes = Arrays.copyOfRange(pack, 0, len);

            return new String(bytes);
        } else {
            return null;
        }
    }

    /**
     * Write data to the specified address, each receiving up to 512 bytes
     * @param value
     * data of writing
     * @param addr
     * segment address
     * @return
     * -1: value is null or longer than 512 bytes
     */
    public static synchronized int write_VendorStorage(String value, int addr) {
        // The 512 limit counts encoded bytes in the default charset, not characters, and that same
        // byte count is passed as the length, so multi-byte characters count several times toward
        // the limit.
        if ((value == null) || (value.getBytes().length > 512)) {
            return -1;
        }

        return writeVendorStorage(value, value.getBytes().length, addr);
    }

    /**
     * Forwards to the native setEMC.
     */
    public static synchronized int setBell(int on) {
        return setEMC(on);
    }

    /**
     * On the FaceUtil model this reads the proximity input directly, where any non-zero state
     * means 1; other models ask getPriximitySensorStatus for sensor 0.
     */
    public static synchronized int getPriximitySensorStatus() {
        return "TPS970".equals(internalModel) ? (FaceUtil.ExtInputGetState("SenProximity") != 0 ? 1 : 0) : getPriximitySensorStatus(0);
    }

    /**
     * Plain alias of getPriximitySensorStatus(int).
     */
    public static synchronized int getPriximitySensorStatus400b(int SWtyep) {
        return getPriximitySensorStatus(SWtyep);
    }

    public static synchronized int getPriximitySensorStatus(int SWtyep) {
        // When ro.share.wg.doorkey.model is "1", sensors are read only while
        // persist.share.wg.enable is exactly "0"; otherwise -1 is returned, for example after
        // switchInputType has set it to "1" or "2".
        if (Utils.getProperty("ro.share.wg.doorkey.model", "").equals("1") &&
                !Utils.getProperty("persist.share.wg.enable", "").equals("0")) {
            return -1;
        }
        // Devices on the matched platform, the model with swapped inputs, and devices with the
        // doorkey property go to the else branch and TPS967MDoor after index remapping; all others
        // are handled case by case inside this branch.
        if(!"rk356x".equalsIgnoreCase(Utils.getProperty("ro.board.platform", "")) &&
                !"F8".equals(internalModel) &&
                !Utils.getProperty("ro.share.wg.doorkey.model", "").equals("1")) {

            // Indexes 2 and 3 get special readers on one model, or on one platform for those
            // indexes only. There, three models read the door files through getStatus985 with 2
            // and 3 crossed and the value inverted, so "0" from door_open answers 1 for index 2;
            // other models use the lock and key helpers. Other indexes on that model fall through
            // to the checks below.
            if("F10".equals(internalModel) || ("rk3399".equalsIgnoreCase(Utils.getProperty("ro.board.platform", "")) &&
                    !"F8".equals(internalModel) && (SWtyep == 2 || SWtyep == 3))){
                if ("F2".equals(internalModel) || "F2A".equals(internalModel) || "D104".equals(internalModel)) {
                    if (SWtyep == 2) {
                        return "0".equals(getStatus985(3)) ? 1 : 0;
                    } else if (SWtyep == 3) {
                        return "0".equals(getStatus985(2)) ? 1 : 0;
                    }
                } else {
                    if (SWtyep == 2) {
                        return checkPhysicalStatus();
                    } else if (SWtyep == 3) {
                        return checkKeyInpuStatus();
                    }
                }
            }

            // On the FaceUtil model indexes 0, 1, 4 and 5 read named inputs; the hall input at
            // index 1 is inverted, giving 1 when its state is 0. Other indexes return -1.
            if("TPS970".equals(internalModel)) {

                if (SWtyep == 0) {
                    return FaceUtil.ExtInputGetState("SenProximity") != 0 ? 1 : 0;
                } else if(SWtyep == 1) {
                    return FaceUtil.ExtInputGetState("SenHall") == 0 ? 1 : 0;
                } else if(SWtyep == 4) {
                    return FaceUtil.ExtInputGetState("SenLight") != 0 ? 1 : 0;
                } else if(SWtyep == 5) {
                    return FaceUtil.ExtInputGetState("SenStand") != 0 ? 1 : 0;
                } else {
                    return -1;
                }

            }else if("TPS985".equals(internalModel)) {
                // On this model index 1 reads door_open inverted, while 6, 7 and 8 read the first
                // GPIO, door_status and the second GPIO as they are, returning -1 for any text
                // other than "0" or "1". Other indexes return -1.
                if (SWtyep == 1) {
                    return "0".equals(getStatus985(3)) ? 1 : 0;
                }

                if(SWtyep == 6) {

                    String tmpSenProximity = getStatus985(1);
                    if ("1".equals(tmpSenProximity)) {
                        return 1;
                    } else if ("0".equals(tmpSenProximity)) {
                        return 0;
                    } else {
                        return -1;
                    }

                } else if(SWtyep == 7) {
                    String tmpSenHall = getStatus985(2);
                    if ("1".equals(tmpSenHall)) {
                        return 1;
                    } else if ("0".equals(tmpSenHall)) {
                        return 0;
                    } else {
                        return -1;
                    }

                } else if(SWtyep == 8) {
                    String tmpSenLight = getStatus985(4);
                    if ("1".equals(tmpSenLight)) {
                        return 1;
                    } else if ("0".equals(tmpSenLight)) {
                        return 0;
                    } else {
                        return -1;
                    }
                }  else {
                    return -1;
                }

            } else {

                // Every remaining model passes the index unchanged to the native reader.
                return getPriximitySensorStatusJNI(SWtyep);
            }

        } else {
            // The model with swapped inputs exchanges indexes 2 and 3. With the doorkey property,
            // 2 and 3 become 100 and 101 on Android 8.0 or later and 102 and 103 below it; all
            // other indexes reach TPS967MDoor unchanged.
            if("F8".equals(internalModel)) {
                if (SWtyep == 2) {
                    SWtyep = 3;
                } else if (SWtyep == 3) {
                    SWtyep = 2;
                }
            } else if(Utils.getProperty("ro.share.wg.doorkey.model", "").equals("1") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //Android 8.0及以上
                if (SWtyep == 2) {
                    SWtyep = 100;
                } else if (SWtyep == 3) {
                    SWtyep = 101;
                }
            } else if(Utils.getProperty("ro.share.wg.doorkey.model", "").equals("1") && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                //Android 8.0以下
                if (SWtyep == 2) {
                    SWtyep = 102;
                } else if (SWtyep == 3) {
                    SWtyep = 103;
                }
            }
            return TPS967MDoor(SWtyep);

        }
    }

    /**
     * Exports GPIO 144, the same number as GPIO2, sets it as output, and writes 1 when select is 1
     * and 0 for any other value. No command result is checked and nothing is returned, so the
     * caller cannot see a failure.
     */
    public static synchronized void microwavePowerControl(int select)  {
        int gpio_value = 144;
        ShellUtils.execCommand("echo " + gpio_value + " > /sys/class/gpio/export", true);
        ShellUtils.execCommand("echo out" + " > /sys/class/gpio/gpio" + gpio_value + "/direction", true);
        if(select == 1){
            ShellUtils.execCommand("echo 1" + " > /sys/class/gpio/gpio" + gpio_value + "/value", true);
        } else {
            ShellUtils.execCommand("echo 0" + " > /sys/class/gpio/gpio" + gpio_value + "/value", true);
        }
    }

    /**
     * F2 reads the status value of selected door sensor
     * @param SWtyep
     * @return
     */
    public static synchronized String getStatus985(int SWtyep) {
        // Indexes 1 and 4 export a GPIO, set it as input and read its value through the shell; 2
        // and 3 read the door_status and door_open files directly; any other index returns null.
        // The returned text is whatever the read produced, or null if it failed.
        BufferedReader bufferedReader = null;
        FileReader fr = null;
        String status = null;
        if (SWtyep == 1) {

            ShellUtils.execCommand("echo 153 > /sys/class/gpio/export", true);
            ShellUtils.execCommand("echo in > /sys/class/gpio/gpio153/direction", true);
            status = ShellUtils.execCommand("cat /sys/class/gpio/gpio153/value", true).successMsg;
            return status;

        } else if (SWtyep == 2 || SWtyep == 3) {

            try {
                if (SWtyep == 2) {
                    fr = new FileReader("sys/class/telpoio/door_status");
                } else if (SWtyep == 3) {
                    fr = new FileReader("sys/class/telpoio/door_open");
                }
                bufferedReader = new BufferedReader(fr);
                status = bufferedReader.readLine();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                        bufferedReader = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fr != null) {
                    try {
                        fr.close();
                        fr = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return status;

        } else if (SWtyep == 4) {

            ShellUtils.execCommand("echo 84 > /sys/class/gpio/export", true);
            ShellUtils.execCommand("echo in > /sys/class/gpio/gpio84/direction", true);
            status = ShellUtils.execCommand("cat /sys/class/gpio/gpio84/value", true).successMsg;
            return status;
        }
        return null;
    }

    /**
     * Reads the enable file of hall sensor 1 or 2 through the shell and returns its text; other
     * indexes return null. The polling thread does not use this; it reads hall inputs through
     * getPriximitySensorStatus(9) and (10).
     */
    public static synchronized String getHallStatus(int SWtyep) {
        if (SWtyep == 1) {
            String status = ShellUtils.execCommand("cat /sys/class/gpio-ctrl/hall_status/enable", true).successMsg;
            return status;

        } else if (SWtyep == 2) {

            String status = ShellUtils.execCommand("cat /sys/class/gpio-ctrl/hall2_status/enable", true).successMsg;
            return status;
        }
        return null;
    }


    /** Console LED screen */
    ///////////////////
    public static synchronized int controlLedBright(int SWtyep, int lightness){
        // One group of models sends the brightness as decimal text to the character native call;
        // one model packs it into an 8-byte frame of channel/value pairs for channels 0 to 3 for
        // T20colorLed. Both reject values outside 0 to 255 with -1, while other models pass SWtyep
        // and lightness unchecked to the int native call. For example lightness 128 on the frame
        // path gives {0,128,1,128,2,128,3,128}, with 128 stored as byte -128.
        if("TPS652".equals(internalModel) ||
                "V10".equals(internalModel) ||
                "V405".equals(internalModel) ||
                "V502".equals(internalModel)) {
            if(lightness >=0 && lightness <=255){
                String lightnessString = lightness + "";
                return controlLedBrightChar(SWtyep, lightnessString, lightnessString.length());
            } else {
                return -1;
            }
        } else if("F8B".equals(internalModel)) {
            if(lightness >=0 && lightness <=255) {
                byte[] p = new byte[8];
                p[0] = 0;
                p[1] = (byte)lightness;
                p[2] = 1;
                p[3] = (byte)lightness;
                p[4] = 2;
                p[5] = (byte)lightness;
                p[6] = 3;
                p[7] = (byte)lightness;

                return T20colorLed(p, p.length);
            } else {
                return -1;
            }
        } else {
            return controlLedBrightInt(SWtyep, lightness);
        }
    }

    /**
     * Adds 100 to SWtyep before the character native call, so 2 becomes 102, and applies the same
     * 0 to 255 check as controlLedBright.
     */
    public static synchronized int controlSpecialLedBright(int SWtyep, int lightness){
        SWtyep+= 100;

        if(lightness >=0 && lightness <=255){
            String lightnessString = lightness + "";

            return controlLedBrightChar(SWtyep, lightnessString, lightnessString.length());
        } else {
            return -1;
        }
    }

    private static synchronized native int controlLedBrightInt(int SWtyep, int lightness);
    private static synchronized native int controlLedBrightChar(int SWtyep, String lightness, int length);

    /**
     * The long overload goes straight to the native long call with no model or range check.
     */
    public static synchronized int controlLedBright(int SWtyep, long lightness) {
        return controlLedBrightLong(SWtyep, lightness);
    }

    public static synchronized void controlLedBrightRUN() {
        // Sets three system properties in one ShellUtils call; no result is returned, so the
        // caller cannot see a failure.
        String cmdRun[] = {"setprop persist.start.value 2", "setprop persist.start.aw200036 1", "setprop zenridex.start.telposervice 1"};
        ShellUtils.execCommand(cmdRun, false);
    }
    public static synchronized void controlLedBrightCLOSE() {
        // Clears the start property, waits 100 ms, then calls controlLedBright(4, 1).
        String cmdBlackScreen = "setprop persist.start.aw200036 0";
        ShellUtils.execCommand(cmdBlackScreen, false);

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Both arguments are int literals, so this resolves to the int overload, not the long one.
        controlLedBright(4, 1);
    }

    private static synchronized native int controlLedBrightLong(int SWtyep, long lightness);

    /////////////////////////
    /** 调整电TPS680Q屏 */
    /////////
    public static synchronized int TPS680QsetDisplay(int num){
        // Stores num in persist.same.display, then switches power off and on again with
        // TPS680QtpPwr 0 and 1; only the power-on result is returned.
        Utils.setProperty("persist.same.display", num + "");
        TPS680QtpPwr(0);
        return TPS680QtpPwr(1) ;
    }

    public static native int TPS680QtpPwr(int num);

    public static synchronized native int setLanPower(int num);
    public static synchronized native int setEMC(int num);
    public static synchronized native int setOTGPower(int num);
    public static synchronized native int setSimPowerKey(int num);
    public static synchronized native int setSimRest(int num);
    public static synchronized native int setSimPower(int num);
    public static synchronized native int setUsbPsamPower(int num);
    public static synchronized native int setMoneyBoxPower(int num);
    public static synchronized native int setIdcardPower(int num);
    public static synchronized native int setMsrPower(int num);
    public static synchronized native int setFlushLedPower(int num);
    public static synchronized native int setLedPowerJNI(int num);
    public static synchronized native int setLedBright(int num);
    public static native int TPM315ioControl(int num,int type);
    public static synchronized native int getMsrPower2();
    public static native int T20colorLed(byte[] p, int len);
    public static synchronized native int resetBT();
    public static synchronized native int rgatest(byte[] in, byte[] out);
    public static native int onTimeBoot(int hour1, int minute1, int second1, int year1, int month1, int day1, int hour2, int minute2, int second2);
    public static synchronized native int readi2c(byte[] buf);

    public static synchronized native int getBellStatus();

    public static synchronized native int resetCameraIPC(int mode);

    /** ライトセンサ関連 */
    /////////////////////////
    private static synchronized native int lightSensorControlJNI(int flag);

    /**
     * Thin wrapper that returns the native result unchanged.
     */
    public static synchronized int lightSensorControl(int flag) {
        int res = lightSensorControlJNI(flag);
        return res;
    }
    /////////////////////////

    public static synchronized native int zhangfpupdateback(int statue);
    public static synchronized native int zhangfpupdatefront(int statue);
    public static native int getCorrection(int mode, int num);
    public static native int setCorrection(int mode, int num, int min, int max);

    /******************************************************************************************/
    private static synchronized native int F225LedControl(int port, int flag);

    public static synchronized native int jiahuiControlLed(int port, int level);

    /**
     * 读取条码/二维码
     *
     * @param timeout
     * read timeout passed to the decoder
     *
     * @return
     * decoded text
     * @throws Exception
     * "Read Timeout" when the decoder times out, "Read Error" on other failures
     */
    public static synchronized String barcode_scaner(int timeout) throws Exception {
        byte[] bs = new byte[2048];
        // Being static synchronized, this holds the class lock for the whole decoder wait, so
        // every other synchronized hardware call in this class waits until the decoder returns.
        int n = decodeRead(timeout, bs);
        if (n < 0) {
            // timeout
            if (n == -2) {
                throw new Exception("Read Timeout");
            }
            // other
            else {
                throw new Exception("Read Error");
            }
        } else {
            // Decodes exactly n bytes of the 2048-byte buffer as UTF-8, so a result of 0 gives an
            // empty string, not an exception.
            return new String(bs, 0, n, "UTF-8");
        }
    }

    private static synchronized native int readC101temJni();
    /**
     * A native -1 comes back as -1.0; any other raw value is multiplied by 0.0625, so 400 gives
     * 25.0, while a raw -16 also gives -1.0.
     */
    public static synchronized float readC101tem(){
        int tem = readC101temJni();
        Log.d("tagg", "tem=" + tem);
        if (tem != -1) {
            return  tem*0.0625f;
        }
        return  -1;
    }

    /* bitCounts 1-128, interval 1-500, timeout 1-5000; the signal must be a binary string */
    public static synchronized int sendSpecialWG(String cardNumBin, int bitCounts, int timeout) {
        // Returns -2 for null or when any check fails: "10a1" fails isBin and "" fails the length
        // check. On success specialWG receives the string and its length followed by the two
        // numeric arguments.
        if (cardNumBin == null) {
            return -2;
        }
        int length = cardNumBin.length();
        if (length <= 128 && length >= 1 && bitCounts <= 500 && bitCounts >= 1
                && timeout <= 5000 && timeout >= 1 && isBin(cardNumBin)) {
            return specialWG(cardNumBin, length, bitCounts, timeout);
        }
        return -2;
    }

    /**
     * True only if every character is '0' or '1'; an empty string gives true, so the length check
     * in sendSpecialWG is what rejects it.
     */
    private static boolean isBin(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) != '1' && value.charAt(i) != '0') {
                return false;
            }
        }
        return true;
    }

    private static native int decodeRead(int timeout_s, byte[] outbuffer);


    /** 红外灯控制 */
    ///////////////////////////
    private static synchronized native int setIRLedJNI(int value);
    public static synchronized int setIRLed(int value) {
        return setIRLedJNI(value);
    }

    /** 背光设置 */
    ///////////////////////////
    @Deprecated
    private static synchronized native int setBackLightJNI(int type, String value, int length);

    /**
     * Accepts 0 to 255 and sends it as decimal text, returning -1 otherwise; native type 1 serves
     * the same model and platform set for which getBackLight reads type 1.
     */
    public static synchronized int setBackLight(int percent) {
        if (percent >= 0 && percent <= 255) {
            String value = percent + "";

            if ("TPS980P".equals(internalModel) ||
                    "TPS985".equals(internalModel) ||
                    "rk3399".equalsIgnoreCase(Utils.getProperty("ro.board.platform", ""))) {
                return setBackLightJNI(1, value, value.length());
            } else {
                return setBackLightJNI(0, value, value.length());
            }
        }
        return -1;
    }

    @Deprecated
    private static synchronized native int getBackLightJNI(int type);

    public static synchronized int getBackLight() {
        if("TPS980P".equals(internalModel) || "TPS985".equals(internalModel) || "rk3399".equalsIgnoreCase(Utils.getProperty("ro.board.platform", ""))) {
            return getBackLightJNI(1);
        } else {
            return getBackLightJNI(0);
        }
    }

    /** IR light adjustment over the serial port */
    ///////////////////////////
    public void startAdjustIR(AdjustIrCallback callback, int startDelay) {
        // Chooses the adjustment serial port by model: /dev/ttyS0 by default, /dev/ttyS4 on one
        // model and /dev/ttyHSL2 on another, then calls the port overload.
        String port = "/dev/ttyS0";
        if ("TPS455".equals(internalModel)) {
            port = "/dev/ttyS4";
        } else if (!"TPS980P".equals(internalModel) && "TPS950".equals(internalModel)) {
            port = "/dev/ttyHSL2";
        }
        startAdjustIR(port, callback, startDelay);
    }

    /**
     * Each resource is created only when missing, so a second start while running reuses the open
     * port even when another port is named, and keeps the first callback; stopAdjustIR must run
     * before a new port or callback can take effect.
     */
    public void startAdjustIR(String port, AdjustIrCallback callback, final int startDelay) {
        try {
            if (this.callback == null) {
                this.callback = callback;
            }
            if (serial == null) {
                // The port opens at 115200 baud.
                serial = new Serial(port, 115200, 0);
            }
            if (mOutputStream == null) {
                mOutputStream = serial.getOutputStream();
            }
            if (mInputStream == null) {
                mInputStream = serial.getInputStream();
            }
            if (readThread == null) {
                readThread = new ReadThread();
                readThread.start();
            }
            // A negative startDelay opens the port and starts the reader without sending the start
            // command; zero or more sends it once on a new thread after sleeping that many
            // milliseconds.
            if (startDelay >= 0) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(startDelay);
                            // mOutputStream is read when the thread wakes, so if stopAdjustIR runs
                            // during the delay the write throws and the exception is only logged.
                            mOutputStream.write(Utils.toBytes("53353541"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the callback first so no replies reach the caller during shutdown, then interrupts
     * the reader, drops the input stream and closes the output stream and port; all fields end
     * null, so startAdjustIR opens everything again.
     */
    public void stopAdjustIR() {
        try {
            callback = null;
            if (readThread != null) {
                readThread.interrupt();
                readThread = null;
            }
            mInputStream = null;
            if (mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }
            if (serial != null) {
                serial.close();
                serial = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True if any byte is 0; null and empty arrays give false.
     */
    private boolean isContainZero(byte[] data) {
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                if (data[i] == 0) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    // Each reply frame is 14 hex characters starting with "53"
    private void checkResult(String hex) {
        // Finds the first "53" in the hex text, takes 14 characters from there and fires the
        // callback matching that frame; unknown frames are skipped. A frame needs at least 14
        // characters from its start, otherwise the loop stops and the text waits for more data.
        // For example "0053FF4FFF4BFF41" finds "53" at 2, matches the success frame and leaves the
        // buffer empty.
        if (hex == null) {
            return;
        }
        while (hex.contains("53")) {
            int start = hex.indexOf("53");
            if (start + 13 >= hex.length()) {
                break;
            }
            int end = start + 14;
            String frame = hex.substring(start, end);
            if ("53FF36FF36FF41".equals(frame)) {
                Log.d("tagg", "adjusting ...");
                // Each branch copies the callback field into a local before the null check, so
                // stopAdjustIR clearing the field on another thread cannot turn the call into a
                // null call.
                AdjustIrCallback callback = this.callback;
                if (callback != null) {
                    callback.adjusting();
                }
            } else if ("53FF4FFF4BFF41".equals(frame)) {
                Log.d("tagg", "adjust success ...");
                AdjustIrCallback callback = this.callback;
                if (callback != null) {
                    callback.adjustSuccess();
                }
            } else if ("53FF4EFF4FFF41".equals(frame)) {
                Log.d("tagg", "adjust failed ...");
                AdjustIrCallback callback = this.callback;
                if (callback != null) {
                    callback.adjustFail();
                }
            }
            // Replacing the buffer with the text after the frame keeps adjustIRBuffer equal to the
            // unparsed data; anything before the consumed frame is discarded.
            adjustIRBuffer.setLength(0);
            hex = hex.substring(end, hex.length());
            adjustIRBuffer.append(hex);
        }
    }

    private static synchronized native int setLedLightJNI(int type, String value, int length);

    //////////////////

    private static synchronized native int setColorLedJNI(int on, int led);

    public static synchronized native int TPS988SetColorLedPower(int type, int on);

    private static synchronized native int setColorLedPowerCharJNI(int on, int mode);

    // 发送韦根协议
    public static synchronized native int setWGD0(int time_us);
    public static synchronized native int setWGD1(int time_us);

	private static synchronized native int getPriximitySensorStatusJNI(int SWupdown);

    public static int checkInputStatus() {
        return -1;
    }

    private static synchronized native int specialWG(String cardNumBin, int bitCounts, int timeout, int timeInfo);
    private static synchronized native int controlF10Led(int port);
    ///////////////////////////////////////////////

    private static synchronized native int TPS967MInterface(int mode, String time_array, int len, int delayTime);

    private static synchronized native int colorLedControlJNI(int mode, int color, int time);
    private static synchronized native int laserLedControlJNI(int mode, int color, int time);

    private static synchronized native int signalledControlJNI(int mode, int color, int time);

    public static synchronized native int TPS967MDoor(int statue);
    private static synchronized native int powerledControlJNI(int mode, int color, int time);

    private static synchronized native int fillLedControlJNI(int mode, int color, int time);

    /**
     * Inverted: on 1 writes "0" and any other value writes "1" on channel 1 of F206Interface;
     * F206_warn_led and F206_net_power follow the same inversion on channels 2 and 6.
     */
    public static synchronized int F206_runtime_led(int on) {
        String value = "1";
        if (on == 1) {
            value = "0";
        }
        return F206Interface(1, value, 1);
    }

    public static synchronized int F206_warn_led(int on) {
        String value = "1";
        if (on == 1) {
            value = "0";
        }
        return F206Interface(2, value, 1);
    }

    public static synchronized int F206_net_power(int on) {
        String value = "1";
        if (on == 1) {
            value = "0";
        }
        return F206Interface(6, value, 1);
    }

    /**
     * Not inverted, unlike the other F206 helpers: on 1 sends "255" with length 3 and any other
     * value sends "0" with length 1, and led is passed as the channel.
     */
    public static synchronized int F206_commute_led(int led, int on) {
        String value = "255";
        if (on != 1) {
            value = "0";
        }

        return F206Interface(led, value, value.length());
    }

    private static synchronized native int F206Interface(int led, String value, int len);

    /** 控制GPIO(new)
     * @param gpioNumber
     * 1-4, mapped to {@link #GPIO1}, {@link #GPIO2}, {@link #GPIO3}, {@link #GPIO4}
     * @param direction
     * input: {@link #GPIO_STATUS_INPUT}
     * output: {@link #GPIO_STATUS_OUTPUT}
     *
     * @return
     * 0: set GPIO success
     * other: set GPIO fail
     */
    public static synchronized int setGPIOControl(int gpioNumber, int direction) {
        // Acts only on one model and returns -1 elsewhere. gpioNumber 1 to 4 maps to the sysfs
        // numbers and any other value is used as a raw sysfs number, so 41 and 1 address the same
        // pin. Every direction other than GPIO_STATUS_INPUT writes "out". Returns 0 only when the
        // shell command reports 0; nothing here exports the pin.
        int success = -1;
        if("TPS980P".equals(internalModel)) {
            int mainDirection = gpioNumber;

            if(gpioNumber == 1) {

                mainDirection = GPIO1;

            } else if(gpioNumber == 2) {

                mainDirection = GPIO2;

            } else if(gpioNumber == 3) {

                mainDirection = GPIO3;

            } else if(gpioNumber == 4) {

                mainDirection = GPIO4;
            }

            String direction_str = direction == GPIO_STATUS_INPUT ? "in" : "out";

            ShellUtils.CommandResult result = ShellUtils.execCommand("echo " + direction_str + " > /sys/class/gpio/gpio" + mainDirection + "/direction", true);

            if(result.result == 0) {
                success = 0;
            }
        }

        return success;
    }


    /** 获取GPIO状态(new)
     * @param gpioNumber
     * 1-4, mapped to {@link #GPIO1}, {@link #GPIO2}, {@link #GPIO3}, {@link #GPIO4}
     *
     * @return
     * int[0] direction: {@link #GPIO_STATUS_INPUT} or {@link #GPIO_STATUS_OUTPUT}
     * int[1] level
     * int[0] == -1 || int[1] == -1: read fail
     */
    public static synchronized int[] getGPIOStatus(int gpioNumber) {
        // Both entries start at -1 and each is filled only when its shell read returns text; the
        // direction counts as input only for text exactly "in", and any other text counts as
        // output. Other models get {-1, -1}.
        int[] value = {-1, -1};

        if("TPS980P".equals(internalModel)) {

            int mainDirection = gpioNumber;
            if (gpioNumber == 1) {

                mainDirection = GPIO1;

            } else if (gpioNumber == 2) {

                mainDirection = GPIO2;

            } else if (gpioNumber == 3) {

                mainDirection = GPIO3;

            } else if (gpioNumber == 4) {

                mainDirection = GPIO4;
            }

            ShellUtils.CommandResult direction_result = ShellUtils.execCommand("cat /sys/class/gpio/gpio" + mainDirection + "/direction", true);

            if (direction_result.successMsg != null) {

                value[0] = direction_result.successMsg.equals("in") ? GPIO_STATUS_INPUT : GPIO_STATUS_OUTPUT;
            }

            ShellUtils.CommandResult value_result = ShellUtils.execCommand("cat /sys/class/gpio/gpio" + mainDirection + "/value", true);

            if (value_result.successMsg != null) {

                value[1] = Integer.valueOf(value_result.successMsg);
            }
        }
        return value;
    }


    /** 设置GPIO高低电平(new)
     * @param gpioNumber
     * 1-4, mapped to {@link #GPIO1}, {@link #GPIO2}, {@link #GPIO3}, {@link #GPIO4}
     * @param level
     * low: {@link #GPIO_STATUS_LOW_LEVEL}
     * high: {@link #GPIO_STATUS_HIGH_LEVEL}
     *
     * @return
     * 0: set success
     * other: set fail
     */
    public static synchronized int setGPIOLevel(int gpioNumber, int level){
        // level is written as given, with no check that it is 0 or 1; the same model restriction
        // and pin mapping as setGPIOControl apply.
        int success = -1;
        if("TPS980P".equals(internalModel)) {
            int mainDirection = gpioNumber;

            if (gpioNumber == 1) {

                mainDirection = GPIO1;

            } else if (gpioNumber == 2) {

                mainDirection = GPIO2;

            } else if (gpioNumber == 3) {

                mainDirection = GPIO3;

            } else if (gpioNumber == 4) {

                mainDirection = GPIO4;
            }

            ShellUtils.CommandResult result = ShellUtils.execCommand("echo " + level + " > /sys/class/gpio/gpio" + mainDirection + "/value", true);

            if(result.result == 0) {

                success = 0;
            }
        }

        return success;
    }


    /** 设置LED灯
     * @param mainType
     * 100201-100204: fill lights
     * 100303-100304: laser lights
     * 100101-100113: color lights
     * 100401: power light
     * 100411: signal light
     * @param minisubType
     * color / sub type
     * @param value
     * 0-255
     *
     * @return
     * -1: unsupported or invalid value
     */
    public static synchronized int setColorLed(int mainType, int minisubType, int value) {
        // persist.ledcontrol.type changes routing: any non-empty value sends fill lights to
        // fillLedControlJNI, "1" sends colour lights to colorLedControlJNI, and "2" puts colour
        // lights on the controlLedBright path. value must be 0 to 255 for every type; mainType
        // ranges are tested in order and anything outside them returns -1.
        String V502_renegade = Utils.getProperty("persist.ledcontrol.type", "");

        if(value < 0 || value > 255) {

            return -1;
        }

        if(mainType >= 100201 && mainType <= 100204) {

            if(!V502_renegade.isEmpty()) {

                return fillLedControlJNI(1, minisubType, value);

            } else if ("F10B".equals(internalModel) ||
                    "F10".equals(internalModel) ||
                    "F2B".equals(internalModel) ||
                    "F2".equals(internalModel) ||
                    "K8".equals(internalModel)) {

                // minisubType is remapped before controlLedBright: 1 to 3, 2 to 0, 3 to 1, 4 to 2,
                // 6 to 5, and any other value unchanged, so 5 stays 5. The colour-light branch
                // below uses the same table.
                int color = 2;
                if(minisubType == 1) {
                    color = 3;
                } else if(minisubType == 2) {
                    color = 0;
                } else if(minisubType == 3) {
                    color = 1;
                } else if(minisubType == 4) {
                    color = 2;
                } else if(minisubType == 6) {
                    color = 5;
                } else {
                    color = minisubType;
                }

                return controlLedBright(color, value);

            } else if ("C50".equals(internalModel)) {

                // This model ignores minisubType and always uses fill type 1.
                int type = 1;

                return fillLedControlJNI(1, type, value);
            } else if ("C50H".equals(internalModel)) {
                // Only on or off: any value above 0 sends "on". mainType 100201 and 100202 map to
                // native types 3 and 4, while 100203 and 100204 pass 100201 as the type.
                String cmd = "off";
                if (value > 0) {
                    cmd = "on";
                }
                int mType = 100201;
                if (mainType == 100201) {
                    mType = 3;
                } else if (mainType == 100202) {
                    mType = 4;
                }
                return setLedLightJNI(mType, cmd, cmd.length());
            } else {

                // Other models drop mainType and minisubType and set the general light level with
                // value.
                return setLedLight(value);
            }
        } else if (mainType >= 100303 && mainType <= 100304) {

            // Laser types call the native with mode 1, the subtype and the value, for every model.
            return laserLedControlJNI(1, minisubType, value);

        } else if (mainType >= 100101 && mainType <= 100113) {

            if(V502_renegade.equals("1")) {

                // Maps mainType 100101 to 100113 onto 1 to 13, that is mainType minus 100100.
                int type = mainType;
                if(mainType == 100101) {
                    type = 1;
                } else if(mainType == 100102) {
                    type = 2;
                } else if (mainType == 100103) {
                    type = 3;
                } else if (mainType == 100104) {
                    type = 4;
                } else if (mainType == 100105) {
                    type = 5;
                } else if (mainType == 100106) {
                    type = 6;
                } else if (mainType == 100107) {
                    type = 7;
                } else if (mainType == 100108) {
                    type = 8;
                } else if (mainType == 100109) {
                    type = 9;
                } else if (mainType == 100110) {
                    type = 10;
                } else if (mainType == 100111) {
                    type = 11;
                } else if (mainType == 100112) {
                    type = 12;
                } else if (mainType == 100113) {
                    type = 13;
                }

                return colorLedControlJNI(type, minisubType, value);
            } else if ("T20".equals(internalModel) ||
                    "T20P".equals(internalModel)) {
                byte p[] = null;
                // Each colour light uses three consecutive channels starting at (mainType -
                // 100101) * 3, so 100102 uses channels 3, 4 and 5. minisubType 2, 3 and 4 set one
                // channel, 5 sets the first two and 1 sets all three, each as a channel/value byte
                // pair; any other subtype returns -1.
                int start = (mainType - 100101) * 3;
                int n = start + 0;
                int g = start + 1;
                int b = start + 2;

                if(minisubType == 2) {
                    p = new byte[2];
                    p[0] = (byte)n;
                    p[1] = (byte)value;
                } else if(minisubType == 3) {
                    p = new byte[2];
                    p[0] = (byte)g;
                    p[1] = (byte)value;
                } else if(minisubType == 4) {
                    p = new byte[2];
                    p[0] = (byte)b;
                    p[1] = (byte)value;
                } else if(minisubType == 5) {
                    p = new byte[4];
                    p[0] = (byte)n;
                    p[1] = (byte)value;

                    p[2] = (byte)g;
                    p[3] = p[1];
                } else if(minisubType == 1) {
                    p = new byte[6];
                    p[0] = (byte)n;
                    p[1] = (byte)value;

                    p[2] = (byte)g;
                    p[3] = p[1];

                    p[4] = (byte)b;
                    p[5] = p[1];
                } else {
                    return -1;
                }

                return T20colorLed(p, p.length);
            } else if ("TPS652".equals(internalModel) ||
                    "V10".equals(internalModel) ||
                    "V405".equals(internalModel) ||
                    "D104".equals(internalModel) ||
                    "F10B".equals(internalModel) ||
                    "F2B".equals(internalModel) ||
                    V502_renegade.equals("2")) {

                int color = 2;
                if(minisubType == 1) {
                    color = 3;
                } else if(minisubType == 2) {
                    color = 0;
                } else if(minisubType == 3) {
                    color = 1;
                } else if(minisubType == 4) {
                    color = 2;
                } else if(minisubType == 6) {
                    color = 5;
                } else {
                    color = minisubType;
                }

                return controlLedBright(color, value);
            } else if ("C10PLUS".equals(internalModel) ||
                    "C10T".equals(internalModel) ||
                    "C10Y".equals(internalModel)) {
                // Only on or off: any value above 0 becomes 1, and minisubType 5, 4 and 2 pick
                // channels 1, 2 and 3; other subtypes return -1.
                if (value > 0) {
                    value = 1;
                }
                if (minisubType == 5) {
                    return TPS988SetColorLedPower(1, value);
                } else if (minisubType == 4) {
                    return TPS988SetColorLedPower(2, value);
                }else if (minisubType == 2) {
                    return TPS988SetColorLedPower(3, value);
                }
                return -1;
            } else {

                // Falls back to the two-argument setColorLed with value as power, so any value
                // above 0 means on, and minisubType as the led number.
                return setColorLed(value, minisubType);
            }
        } else if (mainType == 100401) {

            // Power and signal lights call their natives with mode 1 and no check beyond the 0 to
            // 255 value test.
            return powerledControlJNI(1, minisubType, value);

        } else if (mainType == 100411) {

            return signalledControlJNI(1, minisubType, value);

        }
        return -1;
    }

    /**
     * Called by checkResult on the ReadThread, not on the main thread, once per matching reply
     * frame.
     */
    public interface AdjustIrCallback {
        void adjustFail();

        void adjustSuccess();

        void adjusting();
    }

    /**
     * Receives raw Wiegand bytes from InputReceiver, or the bytes of the received string on the
     * reader model.
     */
    @Deprecated
    public interface WiegandInputListener {
        void wiegandInput(byte[] data);
    }

    /**
     * Inner, non-static class so it can reach the listener fields of the PosUtil that registered
     * it; registered without a handler, so onReceive runs on the main thread.
     */
    public class InputReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("tagg", "InputReceiver > receive[" + action + "]");
            if ("com.android.action.WIEGANDINPUT".equals(action)) {
                // Wiegand data goes to both listener kinds when both are set; an intent whose data
                // extra is missing is ignored.
                byte[] data = intent.getExtras().getByteArray("data");
                if (data != null) {
                    if (wiegandInputListener != null) {
                        wiegandInputListener.wiegandInput(data);
                    }
                    if (inputListener != null) {
                        inputListener.wiegandInput(data);
                    }
                }
            } else if ("android.intent.action.PHYSICAL_STATUS".equals(action)) {
                try {
                    // physical_status and input_status are handled separately, so one intent can
                    // produce both callbacks; code defaults to -1 when absent, and input is always
                    // reported with index -1.
                    if (inputListener != null && intent.hasExtra("physical_status")) {
                        int status = intent.getExtras().getInt("physical_status");
                        int code = intent.getIntExtra("code", -1);
                        inputListener.physical(code, status);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (inputListener != null && intent.hasExtra("input_status")) {
                        int status = intent.getExtras().getInt("input_status");
                        inputListener.input(-1, status);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("android.intent.action.ExtInput".equals(action)) {
                try {
                    // Fires only when both the name and state extras are present, using the
                    // name-based InputListener.input overload.
                    if (inputListener != null && intent.hasExtra("name") && intent.hasExtra("state")) {
                        String name = intent.getExtras().getString("name");
                        int state = intent.getExtras().getInt("state");
                        inputListener.input(name, state);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Checks available() on each pass rather than blocking in read, so the isInterrupted test runs
     * between reads and interrupt() from stopAdjustIR ends the loop. Each pass reads at most 64
     * bytes and appends them as hex to adjustIRBuffer before parsing.
     */
    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                try {
                    byte[] buffer = new byte[64];
                    if (mInputStream != null && mInputStream.available() > 0) {
                        // Copies only the bytes actually read; a chunk containing any zero byte is
                        // dropped whole and never reaches checkResult.
                        byte[] data = Arrays.copyOfRange(buffer, 0, mInputStream.read(buffer));
                        Log.d("tagg", "buffer[" + Utils.toHexString(data) + "]");
                        if (!isContainZero(data)) {
                            adjustIRBuffer.append(Utils.toHexString(data));
                            checkResult(adjustIRBuffer.toString());
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
