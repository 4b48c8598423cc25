/*
 * Adds memory-card commands to Reader, each sent as a byte frame through the inherited escape
 * call. Every frame starts with a nine-byte header: bytes 0 and 1 fixed, byte 2 the read length
 * (zero for writes), bytes 6 and 7 a little-endian count of all bytes from index 8 on, and byte 8
 * a per-command code. The command's arguments follow the header. A failed range check returns
 * READER_INVALID_PARAMETER through Debug.retCode before anything is sent; otherwise the escape
 * result is stored in status and returned.
 */
package brisato.ccid;

import brisato.debug.AlDebug;
import brisato.debug.Debug;
import brisato.hw.HardwareInterface;

public class ReaderAT88SC1608 extends Reader
{
	private AlDebug debug = null;
	/**
	 * Holds the result of the last escape call; a rejected parameter check leaves it unchanged.
	 */
	private int status;

	public ReaderAT88SC1608(HardwareInterface hi)
			throws ReaderException
	{
		super(hi);
		this.debug = AlDebug.getInstance();
		this.status = 0;
	}

	@Override
	public int open(int i) {
		return super.open(i);
	}

	@Override
	public int open() {
		int result = super.open();
		// A failed super.open() is returned as it is; otherwise the mode switch result is.
		if (result != 0) {
			return result;
		}
		// Runs only after the base open has returned 0.
		result = switchMode((byte) 5);

		return result;
	}

	public int AT88SC1608Cmd_WriteUserZone(byte addr, byte len, byte[] buf)
	{
		int ilen = len & 0xFF;
		int iaddr = addr & 0xFF;

		int lineNumber = Debug._LINE_();
		Debug.recErrString((byte) 17, lineNumber, iaddr);

		// Rejects any frame that would reach offset 256: addr 250 with len 6 gives 256 and is
		// refused, while len 5 gives 255 and is sent.
		if (iaddr + (len & 0xFF) >= 256) {
			return Debug.retCode((byte) 17, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
		}

		byte[] txBuf = new byte[10 + ilen];

		txBuf[0] = 64;
		txBuf[1] = 112;
		txBuf[2] = 0;
		txBuf[3] = 0;
		txBuf[4] = 0;
		txBuf[5] = 0;
		// Counts the code byte, the address byte and the data: with 4 data bytes this gives 6, so
		// byte 6 is 6 and byte 7 is 0.
		txBuf[6] = ((byte) (2 + ilen));
		txBuf[7] = ((byte) (2 + ilen >> 8));
		txBuf[8] = -80;
		txBuf[9] = addr;
		// Takes exactly len bytes from buf, so buf must hold at least that many or arraycopy
		// throws.
		System.arraycopy(buf, 0, txBuf, 10, ilen);

		// A write expects no reply data, so the response buffer is null and the length holder is a
		// throwaway array.
		this.status = escape(txBuf, 10 + ilen, null, new int[1]);
		return this.status;
	}

	public int AT88SC1608Cmd_ReadUserZone(byte addr, byte len, byte[] buf,
			int[] buf_len)
	{
		byte[] txBuf = new byte[10];

		int lineNumber = Debug._LINE_();
		Debug.recErrString((byte) 17, lineNumber, addr & 0xFF);

		if ((addr & 0xFF) + (len & 0xFF) >= 256) {
			return Debug.retCode((byte) 17, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
		}

		txBuf[0] = 64;
		txBuf[1] = 112;
		// Only read frames carry the wanted byte count here; the payload is just the code and the
		// address, hence the fixed count of 2.
		txBuf[2] = ((byte) len);
		txBuf[3] = 0;
		txBuf[4] = 0;
		txBuf[5] = 0;
		txBuf[6] = 2;
		txBuf[7] = 0;
		txBuf[8] = -79;
		txBuf[9] = addr;

		// Sets the caller's length holder to the requested count before it is handed to escape
		// with buf.
		buf_len[0] = len & 0xFF;
		this.status = escape(txBuf, 10, buf, buf_len);
		return this.status;
	}

	public int AT88SC1608Cmd_WriteConfigurationZone(byte addr, byte len,
			byte[] buf)
	{
		int lineNumber = Debug._LINE_();
		Debug.recErrString((byte) 17, lineNumber, addr & 0xFF, len & 0xFF);

		if ((addr & 0xFF) + (len & 0xFF) >= 256) {
			return Debug.retCode((byte) 17, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
		}

		byte[] txBuf = new byte[10 + (len & 0xFF)];

		txBuf[0] = 64;
		txBuf[1] = 112;
		txBuf[2] = 0;
		txBuf[3] = 0;
		txBuf[4] = 0;
		txBuf[5] = 0;
		txBuf[6] = ((byte) (2 + (len & 0xFF)));
		txBuf[7] = ((byte) (2 + (len & 0xFF) >> 8));
		txBuf[8] = -76;
		txBuf[9] = addr;
		System.arraycopy(buf, 0, txBuf, 10, len & 0xFF);

		this.status = escape(txBuf, 10 + (len & 0xFF), null, new int[1]);
		return this.status;
	}

	public int AT88SC1608Cmd_ReadConfigurationZone(byte addr, byte len,
			byte[] buf, int[] buf_len)
	{
		byte[] txBuf = new byte[10];

		int lineNumber = Debug._LINE_();
		Debug.recErrString((byte) 17, lineNumber, addr & 0xFF, len & 0xFF);

		if ((addr & 0xFF) + (len & 0xFF) >= 256) {
			return Debug.retCode((byte) 17, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
		}

		txBuf[0] = 64;
		txBuf[1] = 112;
		txBuf[2] = ((byte) len);
		txBuf[3] = 0;
		txBuf[4] = 0;
		txBuf[5] = 0;
		txBuf[6] = 2;
		txBuf[7] = 0;
		txBuf[8] = -75;
		txBuf[9] = addr;

		buf_len[0] = len & 0xFF;
		this.status = escape(txBuf, 10, buf, buf_len);
		return this.status;
	}

	public int AT88SC1608Cmd_SetUserZoneAddress(byte addr)
	{
		int lineNumber = Debug._LINE_();
		Debug.recErrString((byte) 17, lineNumber, addr & 0xFF);

		// Only addresses 0 to 7 pass.
		if ((addr & 0xFF) >= 8) {
			return Debug.retCode((byte) 17, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
		}

		byte[] txBuf = { 64, 112, 0, 0, 0, 0, 2, 0, -78, addr };

		this.status = escape(txBuf, 10, null, new int[1]);
		return this.status;
	}

	public int AT88SC1608Cmd_VerifyPassword(byte index, boolean stage,
			byte pwd_byte1, byte pwd_byte2, byte pwd_byte3)
	{
		byte[] txBuf = new byte[13];

		// Indexes above 7 are refused before anything is logged, unlike the other commands.
		if ((index & 0xFF) > 7) {
			return Debug.retCode((byte) 17, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
		}

		int lineNumber = Debug._LINE_();
		Debug.recErrString((byte) 17, lineNumber, Boolean.toString(stage));

		txBuf[0] = 64;
		txBuf[1] = 112;
		txBuf[2] = 0;
		txBuf[3] = 0;
		txBuf[4] = 0;
		txBuf[5] = 0;
		txBuf[6] = 5;
		txBuf[7] = 0;
		txBuf[8] = -77;

		// The stage flag sets bit 3 of the index byte, so index 3 becomes 11 when stage is true.
		if (stage) {
			txBuf[9] = (byte) (index | 0x8);
		}
		else
			txBuf[9] = index;

		txBuf[10] = pwd_byte1;
		txBuf[11] = pwd_byte2;
		txBuf[12] = pwd_byte3;
		this.status = escape(txBuf, 13, null, new int[1]);

		return this.status;
	}

	public int AT88SC1608Cmd_InitializeAuthentication(byte[] challenge)
	{
		byte[] txBuf = new byte[17];

		txBuf[0] = 64;
		txBuf[1] = 112;
		txBuf[2] = 0;
		txBuf[3] = 0;
		txBuf[4] = 0;
		txBuf[5] = 0;
		txBuf[6] = 9;
		txBuf[7] = 0;
		txBuf[8] = -74;
		// Exactly 8 challenge bytes follow the code byte, which is why the length field is 9; a
		// shorter array makes arraycopy throw.
		System.arraycopy(challenge, 0, txBuf, 9, 8);

		this.status = escape(txBuf, 17, null, new int[1]);

		return this.status;
	}

	public int AT88SC1608Cmd_VerifyAuthentication(byte[] signature)
	{
		byte[] txBuf = new byte[17];

		txBuf[0] = 64;
		txBuf[1] = 112;
		txBuf[2] = 0;
		txBuf[3] = 0;
		txBuf[4] = 0;
		txBuf[5] = 0;
		txBuf[6] = 9;
		txBuf[7] = 0;
		txBuf[8] = -73;
		System.arraycopy(signature, 0, txBuf, 9, 8);

		this.status = escape(txBuf, 17, null, new int[1]);

		return this.status;
	}
}
