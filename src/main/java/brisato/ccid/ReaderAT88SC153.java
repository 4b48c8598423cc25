/*
 * Drives an AT88SC153 card after open() has switched the reader to mode 5, wrapping each card
 * command in a frame with instruction 0x70. The card command byte INS is built from ucControlBits,
 * with its low bits picking the zone, the direction and the operation. AT88SC153Cmd_Addr adds an
 * address byte and serves EEPROM reads and writes. The private transmit method has no address byte
 * and serves the password, authentication and fuse commands. Both return the escape result
 * unchanged.
 */
package brisato.ccid;

public class ReaderAT88SC153 extends brisato.ccid.Reader {

  private brisato.debug.AlDebug  debug = brisato.debug.AlDebug.getInstance();
  private int state = 0x00;

  private byte chChipSelectMask = (byte)0xB0;
  /**
   * Evaluates to 0xB0: 0x40|0x0F is 0x4F, and its complement masked by 0xF0 leaves 0xB0. Every INS
   * below starts from this value.
   */
  private byte ucControlBits = (byte)(0xF0 & ~(0x40 | 0x0F));

  /**
   * @param  hw       The Hardware which is to be used
   */
  public ReaderAT88SC153(brisato.hw.HardwareInterface hw) throws ReaderException {
    super(hw);
  }

  @Override
  public int open(int baudrate) {
    return super.open(baudrate);
  }

  @Override
  public int open()  {
      int                 ret;

      ret = super.open();
      if (ret != 0) {
        return ret;
      }

      /////change protocol
      ret = switchMode( (byte)5 );

      return ret;
  }

////////////////////////////////////////////////////////////////////////
  public  int    AT88SC153Cmd_Addr (byte INS, byte sAddr, byte sLen, byte[] pcAPDU,byte LENGTH,byte[]  pcDataBuffer,int[] pintReturnLen) {
          int    intRetCode;

          // The frame is the header, INS, sAddr and sLen data bytes, 10 + sLen in all. Byte 2
          // carries the expected reply length LENGTH, and byte 6 counts INS, the address and the
          // data, so a 4-byte write gives 6.
          int intDataLen = 10 + sLen;
          int counter=0x00;
          byte[] acDataFrame;

          /*设置器件和芯片地址*/
          acDataFrame = new byte[intDataLen];

         for(counter=0; counter < intDataLen; counter++)
           acDataFrame[counter] = 0;

           acDataFrame[0] = 0x40;               // CCLS
           acDataFrame[1] = 0x70;                // CINS

           acDataFrame[2] = LENGTH;

           acDataFrame[3] = 0x00;
           acDataFrame[4] = 0x00;
           acDataFrame[5] = 0x00;

           acDataFrame[6] = (byte)(2 + sLen);
           acDataFrame[7] = (byte)(((2 + sLen)&0xFF)>>8);

           acDataFrame[8] = INS;

           acDataFrame[9] = sAddr;

           // escape receives LENGTH as the preset return length.
           pintReturnLen[0]=LENGTH;

           // Nothing is copied when sLen is 0 or pcAPDU is null, and in both cases the data bytes
           // stay zero.
           if(sLen>0)
           {
              if(pcAPDU!=null)
                System.arraycopy(pcAPDU,0, acDataFrame, 10,sLen);
           }

          //execute
          intRetCode = escape(acDataFrame,intDataLen,pcDataBuffer,
                                                  pintReturnLen);
          return intRetCode;
        }

  private int    transmit (byte INS,byte intDataLen,byte[] pcAPDU,byte LENGTH,byte[]  pcDataBuffer,int[] pintReturnLen) {

      byte[] pseudo_apdu;
      int length;

      int return_le;
      // Works like AT88SC153Cmd_Addr without the address byte: 9 + intDataLen bytes, with byte 6
      // counting INS plus data. For example, 3 data bytes give a 12-byte frame and a length of 4.
      length = intDataLen+9;

      pseudo_apdu = new byte[length];

      pseudo_apdu[0] = 0x40;
      pseudo_apdu[1] = 0x70;
      pseudo_apdu[2] = LENGTH;
      pseudo_apdu[3] = 0x00;
      pseudo_apdu[4] = 0x00;
      pseudo_apdu[5] = 0X00;
      pseudo_apdu[6] = (byte)(intDataLen+1);
      pseudo_apdu[7] = (byte)(( (intDataLen+1) &0xFF)>>8);

      pseudo_apdu[8] = INS;

      return_le = LENGTH;
      pintReturnLen[0] = return_le;
      if(intDataLen>0)
      {
        if(pcAPDU!=null)
          System.arraycopy(pcAPDU,0,pseudo_apdu,9,intDataLen);
      }

      return escape(pseudo_apdu, length, pcDataBuffer, pintReturnLen);

  }





/////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////

public int       AT88SC153Cmd_ChangeChipSelectMask (byte chNewMask) {

                 int    intRetCode = 0;

                 // Only the high nibble is kept, so 0x5A becomes 0x50.
                 chChipSelectMask = (byte)(chNewMask & 0xf0);

                 return intRetCode;
                }

//////////////////////////////////////////////////////////////////////////////////////

  public int       AT88SC153Cmd_WriteEeprom (byte chZone, byte sAddr, byte sLen, byte[] sData) {
                 byte ins;
                 byte ucExpLen;

                 // INS takes the low two bits of chZone, shifted into bits 2..3, over 0xB0, so
                 // zone 1 gives 0xB4. No reply is expected, and the 16-byte reply buffer is
                 // dropped.
                 ins = chZone;
                 ins = (byte)(ins<<2);
                 ins = (byte)((ins & 0x0C) | ucControlBits);
                 ucExpLen = 0x00;

                 int intReturnLen[] = new int[1];
                 byte rxBuf[] = new byte[16];

                 int rc = AT88SC153Cmd_Addr(ins, sAddr, sLen, sData, ucExpLen, rxBuf, intReturnLen);
                 return rc;

             }

public int       AT88SC153Cmd_ReadEeprom (byte chZone, byte sAddr, byte sLen, byte[] pcDataBuffer, int[] pintReturnLen) {

                 byte ins;
                 int rc;

                 ins= chZone;
                 ins = (byte)(ins<<2);
                 // Uses the same INS as the write with bit 0 set, so zone 1 gives 0xB5. No data is
                 // sent, and sLen becomes the expected reply length.
                 ins = (byte)((ins & 0x0C) | ucControlBits | 0x01);

                 rc = AT88SC153Cmd_Addr(ins, sAddr, (byte)0, null, sLen, pcDataBuffer, pintReturnLen);

                 return rc;
                }

/////////////////////////////////////////////////////////////////////////////////////////////

public int       AT88SC153Cmd_VerifyPassword (byte chLoadMethod, boolean chCheckSAC, byte sAddr, byte sLen, byte chPW3) {

                 /////////////////////////////////////////////////////////////
                 // Step 1: Present password P3

                 byte   sLoadIns;
                 int    intRetCode;
                 byte[] pcAPDU;
                 int[]  pintReturnLen = new int[1];

                 // With both options off the INS is 0xB3. chLoadMethod 1 adds 0x04 and chCheckSAC
                 // adds 0x08, giving up to 0xBF.
                 sLoadIns =(byte)(0x02 | (chLoadMethod==1?0x04:0x00)  |
                                         (chCheckSAC==true?0x08:0x00)                  |
                                      ucControlBits                             |
                                         0x01                              |               //Verify Password
                                         0x02);                                        //Password 3 ID

                 pcAPDU = new byte[3];

                 pcAPDU[0] = sAddr;
                 pcAPDU[1] = sLen;
                 pcAPDU[2] = chPW3;

                 pintReturnLen[0] = 0x00;
                 intRetCode = transmit(sLoadIns, (byte)3, pcAPDU, (byte)0,
                               null, pintReturnLen);
                 // A failed first send returns at once. Otherwise the same three bytes go out
                 // again, and that second result is what the caller gets.
                 if(intRetCode != 0) {
                   return intRetCode;
                 }

                 /////////////////////////////////////////////////////////////
                 // Step 2: send the same command again

                 pcAPDU[0] = sAddr;
                 pcAPDU[1] = sLen;
                 pcAPDU[2] = chPW3;

                 pintReturnLen[0] = 0x00;
                 intRetCode = transmit(sLoadIns, (byte)3, pcAPDU, (byte)0,
                               null, pintReturnLen);

                 return intRetCode;

                }

public int       AT88SC153Cmd_InitializeAuthentication (byte[] pchChallenge) {

                 byte      chInitIns;
                 byte[]    pcAPDU;
                 int[]     pintReturnLen = new int[1];
	         int       intRetCode;

                 // Uses INS 0xB2 with eight challenge bytes, and no reply is requested.
                 // pchChallenge must hold at least eight bytes or the copy in transmit throws.
                 chInitIns = ucControlBits;
                 chInitIns = (byte)(chInitIns | 0x02);

                 pcAPDU = pchChallenge;
                 pintReturnLen[0] = 0x00;

                 intRetCode = transmit(chInitIns, (byte)8 , pcAPDU, (byte)0,
                               null, pintReturnLen);
                 return intRetCode;
                }

public int       AT88SC153Cmd_VerifyAuthentication (byte[] pchChallengeByICC) {

         byte   chAuthIns;
         byte[] pcAPDU;
         int[]  pintReturnLen = new int[1];
         int    intRetCode;

        // Uses INS 0xB6 and otherwise sends the same eight bytes as
        // AT88SC153Cmd_InitializeAuthentication.
        chAuthIns =  ucControlBits;
        chAuthIns = (byte)(chAuthIns |
                                         0x02 |                     // Initialize authentication bit
                                         0x04);                     // Align on secure AC

        pcAPDU = pchChallengeByICC;

        pintReturnLen[0] = 0x00;

        intRetCode = transmit(chAuthIns, (byte)8 , pcAPDU, (byte)0,
                             null, pintReturnLen);

        return intRetCode;
                }

public int       AT88SC153Cmd_WriteFuse (byte chFuses) {


                 byte chWriteFuseIns;
                 byte[] pcAPDU;
                 int[]  pintReturnLen = new int[1];
                 int intRetCode;


                 // Uses INS 0xBA with the fuse byte as the only data.
                 chWriteFuseIns = (byte)((byte)ucControlBits | (byte)0x02 | (byte)0x08);

                 pcAPDU = new byte[1];

                 pcAPDU[0] = chFuses;

                 pintReturnLen[0] = 0x00;
                 intRetCode = transmit(chWriteFuseIns, (byte)1 , pcAPDU, (byte)0,
                               null, pintReturnLen);
                 return intRetCode;


                }

public int       AT88SC153Cmd_ReadFuse (byte[] pchFuseValue) {

                 // this routine just reads the state of the fuses but
             // doesn't alter them

                 byte chInitFuseIns;
                 int intRetCode;
                 int[]  pintReturnLen = new int[1];

                 // Uses INS 0xBE, sends no data and asks for one reply byte, which is written into
                 // pchFuseValue.
                 chInitFuseIns = ucControlBits;
                 chInitFuseIns = (byte)(chInitFuseIns |
                                        0x02 |                     // initialize authentication
                                        0x04 |                     // align on secured AC
                                        0x08);                     // fuse state chip command

                pintReturnLen[0] = 0x00;
                intRetCode = transmit(chInitFuseIns, (byte)0, null, (byte)1,
                              pchFuseValue, pintReturnLen);

                return intRetCode;

                }

}
