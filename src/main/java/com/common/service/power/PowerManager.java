/*
 * Controls a board, reached over USB bulk transfers or a serial port, that switches USB, MPOS,
 * MONEYBOX_OUT and LAN outputs and LEDs, reports the MONEYBOX_IN level and its version, relays
 * data to two serial channels, and takes firmware updates. A caller opens first; the command
 * methods hand a header and payload to sendCommand, which frames them and goes to sendCommandUSB
 * or, for any connect type other than 20000018, to sendCommandSerial, where ReadThread assembles
 * the reply. Replies are accepted when bytes 6 and 7 echo the command header, and the latest one
 * is kept in readData. Updates use their own USB path: moduleUpdate sends a length-and-CRC request
 * to the device with the update IDs, streams the file in 7000-byte chunks, then reopen looks for
 * the board under its normal IDs.
 */
package com.common.service.power;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.common.callback.IUpdateCallBack;
import com.common.service.util.TLog;
import com.common.service.util.ToolUtil;
import com.zenridex.tps550.api.serial.Serial;
import com.zenridex.tps550.api.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * All state lives in instance fields, so commands on one object share readData and, on the serial
 * path, the reader thread's receive buffer.
 */
public class PowerManager {

    private static final String TAG = PowerManager.class.getSimpleName();
    /**
     * Set only by getInstance; the constructor closes an existing instance but does not replace
     * it.
     */
    private static PowerManager instance = null;

    /**
     * USB口，端口1--端口6对应顺序
     */
    public static final int USB1 = 0x0;
    public static final int USB2 = 0x1;
    public static final int USB3 = 0x2;
    public static final int USB4 = 0x3;
    public static final int USB5 = 0x4;
    public static final int USB6 = 0x5;

    /**
     * MPOS口，MPOS1--MPOS2对应顺序
     */
    public static final int MPOS1 = 0x6;
    /**
     * Pin ids are indexes, not bit values; setPinLevel turns each one into its own bit in the
     * payload.
     */
    public static final int MPOS2 = 0x7;

    /**
     * 钱箱，MONEYBOX_IN输入引脚，MONEYBOX_OUT输出引脚
     */
    public static final int MONEYBOX_IN = 0x8;
    public static final int MONEYBOX_OUT = 0x9;

    /**
     * 网口供电
     */
    public static final int LAN = 0xa;

    /**
     * LED灯
     */
    public static final int RED_LED = 0xb;
    /**
     * LED ids are handled only by setLedPinLevel; setPinLevel skips them.
     */
    public static final int GREEN_LED = 0xc;
    public static final int YELLOW_LED = 0xd;

    /**
     * 头字节
     */
    private static final byte[] preamble_bytes = new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x88};

    /**
     * 升级使用的头字节
     */
    private static final byte[] update_preamble_bytes = new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69};

    /**
     * 获取版本号指令头
     */
    private static final byte[] get_version = new byte[]{(byte) 0x11, (byte) 0x00};

    /**
     * 获取管脚状态指令头
     */
    private static final byte[] get_pin_status = new byte[]{(byte) 0x11, (byte) 0x01};

    /**
     * 设置管脚状态指令头
     */
    private static final byte[] set_pin_status = new byte[]{(byte) 0x10, (byte) 0x00};

    /**
     * 串口1通信指令头
     */
    private static final byte[] serial1_communicate = new byte[]{(byte) 0x12, (byte) 0x00};

    /**
     * 串口2通信指令头
     */
    private static final byte[] serial2_communicate = new byte[]{(byte) 0x12, (byte) 0x01};


    /**
     * Serial-port resources, created together by open for any connect type other than 20000018 and
     * released together by close; serialPath and baudrate go to the Serial constructor.
     */
    private Serial serial;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private String serialPath;
    private int baudrate;

    /**
     * Background reader that frames serial replies; it exists only between a serial open and
     * close.
     */
    private ReadThread mReadThread;

    //升级是否成功
    private boolean usbUpdateSuccess = false;
    /**
     * usbUpdateSuccess is the overall update result handed to the callback; switchUpdateSuccess,
     * when set, lengthens the pause before polling in sendCommandSerial from 10 to 120 ms.
     */
    private boolean switchUpdateSuccess = false;
    //是否接受到下位机处理完成的通知
    private boolean receivePackageSuccess = false;

    /**
     * The board in normal use, targeted by sendCommandUSB; set by open or reopen and cleared by
     * close.
     */
    private UsbDevice usbReader = null;
    private UsbManager mUsbManager = null;
    /**
     * Firmware bytes read by decodeProjectBin; only their length and CRC go into the request
     * frame.
     */
    byte[] project_bin;
    /**
     * IDs of the device last matched by open, reopen or connectUsb.
     */
    private int using_usb_pid = 0;
    private int using_usb_vid = 0;
    /**
     * IDs of the device in update mode; open accepts these too, while reopen looks only for the
     * 0x5750/0x483 pair.
     */
    private final int UPDATE_PID = 0x289;            //当前可用的usb设备pid
    private final int UPDATE_VID = 0x28E9;

    /**
     * Target of requestUpdateCommand, set by connectUsb and cleared at the start of moduleUpdate.
     */
    private UsbDevice updateUsbDevice = null;

    /**
     * Last reply seen by a command or update step; each command method clears it and then stores
     * its own reply, null when nothing valid arrived.
     */
    private byte[] readData = null;

    //用于请求/查询命令
    private final int REQUEST = 0;
    /**
     * States for requestUpdateCommand; each one chooses how the reply is judged.
     */
    private final int CHECK = 1;
    //下载命令
    private final int DOWNLOAD_1 = 2;
    private final int DOWNLOAD_FINISH = 3;

    private Context mContext;

    /**
     * Makes serial request and reply one at a time, since receiveData and receiveComplete are
     * shared with ReadThread.
     */
    private Lock serialLock = new ReentrantLock();

    /**
     * 20000018 selects the USB path and any other value the serial path; open() with no argument
     * always sets 20000018.
     */
    private int mConnectType;

    /**
     * Filled by ReadThread with one whole frame, and set to null by sendCommandSerial before each
     * write or when no frame came in time.
     */
    private byte[] receiveData = new byte[0];

    /**
     * initFlag stops a second serial open; receiveComplete is raised by ReadThread when a full
     * frame is stored.
     */
    private boolean initFlag = false;
    private boolean receiveComplete = false;

    /**
     * Building a new object closes whatever instance getInstance holds, releasing its USB
     * references or serial port; the new object is not stored in instance.
     */
    public PowerManager(Context context) {
        mContext = context;
        if (instance != null) {
            instance.close();
        }
    }

    /**
     * Joins two arrays into a new one; when either is null the other is returned as is, not
     * copied, and two nulls give null. ReadThread grows its buffer with this, starting from null.
     */
    private byte[] addBytes(byte[] data1, byte[] data2) {
        if (data1 == null) {
            if (data2 == null) {
                return null;
            } else {
                return data2;
            }
        } else {
            if (data2 == null) {
                return data1;
            } else {
                byte[] data3 = new byte[data1.length + data2.length];
                System.arraycopy(data1, 0, data3, 0, data1.length);
                System.arraycopy(data2, 0, data3, data1.length, data2.length);
                return data3;
            }
        }
    }

    /**
     * Creates the object on the first call only; later calls return the same object and ignore
     * their context argument.
     */
    public static PowerManager getInstance(Context context) {
        if (instance == null) {
            instance = new PowerManager(context);
        }
        return instance;
    }

    /**
     * Selects the USB connect type and returns open(int)'s code: 0 when a matching board was
     * found, 61442 when none, 61448 on an exception.
     */
    public int open() {
        mConnectType = 20000018;
        return open(mConnectType);
    }

    private int open(int productName) {
        int result = 0;
        int connect_type = productName;
        mConnectType = productName;

        // With a reader already chosen the scan is skipped and 0 is returned; close must run first
        // for a rescan.
        if (connect_type == 20000018) {
            boolean isUsbReader = usbReader != null;
            PendingIntent pendingIntent = null;
            try {
                if (usbReader == null) {
                    // From API level 31 Android requires a PendingIntent to state its mutability,
                    // so FLAG_IMMUTABLE is passed above level 30; the permission result comes back
                    // through this broadcast.
                    if (Build.VERSION.SDK_INT > 30) {
                        pendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
                    }
                    mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                    Map<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
                    Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
                    int tempPid = 0;
                    int tempVid = 0;
                    UsbDevice device = null;
                    //查找所有符合要求的USB设备，找到已有权限的就使用，否则使用最后一个
                    while (deviceIterator.hasNext()) {
                        device = deviceIterator.next();
                        tempPid = device.getProductId();
                        tempVid = device.getVendorId();
                        // Either of two ID pairs is accepted: the update-mode pair in UPDATE_PID
                        // and UPDATE_VID, or the normal pair that reopen looks for.
                        if ((tempPid == 0x289 && tempVid == 0x28E9) ||
                                (tempPid == 0x5750 && tempVid == 0x483)) {
                            using_usb_pid = tempPid;
                            using_usb_vid = tempVid;
                            usbReader = device;
                            if (mUsbManager.hasPermission(device)) {
                                isUsbReader = true;
                                break;
                            } else {
                                // requestPermission only asks and returns at once, so open can
                                // report 0 while permission is still pending, and the first
                                // command may then fail to open the device.
                                mUsbManager.requestPermission(device, pendingIntent);
                                isUsbReader = true;
                            }
                        }
                    }
                }
                setLog("isUsbReader[" + isUsbReader + "]");
                // isUsbReader stays false only when no device matched.
                if (!isUsbReader) {
                    result = 61442;
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = 61448;
            }
        } else {//串口init
            // A second serial open returns 61444 without touching the port; checkModule treats
            // that code as success.
            if (initFlag) {
                return 61444;
            }
            // The flag is set before the port opens, so after an exception (61448) it stays set
            // and close must run before another try.
            initFlag = true;
            try {
                // Each resource is made only when missing, so a partial earlier setup is reused
                // rather than duplicated.
                if (serial == null) {
                    serial = new Serial(serialPath, baudrate, 0);
                }
                if (mOutputStream == null) {
                    mOutputStream = serial.getOutputStream();
                }
                if (mInputStream == null) {
                    mInputStream = serial.getInputStream();
                }
                // The reader starts last, after the input stream exists, because it polls
                // mInputStream.
                if (mReadThread == null) {
                    mReadThread = new ReadThread();
                    mReadThread.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = 61448;
            }
        }
        return result;
    }

    public void close() {
        // No USB connection stays open between commands, since sendCommandUSB opens and closes one
        // per call, so dropping the references is all this path does.
        if (mConnectType == 20000018) {
            try {
                if (usbReader != null || mUsbManager != null) {
                    usbReader = null;
                    mUsbManager = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {//串口close
            // Cleared first so open can run again even if a close below throws.
            initFlag = false;
            try {
                if (mReadThread != null) {
                    // interrupt only sets the flag ReadThread's loop checks; the streams are
                    // closed right after without waiting for the thread to end.
                    mReadThread.interrupt();
                    mReadThread = null;
                }
                if (mOutputStream != null) {
                    mOutputStream.close();
                    mOutputStream = null;
                }
                if (mInputStream != null) {
                    mInputStream.close();
                    mInputStream = null;
                }
                if (serial != null) {
                    serial.close();
                    serial = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取版本号
     *
     * @return 版本号
     */
    public String getVersion() {
        readData = null;
        String version = "";
        byte[] command = get_version;
        // The local readData shadows the field; the field takes the same value on the next line.
        byte[] readData = sendCommand(command, null);
        this.readData = readData;
        // Reply layout: bytes 0 to 3 preamble, 4 and 5 length, 6 and 7 the echoed header, then
        // payload. The version is bytes 9 and 8, high byte first: 0x05 at byte 8 and 0x01 at byte
        // 9 give 0105, and stripping leading zeros leaves 105. An empty string means no reply or a
        // wrong header.
        if (readData != null && readData[6] == command[0] && readData[7] == command[1]) {
            version = StringUtil.toHexString(new byte[]{readData[9], readData[8]});
            version = version.replaceAll("^0+", "");
            setLog("version:" + version);
        }
        return version;
    }

    /**
     * 获取管脚电平
     *
     * @param pin 管脚号：
     *            {@link #MONEYBOX_IN}
     * @return 对应管脚的电平状态，执行命令遇到错误时返回61448
     */
    public int getPinLevel(int pin) {
        readData = null;
        byte[] command = get_pin_status;
        int rst = 61448;
        byte[] readData = sendCommand(command, null);
        this.readData = readData;
        // Only MONEYBOX_IN is decoded, from bit 0 of byte 8; any other pin, or a missing or
        // mismatched reply, gives 61448.
        if (readData != null && readData[6] == command[0] && readData[7] == command[1]) {
            if (pin == MONEYBOX_IN) {
                rst = readData[8] & 0x01;
            }
        }
        return rst;
    }

    /**
     * 设置管脚的电平状态
     *
     * @param pins   管脚号，多个，需要与levels数组中的值一一对应
     *               {@link #USB1}
     *               {@link #USB2}
     *               {@link #USB3}
     *               {@link #USB4}
     *               {@link #USB5}
     *               {@link #USB6}
     *               {@link #MPOS1}
     *               {@link #MPOS2}
     *               {@link #MONEYBOX_OUT}
     *               {@link #LAN}
     * @param levels 管脚电平级，多个，需要与pins数组中的值一一对应
     *               0：低
     *               1：高
     * @return 0：设置成功，
     * -2：参数错误
     * 61448：设置失败
     */
    public int setPinLevel(int[] pins, int[] levels) {
        // Unequal lengths give -2 before anything is sent; a null array throws
        // NullPointerException here.
        if (pins.length != levels.length) {
            return -2;
        }
        // Byte 0 is a mask of the USB outputs to change and byte 2 their levels; bytes 1 and 3 do
        // the same for MPOS1, MPOS2, MONEYBOX_OUT and LAN. A pin left out has 0 in its mask bit.
        // Pins {USB2, LAN} with levels {1, 0} give {0x02, 0x08, 0x02, 0x00}.
        byte[] postdData = new byte[]{0, 0, 0, 0};
        readData = null;
        for (int i = 0; i < pins.length; i++) {
            int pin = pins[i];
            int level = levels[i];
            // A bad level returns -2 partway through the loop, so nothing is sent even when
            // earlier pins were valid.
            if ((level != 1 && level != 0)) return -2;
            // Ids without a branch here, such as the LED ids or MONEYBOX_IN, are skipped without
            // error and the frame is still sent.
            if (pin == USB1) {
                postdData[0] |= 1;
                if (level == 1) {
                    postdData[2] |= 1;
                }
            } else if (pin == USB2) {
                postdData[0] |= 2;
                if (level == 1) {
                    postdData[2] |= 2;
                }
            } else if (pin == USB3) {
                postdData[0] |= 4;
                if (level == 1) {
                    postdData[2] |= 4;
                }
            } else if (pin == USB4) {
                postdData[0] |= 8;
                if (level == 1) {
                    postdData[2] |= 8;
                }
            } else if (pin == USB5) {
                postdData[0] |= 0x10;
                if (level == 1) {
                    postdData[2] |= 0x10;
                }
            } else if (pin == USB6) {
                postdData[0] |= 0x20;
                if (level == 1) {
                    postdData[2] |= 0x20;
                }
            } else if (pin == MPOS1) {
                postdData[1] |= 1;
                if (level == 1) {
                    postdData[3] |= 1;
                }
            } else if (pin == MPOS2) {
                postdData[1] |= 2;
                if (level == 1) {
                    postdData[3] |= 2;
                }
            } else if (pin == MONEYBOX_OUT) {
                postdData[1] |= 4;
                if (level == 1) {
                    postdData[3] |= 4;
                }
            } else if (pin == LAN) {
                postdData[1] |= 8;
                if (level == 1) {
                    postdData[3] |= 8;
                }
            }
        }
        byte[] command = set_pin_status;
        int rst = 61448;
        byte[] readData = sendCommand(command, postdData);
        this.readData = readData;
        // Success needs the echoed header and a 0 status in byte 8; anything else, including no
        // reply, is 61448.
        if (readData != null && readData[6] == command[0] && readData[7] == command[1] && readData[8] == 0) {
            rst = 0;
        }
        return rst;
    }

    /**
     * 设置LED灯的电平状态
     *
     * @param pins   管脚号，多个，需要与levels数组中的值一一对应
     *               {@link #RED_LED}
     *               {@link #GREEN_LED}
     *               {@link #YELLOW_LED}
     * @param levels 管脚电平级，多个，需要与pins数组中的值一一对应
     *               0：低
     *               1：高
     * @return 0：设置成功，
     * -2：参数错误
     * 61448：设置失败
     */
    public int setLedPinLevel(int[] pins, int[] levels) {
        if (pins.length != levels.length) {
            return -2;
        }
        // Only byte 0 carries data: bit 0 red, bit 1 green, bit 2 yellow. A level of 0 leaves the
        // bit clear, so any LED not given 1 in this call has a 0 bit. RED_LED and YELLOW_LED at 1
        // give {0x05, 0x00}.
        byte[] postdData = new byte[]{0, 0};
        readData = null;
        for (int i = 0; i < pins.length; i++) {
            int pin = pins[i];
            int level = levels[i];
            if ((level != 1 && level != 0)) return -2;
            if (pin == RED_LED) {
                if (level == 1) {
                    postdData[0] |= 1;
                }
            } else if (pin == GREEN_LED) {
                if (level == 1) {
                    postdData[0] |= 2;
                }
            } else if (pin == YELLOW_LED) {
                if (level == 1) {
                    postdData[0] |= 4;
                }
            }
        }
        // Same header and success test as setPinLevel; only the payload differs.
        byte[] command = set_pin_status;
        int rst = 61448;
        byte[] readData = sendCommand(command, postdData);
        this.readData = readData;
        if (readData != null && readData[6] == command[0] && readData[7] == command[1] && readData[8] == 0) {
            rst = 0;
        }
        return rst;
    }

    /**
     * 控制器充当透传的功能。
     *
     * @param whichSerial 串口1或串口2
     * @param data        要发送的数据；该功能下发的指令格式：帧头(4字节)+长度(2字节)+串口指令头(2字节)+数据内容+校验和(1字节)
     * @return 控制板返回的数据，可能为null
     */
    public byte[] serialCommand(int whichSerial, byte[] data) {
        readData = null;
        byte[] command = null;
        // Only 1 and 2 select a header; callers must pass one of them, because command is
        // dereferenced below.
        if (whichSerial == 1) {
            command = serial1_communicate;
        } else if (whichSerial == 2) {
            command = serial2_communicate;
        }
        byte[] readData = sendCommand(command, data);
        this.readData = readData;
        byte[] receive_data = null;
        if (readData != null && readData[6] == command[0] && readData[7] == command[1]) {
            // The payload starts after the echoed header at byte 8 and stops before the final
            // checksum byte; for a 12-byte reply that is bytes 8 to 10.
            receive_data = Arrays.copyOfRange(readData, 8, readData.length - 1);
        }
        return receive_data;
    }

    /**
     * 升级SP工具板
     *
     * @param updateFile：升级文件
     * @param callBack：回调
     */
    public void moduleUpdate(String updateFile, IUpdateCallBack callBack) {

        // Both are reset so a result or device from an earlier run cannot carry into this one.
        usbUpdateSuccess = false;
        updateUsbDevice = null;
        try {
            File file = new File(updateFile);
            if (!file.exists()) {
                setLog("not found update file");
            } else {
                if (sendUpdate(updateFile)) {
                    setLog("update success");
                    usbUpdateSuccess = true;
                    // reopen rescans and points usbReader at a device with the 0x5750/0x483 IDs
                    // for later commands.
                    reopen();

                } else {
                    setLog("update failed");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The callback runs in every case, with false for a missing file, a failed update or
            // an exception.
            if (callBack != null) {
                callBack.updateComplete(usbUpdateSuccess);
            }
        }
    }

    /**
     * 检测工具板是否存在
     *
     * @return true：检测工具板存在，false：不存在
     */
    public boolean checkModule() {
        // An already-open result (61444) is accepted as well as 0; any non-empty version then
        // counts as present.
        int openRst = open();
        if ((openRst == 0 || openRst == 61444)) {
            String version = getVersion();
            if (version != null && !version.isEmpty()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private void reopen() {
        // The 2 s pause comes before the rescan; the device list is read once, after it.
        sleepThread(2000);
        PendingIntent pendingIntent = null;
        if (Build.VERSION.SDK_INT > 30) {
            pendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
        }
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        Map<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        UsbDevice device = null;
        while (deviceIterator.hasNext()) {
            device = deviceIterator.next();
            int pid = device.getProductId();
            int vid = device.getVendorId();
            setLog("reopen() >>> usb device pid:" + pid + "/vid:" + vid);
            // Only the normal-mode pair matches here; when none is found usbReader keeps its
            // earlier value.
            if (pid == 0x5750 && vid == 0x483) {
                using_usb_pid = pid;
                using_usb_vid = vid;
                usbReader = device;
                setLog("reopen get usbReader complete");
                if (mUsbManager.hasPermission(device)) {
                    break;
                } else {
                    mUsbManager.requestPermission(device, pendingIntent);
                }
            }
        }
    }

    //查找指定pid/vid的升级USB设备并申请权限
    private boolean connectUsb(int pid, int vid) {
        // Returns true as soon as a match exists, even when permission was only requested and not
        // yet granted; updateUsbDevice ends as the first permitted match or, failing that, the
        // last match.
        setLog("update-connectUSB");
        int tempPid;
        int tempVid;
        boolean rst = false;
        UsbDevice device;
        PendingIntent pendingIntent = null;
        if (Build.VERSION.SDK_INT > 30) {
            pendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
        }
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        Map<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            device = deviceIterator.next();
            tempPid = device.getProductId();
            tempVid = device.getVendorId();
            if (tempPid == pid && tempVid == vid) {
                using_usb_pid = tempPid;
                using_usb_vid = tempVid;
                setLog("use pid:" + tempPid + ";vid:" + tempVid);
                updateUsbDevice = device;
                if (mUsbManager.hasPermission(device)) {
                    rst = true;
                    break;
                } else {
                    mUsbManager.requestPermission(device, pendingIntent);
                    rst = true;
                }
            }
        }
        return rst;
    }

    private byte[] sendCommand(byte[] sendData, byte[] otherData) {
        // Frame: preamble AA AA AA 88, a 2-byte length low byte first, header and payload, then
        // ToolUtil.sumCheck's byte. The length counts header and payload only: getVersion's 2-byte
        // header gives length 02 00 and a 9-byte frame.
        byte[] command = null;
        if (otherData != null) {
            command = ToolUtil.addBytes(sendData, otherData);
        } else {
            command = sendData;
        }
        byte[] command_len = new byte[2];
        command_len[0] = (byte) (command.length & 0xff);
        command_len[1] = (byte) ((command.length >> 8) & 0xff);
        command = ToolUtil.addBytes(command_len, command);
        byte[] sum = new byte[1];
        // The checksum is taken before the preamble is prepended, so it covers only length, header
        // and payload.
        sum[0] = ToolUtil.sumCheck(command);
        command = ToolUtil.addBytes(preamble_bytes, command);
        command = ToolUtil.addBytes(command, sum);

        byte[] value = null;
        // USB replies get a preamble check; serial replies skip it because ReadThread already
        // aligns on the preamble. Both wait up to 1800 ms.
        if (mConnectType == 20000018) {
            value = sendCommandUSB(command, true, 1800);
        } else {
            value = sendCommandSerial(command, false, 1800);
        }
        return value;
    }

    private byte[] sendCommandUSB(byte[] command, boolean headCheck, int timeOut) {
        byte[] receive = null;
        UsbEndpoint point_in = null;
        UsbEndpoint point_out = null;
        boolean connectFlag = false;
        if (usbReader == null) {
            setLog("sendCommandUSB usbReader is null");
            return receive;
        }
        UsbInterface usbInterface = null;
        UsbDeviceConnection connection = null;
        try {
            // Interface 0 is taken to carry the bulk endpoints, endpoint 0 as input and endpoint 1
            // as output.
            usbInterface = usbReader.getInterface(0);
            point_in = usbInterface.getEndpoint(0);
            point_out = usbInterface.getEndpoint(1);
            connection = mUsbManager.openDevice(usbReader);
            if (connection != null) {
                connectFlag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // One retry: when opening failed, reopen rescans for the normal-mode board and the open is
        // tried once more.
        if (!connectFlag) {
            try {
                reopen();

                usbInterface = usbReader.getInterface(0);
                point_in = usbInterface.getEndpoint(0);
                point_out = usbInterface.getEndpoint(1);

                connection = mUsbManager.openDevice(usbReader);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            if (connection == null) {
                setLog("usb connection is null");
                reopen();
            } else {
                // The true flag detaches any kernel driver bound to the interface.
                connection.claimInterface(usbInterface, true);

                // The write may take up to 3 s; its count is only logged, so a short or failed
                // write shows up as a missing reply.
                int out = connection.bulkTransfer(point_out, command, command.length, 1000 * 3);

                setLog("send[" + StringUtil.toHexString(command) + "] >>> out[" + out + "]");
                byte[] buffer = new byte[5 * 1024];
                int IN = connection.bulkTransfer(point_in, buffer, 5 * 1024, timeOut);

                setLog("receive ret[" + IN + "]");
                if (IN > 0) {
                    receive = Arrays.copyOfRange(buffer, 0, IN);
                    //分组输出
                    int tempSize = 512;
                    // The reply is logged in 512-byte slices; 1100 bytes give slices of 512, 512
                    // and 76.
                    int tempLen, tempOffset = 0;
                    byte[] temp = null;
                    while (true) {
                        tempLen = IN - tempOffset;
                        if (tempLen > tempSize) {
                            temp = Arrays.copyOfRange(receive, tempOffset, tempOffset + tempSize);
                            tempOffset += tempSize;
                            setLog("usb receive[" + StringUtil.toHexString(temp) + "]");
                            continue;
                        } else {
                            temp = Arrays.copyOfRange(receive, tempOffset, IN);
                            setLog("usb receive[" + StringUtil.toHexString(temp) + "]");
                            break;
                        }
                    }

                    // A reply shorter than the 10 bytes of the shortest frame is no reply; callers
                    // read up to byte 9.
                    if (headCheck && receive.length < 10) {
                        receive = null;
                    } else if (headCheck) {
                        boolean rightHead = true;
                        //检查帧头是否正确
                        for (int i = 0; i < preamble_bytes.length; i++) {
                            if (receive[i] != preamble_bytes[i]) {
                                rightHead = false;
                                setLog("sendCommandUSB receive head wrong");
                                break;
                            }
                        }
                        if (!rightHead) {
                            receive = null;
                        }
                    }
                } else {
                    setLog("usb no receive");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each call opens and closes its own connection, so nothing stays claimed between
            // commands.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return receive;
    }

    private byte[] sendCommandSerial(byte[] command, boolean headCheck, int timeOut) {
        // The lock spans write and wait, so two callers cannot clear or read each other's
        // receiveData.
        serialLock.lock();
        try {
            try {
                if (mOutputStream != null) {
                    // Reset before the write so a frame received before it is not taken as this
                    // command's reply.
                    receiveData = null;
                    receiveComplete = false;
                    mOutputStream.write(command);
                    setLog("send[" + StringUtil.toHexString(command) + "]");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                try {
                    if (switchUpdateSuccess) {
                        Thread.sleep(120);
                    } else {
                        Thread.sleep(10);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                long startTime = System.currentTimeMillis();

                // Polls every millisecond until ReadThread sets receiveComplete or the timeout
                // passes; timing starts after the pause, so the total wait can be the pause plus
                // timeOut.
                while (!receiveComplete && (System.currentTimeMillis() - startTime < timeOut)) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // On timeout receiveData is nulled, so null means no full frame arrived in time.
                if (receiveComplete) {
                    if (headCheck) {
                        //检查帧头是否正确
                        for (int i = 0; i < preamble_bytes.length; i++) {
                            if (receiveData[i] != preamble_bytes[i]) {
                                setLog("sendCommandSerial receive head wrong");
                                receiveData = null;
                                break;
                            }
                        }
                    }
                } else {
                    receiveData = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            serialLock.unlock();
        }
        return receiveData;
    }


    private void setLog(String log) {
        TLog.d(getClass().getSimpleName() + ":" + log);
    }

    /**
     * Sends the request once and tries the package; after a failure it repeats check and send up
     * to five times with 3 s pauses, so there are at most six send attempts and only
     * sendUpdatePackage's result decides success.
     */
    private boolean sendUpdate(String updateFile) {
        //1.发送请求升级命令
        byte[] data = decodeProjectBin(updateFile);
        int requestTimes = 0;

            requestOrCheck(REQUEST, data);
            sleepThread(3000);
            usbUpdateSuccess = sendUpdatePackage(updateFile);
        while (requestTimes < 5 && !usbUpdateSuccess) {
            sleepThread(3000);
            requestOrCheck(CHECK, data);
            requestTimes++;
            sleepThread(3000);
            usbUpdateSuccess = sendUpdatePackage(updateFile);
        }
        return usbUpdateSuccess;
    }

    private boolean sendUpdatePackage(String updateFile) {
        boolean sendUpdateSuccess = false;
        //连接升级USB设备
        boolean connectUpdateUSB = false;
        if (connectUsb(UPDATE_PID, UPDATE_VID)) {
            connectUpdateUSB = true;
        }
        if (connectUpdateUSB) {
            try {
                // The file is read again as raw bytes; chunks go out unframed, with no preamble or
                // checksum added.
                byte bytes[] = ToolUtil.getBytesFromFile(updateFile);
                // Chunks of 7000 bytes: all but the last go as DOWNLOAD_1 and the last as
                // DOWNLOAD_FINISH. 15000 bytes give [0,7000) and [7000,14000) then a final
                // [14000,15000); exactly 14000 gives one DOWNLOAD_1 chunk and a final
                // [7000,14000), because the loop needs more than 7000 left.
                int ps = 7000;
                int length = bytes.length;
                int count1 = 0, count2 = 0;
                setLog("project_bin_all length[" + length + "]");
                // A file of at most 7000 bytes goes out as the final chunk and returns that
                // reply's verdict directly, without the getVersion check below.
                if (length <= ps) {
                    count2 = length;
                    //3.发送最后1包
                    byte[] temp = Arrays.copyOfRange(bytes, count1, count2);
                    return requestUpdateCommand(temp, DOWNLOAD_FINISH);
                } else {
                    //2.循环发送下载固件指令
                    while (true) {
                        if (length - count1 > ps) {
                            count2 = count1 + ps;
                            setLog("count1[" + count1 + "] count2[" + count2 + "]");
                            byte[] temp = Arrays.copyOfRange(bytes, count1, count2);
                            requestUpdateCommand(temp, DOWNLOAD_1);
                            count1 = count2;

                        } else {
                            break;
                        }
                    }
                    count2 = length;
                    setLog("count1[" + count1 + "] count2[" + count2 + "]");
                    //3.发送最后1包
                    byte[] temp = Arrays.copyOfRange(bytes, count1, count2);
                    sendUpdateSuccess = requestUpdateCommand(temp, DOWNLOAD_FINISH);
                }
                // When the finish reply is not positive, the code waits 6 s and counts success if
                // getVersion returns anything other than null, "" (no reply) or "0.0".
                if (!sendUpdateSuccess) {
                    sleepThread(6000);
                    String tempVersion = getVersion();
                    setLog("tempVersion[" + tempVersion + "]");
                    if (tempVersion != null && !tempVersion.isEmpty() && !"0.0".equals(tempVersion)) {
                        sendUpdateSuccess = true;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sendUpdateSuccess;
    }

    private boolean requestOrCheck(int type, byte[] data) {
        boolean connectUpdateUSB = false;
        boolean sendUpdateSuccess = false;
        if (connectUsb(UPDATE_PID, UPDATE_VID)) {
            connectUpdateUSB = true;
        }
        if (connectUpdateUSB) {
            // cmd1 is the body without the update preamble, and its XOR is appended to the full
            // frame, whose prefix matches update_preamble_bytes. With the 6-byte data block the
            // frame is 5 + 4 + 6 + 1 = 16 bytes.
            byte[] cmd1 = StringUtil.toBytes("00078020" + StringUtil.toHexString(data));
            byte xor = ToolUtil.getXor(cmd1);
            byte[] cmd = StringUtil.toBytes("AAAAAA966900078020" + StringUtil.toHexString(data) + StringUtil.toHexString(new byte[]{xor}));
            sendUpdateSuccess = requestUpdateCommand(cmd, type);
        }
        return sendUpdateSuccess;
    }

    private boolean requestUpdateCommand(byte[] updateCMD, final int updateState) {
        boolean sendSuccess = false;
        // Needs connectUsb to have found a device first; otherwise false comes back at once.
        if (updateUsbDevice == null) {
            return sendSuccess;
        }
        UsbInterface usbInterface = updateUsbDevice.getInterface(0);
        UsbEndpoint point_in = usbInterface.getEndpoint(0);
        UsbEndpoint point_out = usbInterface.getEndpoint(1);
        UsbDeviceConnection connection = null;

        try {
            connection = mUsbManager.openDevice(updateUsbDevice);
            if (connection == null) {
                return sendSuccess;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return sendSuccess;
        }

        connection.claimInterface(usbInterface, true);

        // Both transfers time out after 5 s; the connection is closed right after the read, before
        // the reply is judged.
        int out = connection.bulkTransfer(point_out, updateCMD, updateCMD.length, 1000 * 5);
        setLog("send[" + StringUtil.toHexString(updateCMD) + "] >>> out[" + out + "]");

        byte[] buffer = new byte[5 * 1024];
        int IN = connection.bulkTransfer(point_in, buffer, buffer.length, 1000 * 5);
        setLog("receive ret[" + IN + "]");

        connection.close();

        readData = null;
        // -1 marks a failed read; otherwise the reply goes into readData for the checks below.
        if (IN != -1) {
            byte[] receiveData = Arrays.copyOfRange(buffer, 0, IN);
            readData = receiveData;
            setLog("usb receive[" + StringUtil.toHexString(receiveData) + "]");
        }
        // REQUEST always succeeds; CHECK needs at least 11 bytes with 0x01 at byte 9; DOWNLOAD_1
        // never does; DOWNLOAD_FINISH needs 0x00 at byte 9.
        if (updateState == REQUEST) {
            sendSuccess = true;
        } else if (updateState == CHECK) {
            if (readData != null && readData.length > 10 && IN != -1) {
                sendSuccess = readData[9] == 0x01;
            }
        } else if (updateState == DOWNLOAD_1) {
            sendSuccess = false;//此步不会接受到代表成功的值
        } else if (updateState == DOWNLOAD_FINISH) {
            if (readData != null && readData.length > 10 && IN != -1) {
                sendSuccess = readData[9] == 0x0;
            }
        }
        return sendSuccess;
    }

    private byte[] decodeProjectBin(String updateFile) {
        project_bin = null;
        try {
            project_bin = ToolUtil.getBytesFromFile(updateFile);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        setLog("project_bin length[" + project_bin.length + "]");
        if (project_bin == null) return null;
        // The length becomes 8 hex digits, then its bytes are reversed to put the low byte first.
        // For 107187 bytes (hex 1a2b3) the padded string is 0001a2b3 and codeLenth is b3a20100.
        String tempCodelength = Integer.toHexString(project_bin.length);
        setLog("codeLenth[" + tempCodelength + "] " + project_bin.length);
        int spacePos = 8;
        while (tempCodelength.length() < spacePos) {
            tempCodelength = "0" + tempCodelength;
        }

        int codeSize = tempCodelength.length();
        setLog("codeSize[" + codeSize + "]");
        String str1 = tempCodelength.substring(codeSize - 2, codeSize);
        String str2 = tempCodelength.substring(codeSize - 4, codeSize - 2);
        String str3 = tempCodelength.substring(codeSize - 6, codeSize - 4);
        // An int needs at most 8 hex digits, so after padding str4 is always the top 2 digits.
        String str4 = tempCodelength.substring(0, codeSize - 6);
        String codeLenth = str1 + str2 + str3 + str4;
        setLog("codeLenth[" + codeLenth + "]");

        byte[] bs = project_bin;
        // getCRC's result can exceed 16 bits; only its last 4 hex digits, its low 16 bits, are
        // kept below.
        String tempCRC = Long.toHexString(getCRC(bs, bs.length));
        setLog("tempCRC[" + tempCRC + "]");
        // Left-pads the CRC to 4 hex digits, then takes its low byte first, then its high byte.
        while (tempCRC.length() < 4) {
            tempCRC = "0" + tempCRC;
        }
        // For a CRC of 0x3a5 the padded 03a5 becomes a503.
        String crc = tempCRC.substring(tempCRC.length() - 2, tempCRC.length()) + tempCRC.substring(tempCRC.length() - 4, tempCRC.length() - 2);
        setLog("crc[" + crc + "]");

        //组装升级指令
        String cmdStr = codeLenth + crc;
        setLog("cmdStr[" + cmdStr + "]");
        setLog("cmdStr length[" + cmdStr.length() + "]");
        byte[] data1 = StringUtil.toBytes(cmdStr);
        return data1;
    }

    /**
     * An interrupt ends the sleep early and is swallowed, so the caller carries on.
     */
    private void sleepThread(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Accumulates serial bytes until one whole frame is present, then publishes it through
     * receiveData and receiveComplete for sendCommandSerial.
     */
    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            byte[] receive_bytes = null;
            while (!isInterrupted()) {
                try {
                    // available() is checked first so read never blocks and the loop can see an
                    // interrupt between reads.
                    if (mInputStream != null && mInputStream.available() > 0) {
                        byte[] buffer = new byte[64];
                        int size = mInputStream.read(buffer);
                        if (size > 0) {
                            byte[] temp_bytes = Arrays.copyOfRange(buffer, 0, size);
                            receive_bytes = addBytes(receive_bytes, temp_bytes);
                            // Bytes ahead of the preamble are noise: they are dropped, so a stray
                            // byte does not hide every later frame.
                            while (receive_bytes != null && receive_bytes.length >= 4 && !(receive_bytes[0] == preamble_bytes[0]
                                    && receive_bytes[1] == preamble_bytes[1] && receive_bytes[2] == preamble_bytes[2]
                                    && receive_bytes[3] == preamble_bytes[3])) {
                                receive_bytes = Arrays.copyOfRange(receive_bytes, 1, receive_bytes.length);
                            }
                            if (receive_bytes != null && receive_bytes.length > 5) {
                                // The length field is little-endian: bytes 5 and 4 form a hex
                                // string read in base 16, so 04 00 at bytes 4 and 5 gives 4.
                                int data_len = Integer.valueOf(StringUtil.toHexString(new byte[]{receive_bytes[5], receive_bytes[4]}), 16);
                                // A frame is preamble 4 + length 2 + data_len + checksum 1 bytes,
                                // so with data_len 4 this waits for 11 buffered bytes and copies
                                // exactly 11; any bytes after them are dropped with the buffer.
                                if ((receive_bytes.length - 7) >= data_len) {
                                    receiveData = Arrays.copyOfRange(receive_bytes, 0, preamble_bytes.length + data_len + 3);
                                    String responseStr = StringUtil.toHexString(receiveData);
                                    setLog("receiveData[" + responseStr + "], length[" + receiveData.length + "]");
                                    receiveComplete = true;
                                    receive_bytes = null;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Indexed by getCRC with a value masked to 0..255.
     */
    private long[] crc_16tab = {0, 4129, 8258, 12387,
            16516, 20645, 24774, 28903,
            33032, 37161, 41290, 45419,
            49548, 53677, 57806, 61935,
            4657, 528, 12915, 8786,
            21173, 17044, 29431, 25302,
            37689, 33560, 45947, 41818,
            54205, 50076, 62463, 58334,
            9314, 13379, 1056, 5121,
            25830, 29895, 17572, 21637,
            42346, 46411, 34088, 38153,
            58862, 62927, 50604, 54669,
            13907, 9842, 5649, 1584,
            30423, 26358, 22165, 18100,
            46939, 42874, 38681, 34616,
            63455, 59390, 55197, 51132,
            18628, 22757, 26758, 30887,
            2112, 6241, 10242, 14371,
            51660, 55789, 59790, 63919,
            35144, 39273, 43274, 47403,
            23285, 19156, 31415, 27286,
            6769, 2640, 14899, 10770,
            56317, 52188, 64447, 60318,
            39801, 35672, 47931, 43802,
            27814, 31879, 19684, 23749,
            11298, 15363, 3168, 7233,
            60846, 64911, 52716, 56781,
            44330, 48395, 36200, 40265,
            32407, 28342, 24277, 20212,
            15891, 11826, 7761, 3696,
            65439, 61374, 57309, 53244,
            48923, 44858, 40793, 36728,
            37256, 33193, 45514, 41451,
            53516, 49453, 61774, 57711,
            4224, 161, 12482, 8419,
            20484, 16421, 28742, 24679,
            33721, 37784, 41979, 46042,
            49981, 54044, 58239, 62302,
            689, 4752, 8947, 13010,
            16949, 21012, 25207, 29270,
            46570, 42443, 38312, 34185,
            62830, 58703, 54572, 50445,
            13538, 9411, 5280, 1153,
            29798, 25671, 21540, 17413,
            42971, 47098, 34713, 38840,
            59231, 63358, 50973, 55100,
            9939, 14066, 1681, 5808,
            26199, 30326, 17941, 22068,
            55628, 51565, 63758, 59695,
            39368, 35305, 47498, 43435,
            22596, 18533, 30726, 26663,
            6336, 2273, 14466, 10403,
            52093, 56156, 60223, 64286,
            35833, 39896, 43963, 48026,
            19061, 23124, 27191, 31254,
            2801, 6864, 10931, 14994,
            64814, 60687, 56684, 52557,
            48554, 44427, 40424, 36297,
            31782, 27655, 23652, 19525,
            15522, 11395, 7392, 3265,
            61215, 65342, 53085, 57212,
            44955, 49082, 36825, 40952,
            28183, 32310, 20053, 24180,
            11923, 16050, 3793, 7920
    };

    /**
     * Table-driven, one byte per step: the index is the byte XOR bits 8 to 15 of the running
     * value, masked to 0..255, and the new value is that entry XOR the value shifted left 8. The
     * mask removes the sign extension of b[i]. cksum is not cut to 16 bits, so higher bits pile
     * up, but they never reach the index and decodeProjectBin keeps only the low 16. From 0, a
     * first byte 0x01 picks entry 1.
     */
    private long getCRC(byte[] b, int len) {
        long cksum = 0;
        for (int i = 0; i < len; ++i) {
            long temp1 = (cksum >> 8);
            long temp2 = (int) b[i];
            long temp3 = temp1 ^ temp2;
            long temp4 = temp3 & 0xff;
            long temp5 = cksum << 8;
            int temp6 = (int) temp4;
            cksum = crc_16tab[temp6] ^ temp5;
            if (i == 21) {
                setLog("temp1[" + temp1 + "] temp2[" + temp2 + "] temp3[" + temp3 + "] temp4[" + temp4 + "] temp5[" + temp5 + "] temp6[" + temp6 + "] cksum[" + cksum + "]");
            }
        }
        return cksum;
    }

}
