/*
 * Finds a USB device by the product and vendor IDs given to the constructor, asks the system for
 * access to it, and exchanges one bulk request and reply per call. connectUsb must run first,
 * because it sets the device and manager that sendCommandUSB uses; without it, sending returns
 * null. Each send opens its own connection on interface 0, writes on endpoint 1, reads on endpoint
 * 0 and closes the connection afterwards. When opening fails, reopen waits two seconds and
 * searches the device list again. releaseUsb drops the stored device and manager.
 */
package com.common.service.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.zenridex.tps550.api.util.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class USBTools {

    private UsbManager mUsbManager;
    /**
     * Set by connectUsb or reopen when a device matches both IDs; null before that and after
     * releaseUsb.
     */
    private UsbDevice usbReader = null;
    private Context mContext;
    private int mDeviceVID = 0;
    private int mDevicePID = 0;

    /**
     * Arguments come in product-ID, vendor-ID order, the reverse of the field order above.
     */
    public USBTools(Context context, int pid, int vid) {
        mContext = context;
        mDeviceVID = vid;
        mDevicePID = pid;
    }

    public boolean connectUsb() {
        boolean isConnected = false;
        PendingIntent pendingIntent;
        // From API 31 on, the permission broadcast intent is built with FLAG_MUTABLE; older
        // versions pass no flags.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) { //安卓12的权限类型必须指定
            pendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_MUTABLE);
        } else  pendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceHashMap = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceHashMap.values().iterator();
        // The loop stops at the first matching device that already has permission. For a match
        // without permission, access is requested and the flag is still set, so true means a
        // matching device was found, not that access was granted.
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            int pid = device.getProductId();
            int vid = device.getVendorId();
            if (pid == mDevicePID && vid == mDeviceVID) {
                setLog("use pid:" + pid + ";vid:" + vid);
                usbReader = device;
                if (mUsbManager.hasPermission(device)) {
                    isConnected = true;
                    break;
                }
                mUsbManager.requestPermission(device, pendingIntent);
                isConnected = true;
            }
        }
        if (isConnected)
            setLog("connectUSB success");
        else
            setLog("connectUSB failed");
        return isConnected;
    }

    /**
     * 通过USB发送数据
     *
     * @param szSendBuf 要发送的数据
     * @param timeOut   单位ms
     */
    public byte[] sendCommandUSB(final byte[] szSendBuf, final int timeOut) {
        // Sending before connectUsb or reopen has found a device returns null here.
        if (usbReader == null) {
            setLog("sendCommandUSB usbReader is null");
            return null;
        }
        UsbEndpoint endPointRead = null;
        UsbEndpoint endPointWrite = null;
        byte[] szReadBuf = null;
        UsbInterface usbInterface = null;
        boolean isOpen = false;
        UsbDeviceConnection deviceConnection = null;
        try {
            // Interface 0 is expected to hold the read endpoint at index 0 and the write endpoint
            // at index 1; an exception here leaves isOpen false.
            usbInterface = usbReader.getInterface(0);
            endPointRead = usbInterface.getEndpoint(0);
            endPointWrite = usbInterface.getEndpoint(1);
            deviceConnection = mUsbManager.openDevice(usbReader);
            if (deviceConnection != null) {
                isOpen = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After a failed open, the device is looked up again by the constructor's ID pair and
        // opened again.
        if (!isOpen) {
            try {
                reopen();
                usbInterface = usbReader.getInterface(0);
                endPointRead = usbInterface.getEndpoint(0);
                endPointWrite = usbInterface.getEndpoint(1);
                deviceConnection = mUsbManager.openDevice(usbReader);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            if (deviceConnection != null) {
                // Passing true forces the claim, detaching any kernel driver that holds the
                // interface.
                deviceConnection.claimInterface(usbInterface, true);
                // The write always uses a fixed 3000 ms timeout, and the caller's timeOut applies
                // only to the read; the byte count or negative result of the write is only logged.
                int out = deviceConnection.bulkTransfer(endPointWrite,
                        szSendBuf, szSendBuf.length, 3000);
                setLog("send[" + StringUtil.toHexString(szSendBuf) + "] >>> out[" + out + "]");
                // A single read takes at most 5120 bytes of the reply.
                final int receiveMaxLen = 5120;
                byte[] buffer = new byte[receiveMaxLen];
                int inMax = deviceConnection.bulkTransfer(endPointRead, buffer, receiveMaxLen, timeOut);
                setLog("receive ret[" + inMax + "]");
                // A zero or negative count leaves szReadBuf null, so null stands both for no reply
                // and for failure.
                if (inMax > 0) {
                    szReadBuf = Arrays.copyOfRange(buffer, 0, inMax);
                    logStringRead(szReadBuf);
                } else setLog("usb no receive");
            } else {
                setLog("usb connection is null");
                // The device is looked up again for the next call before null is returned; the
                // finally block has no connection to close.
                reopen();
                return null;
            }
        } catch (Exception e) {
            // An exception during the transfer returns whatever was copied so far, which is null
            // unless the reply was already copied.
            e.printStackTrace();
            return szReadBuf;
        } finally {
            // The connection is closed after every send, whether it worked or not, so each call
            // opens the device anew.
            if (deviceConnection != null)
                try {
                    deviceConnection.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

        return szReadBuf;
    }

    private void logStringRead(byte[] buffer) {
        // The hex dump is logged in 512-byte slices: 1100 bytes give 0–511, 512–1023 and a last
        // slice of 1024–1099, and exactly 512 bytes give one slice.
        int maxPrintLength = 512;
        int i = 0;
        while (buffer.length - i > maxPrintLength) {
            setLog("usb receive[" + StringUtil.toHexString(Arrays.copyOfRange(buffer, i, i + maxPrintLength)) + "]");
            i += maxPrintLength;
        }
        setLog("usb receive[" + StringUtil.toHexString(Arrays.copyOfRange(buffer, i, buffer.length)) + "]");

    }

    /**
     * 重新获取USB设备
     */
    private void reopen() {
        //进行接口的重新连接
        sleepThread(2000);
        // The two-second sleep above blocks the calling thread before the device list is read
        // again.
        PendingIntent pendingIntent;
        if (android.os.Build.VERSION.SDK_INT > 30) { //安卓12的权限类型必须指定
            pendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_MUTABLE);
        } else pendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceHashMap = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceHashMap.values().iterator();
        // As in connectUsb, the loop stops at a matching device that has permission; otherwise
        // each match replaces usbReader and permission is requested for it.
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            int pid = device.getProductId();
            int vid = device.getVendorId();
            if (pid == mDevicePID && vid == mDeviceVID) {
                usbReader = device;
                setLog("reopen() >>> usb device pid:" + pid + "/vid:" + vid);
                if (mUsbManager.hasPermission(device))
                    break;
                mUsbManager.requestPermission(device, pendingIntent);
            }
        }
    }

    public void releaseUsb() {
        try {
            // Only the references are dropped; no connection stays open between sends. connectUsb
            // must run again before the next send.
            if (this.usbReader != null || this.mUsbManager != null) {
                this.usbReader = null;
                this.mUsbManager = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sleepThread(int value) {
        try {
            Thread.sleep(value);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void setLog(String msg) {
        TLog.d(msg);
    }
}
