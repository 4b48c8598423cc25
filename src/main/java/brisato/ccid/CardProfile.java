package brisato.ccid;

import brisato.debug.Debug;

/**
 * Chooses a protocol table by card mode and by whether the two firmware version bytes reach
 * MIN_VERSION.
 */
public final class CardProfile {
	/**
	 * minimum version
	 */
	private static final byte [] MIN_VERSION = new byte[]{(byte)0x01, 0x13};
	/**
	 * flag for success
	 */
	private boolean valid;
	/**
	 * protcol table
	 */	
	public byte [] table;

	public int tableLength;

	public CardProfile(byte [] version, byte mode) {
		// version must hold at least two bytes even when mode turns out invalid, because both bytes
		// are read here.
		Debug.recErrString((byte) 3, Debug._LINE_(), Integer.toHexString(version[0]&0xFF), Integer.toHexString(version[1]&0xFF));
		valid = true;
		// Modes 0, 1, 6, negatives and anything over 9 leave valid false and table null.
		switch (mode) {
		case 1:
			valid = false;
			break;
		case 2:
			if (isSupported(version)) {
				table	= ProtocolTableV1.CURRENT;
				tableLength	= table.length;
			} else {
				table	= ProtocolTableV1.LEGACY;
				tableLength	= table.length;
			}
			break;
		// Modes 3 and 4 share the V2 tables.
		case 3:
			if (isSupported(version)) {
				table	= ProtocolTableV2.CURRENT;
				tableLength	= table.length;
			} else {
				table	= ProtocolTableV2.LEGACY;
				tableLength	= table.length;
			}
			break;
		case 4:
			if (isSupported(version)) {
				table	= ProtocolTableV2.CURRENT;
				tableLength	= table.length;
			} else {
				table	= ProtocolTableV2.LEGACY;
				tableLength	= table.length;
			}
			break;

		case 5:
			if (isSupported(version)) {
				table	= ProtocolTableV3.CURRENT;
				tableLength	= table.length;
			} else {
				table	= ProtocolTableV3.LEGACY;
				tableLength	= table.length;
			}
			break;

		case 7:
			if (isSupported(version)) {
				table	= ProtocolTableV4.CURRENT;
				tableLength	= table.length;
			} else {
				table	= ProtocolTableV4.LEGACY;
				tableLength	= table.length;
			}
			break;
		case 8:
			if (isSupported(version)) {
				table	= ProtocolTableV5.CURRENT;
				tableLength	= table.length;
			} else {
				table	= ProtocolTableV5.LEGACY;
				tableLength	= table.length;
			}
			break;
		case 9:
			if (isSupported(version)) {
				table	= ProtocolTableV6.CURRENT;
				tableLength	= table.length;
			} else {
				table	= ProtocolTableV6.LEGACY;
				tableLength	= table.length;
			}
			break;

		default:
			valid = false;
			break;
		}
	}

	/**
	 * table is set exactly when this returns true.
	 */
	public final boolean isValid() {
		return valid;
	}


	/**
	 * checks whether protocols in a protocol table are supported or not.
	 *
	 * @param[in] data version bytes
	 *
	 * @return true if version is same or upper. false if otherewise
	 */	
	private boolean isSupported(byte [] data) {
		// Unsigned byte-by-byte comparison, so 0x80 counts as 128. For example, 01 12 fails, while
		// 01 13 and 02 00 pass.
		if ((data[0] &0xFF) < (MIN_VERSION[0] & 0xFF)) {
			return false;
		}
		if ((data[0] & 0xFF) == (MIN_VERSION[0] &0xFF) && (data[1] & 0xFF) < (MIN_VERSION[1] & 0xFF)) {
			return false;
		}                                               
		return true;
	}
}
