package brisato.ccid;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Finds the CCID interface and its bulk endpoints on a USB device. opened becomes true only after
 * both bulk endpoints are found.
 */
public final class CcidChannel {
	/**
	 * reference of UsbDevice instance
	 */
	private UsbDevice device;
	/**
	 * reference of UsbInterface instance
	 */
	private UsbInterface ccidInterface;	
	/**
	 * reference of UsbEndPoint instance for bulk transfer
	 */
	private UsbEndpoint bulkIn;

	/**
	 * reference of UsbEndPoint instance for bulk transfer
	 */
	private UsbEndpoint bulkOut;

	private UsbDeviceConnection connection;
	private int [] buffer;
	private boolean opened;
	private Lock lock;


	/**
	 * constructor
	 */
	public CcidChannel() {
		// Starts closed, with every reference null and opened false until open succeeds.
		resetState();
		lock = new ReentrantLock();
	}

	/**
	 * checks whether the channel is opened
	 *
	 * @return true if the instance is status is available. false if otherwise
	 */	
	private boolean isReady() {
		// open sets device before its checks, so device alone does not mean ready. opened must
		// also be true.
		return device != null && opened;
	}

	/**
	 * resets all flags
	 */
	private void resetState() {
		//
		// Endpoints
		//
		bulkIn      = null;
		bulkOut     = null;

		device  = null;
		ccidInterface = null;
		opened		=false;
		connection = null;
		buffer = null;
	}

	/**
	 * open and initialize the CCID device
	 *
	 * @param[in] mgr reference of the UsbManager instance to be used
	 * @param[in] dev reference of the UsbDevice instance to be used
	 *
	 * @return always false
	 */
	public final boolean open(UsbManager mgr, UsbDevice dev) throws IllegalArgumentException {
		// Returns before touching any field, so the existing state is kept on null input.
		if (dev == null || mgr == null) {
			return false;
		}
		//
		// Device Recognition
		//
		device = dev;

		//
		// Interface Recognition
		//
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface intf;

			intf = device.getInterface(i);

			// Only interfaces of the CCID class with subclass 0 qualify.
			if ( intf.getInterfaceClass() != UsbConstants.USB_CLASS_CSCID ) {				
				continue;
			}

			if ( intf.getInterfaceSubclass() != 0 ) {				
				continue;
			}

			//Class parameter is CCID; the last matching interface is kept
			//TODO add device can be recognized
			ccidInterface = intf;
		}

		// With no qualifying interface, device stays set but opened stays false, so isReady
		// reports false.
		if (ccidInterface == null) {
			//TODO error handling
			return false;
		}

		//
		// Endpoint Recognition
		//
		for (int i = 0; i < ccidInterface.getEndpointCount(); i++) {
			UsbEndpoint ep;

			ep = ccidInterface.getEndpoint(i);
			// Only bulk endpoints are kept. Any bulk endpoint that is not OUT counts as IN, and a
			// later one of the same direction replaces an earlier one.
			switch ( ep.getType() ) {
			case UsbConstants.USB_ENDPOINT_XFER_BULK:
				//Bulk Endpoint
				if ( ep.getDirection() == UsbConstants.USB_DIR_OUT ) {
					//Bulk-OUT Endpoint
					bulkOut = ep;
				}
				else {
					//Bulk-IN Endpoint
					bulkIn  = ep;
				}
				break;

			case UsbConstants.USB_ENDPOINT_XFER_INT:
				//Interrupt Endpoint, not kept
				break;

			default:
				//Unknown Endpoint
				break;
			}
		}

		//
		// Pre-condition Checks
		//
		if ( bulkOut == null ) {
			return false;
		}
		if ( bulkIn  == null ) {
			return false;
		}

		connection = mgr.openDevice(device);
		if (connection == null || !connection.claimInterface(ccidInterface, true)) {
			return false;
		}

		// Reached only when both bulk endpoints are found and the interface is claimed. This is
		// the only place opened becomes true.
		buffer = new int[2];
		opened = true;
		// Success and failure return the same value, so callers must rely on the opened state
		// instead.
		return false;
	}

	/**
	 * close and deinitialize the CCID device
	 *
	 * @return always false
	 */
	public final boolean close() {
		// Returns the channel to its constructed state, so isReady is false afterwards and open
		// can run again.
		if (connection != null) {
			connection.close();
		}
		resetState();
		//
		// Return result
		//
		return false;
	}

	/**
	 * sends data on the bulk-OUT endpoint in packet-sized fragments
	 *
	 * @param[in] data buffer of data to write to the device.
	 * @param[in] len length of data (not used; a length of 10 is assumed)
	 *
	 * @return true if write success
	 */	
	public final boolean write(byte [] data, int len) throws IOException, IllegalArgumentException {
		int fragment;
		int pos;

		if (!isReady()) {
			return false;
		}
		byte [] buffer = new byte[bulkOut.getMaxPacketSize()];//TODO check necessity
		// tryLock does not wait, so a concurrent write or read makes this call fail at once.
		if (!lock.tryLock()) {
			//TODO error handling
			return false;
		}

		try {
			// only the first 10 bytes of data are sent
			for ( pos = 0; (pos + buffer.length) < 10; pos += buffer.length ) {
				// Takes full packets while another whole packet still fits below byte 10. For example,
				// with 4-byte packets, pos 0 and 4 are full and 2 bytes remain at pos 8.
				fragment = buffer.length;
				for (int i = 0; i < buffer.length; i++) {
					buffer[i] = 0;	
				}
				System.arraycopy(data, pos, buffer, 0, fragment);
				if (connection.bulkTransfer(bulkOut, buffer, fragment, 1000) < 0) {
					return false;
				}
			}
			// Always true after the loop, and it sends the last 10 - pos bytes. With a 64-byte packet
			// the loop is skipped and all 10 bytes come from pos 0. data shorter than 10 bytes makes
			// arraycopy throw, and the lock is still released.
			if ( (pos + buffer.length) >= 10 ) {
				fragment = (10 - pos);
				// Zeroing pads the short last fragment with zeros.
				for (int i = 0; i < buffer.length; i++) {
					buffer[i] = 0;	
				}
				System.arraycopy(data, pos, buffer, 0, fragment);
				if (connection.bulkTransfer(bulkOut, buffer, fragment, 1000) < 0) {
					return false;
				}
			}
		} finally {
			lock.unlock();
		}
		return true;
	}

	/**
	 * reads one reply from the bulk-IN endpoint
	 *
	 *@param[out] data buffer to receive the reply into.
	 *@param[in,out] len length to receive from the device; the received length on return.
	 *
	 * @return true at successful. false at failed.
	 */
	public final boolean read(byte [] data, int [] len) throws IOException, IllegalArgumentException {
		// len needs at least one element, and it is left untouched whenever false is returned.
		if (!isReady()) {
			return false;
		}
		if (!lock.tryLock()) {
			//TODO error handling
			return false;
		}

		int received = connection.bulkTransfer(bulkIn, data, len[0], 1000);
		lock.unlock();
		if (received < 0) {
			return false;
		}
		//
		// Return value length
		//
		len[0] = received;
		return true;
	}
}
