/*
 * Replacement for a printer vendor's USB printing SDK (no registry serves it): opens the printer
 * through UsbManager, claims its printer interface and writes and reads its bulk endpoints;
 * bitmaps go out as ESC/POS rasters (GS v 0). Only the members the project calls.
 */
package print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

public class Print {
    private static UsbDeviceConnection connection;
    private static UsbInterface printer;
    private static UsbEndpoint in;
    private static UsbEndpoint out;
    private static boolean khmer;

    /** Opens the device and its printer interface (class 7, else the first); 0 on success. */
    public static synchronized int PortOpen(Context context, UsbDevice device) {
        PortClose();
        if (device == null || device.getInterfaceCount() == 0) {
            return -1;
        }
        UsbInterface chosen = device.getInterface(0);
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                chosen = device.getInterface(i);
                break;
            }
        }
        UsbEndpoint bulkIn = null, bulkOut = null;
        for (int i = 0; i < chosen.getEndpointCount(); i++) {
            UsbEndpoint endpoint = chosen.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    bulkIn = endpoint;
                } else {
                    bulkOut = endpoint;
                }
            }
        }
        UsbDeviceConnection opened = bulkOut == null ? null
                : ((UsbManager) context.getSystemService(Context.USB_SERVICE)).openDevice(device);
        if (opened == null || !opened.claimInterface(chosen, true)) {
            return -1;
        }
        connection = opened;
        printer = chosen;
        in = bulkIn;
        out = bulkOut;
        return 0;
    }

    public static synchronized int PortClose() {
        if (connection == null) {
            return -1;
        }
        connection.releaseInterface(printer);
        connection.close();
        connection = null;
        return 0;
    }

    /** Bytes written, -1 when the port is not open or the transfer fails. */
    public static synchronized int WriteData(byte[] data) {
        if (connection == null) {
            return -1;
        }
        return connection.bulkTransfer(out, data, data.length, 3000);
    }

    /** What the printer sent within the time; empty on time-out. */
    public static synchronized byte[] ReadData(int timeoutMs) {
        if (connection == null || in == null) {
            return new byte[0];
        }
        byte[] buffer = new byte[1024];
        int n = connection.bulkTransfer(in, buffer, buffer.length, timeoutMs);
        return n > 0 ? Arrays.copyOf(buffer, n) : new byte[0];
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
