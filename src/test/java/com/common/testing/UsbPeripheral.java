/*
 * Stands in for a USB device during Robolectric tests, as the shadow that replaces every
 * UsbDeviceConnection. attach builds a mocked device with one interface and registers it with the
 * shadow UsbManager, with permission granted. Bulk OUT transfers are recorded in sent and handed
 * to the current Responder, whose answer is queued in replies. Bulk IN transfers take their data
 * from that queue. All of this state is static, so every connection shares it, and respond resets
 * it. IN control transfers are answered separately by the ControlResponder.
 */
package com.common.testing;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * The tests' USB peripheral, as the shadow of every UsbDeviceConnection: it records what the code
 * sends on OUT endpoints and answers IN and control transfers from the test's responder.
 */
@Implements(UsbDeviceConnection.class)
public class UsbPeripheral {
    /** The device's answer to one OUT transfer: the bytes it then sends on IN, or null for none. */
    public interface Responder {
        byte[] answer(byte[] out);
    }

    /** The device's answer to an IN control transfer. */
    public interface ControlResponder {
        byte[] answer(int requestType, int request, int value, int index);
    }

    /**
     * Each OUT transfer is stored as its own array, in call order. Being a CopyOnWriteArrayList,
     * iterating it in allSent works on a snapshot even while another thread adds to it.
     */
    public static final List<byte[]> sent = new CopyOnWriteArrayList<>();
    /**
     * Data waiting for IN transfers. Responder answers go on the back. A reply too long for one
     * read has its rest pushed back on the front, so the byte order is kept.
     */
    private static final LinkedBlockingDeque<byte[]> replies = new LinkedBlockingDeque<>();
    /**
     * By default there is no answer, so every bulk IN transfer waits and then returns -1.
     */
    private static volatile Responder responder = out -> null;
    /**
     * By default every IN control transfer returns -1.
     */
    private static volatile ControlResponder control = (type, request, value, index) -> null;
    /**
     * Counts the devices attached so far, which gives each one a distinct name: the first is
     * /dev/bus/usb/001/001, the second 002.
     */
    private static int devices;

    /** Plugs in a device with one interface of the class whose endpoints are bulk IN then bulk OUT. */
    public static UsbDevice attach(int vid, int pid, int interfaceClass, Responder answers) {
        // Both endpoints are number 2, and only the direction bit sets them apart: the IN address
        // is 0x80 | 2 = 0x82 and the OUT address is 2.
        UsbEndpoint in = endpoint(UsbConstants.USB_DIR_IN), out = endpoint(UsbConstants.USB_DIR_OUT);
        UsbInterface usbInterface = mock(UsbInterface.class);
        when(usbInterface.getInterfaceClass()).thenReturn(interfaceClass);
        // Index 0 is IN and index 1 is OUT, so code that scans the endpoints by index sees them in
        // that order.
        when(usbInterface.getEndpointCount()).thenReturn(2);
        when(usbInterface.getEndpoint(0)).thenReturn(in);
        when(usbInterface.getEndpoint(1)).thenReturn(out);
        UsbDevice device = mock(UsbDevice.class);
        when(device.getVendorId()).thenReturn(vid);
        when(device.getProductId()).thenReturn(pid);
        when(device.getDeviceName()).thenReturn("/dev/bus/usb/001/" + String.format("%03d", ++devices));
        when(device.getInterfaceCount()).thenReturn(1);
        when(device.getInterface(0)).thenReturn(usbInterface);
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The true flag grants permission, so the code under test can open the device without any
        // permission request.
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        // Clears what earlier devices recorded and installs this device's responder.
        respond(answers);
        return device;
    }

    private static UsbEndpoint endpoint(int direction) {
        UsbEndpoint endpoint = mock(UsbEndpoint.class);
        when(endpoint.getDirection()).thenReturn(direction);
        when(endpoint.getType()).thenReturn(UsbConstants.USB_ENDPOINT_XFER_BULK);
        when(endpoint.getEndpointNumber()).thenReturn(2);
        when(endpoint.getAddress()).thenReturn(direction | 2);
        when(endpoint.getMaxPacketSize()).thenReturn(64);
        return endpoint;
    }

    /**
     * Resets the record of sent data and the pending IN data, then installs the responder. The
     * control responder is left as it was.
     */
    public static void respond(Responder answers) {
        sent.clear();
        replies.clear();
        responder = answers;
    }

    /**
     * Stays in force until it is replaced, because respond does not reset it.
     */
    public static void respondToControl(ControlResponder answers) {
        control = answers;
    }

    /** Everything sent so far, in one array. */
    public static byte[] allSent() {
        // Works in two passes: the first sums the lengths and the second copies. For example, [1D
        // 56] and [41 00] give 1D 56 41 00.
        int length = 0;
        for (byte[] data : sent) {
            length += data.length;
        }
        byte[] all = new byte[length];
        int offset = 0;
        for (byte[] data : sent) {
            System.arraycopy(data, 0, all, offset, data.length);
            offset += data.length;
        }
        return all;
    }

    /**
     * Claiming always succeeds, and nothing checks that the interface belongs to a device.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    /**
     * Delegates with offset 0.
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        // OUT: copies buffer[offset, offset + length), records it, and asks the responder. It
        // returns length, as though the whole block was written.
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] data = Arrays.copyOfRange(buffer, offset, offset + length);
            sent.add(data);
            byte[] reply = responder.answer(data);
            if (reply != null) {
                replies.add(reply);
            }
            return length;
        }
        byte[] reply;
        try {
            // Waits at most one second. A timeout of 0 or less waits 1000 ms, 5000 is capped at
            // 1000, and 200 waits 200 ms.
            reply = replies.poll(timeout <= 0 ? 1000 : Math.min(timeout, 1000), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return -1;
        }
        if (reply == null) {
            // With nothing queued in time, the transfer fails the way a real timeout does.
            return -1;
        }
        // Copies at most length bytes. With a 100-byte reply and length 64, it returns 64, and the
        // remaining 36 bytes are put on the front for the next IN transfer.
        int n = Math.min(length, reply.length);
        System.arraycopy(reply, 0, buffer, offset, n);
        if (n < reply.length) {
            replies.addFirst(Arrays.copyOfRange(reply, n, reply.length));
        }
        return n;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        // Host-to-device requests carry no reply: the full length is reported as sent, and the
        // control responder is not asked.
        if ((requestType & UsbConstants.USB_DIR_IN) == 0) {
            return length;
        }
        byte[] reply = control.answer(requestType, request, value, index);
        if (reply == null) {
            return -1;
        }
        // Unlike bulk IN, any reply bytes beyond length are not kept for a later call.
        int n = Math.min(length, reply.length);
        System.arraycopy(reply, 0, buffer, offset, n);
        return n;
    }
}
