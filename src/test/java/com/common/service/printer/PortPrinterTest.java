/*
 * Drives PortPrinter against a USB peripheral with vendor 0x28E9 and product 0x028D whose
 * responder answers only DLE frames. Connecting waits for a permission broadcast, a status command
 * gets a one-byte reply, an image goes out as a raster command and raises a persisted print
 * counter, and detach and attach broadcasts leave the printer connected again. deliver sends each
 * broadcast and idles the main looper so the receivers have run before the next assertion.
 */
package com.common.service.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.common.testing.UsbPeripheral;
import com.zenridex.tps550.api.printer.PortPrinter;
import com.zenridex.tps550.api.util.SystemUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The external USB printer (0x28E9:0x028D). */
@RunWith(RobolectricTestRunner.class)
public class PortPrinterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void exchangesCommandsAndCountsPrintedImages() {
        // Frames that start with 0x10 are answered with 0x12; any other frame gets no reply.
        UsbDevice device = UsbPeripheral.attach(0x28E9, 0x028D, 7, out -> out[0] == 0x10 ? new byte[]{0x12} : null);
        UsbManager manager = app.getSystemService(UsbManager.class);
        // The permission is revoked first so connectUSB has to request it and wait for the
        // broadcast below.
        shadowOf(manager).revokePermission(device, app.getPackageName());
        PortPrinter printer = new PortPrinter();
        printer.connectUSB(app);
        // The user grants the permission that connectUSB asked for.
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        deliver(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertArrayEquals(new byte[]{0x12}, printer.sendCommandUSB(new byte[]{0x10, 0x04, 0x01}, 500));
        assertArrayEquals(new byte[]{0x10, 0x04, 0x01}, UsbPeripheral.sent.get(0));

        Bitmap image = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        image.setPixel(7, 0, Color.BLACK);
        printer.printImage(image);
        // Raster command 1D 76 30, mode 0, 1 byte per row (01 00) and 1 row (01 00); the black
        // pixel 7 is the last of the 8 pixels in the byte, so the data byte is 0x01.
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0x00, 0x01, 0x00, 0x01, 0x00, 0x01}, UsbPeripheral.sent.get(1));
        // After one printed image the counter property reads "1".
        assertEquals("1", SystemUtil.getProperty("persist.print.count", ""));

        // Unplugged and plugged in again, the printer is connected again.
        deliver(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        deliver(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        assertArrayEquals(new byte[]{0x12}, printer.sendCommandUSB(new byte[]{0x10, 0x04, 0x02}, 500));
        printer.disconnectUSB();
    }

    private void deliver(Intent intent) {
        app.sendBroadcast(intent);
        // In Robolectric, sendBroadcast only queues the delivery on the main looper; idling it
        // runs the receivers now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
