/*
 * Runs one smart-card reader session for one slot over a HardwareInterface. Construction checks
 * the interface and builds a command channel, a descriptor holder and a slot controller. open()
 * probes the USB device, usually by reading a firmware version, then sets connected, sends a
 * power-off and sets powered. Most public calls check device readiness, then (where they ask for
 * it) powered, then connected, and return SCError codes through Debug.retCode before handing the
 * work to CcidProtocol. setPower(CCID_POWERON) parses the answer to reset into atrInfo, and
 * switchMode may download a code table in 256-byte pages and read it back to compare. close()
 * drops the channel and descriptor, and open() builds them again.
 */
package brisato.ccid;

import brisato.debug.AlDebug;
import brisato.debug.Debug;
import brisato.hw.HWType;
import brisato.hw.HardwareInterface;
import brisato.hw.ReaderHwException;

import android.hardware.usb.UsbDevice;

public class Reader {
    /**
     * setPower accepts only these two values; any other state returns READER_INVALID_PARAMETER.
     */
    public static final int CCID_POWERON = 1;
    public static final int CCID_POWEROFF = -1;

    /**
     * Values for switchMode, sent as the third byte of the mode-select command; CardModeASYNC
     * never triggers the table download. The last constant is 0x10 (16), so the values do not run
     * on from 9.
     */
    public static final byte CardModeASYNC = 1;
    public static final byte CardModeI2C = 2;
    public static final byte CardModeSLE4428 = 3;
    public static final byte CardModeSLE4442 = 4;
    public static final byte CardModeAT88SC1608 = 5;
    public static final byte CardModeINPHONE = 6;
    public static final byte CardModeAT45D041 = 7;
    public static final byte CardModeSLE6636 = 8;
    public static final byte CardModeAT88SC102 = 9;
    public static final byte CardModeAT88SC153 = 0x10;

    /**
     * getCardStatus maps the low two bits of the reader's slot byte, 0, 1 and 2, onto these; a
     * value of 3 leaves the caller's status byte unchanged.
     */
    public static final byte SLOT_STATUS_CARD_ACTIVE = 0;
    public static final byte SLOT_STATUS_CARD_INACTIVE = 1;
    public static final byte SLOT_STATUS_CARD_ABSENT = 2;

    /**
     * getProtocol starts from NA and switches to T0 or T1 only when the reader reports index 0 or
     * 1.
     */
    public static final byte CCID_PROTOCOL_NA = 0x03;
    public static final byte CCID_PROTOCOL_T0 = 0x01;
    public static final byte CCID_PROTOCOL_T1 = 0x02;

    /**
     * Set to null when open() fails its probe; after that isDeviceReady is false and the calls
     * that check readiness return READER_NOT_INITIALED.
     */
    private HardwareInterface hardware;
    /**
     * Null after a successful close() and after a failed probe in open(); open() creates it again
     * when it finds it null.
     */
    private CcidProtocol commandChannel;
    private SlotController protocolParams;
    /**
     * Holds the parsed answer to reset; reset on power-off and set to null by close().
     */
    private CcidDescriptor atrInfo;
    /**
     * Set true only by open() after its probe succeeds, and cleared by close(); the calls that
     * check it return READER_NOT_SUPPORT while it is false.
     */
    private boolean connected;
    /**
     * Set true at the end of open(), right after the power-off, and cleared by close(); escape,
     * getCardStatus, getProtocol, getSN and transmit check it, while setPower and switchMode do
     * not.
     */
    private boolean powered;
    /**
     * Recorded in open() only for a matching USB vendor; switchMode uses the 0x9520–0x9526 range
     * to tolerate a failed version query.
     */
    private int productId;
    private AlDebug debug;

	/**
	 * Passed as the slot argument of every command-channel call, so a change takes effect on the
	 * next command.
	 */
	protected byte slotNumber;
	/** The card's write-protect mode as the memory-card readers send it; 0 sets no protection bit. */
	protected int protectMode = 0;


	/**
	 * Throws ReaderException when the interface or its device object is null, so a Reader never
	 * exists without hardware; the slot controller made here is replaced on each open().
	 */
	private void initialize(HardwareInterface i) throws ReaderException{
        this.debug = AlDebug.getInstance();

        Debug.recErrString((byte)4, Debug._LINE_());

	    hardware = i;
	    connected = false;

	    if ((hardware == null) || (hardware.getmDevObj() == null)) {
            throw new ReaderException("Hardware Interface parameter is invalid");
	    }

	    powered = false;
        commandChannel = new CcidProtocol();
        atrInfo = new CcidDescriptor();
	    protocolParams = new SlotController(null, null, (byte)0x60);
	}
	
	/**
	 * The slot is set before initialize, so this form always starts on slot 0.
	 */
	public Reader(HardwareInterface i) throws ReaderException {
        setSlot((byte)0);
        initialize(i);
	}

	public Reader(HardwareInterface i, byte slot) throws ReaderException {
        setSlot(slot);
        initialize(i);
	}

	/**
	 * Needs a connected reader, so a second close() returns READER_NOT_SUPPORT. The flags are
	 * cleared before the query is sent; if the query returns non-zero, that code comes back, the
	 * command channel is kept and the slot controller is not released.
	 */
	public int close() {
	    int ret;
        Debug.recErrString((byte)4, Debug._LINE_());
	    if (!isDeviceReady()) {
	        return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
	    } else if (!connected) {
	        return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_SUPPORT);
	    }

	    // Runs while connected is still true, because switchMode refuses a disconnected reader;
	    // its result is ignored, and ASYNC mode never downloads a table.
	    switchMode(Reader.CardModeASYNC);
	    atrInfo.reset();
	    hwSetup = null;
	    atrInfo.reset();
	    atrInfo = null;

        powered = false;
        connected = false;
        // Same query that setPower sends for CCID_POWEROFF, so closing also powers the card down.
        ret = commandChannel.transceiveQuery(hardware, slotNumber);

	    if (ret != 0){
            return ret;
	    }
	    commandChannel = null;
	    protocolParams.release();
    	return ret;
	}

	/**
	 * Class descriptor read in open() when the device is ready; its value becomes the channel's
	 * maximum message length.
	 */
	private CcidClassDescriptor hwSetup;

	/**
	 * Sends ibuf unchanged as a block; obuf and olen receive the reply. Unlike transmit, the
	 * buffers are not checked for null here.
	 */
	public int escape(byte[] ibuf, int ilen, byte[] obuf, int[] olen) {
	    int ret;
        Debug.recErrString((byte)4, Debug._LINE_());
        if (!isDeviceReady()) {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
        } else if (!isPowered()) {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
        } else if (!connected) {
	        return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_SUPPORT);
	    } 
	    protocolParams.getState();
	    ret = commandChannel.transceiveBlock(hardware, slotNumber, ibuf, ilen, obuf, olen);
	    return ret;
	}
	
	/**
	 * Returns null before open() and after close(); otherwise the descriptor bytes parsed at the
	 * last power-on.
	 */
	public byte[] getAtr() {
        Debug.recErrString((byte)4, Debug._LINE_());
	    if (!connected) {
	        return null;
	    }
	    return atrInfo.getDescriptor();
	}

	public String getAtrString() {
        Debug.recErrString((byte)4, Debug._LINE_());
	    if (!connected) {
	        return null;
	    }
	    return atrInfo.getDescriptorDump();
	}

	/**
	 * status needs at least one element. A READER_CMD_FAIL from the read counts as success (0) and
	 * the slot byte is still decoded; a transmit error returns at once; any other non-zero code is
	 * returned after decoding. Example: a slot byte of 0x41 gives 0x41 & 3 = 1, so status[0]
	 * becomes SLOT_STATUS_CARD_INACTIVE.
	 */
	public int getCardStatus(byte[] status) {
	    byte[] rlen = new byte[1];
	    int ret;
	    byte tmp[] = new byte[1];
        Debug.recErrString((byte)4, Debug._LINE_());
        if (!isDeviceReady()) {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
        } else if (!isPowered()) {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
        } else if (!connected) {
	        return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_SUPPORT);
	    } else if (status == null) {
	        return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
	    } 
	    
	    ret = commandChannel.transceiveRead(hardware, slotNumber, tmp, rlen);
        Debug.recErrString((byte)4, Debug._LINE_(), ret);

	    // The comparison uses the masked status, so other bits in the returned code do not change
	    // which branch runs.
	    if (SCError.maskStatus(ret) == SCError.READER_CMD_FAIL) {
	        ret = 0;
	    } else if (SCError.maskStatus(ret) == SCError.READER_TRANSMIT_ERROR){
	        return ret;
	    }

	    protocolParams.readStatus();

        Debug.recErrString((byte)4, Debug._LINE_(), tmp[0]);

	    int state = tmp[0] & 0x03;  // slot status bits
	    switch (state) {
	    case 0: 
	        status[0] = SLOT_STATUS_CARD_ACTIVE;
	        break;
	    case 1:
	        status[0] = SLOT_STATUS_CARD_INACTIVE;
	        break;
	    case 2:
	        status[0] = SLOT_STATUS_CARD_ABSENT;
	        break;
        default:
            break;
	    
	    }

	    return ret;
	}
	
	/**
	 * Returns the status word kept by the command channel from its last exchange; unlike transmit
	 * it does not need powered to be set.
	 */
	public int getCmdFailCode() {
	    int ret;
	    if (!isDeviceReady()) {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
	    } else if (!connected) {
	        return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_SUPPORT);
	    } 

	    ret = commandChannel.getStatusWord();

	    return ret;
	}

	public HardwareInterface getCurrentDev() {
	    return hardware;
	}
	
	/**
	 * Sends a fixed 8-byte vendor command and accepts only a 6- or 8-byte reply; anything else
	 * gives READER_DEV_ERR. open() uses it as the device probe, and switchMode uses it to choose
	 * the code table.
	 */
	private int readFirmwareVersion(byte[] codeVer) {
	    int ret;
        int[] rlen = new int[1];
        byte[] version = new byte[18];

        Debug.recErrString((byte)4, Debug._LINE_());

        if (!isDeviceReady()) {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
        } 
        
        byte[] apdu = {(byte)0x40, (byte)0xC7, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
        ret = commandChannel.transceiveBlock(hardware, slotNumber, apdu, apdu.length, version, rlen);
        if (ret != 0) {
            return ret;
        }
        else
        {
            Debug.recErrString((byte)4, Debug._LINE_(), rlen[0]);

            if ((rlen[0] != 8) && (rlen[0] != 6)) {
                return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_DEV_ERR);
            } else {
                for (int ii=0; ii<rlen[0]; ii++) {
                    String rx = "FwV rx[" + ii + "]=" + Integer.toHexString(version[ii] & 0xFF);
                }
            }

            // The version is the last two bytes of the reply (6 and 7 of an 8-byte one), so
            // codeVer needs room for two bytes.
            codeVer[0] = version[rlen[0] - 2];
            codeVer[1] = version[rlen[0] - 1];

            Debug.recErrString((byte)4, Debug._LINE_(), codeVer[0], codeVer[1]);

            ret = 0;
        }
        return ret;
    }
	 
	/**
	 * The 7-byte buffer and ndx receive the channel's reply; only ndx decides the protocol, and a
	 * channel error comes back unchanged.
	 */
	public int getProtocol(byte[] proto) {
        int ret;
        byte[] atr = new byte[7];
        int[] atrlen = new int[1];
        byte[] ndx = new byte[1];
        
        
        Debug.recErrString((byte)4, Debug._LINE_());
        if (!isDeviceReady()) {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
        } else if (!isPowered()) {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
        } else if (!connected) {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_SUPPORT);
        } else if (proto == null) {
        	return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
        }
    	
    	// Set before the exchange, so an error return or an unknown index leaves proto at NA.
    	proto[0] = CCID_PROTOCOL_NA;
    	ret = commandChannel.transceiveLevel(hardware, slotNumber, atr, atrlen, ndx);
    	if (ret != 0) {
    		return ret;
    	}
    	
    	Debug.recErrString((byte)4, Debug._LINE_(), ndx[0]);

    	if (ndx[0] == 0) {
    		proto[0] = CCID_PROTOCOL_T0;
    	}
    	else if (ndx[0] == 1) {
    		proto[0] = CCID_PROTOCOL_T1;
    	}
    	return ret;
	}
	
	/**
	 * Delegates straight to the hardware interface; a false result and any exception both become
	 * READER_CMD_FAIL.
	 */
	public int getSN(byte[] buffer, byte[] lenLastCmd) {
	    int ret;
        Debug.recErrString((byte)4, Debug._LINE_());

        if (!isDeviceReady()) {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
        } else if (!isPowered()) {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
        } else if (!connected) {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_SUPPORT);
        } else if ((buffer == null) || (lenLastCmd == null)) {
        	return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
        }

        try {
            boolean res = hardware.getSerialNumber(buffer, lenLastCmd);
            if (res == false) {
                ret = Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_CMD_FAIL);
            } else {
                ret = 0;
            }
        } catch (Exception e) {
            ret = Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_CMD_FAIL);
        }

	    return ret;
	}

	private boolean isPowered() {
        if (!powered) {
            return false;
        }
        else {
            return true;
        }
	}

    /**
     * Ready means an interface exists and reports its device as set; this is the first check in
     * nearly every public call.
     */
    private boolean isDeviceReady() {
        if (hardware == null){
            return false;
        }

        if (!hardware.IsDevSet()) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * True only for a USB interface whose vendor and product IDs match this one exact pair; every
     * other interface type gives false.
     */
    private boolean isSpecialUsbDevice() {
        HWType iLib = hardware.getHWType();
        switch( iLib) {
        case eUSB:
            UsbDevice device = (UsbDevice) hardware.getmDevObj();
            if (device.getVendorId() == 0x058F && device.getProductId() == 0x9520) {
                return true;
            } else {
                return false;
            }

        default:
            return false;
        }
    }

    /**
     * The slot is cast to byte, so values above 127 wrap around; for example 200 becomes -56.
     */
    public int open(int slot) {
        setSlot((byte)slot);
        return open();
    }
	
	/**
	 * Returns 8 when there is no interface or device object, 19 when the USB reset or the later
	 * verify fails, 4 when the probe fails, and 0 on success.
	 */
	public int open() {
        Debug.recErrString((byte)4, Debug._LINE_());

		if (hardware == null || hardware.getmDevObj() == null) {
			return 8;
		}
		// close() drops the command channel and the descriptor; a new open makes them again.
		if (commandChannel == null) {
			commandChannel = new CcidProtocol();
		}
		if (atrInfo == null) {
			atrInfo = new CcidDescriptor();
		}

        // Special hardware needs to be issued with a USB reset
        if (isSpecialUsbDevice()) {
            try {
                hardware.usbResetDevice();
            }
            catch (ReaderHwException e) {
                e.printStackTrace();
                return 19;
            }
        }

        Debug.recErrString((byte)4, Debug._LINE_());
        // The class descriptor is read only when the device is ready, so hwSetup keeps its earlier
        // value otherwise.
        if (isDeviceReady()) {
            // get the CCID class descriptor and pass its value to the command channel
            hwSetup = new CcidClassDescriptor(hardware);
            int maxlen = hwSetup.getValue();
            commandChannel.setMaxMessageLength(maxlen);
        }
        // A new slot controller on every open, replacing the one from initialize or from an
        // earlier session.
        protocolParams = new SlotController(null, null, (byte)0x60);
        HWType iLib = hardware.getHWType();
        byte[] cV = new byte[2];
        byte[] codeVer = cV;
        int res = 4;
        Debug.recErrString((byte)4, Debug._LINE_());
        // res starts at 4, so a non-USB interface, or a USB device from another vendor, fails the
        // probe.
        switch(iLib) {
        case eUSB:
            UsbDevice device = (UsbDevice)hardware.getmDevObj();

            if ((device.getVendorId() == 0x058f) || (device.getVendorId() == 0x2CE3)) {
                productId = device.getProductId();
                // Inside this product range either a firmware-version reply or
                // CcidDescriptor.probeDevice passes the probe; outside it only the version reply
                // counts.
                if ((productId >= 0x9520) && (productId <= 0x9526)) {
                    if ( (readFirmwareVersion(codeVer) == 0) || (CcidDescriptor.probeDevice(hardware, device.getProductId()))){
                        res = 0;
                    }
                }
                else {
                    if ( readFirmwareVersion(codeVer) == 0 ){
                        res = 0;
                    }
                }

            }
            break;
        default:
            break;
        }

        // A failed probe also drops the hardware reference, so a later open() on this object
        // returns 8; a new Reader is needed.
        if (res != 0) {
            hardware = null;
            commandChannel = null;
            atrInfo = null;
            return 4;
        }
        // Set before setPower below, because setPower refuses a reader that is not connected.
        connected = true;

        if (isSpecialUsbDevice()) {
            if (CcidProtocol.verifyDescriptor(hardware)) {
                byte[] out = new byte[8];
                int[] outLen = new int[1];

                // A failed verify returns 19 with connected already true and powered still false,
                // so the calls that need power keep refusing.
                res = usbCcidVerify( out, outLen );
                if (res != 0){
                    return 19;
                }
            }
        }

        // The power-off result is ignored; powered then gates later calls on this session rather
        // than showing whether the card has power.
        setPower(CCID_POWEROFF);
        powered = true;
        return 0;
	}

    /**
     * Power-on fills a 64-byte buffer with the answer to reset and parses it into atrInfo, then
     * sends a status query whose reply bytes 32–34 are logged. Only when byte 34 equals 0x97 is a
     * parameter command built from the descriptor and sent. Only the power-on or power-off result
     * is returned, and success releases the slot controller.
     */
    public int setPower(int state) {
        int ret;
        byte[] atr = new byte[64];
        int[] atrlen = new int[1];
        Debug.recErrString((byte)4, Debug._LINE_());

        if (!isDeviceReady()) {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
        } else if (!connected) {
	        return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_SUPPORT);
	    }

        if (state == CCID_POWERON) {
            ret = commandChannel.transceiveCommand(hardware, slotNumber, (byte)0, atr, atrlen);
            if (ret == 0){
                atrInfo.parseDescriptor(atr, atrlen[0]);
                byte[] outByte = new byte[1];
                byte[] curPCB = new byte[1];
                byte[] curBWT = new byte[1];
                int[] rlen = new int[1];
                Debug.recErrString((byte)4, Debug._LINE_());

                byte[] out=new byte[300];
                int[] out_length= new int[1];
                Debug.recErrString((byte)4, Debug._LINE_());
                int statusRet;
                if (!isDeviceReady()) {
                    statusRet = Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
                } else {
                    byte[] apdu = {(byte)0x40, (byte)0x56, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
                    statusRet = commandChannel.transceiveBlock(hardware, slotNumber, apdu, apdu.length, out, out_length);
                    Debug.recErrString((byte)4, Debug._LINE_(), statusRet);
                    if (statusRet == 0){

                        curPCB[0] = out[32];
                        curBWT[0] = out[33];
                        outByte[0] = out[34];
                        Debug.recErrString((byte)4, Debug._LINE_(), curPCB[0], curBWT[0], outByte[0]);
                    }
                }

                if (statusRet == 0) {
                    Debug.recErrString((byte)4, Debug._LINE_(), outByte[0]);
                    if (outByte[0] == (byte)0x97) {
                        byte[] error = new byte[1];
                        error[0] = atrInfo.protocolFlag;
                        Debug.recErrString((byte)4, Debug._LINE_(), error[0]);

                        byte[] cmd = null;
                        byte[] cmdApdu = null;
                        int cmdLen = 0;
                        // A protocolFlag of 0 gives a 5-byte command carrying voltage and default
                        // clock; a flag of 1 gives 7 bytes carrying voltage, numClocks and
                        // maxClock.
                        if (atrInfo.protocolFlag == 0) {
                            cmd = new byte[4+1];
                            cmdApdu = new byte[4+1];
                            cmd[0] = (byte)0x96;
                            cmd[1] = (byte)0x00;
                            cmd[2] = (byte)atrInfo.voltageSupport;
                            cmd[3] = (byte)atrInfo.defaultClock;
                            cmd[4] = (byte)0x00;
                            cmdLen = 5;
                        }
                        else if (atrInfo.protocolFlag == 1) {
                            cmd = new byte[6+1];
                            cmdApdu = new byte[6+1];
                            cmd[0] = (byte)0x96;
                            cmd[1] = (byte)0x00;
                            cmd[2] = (byte)atrInfo.voltageSupport;
                            cmd[3] = atrInfo.numClocks;
                            cmd[4] = (byte)0x00;
                            cmd[5] = atrInfo.maxClock;
                            cmd[6] = (byte)0x00;
                            cmdLen = 7;
                        }
                        // The descriptor's protocolFlag goes in as the last argument, and rlen
                        // receives the reply length; the result does not affect ret.
                        commandChannel.transceiveWithLevel(hardware, slotNumber, cmd, cmdLen,
                                cmdApdu, rlen, error[0]);
                    }
                }
            }
        } else if (state == CCID_POWEROFF) {
            // atrInfo is reset whatever the query returns, so after a power-off getAtr returns the
            // reset descriptor.
            ret = commandChannel.transceiveQuery(hardware, slotNumber);
            atrInfo.reset();
        } else {
            ret = Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
        }

        if (ret == 0) {
            protocolParams.release();
        }
        return ret;
	}

	/**
	 * No range check; the value is used by the next command-channel call.
	 */
	public void setSlot(byte slot) {
        slotNumber = (byte)slot;
	}
	
	/**
	 * Order: read the firmware version, send the mode-select command, then, for modes other than
	 * ASYNC and when a valid CardProfile exists, download its table and read it back to compare. A
	 * version failure returns that code unless the product is in the 0x9520–0x9526 range, where
	 * the mode is still selected and the download is skipped.
	 */
	public int switchMode(byte mode) {
	    int ret;
        int i;
        int[] rlen = new int[1];
        byte[] out = new byte[16];
        boolean fgDown = true;
        byte[] cV = new byte[2];
        byte[] codeVer = cV;
        Debug.recErrString((byte)4, Debug._LINE_(), Integer.toString(mode));
        Debug.recErrString((byte)4, Debug._LINE_(), mode);
        if (!isDeviceReady()) {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
        } else if (!connected) {
	        return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_SUPPORT);
	    }

	    ret = readFirmwareVersion(codeVer);
        // readers in this product range may not answer the version query; then nothing is downloaded
        if ((productId >= 0x9520) && (productId <= 0x9526) && (ret != 0)) {
            ret = 0;
            fgDown = false;
        }
        if (mode == Reader.CardModeASYNC)
            fgDown = false;

        if (ret != 0)
        {
                return ret;
        }
        // The chosen mode goes in the third byte of the fixed 8-byte mode-select command.
        byte[]apdu= {(byte)0x40, (byte)0x50, (byte)mode, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
        ret = commandChannel.transceiveBlock(hardware, slotNumber, apdu, apdu.length, out, rlen);
        if (ret != 0) {
            return ret;
        }
        if (!fgDown) {
            return ret;
        }

        try {
            // The table depends on both the firmware version and the mode; when isValid is false
            // the method returns 0 without downloading.
            CardProfile tab = new CardProfile(codeVer, mode);
			
            boolean n = tab.isValid();
            Debug.recErrString((byte)4, Debug._LINE_(), Boolean.toString(n));
            if (!n) {
                return ret;
            }
            byte[] prof = new byte[256];

			Debug.recErrString((byte)4, Debug._LINE_());
	        if (!isDeviceReady()) {
	            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
	        } 
			
            // Sends the table in 256-byte pages, each a 264-byte block of an 8-byte header and
            // zero-padded data, with the page index in byte 2 and a last-page flag in byte 3.
            // Example: allLen 600 gives pages at 0 (256 bytes), 256 (256) and 512 (88, flagged
            // last); i then reaches 768 and the loop ends. The page results are overwritten in
            // turn, and the read-back decides the outcome.
            int allLen = tab.tableLength;
            byte[] codeTable = tab.table;

            i = 0;
            byte apdu_offset = 0;
            do {
                int ii;
                for( ii = 0; ii < prof.length; ii++) prof[ii] = 0;

                boolean last;
				int codelen = 256;
                // The final page is the one whose end reaches or passes allLen; with allLen 512
                // the page at 256 is flagged last and carries a full 256 bytes.
                if ((i + 256) >= allLen) {
                    last = true;
					codelen = allLen - i;
                } else last = false;

                System.arraycopy(codeTable, i, prof, 0, codelen);
                byte last_page = (byte)(last?1:0);
                if (!isDeviceReady()) {
                    Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
                } else {
                    int[] rxPageSize={0};
                    byte[] apdu2 = new byte[264];
                    apdu2[0] = (byte)0x40;
                    apdu2[1] = (byte)0xC4;
                    apdu2[2] = (byte)apdu_offset;
                    apdu2[3] = (byte)last_page;
                    apdu2[4] = (byte)0x00;
                    apdu2[5] = (byte)0x00;
                    apdu2[6] = (byte)0x00;
                    apdu2[7] = (byte)0x00;
                    System.arraycopy(prof, 0, apdu2, 8, prof.length);
                    ret = commandChannel.transceiveBlock(hardware, slotNumber, apdu2, apdu2.length, null, rxPageSize);
                }

                i += 256;
                apdu_offset++;
            } while (i <= allLen && // Keep going
                    i != allLen && // Give the last partial page a chance
                    i < 0x800); // Hard limit in case we go too far
            // verify the downloaded code by reading it back
            byte[] codeArray = new byte[prof.length];
            int[] rxPageSize = new int[1];
            int codeOffset = 0;
            apdu_offset = 0;
            // Reads pages back by index, allowing up to 266 bytes each, and compares them with the
            // table up to tableLength; the first mismatch returns READER_DEV_ERR. codeOffset grows
            // by each reply's length until it reaches 0x800, so 256-byte replies need 8 reads, at
            // offsets 0 through 1792.
            do {
                for( i = 0; i < prof.length; i++) codeArray[i] = 0;
                rxPageSize[0] = prof.length;
                if (!isDeviceReady()) {
                    ret = Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
                } else {
                    byte[] apdu3 = new byte[8];
                    apdu3[0] = (byte)0x40;
                    apdu3[1] = (byte)0xC5;
                    apdu3[2] = (byte)apdu_offset;
                    apdu3[3] = (byte)0x00;
                    apdu3[4] = (byte)0x00;
                    apdu3[5] = (byte)0x00;
                    apdu3[6] = (byte)0x00;
                    apdu3[7] = (byte)0x00;
                    rxPageSize[0] = 0x100 + 10;
                    ret = commandChannel.transceiveBlock(hardware, slotNumber, apdu3, apdu3.length, codeArray, rxPageSize);
                }

                if (ret != 0) {
                    return ret;
                }
                for( i = 0; i < rxPageSize[0]; i++) {
                    if (tab.tableLength <= codeOffset + i) break;
                    if (codeTable[codeOffset + i] != codeArray[i]) {
                        Debug.recErrString((byte)4, Debug._LINE_(),codeOffset, i);
                        ret = Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_DEV_ERR);
                        return ret;
                    }
                }
                apdu_offset++;
                codeOffset+=rxPageSize[0];
            } while (codeOffset < 0x800);
        } catch (Exception e) {
            ret = Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_CMD_FAIL);
        }
		return ret;
	}

	/**
	 * resOffset is passed as the command length, and the current rlen[0] is passed as the final
	 * argument, so its value on entry reaches the channel before the call sets the reply length.
	 */
	public int transmit(byte[] txBuffer, int resOffset, byte[] rxBuffer, int[] rlen) {
	    int ret;
        Debug.recErrString((byte)4, Debug._LINE_());
        if (!isDeviceReady()) {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
        } else if (!isPowered()) {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
        } else if (!connected) {
	        return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_SUPPORT);
	    } else if ((txBuffer == null) || (rxBuffer == null) || (rlen == null)) {
        	return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
        }
	    
	    ret = commandChannel.transceiveWithLevel(hardware, slotNumber, txBuffer, resOffset, rxBuffer, rlen, rlen[0]);

        protocolParams.getState();
	    return ret;
	}

    /**
     * Sends a fixed 8-byte vendor command and returns the reply in abRdr and its length in piRdr;
     * open() calls it only for the special USB device once verifyDescriptor accepts it.
     */
    private int usbCcidVerify(byte[] abRdr, int[] piRdr) {
        int ret;
        Debug.recErrString((byte)4, Debug._LINE_());
        if (!isDeviceReady()) {
            ret = Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
        } else {
            byte[] apdu = {(byte)0x40, (byte)0xA1, (byte)0x05, (byte)0x8F, (byte)0x20, (byte)0x00, (byte)0x00, (byte)0x00};
            ret = commandChannel.transceiveBlock(hardware, slotNumber, apdu, apdu.length, abRdr, piRdr);
        }
        return ret;
    }

}
