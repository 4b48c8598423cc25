/*
 * Drives a CCID smart-card reader over Android USB host, with native helpers for clearing endpoint
 * stalls and resetting the device. A caller constructs it with a hardware type, then calls Init or
 * initNFC, which open the device, claim a matching interface and record its bulk endpoints; only
 * then do Tx, Rx and the descriptor queries work. Tx and Rx share one lock taken with tryLock, so
 * a concurrent call gets a busy code instead of waiting. Failed transfers clear the stalled
 * endpoint before returning an error, and Close clears state so Init can run again.
 */
package brisato.hw;

import brisato.ccid.SCError;
import brisato.debug.AlDebug;
import brisato.debug.Debug;
import brisato.debug.DebugLogWriter;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HardwareInterface {
    static {
        // Loads the native library that provides ClearHalt and Reset; it runs once when the class
        // is first used, before any native call.
        System.loadLibrary("AlUSB");
    }

    private static native int ClearHalt(int fd, int endpAddr);
    private static native int Reset(int fd);

    /**
     * Held as a plain Object and cast back to UsbDevice in usbResetDevice; IsDevSet treats null as
     * not set up.
     */
    private Object device;

    private UsbManager usbManager;
    private UsbInterface usbInterface;
    private UsbDeviceConnection connection;
    private UsbEndpoint endpointOut;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointInterrupt;
    /**
     * Becomes true only at the end of initDevice, after the interface is claimed and both bulk
     * endpoints are found; Close and resetState clear it.
     */
    private boolean initialized;

    private Context appContext;
    private FileLogger logger;
    private AlDebug debug;

    private HWType hwType;
    /**
     * Shared by Tx and Rx so only one bulk transfer runs at a time; it is created only for an
     * accepted HWType.
     */
    private Lock lock;

    /**
     * Only eEMPTY, eUSB and eRS232 are accepted; any other type throws before hwType or the lock
     * is set. The file logger sink is wired up only when a context is given.
     */
    public HardwareInterface(HWType type, Context context) {
        resetState();
        setAppContext(context);

        if (appContext != null) {
            logger = new FileLogger(this, appContext);
            DebugLogWriter instance;
            instance = DebugLogWriter.getInstance();
            instance.setSink(logger);
        }
        debug = AlDebug.getInstance();

        switch (type) {
            case eEMPTY:
            case eUSB:
            case eRS232:
                hwType = type;
                lock = new ReentrantLock();
                break;
            default:
                throw new IllegalArgumentException("Hardware Interface HWType is invalid");
        }
    }

    /**
     * Looks for a CCID interface (class 11, subclass 0) with an endpoint whose number, the address
     * masked to its low bits, is 4 when isNfc is set or 2 otherwise; address 0x84, for example,
     * has number 4. If none matches, the last interface scanned is returned, so the result is null
     * only when the device reports no interfaces.
     */
    private static UsbInterface findInterface(UsbDevice device,
                                              boolean isNfc) {
        UsbInterface iface = null;
        int index;
        int epAddr = isNfc ? 4 : 2;

        int icount = device.getInterfaceCount();
        Debug.recErrString((byte) 0, Debug._LINE_(), icount);
        for (index = 0; index < icount; index++) {
            iface = device.getInterface(index);

            // interface class 11: smart card (CCID)
            if ((iface.getInterfaceClass() == 11) &&
                    (iface.getInterfaceSubclass() == 0)) {
                int ecount = iface.getEndpointCount();
                for (int e_index = 0; e_index < ecount; e_index++) {
                    UsbEndpoint endp = iface.getEndpoint(e_index);
                    if ((endp.getAddress() & UsbConstants.USB_ENDPOINT_NUMBER_MASK) == epAddr){
                        return iface;
                    }
                }
            }
        }
        // Return last one after going through loop
        return iface;
    }

    /**
     * Uses the non-NFC search, so the chosen interface must have an endpoint numbered 2.
     */
    public boolean Init(UsbManager manager, UsbDevice device) throws ReaderHwException {
        return initDevice(manager, device, false);
    }

    /**
     * Steps run in a fixed order: permission, open, find interface, claim, then endpoints. The
     * manager and device are stored before the permission check and stay set if a later step
     * throws, but initialized is set only when every step succeeds.
     */
    private boolean initDevice(final UsbManager manager, final UsbDevice usbDevice,
                               boolean isNfc) throws ReaderHwException {
        boolean claimed = false;

        if ((usbDevice == null) || (manager == null)) {
            throw new IllegalArgumentException("UsbDevice or Manager is null");
        }

        usbManager = manager;
        device = usbDevice;

        if (!usbManager.hasPermission(usbDevice)) {
            throw new ReaderHwException("USB Device Permission denied");
        }

        connection = usbManager.openDevice(usbDevice);
        usbInterface = findInterface(usbDevice, isNfc);
        if (usbInterface == null) {
            throw new ReaderHwException(
                    "Fail to find correct USB interface\n" + describeInterfaces(usbDevice));
        }

        if (connection == null) {
            Debug.recErrString((byte) 0, Debug._LINE_(), "null");
            throw new IllegalArgumentException("UsbDeviceConnection is null");
        }
        if (!connection.claimInterface(usbInterface, true)) {
            Debug.recErrString((byte) 0, Debug._LINE_(), "false");
        }
        // Success depends on this second claim; the result of the forced claim above is only
        // logged.
        claimed = connection.claimInterface(usbInterface, false);
        if (!claimed){
            Debug.recErrString((byte) 0, Debug._LINE_(), "false");
            connection.close();
        }

        if (!claimed) {
            throw new ReaderHwException(
                    "Fail to claim interface(" + usbInterface.getId() + "/" +
                            usbDevice.getInterfaceCount() + ")");
        }

        setupEndpoints(usbInterface);
        initialized = true;
        return true;
    }

    /**
     * Bulk OUT becomes endpointOut, bulk IN becomes endpointIn and interrupt IN becomes
     * endpointInterrupt; when several endpoints fit one role, the last wins. Each address is
     * collected in hex for the exception. A missing interrupt endpoint is accepted, but a missing
     * bulk endpoint in either direction throws.
     */
    private void setupEndpoints(UsbInterface inter) throws ReaderHwException {
        String errorLog = new String();
        for (int i = 0; i < inter.getEndpointCount(); i++) {
            UsbEndpoint endp = inter.getEndpoint(i);
            errorLog += "ep-0x" + Integer.toHexString(endp.getAddress() & 0xFF) + "\n";
            if (endp.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endp.getDirection() == UsbConstants.USB_DIR_OUT) {
                    endpointOut = endp;
                } else {
                    endpointIn = endp;
                }
            } else if (endp.getType() == UsbConstants.USB_ENDPOINT_XFER_INT &&
                    endp.getDirection() == UsbConstants.USB_DIR_IN){
                endpointInterrupt = endp;
            }
        }

        if ((endpointOut == null) || (endpointIn == null)) {
            Debug.recErrString((byte) 0, Debug._LINE_(), " not all endpoints found\n" + errorLog);
            throw new ReaderHwException(" not all endpoints found" + errorLog);
        }
    }

    /**
     * A device with exactly one interface is searched for endpoint number 2; a device with more is
     * searched for endpoint number 4, such as 0x04 or 0x84.
     */
    public boolean initNFC(UsbManager usbmanager,
                           UsbDevice device) throws ReaderHwException {

        boolean usbPrinstDev = device.getInterfaceCount() == 1 ? false : true;

        if (!usbPrinstDev) {
            return initDevice(usbmanager, device, false);
        } else {
            return initDevice(usbmanager, device, true);
        }
    }

    /**
     * Returns true at once when Init never succeeded. Otherwise the result is the releaseInterface
     * outcome, forced to true on API levels above 21, and the connection is closed before
     * resetState clears the fields.
     */
    public boolean Close() {
        if (!initialized)
            return true;

        boolean sendRst = false;
        if (connection != null) {
            if (usbInterface != null) {
                sendRst = connection.releaseInterface(usbInterface);
                if (Build.VERSION.SDK_INT > 21) {
                    sendRst |= true;
                    usbInterface = null;
                }
            }
            connection.close();
        }

        resetState();
        return sendRst;
    }

    /**
     * Sends ulBuffLength bytes in chunks of the OUT endpoint's max packet size, each copied into a
     * zeroed buffer. With a 64-byte packet and 150 bytes, it sends 64, 64 and 22; a length of 0
     * still makes one zero-byte transfer. Returns 0 on success, otherwise a SCError code.
     */
    public int Tx(byte pBuffToSend[], int ulBuffLength) {
        byte pToWrite[] = null;
        int sendLen = 0;
        int offset = 0;

        if (!IsDevSet()) {
            Debug.recErrString((byte) 0, Debug._LINE_(), "false");
            return Debug.retCode((byte) 0, Debug._LINE_(), SCError.READER_NOT_INITIALED);
        }
        int packetSize = endpointOut.getMaxPacketSize();
        pToWrite = new byte[packetSize];

        // tryLock does not wait: a concurrent Tx or Rx makes this call return the busy code
        // immediately.
        if (!lock.tryLock()) {
            Debug.recErrString((byte) 0, Debug._LINE_(), "locked");
            return Debug.retCode((byte) 0, Debug._LINE_(), SCError.READER_CMD_BUSY);
        }

        do {

            sendLen = packetSize;

            if ((offset + sendLen) >= ulBuffLength) {
                sendLen = ulBuffLength-offset;
            }

            for (int l = 0; l < pToWrite.length; l++) {
                pToWrite[l] = 0;
            }
            System.arraycopy(pBuffToSend, offset, pToWrite, 0, sendLen);

            for (int i = 0; i < sendLen; i++) {
                String msg = "pBuffToSend[" + i + "]=" + Integer.toHexString(pToWrite[i] & 0xFF);
                debug.d(msg);
            }

            int cRet = connection.bulkTransfer(endpointOut, pToWrite, sendLen, 5000);
            Debug.recErrString((byte) 0, Debug._LINE_(), cRet);
            // The lock is released on this path too, and the OUT endpoint's halt is cleared so the
            // next transfer can proceed.
            if (cRet < 0) {
                lock.unlock();
                Debug.recErrString(
                        (byte) 0, Debug._LINE_(), endpointOut.getAddress(), sendLen);
                Debug.recErrString(
                        (byte) 0, Debug._LINE_(), pToWrite, sendLen);
                clearEndpointHalt(connection.getFileDescriptor(), this.endpointOut);
                return Debug.retCode((byte) 0, Debug._LINE_(), SCError.READER_TRANSMIT_ERROR);
            }
            // Advancing by the full packet size rather than sendLen is enough, because only the
            // last chunk can be shorter and the loop ends after it.
            offset += packetSize;
        } while ((offset < ulBuffLength));
        lock.unlock();
        return 0;
    }

    /**
     * pulLenReaded[0] is both input and output: on entry it caps the read, and pBuffToRead must
     * hold that many bytes; on success it becomes the count received and 0 is returned. A single
     * bulk read with a 5 second timeout is made per call.
     */
    public int Rx(byte pBuffToRead[], int pulLenReaded[]) {
        if (!IsDevSet()) {
            new String("Device is not initialed");
            return Debug.retCode((byte) 0, Debug._LINE_(), SCError.READER_NOT_INITIALED);
        }

        if (!lock.tryLock()) {
            return Debug.retCode((byte) 0, Debug._LINE_(), SCError.READER_CMD_BUSY);
        }

        int cRet = connection.bulkTransfer(endpointIn, pBuffToRead, pulLenReaded[0], 5000);
        Debug.recErrString((byte) 0, Debug._LINE_(), cRet);
        if (cRet < 0 ) {
            Debug.recErrString((byte) 0, Debug._LINE_(), endpointOut.getAddress(), pulLenReaded[0]);
            if(pulLenReaded[0]>0){
                Debug.recErrString((byte) 0, Debug._LINE_(), pBuffToRead, pulLenReaded[0]);
            }
            clearEndpointHalt(connection.getFileDescriptor(), this.endpointIn);
            lock.unlock();
            return Debug.retCode((byte) 0, Debug._LINE_(), SCError.READER_TRANSMIT_ERROR);
        }

        for (int i = 0; i < cRet; i++) {
            String str = "pBuffToRead[" + i + "]=" + Integer.toHexString(pBuffToRead[i] & 0xFF);
            debug.d(str);
        }

        pulLenReaded[0] = cRet;

        lock.unlock();
        return 0;
    }

    /**
     * Runs one control request with a 1000 ms timeout, taking pulLenReaded[0] as the requested
     * length and writing back the bytes moved, so a 64-byte request answered with 18 leaves 18. A
     * negative result clears the halt on addresses 0x80 and 0x00 and returns false, as does having
     * no connection; a caught exception still returns true.
     */
    private boolean controlTransfer(int requestType,
                                    int request,
                                    int value,
                                    int index,
                                    byte mBuffer[],
                                    int pulLenReaded[],
                                    int mTimeout) {
        int r = 0;

        if (connection == null) {
            return false;
        }

        try {
            r = connection.controlTransfer(requestType,
                    request,
                    value,
                    index,
                    mBuffer,
                    pulLenReaded[0],
                    1000);
            if (r < 0) {
                Debug.recErrString((byte) 0, Debug._LINE_(), r);
                ClearHalt(connection.getFileDescriptor(), 0x80);
                ClearHalt(connection.getFileDescriptor(), 0x00);
                return false;
            } else if (r < pulLenReaded[0]) {
                Debug.recErrString((byte) 0, Debug._LINE_(), r, pulLenReaded[0]);
                pulLenReaded[0] = r;
            } else {
                pulLenReaded[0] = r;
            }
        } catch (Exception e) {
        }

        return true;
    }

    private void clearEndpointHalt(int file_descriptor, UsbEndpoint pipeEp) {
        int address = pipeEp.getAddress();

        ClearHalt(file_descriptor, address);
    }

    /** The standard USB GET_DESCRIPTOR request. */
    private static final int USB_REQUEST_GET_DESCRIPTOR = 0x06;

    /**
     * Reads the 18-byte device descriptor, takes iSerialNumber from byte 16, reads string
     * descriptor 0 for the first language ID, then fetches the serial string in that language. No
     * serial index gives true with BufferLength[0] = 0; a serial descriptor with bLength 26 yields
     * 24 bytes.
     */
    public boolean getSerialNumber(byte BufferSerialNumber[], byte BufferLength[]){
        byte pBufferOut[] = null;
        byte serialBuffer[] = null;
        byte langid[] = new byte[2];
        byte SerialNumberIndex = 0;

        pBufferOut = new byte[18];
        /* Get device descriptor */
        boolean ret = usbCtrl(pBufferOut, UsbConstants.USB_DIR_IN, USB_REQUEST_GET_DESCRIPTOR,
                0x100, 0, new int[]{18});

        if(ret != true) {
            return false;
        }
        if (pBufferOut[16] == 0) {
            Debug.recErrString((byte) 0, Debug._LINE_(), pBufferOut[16]);
            BufferLength[0] = 0;
            return true;
        } else {
            SerialNumberIndex = pBufferOut[16];
        }

        serialBuffer = new byte[255];
        pBufferOut = new byte[255];

        ret = getStringDescriptor(pBufferOut, (byte)0, 0);
        Debug.recErrString((byte) 0, Debug._LINE_(), Boolean.toString(ret)+"/"+Byte.toString(pBufferOut[0]));

        if ((ret == true) || (pBufferOut[0] != 4)) {
            langid[0] = pBufferOut[2];
            langid[1] = pBufferOut[3];
            Debug.recErrString((byte) 0, Debug._LINE_(), langid[0], langid[1]);
        }

        if (ret != true) {
            return false;
        }

        // wLANGID is little-endian: English 09 04 is 0x0409.
        int langId = (langid[1] & 0xFF) << 8 | (langid[0] & 0xFF);

        ret = getStringDescriptor(serialBuffer, SerialNumberIndex, langId);
        if (ret != true) {
            return false;
        } else {
            // The bound checks keep the copy inside both serialBuffer, after its 2-byte header, and
            // the caller's buffer. The bytes are copied raw, as the descriptor stores them, not
            // decoded to text.
            int serialLen = (serialBuffer[0] & 0xFF) - 2;
            if (serialLen < 0 || serialLen > serialBuffer.length - 2
                    || serialLen > BufferSerialNumber.length) {
                Debug.recErrString((byte) 0, Debug._LINE_(), serialBuffer[0]);
                return false;
            }
            BufferLength[0] = (byte) serialLen;
            System.arraycopy(serialBuffer, 2, BufferSerialNumber, 0, serialLen);

            return true;
        }
    }


    /**
     * Requests up to 64 bytes, putting descriptor type 3 in the high byte of wValue, so Index 5
     * gives 0x305. Succeeds only when the returned bDescriptorType byte is 3.
     */
    private boolean getStringDescriptor(byte pBufferOut[], byte Index, int langid) {
        int offset = Index & 0xFF;
        boolean ret = usbCtrl(pBufferOut, UsbConstants.USB_DIR_IN, USB_REQUEST_GET_DESCRIPTOR,
                0x300 | offset, langid & 0xFFFF, new int[]{64});
        if (ret != true) {
            return false;
        }
        Debug.recErrString((byte) 0, Debug._LINE_(), pBufferOut[0], pBufferOut[1]);
        return (pBufferOut[1] == 3);
    }

    /**
     * Lists every interface and the hex address of each of its endpoints, for the exception raised
     * when no interface is found.
     */
    private static String describeInterfaces(UsbDevice pDevice) {
        String desc = new String();
        int icount = pDevice.getInterfaceCount();

        if (icount == 0) {
            desc = "Usb getInterfaceCount() returns 0";
        }
        // loop to output all the endpoints of all the interfaces
        for (int i = 0; i < icount; i++) {
            UsbInterface uif = pDevice.getInterface(i);
            desc += "-----interface:" + i + "------";

            int ecount = uif.getEndpointCount();

            for (int e = 0; e < ecount; e++) {
                UsbEndpoint ep = uif.getEndpoint(e);
                desc += "ep-0x" + Integer.toHexString(ep.getAddress() & 0xFF) + "\n";
            }
        }
        return desc;
    }

    /**
     * Receives into a 512-byte scratch buffer, then copies the length written back in
     * nBufferOutLength[0] into pBufferOut. If pBufferOut is shorter than that, the copy throws, is
     * caught, copies nothing and true is still returned.
     */
    public boolean usbCtrl(byte pBufferOut[], int requestType, int request,
                           int value, int index, int nBufferOutLength[]) {
        byte mBuffer[] = new byte[512];

        if (pBufferOut == null) {
            throw new IllegalArgumentException("getDesc parameter is invalid");
        }
        if (controlTransfer(requestType, request, value, index, mBuffer,
                nBufferOutLength, 1000) == false) {
            return false;
        }

        try {
            System.arraycopy(mBuffer, 0, pBufferOut, 0, nBufferOutLength[0]);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Issues a native reset on the open connection's descriptor, waits 300 ms, then runs Init
     * again with the stored manager and device. It needs a prior successful Init because it reads
     * the connection directly, and it always uses the non-NFC interface search.
     */
    public boolean usbResetDevice() throws ReaderHwException {
        int fd;

        fd = connection.getFileDescriptor();
        Reset(fd);
        try {Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }

        return Init(this.usbManager, (UsbDevice) device);
    }

    public Object getmDevObj() { return device; }

    public void setAppContext(Context context)
    {
        appContext = context;
    }

    /**
     * Both checks are needed because initDevice stores the device before its checks, so a failed
     * Init can leave the device set.
     */
    public boolean IsDevSet() { return (device != null) && (initialized); }

    /**
     * Clears the device, connection, bulk endpoints and initialized flag; usbManager,
     * usbInterface, endpointInterrupt and the lock keep their values.
     */
    private void resetState() {
        device = null;
        connection = null;
        endpointOut = null;
        endpointIn = null;
        initialized = false;
    }

    public HWType getHWType() { return hwType; }

    public int getMaxTxPkLength() {
        return endpointOut.getMaxPacketSize();
    }

    public int getMaxRxPkLength() {
        return endpointIn.getMaxPacketSize();
    }
}
