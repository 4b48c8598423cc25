/*
 * Defines the reader status codes as int constants and maps any status to a fixed English
 * description. Only the low 8 bits of a status are compared, so higher bits added by callers do
 * not change the lookup.
 */
package brisato.ccid;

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
	 * Keeps the low byte: 264 (0x108) becomes 8.
	 */
	public static int maskStatus(int paramNum)
	{
		return paramNum & STATUS_MASK;
	}

	/**
	 * Masks the value before the lookup, so 264 yields "Invalid Parameter". Gaps 10 to 15 and
	 * anything above 19 fall to "Other Errors", so the result is never null.
	 */
	public static final String errorCode2String(int paramNum)
	{
		int sw = maskStatus(paramNum);
		String des = null;
		switch (sw) {
		case READER_SUCCESSFUL:
			des = "Successful";
			break;
		case READER_TRANSMIT_ERROR:
			des = "Transmit Error";
			break;
		case READER_CMD_FAIL:
			des = "CMD Fail";
			break;
		case READER_CMD_BUSY:
			des = "CMD Busy";
			break;
		case READER_NOT_SUPPORT:
			des = "Not Support";
			break;
		case READER_NO_CARD:
			des = "Card Absent";
			break;
		case READER_MEM_ERROR:
			des = "memory error";
			break;
		case READER_TIMEOUT:
			des = "Timeout";
			break;
		case READER_INVALID_PARAMETER:
			des = "Invalid Parameter";
			break;
		case READER_NOT_INITIALED:
			des = "Not Initialed";
			break;
		case READER_PBOC_FAIL:
			des = "PBOC Fail";
			break;
		case READER_CARD_INACTIVE:
			des = "Card is under inactive state";
			break;
		case READER_CARD_LOCKED:
			des = "Card is Locked";
			break;
		case READER_DEV_ERR:
			des = "Device Error";
			break;
		default:
			des = "Other Errors";
		}

		return des;
	}
}
