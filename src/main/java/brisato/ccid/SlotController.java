package brisato.ccid;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public final class SlotController {
	/**
	 * reference of CcidSession
	 */
	private CcidSession session;
	/**
	 * header
	 */
	private byte [] header = new byte[4];


	/**
	 * constructor
	 *
	 * @param[in] mgr reference of UsbManager instance
	 * @param[in] dev reference of UsbDevice instance
	 * @param[in] slot index of slot
	 */
	public SlotController(UsbManager mgr, UsbDevice dev, byte slot) {
		session = new CcidSession(mgr, dev, new CcidProtocol(), slot);

		header[0] = 0;
		header[1] = 0;
		header[2] = 0;
		header[3] = 3;
	}

	/**
	 * reads status of the slot
	 *
	 * @return status code
	 */
	public final int readStatus() {
		// readSlot leaves ret untouched when the session lacks a channel or protocol, so the
		// result is then 0.
		int ret[] = new int[1];
		session.readSlot(ret);
		if (ret[0] > 5) {
			return ret[0] & 0xFF;
		}else {
			return ret[0];
		}
	}

	/**
	 * gets status of the slot
	 *
	 * @return status code
	 */	
	public final int getState() {
		// Returns 255 when the session has no channel or protocol.
		return session.getState();
	}

	/**
	 * release resources
	 */	
	public final void release() {
		session.release();
	}
}
