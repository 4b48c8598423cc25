/*
 * Opens a printer on a serial device from a "path,baud" address and passes the port's streams to
 * StreamPort for reads and writes. ClosePort closes the streams before the port.
 */
package com.zalvolia;

import android.content.Context;

import com.zenridex.tps550.api.serial.Serial;

/**
 * A printer on a serial line.
 */
public class SerialOperator extends StreamPort {
    private Serial serial;

    public SerialOperator(Context context, String address) {
    }

    /** address is "path,baud". */
    @Override
    public int OpenPort(String address) {
        // Example: "/dev/ttyS3,9600" splits into two parts. A missing comma or an extra part gives
        // -1 without any attempt to open.
        String[] parts = address.split(",");
        return parts.length == 2 && OpenPort(parts[0], parts[1]) ? 0 : -1;
    }

    public boolean OpenPort(String path, String baud) {
        try {
            // A non-numeric baud throws NumberFormatException, which the catch below reports as
            // failure.
            serial = new Serial(path, Integer.parseInt(baud.trim()), 0);
            input = serial.getInputStream();
            output = serial.getOutputStream();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean ClosePort() {
        closeStreams();
        if (serial != null) {
            serial.close();
            serial = null;
        }
        return true;
    }
}
