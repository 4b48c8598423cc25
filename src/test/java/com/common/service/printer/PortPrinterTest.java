package com.common.service.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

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
    @Test
    public void exchangesCommandsAndCountsPrintedImages() {
        UsbPeripheral.attach(0x28E9, 0x028D, 7, out -> out[0] == 0x10 ? new byte[]{0x12} : null);
        PortPrinter printer = new PortPrinter();
        printer.connectUSB(RuntimeEnvironment.getApplication());
        assertArrayEquals(new byte[]{0x12}, printer.sendCommandUSB(new byte[]{0x10, 0x04, 0x01}, 500));
        assertArrayEquals(new byte[]{0x10, 0x04, 0x01}, UsbPeripheral.sent.get(0));

        Bitmap image = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        image.setPixel(7, 0, Color.BLACK);
        printer.printImage(image);
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0x00, 0x01, 0x00, 0x01, 0x00, 0x01}, UsbPeripheral.sent.get(1));
        assertEquals("1", SystemUtil.getProperty("persist.print.count", ""));
        printer.disconnectUSB();
    }
}
