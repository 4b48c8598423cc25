/*
 * Checks that SimpleSubLcd refuses to show a bitmap until init succeeds, then maps each failure
 * from the sub display to its own code. The failures covered are a missing file, a non-bitmap file
 * and a missing update image.
 */
package com.common.sdk.lcd;

import static org.junit.Assert.assertEquals;

import com.common.testing.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimpleSubLcdTest {
    @Test
    public void showsBitmapFilesAndMapsTheModuleAnswers() throws Exception {
        SimpleSubLcd lcd = new SimpleSubLcd(RuntimeEnvironment.getApplication());
        String bmp = Device.file("frame.bmp", "BM....").getAbsolutePath();
        // Before init, even a valid bitmap is answered with 61445 instead of 0.
        assertEquals(61445, lcd.show(bmp));
        assertEquals(0, lcd.init());
        assertEquals(0, lcd.show(bmp));
        assertEquals(61446, lcd.show("missing.bmp"));
        // A file that exists but does not start like a bitmap gives 61441, which differs from the
        // 61446 returned for a missing path.
        assertEquals(61441, lcd.show(Device.file("frame.txt", "text").getAbsolutePath()));
        assertEquals("2.6", lcd.getVersion());
        assertEquals(61448, lcd.update("missing.bin"));
        lcd.release();
    }
}
