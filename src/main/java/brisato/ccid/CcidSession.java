package brisato.ccid;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public final class CcidSession {
	/**
	 * reference of Card access profile
	 */
	private CcidProtocol protocol;
	/**
	 * reference of CcidChannel instance
	 */	
	private CcidChannel channel;
	/**
	 * index of the slot that the reader is asked about
	 */
	private byte slot;


	/**
	 * constructor
	 *
	 * @param[in] mgr reference of UsbManager instance
	 * @param[in] dev reference of UsbDevice instance
	 * @param[in] profile reference of CcidProtocol instance
	 * @param[in] slot index of slot
	 */
	public CcidSession(UsbManager mgr, UsbDevice dev, CcidProtocol profile, byte slot) {
		protocol	= profile;
		this.slot	= slot;
		// The channel is created even when mgr or dev is null. open then returns early and the
		// channel is never marked opened.
		channel	= new CcidChannel();
		channel.open(mgr, dev);
	}

	/**
	 * reads status of the slot
	 *
	 * @return error code
	 */	
	public final int readSlot(int [] ret) {
		int err;

		byte [] resp = new byte[2];
		byte [] ccidStatus = new byte[2];
		// 255 signals a missing channel or protocol, and ret is left unchanged in that case.
		if (channel != null && protocol != null) {
			err = protocol.readChannel(channel, slot, ccidStatus, resp);
		}else {
			return 255;
		}

		// The reply's error byte (resp[0]) goes above the slot status byte, both unsigned.
		ret[0] = ((resp[0] & 0xFF) << 8) | (ccidStatus[0] & 0xFF);

		return err;
	}

	/**
	 * gets status of the slot
	 *
	 * @return error code
	 */
	public final int getState() {
		if (channel != null && protocol != null) {
			return protocol.queryChannel(channel, slot);
		}
		return 255;
	}

	/**
	 * release resources
	 */	
	public final void release() {
		if (channel != null) {
			channel.close();
		}
	}
}
