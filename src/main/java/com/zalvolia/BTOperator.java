/*
 * Connects to a Bluetooth printer by MAC address. By default it uses an RFCOMM socket on the
 * serial port profile, whose streams StreamPort then reads and writes. After IsBLEType(true) it
 * uses a GATT connection instead. In GATT mode the first writable characteristic found takes every
 * write in 20-byte pieces, and notifications from all notifying characteristics collect in one
 * buffer that ReadData empties. Whether gatt is set decides which path WriteData and ReadData
 * take. ClosePort tears down both paths.
 */
package com.zalvolia;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A Bluetooth printer: an RFCOMM socket with the serial port profile, or with the BLE flag a GATT
 * connection writing to the printer's writable characteristic.
 */
public class BTOperator extends StreamPort {
    /**
     * This is the standard Serial Port Profile UUID; the RFCOMM connect looks up the printer's SPP
     * service record by it.
     */
    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** Bytes a BLE write carries. */
    private static final int BLE_CHUNK = 20;
    private final Context context;
    /**
     * Read only inside OpenPort, so IsBLEType must be called before opening.
     */
    private boolean bleType;
    private BluetoothSocket socket;
    private BluetoothGatt gatt;
    /**
     * Set from the GATT callback thread during service discovery, and stays null until a
     * characteristic with a write property is found.
     */
    private BluetoothGattCharacteristic writable;
    /**
     * Holds notification bytes in arrival order. Its own monitor guards it, because the GATT
     * callback and ReadData run on different threads.
     */
    private final ByteArrayOutputStream notified = new ByteArrayOutputStream();

    public BTOperator(Context context, String address) {
        this.context = context;
    }

    public void IsBLEType(boolean bleType) {
        this.bleType = bleType;
    }

    /** 0 when the printer with the MAC address is connected, -1 otherwise. */
    @Override
    public int OpenPort(String mac) {
        try {
            // A malformed MAC makes getRemoteDevice throw, and a device with no Bluetooth adapter
            // gives a null adapter. Both end up as a RuntimeException and a result of -1.
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
            return bleType ? openGatt(device) : openSocket(device);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return -1;
        }
    }

    private int openSocket(BluetoothDevice device) throws IOException {
        socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
        // Blocks until the link is up or throws IOException, which OpenPort turns into -1.
        socket.connect();
        input = socket.getInputStream();
        output = socket.getOutputStream();
        return 0;
    }

    private int openGatt(BluetoothDevice device) {
        // Counted down once service discovery finishes, so that OpenPort can return its result
        // synchronously.
        CountDownLatch ready = new CountDownLatch(1);
        gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Discovery starts only after the link reports connected. If the link never
                    // connects, nothing counts the latch down and the wait runs its full ten
                    // seconds.
                    g.discoverServices();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                for (BluetoothGattService service : g.getServices()) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        int properties = characteristic.getProperties();
                        // Keeps the first characteristic that accepts either write type; later
                        // matches do not replace it.
                        if (writable == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                            writable = characteristic;
                        }
                        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            // Enables local delivery of notifications for every characteristic
                            // that supports them; no descriptor is written here.
                            g.setCharacteristicNotification(characteristic, true);
                        }
                    }
                }
                ready.countDown();
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
                synchronized (notified) {
                    notified.write(value, 0, value.length);
                }
            }
        });
        try {
            // The return value of await is ignored, and success is judged from writable alone. A
            // time-out or interrupt before a writable characteristic is found gives -1.
            ready.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return writable != null ? 0 : -1;
    }

    @Override
    public int WriteData(byte[] data, int length) {
        // gatt is non-null only after a BLE open, so in socket mode the write falls through to
        // StreamPort's stream write.
        if (gatt == null) {
            return super.WriteData(data, length);
        }
        if (writable == null) {
            return -1;
        }
        // Example: 45 bytes go out as chunks of 20, 20 and 5. A non-zero status from
        // writeCharacteristic fails the whole call, even though earlier chunks have already been
        // sent.
        for (int offset = 0; offset < length; offset += BLE_CHUNK) {
            byte[] chunk = Arrays.copyOfRange(data, offset, Math.min(length, offset + BLE_CHUNK));
            if (gatt.writeCharacteristic(writable, chunk, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) != 0) {
                return -1;
            }
        }
        return length;
    }

    @Override
    public byte[] ReadData(int timeoutMs) {
        if (gatt == null) {
            return super.ReadData(timeoutMs);
        }
        long end = System.currentTimeMillis() + timeoutMs;
        // Polls every 5 ms and returns all buffered bytes as soon as any are present, without
        // waiting out the rest of the time.
        while (System.currentTimeMillis() < end) {
            synchronized (notified) {
                if (notified.size() > 0) {
                    byte[] data = notified.toByteArray();
                    notified.reset();
                    return data;
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early with an empty result.
                break;
            }
        }
        return new byte[0];
    }

    @Override
    public boolean ClosePort() {
        // Closes StreamPort's streams, then the socket, then the GATT client. Each reference is
        // nulled, so a later OpenPort starts fresh.
        closeStreams();
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        socket = null;
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        writable = null;
        return true;
    }
}
