package brisato.ccid;

/**
 * Status codes returned by reader calls. Values 10 to 15 are unassigned.
 */
public final class SCError
{
	public static final int READER_SUCCESSFUL = 0;

	public static final int READER_TRANSMIT_ERROR = 1;

	public static final int READER_CMD_FAIL = 2;

	public static final int READER_CMD_BUSY = 3;

	public static final int READER_NOT_SUPPORT = 4;

	public static final int READER_NO_CARD = 5;

	public static final int READER_MEM_ERROR = 6;

	public static final int READER_TIMEOUT = 7;

	public static final int READER_INVALID_PARAMETER = 8;

	public static final int READER_NOT_INITIALED = 9;

	public static final int READER_PBOC_FAIL = 16;

	public static final int READER_CARD_INACTIVE = 17;

	public static final int READER_CARD_LOCKED = 18;

	public static final int READER_DEV_ERR = 19;

	public static final int STATUS_MASK = 255;

	/**
	 * Keeps only the low byte, so 0x108 maps to 8 and -1 maps to 255.
	 */
	public static int maskStatus(int paramNum)
	{
		return paramNum & 0xFF;
	}

	/**
	 * Never returns null: any masked code without its own case gives "Other Errors".
	 */
	public static final String errorCode2String(int paramNum)
	{
		int sw = maskStatus(paramNum);
		String des = null;
		switch (sw) {
		case 0:
			des = new String("Successful");
			break;
		case 1:
			des = new String("Transmit Error");
			break;
		case 2:
			des = new String("CMD Fail");
			break;
		case 3:
			des = new String("CMD Busy");
			break;
		case 4:
			des = new String("Not Support");
			break;
		case 5:
			des = new String("Card Absent");
			break;
		case 6:
			des = new String("memory error");
			break;
		case 7:
			des = new String("Timeout");
			break;
		case 8:
			des = new String("Invalid Parameter");
			break;
		case 9:
			des = new String("Not Initialed");
			break;
		case 16:
			des = new String("PBOC Fail");
			break;
		case 17:
			des = new String("Card is under inactive state");
			break;
		case 18:
			des = new String("Card is Locked");
			break;
		case 19:
			des = new String("Device Error");
			break;
		default:
			des = new String("Other Errors");
		}

		return des;
	}
}
