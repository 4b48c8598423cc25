package com.common.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The device around the code under test: its sysfs files and its main looper. */
public final class Device {
    /** Writes a device file (under the test's own /sys, or the working directory), making its folders. */
    public static File file(String path, String content) throws IOException {
        // Made absolute so a bare file name still has a parent folder; getParentFile would
        // otherwise return null.
        File file = new File(path).getAbsoluteFile();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String read(String path) throws IOException {
        // Trimmed, so a value written with a trailing newline reads back as the bare text.
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).trim();
    }

    /** Runs the main looper until the condition holds or five seconds pass. */
    public static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Posted main-thread work runs before each check; otherwise a result delivered through
            // the looper would never appear.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Pty.sleep(10);
        }
        return false;
    }
}
