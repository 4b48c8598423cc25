/*
 * Sends one AT45D041 command per call after open() has switched the reader to mode 7. AT45D041Cmd
 * picks a command-part length from the control character and packs a page and byte offset into
 * three address bytes. It then appends the write data and passes the frame to escape along with
 * the caller's reply buffer.
 */
package brisato.ccid;

public  class  ReaderAT45D041  extends brisato.ccid.Reader {

        private brisato.debug.AlDebug debug = brisato.debug.AlDebug.getInstance();
        private int state =0x00;


        public ReaderAT45D041( brisato.hw.HardwareInterface hw) throws ReaderException {
                super(hw);
        }

        @Override
        public int open( int rate ) {
          return super.open( rate );// Call Super here
        }

        @Override
        public int open()  {
          int ret = super.open(); // Call Super here
          if (ret != 0) {
            return ret;
          }

          /////change protocol
          ret = switchMode( (byte)7 );

          return ret;
        }


  /**
   * The frame is eight header bytes, a command part and intWriteLe data bytes. Bytes 2..3 hold
   * intAPDULen and bytes 6..7 hold the command-plus-data length, both little-endian. pcAPDU must
   * hold at least intWriteLe bytes.
   */
  public int AT45D041Cmd(  byte chControl,  int intAddrPage,  int offset,  int intWriteLe, byte[]  pcAPDU, int intAPDULen,  byte[]  pcDataBuffer, int[] pintReturnLen )  {

  int    intRetCode;
         int    intCmdLen;
         int    intDataLen;
         byte [] acDataFrame;

         int counter;


             brisato.debug.Debug.recErrString((byte)9,brisato.debug.Debug._LINE_(),chControl);

         //设置CLS, CAdd, Len, INS

         //assign length of the command part
         switch( ( (char)chControl ) )
         {
         // 'R' gives 8, 'T' and 'V' give 5, 'W' gives 1, and 'u', 'v' and any other character give
         // 4. For example, 'R' with 4 data bytes makes a 20-byte frame.
         case 'u':
         case 'v':
              intCmdLen = 4;
              break;
         case 'R':
              intCmdLen = 8;
              break;
         case 'T':
         case 'V':
              intCmdLen = 5;
              break;
         case 'W':
              intCmdLen = 1;
              break;
         default:
              intCmdLen = 4;
         }
         // Assign real Len
         intDataLen = intCmdLen + 8 + intWriteLe;



         acDataFrame = new byte[intDataLen] ;
         for (counter=0; counter < intDataLen; counter++)
         {
          acDataFrame[counter] = 0;
         }

         acDataFrame[0] = 0x40;                // ucCLA
         acDataFrame[1] = 0x64;                // ucINS
         acDataFrame[2] = (byte)intAPDULen;
         acDataFrame[3] = (byte)((intAPDULen>>8) & 0xFF);
         acDataFrame[4] = 0;
         acDataFrame[5] = 0;

         acDataFrame[6] = (byte)( (intCmdLen + intWriteLe) & 0x00FF);
         acDataFrame[7] = (byte)( ( (intCmdLen + intWriteLe) >> 8) & 0xFF);


         acDataFrame[8] = chControl;

         brisato.debug.Debug.recErrString((byte)9,brisato.debug.Debug._LINE_(),intDataLen);

         // Address bytes are written only when the command part and data together reach four
         // bytes. The page is shifted left by one so that offset bit 8 shares byte 10 with the low
         // page bits: page 300 with offset 5 gives 0x02, 0x58, 0x05.
         if(intDataLen>=12)
         {
                acDataFrame[9]= (byte)(intAddrPage>>7);
                acDataFrame[10]= (byte)(((intAddrPage<<1)%256) + (offset>>8));
                acDataFrame[11]= (byte)(offset%256);
             brisato.debug.Debug.recErrString((byte)9,brisato.debug.Debug._LINE_(),acDataFrame[9],acDataFrame[10],acDataFrame[11]);
         }


           // The data starts right after the command part, at index 8 plus the command length.
           if(intWriteLe >0)
               System.arraycopy(pcAPDU,0, acDataFrame, 8 + intCmdLen,intWriteLe);

         //execute
         intRetCode = escape(acDataFrame,intDataLen,pcDataBuffer,pintReturnLen);

         return intRetCode;
        }




}
