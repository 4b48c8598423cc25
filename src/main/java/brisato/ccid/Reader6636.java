/*
 * Drives an SLE6636 card through the reader by packing each card command into a fixed-layout frame
 * and passing it to the inherited escape method. open() first opens the base reader and then
 * switches it to mode 8, so the commands expect that call to have succeeded. Each command method
 * checks its byte arguments as unsigned values and returns READER_INVALID_PARAMETER through
 * Debug.retCode before anything is sent. It then fills a frame that starts with 0x40 and -125 and
 * whose byte 4, commented as Option, differs per command. The caller supplies the reply buffer and
 * a one-element length array, which is set before escape is called and passed to it.
 */
package brisato.ccid;

public  class  Reader6636  extends brisato.ccid.Reader {

        private brisato.debug.AlDebug debug = brisato.debug.AlDebug.getInstance();
        private int state =0x00;

        public Reader6636(brisato.hw.HardwareInterface hw) throws ReaderException {
                super(hw);
        }

        @Override
        public int open( int rate ) {
          return super.open( rate );
        }

        @Override
        public int open()  {
          // A failed super.open() is returned as it is; otherwise the switchMode result is.
          int ret = super.open();
          if (ret != 0) {
            return ret;
          }

          /////change protocol
          ret = switchMode( (byte)8 );
          return ret ;
        }

  /**
   * Writes LENGTH bytes from pcDataSend in one frame of seven header bytes followed by the data,
   * so LENGTH 0x10 gives a 23-byte frame. ADDRESS is split little-endian over bytes 2 and 3, so
   * 0x0123 becomes 0x23 then 0x01, and bits above 16 are dropped. pcDataSend must hold at least
   * LENGTH bytes or the copy throws.
   */
  public  int  SLE6636Cmd_WriteMemory (int ADDRESS, byte FILE, byte LENGTH, byte[]  pcDataSend,byte LENGTH_buf,byte[]  pcDataBuffer,int[] pintReturnLen) {

          int    intRetCode;
	  int    intDataLen;
          byte[] acDataFrame;

          brisato.debug.Debug.recErrString((byte)7 ,brisato.debug.Debug._LINE_(),FILE&0XFF,LENGTH& 0XFF);
          /////begin
          if((FILE&0XFF)<0||(FILE&0XFF)>0X2F) {
            return brisato.debug.Debug.retCode((byte)7,brisato.debug.Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
          }

          // LENGTH must be 1..0x30 as an unsigned value, which also means the signed byte used
          // below as an array size and copy length is positive.
          if((LENGTH&0XFF)<=0||(LENGTH&0XFF)>0X30) {
            return brisato.debug.Debug.retCode((byte)7,brisato.debug.Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
          }

	  //assign length
	  intDataLen = 7 + LENGTH;

	  acDataFrame = new byte [intDataLen] ;
	  acDataFrame[0] = 0x40;                // ucCLA
	  acDataFrame[1] = -125 ;                // ucINS
	  acDataFrame[2] = (byte)(ADDRESS & 0x00ff);         // ucParam1
	  acDataFrame[3] = (byte)((ADDRESS & 0xff00) >> 8);  // ucParam2
	  acDataFrame[4] = (byte)01;                //Option
	  acDataFrame[5] = FILE ; //File
	  acDataFrame[6] = LENGTH ; //Length

          System.arraycopy(pcDataSend,0, acDataFrame,7, LENGTH);

          // The expected reply size is LENGTH_buf taken as unsigned, so (byte)0xC8 gives 200
          // rather than -56.
          pintReturnLen[0] =  0x00FF & LENGTH_buf;

          //execute
          intRetCode = escape(acDataFrame,intDataLen,pcDataBuffer,pintReturnLen);

          return intRetCode;
        }



 /**
  * Builds a seven-byte read frame with fixed parameters 0x03 and 0x00, option 0, then the file
  * number and length. No data follows, and LENGTH_buf, taken as unsigned, is the preset reply
  * length.
  */
 public  int SLE6636Cmd_ReadMemory (byte FILE,byte LENGTH, byte LENGTH_buf, byte[] pcDataBuffer, int[] pintReturnLen )  {

          int    intRetCode;
          byte[] acDataFrame;

         brisato.debug.Debug.recErrString((byte)7  ,brisato.debug.Debug._LINE_(),FILE&0XFF,LENGTH& 0XFF);
          /////begin
          if((FILE&0XFF)<0||(FILE&0XFF)>0X2F) {
            return brisato.debug.Debug.retCode((byte)7,brisato.debug.Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
          }

          if((LENGTH&0XFF)<=0||(LENGTH&0XFF)>0X30) {
            return brisato.debug.Debug.retCode((byte)7,brisato.debug.Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
          }

          acDataFrame = new byte [7] ;

        	acDataFrame[0] = 0x40;   // ucCLA
                acDataFrame[1] = -125;   // ucINS
                acDataFrame[2] = 0x03; // ucParam1
                acDataFrame[3] = 0x00;   // ucParam2
                acDataFrame[4] = 0x00;   //Option
                acDataFrame[5] = FILE;
                acDataFrame[6] = LENGTH;

                pintReturnLen[ 0 ] =  0x00FF & LENGTH_buf;
                //execute
                intRetCode = escape(acDataFrame,7,pcDataBuffer,pintReturnLen);

                return intRetCode;
        }


    /**
     * Sends option 3 with the counter number and the new VALUE, with COUNTER limited to 0..4
     * unsigned. The preset reply length is zero.
     */
    public  int  SLE6636Cmd_WriteCounter (byte COUNTER,byte VALUE, byte LENGTH, byte[] pcDataBuffer,int[] pintReturnLen)  {

          int    intRetCode;
          byte[] acDataFrame;

          acDataFrame = new byte [7] ;
         brisato.debug.Debug.recErrString((byte)7  ,brisato.debug.Debug._LINE_(),COUNTER&0XFF);

          /////begin
          if((COUNTER&0XFF)<0||(COUNTER&0XFF)>0X4) {
            return brisato.debug.Debug.retCode((byte)7,brisato.debug.Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
          }

          // Set up APDU
          acDataFrame[0] = 0x40;   // ucCLA
          acDataFrame[1] = -125;   // ucINS
          acDataFrame[2] = 0x03; // ucParam1
          acDataFrame[3] = 0x00;   // ucParam2
          acDataFrame[4] = 0x03;   // Option
          acDataFrame[5] = COUNTER;
          acDataFrame[6] = VALUE;

          pintReturnLen[ 0 ] =  0x00;

          //execute
          intRetCode = escape(acDataFrame,7,pcDataBuffer,pintReturnLen);

          return intRetCode;
        }




  /**
   * Only COUNTERS equal to 8 passes. The frame then carries option 2 and the fixed bytes 0x00 and
   * 0x05, so the argument adds nothing to what is sent.
   */
  public int  SLE6636Cmd_ReadCounters (byte COUNTERS,byte[] pcDataBuffer,int[] pintReturnLen)  {

          int    intRetCode;
          byte[] acDataFrame;

          if(COUNTERS!=8) {
            return brisato.debug.Debug.retCode((byte)7,brisato.debug.Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
          }

          acDataFrame = new byte [7] ;

          // Set up APDU
          acDataFrame[0] = 0x40;   // ucCLA
          acDataFrame[1] = -125 ;
          acDataFrame[2] = 0x03;
          acDataFrame[3] = 0x00;
          acDataFrame[4] = 0x02;   // Option
          acDataFrame[5] = 0x00;
          acDataFrame[6] = 0x05;

          pintReturnLen[ 0 ] =  0x00;
          //execute
          intRetCode = escape(acDataFrame,7,pcDataBuffer,pintReturnLen);

          return intRetCode;
        }



  /**
   * Unlike the other commands, this frame is six bytes: option 4 followed by the counter number,
   * with COUNTER limited to 0..0x1F.
   */
  public  int  SLE6636Cmd_Reload( byte COUNTER, byte VALUE, byte[] pcDataBuffer, int[] pintReturnLen)  {

          int    intRetCode;
          byte[] acDataFrame;

         brisato.debug.Debug.recErrString((byte)7  ,brisato.debug.Debug._LINE_(),COUNTER&0XFF);

          /////begin
          if((COUNTER&0XFF)<0||(COUNTER&0XFF)>0X1F) {
            return brisato.debug.Debug.retCode((byte)7,brisato.debug.Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
          }


          acDataFrame = new byte [6] ;

          acDataFrame[0] = 0x40;   // ucCLA
          acDataFrame[1] = -125;   // ucINS
          acDataFrame[2] = 0x02; // ucParam1
          acDataFrame[3] = 0x00;   // ucParam2
          acDataFrame[4] = 0x04;   // Option
          acDataFrame[5] = COUNTER;

          pintReturnLen[ 0 ] =  0x00;
          //execute
          intRetCode = escape(acDataFrame,6,pcDataBuffer,pintReturnLen);

          return intRetCode;
        }


   /**
    * Sends option 5 with INFORMATION (0..2) and KEY_INFORMATION, followed by chLen bytes of
    * pcAPDU, where chLen is 0..7. A chLen of 7 gives a 14-byte frame, and pcAPDU must hold at
    * least chLen bytes.
    */
   public  int SLE6636Cmd_Authentication ( byte  INFORMATION, byte KEY_INFORMATION, byte  chLen, byte[] pcAPDU,byte LENGTH_buf,byte[]  pcDataBuffer,int[] pintReturnLen)  {

          int    intRetCode;
          int intWriteLe;
          int    intDataLen;
          byte[] acDataFrame;

          brisato.debug.Debug.recErrString((byte)7 ,brisato.debug.Debug._LINE_(),INFORMATION&0xff,KEY_INFORMATION&0xff,chLen&0xff);

          /////begin
          if((INFORMATION&0xff)<0||(INFORMATION&0xff)>0x02) {
            return brisato.debug.Debug.retCode((byte)7,brisato.debug.Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
          }

          if((KEY_INFORMATION&0xff)<0||(KEY_INFORMATION&0xff)>0xff) {
            return brisato.debug.Debug.retCode((byte)7,brisato.debug.Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
          }

          if((chLen&0xff)<0||(chLen&0xff)>0x7) {
            return brisato.debug.Debug.retCode((byte)7,brisato.debug.Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
          }



	  intWriteLe = chLen;

	  //assign length
	  intDataLen = 7 + intWriteLe;

	  acDataFrame = new byte [intDataLen] ;
	  acDataFrame[0] = 0x40;                // ucCLA
	  acDataFrame[1] = -125 ;                // ucINS
	  acDataFrame[2] = 0x09;         // ucParam1
	  acDataFrame[3] = 0x00;  // ucParam2
	  acDataFrame[4] = 0x05;                //Option
	  acDataFrame[5] = INFORMATION ; //Information
	  acDataFrame[6] = KEY_INFORMATION ; //KEY_INFORMATION

          System.arraycopy(pcAPDU,0, acDataFrame,7, chLen);
          pintReturnLen[0] = 0x00000000;
          //execute
          intRetCode = escape(acDataFrame,intDataLen, pcDataBuffer,pintReturnLen);
          return intRetCode;
        }


  /**
   * Sends an eight-byte frame with option 6 and the three settings exactly as given, with no range
   * checks.
   */
  public int SLE6636Cmd_Verification( byte INTSpeedSetting, byte intPinSetting,  byte chNumberOfTrials, byte LENGTH_buf, byte[] pcDataBuffer,  int[] pintReturnLen)  {

          int    intRetCode;
          byte[] acDataFrame;
          acDataFrame = new byte [8] ;

          acDataFrame[0] = 0x40;                // ucCLA
          acDataFrame[1] = -125 ;                // ucINS
          acDataFrame[2] = 0x04;         // ucParam1
          acDataFrame[3] = 0x00;  // ucParam2
          acDataFrame[4] = 0x06;                //Option
          acDataFrame[5] = INTSpeedSetting ;
          acDataFrame[6] = intPinSetting ;
          acDataFrame[7] = chNumberOfTrials;


          pintReturnLen[0] = 0x00;
          //execute
          intRetCode = escape(acDataFrame,8, pcDataBuffer,pintReturnLen);
          return intRetCode;
        }

}
