/*
 * Drives a locker controller over an RS-485 serial port with framed request/reply commands, and
 * pushes firmware to it in 1024-byte packages. init opens the serial port and starts a ReadThread
 * that appends incoming bytes to the shared receiveData buffer and sets receiveComplete once a
 * whole frame has arrived; destroy stops the thread and closes the port. Each query goes through
 * sendCommand, which frames the command and calls sendData, which clears the buffer, writes under
 * serialLock and polls until the reader completes a frame or the timeout passes. moduleUpdate
 * sends a switch-to-update command carrying the image length and CRC, then sendUpdate streams
 * packages on a background thread and reports through IUpdateCallBack. Without init, mOutputStream
 * is null, nothing is written and commands time out.
 */
package com.common.service.deliverylocker;

import android.os.Handler;
import android.os.Looper;

import com.common.callback.IUpdateCallBack;
import com.common.pos.api.util.PosUtil;
import com.common.service.util.TLog;
import com.common.service.util.ToolUtil;
import com.zenridex.tps550.api.serial.Serial;
import com.zenridex.tps550.api.util.StringUtil;
import com.zenridex.tps550.api.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DeliveryLocker {
    /**
     * Serializes whole request/reply exchanges so two callers cannot interleave writes or reset
     * each other's reply buffer.
     */
    private Lock serialLock = new ReentrantLock();
    private int mConnectType = 20000019;

    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private ReadThread mReadThread;

    /**
     * Every frame, sent or received, starts with these four bytes, then a two-byte little-endian
     * length, the two command bytes plus payload, and a one-byte sum check, so a frame is 7 bytes
     * longer than its length field.
     */
    private static final byte[] preamble_bytes = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x88};
    /**
     * Replies echo the two command bytes at indexes 6 and 7, and the reply checks below compare
     * against that echo.
     */
    private static final byte[] get_version = {0x11, 0x00};
    private static final byte[] get_cabinet_status = {0x11, 0x01};
    private static final byte[] open_cabinet = {0x10, 0x03};
    private static final byte[] switch_update = {(byte) 0x80, 0x01};
    private static final byte[] send_update_package = {(byte) 0x80, 0x07};

    /**
     * Firmware image read by decodeProjectBin and later sliced into packages by sendUpdate, so
     * moduleUpdate must load it before sendUpdate runs.
     */
    private byte[] project_bin;
    private Serial serial;
    /**
     * Result handed to the update callback; reset to false at the start of each update and set to
     * true only when the module answers a package with 0x01.
     */
    private boolean serialUpdateSuccess = false;
    /**
     * receiveComplete and receiveData are shared by ReadThread, which appends and sets the flag,
     * and sendData, which resets both before writing and reads them after polling.
     */
    private boolean receiveComplete = false;
    private byte[] receiveData;
    /**
     * While true, sendData pauses 120 ms instead of 10 ms after each write; set when the module
     * accepts the switch command and cleared when the package loop ends.
     */
    private boolean switchUpdateSuccess = false;
    /**
     * Gate for the sendUpdate loop: a package is sent only while this is true, and it becomes true
     * again only after a 0x00 acknowledgement.
     */
    private boolean receivePackageSuccess = false;

    private boolean initFlag = false;
    /**
     * 1-based number of the next package; package n covers bytes 1024*(n-1) up to 1024*n of
     * project_bin.
     */
    private int sendingCount = 1;

    private IUpdateCallBack mUpdateCallBack;
    /**
     * Bound to the main looper, so update callbacks posted from the sending thread run on the main
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public DeliveryLocker() {
        // Starts empty rather than null; addBytes treats both alike when the reader appends.
        receiveData = new byte[0];
    }

    /**
     * 初始化锁模块。
     */
    public int init(int connectType) {
        // Stored even when the call is rejected below as a repeat.
        mConnectType = connectType;
        // A second call before destroy returns 61444 without reopening anything.
        if (initFlag)
            return 61444;
        // Set before opening, so after a failed open a later call still returns 61444 until
        // destroy clears it.
        initFlag = true;

        try {
            // Each piece is created only if absent, so whatever a previous attempt already set up
            // is reused.
            if (serial == null) {
                // Index 0 of the locker serial settings is used as the device path and index 1 as
                // the baud rate text; a non-numeric rate throws NumberFormatException, caught
                // below as 61448.
                String path = SystemUtil.getDeliveryLockerSerialMsg(0);
                int baudrate = Integer.valueOf(SystemUtil.getDeliveryLockerSerialMsg(1));
                serial = new Serial(path, baudrate, 0);
            }
            if (mOutputStream == null) {
                mOutputStream = serial.getOutputStream();
            }
            if (mInputStream == null) {
                mInputStream = serial.getInputStream();
            }
            if (mReadThread == null) {
                // The reader must be running before any command, since sendData only waits for it
                // to mark a reply complete.
                mReadThread = new ReadThread();
                mReadThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 61448;
        }

        return 0;
    }

    /**
     * 销毁锁模块。
     */
    public void destroy() {
        initFlag = false;
        try {
            // The reader checks its interrupt flag only between reads, so it is interrupted before
            // the streams it reads are closed.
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

    /**
     * 获取锁模块版本号。
     */
    public String getVersion(int address, int box) {
        // Stays empty on no reply, on a reply for another command or unit, or on an exception.
        String version = "";
        byte[] data = new byte[]{(byte) address, (byte) box};

        try {
            byte[] receiveData = sendCommand(get_version, data);
            if (receiveData != null) {
                // A version reply is 13 bytes: preamble 4, length 2, command echo 2, address, box,
                // two version bytes and the check byte; masking with 0xFF lets addresses above 127
                // match the signed byte.
                if (receiveData.length == 13 && receiveData[6] == get_version[0] && receiveData[7] == get_version[1]
                        && (receiveData[8] & 0xFF) == address && (receiveData[9] & 0xFF) == box) {
                    byte[] tempData = new byte[]{receiveData[10], receiveData[11]};
                    // Bytes 0x01 and 0x02 at indexes 10 and 11, for example, give the hex text of
                    // 01 02.
                    version = StringUtil.toHexString(tempData);
                } else {
                    version = "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * 查询锁仓状态（关闭或开启）。
     */
    public int getStatus(int address, int box) {
        // 61448 is returned for a timeout, a mismatched reply or an exception.
        int result = 61448;
        byte[] data = new byte[]{(byte) address, (byte) box};

        try {
            byte[] receiveData = sendCommand(get_cabinet_status, data);
            if (receiveData != null) {
                // Status replies are 12 bytes, with a single status byte at index 10 between the
                // box echo and the check byte.
                if (receiveData.length == 12 && receiveData[6] == get_cabinet_status[0] && receiveData[7] == get_cabinet_status[1]
                        && (receiveData[8] & 0xFF) == address && (receiveData[9] & 0xFF) == box) {
                    // The status byte is sign-extended, so 0x00 gives 0, 0x01 gives 1 and 0xFF
                    // would give -1.
                    result = receiveData[10];
                } else {
                    result = 61448;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 开启指定仓。
     */
    public int open(int address, int box) {
        int result = 61448;
        byte[] data = new byte[]{(byte) address, (byte) box};

        try {
            byte[] receiveData = sendCommand(open_cabinet, data);
            if (receiveData != null) {
                if (receiveData.length == 12 && receiveData[6] == open_cabinet[0] && receiveData[7] == open_cabinet[1]
                        && (receiveData[8] & 0xFF) == address && (receiveData[9] & 0xFF) == box) {
                    // Status 0x00 maps to 0, 0xFE to 61451, and 0xFF or any other value to 61448.
                    if (receiveData[10] == (byte) 0x00)
                        result = 0;
                    else if (receiveData[10] == (byte) 0xff)
                        result = 61448;
                    else if (receiveData[10] == (byte) 0xfe)
                        result = 61451;
                    else
                        result = 61448;
                } else {
                    result = 61448;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * 更新锁模块程序。
     */
    public void moduleUpdate(int address, int box, String updatePath, IUpdateCallBack callBack) {
        // Kept in a field so the package thread started by sendUpdate can report later.
        mUpdateCallBack = callBack;
        serialUpdateSuccess = false;
        File file = new File(updatePath);
        // A missing file is reported at once with false on the caller's thread, unlike the posted
        // callbacks of the package loop.
        if (!file.exists()) {
            setLog("not found update file");
            if (callBack != null)
                callBack.updateComplete(serialUpdateSuccess);
            return;
        }
        byte[] data = new byte[]{(byte) address, (byte) box};
        // The switch payload is address and box followed by the length-and-CRC header; a read
        // failure yields null and goes straight to the false callback.
        byte[] image = decodeProjectBin(updatePath);
        byte[] updateData = image == null ? null : addBytes(data, image);
        if (updateData != null) {
            // Gets sendCommand's 5000 ms timeout instead of the 1000 ms used for other commands.
            byte[] receiveData = sendCommand(switch_update, updateData);
            if (receiveData != null) {
                if (receiveData.length == 12 && receiveData[6] == switch_update[0] && receiveData[7] == switch_update[1]
                        && (receiveData[8] & 0xFF) == address && (receiveData[9] & 0xFF) == box
                        && receiveData[10] == (byte) 0x00) {
                    // Set before sendUpdate so every package write is followed by the longer 120
                    // ms pause.
                    switchUpdateSuccess = true;
                    setLog("switchToUpdate success");
                    sendUpdate(address, box);
                    // From here the result comes asynchronously from sendUpdate, so this path must
                    // not call the callback itself.
                    return;
                }
            }
        }

        // Reached on no reply, a mismatched reply or a non-zero status; serialUpdateSuccess is
        // still false here.
        if (callBack != null) {
            callBack.updateComplete(serialUpdateSuccess);
        }
    }

    /**
     * 发送数据到锁模块。
     */
    public byte[] sendData(byte[] sendData, int delay) {
        // The RS-485 status is set to 1 before writing and back to 0 after the write and pause,
        // before listening for the reply.
        PosUtil.setRs485Status(1);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }
        serialLock.lock();
        try {
            try {
                if (mOutputStream != null) {
                    // Clearing buffer and flag before writing makes the reader assemble only bytes
                    // arriving from now on as this command's reply.
                    receiveData = null;
                    receiveComplete = false;
                    mOutputStream.write(sendData);
                    setLog("send[" + StringUtil.toHexString(sendData) + "]");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (switchUpdateSuccess)
                    Thread.sleep(120);
                else
                    Thread.sleep(10);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            // The timeout counts only from here, after the pause, so a 1000 ms command can block
            // for about 1020 ms in total.
            long start = System.currentTimeMillis();
            PosUtil.setRs485Status(0);
            // Polls every millisecond until the reader flags a complete frame or delay
            // milliseconds pass.
            while (true) {
                if (!receiveComplete && (System.currentTimeMillis() - start) < delay) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            // On timeout any partial frame is discarded, so callers get null both for no answer
            // and for an incomplete one.
            if (!receiveComplete)
                receiveData = null;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            serialLock.unlock();
        }

        // Read after the lock is released; callers check for null and then parse the frame.
        return receiveData;
    }

    /**
     * 从串口读取数据的线程。
     */
    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                try {
                    if (mInputStream == null)
                        continue;
                    // Reads at most 64 bytes per call, so a longer frame arrives over several
                    // reads and is joined in receiveData.
                    byte[] buffer = new byte[64];
                    int size = mInputStream.read(buffer);
                    if (size > 0) {
                        byte[] tempData = Arrays.copyOfRange(buffer, 0, size);
                        // After sendData sets receiveData to null, addBytes returns the new chunk
                        // itself, starting a fresh frame.
                        receiveData = addBytes(receiveData, tempData);
                        // More than 7 bytes are needed before the preamble and length bytes can be
                        // examined.
                        if (receiveData != null && receiveData.length > 7) {
                            if (receiveData[0] == preamble_bytes[0] && receiveData[1] == preamble_bytes[1]
                                    && receiveData[2] == preamble_bytes[2] && receiveData[3] == preamble_bytes[3]) {
                                // Index 4 is the low byte and 5 the high byte; joining their hex
                                // in reverse order and parsing base 16 gives the length, e.g. 05
                                // 00 gives "0005", which is 5.
                                int dataLen = Integer.valueOf(StringUtil.toHexString(new byte[]{receiveData[5], receiveData[4]}), 16);
                                // A 12-byte reply with length 5 gives 12 - 7 = 5, so it is
                                // complete; the check byte is not verified.
                                if ((receiveData.length - 7) == dataLen) {
                                    receiveComplete = true;
                                    setLog("receiveData[" + StringUtil.toHexString(receiveData) + "]");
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

    private byte[] sendCommand(byte[] characterBytes, byte[] dataBytes) {
        byte[] cmdByte, sendData, crcCheckByte, checkByte = null;
        byte checkData;
        int dataLen, timeOut;

        // The payload follows the two command bytes, and dataLen counts both.
        cmdByte = addBytes(characterBytes, dataBytes);
        dataLen = cmdByte.length;
        // The switch-to-update command gets 5000 ms; every other command gets 1000 ms.
        if (characterBytes[0] == switch_update[0] && characterBytes[1] == switch_update[1])
            timeOut = 5000;
        else
            timeOut = 1000;

        // For getVersion at address 1, box 2: cmdByte 11 00 01 02 gives dataLen 4, length bytes 04
        // 00, check 0x18 and the frame AA AA AA 88 04 00 11 00 01 02 18.
        byte[] dataLenBytes = new byte[]{(byte) (dataLen & 0xFF), (byte) ((dataLen >> 8) & 0xFF)};
        crcCheckByte = addBytes(dataLenBytes, cmdByte);
        // The check covers the length and command bytes but not the preamble.
        checkData = sumCheck(crcCheckByte);

        sendData = addBytes(preamble_bytes, crcCheckByte);
        checkByte = new byte[]{checkData};
        sendData = addBytes(sendData, checkByte);

        return sendData(sendData, timeOut);
    }

    /**
     * Adds the bytes as signed Java values; a total above 0xFF is negated in two's complement
     * before keeping the low 8 bits, so 0x123 becomes -0x123 with low byte 0xDD, while a total of
     * 0x18 stays 0x18.
     */
    private byte sumCheck(byte[] data) {
        byte tempData;
        int tempSum = 0;
        for (int i = 0; i < data.length; i++) {
            tempSum = tempSum + data[i];
        }
        if (tempSum > 0xFF)
            tempSum = (~tempSum) + 1;
        tempSum = tempSum & 0xFF;
        tempData = (byte) tempSum;
        return tempData;
    }

    /**
     * Returns a new array holding data1 then data2; when one side is null the other array itself
     * is returned, not a copy, and two nulls give null.
     */
    private byte[] addBytes(byte[] data1, byte[] data2) {
        byte[] data3;
        if (data1 == null) {
            if (data2 == null)
                return null;
            else
                return data2;
        }
        if (data2 == null) {
            return data1;
        }
        data3 = new byte[data1.length + data2.length];
        System.arraycopy(data1, 0, data3, 0, data1.length);
        System.arraycopy(data2, 0, data3, data1.length, data2.length);
        return data3;
    }

    private void sendUpdate(final int address, final int box) {
        sendingCount = 1;
        // Packages are 1024 bytes each, with the last one holding the remainder. A length of
        // exactly 3072 gives 3 packages.
        final int packageNum = (project_bin.length + 1023) / 1024;
        // Primed to true so the first package goes out at once.
        receivePackageSuccess = true;
        // Runs on its own thread so moduleUpdate returns while packages are sent; results reach
        // the callback through mHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A reply other than the 0x00 acknowledgement (completion, refusal, or none at all)
                // ends the loop and the update mode.
                while (sendingCount <= packageNum) {
                    try {
                        if (receivePackageSuccess) {
                            receivePackageSuccess = false;
                            byte[] data;
                            setLog("sending package " + sendingCount);
                            if (sendingCount < packageNum) {
                                // For a 2500-byte image packageNum is 3: packages 1 and 2 carry
                                // bytes 0-1023 and 1024-2047, and package 3 the last 452 bytes,
                                // 2048-2499.
                                data = addBytes(new byte[]{(byte) address, (byte) box}, Arrays.copyOfRange(project_bin, 1024 * (sendingCount - 1), 1024 * sendingCount));
                            } else {
                                data = addBytes(new byte[]{(byte) address, (byte) box}, Arrays.copyOfRange(project_bin, 1024 * (sendingCount - 1), project_bin.length));
                            }
                            // Each package uses the 1000 ms timeout and waits for its own reply
                            // before the next one.
                            byte[] receiveData = sendCommand(send_update_package, data);
                            boolean answered = false;
                            if (receiveData != null) {
                                if (receiveData.length == 12 && receiveData[6] == send_update_package[0] && receiveData[7] == send_update_package[1]
                                        && (receiveData[8] & 0xFF) == address && (receiveData[9] & 0xFF) == box) {
                                    answered = true;
                                    // 0x00 acknowledges the package and lets the loop send the
                                    // next.
                                    if (receiveData[10] == (byte) 0x00) {
                                        receivePackageSuccess = true;
                                        setLog("receiveUpdatePackage success");
                                    } else if (receiveData[10] == (byte) 0x01) {
                                        serialUpdateSuccess = true;
                                        switchUpdateSuccess = false;
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mUpdateCallBack != null)
                                                    mUpdateCallBack.updateComplete(serialUpdateSuccess);
                                            }
                                        });
                                        setLog("module update success!");
                                    } else {
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mUpdateCallBack != null)
                                                    mUpdateCallBack.updateComplete(serialUpdateSuccess);
                                            }
                                        });
                                    }
                                }
                            }
                            // No reply, or one for another command or unit, reports false.
                            if (!answered) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mUpdateCallBack != null)
                                            mUpdateCallBack.updateComplete(false);
                                    }
                                });
                            }
                            sendingCount++;
                            // Leaving the loop also clears switchUpdateSuccess, restoring the 10
                            // ms pause for later commands.
                            if (!receivePackageSuccess) {
                                switchUpdateSuccess = false;
                                break;
                            }
                        }
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private byte[] decodeProjectBin(String filePath) {
        // Cleared first so a failed read leaves no image from an earlier update.
        project_bin = null;
        try {
            project_bin = ToolUtil.getBytesFromFile(filePath);
        } catch (IOException e2) {
            e2.printStackTrace();
            return null;
        }
        if (project_bin == null)
            return null;
        setLog("project_bin length[" + project_bin.length + "]");

        // Length as hex padded to 8 digits, e.g. 3072 is "c00", padded to "00000c00".
        String codeLenth = Integer.toHexString(project_bin.length);
        setLog("codeLenth[" + codeLenth + "] " + project_bin.length);
        while (codeLenth.length() < 8) {
            codeLenth = "0" + codeLenth;
        }
        setLog("codeSize[" + codeLenth.length() + "]");
        // 长度按字节倒序（小端）排列
        String codeLenth1, codeLenth2, codeLenth3, codeLenth4;
        // Taking hex pairs from the end turns "00000c00" into "000c0000", the bytes 00 0C 00 00.
        codeLenth1 = codeLenth.substring(codeLenth.length() - 2, codeLenth.length());
        codeLenth2 = codeLenth.substring(codeLenth.length() - 4, codeLenth.length() - 2);
        codeLenth3 = codeLenth.substring(codeLenth.length() - 6, codeLenth.length() - 4);
        codeLenth4 = codeLenth.substring(0, codeLenth.length() - 6);
        codeLenth = codeLenth1 + codeLenth2 + codeLenth3 + codeLenth4;
        setLog("codeLenth[" + codeLenth + "]");

        String temp, crc;
        // Only the low 16 bits of the CRC are used: the hex is padded to at least 4 digits and its
        // last two pairs are swapped, so 0x1A2B becomes "2b1a".
        temp = Long.toHexString(getCRC(project_bin, project_bin.length));
        setLog("tempCRC[" + temp + "]");
        if (temp.length() < 4) {
            while (temp.length() < 4) {
                temp = "0" + temp;
            }
        }
        crc = temp.substring(temp.length() - 2, temp.length()) + temp.substring(temp.length() - 4, temp.length() - 2);
        setLog("crc[" + crc + "]");
        // 8 length digits plus 4 CRC digits form the 12-character header text passed to
        // StringUtil.toBytes.
        String cmdStr = codeLenth + crc;
        setLog("cmdStr[" + cmdStr + "]");
        setLog("cmdStr length[" + cmdStr.length() + "]");

        setLog("cmdStr:" + cmdStr);
        return StringUtil.toBytes(cmdStr);
    }

    /**
     * For each of the first num bytes, the table index is bits 8-15 of cksum XOR the byte, masked
     * to 0..255, and cksum becomes cksum shifted left 8 XOR that entry; cksum is never masked, so
     * higher bits pile up and decodeProjectBin keeps only the low 16.
     */
    private long getCRC(byte[] project_bin, int num) {
        long temp1, temp2, temp3, temp4, temp5, temp6, cksum;
        cksum = 0;
        for (int i = 0; i < num; i++) {
            temp1 = cksum >> 8;
            temp2 = project_bin[i];
            temp3 = temp1 ^ temp2;
            temp4 = 0x00FF & temp3;
            temp5 = cksum << 8;
            temp6 = (int) temp4;// 类型转换
            cksum = temp5 ^ crc_16tab[(int) temp6];
            // Logs the intermediate values for the byte at index 21 only.
            if (i == 21) {
                setLog("temp1[" + temp1 + "] temp2[" + temp2 + "] temp3[" + temp3 + "] temp4[" + temp4 + "] temp5[" + temp5 + "] temp6[" + temp6 + "] cksum[" + cksum + "]");
            }
        }
        return cksum;
    }

    private void setLog(String msg) {
        // Tags each log line with the simple class name.
        TLog.d(getClass().getSimpleName() + ":" + msg);
    }

    /**
     * 256 entries, indexed by the 0..255 value computed in getCRC and XORed into the running
     * checksum.
     */
    private long[] crc_16tab = {
            0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50A5, 0x60C6, 0x70E7,
            0x8108, 0x9129, 0xA14A, 0xB16B, 0xC18C, 0xD1AD, 0xE1CE, 0xF1EF,
            0x1231, 0x0210, 0x3273, 0x2252, 0x52B5, 0x4294, 0x72F7, 0x62D6,
            0x9339, 0x8318, 0xB37B, 0xA35A, 0xD3BD, 0xC39C, 0xF3FF, 0xE3DE,
            0x2462, 0x3443, 0x0420, 0x1401, 0x64E6, 0x74C7, 0x44A4, 0x5485,
            0xA56A, 0xB54B, 0x8528, 0x9509, 0xE5EE, 0xF5CF, 0xC5AC, 0xD58D,
            0x3653, 0x2672, 0x1611, 0x0630, 0x76D7, 0x66F6, 0x5695, 0x46B4,
            0xB75B, 0xA77A, 0x9719, 0x8738, 0xF7DF, 0xE7FE, 0xD79D, 0xC7BC,
            0x48C4, 0x58E5, 0x6886, 0x78A7, 0x0840, 0x1861, 0x2802, 0x3823,
            0xC9CC, 0xD9ED, 0xE98E, 0xF9AF, 0x8948, 0x9969, 0xA90A, 0xB92B,
            0x5AF5, 0x4AD4, 0x7AB7, 0x6A96, 0x1A71, 0x0A50, 0x3A33, 0x2A12,
            0xDBFD, 0xCBDC, 0xFBBF, 0xEB9E, 0x9B79, 0x8B58, 0xBB3B, 0xAB1A,
            0x6CA6, 0x7C87, 0x4CE4, 0x5CC5, 0x2C22, 0x3C03, 0x0C60, 0x1C41,
            0xEDAE, 0xFD8F, 0xCDEC, 0xDDCD, 0xAD2A, 0xBD0B, 0x8D68, 0x9D49,
            0x7E97, 0x6EB6, 0x5ED5, 0x4EF4, 0x3E13, 0x2E32, 0x1E51, 0x0E70,
            0xFF9F, 0xEFBE, 0xDFDD, 0xCFFC, 0xBF1B, 0xAF3A, 0x9F59, 0x8F78,
            0x9188, 0x81A9, 0xB1CA, 0xA1EB, 0xD10C, 0xC12D, 0xF14E, 0xE16F,
            0x1080, 0x00A1, 0x30C2, 0x20E3, 0x5004, 0x4025, 0x7046, 0x6067,
            0x83B9, 0x9398, 0xA3FB, 0xB3DA, 0xC33D, 0xD31C, 0xE37F, 0xF35E,
            0x02B1, 0x1290, 0x22F3, 0x32D2, 0x4235, 0x5214, 0x6277, 0x7256,
            0xB5EA, 0xA5CB, 0x95A8, 0x8589, 0xF56E, 0xE54F, 0xD52C, 0xC50D,
            0x34E2, 0x24C3, 0x14A0, 0x0481, 0x7466, 0x6447, 0x5424, 0x4405,
            0xA7DB, 0xB7FA, 0x8799, 0x97B8, 0xE75F, 0xF77E, 0xC71D, 0xD73C,
            0x26D3, 0x36F2, 0x0691, 0x16B0, 0x6657, 0x7676, 0x4615, 0x5634,
            0xD94C, 0xC96D, 0xF90E, 0xE92F, 0x99C8, 0x89E9, 0xB98A, 0xA9AB,
            0x5844, 0x4865, 0x7806, 0x6827, 0x18C0, 0x08E1, 0x3882, 0x28A3,
            0xCB7D, 0xDB5C, 0xEB3F, 0xFB1E, 0x8BF9, 0x9BD8, 0xABBB, 0xBB9A,
            0x4A75, 0x5A54, 0x6A37, 0x7A16, 0x0AF1, 0x1AD0, 0x2AB3, 0x3A92,
            0xFD2E, 0xED0F, 0xDD6C, 0xCD4D, 0xBDAA, 0xAD8B, 0x9DE8, 0x8DC9,
            0x7C26, 0x6C07, 0x5C64, 0x4C45, 0x3CA2, 0x2C83, 0x1CE0, 0x0CC1,
            0xEF1F, 0xFF3E, 0xCF5D, 0xDF7C, 0xAF9B, 0xBFBA, 0x8FD9, 0x9FF8,
            0x6E17, 0x7E36, 0x4E55, 0x5E74, 0x2E93, 0x3EB2, 0x0ED1, 0x1EF0};
}
