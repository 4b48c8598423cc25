package com.zenridex.tps550.api.usb;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the card readers among the USB devices in /sys/bus/usb/devices.
 */
public class UsbUtil {
    private static final String DEVICES = "/sys/bus/usb/devices";

    /**
     * The /dev/bus/usb/BBB/DDD name of the reader of the type (3: 058F:9540, 4: 2CE3:9563) for the
     * slot, the readers counted in port order; null when there is none.
     */
    public static String getUsbDevice(int readerType, int slot) {
        // Any other reader type gives null.
        String id = readerType == 4 ? "2ce3:9563" : readerType == 3 ? "058f:9540" : null;
        return id == null ? null : deviceName(readers(id), slot);
    }

    /** The same for the readers behind the hub, of either type. */
    public static String getUsbDevicehub(int slot, int hub) {
        List<File> readers = readers("058f:9540");
        readers.addAll(readers("2ce3:9563"));
        // The merged list is re-sorted by directory name, so slot numbers follow port order across
        // both types.
        readers.sort((a, b) -> a.getName().compareTo(b.getName()));
        return deviceName(readers, slot);
    }

    private static List<File> readers(String id) {
        List<File> found = new ArrayList<>();
        File[] devices = new File(DEVICES).listFiles();
        if (devices != null) {
            // Sorted by name so slots stay stable between calls. The compare is by string, so
            // "1-10" comes before "1-2".
            Arrays.sort(devices, (a, b) -> a.getName().compareTo(b.getName()));
            for (File device : devices) {
                // Entries lacking the id files never match.
                if (id.equalsIgnoreCase(read(device, "idVendor") + ":" + read(device, "idProduct"))) {
                    found.add(device);
                }
            }
        }
        return found;
    }

    private static String deviceName(List<File> readers, int slot) {
        if (slot < 0 || slot >= readers.size()) {
            return null;
        }
        File reader = readers.get(slot);
        try {
            // busnum 1 and devnum 5 give /dev/bus/usb/001/005. A non-numeric value gives null.
            return String.format("/dev/bus/usb/%03d/%03d", Integer.parseInt(read(reader, "busnum")),
                    Integer.parseInt(read(reader, "devnum")));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(File device, String attribute) {
        try {
            // The trim strips the trailing newline of the sysfs value.
            return new String(Files.readAllBytes(new File(device, attribute).toPath())).trim();
        } catch (IOException e) {
            return "";
        }
    }
}
