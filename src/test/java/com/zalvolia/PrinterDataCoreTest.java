/*
 * Feeds small bitmaps through PrinterDataCore.PrintDataFormat with chosen halftone and compression
 * modes and compares the exact printer bytes. It also checks that getHeight keeps the aspect
 * ratio.
 */
package com.zalvolia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.zenridex.tps550.api.util.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrinterDataCoreTest {
    private static byte[] format(Bitmap bitmap, int halftone, int compress) {
        // Makes a fresh core on each call, so the modes set here do not carry over between tests.
        PrinterDataCore core = new PrinterDataCore();
        core.HalftoneMode = (byte) halftone;
        core.CompressMode = (byte) compress;
        return core.PrintDataFormat(bitmap, 0);
    }

    @Test
    public void aBandAfterALongBlankGapKeepsItsRightmostColumn() {
        Bitmap gap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        gap.eraseColor(Color.WHITE);
        // Row 0 is black at columns 0..7 and row 31 at columns 24..31, with 30 blank rows between
        // them.
        for (int x = 0; x < 8; x++) {
            gap.setPixel(x, 0, Color.BLACK);
            gap.setPixel(24 + x, 31, Color.BLACK);
        }
        // Band of row 0, a 30-row feed, then row 31 cropped to columns 0..3.
        assertArrayEquals(StringUtil.toBytes("1D76300001000100FF" + "1B4A1E" + "1D76300004000100000000FF"), format(gap, 0, 0));
    }

    @Test
    public void floydSteinbergPassesErrorBelowLeftFromTheSecondColumn() {
        Bitmap grey = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.WHITE);
        grey.setPixel(1, 0, Color.rgb(100, 100, 100));
        grey.setPixel(0, 1, Color.rgb(120, 120, 120));
        // (1,0) prints black and passes 3/16 of its error to (0,1), which then prints white.
        assertArrayEquals(new byte[]{0x40, 0x00}, format(grey, 1, 2));
    }

    @Test
    public void aNewWidthKeepsTheImageProportions() {
        // 200 × 100 / 400 = 50.
        assertEquals(50, PrinterDataCore.getHeight(400, 200, 100));
    }
}
