/*
 * Opens a USB printer by device name through UsbManager and claims the first interface of the
 * printer class, or else interface 0. WriteData sends through the bulk OUT endpoint, and ReadData
 * reads through the bulk IN endpoint when there is one. Opening requires USB permission to be
 * granted beforehand and a bulk OUT endpoint on the chosen interface. The claimed connection is
 * held until ClosePort releases it.
 */
package com.zalvolia;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

/**
 * A USB printer: its printer interface (class 7, else the first) and bulk endpoints.
 */
public class USBOperator implements IPort {
    private final Context context;
    private UsbDeviceConnection connection;
    private UsbInterface printer;
    private UsbEndpoint in;
    private UsbEndpoint out;

    public USBOperator(Context context, String address) {
        this.context = context;
    }

    private UsbManager manager() {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** address is the device name, /dev/bus/usb/BBB/DDD. */
    @Override
    public int OpenPort(String address) {
        // getDeviceList is keyed by device name, so an unknown or detached name gives null and -1.
        UsbDevice device = manager().getDeviceList().get(address);
        return device != null && OpenPort(device) ? 0 : -1;
    }

    public boolean OpenPort(UsbDevice device) {
        if (device.getInterfaceCount() == 0) {
            return false;
        }
        UsbInterface chosen = device.getInterface(0);
        // Interface 0 stays chosen when no interface reports the printer class.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                chosen = device.getInterface(i);
                break;
            }
        }
        UsbEndpoint bulkIn = null, bulkOut = null;
        for (int i = 0; i < chosen.getEndpointCount(); i++) {
            UsbEndpoint endpoint = chosen.getEndpoint(i);
            // When several bulk endpoints share a direction, the last one listed is used.
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    bulkIn = endpoint;
                } else {
                    bulkOut = endpoint;
                }
            }
        }
        // No open is attempted without a bulk OUT endpoint or granted permission; this method
        // never asks the user for permission.
        UsbDeviceConnection opened = bulkOut == null || !manager().hasPermission(device) ? null : manager().openDevice(device);
        // Passing true as the force argument makes claimInterface detach a kernel driver that
        // holds the interface.
        if (opened == null || !opened.claimInterface(chosen, true)) {
            return false;
        }
        // The fields are assigned only after a successful claim.
        connection = opened;
        printer = chosen;
        in = bulkIn;
        out = bulkOut;
        return true;
    }

    @Override
    public boolean ClosePort() {
        // Only connection is cleared, and that is the field the read and write guards test;
        // printer, in and out keep their old values.
        if (connection != null) {
            connection.releaseInterface(printer);
            connection.close();
            connection = null;
        }
        return true;
    }

    @Override
    public int WriteData(byte[] data) {
        return WriteData(data, data.length);
    }

    @Override
    public int WriteData(byte[] data, int length) {
        if (connection == null) {
            return -1;
        }
        // bulkTransfer returns the number of bytes sent, or a negative value on failure or after
        // the 5-second time-out.
        return connection.bulkTransfer(out, data, length, 5000);
    }

    @Override
    public byte[] ReadData(int timeoutMs) {
        if (connection == null || in == null) {
            return new byte[0];
        }
        byte[] buffer = new byte[1024];
        // Makes one transfer of up to 1024 bytes. A time-out or error (n of 0 or less) gives an
        // empty array.
        int n = connection.bulkTransfer(in, buffer, buffer.length, timeoutMs);
        return n > 0 ? Arrays.copyOf(buffer, n) : new byte[0];
    }
}
