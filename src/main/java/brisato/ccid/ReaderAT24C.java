/*
 * Reads and writes AT24C-series serial EEPROM cards through the reader after open() has switched
 * it to mode 2. Every transfer is two escape exchanges. The first uses instruction 0x60 and sets
 * the device and memory address. The second uses 0x61 to carry data to write or 0x62 to ask for
 * data to be read. The AT24CSeries methods take an explicit device address and a four-byte memory
 * address, while the AT24Cxx methods build the device byte from bit 15 of the memory address.
 * Lengths are limited to 0..256, and writes pause 5 ms after the data exchange.
 */
package brisato.ccid;

/**
 *  Api for use of AT24C series reader
 *
 */
public class ReaderAT24C extends brisato.ccid.Reader {
  private brisato.debug.AlDebug debug = brisato.debug.AlDebug.getInstance();
  private int state =0x00;

  /** defines the max card type */
  public static final byte AT24C_CARD_TYPE_DEFINE_MAX = 0x01;

  /** card type **/
  public static final byte AT24C_ONE_BYTE_ADDRESSING = 0;
  public static final byte AT24C_TWO_BYTE_ADDRESSING = 1;



public ReaderAT24C(brisato.hw.HardwareInterface hw) throws ReaderException {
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
    ret = switchMode( (byte)2 );

    return ret;
  }


  /////--------------------------------------------

     public int AT24CSeriesCmd_Write(  int Mem_Addr,  byte Device_Addr, int addr_mode, int intBufLen,  byte []  pcDataBuffer) {
     // The buffer contains the values to be written
     // into the card

     int    intRetCode;
     // The replies to both exchanges go into a one-byte scratch buffer and are dropped, so only
     // the return codes reach the caller.
     int[]  pintReturnLe = new int[1];
     byte rxBuf[];

     rxBuf= new byte[1];

     // intBufLen must be 0..256; any other value returns READER_INVALID_PARAMETER before anything
     // is sent.
     if(intBufLen < 0)
     {
          intRetCode = brisato.debug.Debug.retCode((byte)8,brisato.debug.Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
          return intRetCode;
     }
     if(intBufLen > 256)
     {
          intRetCode = brisato.debug.Debug.retCode((byte)8,brisato.debug.Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
          return intRetCode;
     }


    byte [] acDataFrame ;
    int intDataLen ;


    intRetCode = 0;



    /*设置器件和芯片地址*/
    pintReturnLe[0] = 0x00;
    intDataLen = 8 ;
    acDataFrame = new byte [intDataLen] ;

    acDataFrame[0] = 0x40;    // bCLS
    acDataFrame[1] = 0x60;    // bINS
    acDataFrame[2] = 0x50;      //P1
    acDataFrame[3] = Device_Addr;   //P2
    // Mem_Addr is written big-endian into bytes 4..7, so 0x00012345 becomes 00 01 23 45.
    acDataFrame[4] = (byte)((Mem_Addr & 0xFF000000) >> 24);
    acDataFrame[5] = (byte)((Mem_Addr & 0x00FF0000) >> 16);
    acDataFrame[6] = (byte)((Mem_Addr & 0x0000FF00) >> 8);
    acDataFrame[7] = (byte)(Mem_Addr & 0x000000FF);

    intRetCode = escape(acDataFrame,intDataLen,rxBuf,pintReturnLe);
    // A failed address setup ends the write before any data goes out.
    if(intRetCode!=0) {
      return intRetCode;
    }

   /*向片上写入数据*/

    intDataLen = 8 + intBufLen;
    // The data frame is eight header bytes plus intBufLen data bytes. The length goes
    // little-endian into P1 and P2, so 256 gives P1 0x00 and P2 0x01, and addr_mode sits in byte
    // 4.
    acDataFrame = new byte[intDataLen] ;

    acDataFrame[0] = 0x40; // bCLS
    acDataFrame[1] = 0x61; // bINS
    acDataFrame[2] = (byte)(intBufLen&0xff); //P1
    acDataFrame[3] = (byte)((intBufLen&0xff00)>>8); //P2
    acDataFrame[4] = (byte)addr_mode;
    acDataFrame[5] = 0;
    acDataFrame[6] = 0;
    acDataFrame[7] = 0;

    // pcDataBuffer must hold at least intBufLen bytes or the copy throws.
    System.arraycopy(pcDataBuffer,0, acDataFrame, 8,intBufLen);
    intRetCode = escape(acDataFrame, intDataLen, rxBuf, pintReturnLe);

    try {
              // The 5 ms pause follows every data exchange, whether it succeeded or not. An
              // interruption ends the pause early, and the write's code is still returned.
              Thread.sleep(5);
    }
    catch( InterruptedException ie ){
    }


    return intRetCode;

  }



  /**
   * The address exchange shares pcDataBuffer and pintReturnLen with the read, so whatever it
   * returns is overwritten when the read runs.
   */
  public int AT24CSeriesCmd_Read ( int Mem_Addr,  byte Device_Addr,  int intBufLen, byte[] pcDataBuffer,  int[] pintReturnLen) {

    int    intRetCode;
    byte [] acDataFrame;

     if(intBufLen < 0)
     {
          intRetCode = brisato.debug.Debug.retCode((byte)8,brisato.debug.Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
          return intRetCode;
     }
     if(intBufLen > 256)
     {
          intRetCode = brisato.debug.Debug.retCode((byte)8,brisato.debug.Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
          return intRetCode;
     }

     /* 初始化变量 */
     intRetCode = 0x00;

    acDataFrame = new byte[8];

    pintReturnLen[ 0 ] = 0x00000000;

    acDataFrame[0] = 0x40; // bCLS
    acDataFrame[1] = 0x60; // bINS
    acDataFrame[2] = 0x50; // P1
    acDataFrame[3] = Device_Addr; // P2
    acDataFrame[4] = (byte)((Mem_Addr & 0xFF000000) >> 24);
    acDataFrame[5] = (byte)((Mem_Addr & 0x00FF0000) >> 16);
    acDataFrame[6] = (byte)((Mem_Addr & 0x0000FF00) >> 8);
    acDataFrame[7] = (byte)(Mem_Addr & 0x000000FF);

    intRetCode = escape(acDataFrame, 8, pcDataBuffer, pintReturnLen) ;

    /* 从片上读出数据 */
    acDataFrame[0] = 0x40; // bCLS
    // The same eight-byte frame is reused for the read. Only the header changes, to 0x62 with the
    // length in P1 and P2, and bytes 4..7 are cleared.
    acDataFrame[1] = 0x62; // bINS
    acDataFrame[2] = (byte)(intBufLen&0xff); // P1
    acDataFrame[3] = (byte)((intBufLen&0xff00)>>8); // P2

    acDataFrame[4] = 0;
    acDataFrame[5] = 0;
    acDataFrame[6] = 0;
    acDataFrame[7] = 0;

    // Because the length is zeroed here, a skipped read leaves the caller with a reported length
    // of 0.
    pintReturnLen[0] = 0x00;

    // A zero length or a failed address step skips the read, so the result of the address step is
    // returned.
    if(intBufLen!=0 && intRetCode==0)
    intRetCode = escape(acDataFrame, 8, pcDataBuffer, pintReturnLen) ;


    return intRetCode;
  }



  /**
   * Follows the same two steps as AT24CSeriesCmd_Write, but the address frame is built from a
   * 16-bit address. Bit 15 picks P2 0x01 or 0x00, bits 8..14 go to byte 6, bits 0..7 go to byte 7,
   * and bytes 4 and 5 are zero. For 0x8123 that gives P2 0x01, then 00 00 01 23.
   */
  public int AT24CxxCmd_Write (  int Mem_Addr,   int addr_mode, int intBufLen,  byte []  pcDataBuffer) {
    int    intRetCode;
    int[]  pintReturnLe = new int[1];
    byte rxBuf[];

    rxBuf= new byte[1];

    if(intBufLen < 0)
    {
          intRetCode = brisato.debug.Debug.retCode((byte)8,brisato.debug.Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
          return intRetCode;
    }
    if(intBufLen > 256)
    {
          intRetCode = brisato.debug.Debug.retCode((byte)8,brisato.debug.Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
          return intRetCode;
    }

    byte [] acDataFrame;
    int intDataLen ;


    intRetCode = 0;



    /*设置芯片地址*/
    pintReturnLe[0] = 0x00;
    intDataLen = 8 ;
    acDataFrame = new byte [intDataLen] ;

    acDataFrame[0] = 0x40;    // bCLS
    acDataFrame[1] = 0x60;    // bINS
    acDataFrame[2] = 0x50;      //P1

    if ( (Mem_Addr & 0x8000) != 0)
      acDataFrame[3] = 0x01;   //P2
    else
      acDataFrame[3] = 0x00;


    acDataFrame[4] = 0x00;
    acDataFrame[5] = 0x00;
    acDataFrame[6] = (byte)((Mem_Addr >>8)&0x7f);
    acDataFrame[7] = (byte)Mem_Addr;

    intRetCode = escape(acDataFrame,intDataLen,rxBuf,pintReturnLe);
    // A failed address setup ends the write before any data goes out.
    if(intRetCode!=0) {
      return intRetCode;
    }

   /*向片上写入数据*/

    intDataLen = 8 + intBufLen;
    acDataFrame = new byte[intDataLen+intBufLen] ;

    acDataFrame[0] = 0x40; // bCLS
    acDataFrame[1] = 0x61; // bINS
    acDataFrame[2] = (byte)(intBufLen); //P1
    acDataFrame[3] = (byte)(intBufLen>>8); //P2
    acDataFrame[4] = (byte)addr_mode;
    acDataFrame[5] = 0;
    acDataFrame[6] = 0;
    acDataFrame[7] = 0;
    System.arraycopy(pcDataBuffer,0, acDataFrame, 8, intBufLen);
    intRetCode = escape(acDataFrame,intDataLen,rxBuf,pintReturnLe);

    try {
      Thread.sleep(5);
    }

    catch( InterruptedException ie ){
    }

    return intRetCode;
  }



  /**
   * Uses the same 16-bit address encoding as AT24CxxCmd_Write. Any nonzero code from either
   * exchange is replaced by READER_CMD_FAIL through Debug.retCode. The received length is copied
   * to pintReturnLen even when the call fails.
   */
  public int AT24CxxCmd_Read ( byte Device_Addr,  int Mem_Addr,  int intBufLen, byte[] pcDataBuffer,  int[] pintReturnLen) {

    int    intRetCode;
    byte [] acDataFrame;
    // a local length array is used for the exchange and copied to the caller's at the end
    int[]  pintReturnLe = new int[1];

     if(intBufLen < 0)
     {
          intRetCode = brisato.debug.Debug.retCode((byte)8,brisato.debug.Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
          return intRetCode;
     }
     if(intBufLen > 256)
     {
          intRetCode = brisato.debug.Debug.retCode((byte)8,brisato.debug.Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
          return intRetCode;
     }

     /* 初始化变量 */
     intRetCode = 0x00;
     pintReturnLe[0] = 0x00;
    acDataFrame = new byte[8];

    acDataFrame[0] = 0x40; // bCLS
    acDataFrame[1] = 0x60; // bINS
    acDataFrame[2] = 0x50; // P1
    if ( (Mem_Addr & 0x8000) != 0)
      acDataFrame[3] = 0x01;   //P2
    else
      acDataFrame[3] = 0x00;

    acDataFrame[4] = 0x00;
    acDataFrame[5] = 0x00;
    acDataFrame[6] = (byte)((Mem_Addr >>8)&0x7f);
    acDataFrame[7] = (byte)Mem_Addr;
    intRetCode = escape(acDataFrame, 8, pcDataBuffer, pintReturnLe) ;

    /* 从片上读出数据 */
    acDataFrame[0] = 0x40; // bCLS
    acDataFrame[1] = 0x62; // bINS
    acDataFrame[2] = (byte)(intBufLen); // P1
    acDataFrame[3] = (byte)(intBufLen>>8); // P2
    acDataFrame[4] = 0;
    acDataFrame[5] = 0;
    acDataFrame[6] = 0;
    acDataFrame[7] = 0;
    pintReturnLe[0] = 0x00;

    // A zero length or a failed address exchange skips the read.
    if(intBufLen!=0 && intRetCode==0)
      intRetCode= escape(acDataFrame, 8, pcDataBuffer, pintReturnLe) ;
    pintReturnLen[0] = pintReturnLe[0];

    if(intRetCode!=0) {
      intRetCode = brisato.debug.Debug.retCode((byte)8,brisato.debug.Debug._LINE_(),SCError.READER_CMD_FAIL);
    }
    return intRetCode;

  }



}
