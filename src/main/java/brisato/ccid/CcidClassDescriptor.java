package brisato.ccid;

import brisato.debug.Debug;
import brisato.hw.HWType;
import brisato.hw.HardwareInterface;

public final class CcidClassDescriptor {
	/**
	 * offset of the value within the descriptor
	 */
	private static int atrOffset;

	static{
		// The value is read from bytes 62 to 65 of the descriptor, so at least 67 bytes must be
		// present.
		atrOffset	= 62;
	}

	/**
	 * length holder to use usbCtrl
	 */
	private int [] lengthHolder = new int [1];
	/**
	 * buffer for usb contorl message
	 */
	private byte [] buffer = new byte[255];
	/**
	 * value of CCID class descriptor
	 */
	private int value;

	/**
	 * constructor
	 *
	 * @param[in] hwif reference of HardwareInterface instance
	 */
	public CcidClassDescriptor(HardwareInterface hwif)	{
		int[] ret = new int[1];

		lengthHolder = ret;
		// ret and lengthHolder are the same array, so any length usbCtrl stores in ret replaces
		// this initial 93.
		lengthHolder[0] = 93;
		HWType type = hwif.getHWType();
		switch(type) {
			case eUSB:
				//get CCID class descriptor
				hwif.usbCtrl(
						buffer,
						128,
						6,
						512,
						0,
						ret
				);
				break;

			default:
				//TODO error handling
				Debug.recErrString((byte) 24, Debug._LINE_(), type.toString());
				break;
		}

		// Any length below atrOffset + 4 = 66 is too short, because byte 65 is the last one read
		// below.
		if (lengthHolder[0] < atrOffset + 4)
		{
			//TODO error handling
			Debug.recErrString((byte) 24, Debug._LINE_(), lengthHolder[0]);
			return;
		}

		// Little-endian assembly. Bytes 01 02 03 04 give 0x04030201, and masking with 0xFF keeps
		// negative bytes from sign-extending.
		value = (
			(buffer[atrOffset] & 0xFF)     |
			(buffer[atrOffset + 1] & 0xFF) << 8      |
			(buffer[atrOffset + 2] & 0xFF) << 16      |
			(buffer[atrOffset + 3] & 0xFF) << 24
		);
	}

	/**
	 * returns value of CCID class descriptor
	 *
	 * @return protected int value
	 */
	protected final int getValue()
	{
		return value;
	}
}
