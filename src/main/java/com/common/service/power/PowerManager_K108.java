/*
 * Drives a peripheral power module over USB or a serial port. It sets fill light and LCD backlight
 * brightness, reads peripheral and battery state, fetches the module version and can push a
 * firmware image in 1024-byte packages. Each query builds a payload, and sendCommand wraps it in a
 * frame of the form "[[ length payload CRC ]]". It then passes the frame to USBTools or to
 * sendCommandSerial. The caller checks the reply length, the command echoed at index 4 and a zero
 * status at index 5. On the serial path a background ReadThread appends incoming bytes to the
 * shared receiveData buffer, while sendCommandSerial, holding serialLock, clears that buffer,
 * writes and polls receiveComplete.
 */
package com.common.service.power;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.common.callback.IUpdateCallBack;
import com.common.service.util.TLog;
import com.common.service.util.USBTools;
import com.zenridex.tps550.api.serial.Serial;
import com.zenridex.tps550.api.util.StringUtil;
import com.zenridex.tps550.api.util.SystemUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 外设管理，包括补光灯、液晶屏背光的亮度设置，外设状态及电池电量的查询
 */
public class PowerManager_K108 {

    /**
     * Every outgoing frame starts with this marker and ends with end_bytes. ReadThread treats the
     * buffer as a full reply only once it begins with this marker and ends with end_bytes.
     */
    private static final byte[] preamble_bytes = {0x5b, 0x5b};//[[
    private static final byte[] end_bytes = {0x5d, 0x5d};//]]
    /**
     * One-byte command codes placed right after the length field. Replies echo the code at index
     * 4, and each caller compares that byte with element 0. The two-byte update command is instead
     * checked at indexes 6 and 7.
     */
    private static final byte[] get_version = {0x14};
    private static final byte[] set_fill_light_brightness = {0x10};
    private static final byte[] set_lcd_brightness = {0x11};
    private static final byte[] get_peripherals_state = {0x12};
    private static final byte[] get_battery_power = {0x13};
    private static final byte[] send_update_package = {(byte) 0x80, 0x07};

    private Context mContext;
    private Serial serial;
    private USBTools mUsbDeviceTools;
    private OutputStream mOutputStream;
    private InputStream mInputStream;
    private ReadThread mReadThread;
    private Lock serialLock = new ReentrantLock();
    private String serialPath;
    private int baudrate;
    private byte[] project_bin;
    private IUpdateCallBack mUpdateCallBack;
    /**
     * These flags are shared between threads. ReadThread sets receiveComplete and
     * sendCommandSerial polls it. receivePackageSuccess gates the next firmware package.
     * switchUpdateSuccess stretches the wait after each serial write from 10 to 120 ms.
     */
    private boolean serialUpdateSuccess = false, receiveComplete = false, switchUpdateSuccess = false, receivePackageSuccess = false;
    /**
     * Set when a serial open starts and cleared by close. While it is set, a second serial open
     * returns 61444 instead of building a second reader.
     */
    private boolean initFlag = false;
    /**
     * 1-based index of the next firmware package to send.
     */
    private int sendingCount = 1;
    /**
     * Collects the bytes of the current serial reply. sendCommandSerial resets it to null before
     * each write, and ReadThread appends to it.
     */
    private byte[] receiveData = new byte[0];
    // 20000018: USB, 20000019: 串口
    private int mConnectType = 20000018;
    /**
     * Posts update callbacks onto the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private static PowerManager_K108 instance;

    /**
     * Constructing directly closes the shared instance's connection. Only getInstance stores an
     * instance in the static field, and it calls this constructor only while that field is null,
     * so that path closes nothing.
     */
    public PowerManager_K108(Context context) {
        mContext = context;
        if (instance != null) {
            instance.close();
        }
    }

    /**
     * Creates the shared instance on first use. Later calls return it and ignore their context
     * argument.
     */
    public static PowerManager_K108 getInstance(Context context) {
        if (instance == null) {
            instance = new PowerManager_K108(context);
        }
        return instance;
    }

    /**
     * On a K108 this always selects USB with fresh USBTools; on other models there is no USB
     * helper, and a USB open fails with 61448.
     */
    public int open() {
        if (SystemUtil.getInternalModel().equals("K108")) {
            mConnectType = 20000018;
            mUsbDeviceTools = new USBTools(mContext, 22352, 1155);
        }
        return open(mConnectType);
    }

    /**
     * Records the type first, so that close and sendCommand later take the same path. USB returns
     * 0 only when a USB helper exists and connectUsb succeeds. On serial, the port, each stream
     * and the reader are built only if still null, so leftovers from an earlier open are reused.
     * Any exception while building them gives 61448.
     */
    private int open(int mConnectType) {
        this.mConnectType = mConnectType;
        int ret = 61448;
        if (mConnectType == 20000018) {
            ret = mUsbDeviceTools != null && mUsbDeviceTools.connectUsb() ? 0 : 61448;

        } else if (mConnectType == 20000019) {
            if (initFlag) {
                return 61444;
            }
            else {
                initFlag = true;
            }
            try {
                if (serial == null) {
                    serial = new Serial(serialPath, baudrate, 0);
                }
                if (mOutputStream == null) {
                    mOutputStream = serial.getOutputStream();
                }
                if (mInputStream == null) {
                    mInputStream = serial.getInputStream();
                }
                if (mReadThread == null) {
                    mReadThread = new ReadThread();
                    mReadThread.start();
                }
                ret = 0;
            } catch (Exception e) {
                e.printStackTrace();
                ret = 61448;
            }

        }
        return ret;
    }

    /**
     * Releases only the resources of the current mConnectType. On serial, the reader is
     * interrupted before its input stream is closed. Every field is then nulled and initFlag
     * cleared, so the next open rebuilds them.
     */
    public void close() {
        Log.i("PowerManager_K108", "close");
        if (mConnectType == 20000018) {
            if (mUsbDeviceTools != null) {
                mUsbDeviceTools.releaseUsb();
            }

        } else if (mConnectType == 20000019) {
            initFlag = false;
            try {
                if (mReadThread != null) {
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
     * 获取模块的版本号
     */
    public String getVersion () {
        String version = "";
        try {
            byte[] dataBytes = get_version;
            byte[] response = sendCommand(dataBytes, null);
            // A version reply is 33 bytes: markers and length (4), echo, status, 23 text bytes at
            // indexes 6 to 28, CRC and end marker. Any other length, a wrong echo or a nonzero
            // status leaves the empty string, which checkModule reads as failure.
            if (response != null && response.length == 33) {
                if (response[4] == dataBytes[0] && response[5] == 0x00) {
                    byte[] data = Arrays.copyOfRange(response, 6, 29);
                    // new String(byte[]) decodes with the platform default charset.
                    version = new String(data);
                    setLog("getVersion:" + version);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 设置补光灯亮度
     * @param Open_Close 为true时开灯，为false时关灯
     * @param Brightness 亮度值范围0-255
     */
    public int setFillLightBrightness (boolean Open_Close, int Brightness) {
        // An out-of-range value returns 61441 before anything is sent.
        if (Brightness < 0 || Brightness > 255) return 61441;
        int ret = 61448;
        byte[] data = new byte[2];
        // true sends 0x00 and false sends 0xFF, followed by one brightness byte, so 200 goes out
        // as 0xC8. The payload is 0x10 plus these 2 bytes, giving a length field of 7 and 11 bytes
        // on the wire.
        data[0] = (byte) (Open_Close ? 0x00 : 0xFF);
        data[1] = (byte) Brightness;
        try {
            byte[] dataBytes = set_fill_light_brightness;
            byte[] response = sendCommand(dataBytes, data);
            // A 10-byte reply holds markers, length, echo, status and CRC, with no data. Any
            // mismatch, a nonzero status or a null timeout result returns 61448.
            if (response != null && response.length == 10) {
                if (response[4] == dataBytes[0] && response[5] == 0x00) {
                    ret = 0;

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 设置液晶屏背光亮度
     * @param Brightness 亮度值范围0-100
     */
    public int setLcdBrightness (int Brightness) {
        // The range here is 0 to 100, not the fill light's 0 to 255. An out-of-range value returns
        // 61441 and nothing is sent.
        if (Brightness < 0 || Brightness > 100) return 61441;
        int ret = 61448;
        byte[] data = new byte[1];
        data[0] = (byte) Brightness;
        try {
            byte[] dataBytes = set_lcd_brightness;
            byte[] response = sendCommand(dataBytes, data);

            if (response != null && response.length == 10) {
                if (response[4] == dataBytes[0] && response[5] == 0x00) {
                    ret = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 获取外设连接状态
     */
    public int[] getPeripheralsState () {
        int[] status = null;
        try {
            byte[] dataBytes = get_peripherals_state;
            byte[] response = sendCommand(dataBytes, null);
            // An 11-byte reply carries one data byte at index 6, with one bit per peripheral.
            if (response != null && response.length == 11) {
                if (response[4] == dataBytes[0] && response[5] == 0x00) {
                    // The result is ordered print (bit 0), fill light (bit 1), scan (bit 2), the
                    // reverse of bit order. For example, 0x05 gives {1, 0, 1}. Any failure returns
                    // null.
                    int scanCtrl = (response[6] >> 2) & 0x01;//B2
                    int fillLightCtrl = (response[6] >> 1) & 0x01;//B1
                    int printCtrl = response[6] & 0x01;//B0
                    status = new int[]{printCtrl, fillLightCtrl, scanCtrl};
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * 获取模块的电量值
     */
    public int[] getBatteryPower () {
        int[] status = null;
        try {
            byte[] dataBytes = get_battery_power;
            byte[] response = sendCommand(dataBytes, null);
            // A 12-byte reply carries two data bytes at indexes 6 and 7. They are widened as
            // signed Java bytes, so 0x64 gives 100. Any failure returns null.
            if (response != null && response.length == 12) {
                if (response[4] == dataBytes[0] && response[5] == 0x00) {
                    status = new int[]{response[6], response[7]};
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }


    /**
     * Holding serialLock for the whole write-wait-read exchange keeps one command's reply from
     * mixing with another's. The caller gets the completed frame or null.
     */
    public byte[] sendCommandSerial(byte[] sendData, int timeout) {
        serialLock.lock();
        try {
            try {
                if (mOutputStream != null) {
                    // Clearing the buffer and flag before the write makes this command's reply
                    // start a fresh frame. addBytes treats the null buffer as empty.
                    receiveData = null;
                    receiveComplete = false;
                    mOutputStream.write(sendData);
                    setLog("send[" + StringUtil.toHexString(sendData) + "]");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (switchUpdateSuccess) {
                    Thread.sleep(120);
                }
                else {
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Polls every millisecond until ReadThread flags a full frame or timeout ms have
            // passed since the settle wait. With the 1000 ms from sendCommand, the worst case is
            // about 1010 ms, or 1120 ms while switchUpdateSuccess is set.
            long currentTimeMillis = System.currentTimeMillis();
            while (!receiveComplete && System.currentTimeMillis() - currentTimeMillis < timeout) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // A partial frame at timeout is dropped, so the caller gets null.
            if (!receiveComplete) {
                receiveData = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            serialLock.unlock();
        }
        return receiveData;
    }

    /**
     * Polls the input stream every 10 ms and reads at most 64 bytes at a time. A reply spread over
     * several reads is joined in receiveData.
     */
    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                try {
                    if (mInputStream == null) {
                        continue;
                    }
                    if (mInputStream.available() > 0) {
                        byte[] tempBytes = new byte[64];
                        int receiveLen = mInputStream.read(tempBytes);
                        if (receiveLen > 0) {
                            byte[] tempReceive = Arrays.copyOfRange(tempBytes, 0, receiveLen);
                            receiveData = addBytes(receiveData, tempReceive);
                            // The frame counts as complete once it is longer than 9 bytes, starts
                            // with "[[" and ends with "]]". The shortest reply any caller accepts
                            // is 10 bytes.
                            if (receiveData != null && receiveData.length > 9
                                    && receiveData[0] == preamble_bytes[0]
                                    && receiveData[1] == preamble_bytes[1]
                                    && receiveData[receiveData.length - 2] == end_bytes[0]
                                    && receiveData[receiveData.length - 1] == end_bytes[1]) {

                                receiveComplete = true;
                                String content = StringUtil.toHexString(receiveData);
                                setLog("receiveData[" + content + "], length[" + receiveData.length + "]");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    sleep(10);
                } catch (InterruptedException e) {
                    // sleep clears the interrupt flag when it throws. Interrupting again is what
                    // lets the while condition see close's request and end the loop.
                    interrupt();
                }
            }
        }
    }


    /**
     * Optional data is appended to the command bytes to form the payload, which is then framed.
     */
    private byte[] sendCommand(byte[] characterBytes, byte[] data) {
        if (data != null) {
            characterBytes = addBytes(characterBytes, data);
        }
        // The length field counts the payload plus 4 bytes (the field itself and the CRC), low
        // byte first. For getVersion the payload is {0x14}, so the length is 5 and the field is
        // {0x05, 0x00}.
        int length = characterBytes.length + 2 + 2;
        byte[] high_low_bytes = {(byte) (length & 0xff), (byte) ((length >> 8) & 0xff)};
        byte[] send;
        byte[] frame_bytes;

        frame_bytes = addBytes(high_low_bytes, characterBytes);
        // The CRC covers the length field and payload, not the markers. getVersion sends 5B 5B 05
        // 00 14, then the CRC low and high bytes, then 5D 5D: 9 bytes.
        byte[] CRC = getCRC(frame_bytes);
        send = addBytes(preamble_bytes, frame_bytes);
        send = addBytes(send, CRC);
        send = addBytes(send, end_bytes);

        byte[] result;

        // mUsbDeviceTools is created only in open() on a K108, so the USB branch relies on that
        // call having run. Both branches wait up to 1000 ms.
        if (mConnectType == 20000018) {
            result = mUsbDeviceTools.sendCommandUSB(send, 1000);
        } else {
            result = sendCommandSerial(send, 1000);
        }
        return result;
    }

    /**
     * Adds the bytes as signed values. Above 255 it returns the low byte of the sum's
     * two's-complement negation; otherwise it returns the low byte of the sum. For example, {0x7F,
     * 0x7F, 0x7F} sums to 381, which gives -381 and so 0x83.
     */
    private byte sumCheck(byte[] cmdData) {
        int sum = 0;
        byte cc;
        for (int i = 0; i < cmdData.length; i++)
            sum += cmdData[i];
        if (sum > 255)
            cc = (byte) (~sum + 1);
        else
            cc = (byte) sum;
        return (byte) (0xFF & cc);
    }

    /**
     * Returns a new concatenated array. If one argument is null it returns the other array itself,
     * uncopied, and it returns null only when both are null.
     */
    private byte[] addBytes (byte[] data1, byte[] data2) {
        if (data1 == null) {
            if (data2 == null) return null;
            else return data2;
        }
        if (data2 == null) {
            return data1;
        }
        byte[] data3 = new byte[data1.length + data2.length];
        System.arraycopy(data1, 0, data3, 0, data1.length);
        System.arraycopy(data2, 0, data3, data1.length, data2.length);
        return data3;
    }

    /**
     * Sends the image stop-and-wait on its own thread. packageNum is length/1024 + 1, so a
     * 2500-byte image gives 3 packages covering bytes 0-1023, 1024-2047 and 2048-2499. Each
     * package is prefixed with the low 8 bits of main_version and version.
     */
    private void sendUpdate(final int main_version, final int version) {
        final int packageNum = project_bin.length / 1024 + 1;
        // Pre-set so the first package goes out at once. After that only a status 0x00 reply
        // re-arms it, and the loop rechecks every 50 ms.
        receivePackageSuccess = true;
        sendingCount = 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (sendingCount <= packageNum) {
                    try {
                        if (receivePackageSuccess) {
                            receivePackageSuccess = false;
                            setLog("sending package " + sendingCount);
                            byte[] dataBytes;
                            if (sendingCount < packageNum) {
                                dataBytes = addBytes(new byte[]{(byte) main_version, (byte) version}, Arrays.copyOfRange(project_bin, (sendingCount - 1) * 1024, sendingCount * 1024));
                            } else {
                                dataBytes = addBytes(new byte[]{(byte) main_version, (byte) version}, Arrays.copyOfRange(project_bin, (sendingCount - 1) * 1024, project_bin.length));
                            }
                            byte[] response = sendCommand(send_update_package, dataBytes);
                            if (response != null && response.length == 12) {
                                // The reply must be 12 bytes and echo both command bytes and both
                                // version bytes. Byte 10 then decides the outcome: 0x00 accepts
                                // the package, 0x01 ends the update as successful, and any other
                                // value reports serialUpdateSuccess as it stands.
                                if (response[6] == send_update_package[0] && response[7] == send_update_package[1] && response[8] == main_version && response[9] == version) {
                                    if (response[10] == 0x00) {
                                        receivePackageSuccess = true;
                                        setLog("receiveUpdatePackage success");

                                    } else if (response[10] == 0x01) {
                                        serialUpdateSuccess = true;
                                        switchUpdateSuccess = false;
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mUpdateCallBack != null) {
                                                    mUpdateCallBack.updateComplete(serialUpdateSuccess);
                                                }
                                            }
                                        });
                                        setLog("module update success!");
                                    } else {
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mUpdateCallBack != null) {
                                                    mUpdateCallBack.updateComplete(serialUpdateSuccess);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                            // Advances after each send whatever the reply. The next send still
                            // waits for receivePackageSuccess.
                            sendingCount++;
                        }

                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Also accepts 61444, a serial port already open, before asking for the version. The module
     * counts as present only when a non-empty version string returns; any other open result gives
     * false.
     */
    public boolean checkModule()
    {
        int ret = open();
        if(ret == 0 || ret == 61444) {
            String ver = getVersion();
            if(ver == null || ver.isEmpty()) {
                return false;
            }
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * For each byte, the table index is the byte XOR the running value's high byte, and the new
     * value is the table entry XOR the old value shifted left 8. Bits above 16 can build up in the
     * int, but the index mask and the two output bytes never read them. The result is low byte
     * first, like the length field.
     */
    public byte[] getCRC(byte[] Byte_Adds) {
        int crc = 0;
        for (byte aByte_Adds : Byte_Adds) {
            int tab;
            tab = (aByte_Adds & 0xff) ^ (crc >> 8);
            crc = (int) (crc_16tab[tab & 0xff] ^ (crc << 8));
        }
        return new byte[]{(byte) (crc & 0xff), (byte) ((crc >> 8) & 0xff)};
    }

    /**
     * 256 entries, indexed by a masked byte in getCRC. The long values are narrowed to int there.
     */
    private long[] crc_16tab = {
            0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5, 0x60c6, 0x70e7,
            0x8108, 0x9129, 0xa14a, 0xb16b, 0xc18c, 0xd1ad, 0xe1ce, 0xf1ef,
            0x1231, 0x0210, 0x3273, 0x2252, 0x52b5, 0x4294, 0x72f7, 0x62d6,
            0x9339, 0x8318, 0xb37b, 0xa35a, 0xd3bd, 0xc39c, 0xf3ff, 0xe3de,
            0x2462, 0x3443, 0x0420, 0x1401, 0x64e6, 0x74c7, 0x44a4, 0x5485,
            0xa56a, 0xb54b, 0x8528, 0x9509, 0xe5ee, 0xf5cf, 0xc5ac, 0xd58d,
            0x3653, 0x2672, 0x1611, 0x0630, 0x76d7, 0x66f6, 0x5695, 0x46b4,
            0xb75b, 0xa77a, 0x9719, 0x8738, 0xf7df, 0xe7fe, 0xd79d, 0xc7bc,
            0x48c4, 0x58e5, 0x6886, 0x78a7, 0x0840, 0x1861, 0x2802, 0x3823,
            0xc9cc, 0xd9ed, 0xe98e, 0xf9af, 0x8948, 0x9969, 0xa90a, 0xb92b,
            0x5af5, 0x4ad4, 0x7ab7, 0x6a96, 0x1a71, 0x0a50, 0x3a33, 0x2a12,
            0xdbfd, 0xcbdc, 0xfbbf, 0xeb9e, 0x9b79, 0x8b58, 0xbb3b, 0xab1a,
            0x6ca6, 0x7c87, 0x4ce4, 0x5cc5, 0x2c22, 0x3c03, 0x0c60, 0x1c41,
            0xedae, 0xfd8f, 0xcdec, 0xddcd, 0xad2a, 0xbd0b, 0x8d68, 0x9d49,
            0x7e97, 0x6eb6, 0x5ed5, 0x4ef4, 0x3e13, 0x2e32, 0x1e51, 0x0e70,
            0xff9f, 0xefbe, 0xdfdd, 0xcffc, 0xbf1b, 0xaf3a, 0x9f59, 0x8f78,
            0x9188, 0x81a9, 0xb1ca, 0xa1eb, 0xd10c, 0xc12d, 0xf14e, 0xe16f,
            0x1080, 0x00a1, 0x30c2, 0x20e3, 0x5004, 0x4025, 0x7046, 0x6067,
            0x83b9, 0x9398, 0xa3fb, 0xb3da, 0xc33d, 0xd31c, 0xe37f, 0xf35e,
            0x02b1, 0x1290, 0x22f3, 0x32d2, 0x4235, 0x5214, 0x6277, 0x7256,
            0xb5ea, 0xa5cb, 0x95a8, 0x8589, 0xf56e, 0xe54f, 0xd52c, 0xc50d,
            0x34e2, 0x24c3, 0x14a0, 0x0481, 0x7466, 0x6447, 0x5424, 0x4405,
            0xa7db, 0xb7fa, 0x8799, 0x97b8, 0xe75f, 0xf77e, 0xc71d, 0xd73c,
            0x26d3, 0x36f2, 0x0691, 0x16b0, 0x6657, 0x7676, 0x4615, 0x5634,
            0xd94c, 0xc96d, 0xf90e, 0xe92f, 0x99c8, 0x89e9, 0xb98a, 0xa9ab,
            0x5844, 0x4865, 0x7806, 0x6827, 0x18c0, 0x08e1, 0x3882, 0x28a3,
            0xcb7d, 0xdb5c, 0xeb3f, 0xfb1e, 0x8bf9, 0x9bd8, 0xabbb, 0xbb9a,
            0x4a75, 0x5a54, 0x6a37, 0x7a16, 0x0af1, 0x1ad0, 0x2ab3, 0x3a92,
            0xfd2e, 0xed0f, 0xdd6c, 0xcd4d, 0xbdaa, 0xad8b, 0x9de8, 0x8dc9,
            0x7c26, 0x6c07, 0x5c64, 0x4c45, 0x3ca2, 0x2c83, 0x1ce0, 0x0cc1,
            0xef1f, 0xff3e, 0xcf5d, 0xdf7c, 0xaf9b, 0xbfba, 0x8fd9, 0x9ff8,
            0x6e17, 0x7e36, 0x4e55, 0x5e74, 0x2e93, 0x3eb2, 0x0ed1, 0x1ef0
    };

    /**
     * Writes a debug line through TLog, prefixed with the class's simple name.
     */
    private void setLog(String msg) {
        TLog.d(getClass().getSimpleName() + ":" + msg);
    }

}
