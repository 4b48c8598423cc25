/*
 * Drives an AT88SC102 card after open() has switched the reader to mode 9. Each operation becomes
 * an eight-byte header, plus any data, that the private transmit method hands to escape. Each
 * public method chooses an opcode and says whether it sends data or expects a reply of a given
 * length. The pin and mode calls send nothing and pass no buffer. The other calls pass a length
 * and, where they read or write, the caller's buffer, which then receives the reply.
 */
package brisato.ccid;

public class ReaderAT88SC102 extends brisato.ccid.Reader {

        private brisato.debug.AlDebug debug = brisato.debug.AlDebug.getInstance();
        private int state =0x00;

        public ReaderAT88SC102(brisato.hw.HardwareInterface hw) throws ReaderException{
                super(hw);
        }

        @Override
        public int open(int rate) {

          return super.open(rate);// Call Super here
        }

        @Override
        public int open() {
          int ret = super.open(); // Call Super here
          if (ret != 0) {
            return ret;
          }
          ret = switchMode((byte)9);
          return ret;
        }

				/*********************************************************************************
				 *
				 * Commands between IFD and ICC
				 */
				 /**************** Operation Modes ******/
				 // Reset and initialize
        public int AT88SC102Cmd_OpReset() {
          int 	  rc;
	        int[]   intReturnLen = new int[1];

	        rc = transmit ((byte)2, 0, 0, null, intReturnLen);
	        return rc;
        }

				// Standy Mode
        public int AT88SC102Cmd_OpStandby()  {
          int 	  rc;
	        int[]   intReturnLen = new int[1];

	        rc = transmit ((byte)3, 0, 0, null, intReturnLen);
	        return rc;
        }

	public int AT88SC102Cmd_SetFusPinLow() {
		int 	  rc;
		int[]   intReturnLen = new int[1];

		rc = transmit ((byte)4, 0, 0, null, intReturnLen);
		return rc;
	}

	public int AT88SC102Cmd_SetFusPinHigh() {
		int 	  rc;
		int[]   intReturnLen = new int[1];

		rc = transmit ((byte)5, 0, 0, null, intReturnLen);
		return rc;
	}

	public int AT88SC102Cmd_SetRstPinLow() {
		int 	  rc;
		int[]   intReturnLen = new int[1];

		rc = transmit ((byte)6, 0, 0, null, intReturnLen);
		return rc;
	}

	public int AT88SC102Cmd_SetRstPinHigh() {
		int 	  rc;
		int[]   intReturnLen = new int[1];

		rc = transmit ((byte)7, 0, 0, null, intReturnLen);
		return rc;
  }

  /**************** Operation with the transfer buffer *****/
	////AT88SC102_CMD_OP_BITS_INC,             0x10
  public int AT88SC102Cmd_OpBitsIncAddr(int intBufLen) {
    	int 	  rc;
    	int[]   intReturnLen = new int[1];

    	byte rxBuf[];
      rxBuf= new byte[10];

      // The reply goes to a local ten-byte buffer that is dropped, so only the return code reaches
      // the caller.
      rc = transmit ((byte)0x10, 0, intBufLen, rxBuf, intReturnLen);
    	return rc;
  }

  ////AT88SC102_CMD_OP_BITS_GOTO,            0x11
  public int AT88SC102Cmd_OpBitsGotoAddr(int intBufLen) {
    	int 	rc;
    	int[]   intReturnLen = new int[1];

    	byte rxBuf[];
      rxBuf= new byte[10];

      rc = transmit ((byte)0x11, 0, intBufLen, rxBuf, intReturnLen);
    	return rc;
  }

  //
  //AT88SC102_CMD_OP_BIT_GET_ADDR,         0x12
  public int AT88SC102Cmd_OpBitGetAddr( int[] pintCurBitAddr) {
  	int 	           rc;
  	int[]              intReturnLen = new int[1];

  	 // The result is cleared first, so a failed exchange leaves 0 rather than the caller's earlier
  	 // value.
  	 pintCurBitAddr[0] = 0;

    	byte rxBuf[];
      rxBuf= new byte[4];

  	// Two bytes are requested into a four-byte buffer, and the value is assembled little-endian
  	// from all four. A reply of 0x34 0x12 with the rest zero gives 0x1234.
  	rc = transmit ((byte)0x12, 0, 2, rxBuf, intReturnLen);

      if(rc==0) {

      pintCurBitAddr[0] = (rxBuf[0]&0x000000FF)|
                          ((rxBuf[1]&0x000000FF)<<8)|
                          ((rxBuf[2]&0x000000FF)<<16)|
                          ((rxBuf[3]&0x000000FF)<<24);

      }

  	return rc;
          }

  	//
  	//AT88SC102_CMD_OP_BIT_READ,             0x13
  public int AT88SC102Cmd_OpBitsRead(int intBufLen, byte[] pcDataBuffer) {
  	int 	  rc;
  	int[]   intReturnLen = new int[1];

  	rc = transmit ((byte)0x13, 0, intBufLen, pcDataBuffer, intReturnLen);
  	return rc;
  }

  	//
  	//AT88SC102_CMD_OP_SINGLE_BIT_WRITE,     0x14
  public int AT88SC102Cmd_OpSingleBitWrite() {
  	int 	   rc;
    	int[]  intReturnLen = new int[1];;

    	rc = transmit ((byte)0x14, 0, 0,
                                                null, intReturnLen);
    	return rc;
  }
	//
	//AT88SC102_CMD_OP_SINGLE_BIT_ERASE,     0x15
  public int AT88SC102Cmd_OpSingleBitErase() {
  	int 	  rc;
    	int[]   intReturnLen = new int[1];;

    	rc = transmit ((byte)0x15,
                                          0, 0, null, intReturnLen);
    	return rc;
  }


  /**************** Operation with the multibyte sending buffer *****/
   //AT88SC102_CMD_OP_BYTES_INC,            0x20
  public int AT88SC102Cmd_OpBytesIncAddr(int intBufLen) {
	  int   rc;
	  int[] intReturnLen = new int[1];;
    byte rxBuf[];
    rxBuf= new byte[10];
	  rc = transmit((byte)0x20, 0, intBufLen, rxBuf, intReturnLen);
	  return rc;
  }
    //AT88SC102_CMD_OP_BYTES_READ,           0x21
  public int AT88SC102Cmd_OpBytesRead(int intBufLen, byte[] pcDataBuffer) {
  	int 	  rc;
    	int[]   intReturnLen = new int[1];;

    	rc = transmit((byte)0x21, 0, intBufLen, pcDataBuffer, intReturnLen);
    	return rc;
  }

    //AT88SC102_CMD_OP_BYTES_WRITE,          0x22
  public int AT88SC102Cmd_OpBytesWrite(int intBufLen, byte[] pcDataBuffer) {
  	int 	  rc;
    	int[]   intReturnLen = new int[1];;

    	// Writes pass the length as the data length, so the first intBufLen bytes of pcDataBuffer
    	// follow the header, and the same array then receives any reply.
    	rc = transmit((byte)0x22, intBufLen, 0, pcDataBuffer, intReturnLen);
    	return rc;
  }

    //AT88SC102_CMD_OP_BYTES_COMP            0x23
  public int AT88SC102Cmd_OpBytesComp(int intBufLen, byte[] pcDataBuffer) {
  	int 	  rc;
    	int[]   intReturnLen = new int[1];;

      rc = transmit((byte)0x23, intBufLen, 0, pcDataBuffer, intReturnLen);
    	return rc;
  }

 /**
  * Translate from Commands to pseudo apdu commands.
  *
  */
  private int transmit(byte opcode, int intDataLen, int intBufLen,
      					byte pcDataBuffer[], int intReturnLen[]) {

    	// Only one length goes into the header. A nonzero intDataLen, the number of bytes sent,
    	// replaces intBufLen, the number of bytes expected.
    	int           		rc=0;

      // when data is sent, its length replaces the length field
      if (intDataLen != 0)
        intBufLen = intDataLen;

      /* get space for pseudo apdu */
      byte [] pseudo_apdu = new byte[8+intDataLen];


      // Layout is 0x40, the opcode, four zero bytes, the length little-endian, then intDataLen
      // data bytes. For example, opcode 0x22 with 3 bytes gives an 11-byte frame with length 03
      // 00.
      pseudo_apdu[0] = 0x40;
		  pseudo_apdu[1] = (byte)opcode;
		  pseudo_apdu[2] = 0x00;
		  pseudo_apdu[3] = 0x00;
		  pseudo_apdu[4] = 0x00;
		  pseudo_apdu[5] = 0X00;
		  pseudo_apdu[6] = (byte)intBufLen; // length field
		  pseudo_apdu[7] = (byte)(intBufLen>>8); // length field

      // Reads pass intDataLen 0, so the copy moves nothing even when a reply buffer is given.
      // Calls with no buffer skip the copy entirely.
      if(pcDataBuffer!=null)
		  System.arraycopy(pcDataBuffer,0,pseudo_apdu,8,intDataLen);

      // The length array is zeroed before escape, so no earlier value is passed in.
      intReturnLen[0] = 0;

		  rc = escape(pseudo_apdu, intDataLen+8, pcDataBuffer, intReturnLen);
        return rc;

   }


}
