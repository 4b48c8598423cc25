/*
 * Connects to a network printer over TCP with a 5-second connect time-out and exposes the socket's
 * streams through StreamPort. A socket that is already connected can also be handed in through
 * setSocket.
 */
package com.zalvolia;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A network printer over TCP.
 */
public class WiFiOperator extends StreamPort {
    private Socket socket;

    public WiFiOperator(Context context, String address) {
    }

    /** address is "ip,port" or "ip:port". */
    @Override
    public int OpenPort(String address) {
        // Either separator splits the text, so an address that itself contains colons gives more
        // than two parts and -1.
        String[] parts = address.split("[,:]");
        return parts.length == 2 && OpenPort(parts[0], parts[1]) ? 0 : -1;
    }

    public boolean OpenPort(String ip, String port) {
        try {
            Socket connected = new Socket();
            // A port out of range or a non-numeric port throws a RuntimeException, and an
            // unreachable or unresolved host throws IOException. Both are caught and reported as
            // false.
            connected.connect(new InetSocketAddress(ip, Integer.parseInt(port.trim())), 5000);
            setSocket(connected);
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    public Socket getSocket() {
        return socket;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
        try {
            input = socket.getInputStream();
            output = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean ClosePort() {
        closeStreams();
        try {
            if (socket != null) {
                socket.close();
            }
            // If close throws, socket stays set and false is returned; the streams have already
            // been closed by then.
            socket = null;
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
