/*
 * Replacement for a printer vendor's USB printing SDK (no registry serves it): the printer's USB
 * port through the project's own com.zalvolia.USBOperator (printer interface, bulk endpoints);
 * bitmaps go out as ESC/POS rasters (GS v 0). Only the members the project calls.
 */
package print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;

import com.zalvolia.USBOperator;

public class Print {
    private static USBOperator port;
    private static boolean khmer;

    /** Opens the device's printer interface; 0 on success. */
    public static synchronized int PortOpen(Context context, UsbDevice device) {
        PortClose();
        USBOperator opened = new USBOperator(context, null);
        if (device == null || !opened.OpenPort(device)) {
            return -1;
        }
        port = opened;
        return 0;
    }

    public static synchronized int PortClose() {
        if (port == null) {
            return -1;
        }
        port.ClosePort();
        port = null;
        return 0;
    }

    /** Bytes written, -1 when the port is not open or the transfer fails. */
    public static synchronized int WriteData(byte[] data) {
        return port == null ? -1 : port.WriteData(data);
    }

    /** What the printer sent within the time; empty on time-out. */
    public static synchronized byte[] ReadData(int timeoutMs) {
        return port == null ? new byte[0] : port.ReadData(timeoutMs);
    }

    /** GS v 0 raster of the bitmap, a dot where the pixel is dark; bytes written or -1. */
    public static int PrintBitmap(Bitmap bitmap, int mode, int unused) {
        int width = bitmap.getWidth(), height = bitmap.getHeight(), rowBytes = (width + 7) / 8;
        byte[] command = new byte[8 + rowBytes * height];
        System.arraycopy(new byte[]{0x1D, 0x76, 0x30, (byte) mode, (byte) rowBytes, (byte) (rowBytes >> 8),
                (byte) height, (byte) (height >> 8)}, 0, command, 0, 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = bitmap.getPixel(x, y);
                if (Color.alpha(p) > 127 && (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000 < 128) {
                    command[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return WriteData(command);
    }

    public static void setKhmerSwitch(boolean on) {
        khmer = on;
    }

    /** Marks the start of a Khmer text run; the text itself goes out through WriteData. */
    public static void setKhemrOrder() {
    }

    public static void setKhemrEnd() {
    }
}
