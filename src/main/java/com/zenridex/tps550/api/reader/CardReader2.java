/*
 * Drives a contact IC and PSAM card reader across many terminal models, choosing at each call
 * between three back ends: an ICCardReader for a fixed list of models, the native library behind
 * the static native methods for serial readers (reader_type 0, 1 or 2), and a USB CCID Reader
 * opened after the user grants USB permission. The usual order is open(), then iccPowerOn(), then
 * ATR and status queries, then iccPowerOff() and close(). reader_type, reader, myDev and mATR
 * carry state between these calls, and close() resets reader_type to -1. The USB open blocks its
 * caller on lock while mReceiver, running on a private HandlerThread, builds and opens the Reader
 * and wakes it. The static mSlot sets the slot for every instance, and getUsbDevice() turns that
 * slot into a device and a PSAM selection through switchPsam().
 */
package com.zenridex.tps550.api.reader;

import brisato.ccid.Reader;
import brisato.ccid.Reader4428;
import brisato.ccid.Reader4442;
import brisato.hw.HWType;
import brisato.hw.HardwareInterface;
import brisato.hw.ReaderHwException;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.zenridex.tps550.api.ZenridexException;
import com.zenridex.tps550.api.fingerprint.FingerPrint;
import com.zenridex.tps550.api.psamcard.PsamCard;
import com.zenridex.tps550.api.usb.UsbUtil;
import com.zenridex.tps550.api.util.PowerUtil;
import com.zenridex.tps550.api.util.ShellUtils;
import com.zenridex.tps550.api.util.StringUtil;
import com.zenridex.tps550.api.util.SystemUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * @Description:    IC 卡读写器
 */
public class CardReader2 {

    private static final String TAG = "ZENRIDEX_SDK";

    /**
     * Passed as the second argument to UsbUtil.getUsbDevicehub() when getUsbDevice() takes the hub
     * lookup.
     */
    public final static int CARDREADER_HUB = 1;

    /**
     * Static, so every instance reads the same slot, and it is 0 until something sets it; this
     * class only reads it. Most calls hand it to ICCardReader or the native driver, and
     * getUsbDevice() and switchPsam() turn it into a device name and a PSAM selection.
     */
    protected static int mSlot;

    /**
     * Used only on the delegated models; the Context constructor creates it for them.
     */
    protected ICCardReader mICCardReader;

    /**
     * Created only by the Context constructor for one internal model; switchPsam() uses it to
     * select one of four PSAM positions.
     */
    protected PsamCard mPsamCard;

    PsamCard psamCard;

    /**
     * Results of getICCStatus(); on the USB path the reader's status byte 0, 1 or 2 maps onto
     * these one to one, and 2 is also the absent value that the power methods test for.
     */
    public final static int SLOT_STATUS_ICC_ACTIVE = 0;
    public final static int SLOT_STATUS_ICC_INACTIVE = 1;
    public final static int SLOT_STATUS_ICC_ABSENT = 2;

    /**
     * MSC, magnetic stripe card
     */
    public static final int CARD_TYPE_MSC = 0;
    /**
     * ISO7816-4 smart card
     */
    public static final int CARD_TYPE_ISO7816 = 1;
    /**
     * SLE4442 smart card
     */
    public static final int CARD_TYPE_SLE4442 = 2;
    /**
     * SLE4428 smart card
     */
    public static final int CARD_TYPE_SLE4428 = 3;
    /**
     * AT88SC153 smart card
     */
    public static final int CARD_TYPE_AT88SC153 = 4;
    /**
     * Undefined
     */
    public static final int CARD_TYPE_UNKNOWN = -1;

    static {
        // Loads the native library only when the device is outside this list, which is the Context
        // constructor's delegated list less one internal model; the native methods below are bound
        // only where the library was loaded, and calling one without it throws
        // UnsatisfiedLinkError.
        int model = SystemUtil.getDeviceType();
        if (model != StringUtil.DeviceModelEnum.TPS900.ordinal()
                && model != StringUtil.DeviceModelEnum.TPS390P.ordinal()
                && model != StringUtil.DeviceModelEnum.TPS390L.ordinal()
                && model != StringUtil.DeviceModelEnum.TPS900MB.ordinal()
                && model != StringUtil.DeviceModelEnum.TPS320.ordinal()
                && model != StringUtil.DeviceModelEnum.TPS450CIC.ordinal()
                && !"TPS580P".equals(SystemUtil.getInternalModel())) {
            System.loadLibrary("card_reader2");
        }
    }

    /**
     * Chooses the Reader subclass built in mReceiver and is passed unchanged to open_device() and
     * icc_power_on().
     */
    protected int cardType = CARD_TYPE_ISO7816;//1: ISO7816-4 smart card 2: SLE4442 smart card 3: SLE4428 smart card 4: AT88SC153 Smart Card
    /**
     * Reset to false by both iccPowerOff overloads once the card is actually powered off.
     */
    protected boolean correct_psc_verification = false;
    /**
     * Slot given to ICCardReader.open() in place of mSlot when the internal-model test in open()
     * holds; it defaults to 0.
     */
    protected int calSlot = 0;
    /**
     * Action of the permission PendingIntent; mReceiver matches on this same string, so both must
     * stay equal.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    protected Context context;
    /**
     * USB hardware handle made fresh for each USB open; mReceiver initialises it when permission
     * is granted, and close() or a failed open() closes it.
     */
    protected HardwareInterface myDev;
    protected UsbManager usbManager;
    /**
     * The device permission was requested for; mReceiver ignores grants and detaches for any other
     * device.
     */
    protected UsbDevice usbDev;
    /**
     * Null until mReceiver opens a Reader; open() waits on lock for it to become non-null and
     * treats null after the wait as failure.
     */
    protected Reader reader = null;
    /**
     * ATR kept by the serial power-on path for getATRString(); null when the card is off or
     * power-on failed.
     */
    protected byte[] mATR = null;
    /**
     * -1 after close(); 0, 1 or 2 sends every later call to the native serial driver; 3 or 4 from
     * checkUsbReaderType() selects the USB Reader and is also passed to UsbUtil.getUsbDevice().
     */
    protected int reader_type = -1;

    /**
     * Used in place of mSlot for the device lookup and the native PSAM reset on the two internal
     * models handled through T20psamReset; -1 until set.
     */
    protected int psamSlotOver4 = -1;

    Reader4442 m4442 = null;

    private PendingIntent permissionIntent;
    /**
     * Created and quit within each USB open; handler is the delivery thread handed to
     * registerReceiver().
     */
    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * Monitor shared by open() and mReceiver: open() waits on it for up to 30 s, and the receiver
     * sets reader and calls notify() while holding it.
     */
    private Object lock = new Object();

    /**
     * Scratch tables filled by searchAllIndex() and checkPort() while parsing the kernel USB
     * listing; the nth port entry is paired with the nth vendor entry, and entries are overwritten
     * in place rather than cleared between lookups.
     */
    String[] portNum = new String[20];
    String[] productNum = new String[20];
    String[] readerNum = new String[4];

    /**
     * Registered only for the length of one USB open; it runs on handlerThread's looper, so it can
     * deliver the permission answer while open() is blocking its own thread on lock.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Broadcast Receiver");
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // The whole setup runs under the monitor so open() never sees a half-built reader,
                // and notify() below requires holding it.
                synchronized (lock) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // A missing extra defaults to false and is handled as a denial.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            //call method to set up device communication
                            if (device.equals(usbDev)) {
                                try {
                                    // If Init returns false, reader stays null; the notify() below
                                    // still runs, so open() wakes and reports failure.
                                    if (myDev.Init(usbManager, usbDev)) {
                                        try {
                                            // The two SLE memory-card types get their own Reader
                                            // subclasses; every other cardType uses the plain
                                            // Reader.
                                            if (cardType == CARD_TYPE_SLE4442) {
                                                reader = new Reader4442(myDev);
                                                Log.d("TAG", "reader = new Reader4442(myDev);\n" +
                                                        "device name:" + usbDev.getDeviceName());
                                            } else if (cardType == CARD_TYPE_SLE4428) {
                                                reader = new Reader4428(myDev);
                                            } else {
                                                reader = new Reader(myDev);
                                            }
                                            int opened = reader.open();
                                            Log.d("TAG", "reader.open:" + opened);
                                            if (opened != 0) {
                                                // A reader that did not open is dropped, so
                                                // open() reports the failure.
                                                reader = null;
                                            } else {
                                                // Byte 0x01 is the same value switchMode(1) sends;
                                                // the two memory-card readers are not switched.
                                                if (cardType != CARD_TYPE_SLE4442 && cardType != CARD_TYPE_SLE4428) {
                                                    reader.switchMode((byte) 0x01);
                                                }
                                                // Slot 0 on the reader itself; the PSAM position was
                                                // already selected by switchPsam() when
                                                // getUsbDevice() found this device.
                                                reader.setSlot((byte) 0);
                                            }
                                        } catch (Exception e) {
                                            Log.e(TAG, "Get Exception : " + e.getMessage());
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (ReaderHwException e) {
                                    e.printStackTrace();
                                }
                                // Wakes open() whether or not the reader opened; a grant for a
                                // device other than usbDev never notifies, and open() then waits
                                // out its 30 s timeout.
                                lock.notify();
                            }
                        }
                    } else {
                        Log.d(TAG, "Permission denied for device " + (device == null ? null : device.getDeviceName()));
                        // A denial also wakes open(), which finds reader null and fails.
                        lock.notify();
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                Log.d(TAG, "Device Detached");
                // Only the device opened by this object is closed; reader and myDev keep their
                // objects and are not set to null here.
                UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                /* Close reader and device */
                if (device != null) {
                    if (device.equals(usbDev)) {
                        if (reader != null) {
                            reader.close();
                        }
                        if (myDev != null) {
                            myDev.Close();
                        }
                    }
                }
            }
        }
    };

    /**
     * Leaves context and mICCardReader null, so the USB setup, checkUsbReaderType() and the
     * delegated branches all need the Context constructor instead; only the native serial path
     * runs without them.
     */
    public CardReader2() {
    }

    /**
     * Builds ICCardReader for the listed models and a PsamCard for one other internal model; every
     * other model later chooses between the native and USB paths from reader_type.
     */
    public CardReader2(Context context) {
        this.context = context;
        int model = SystemUtil.getDeviceType();
        if (model == StringUtil.DeviceModelEnum.TPS900.ordinal()
                || model == StringUtil.DeviceModelEnum.TPS390P.ordinal()
                || model == StringUtil.DeviceModelEnum.TPS390L.ordinal()
                || model == StringUtil.DeviceModelEnum.TPS900MB.ordinal()
                || model == StringUtil.DeviceModelEnum.TPS320.ordinal()
                || model == StringUtil.DeviceModelEnum.TPS450CIC.ordinal()
                || "TPS580P".equals(SystemUtil.getInternalModel())
                || "TPS388".equals(SystemUtil.getInternalModel())) {
            // The models whose calls are delegated to their own reader.
            mICCardReader = new ICCardReader(context);
        } else if ("T20B".equals(SystemUtil.getInternalModel())) {
            mPsamCard = new PsamCard();
        }
    }

    /**
     * T20 psam 复位
     */
    private void T20psamReset(int psamSlot) {
        //psam 拉低
        T20psamReset(psamSlot, 0);
        // The native call with 0 and then 1, separated by 200 ms and followed by 500 ms, forms one
        // reset pulse, so each call takes at least 700 ms.
        sleepThread(200);
        //psam 拉高
        T20psamReset(psamSlot, 1);
        sleepThread(500);
        Log.d("tagg", "T20psamReset complete");
    }

    /**
     * Open Card Reader
     *
     * @return true:open success; false:open failed
     */
    public boolean open(int mode, int m) {
        // Only the two cases in this condition forward mode and m to ICCardReader; every other
        // model, including the rest of the delegated list, returns false without touching
        // hardware.
        int model = SystemUtil.getDeviceType();
        if (model == StringUtil.DeviceModelEnum.TPS900.ordinal()
                || ("TPS388".equals(SystemUtil.getInternalModel()) && mSlot != 2)) {
            try {
                mICCardReader.open(mode, m);
                return true;
            } catch (ZenridexException e) {
                Log.e("tagg", "CardReader open(int mode,int slot) >> Exception");
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * read data
     *
     * @return
     */
    public int AT24CXX_read(int p_num, int i_addr, int i_len, byte[] p_data, int[] actual_len) {
        // Uses the same gate as open(int, int): inside it the ICCardReader result is returned, and
        // an exception or any other model gives -1.
        int model = SystemUtil.getDeviceType();
        if (model == StringUtil.DeviceModelEnum.TPS900.ordinal()
                || ("TPS388".equals(SystemUtil.getInternalModel()) && mSlot != 2)) {
            try {
                return mICCardReader.AT24CXX_read(p_num, i_addr, i_len, p_data, actual_len);
            } catch (ZenridexException e) {
                Log.e("tagg", "CardReader AT24CXX_read >> Exception");
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * write data
     *
     * @return
     */
    public int AT24CXX_write(int p_num, int i_addr, byte[] p_data, int p_len) {
        // Mirrors AT24CXX_read: p_len bytes of p_data go to ICCardReader at i_addr, and -1 comes
        // back on an exception or on any model outside the gate.
        int model = SystemUtil.getDeviceType();
        if (model == StringUtil.DeviceModelEnum.TPS900.ordinal()
                || ("TPS388".equals(SystemUtil.getInternalModel()) && mSlot != 2)) {
            try {
                return mICCardReader.AT24CXX_write(p_num, i_addr, p_data, p_len);
            } catch (ZenridexException e) {
                Log.e("tagg", "CardReader AT24CXX_write >> Exception");
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Open Card Reader
     *
     * @return true:open success; false:open failed
     */
    public boolean open() {
        Log.d("tagg", "open >>>>>>>");
        // Tries three routes in order: ICCardReader for the listed models, the native serial
        // driver for the slot and model pairs below, and otherwise the USB reader with per-model
        // power-up and a permission handshake.
        int model = SystemUtil.getDeviceType();
        if (model == StringUtil.DeviceModelEnum.TPS900.ordinal()
                || model == StringUtil.DeviceModelEnum.TPS390P.ordinal()
                || model == StringUtil.DeviceModelEnum.TPS390L.ordinal()
                || model == StringUtil.DeviceModelEnum.TPS900MB.ordinal()
                || model == StringUtil.DeviceModelEnum.TPS320.ordinal()
                || model == StringUtil.DeviceModelEnum.TPS450CIC.ordinal()
                || "TPS580P".equals(SystemUtil.getInternalModel())
                || ("TPS388".equals(SystemUtil.getInternalModel()) && mSlot != 2)) {
            try {
                // String.contains asks whether the internal model is a substring of this literal,
                // and the equals test excludes one model; when both hold, calSlot is opened
                // instead of mSlot.
                if ("TPS530".contains(SystemUtil.getInternalModel()) && !("S5".equals(SystemUtil.getInternalModel()))) {
                    mICCardReader.open(calSlot);
                } else {
                    mICCardReader.open(mSlot);
                }
                return true;
            } catch (ZenridexException e) {
                e.printStackTrace();
                Log.e("tagg", "CardReader open() >> Exception");
            }
            return false;
        } else {

            // The reader type from system settings decides the serial test below, and close() and
            // the power calls later read the same field.
            reader_type = SystemUtil.getICCReaderType();
            Log.d("tagg", "CardReader type is:" + reader_type + " mSlot is:" + mSlot);

            String device = SystemUtil.getInternalModel();
            // serial readers are opened through the native library
            if ((mSlot == 0 && (reader_type == 2 || reader_type == 1 || reader_type == 0))
                    || (mSlot == 1 && (model == StringUtil.DeviceModelEnum.TPS350_4G.ordinal()
                    || model == StringUtil.DeviceModelEnum.TPS350L.ordinal()
                    || model == StringUtil.DeviceModelEnum.TPS573.ordinal()
                    || model == StringUtil.DeviceModelEnum.TPS450.ordinal()
                    || model == StringUtil.DeviceModelEnum.TPS450C.ordinal()
                    || model == StringUtil.DeviceModelEnum.TPS365.ordinal()
                    || ((model == StringUtil.DeviceModelEnum.TPS360C.ordinal()) && (SystemUtil.getICCardType() != 1))
                    || model == StringUtil.DeviceModelEnum.TPS360IC.ordinal()
                    || model == StringUtil.DeviceModelEnum.TPS360A.ordinal()
                    || model == StringUtil.DeviceModelEnum.TPS470.ordinal()
                    || "D2".equals(device)))
                    || (mSlot == 2 && model == StringUtil.DeviceModelEnum.TPS573.ordinal())
                    || (mSlot == 2 && model == StringUtil.DeviceModelEnum.TPS365.ordinal())
            ) {
                Log.e("tagg", "open_device-------");
                // open_device reports failure with a negative value; this branch sets up no USB
                // state at all.
                if (open_device(cardType, mSlot) < 0) {
                    Log.d("tagg", "open_device(cardType, mSlot) < 0");
                    return false;
                }
                return true;
            }

            // Replaces the value from system settings with 3 or 4, taken from the attached USB
            // devices, before the lookup that passes reader_type to UsbUtil.
            reader_type = checkUsbReaderType(context);

            if (model == StringUtil.DeviceModelEnum.TPS390U.ordinal()
                    || "TPS388".equals(SystemUtil.getInternalModel())) {
                // Per-model power-up before the device is looked up: native device_power, the
                // fingerprint module's IC-card power, an ioctl, the sysfs switch, or a PSAM reset.
                device_power(1);
            } else if (model == StringUtil.DeviceModelEnum.TPS360U.ordinal()
                    || model == StringUtil.DeviceModelEnum.TPS360C.ordinal()) {
                FingerPrint.iccardPower(1);
                usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                usbDev = getUsbDevice();
                // After FingerPrint.iccardPower(1) the device is polled every 200 ms for up to 3
                // s, and each poll is a full getUsbDevice() with its own retries.
                long start = System.currentTimeMillis();
                while (usbDev == null && (System.currentTimeMillis() - start < 3 * 1000)) {
                    usbDev = getUsbDevice();
                    sleepThread(200);
                }
            } else if ("C10P".equals(SystemUtil.getInternalModel())
                    || "C10Y".equals(SystemUtil.getInternalModel())
                    || "C10T".equals(SystemUtil.getInternalModel())) {
                PowerUtil.c10ioctl(2, 1);
            } else if ("S1".equals(SystemUtil.getInternalModel())) {
                S1_AU9563_POWER(1);
            } else if ("T20".equals(SystemUtil.getInternalModel())
                    && "1".equals(SystemUtil.getProperty("persist.zenridex.t20psamreset", "1"))
                    || "T20P".equals(SystemUtil.getInternalModel())) {
                // T20 复位Psam
                T20psamReset(psamSlotOver4);
            }

            // && binds tighter than ||, so the property test applies only to the first of the two
            // internal models, as in the reset branch above.
            if (("C10P".equals(SystemUtil.getInternalModel()) || "C10Y".equals(SystemUtil.getInternalModel())
                    || "C10T".equals(SystemUtil.getInternalModel()))
                    || "S1".equals(SystemUtil.getInternalModel())
                    || "T20P".equals(SystemUtil.getInternalModel())
                    || "T20".equals(SystemUtil.getInternalModel()) && "1".equals(SystemUtil.getProperty("persist.zenridex.t20psamreset", "1"))) {
                // Checks every 50 ms for either known reader; the outcome is only logged, and
                // open() goes on to getUsbDevice() even if none appeared.
                long start = System.currentTimeMillis();
                boolean hasReader = false;
                while (!hasReader) {
                    hasReader = checkReader(context);
                    sleepThread(50);
                    if (System.currentTimeMillis() - start > 5 * 1000) {// give up after 5 seconds
                        break;
                    }
                }
                Log.d("tagg", "hasReader[" + hasReader + "] time[" + (System.currentTimeMillis() - start) + "]");
            }

            // On these two models slot 2 is refused before any USB lookup.
            if (model == StringUtil.DeviceModelEnum.TPS980P.ordinal()
                    || model == StringUtil.DeviceModelEnum.TPS716.ordinal()) {
                if (mSlot == 2) {
                    return false;
                }
            }
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            // Null means no attached device has the name UsbUtil gave for this slot; models
            // powered by ioctl above have that power switched off again before returning.
            usbDev = getUsbDevice();
            if (usbDev == null) {
                Log.e(TAG, "get usb manager failed");
                if (("C10P".equals(SystemUtil.getInternalModel()) || "C10Y".equals(SystemUtil.getInternalModel())
                        || "C10T".equals(SystemUtil.getInternalModel()))) {
                    PowerUtil.c10ioctl(2, 0);
                    sleepThread(200);
                }
                return false;
            }
            // reader is cleared before the receiver is registered, so the null test in the wait
            // block passes only once mReceiver has opened a new Reader.
            reader = null;
            myDev = new HardwareInterface(HWType.eUSB, context);
            // The receiver needs a looper other than the caller's, because the caller sits in
            // lock.wait while the answer is delivered.
            handlerThread = new HandlerThread("card reader");
            handlerThread.start();

            handler = new Handler(handlerThread.getLooper());
            // Registration uses handler, which is why the thread is started first.
            toRegisterReceiver();

            // The answer arrives later as the permissionIntent broadcast, which mReceiver handles.
            usbManager.requestPermission(usbDev, permissionIntent);

            // Waiting is skipped only when the receiver has already opened the reader; a failure
            // or denial that lands before this block leaves reader null, and the wait then runs
            // its full 30 s.
            synchronized (lock) {
                if (reader == null) {
                    try {
                        lock.wait(30000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The receiver is removed and the thread stopped on both outcomes, so later detach
            // broadcasts do not reach this object.
            context.unregisterReceiver(mReceiver);
            handlerThread.quit();
            handlerThread = null;
            // On failure the hardware handle is closed and the USB fields cleared, so the next
            // open() rebuilds them.
            if (reader == null) {
                Log.e(TAG, "reader is null");
                myDev.Close();
                myDev = null;
                usbManager = null;
                usbDev = null;
                if (("C10P".equals(SystemUtil.getInternalModel()) || "C10Y".equals(SystemUtil.getInternalModel())
                        || "C10T".equals(SystemUtil.getInternalModel()))) {
                    PowerUtil.c10ioctl(2, 0);
                    sleepThread(200);
                }
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Writes "on" when po is 1 and "off" for any other value to a sysfs control node; returns 0
     * after a successful write and -1 if opening or writing fails, and the callers in open() and
     * close() ignore the result.
     */
    private static int S1_AU9563_POWER(int po) {
        FileOutputStream out = null;
        String cmd = "on";
        if (po != 1) {
            cmd = "off";
        }
        try {
            out = new FileOutputStream(new File("/sys/class/gpio-ctrl/psam_pwr/ctrl"));
            out.write(cmd.getBytes());
            out.flush();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return -1;
    }

    /**
     * Open Card Reader
     *
     * @return true:open success; false:open failed
     */
    public boolean open(int para_isICC) {
        // A variant of open() with a different delegated model list, no per-model power-up apart
        // from device_power on one model, no reader wait loop and no slot-2 refusal.
        int model = SystemUtil.getDeviceType();

        if (model == StringUtil.DeviceModelEnum.TPS900.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS390P.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS390L.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS900MB.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS320.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS360IC.ordinal() ||
                ("TPS388".equals(SystemUtil.getInternalModel()) && mSlot != 2)) {
            try {
                mICCardReader.open(mSlot);
                return true;
            } catch (ZenridexException e) {
                Log.e("tagg", "CardReader open(int isIC) >> Exception");
            }
            return false;
        } else {
            // A non-zero para_isICC forces 3, so the slot-0 serial test below fails and slot 0
            // goes to USB; the slot-1 model list can still pick the serial driver.
            if (para_isICC == 0) {
                reader_type = SystemUtil.getICCReaderType();
            } else {
                reader_type = 3;
            }

            Log.d("tagg", "CardReader type is:" + reader_type);

            if ((mSlot == 0 && (reader_type == 2 || reader_type == 1 || reader_type == 0))
                    || (mSlot == 1 && (model == StringUtil.DeviceModelEnum.TPS350_4G.ordinal()
                    || model == StringUtil.DeviceModelEnum.TPS350L.ordinal()
                    || model == StringUtil.DeviceModelEnum.TPS450.ordinal()
                    || model == StringUtil.DeviceModelEnum.TPS365.ordinal()
                    || (model == StringUtil.DeviceModelEnum.TPS360C.ordinal())
                    || model == StringUtil.DeviceModelEnum.TPS360A.ordinal()
                    || model == StringUtil.DeviceModelEnum.TPS470.ordinal()))
            ) {
                Log.e("TAG", "AU9560_GCS-------");
                if (open_device(cardType, mSlot) < 0) {
                    Log.d("TAG", "open_device(cardType, mSlot) < 0");
                    return false;
                }
                return true;
            }

            if (model == StringUtil.DeviceModelEnum.TPS390U.ordinal()) {
                device_power(1);
            }
            // checkUsbReaderType() then overwrites the forced value as well, so para_isICC only
            // steers the serial test above.
            int dev_type = checkUsbReaderType(context);
            reader_type = dev_type;
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            usbDev = getUsbDevice();
            if (usbDev == null) {
                Log.e(TAG, "get usb manager failed");
                return false;
            }
            // From here the USB handshake matches open(), except that a failure cuts no power.
            reader = null;
            myDev = new HardwareInterface(HWType.eUSB, context);
            handlerThread = new HandlerThread("card reader");
            handlerThread.start();

            handler = new Handler(handlerThread.getLooper());
            toRegisterReceiver();

            usbManager.requestPermission(usbDev, permissionIntent);

            synchronized (lock) {
                if (reader == null) {
                    try {
                        lock.wait(30000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            context.unregisterReceiver(mReceiver);
            handlerThread.quit();
            handlerThread = null;
            if (reader == null) {
                Log.e(TAG, "reader is null");
                myDev.Close();
                myDev = null;
                usbManager = null;
                usbDev = null;
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Looks up the slot's USB device without opening it, creating usbManager if needed;
     * getUsbDevice() also runs switchPsam() on a match, and null comes back when nothing matches.
     * It needs the Context constructor.
     */
    public UsbDevice getAT88SC153Device() {
        if (usbManager == null) {
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        }
        UsbDevice device = getUsbDevice();
        if (device != null) {
            Log.d("TAG", "getAT88SC153Device:pid:" + device.getProductId() +
                    "device name:" + device.getDeviceName());
        }
        return device;
    }

    /**
     * Close Card Reader
     *
     * @return true:close success; false:close failed
     */
    public boolean close() {
        // Outside the delegated list, close follows reader_type: the native driver for 0 to 2,
        // otherwise the USB reader, its handle and the model's power switch; reader_type becomes
        // -1 only when true is returned.
        int model = SystemUtil.getDeviceType();
        if (model == StringUtil.DeviceModelEnum.TPS900.ordinal()
                || model == StringUtil.DeviceModelEnum.TPS390P.ordinal()
                || model == StringUtil.DeviceModelEnum.TPS390L.ordinal()
                || model == StringUtil.DeviceModelEnum.TPS900MB.ordinal()
                || model == StringUtil.DeviceModelEnum.TPS320.ordinal()
                || model == StringUtil.DeviceModelEnum.TPS450CIC.ordinal()
                || "TPS580P".equals(SystemUtil.getInternalModel())
                || ("TPS388".equals(SystemUtil.getInternalModel()) && mSlot != 2)) {
            try {
                mICCardReader.close(mSlot);
                return true;
            } catch (ZenridexException e) {
                Log.e("tagg", "CardReader close() >> Exception");
            }
            return false;
        } else {
            if (reader_type == 2 || reader_type == 1 || reader_type == 0) {
                Log.d("tagg", "CardReader > close() > serial reader");
                if (close_device() < 0) return false;
            } else {
                // reader.close() is repeated for as long as it returns 3; any other result ends
                // the loop, and close() still reports success.
                if (reader != null) {
                    while (reader.close() == 3) ;
                }
                if (myDev != null) myDev.Close();
                // Power is cut in the same per-model way open() switched it on; other models get
                // no power step.
                if (model == StringUtil.DeviceModelEnum.TPS390U.ordinal()
                        || "TPS388".equals(SystemUtil.getInternalModel())) {
                    device_power(0);
                } else if (model == StringUtil.DeviceModelEnum.TPS360U.ordinal()
                        || model == StringUtil.DeviceModelEnum.TPS360C.ordinal()) {
                    FingerPrint.iccardPower(0);
                } else if (("C10P".equals(SystemUtil.getInternalModel()) || "C10Y".equals(SystemUtil.getInternalModel())
                        || "C10T".equals(SystemUtil.getInternalModel()))) {
                    PowerUtil.c10ioctl(2, 0);
                    sleepThread(200);
                } else if ("S1".equals(SystemUtil.getInternalModel())) {
                    S1_AU9563_POWER(0);
                }
            }
            // -1 matches no serial type, so later calls take the USB branch until an open sets
            // reader_type again.
            reader_type = -1;
            return true;
        }
    }

    /**
     * Close Card Reader
     *
     * @return true:close success; false:close failed
     */
    public boolean close(int isICC) {
        // Same as close() over the overload's model list, but on the USB path only device_power is
        // switched off.
        int model = SystemUtil.getDeviceType();
        if (model == StringUtil.DeviceModelEnum.TPS900.ordinal()
                || model == StringUtil.DeviceModelEnum.TPS390P.ordinal()
                || model == StringUtil.DeviceModelEnum.TPS390L.ordinal()
                || model == StringUtil.DeviceModelEnum.TPS900MB.ordinal()
                || model == StringUtil.DeviceModelEnum.TPS320.ordinal()
                || model == StringUtil.DeviceModelEnum.TPS360IC.ordinal()
                || ("TPS388".equals(SystemUtil.getInternalModel()) && mSlot != 2)) {
            try {
                mICCardReader.close(mSlot);
                return true;
            } catch (ZenridexException e) {
                Log.e("tagg", "CardReader close(int ic360) >> Exception");
            }
            return false;
        } else {
            if (reader_type == 2 || reader_type == 1 || reader_type == 0) {
                if (close_device() < 0) return false;
            } else {
                if (reader != null) {
                    while (reader.close() == 3) ;
                }
                if (myDev != null) myDev.Close();
                if (model == StringUtil.DeviceModelEnum.TPS390U.ordinal()) device_power(0);
            }
            reader_type = -1;
            return true;
        }
    }

    /**
     * Power on the ICC
     *
     * @return true:power on success; false:power on failed
     */
    public boolean iccPowerOn() {
        // Delegated models need detect() before power_on(); the serial path asks the native driver
        // for an ATR, and the USB path powers the card with per-model recovery on failure.
        int model = SystemUtil.getDeviceType();
        Log.d("tagg", "iccPowerOn > reader_type:" + reader_type);
        if (model == StringUtil.DeviceModelEnum.TPS900.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS390P.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS390L.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS900MB.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS320.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS450CIC.ordinal() ||
                "TPS580P".equals(SystemUtil.getInternalModel()) ||
                ("TPS388".equals(SystemUtil.getInternalModel()) && mSlot != 2)) {
            try {
                Log.d("tagg", "iccPowerOn detect/power_on >> mSlot[" + mSlot + "]");
                // detect() is called with 500 and must return 0; any other value gives false
                // without an exception.
                if (mICCardReader.detect(mSlot, 500) == 0) {
                    mICCardReader.power_on(mSlot);
                    return true;
                }
            } catch (ZenridexException e) {
                e.printStackTrace();
                Log.e("tagg", "CardReader iccPowerOn() >> Exception");
            }
            return false;
        } else {
            if (reader_type == 2 || reader_type == 1 || reader_type == 0) {
                //---------------serial card-----------------
                byte[] atr = icc_power_on(cardType);
                // The ATR is kept for getATRString(); on the serial path a null ATR is the only
                // sign of failure.
                mATR = atr;
                if (atr == null) {
                    Log.d("tagg", "mATR == null");
                    return false;
                }
                return true;
            } else {
                //---------------usb card--------------------
                if (usbReaderIccPowerOn() == false) {//normal usb card
                    Log.d("tagg", "usbReaderIccPowerOn =============== flase");
                    // Recovery depends on the internal model; each branch closes and reopens the
                    // reader, open()'s result is not checked, and the retry's own status query
                    // decides the outcome.
                    String device = SystemUtil.getInternalModel();
                    if ("C10P".equals(device) || "C10Y".equals(device) || "C10T".equals(device)) {
                        // One close and reopen cycle with 200 ms pauses, then a single retry whose
                        // result is returned.
                        close();
                        sleepThread(200);
                        open();
                        sleepThread(200);
                        return usbReaderIccPowerOn();
                    } else if ("TPS537".equals(device)) {
                        Log.d("tagg", "TPS537 first iccPowerOn fail slot[" + mSlot + "]");
                        // Up to three attempts in all: the first one above, one after a PSAM reset
                        // and reopen, and one after the escape commands.
                        close();
                        sleepThread(200);
                        PowerUtil.TPS537psamReset(mSlot);
                        Log.d("tagg", "iccPowerOn() > TPS537psamReset >> slot[" + mSlot + "] complete");
                        open();
                        sleepThread(200);
                        if (usbReaderIccPowerOn()) {
                            return true;
                        } else {
                            escape4057();
                            Log.d("tagg", "iccPowerOn() > TPS537 escape4057 slot[" + mSlot + "]");
                            sleepThread(200);
                            if (usbReaderIccPowerOn()) {
                                return true;
                            } else {
                                Log.d("tagg", "iccPowerOn() > TPS537 setPower failed again , return false");
                            }
                            return false;
                        }
                    } else if ("T20".equals(device) || "T20P".equals(device)) {
                        Log.d("tagg", "T20 first iccPowerOn fail psamSlotOver4[" + psamSlotOver4 + "]");
                        // The reset uses psamSlotOver4 rather than mSlot, matching how
                        // getUsbDevice() finds the device on these models.
                        close();
                        sleepThread(100);
                        // T20 复位Psam
                        T20psamReset(psamSlotOver4);
                        Log.d("tagg", "iccPowerOn() > T20psamReset >> psamSlotOver4[" + psamSlotOver4 + "] complete");
                        open();
                        sleepThread(100);
                        return usbReaderIccPowerOn();
                    } else {
                        // Other models get no retry.
                        return false;
                    }
                } else {
                    Log.d("tagg", "usbReaderIccPowerOn =============== true");
                }
                return true;
            }
        }
    }

    /**
     * Sleeps the current thread for the given number of milliseconds.
     */
    private void sleepThread(int timeout) {
        // An interrupt cuts the pause short and is only logged, so the caller carries on as if the
        // full time had passed.
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return true and false
     * @Description: usb 普通卡上电
     */
    private boolean usbReaderIccPowerOn() {
        // Status byte 2 means no card, the same value as SLOT_STATUS_ICC_ABSENT; a null reader or
        // a non-zero getCardStatus() also gives false.
        byte[] status = new byte[1];

        int ret = -1;
        if (reader != null && (ret = reader.getCardStatus(status)) == 0) {
            if (status[0] == 2) {
                Log.d("tagg", "card absent");
                return false;
            }
            // setPower(1) powers the card, and 0 is success.
            ret = reader.setPower(1);
            if (ret != 0) {
                Log.e(TAG, "setPower failed: " + ret);
                return false;
            } else {
                return true;
            }
        } else {
            Log.d("tagg", "getCardStatus(status) != READER_SUCCESSFUL");
        }
        return false;
    }


    /**
     * Sends two fixed escape frames through the open reader 200 ms apart, logging only each
     * escape() return code and discarding the 512-byte replies; nothing happens when reader is
     * null. iccPowerOn() calls it as its last recovery step on one model.
     */
    public void escape4057() {
        int[] resultSend = new int[1];
        byte[] send = StringUtil.toBytes("4057020013000000");
        byte[] receive = new byte[512];
        if (reader != null) {
            Log.d("tagg", "resultSend 4057[" + reader.escape(send, send.length, receive, resultSend) + "]");
            sleepThread(200);
            int[] resultSend2 = new int[1];
            byte[] receive2 = new byte[512];
            byte[] send2 = StringUtil.toBytes("4066ffffffff0000");
            Log.d("tagg", "resultSend 4066[" + reader.escape(send2, send2.length, receive2, resultSend2) + "]");
        }
    }

    /**
     * Power on the ICC
     *
     * @return true:power on success; false:power on failed
     */
    public boolean iccPowerOn(int isICC) {
        // Same three routes as iccPowerOn() over the overload's model list, with no recovery: one
        // status query and one setPower(1) on the USB path.
        int model = SystemUtil.getDeviceType();
        if (model == StringUtil.DeviceModelEnum.TPS900.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS390P.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS390L.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS900MB.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS320.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS360IC.ordinal() ||
                ("TPS388".equals(SystemUtil.getInternalModel()) && mSlot != 2)) {
            try {
                if (mICCardReader.detect(mSlot, 500) == 0) {
                    mICCardReader.power_on(mSlot);
                    return true;
                }
                return false;
            } catch (ZenridexException e) {
                Log.e("tagg", "CardReader iccPowerOn(int ic360) >> Exception");
            }
            return false;
        } else {
            byte[] atr;
            if (reader_type == 2 || reader_type == 1 || reader_type == 0) {
                atr = icc_power_on(cardType);
                mATR = atr;
                if (atr == null) return false;
                else
                    return true;
            } else {
                byte[] status = new byte[1];
                if (reader != null && (reader.getCardStatus(status) == 0)) {
                    if (status[0] == 2) return false;
                    int ret = reader.setPower(1);
                    if (ret != 0) {
                        Log.e(TAG, "setPower failed: " + ret);
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Power off the ICC
     *
     * @return true:power off success; false:power off failed
     */
    public boolean iccPowerOff() {
        // mATR and the PSC flag are cleared only after the card was actually powered off; a
        // failing path returns false and leaves them as they were.
        int model = SystemUtil.getDeviceType();
        if (model == StringUtil.DeviceModelEnum.TPS900.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS390P.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS390L.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS900MB.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS320.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS450CIC.ordinal() ||
                "TPS580P".equals(SystemUtil.getInternalModel()) ||
                ("TPS388".equals(SystemUtil.getInternalModel()) && mSlot != 2)) {
            try {
                mICCardReader.power_off(mSlot);
                return true;
            } catch (ZenridexException e) {
                Log.e("tagg", "CardReader iccPowerOff() >> Exception");
            }
            return false;
        } else {
            if (reader_type == 2 || reader_type == 1 || reader_type == 0) {
                // A negative native result fails the call before the cached ATR is cleared.
                if (icc_power_off() < 0) return false;
            } else {
                byte[] status = new byte[1];
                // Power-off needs a present card: status 2 returns false, and setPower(-1) is the
                // off request.
                if (reader != null && (reader.getCardStatus(status) == 0)) {
                    if (status[0] == 2) return false;
                    int ret = reader.setPower(-1);
                    if (ret != 0) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            mATR = null;
            correct_psc_verification = false;
            return true;
        }
    }

    /**
     * Power off the ICC
     *
     * @return true:power off success; false:power off failed
     */
    public boolean iccPowerOff(int isICC) {
        // Matches iccPowerOff() over the overload's model list.
        int model = SystemUtil.getDeviceType();
        if (model == StringUtil.DeviceModelEnum.TPS900.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS390P.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS390L.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS900MB.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS320.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS360IC.ordinal() ||
                ("TPS388".equals(SystemUtil.getInternalModel()) && mSlot != 2)) {
            try {
                mICCardReader.power_off(mSlot);
                return true;
            } catch (ZenridexException e) {
                Log.e("tagg", "CardReader iccPowerOff(int ic360) >> Exception");
            }
            return false;
        } else {
            if (reader_type == 2 || reader_type == 1 || reader_type == 0) {
                if (icc_power_off() < 0) return false;
            } else {
                byte[] status = new byte[1];
                if (reader != null && (reader.getCardStatus(status) == 0)) {
                    if (status[0] == 2) return false;
                    int ret = reader.setPower(-1);
                    if (ret != 0) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            mATR = null;
            correct_psc_verification = false;
            return true;
        }
    }

    /**
     * There is no delegated branch; on those models reader stays null and the result is ABSENT.
     * Serial: a non-negative native status comes back unchanged and a negative one becomes ABSENT,
     * so -3 gives 2. USB: byte 0 gives ACTIVE, 1 gives INACTIVE, and any other byte or a failed
     * query gives ABSENT.
     */
    public int getICCStatus() {
        if (reader_type == 2 || reader_type == 1 || reader_type == 0) {
            int ret = get_card_status();
            if (ret >= 0)
                return ret;
            else
                return SLOT_STATUS_ICC_ABSENT;
        } else {
            byte[] status = new byte[1];
            if (reader != null && (reader.getCardStatus(status) == 0)) {
                if (status[0] == 0)
                    return SLOT_STATUS_ICC_ACTIVE;
                else if (status[0] == 1)
                    return SLOT_STATUS_ICC_INACTIVE;
                else
                    return SLOT_STATUS_ICC_ABSENT;
            } else
                return SLOT_STATUS_ICC_ABSENT;
        }
    }

    /**
     * Check ICC Status
     *
     * @return true:present, false:not present
     */
    public boolean isICCPresent() {
        // A card counts as present when detect() returns 0 on delegated models, when the native
        // status is 0 or 1 on the serial path, and when the status byte is anything but 2 on the
        // USB path; exceptions and failed queries report not present.
        int model = SystemUtil.getDeviceType();
        int ret;
        if (model == StringUtil.DeviceModelEnum.TPS900.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS390P.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS390L.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS900MB.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS320.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS450CIC.ordinal() ||
                "TPS580P".equals(SystemUtil.getInternalModel()) ||
                ("TPS388".equals(SystemUtil.getInternalModel()) && mSlot != 2)) {
            try {
                ret = mICCardReader.detect(mSlot, 500);
            } catch (ZenridexException e) {
                Log.e("tagg", "CardReader isICCPresent() >> Exception");
                return false;
            }
            if (ret == 0)
                return true;
            else
                return false;
        } else {
            if (reader_type == 2 || reader_type == 1 || reader_type == 0) {
                ret = get_card_status();
                if (ret == 0 || ret == 1)
                    return true;
                else
                    return false;
            } else {
                byte[] status = new byte[1];
                if (reader != null && (reader.getCardStatus(status) == 0)) {
                    if (status[0] != 2)
                        return true;
                    else
                        return false;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Check ICC Status
     *
     * @return true:present, false:not present
     */
    public boolean isICCPresent(int isICC) {
        // Same rules as isICCPresent() over the overload's model list.
        int model = SystemUtil.getDeviceType();
        int ret;
        if (model == StringUtil.DeviceModelEnum.TPS900.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS390P.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS390L.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS900MB.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS320.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS360IC.ordinal() ||
                ("TPS388".equals(SystemUtil.getInternalModel()) && mSlot != 2)) {
            try {
                ret = mICCardReader.detect(mSlot, 500);
            } catch (ZenridexException e) {
                Log.e("tagg", "CardReader isICCPresent(int ic360) >> Exception");
                return false;
            }
            if (ret == 0)
                return true;
            else
                return false;
        } else {
            if (reader_type == 2 || reader_type == 1 || reader_type == 0) {
                ret = get_card_status();
                if (ret == 0 || ret == 1)
                    return true;
                else
                    return false;
            } else {
                byte[] status = new byte[1];
                if (reader != null && (reader.getCardStatus(status) == 0)) {
                    if (status[0] != 2)
                        return true;
                    else
                        return false;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Get String of ATR
     *
     * @return String of ATR
     */
    public String getATRString() {
        // The serial ATR is the copy cached by iccPowerOn(), so it is null before power-on and
        // after power-off; the USB branch asks the reader directly and needs a successful open()
        // first, since reader is used without a null check.
        int model = SystemUtil.getDeviceType();
        if (model == StringUtil.DeviceModelEnum.TPS900.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS390P.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS390L.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS900MB.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS320.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS450CIC.ordinal() ||
                "TPS580P".equals(SystemUtil.getInternalModel()) ||
                ("TPS388".equals(SystemUtil.getInternalModel()) && mSlot != 2)) {
            try {
                return mICCardReader.getAtr(mSlot);
            } catch (ZenridexException e) {
                Log.e("tagg", "CardReader getATRString() >> Exception");
            }
            return null;
        } else {
            if (reader_type == 2 || reader_type == 1 || reader_type == 0) {
                if (mATR == null) return null;
                else
                    return StringUtil.toHexString(mATR);
            } else {
                return reader.getAtrString();
            }
        }
    }

    /**
     * Get String of ATR
     *
     * @return String of ATR
     */
    public String getATRString(int is360) {
        // Same as getATRString() over the overload's model list.
        int model = SystemUtil.getDeviceType();
        if (model == StringUtil.DeviceModelEnum.TPS900.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS390P.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS390L.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS900MB.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS320.ordinal() ||
                model == StringUtil.DeviceModelEnum.TPS360IC.ordinal() ||
                ("TPS388".equals(SystemUtil.getInternalModel()) && mSlot != 2)) {
            try {
                return mICCardReader.getAtr(mSlot);
            } catch (ZenridexException e) {
                Log.e("tagg", "CardReader getATRString(int isic360) >> Exception");
            }
            return null;
        } else {
            if (reader_type == 2 || reader_type == 1 || reader_type == 0) {
                if (mATR == null) return null;
                else
                    return StringUtil.toHexString(mATR);
            } else {
                return reader.getAtrString();
            }
        }
    }

    /**
     * Goes through the no-argument getATRString(), so it follows that method's model list and
     * preconditions.
     */
    public int getCardType() {
        String atr = getATRString();
        if (atr == null) return CARD_TYPE_UNKNOWN;
        // Spaces are removed so that a spaced ATR such as "A2 13 10 91 ..." becomes "A2131091..."
        // and matches the first pattern; only the two SLE types or UNKNOWN can come back, never
        // ISO7816.
        atr = atr.replace(" ", "");
        Log.i(TAG, "ATR: " + atr);
        if (atr.contains("A2131091"))
            return CARD_TYPE_SLE4442;
        else if (atr.contains("92231091"))
            return CARD_TYPE_SLE4428;
        else
            return CARD_TYPE_UNKNOWN;
    }

    /**
     * Serial readers receive mode unchanged and report 0 on success. USB readers map mode 1, 2 and
     * 3 to bytes 0x01, 0x04 and 0x03, any other mode returns false, and that branch needs a reader
     * from a successful open().
     */
    public boolean switchMode(int mode) {
        if (reader_type == 2 || reader_type == 1 || reader_type == 0) {
            if (switch_mode(mode) == 0) return true;
            else return false;
        } else {
            if (mode == 1) {
                if (reader.switchMode((byte) 0x01) == 0) return true;
                else return false;
            } else if (mode == 2) {
                if (reader.switchMode((byte) 0x04) == 0) return true;
                else return false;
            } else if (mode == 3) {
                if (reader.switchMode((byte) 0x03) == 0) return true;
                else return false;
            }
        }
        return false;
    }

    /**
     * Native calls bound only when the static block loaded the library; open_device, close_device
     * and icc_power_off report failure with a negative value.
     */
    protected native static int open_device(int type, int slot);

    protected native static int close_device();

    /**
     * Returns the slot status, where 0 and 1 mean a card is there as isICCPresent() reads it;
     * getICCStatus() turns a negative value into ABSENT.
     */
    protected native static int get_card_status();

    /**
     * Called with 1 by open() and 0 by close() on the models that power the reader this way.
     */
    private native int device_power(int on);

    /**
     * Returns the ATR on success and null on failure.
     */
    protected native static byte[] icc_power_on(int type);

    protected native static int icc_power_off();

    /**
     * Called by switchPsam() with the slot number on two model groups; its result becomes
     * switchPsam()'s result.
     */
    protected native static int zenridex_switch_psam(int slot);

    protected native static int switch_mode(int mode);

    protected native static byte[] read_main_mem(int len, int offset, int passwd);

    protected native static int psc_verify(int psc1, byte[] psc2);

    protected native static int psc_modify(int psc1, byte[] psc2);

    protected native static int update_main_mem(int len, int offset, byte[] buff);

    protected native static int send_apdu(byte[] apdu, byte[] resp);

    protected native static int set_pps(int freq);

    /**
     * Takes onoff 0 then 1 from the private T20psamReset(int), which adds the pauses between them.
     */
    protected native int T20psamReset(int slot, int onoff);
    protected native int T20psamSwitch(int slot);
    protected native int TPS580KpsamSwitch(int slot);

    /**
     * Asks UsbUtil for the device node name of the current slot, then searches usbManager's device
     * list for that name, retrying with 100 ms pauses. On three models it first parses the kernel
     * USB listing and uses the hub lookup when any reader port found is "03". A match runs
     * switchPsam() before it is returned; no name or no match gives null. usbManager must already
     * be set.
     */
    private UsbDevice getUsbDevice() {
        int model = SystemUtil.getDeviceType();
        String device = SystemUtil.getInternalModel();

        String deviceName = null;
        if (model == StringUtil.DeviceModelEnum.TPS510A_NHW.ordinal()
                || model == StringUtil.DeviceModelEnum.TPS510D.ordinal()
                || model == StringUtil.DeviceModelEnum.TPS510P.ordinal()) {
            // searchAllIndex() then extracts the two characters after each "Port=" and the text
            // from each "Vendor=" up to the "Rev=" that follows it.
            String buf = ShellUtils.execCommand("cat /sys/kernel/debug/usb/devices", false).successMsg;

            searchAllIndex(buf, "Port=", 1);
            searchAllIndex(buf, "Vendor=", 2);
            checkPort(portNum, productNum);

            // All four branches make the same hub call; they differ only in which of the four
            // reader port entries is "03".
            if (readerNum[0] != null && readerNum[0].equals("03")) {
                Log.d("TAG", "new usb_utils");
                deviceName = UsbUtil.getUsbDevicehub(mSlot, CARDREADER_HUB);
            } else if (readerNum[1] != null && readerNum[1].equals("03")) {
                Log.d("TAG", "new usb_utils");
                deviceName = UsbUtil.getUsbDevicehub(mSlot, CARDREADER_HUB);
            } else if (readerNum[2] != null && readerNum[2].equals("03")) {
                Log.d("TAG", "new usb_utils");
                deviceName = UsbUtil.getUsbDevicehub(mSlot, CARDREADER_HUB);
            } else if (readerNum[3] != null && readerNum[3].equals("03")) {
                Log.d("TAG", "new usb_utils");
                deviceName = UsbUtil.getUsbDevicehub(mSlot, CARDREADER_HUB);
            } else {
                Log.d("TAG", "old usb_utils");
                deviceName = UsbUtil.getUsbDevice(reader_type, mSlot);
            }
        } else if ("T20".equals(device) || "T20P".equals(device)) {
            // These two internal models find their device by psamSlotOver4 instead of mSlot.
            deviceName = UsbUtil.getUsbDevice(reader_type, psamSlotOver4);
        } else {
            deviceName = UsbUtil.getUsbDevice(reader_type, mSlot);
        }

        Log.d("tagg", "getUsbDevice() >> deviceName[" + deviceName + "]");
        if (deviceName != null) {
            // look for the device up to 3 times
            for (int i = 0; i < 3; i++) {
                for (UsbDevice device2 : usbManager.getDeviceList().values()) {
                    Log.d("tagg", "count[" + i + "] target[" + deviceName + "] check[" + device2.getDeviceName() + "]");
                    if (deviceName.equals(device2.getDeviceName())) {
                        // Finding the device is what triggers the PSAM selection, so every
                        // successful lookup also switches PSAM, and its return value is not
                        // checked.
                        switchPsam();
                        return device2;
                    }
                }
                sleepThread(100);
            }
        }
        return null;
    }

    /*
     * Check whether reader exists
     * return true, reader exists
     * return false, reader does not exist
     */
    private boolean checkReader(Context context) {
        // True as soon as any attached device matches one of the two vendor and product pairs that
        // checkUsbReaderType() also tests; an exception from the USB service counts as no reader.
        boolean hasReader = false;
        try {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            for (UsbDevice device : manager.getDeviceList().values()) {
                int pid = device.getProductId();
                int vid = device.getVendorId();
                if ((pid == 38208 && vid == 1423) || (pid == 38243 && vid == 11491)) {
                    hasReader = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasReader;
    }

    /**
     * Returns 4 when the first device matching either pair is the second pair, and 3 in every
     * other case: the first pair, no match, an empty list or an exception. The loop stops at that
     * first match, so with both attached the answer follows device-list order.
     */
    private int checkUsbReaderType(Context mContext) {
        int type = 3;
        int pidOld = 38208;
        int vidOld = 1423;
        int pid = 38243;//9563
        int vid = 11491;//2CE3
        try {
            UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
            for (UsbDevice device : manager.getDeviceList().values()) {
                int pid2 = device.getProductId();
                int vid2 = device.getVendorId();
                if (pid2 == pidOld && vid2 == vidOld) {
                    type = 3;
                    break;
                }
                if (pid2 == pid && vid2 == vid) {
                    type = 4;
                    break;
                } else {
                    type = 3;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return type;
    }

    /**
     * Finds every occurrence of value in str and stores the nth one at index n of portNum in mode
     * 1 or productNum in mode 2. Mode 1 keeps the two characters after the five-character "Port=",
     * so "Port=03" gives "03". Mode 2 keeps from "Vendor=" to one character before the next
     * "Rev=", so "Vendor=058f ProdID=9540 Rev=..." gives "Vendor=058f ProdID=9540". More than 20
     * hits throw ArrayIndexOutOfBoundsException, and a "Vendor=" with no later "Rev=" makes
     * substring throw.
     */
    private void searchAllIndex(String str, String value, int model) {
        int index = str.indexOf(value);
        int count = -1;
        while (index != -1) {
            count++;
            if (model == 1) {
                portNum[count] = str.substring(index + 5, index + 7);
            } else if (model == 2) {
                productNum[count] = str.substring(index, str.indexOf("Rev=", index) - 1);
            }
            // Searching from index + 1 finds the next occurrence without matching this one again.
            index = str.indexOf(value, index + 1);
        }
    }

    /**
     * Copies into readerNum, in order, the port of every entry whose vendor text equals the one
     * literal id; j restarts at -1 on each call, so readerNum is refilled from index 0, entries
     * past the new count keep older values, and a fifth match overflows the four-element array.
     */
    private void checkPort(String[] a, String[] b) {
        int j = -1;
        for (int i = 0; i < portNum.length; i++) {
            if (productNum[i] != null) {
                if (productNum[i].equals("Vendor=058f ProdID=9540")) {
                    j++;
                    readerNum[j] = portNum[i];
                    Log.d("tagg", "readnum[]:"+readerNum[j]);
                }
            }
        }
    }

    /**
     * Builds the permission PendingIntent and registers mReceiver for permission answers and
     * detach events, delivered on handler; handler must already exist, which open() ensures by
     * starting handlerThread first, and open() unregisters the receiver after its wait.
     */
    private void toRegisterReceiver() {
        // From API 31 a PendingIntent must declare its mutability. It is mutable, so the system can
        // add the device and the user's answer; the package keeps the mutable intent explicit.
        if (Build.VERSION.SDK_INT > 30) {
            permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
        } else {
            permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(mReceiver, filter, null, handler);
    }

    //power on reader
    private void readerPoweron() {
        String[] node = {
                "/sys/devices/platform/battery/GPIO30_PIN",
                "/sys/devices/platform/battery/GPIO31_PIN",
                "/sys/devices/platform/battery/GPIO142_PIN",
                "/sys/devices/platform/battery/GPIO145_PIN"};
        FileOutputStream out = null;
        int i = 0;
        try {
            // Writes '1' to the four GPIO nodes in order and then waits 100 ms; an exception stops
            // the loop, so nodes after the failing one are left as they were.
            for (; i < 4; i++) {
                out = new FileOutputStream(node[i]);
                out.write('1');
                out.flush();
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        sleepThread(100);
    }

    //power off reader
    private void readerPoweroff() {
        String[] node = {
                "/sys/devices/platform/battery/GPIO30_PIN",
                "/sys/devices/platform/battery/GPIO31_PIN",
                "/sys/devices/platform/battery/GPIO142_PIN",
                "/sys/devices/platform/battery/GPIO145_PIN"};
        FileOutputStream out = null;
        int i = 0;
        try {
            // Same sequence as readerPoweron() with '0'; a failing node stops the rest.
            for (; i < 4; i++) {
                out = new FileOutputStream(node[i]);
                out.write('0');
                out.flush();
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        sleepThread(100);
    }

    /**
     * Selects the PSAM position for mSlot by model: native zenridex_switch_psam on two groups, no
     * action on a listed group, PsamCard on one internal model, and a sysfs write on all others.
     * It returns -1 only on the two excluded internal models or when the sysfs write fails; mapped
     * native slots return the native result, and every other path returns 0.
     */
    protected int switchPsam() {
        int ret = -1;
        if (!"T20".equals(SystemUtil.getInternalModel()) && !"T20P".equals(SystemUtil.getInternalModel())) {
            int model = SystemUtil.getDeviceType();
            if (model == StringUtil.DeviceModelEnum.TPS510A.ordinal()
                    || model == StringUtil.DeviceModelEnum.TPS510A_NHW.ordinal()
                    || model == StringUtil.DeviceModelEnum.TPS510D.ordinal()
                    || model == StringUtil.DeviceModelEnum.TPS450C.ordinal()) {
                // Slots 2 and 3 are passed through; any other slot falls through, switches nothing
                // and returns 0.
                if (mSlot == 2) {
                    return zenridex_switch_psam(2);
                } else if (mSlot == 3) {
                    return zenridex_switch_psam(3);
                }
            } else if (model == StringUtil.DeviceModelEnum.TPS613.ordinal()) {
                if (mSlot == 1) {
                    return zenridex_switch_psam(1);
                } else if (mSlot == 2) {
                    return zenridex_switch_psam(2);
                }
            } else if (model == StringUtil.DeviceModelEnum.TPS390U.ordinal()
                    || model == StringUtil.DeviceModelEnum.TPS980P.ordinal()
                    || model == StringUtil.DeviceModelEnum.TPS716.ordinal()
                    || "TPS980".equals(SystemUtil.getInternalModel())
                    || "TPS388".equals(SystemUtil.getInternalModel())
                    || "S1".equals(SystemUtil.getInternalModel())) {
                // no PSAM switch on these models
            } else if ("T20B".equals(SystemUtil.getInternalModel())) {
                try {
                    // Slot 1 selects psam1slot(0), 2 psam1slot(1), 3 psam2slot(0) and 4
                    // psam2slot(1); any other slot or an exception leaves the method to return 0.
                    if (mSlot == 1)
                        return mPsamCard.psam1slot(0);
                    else if (mSlot == 2)
                        return mPsamCard.psam1slot(1);
                    else if (mSlot == 3)
                        return mPsamCard.psam2slot(0);
                    else if (mSlot == 4)
                        return mPsamCard.psam2slot(1);
                } catch (ZenridexException e) {
                    Log.e("tagg", "CardReader switchPsam() >> Exception");
                }
            } else {
                try {
                    // Writes one character to the selector node: slot 2 writes '2' on one model
                    // and '1' on the rest, slot 3 writes '3', and any other slot writes '1'.
                    FileOutputStream fout = new FileOutputStream("/sys/class/hdxio/psam_select");
                    if (mSlot == 2) {
                        if (model == StringUtil.DeviceModelEnum.FFP2.ordinal()) {
                            fout.write('2');
                        } else {
                            fout.write('1');
                        }
                    } else if (mSlot == 3) {
                        fout.write('3');
                    } else {
                        fout.write('1');
                    }
                    fout.flush();
                    fout.close();
                    ret = 0;
                } catch (Exception e) {
                    Log.e(TAG, "switchPsam() > switch slot[" + mSlot + "] -1");
                    return ret;
                }
            }
            ret = 0;
        }
        return ret;
    }

}
