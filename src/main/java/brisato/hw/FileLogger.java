/*
 * Writes debug text to an append-mode log file at the root of external storage and serves as the
 * sink HardwareInterface installs on DebugLogWriter. The constructor decides once whether logging
 * is possible, and writeLog then does nothing if permission was missing or the file could not be
 * opened.
 */
package brisato.hw;

import brisato.debug.IalDbg;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

final class FileLogger implements IalDbg {

    /**
     * Starts true and is cleared by the constructor when, on Android 6.0 (API 23) or later, either
     * storage permission is not granted; on older versions it stays true.
     */
    private boolean writable = true;

    private final String storagePath =
            Environment.getExternalStorageDirectory().getPath();

    private OutputStreamWriter writer;

    public FileLogger(HardwareInterface hi, Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                                                                        != PackageManager.PERMISSION_GRANTED ) {
                writable = false;
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                                                        != PackageManager.PERMISSION_GRANTED ) {
                writable =  false;
            }
        }

        if (writable != true) {
            return;
        }

        try {
            FileOutputStream fos = new FileOutputStream(storagePath + "/AlcorlinkSClog.txt", true);
            writer = new OutputStreamWriter(fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            writer = null;
        }
    }

    @Override
    public final void writeLog(String buffer) {
        if (writable != true || writer == null) {
            return;
        }
        try {
            writer.write(buffer);
            // Flushing after each write puts the message on disk at once, since this class has no
            // close method.
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
