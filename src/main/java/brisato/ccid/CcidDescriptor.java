/*
 * Parses a raw descriptor byte array into a few public byte fields and a hex text dump. It also
 * holds static probes that read a descriptor and two class-specific replies from a USB reader and
 * compare them byte for byte against fixed tables. Parsing walks the array with one shared cursor:
 * each flag byte decides which following bytes are present and which flag byte comes next.
 * probeDevice picks a probe chain by numeric reader id. Each probe checks the configuration
 * descriptor first and runs the clock and rate checks only when it matches.
 */
package brisato.ccid;

import brisato.debug.Debug;
import brisato.hw.HWType;
import brisato.hw.HardwareInterface;

/**
 * Instance state is filled by parseDescriptor and cleared by reset; the static probe methods share
 * no state with instances.
 */
public class CcidDescriptor {

	/**
	 * True only after parseDescriptor has filled the fields; both getters return null while it is
	 * false.
	 */
	private boolean valid;
	
	/**
	 * Private copy of the parsed bytes, sized exactly to the length passed to parseDescriptor.
	 */
	private byte[] descriptor;
	private int length;
	/**
	 * Hex text of descriptor, rebuilt at the end of every parse.
	 */
	private String descriptorDump;

	/**
	 * Flag bytes that chain the optional-field walk: headerByte is read at offset 1, featureFlags
	 * comes from the fourth optional slot of headerByte, and extraFlags from the fourth slot of
	 * featureFlags.
	 */
	private byte headerByte;
	private byte featureFlags;
	private byte extraFlags;

	/**
	 * Parsed values; each stays 0 when its flag bit is clear. They are public and reset does not
	 * clear them.
	 */
	public byte protocolFlag;
	public byte voltageSupport;
	public byte defaultClock;
	public byte maxClock;
	public byte numClocks;
	public byte reserved;
	
	public CcidDescriptor (){
		valid = false;
	}
	
	/**
	 * Returns the internal array itself, not a copy, so a caller that writes into it changes this
	 * object's data.
	 */
	final public byte[] getDescriptor() {
		if ( valid == false ) {
			return null;
		}
		return( descriptor );
	}
	
	final public String getDescriptorDump() {
		if ( valid == false ) {
			return null;
		}
		return( descriptorDump );
	}

	
	/**
	 * Copies the first length bytes of data, then reads fields starting at offset 2. If length
	 * exceeds data, the descriptor is shorter than 2 bytes, or the flagged fields run past the
	 * end, an index exception is thrown. By then descriptor and length may already be replaced,
	 * but valid is not set.
	 */
	final public void parseDescriptor( final byte[] data , final int length ) {
		
		// A zero length returns at once, leaving any earlier parse and its valid state in place.
		if( length == 0 ) {
			return;
		}
		
		descriptor = new byte[length];
		this.length = length;
		System.arraycopy( data , 0 , descriptor , 0 , length );
		
		/* Fill struct from raw data */
		if ( descriptor != null && this.length != 0 ) {
			
			byte dummy1[] = new byte[1];
			byte dummy2[] = new byte[1];
			byte dummy3[] = new byte[1];
			byte dummy4[] = new byte[1];
			int index[] = new int[1];
			
			// Offset 0 is skipped; the walk starts from the flag byte at offset 1 with the cursor
			// at offset 2.
			headerByte = descriptor[ 1 ];
			index[0] = 2;
			// index is a one-element array so readOptionalFields can advance the cursor shared by
			// all three calls. The dummy arrays are its four output slots and are overwritten on
			// each call.
			readOptionalFields( headerByte , dummy1 , dummy2 ,
					dummy3 , dummy4 , index );
			// The header pass uses only the third and fourth slots. Example: headerByte 0xC0 sets
			// bits 6 and 7, so voltageSupport = descriptor[2], featureFlags = descriptor[3], and
			// the cursor moves to 4.
			voltageSupport = dummy3[0];
			
			featureFlags = dummy4[0];
			// Only bit 0 of featureFlags is kept, so protocolFlag is 0 or 1.
			protocolFlag =
					(byte) ( featureFlags & 1 );
			
			// The second pass starts where the first left the cursor. Example: featureFlags 0x41
			// gives protocolFlag 1, and bit 6 is the only one of bits 4 to 7 that is set, so
			// defaultClock = descriptor[4], extraFlags = 0 and the cursor moves to 5.
			readOptionalFields( featureFlags , dummy1 , dummy2 ,
					dummy3 , dummy4 , index );
			defaultClock = dummy3[0];
			
			extraFlags = dummy4[0];
			
			// With extraFlags 0, as in that example, this pass reads nothing and leaves maxClock
			// and numClocks at 0.
			readOptionalFields( extraFlags , dummy1 , dummy2 ,
					dummy3 , dummy4 , index );
			// The third pass uses only the first two slots.
			maxClock = dummy1[0];
			numClocks = dummy2[0];
			reserved = 0;

			// Set only after all three passes finish, so a parse that throws midway never marks
			// the object valid.
			valid = true;
		}
		
		/* Dump descriptor as hex text */
		String desc = "";
		String line = "";
		// Each byte becomes two uppercase hex digits and a space; for example, bytes 0x0A and 0xFF
		// give "0A FF ".
		for ( int i = 0; i < length; i++ ) {
			// Masking with 0xFF maps negative bytes into 0 to 255, so toHexString gives at most
			// two digits; single digits get a leading zero below.
			String byteString = Integer.toHexString( descriptor[i] & 0xFF );
			if ( byteString.length() == 1 ) {
				byteString = "0" + byteString;
			}
			
			// Every 16 bytes the current line is moved into desc. No separator is added, so the
			// final text is the same continuous run of bytes either way.
			if ( ( i % 16 ) == 0 && line != "" ) {
				desc = desc + line;
				line = "";
			}
			
			line = line + byteString.toUpperCase() + " ";
		}
		
		// Appends whatever the last line still holds, so every byte appears exactly once in the
		// dump.
		descriptorDump = line == "" ? desc : ( desc + line );
	}
	
	/**
	 * Clears all four outputs first. Then, for each of bits 4, 5, 6 and 7 of dataWord that is set,
	 * in that order, it copies the byte at the cursor into the matching slot and advances the
	 * cursor by one. Each set bit therefore shifts every later field; bits 0 to 3 are ignored
	 * here.
	 */
	private void readOptionalFields ( final byte dataWord , 
			final byte maxCCIDMsgLen[] ,
			final byte numClocksSupported[] , 
			final byte vSupport[] , 
			final byte DWLUN[] ,
			final int index[] ) {
		
		/* Default all fields to 0 */
		maxCCIDMsgLen[0] = 0;
		numClocksSupported[0] = 0;
		vSupport[0] = 0;
		DWLUN[0] = 0;
		
		
		if ( ( dataWord & 0x10 ) != 0 ) { // bit [4]
			maxCCIDMsgLen[0] = descriptor[index[0]];
			index[0] += 1;
		}
		if ( ( dataWord & 0x20 ) != 0 ) { // bit [5]
			numClocksSupported[0] = descriptor[index[0]];
			index[0] += 1;
		}
		if ( ( dataWord & 0x40 ) != 0 ) { // bit [6]
			vSupport[0] = descriptor[index[0]];
			index[0] += 1;
		}
		if ( ( dataWord & 0x80 ) != 0 ) { // bit [7]
			DWLUN[0] = descriptor[index[0]];
			index[0] += 1;
		}
	}
	
	/**
	 * Clears validity, the stored array and the dump, so both getters return null. length, the
	 * flag bytes and the public fields keep their last values.
	 */
	final public void reset () {
		valid = false;
		descriptor = null;
		descriptorDump = null;
	}

	/**
	 * Sends class request 0x2 with request type 0xA1 (device-to-host, class, interface) and
	 * compares the first four reply bytes to a fixed table. Returns false for a non-USB interface,
	 * a failed transfer or the first mismatch, and logs the mismatch index and received byte.
	 */
	private static boolean verifyClockLegacy( final HardwareInterface interFace ) {
		byte iClk[] = { (byte)0x74 ,(byte) 0x0E ,0x0 ,0x0 } , clk[] = new byte[255];
		int len[] = { 4 };
		boolean status=false;
		HWType type = interFace.getHWType();
		switch (type) {
		case eUSB:
			// len asks for 4 bytes, while clk has room for 255.
			status = interFace.usbCtrl(clk,0xA1,0x2,0,0,len);
			break;
		// Unlike the other checks, this branch does not return. status stays false, so the method
		// still returns false below.
		default:
			Debug.recErrString( (byte) 18 , Debug._LINE_() , type.toString() );
			break;
		}
		if(!status) {
			return false;
		}
		// Only the first four bytes are compared; anything beyond them in clk is ignored.
		for(int i=0;i<4;i++){
			if (clk[i] != iClk[i]) {
				Debug.recErrString((byte) 18, Debug._LINE_(), Integer.toString(i),
						Integer.toHexString(clk[i] & 0xFF));
				return false;
			}
		}
		return true;

	}

	/**
	 * Same pattern as verifyClockLegacy, but with class request 0x3 and a 212-byte table of 53
	 * four-byte groups, compared in full.
	 */
	private static boolean verifyRatesLegacy2(final HardwareInterface interFace) {
		byte iRates[] = { 0xf, 0x7, 0x0, 0x0, (byte)0xc5, 0x7, 0x0, 0x0, 0x69, 0x9, 0x0, 0x0, (byte)0xb7, 0x9, 0x0, 0x0, (byte)0xf3, 0xc, 0x0,
				0x0, 0x1d, 0xe, 0x0, 0x0, (byte)0x8a, 0xf, 0x0, 0x0, (byte)0xd2, 0x12, 0x0, 0x0, 0x6d, 0x13, 0x0, 0x0, (byte)0xe7, 0x19, 0x0,
				0x0, 0x3b, 0x1c, 0x0, 0x0, 0x15, 0x1f, 0x0, 0x0, (byte)0xa3, 0x25, 0x0, 0x0, (byte)0xda, 0x26, 0x0, 0x0, (byte)0xce, 0x33, 0x0,
				0x0, 0x75, 0x38, 0x0, 0x0, 0x2a, 0x3e, 0x0, 0x0, 0x47, 0x4b, 0x0, 0x0, (byte)0xb4, 0x4d, 0x0, 0x0, (byte)0xb0, 0x54, 0x0, 0x0,
				0x3f, 0x5d, 0x0, 0x0, (byte)0x9b, 0x67, 0x0, 0x0, (byte)0xea, 0x70, 0x0, 0x0, (byte)0x8f, 0x74, 0x0, 0x0, 0x54, 0x7c, 0x0, 0x0,
				0x25, (byte)0x8d, 0x0, 0x0, (byte)0x8e, (byte)0x96, 0x0, 0x0, 0x69, (byte)0x9b, 0x0, 0x0, 0x5f, (byte)0xa9, 0x0, 0x0, 0x31, (byte)0xbc, 0x0, 0x0,
				0x43, (byte)0xc2, 0x0, 0x0, 0x37, (byte)0xcf, 0x0, 0x0, (byte)0xd5, (byte)0xe1, 0x0, 0x0, 0x1d, (byte)0xe9, 0x0, 0x0, (byte)0xa8, (byte)0xf8, 0x0, 0x0,
				0x04,0x03,0x01,0x00,
				0x4a,0x1a,0x01,0x00,
				0x1b,0x2d,0x01,0x00,
				(byte)0xd2,0x36,0x01,0x00,
				(byte)0xbf,0x52,0x01,0x00,
				0x62,0x78,0x01,0x00,
				(byte)0x86,(byte)0x84,0x01,0x00,
				0x6d,(byte)0x9E,(byte)0x01,0x00,
				(byte)0xa9,(byte)0xC3,(byte)1,0,
				0x3b,(byte)0xd2,(byte)1,0,
				0x08,06,02,00,
				(byte)0x93,0x34,0x02,0x0,
				0x37,0x5A,0x02,0x0,
				(byte)0xA4,0x6D,0x02,0x0,
				0x0D,0x09,0x03,0x0,
				(byte)0xDA,0x3C,0x03,0x0,
				0x52,(byte)0x87,0x03,0x0,
				0x48,(byte)0xDB,0x04,0x0
		};
		byte dRates[] = new byte[255];
		// 212 equals the byte count of iRates; the loop below compares exactly that many bytes.
		int len[] = { 212 };
		boolean status=false;
		HWType type = interFace.getHWType();
		switch (type) {
		case eUSB:
			status = interFace.usbCtrl(dRates,0xA1,0x3,0,0,len);
			break;
		default:
			Debug.recErrString( (byte) 18 , Debug._LINE_() , type.toString() );
			break;
		}
		if(!status) {
			return false;
		}
		for(int i=0;i<212;i++){
			if (dRates[i] != iRates[i]) {
				Debug.recErrString( (byte) 18 , Debug._LINE_() , Integer.toString( i ) ,
						Integer.toHexString(dRates[i] & 0xFF));
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads a descriptor with request type 0x80, request 0x06 and value 0x0200, the standard USB
	 * get-descriptor values for a configuration descriptor. It compares the first 0x5D (93) bytes
	 * to iDesc, then requires the clock and rate checks to pass too. The && short-circuits, so the
	 * rate request is sent only when the clock reply matched.
	 */
	protected static boolean probeVariantA(HardwareInterface interFace){
		// Differs from the variant B table only at indexes 22, 60 and 62: 1, 2 and 0x0F here
		// against 0, 4 and 0x10 there.
		byte iDesc[] = {
			9,2,0x5d,0,1,1,0,-128,0x19,9,4,0,0,3,0xb,0,0,0,
			0x36,0x21,0,1,1,0x3,3,0,0,0,0x74,0xe,0,0,0x74,
			0xe,0,0,1,(byte)0xda,0x26,0,0,0x48,(byte)0xdb,0x4,0,0x35,(byte)0xfe,
			0,0,0,0x7,0,0,0,0,0,0,0,(byte)0xbe,4,2,0,0xF,1,
			0,0,(byte)0xff,(byte)0xff,0,0,0,1,7,5,-127,3,4,0,0x20,7,
			5,2,2,0x10,0,0,7,5,-125,2,0x10,0,0
		};
		byte Desc[] = new byte[255];
		int len[] = { 0x5d };
		boolean status = false;
		HWType type = interFace.getHWType();

		// A non-USB interface logs its type and returns false without any transfer.
		switch (type) {
		case eUSB:
			// (1 << 9) & 0xff00 evaluates to 0x0200; the mask leaves the value unchanged.
			status = interFace.usbCtrl(Desc,(0x80 & 0xff),
					0x06,
					(1 << 9) & 0xff00,
					0,len);
			break;
		default:
			Debug.recErrString( (byte) 20 , Debug._LINE_() , type.toString() );
			return false;
		}
		if(!status){
			return false;
		}
		// Stops at the first differing byte and logs its index and the received value in hex.
		for (int i = 0; i < 0x5D; i++) {
			if (Desc[i] != iDesc[i]) {
				Debug.recErrString( (byte) 20, Debug._LINE_(), Integer.toString(i),
						Integer.toHexString(Desc[i] & 0xFF));
				return false;
			}
		}
		return (verifyClockA(interFace) && verifyRatesA(interFace));
	}

	/**
	 * Same request and four-byte comparison as verifyClockLegacy, but it returns at once for a
	 * non-USB interface and logs with code 20 like the rest of variant A.
	 */
	private static boolean verifyClockA( final HardwareInterface interFace ) {
		byte iClk[] = { 0x74 ,0x0E ,0x0 ,0x0 } , clk[] = new byte[255];
		int len[] = { 4 };
		boolean status = false;
		HWType type = interFace.getHWType();
		switch (type) {
		case eUSB:
			status = interFace.usbCtrl(clk,0xA1,0x2,0,0,len);
			break;
		default:
			Debug.recErrString( (byte) 20 , Debug._LINE_() , type.toString() );
			return false;
		}
		if (!status) {
			return false;
		}
		for (int i = 0; i < 4; i++) {
			if (clk[i] != iClk[i]) {
				Debug.recErrString((byte) 20, Debug._LINE_(), Integer.toString(i),
						Integer.toHexString(clk[i] & 0xFF));
				return false;
			}
		}
		return true;

		}

	/**
	 * Same request and 212-byte comparison as verifyRatesLegacy2; only the logged code and the
	 * early return for non-USB differ.
	 */
	private static boolean verifyRatesA( final HardwareInterface interFace ) {
		byte iRates[] = { 0xf, 0x7, 0x0, 0x0, (byte)0xc5, 0x7, 0x0, 0x0, 0x69, 0x9, 0x0, 0x0, (byte)0xb7, 0x9, 0x0, 0x0, (byte)0xf3, 0xc, 0x0,
				0x0, 0x1d, 0xe, 0x0, 0x0, (byte)0x8a, 0xf, 0x0, 0x0, (byte)0xd2, 0x12, 0x0, 0x0, 0x6d, 0x13, 0x0, 0x0, (byte)0xe7, 0x19, 0x0,
				0x0, 0x3b, 0x1c, 0x0, 0x0, 0x15, 0x1f, 0x0, 0x0, (byte)0xa3, 0x25, 0x0, 0x0, (byte)0xda, 0x26, 0x0, 0x0, (byte)0xce, 0x33, 0x0,
				0x0, 0x75, 0x38, 0x0, 0x0, 0x2a, 0x3e, 0x0, 0x0, 0x47, 0x4b, 0x0, 0x0, (byte)0xb4, 0x4d, 0x0, 0x0, (byte)0xb0, 0x54, 0x0, 0x0,
				0x3f, 0x5d, 0x0, 0x0, (byte)0x9b, 0x67, 0x0, 0x0, (byte)0xea, 0x70, 0x0, 0x0, (byte)0x8f, 0x74, 0x0, 0x0, 0x54, 0x7c, 0x0, 0x0,
				0x25, (byte)0x8d, 0x0, 0x0, (byte)0x8e, (byte)0x96, 0x0, 0x0, 0x69, (byte)0x9b, 0x0, 0x0, 0x5f, (byte)0xa9, 0x0, 0x0, 0x31, (byte)0xbc, 0x0, 0x0,
				0x43, (byte)0xc2, 0x0, 0x0, 0x37, (byte)0xcf, 0x0, 0x0, (byte)0xd5, (byte)0xe1, 0x0, 0x0, 0x1d, (byte)0xe9, 0x0, 0x0, (byte)0xa8, (byte)0xf8, 0x0, 0x0,
				0x04,0x03,0x01,0x00,
				0x4a,0x1a,0x01,0x00,
				0x1b,0x2d,0x01,0x00,
				(byte)0xd2,0x36,0x01,0x00,
				(byte)0xbf,0x52,0x01,0x00,
				0x62,0x78,0x01,0x00,
				(byte)0x86,(byte)0x84,0x01,0x00,
				0x6d,(byte)0x9E,(byte)0x01,0x00,
				(byte)0xa9,(byte)0xC3,(byte)1,0,
				0x3b,(byte)0xd2,(byte)1,0,
				0x08,06,02,00,
				(byte)0x93,0x34,0x02,0x0,
				0x37,0x5A,0x02,0x0,
				(byte)0xA4,0x6D,0x02,0x0,
				0x0D,0x09,0x03,0x0,
				(byte)0xDA,0x3C,0x03,0x0,
				0x52,(byte)0x87,0x03,0x0,
				0x48,(byte)0xDB,0x04,0x0
		};
		byte dRates[] = new byte[255];
		int len[] = { 212 };
		boolean status = false;
		HWType type = interFace.getHWType();
		switch (type) {
		case eUSB:
			status = interFace.usbCtrl(dRates,0xA1,0x3,0,0,len);
			break;
		default:
			Debug.recErrString( (byte) 20 , Debug._LINE_() , type.toString() );
			return false;
		}
		if (!status) {
			return false;
		}
		for (int i = 0; i < 212; i++) {
			if (dRates[i] != iRates[i]) {
				Debug.recErrString( (byte) 20 , Debug._LINE_() , Integer.toString( i ) ,
								Integer.toHexString(dRates[i] & 0xFF));
				return false;
			}
		}
		return true;
	}

	/**
	 * Same flow as probeVariantA, with a different expected descriptor, code 21 and its own clock
	 * and rate checks.
	 */
	protected static boolean probeVariantB(HardwareInterface interFace){
		// Matches the variant C table everywhere except index 22, which is 0 here.
		byte iDesc[] = {
			9,2,0x5d,0,1,1,0,-128,0x19,9,4,0,0,3,0xb,0,0,0,
			0x36,0x21,0,1,0,0x3,3,0,0,0,0x74,0xe,0,0,0x74,
			0xe,0,0,1,(byte)0xda,0x26,0,0,0x48,(byte)0xdb,0x4,0,0x35,(byte)0xfe,
			0,0,0,0x7,0,0,0,0,0,0,0,(byte)0xbe,4,4,0,0x10,1,
			0,0,(byte)0xff,(byte)0xff,0,0,0,1,7,5,-127,3,4,0,0x20,7,
			5,2,2,0x10,0,0,7,5,-125,2,0x10,0,0
		};
		byte Desc[] = new byte[255];
		int len[] = { 0x5d };
		boolean status = false;
		HWType type = interFace.getHWType();
		switch (type) {
		case eUSB:
			status = interFace.usbCtrl(Desc,(0x80 & 0xff),
					0x06,
					(1 << 9) & 0xff00,
					0,len);
			break;
		default:
			Debug.recErrString( (byte) 21 , Debug._LINE_() , type.toString() );
			return false;
		}
		if(!status){
			return false;
		}
		for (int i = 0; i < 0x5D; i++) {
			if (Desc[i] != iDesc[i]) {
				Debug.recErrString( (byte) 21, Debug._LINE_(), Integer.toString(i),
						Integer.toHexString(Desc[i] & 0xFF));
				return false;
			}
		}
		// The clock and rate tables hold the same bytes in every variant, so only the descriptor
		// comparison tells B from A and C.
		return (verifyClockB(interFace) && verifyRatesB(interFace));
	}

	private static boolean verifyClockB( final HardwareInterface interFace ) {
		byte iClk[] = { 0x74 ,0x0E ,0x0 ,0x0 } , clk[] = new byte[255];
		int len[] = { 4 };
		boolean status = false;
		HWType type = interFace.getHWType();
		switch (type) {
		case eUSB:
			status = interFace.usbCtrl(clk,0xA1,0x2,0,0,len);
			break;
		default:
			Debug.recErrString( (byte) 21 , Debug._LINE_() , type.toString() );
			return false;
		}
		if (!status) {
			return false;
		}
		for (int i = 0; i < 4; i++) {
			if (clk[i] != iClk[i]) {
				Debug.recErrString((byte) 21, Debug._LINE_(), Integer.toString(i),
						Integer.toHexString(clk[i] & 0xFF));
				return false;
			}
		}
		return true;

		}

	private static boolean verifyRatesB( final HardwareInterface interFace ) {
		byte iRates[] = { 0xf, 0x7, 0x0, 0x0, (byte)0xc5, 0x7, 0x0, 0x0, 0x69, 0x9, 0x0, 0x0, (byte)0xb7, 0x9, 0x0, 0x0, (byte)0xf3, 0xc, 0x0,
				0x0, 0x1d, 0xe, 0x0, 0x0, (byte)0x8a, 0xf, 0x0, 0x0, (byte)0xd2, 0x12, 0x0, 0x0, 0x6d, 0x13, 0x0, 0x0, (byte)0xe7, 0x19, 0x0,
				0x0, 0x3b, 0x1c, 0x0, 0x0, 0x15, 0x1f, 0x0, 0x0, (byte)0xa3, 0x25, 0x0, 0x0, (byte)0xda, 0x26, 0x0, 0x0, (byte)0xce, 0x33, 0x0,
				0x0, 0x75, 0x38, 0x0, 0x0, 0x2a, 0x3e, 0x0, 0x0, 0x47, 0x4b, 0x0, 0x0, (byte)0xb4, 0x4d, 0x0, 0x0, (byte)0xb0, 0x54, 0x0, 0x0,
				0x3f, 0x5d, 0x0, 0x0, (byte)0x9b, 0x67, 0x0, 0x0, (byte)0xea, 0x70, 0x0, 0x0, (byte)0x8f, 0x74, 0x0, 0x0, 0x54, 0x7c, 0x0, 0x0,
				0x25, (byte)0x8d, 0x0, 0x0, (byte)0x8e, (byte)0x96, 0x0, 0x0, 0x69, (byte)0x9b, 0x0, 0x0, 0x5f, (byte)0xa9, 0x0, 0x0, 0x31, (byte)0xbc, 0x0, 0x0,
				0x43, (byte)0xc2, 0x0, 0x0, 0x37, (byte)0xcf, 0x0, 0x0, (byte)0xd5, (byte)0xe1, 0x0, 0x0, 0x1d, (byte)0xe9, 0x0, 0x0, (byte)0xa8, (byte)0xf8, 0x0, 0x0,
				0x04,0x03,0x01,0x00,
				0x4a,0x1a,0x01,0x00,
				0x1b,0x2d,0x01,0x00,
				(byte)0xd2,0x36,0x01,0x00,
				(byte)0xbf,0x52,0x01,0x00,
				0x62,0x78,0x01,0x00,
				(byte)0x86,(byte)0x84,0x01,0x00,
				0x6d,(byte)0x9E,(byte)0x01,0x00,
				(byte)0xa9,(byte)0xC3,(byte)1,0,
				0x3b,(byte)0xd2,(byte)1,0,
				0x08,06,02,00,
				(byte)0x93,0x34,0x02,0x0,
				0x37,0x5A,0x02,0x0,
				(byte)0xA4,0x6D,0x02,0x0,
				0x0D,0x09,0x03,0x0,
				(byte)0xDA,0x3C,0x03,0x0,
				0x52,(byte)0x87,0x03,0x0,
				0x48,(byte)0xDB,0x04,0x0
		};
		byte dRates[] = new byte[255];
		int len[] = { 212 };
		boolean status = false;
		HWType type = interFace.getHWType();
		switch (type) {
		case eUSB:
			status = interFace.usbCtrl(dRates,0xA1,0x3,0,0,len);
			break;
		default:
			Debug.recErrString( (byte) 21 , Debug._LINE_() , type.toString() );
			return false;
		}
		if (!status) {
			return false;
		}
		for (int i = 0; i < 212; i++) {
			if (dRates[i] != iRates[i]) {
				Debug.recErrString( (byte) 21 , Debug._LINE_() , Integer.toString( i ) ,
								Integer.toHexString(dRates[i] & 0xFF));
				return false;
			}
		}
		return true;
	
		}
	
	/**
	 * Same flow as probeVariantA, logging with code 22.
	 */
	protected static boolean probeVariantC(HardwareInterface interFace){
		// Combines variant A's 1 at index 22 with variant B's 4 and 0x10 at indexes 60 and 62.
		byte iDesc[] = {
			9,2,0x5d,0,1,1,0,-128,0x19,9,4,0,0,3,0xb,0,0,0,
			0x36,0x21,0,1,1,0x3,3,0,0,0,0x74,0xe,0,0,0x74,
			0xe,0,0,1,(byte)0xda,0x26,0,0,0x48,(byte)0xdb,0x4,0,0x35,(byte)0xfe,
			0,0,0,0x7,0,0,0,0,0,0,0,(byte)0xbe,4,4,0,0x10,1,
			0,0,(byte)0xff,(byte)0xff,0,0,0,1,7,5,-127,3,4,0,0x20,7,
			5,2,2,0x10,0,0,7,5,-125,2,0x10,0,0
		};
		byte Desc[] = new byte[255];
		int len[] = { 0x5d };
		boolean status = false;
		HWType type = interFace.getHWType();
		switch (type) {
		case eUSB:
			status = interFace.usbCtrl(Desc,(0x80 & 0xff),
					0x06,
					(1 << 9) & 0xff00,
					0,len);
			break;
		default:
			Debug.recErrString( (byte) 22 , Debug._LINE_() , type.toString() );
			return false;
		}
		if(!status){
			return false;
		}
		for (int i = 0; i < 0x5D; i++) {
			if (Desc[i] != iDesc[i]) {
				Debug.recErrString( (byte) 22, Debug._LINE_(), Integer.toString(i),
						Integer.toHexString(Desc[i] & 0xFF));
				return false;
			}
		}
		return (verifyClockC(interFace) && verifyRatesC(interFace));
	}

	private static boolean verifyClockC( final HardwareInterface interFace ) {
		byte iClk[] = { 0x74 ,0x0E ,0x0 ,0x0 } , clk[] = new byte[255];
		int len[] = { 4 };
		boolean status = false;
		HWType type = interFace.getHWType();
		switch (type) {
		case eUSB:
			status = interFace.usbCtrl(clk,0xA1,0x2,0,0,len);
			break;
		default:
			Debug.recErrString( (byte) 22 , Debug._LINE_() , type.toString() );
			return false;
		}
		if (!status) {
			return false;
		}
		for (int i = 0; i < 4; i++) {
			if (clk[i] != iClk[i]) {
				Debug.recErrString((byte) 22, Debug._LINE_(), Integer.toString(i),
						Integer.toHexString(clk[i] & 0xFF));
				return false;
			}
		}
		return true;

		}

	private static boolean verifyRatesC( final HardwareInterface interFace ) {
		byte iRates[] = { 0xf, 0x7, 0x0, 0x0, (byte)0xc5, 0x7, 0x0, 0x0, 0x69, 0x9, 0x0, 0x0, (byte)0xb7, 0x9, 0x0, 0x0, (byte)0xf3, 0xc, 0x0,
				0x0, 0x1d, 0xe, 0x0, 0x0, (byte)0x8a, 0xf, 0x0, 0x0, (byte)0xd2, 0x12, 0x0, 0x0, 0x6d, 0x13, 0x0, 0x0, (byte)0xe7, 0x19, 0x0,
				0x0, 0x3b, 0x1c, 0x0, 0x0, 0x15, 0x1f, 0x0, 0x0, (byte)0xa3, 0x25, 0x0, 0x0, (byte)0xda, 0x26, 0x0, 0x0, (byte)0xce, 0x33, 0x0,
				0x0, 0x75, 0x38, 0x0, 0x0, 0x2a, 0x3e, 0x0, 0x0, 0x47, 0x4b, 0x0, 0x0, (byte)0xb4, 0x4d, 0x0, 0x0, (byte)0xb0, 0x54, 0x0, 0x0,
				0x3f, 0x5d, 0x0, 0x0, (byte)0x9b, 0x67, 0x0, 0x0, (byte)0xea, 0x70, 0x0, 0x0, (byte)0x8f, 0x74, 0x0, 0x0, 0x54, 0x7c, 0x0, 0x0,
				0x25, (byte)0x8d, 0x0, 0x0, (byte)0x8e, (byte)0x96, 0x0, 0x0, 0x69, (byte)0x9b, 0x0, 0x0, 0x5f, (byte)0xa9, 0x0, 0x0, 0x31, (byte)0xbc, 0x0, 0x0,
				0x43, (byte)0xc2, 0x0, 0x0, 0x37, (byte)0xcf, 0x0, 0x0, (byte)0xd5, (byte)0xe1, 0x0, 0x0, 0x1d, (byte)0xe9, 0x0, 0x0, (byte)0xa8, (byte)0xf8, 0x0, 0x0,
				0x04,0x03,0x01,0x00,
				0x4a,0x1a,0x01,0x00,
				0x1b,0x2d,0x01,0x00,
				(byte)0xd2,0x36,0x01,0x00,
				(byte)0xbf,0x52,0x01,0x00,
				0x62,0x78,0x01,0x00,
				(byte)0x86,(byte)0x84,0x01,0x00,
				0x6d,(byte)0x9E,(byte)0x01,0x00,
				(byte)0xa9,(byte)0xC3,(byte)1,0,
				0x3b,(byte)0xd2,(byte)1,0,
				0x08,06,02,00,
				(byte)0x93,0x34,0x02,0x0,
				0x37,0x5A,0x02,0x0,
				(byte)0xA4,0x6D,0x02,0x0,
				0x0D,0x09,0x03,0x0,
				(byte)0xDA,0x3C,0x03,0x0,
				0x52,(byte)0x87,0x03,0x0,
				0x48,(byte)0xDB,0x04,0x0
		};
		byte dRates[] = new byte[255];
		int len[] = { 212 };
		boolean status = false;
		HWType type = interFace.getHWType();
		switch (type) {
		case eUSB:
			status = interFace.usbCtrl(dRates,0xA1,0x3,0,0,len);
			break;
		default:
			Debug.recErrString( (byte) 22 , Debug._LINE_() , type.toString() );
			return false;
		}
		if (!status) {
			return false;
		}
		for (int i = 0; i < 212; i++) {
			if (dRates[i] != iRates[i]) {
				Debug.recErrString( (byte) 22 , Debug._LINE_() , Integer.toString( i ) ,
								Integer.toHexString(dRates[i] & 0xFF));
				return false;
			}
		}
		return true;
	
		}
	
	
	/* Checks the configuration descriptor, clock list and data-rate list for the given reader id */
	protected static boolean probeDevice( final HardwareInterface interFace , final int id ) {

		// Each id maps to exactly one probe chain; any other id returns false without touching the
		// device.
		switch (id) {
		// Tries CcidProtocol.verifyDescriptor first and falls back to the legacy table check only
		// when it returns false.
		case 38176:
			if (CcidProtocol.verifyDescriptor(interFace)) {
				return true;
			}
			return verifyDeviceLegacy(interFace);
		case 38178:
			if (probeVariantA(interFace)) {
				return true;
			}
			return false;
		case 38181:
			if(probeVariantB(interFace)){
				return true;
			}
			return false;
		case 38182:
			if(probeVariantC(interFace)){
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	/**
	 * Same flow as probeVariantA, using the legacy clock and rate checks and code 18.
	 */
	private static boolean verifyDeviceLegacy(final HardwareInterface interFace){
		// Holds 0 at index 22 like variant B, but 2 and 0x0F at indexes 60 and 62 like variant A.
		byte iDesc[] = {
			9,2,0x5d,0,1,1,0,-128,0x19,9,4,0,0,3,0xb,0,0,0,
			0x36,0x21,0,1,0,0x3,3,0,0,0,0x74,0xe,0,0,0x74,
			0xe,0,0,1,(byte)0xda,0x26,0,0,0x48,(byte)0xdb,0x4,0,0x35,(byte)0xfe,
			0,0,0,0x7,0,0,0,0,0,0,0,(byte)0xbe,4,2,0,0xf,1,
			0,0,(byte)0xff,(byte)0xff,0,0,0,1,7,5,-127,3,4,0,0x20,7,
			5,2,2,0x10,0,0,7,5,-125,2,0x10,0,0
		};
		byte Desc[] = new byte[255];
		int len[] = { 0x5d };
		boolean status = false;
		HWType type = interFace.getHWType();
		switch (type) {
		case eUSB:
			status = interFace.usbCtrl(Desc,(0x80 & 0xff),
					0x06,
					(1 << 9) & 0xff00,
					0,len);
			break;
		default:
			Debug.recErrString( (byte) 18 , Debug._LINE_() , type.toString() );
			return false;
		}
		if(!status){
			return false;
		}
		for (int i = 0; i < 0x5D; i++) {
			if (Desc[i] != iDesc[i]) {
				Debug.recErrString( (byte) 18, Debug._LINE_(), Integer.toString(i),
						Integer.toHexString(Desc[i] & 0xFF));
				return false;
			}
		}
		// verifyClockLegacy runs first, and the rate request is skipped when it fails.
		return (verifyClockLegacy(interFace) && verifyRatesLegacy2(interFace));
		}
	}
