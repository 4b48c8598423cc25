package brisato.ccid;

import brisato.debug.AlDebug;
import brisato.debug.Debug;
import brisato.hw.HardwareInterface;

/**
 * Reader for SLE4428 memory cards.
 */
public class Reader4428 extends Reader
{
    private AlDebug debug = AlDebug.getInstance();

    /**
     * Creates a reader for SLE4428 cards on the given hardware interface.
     *
     * @throws ReaderException
     */
    public Reader4428(HardwareInterface hwi) throws ReaderException
    {
        /* Construct the parent */
        super(hwi);
    }

    /**
     * Open the device.
     * @return  0: success; other: error
     */
    @Override
    public int open()
    {
        // A failed open is returned as it is; otherwise the switchMode result is.
        int ret = super.open();
        if (ret != 0) {
            return ret;
        }
        // Mode 0x03 selects SLE4428 handling in the reader; Reader4442 uses 0x04 for its card
        // type.
        int mode = 0x03; // switch to SLE4428 card
        ret = switchMode((byte) mode);
        // The built string is never used or logged, so this line has no effect on the result.
        return ret;
    }

    /***********************************************************************
     * SLE4428Cmd_WriteEraseWithPB(int,byte)
     *
     *
     ***********************************************************************
     * Details Description:
     * This function is used to write and erase a slected Card's address
     *
     *
     ***********************************************************************
     * Parameters:
     * in: addr       address for card command
     *     data       data written to the address
     *
     ***********************************************************************
     */
    public int SLE4428Cmd_WriteEraseWithPB (int addr, byte data)
    {
        // bogusLength counts bytes as they are appended and ends at 11, which is the length passed
        // to escape.
        int bogusLength = 0;
        int result = 0;
        byte protect_bit;
        int[] slot_status = new int[1];
        byte[] cmd_8 = new byte[11];
        byte[] response = new byte[1];

        // protectMode chooses whether bit 0x08 is set in bRequest; every command in this class
        // repeats this selection.
        if (protectMode == 0)
            protect_bit = 0x00;
        else
            protect_bit = 0x08;

        slot_status[0] = 0;

        cmd_8[bogusLength++] = 0x40;					//bmRequestType
        cmd_8[bogusLength++] = (byte)(0x82 | protect_bit);	//bRequest
        cmd_8[bogusLength++] = 0x01;
        cmd_8[bogusLength++] = 0x00;
        cmd_8[bogusLength++] = 0x00;

        cmd_8[bogusLength++] = 0x01;			// Payload length
        cmd_8[bogusLength++] = 0x03;			// break after command

        //PAYLOAD BEGIN
        cmd_8[bogusLength++] = 0x00;			// Card protocol
        // Address bits 8 and 9 are folded into the command byte by shifting them down by 2, so a
        // 10-bit address 0x3fd gives 0x31 + 0xc0 = 0xf1 and address byte 0xfd.
        cmd_8[bogusLength++] = (byte)(0x31 + ((addr & 0x300) >> 2));			// Command byte
        cmd_8[bogusLength++] = (byte)(addr & 0xff);			    	// Address byte
        cmd_8[bogusLength++] = (byte)data;			    	// DATA-PB1 BYTE
       	
        // response holds one status byte; slot_status receives the number of bytes the reader
        // returned.
        result = escape( cmd_8 , bogusLength, response, slot_status);
        if (result != 0)
            return(result);
            
        Debug.recErrString((byte)5, Debug._LINE_(), slot_status[0]);

        // Only a one-byte reply is accepted; any other length is reported as error 8.
        if (slot_status[0] == 0x01)
        {
            Debug.recErrString((byte)5, Debug._LINE_(), response[0] & 0xff);
            // The reply byte is compared as unsigned against decimal 90, not 0x90; smaller values
            // count as a failed write.
            if ((response[0] & 0xff) >= 90)
            {
                return(result);
            }
            else
            {
                return Debug.retCode((byte)5,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
			}
        }
        else
        {
            return Debug.retCode((byte)5,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
        }
    }

    /***********************************************************************
     * SLE4428Cmd_WriteEraseWithoutPB(int,byte)
     *
     *
     ***********************************************************************
     * Details Description:
     * This function is used to write and erase a slected Card's address
     *
     *
     ***********************************************************************
     * Parameters:
     * in: addr    address for card command
     *     data    data written to the address
     *
     ***********************************************************************
     */
    public int SLE4428Cmd_WriteEraseWithoutPB (int addr, byte data)
    {
        int result = 0;
        byte protect_bit;
        int bogusLength = 0;
        int[] slot_status = new int[1];
        byte[] cmd_8 = new byte[11];
        byte[] response= new byte[1];

        slot_status[0] = 0;

        if (protectMode == 0)
            protect_bit = 0x00;
        else
            protect_bit = 0x08;

        cmd_8[bogusLength++] = 0x40;					//bmRequestType
        cmd_8[bogusLength++] = (byte)(0x82 | protect_bit);	//bRequest
        cmd_8[bogusLength++] = 0x01;
        cmd_8[bogusLength++] = 0x00;
        cmd_8[bogusLength++] = 0x00;

        cmd_8[bogusLength++] = 0x01;			// Payload length
        cmd_8[bogusLength++] = 0x03;			// break after command

        //PAYLOAD BEGIN
        cmd_8[bogusLength++] = 0x00;			// Card protocol
        // Command base 0x33 differs from the protected write (0x31) only in the low bits; the
        // address high bits are added the same way.
        cmd_8[bogusLength++] = (byte)(0x33 + ((addr & 0x300) >> 2));			// Command byte
        cmd_8[bogusLength++] = (byte)(addr&0xff);			    	// Address byte
        cmd_8[bogusLength++] = (byte)data;			    	// DATA-PB1 BYTE
		
        result = escape( cmd_8 , bogusLength, response, slot_status);
        if (result != 0)
            return(result);
        Debug.recErrString((byte)5, Debug._LINE_() , slot_status[0]);		

        if (slot_status[0] == 0x01)
        {
            Debug.recErrString((byte)5, Debug._LINE_(), response[0] & 0xff);
            if ((response[0] & 0xff) >= 90)
            {
                return(result);
            }
            else
            {
                return Debug.retCode((byte)5,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
		 	}
        }
        else
        {
            return Debug.retCode((byte)5,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
        }
    }

    /***********************************************************************
     * SLE4428Cmd_WritePBWithDataComparison(int,byte)
     *
     *
     ***********************************************************************
     * Details Description:
     * This function is used to write protection bit with data comparison a
     * slected Card's address
     *
     *
     ***********************************************************************
     * Parameters:
     * in: addr    address for card command
     *     data    data to compare at the address
     *
     ***********************************************************************
     */
    public int SLE4428Cmd_WritePBWithDataComparison (int addr, byte data)
    {
        int bogusLength = 0;
        int result = 0;
        byte protect_bit;
        int[] slot_status = new int[1];
        byte[] cmd_8 = new byte[11];
        byte[] response = new byte[1];

        if (protectMode == 0)
            protect_bit = 0x00;
        else
            protect_bit = 0x08;

        slot_status[0] = 0;

        cmd_8[bogusLength++] = 0x40;					//bmRequestType
        cmd_8[bogusLength++] = (byte)(0x82 | protect_bit);	//bRequest
        cmd_8[bogusLength++] = 0x01;
        cmd_8[bogusLength++] = 0x00;
        cmd_8[bogusLength++] = 0x00;

        cmd_8[bogusLength++] = 0x01;			// Payload length
        cmd_8[bogusLength++] = 0x03;			// break after command

        //PAYLOAD BEGIN
        cmd_8[bogusLength++] = 0x00;			// Card protocol
        // Base 0x30 with the same address folding, so the card compares data before setting the
        // protection bit.
        cmd_8[bogusLength++] = (byte)(0x30 + ((addr & 0x300) >> 2));			// Command byte
        cmd_8[bogusLength++] = (byte)(addr & 0xff);			    	// Address byte
        cmd_8[bogusLength++] = (byte)data;			    	// DATA-PB1 BYTE
	
        result = escape( cmd_8 , bogusLength, response, slot_status);
        if (result != 0)
            return(result);
        Debug.recErrString((byte)5, Debug._LINE_() , slot_status[0]);		

        if (slot_status[0] == 0x01)
        {
            // Unlike the other writes, the raw signed byte is logged here, so values above 0x7f
            // appear negative in the log.
            Debug.recErrString((byte)5, Debug._LINE_(), response[0]);
            if ((response[0] & 0xff) >= 90)
            {
                return(result);
            }
            else
            {
                return Debug.retCode((byte)5,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
		 	}
        }
        else
        {
            return Debug.retCode((byte)5,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
        }
    }

    /***********************************************************************
     * SLE4428Cmd_Read9Bits(int,int,byte[],byte[],int[])
     *
     *
     ***********************************************************************
     * Details Description:
     * This function is used to read 9 bits from a address given
     *
     *
     ***********************************************************************
     * Parameters:
     * in: addr    first address to read 9 bits from
     * 	   remain  number of address remains to be read
     *
     * out:
     *	   every 9 bits from the card are separated into the two data arrays;
     *	   n receives the number of addresses read
     *
     ***********************************************************************
     */
    public int SLE4428Cmd_Read9Bits (int addr, int remain, byte[] data_odd, byte[] data_even, int[] n)
    {
        // Reads are split into chunks of at most 0x7b addresses, and each chunk is one escape
        // call.
        int bogusLength = 0;
        int temp_addr = addr;
        int ndata;
        int result = 0;
        int where = 0;
        int[] n_read = new int[1];
        byte protect_bit;
        byte cmd_8[];
        byte buffer[];

        n_read[0] = 0;
        // n[0] is written before the null check, so a null n throws NullPointerException instead
        // of returning 8.
        n[0] = 0;

        if ((data_odd == null) || (n == null) || (data_even == null))
        {
            return Debug.retCode((byte)5,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
        }

        while (remain > 0)
        {
            if (remain > 0x7b)
                ndata = 0x7b;
            else
                ndata = remain;

            bogusLength = 0;
            // slot_status aliases n_read, so escape writes the received byte count straight into
            // n_read[0].
            int[] slot_status = n_read;
            where = temp_addr - addr;

            cmd_8 = new byte[11];

            if (protectMode == 0)
                protect_bit = 0x00;
            else
                protect_bit = 0x08;

            cmd_8[bogusLength++] = 0x40;					//bmRequestType
            cmd_8[bogusLength++] = (byte)(0x82 | protect_bit);	//bRequest
            // Each address returns two bytes (data and protection bit), so the expected length is
            // ndata * 2, e.g. 0x7b gives 246.
            cmd_8[bogusLength++] = (byte)(ndata * 2);           // wValue lsb
            cmd_8[bogusLength++] = (byte)( (ndata * 2) >> 8);   // wValue msb
            cmd_8[bogusLength++] = 0x01;

            cmd_8[bogusLength++] = 0x00;			// Payload length
            cmd_8[bogusLength++] = 0x03;			// break after command

            //PAYLOAD BEGIN
            cmd_8[bogusLength++] = 0x00;			// Card protocol
            // Base 0x0c with address bits 8 and 9 folded in as in the write commands; temp_addr
            // advances per chunk.
            cmd_8[bogusLength++] = (byte)(0x0c + ((temp_addr & 0x300) >> 2));				// Command byte
            cmd_8[bogusLength++] = (byte)(temp_addr & 0xff);			    	// Address byte
            cmd_8[bogusLength++] = (byte)0x00;			    	// DATA-PB1 BYTE

            buffer = new byte[ndata * 2];
            result = escape(cmd_8, bogusLength, buffer,slot_status);
            if (result == 0)
            {
                Debug.recErrString((byte)5, Debug._LINE_(), n_read[0], ndata);
                // A short reply is rejected with error 2, because a partial pair layout cannot be
                // split.
                if ((result == 0) && (n_read[0] == (ndata * 2)))
                {
                    for (int j = 0; j < ndata; ++j)
                    {
                        // Even buffer indices go to data_odd and odd ones to data_even; both
                        // arrays must hold at least remain entries.
                        data_odd[where + j] = buffer[j * 2];
                        data_even[where + j] = buffer[j * 2 + 1];
                        // n_read is reset to the address count so that n counts addresses, not
                        // received bytes.
                        n_read[0] = ndata;
                    }
                }
                else
                {
                    result = Debug.retCode((byte)5,Debug._LINE_(),SCError.READER_CMD_FAIL);
                }
            }

            if (result != 0)
                return(result);

            remain -= ndata;
            temp_addr += ndata;
            n[0] += n_read[0];
        }

        return result;
    }

    /***********************************************************************
     * SLE4428Cmd_Read8Bits(int,int,byte[],int[])
     *
     *
     ***********************************************************************
     * Details Description:
     * This function is used to read 8 bits from a address given
     *
     *
     ***********************************************************************
     * Parameters:
     * in: addr    first address to read 8 bits from
     * 	   remain  number of address remains to be read
     *
     * out:
     *	   data    read bytes returned
     *	   n       number of bytes read
     *
     ***********************************************************************
     */
    public int SLE4428Cmd_Read8Bits (int addr, int remain, byte[] data, int[] n)
    {
        int bogusLength = 0, temp_addr = addr, ndata;
        int result = 0;
        int[] n_read = new int[1];
        byte protect_bit;
        byte[] cmd_8;

        n_read[0] = 0;
        // As in Read9Bits, n[0] is written before the null check on n.
        n[0] = 0;

        if ((n == null) || (data == null))
        {
            return Debug.retCode((byte)5,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
        }

        while (remain > 0)
        {
            // Same 0x7b chunk limit as the nine-bit read, here one byte per address.
            if (remain > 0x7b)
                ndata = 0x7b;
            else
                ndata = remain;

            bogusLength = 0;
            int[] slot_status = n_read;
            cmd_8 = new byte[11];

            if (protectMode == 0)
                protect_bit = 0x00;
            else
                protect_bit = 0x08;

            cmd_8[bogusLength++] = 0x40;					//bmRequestType
            cmd_8[bogusLength++] = (byte)(0x82 | protect_bit);	//bRequest
            // The expected reply length equals ndata, since there is no protection byte per
            // address.
            cmd_8[bogusLength++] = (byte)ndata;             // wValue lsb
            cmd_8[bogusLength++] = (byte)(ndata >> 8);      // wValue msb
            cmd_8[bogusLength++] = 0x00;

            cmd_8[bogusLength++] = 0x00;			// Payload length
            cmd_8[bogusLength++] = 0x03;			// break after command

            //PAYLOAD BEGIN
            cmd_8[bogusLength++] = 0x00;			// Card protocol
            cmd_8[bogusLength++] = (byte)(0x0e + ((temp_addr & 0x300) >> 2)); // Command byte
            cmd_8[bogusLength++] = (byte)(temp_addr & 0xff);			    // Address byte
            cmd_8[bogusLength++] = (byte)0x00;			    	// DATA-PB1 BYTE

            n_read[0] = 0;
            // Each chunk is read on its own and placed at its offset from addr.
            byte[] chunk = new byte[ndata];
            result = escape(cmd_8, bogusLength, chunk,slot_status);
            if (result != 0)
                break;
            System.arraycopy(chunk, 0, data, temp_addr - addr, Math.min(n_read[0], ndata));

            remain -= ndata;
            temp_addr += ndata;
            n[0] += n_read[0];
        }
        return result;
    }

    /***********************************************************************
     * SLE4428Cmd_VerifyPSCAndEraseErrorCounter(byte,byte,int[])
     *
     ***********************************************************************
     * Details Description:
     * This function is used to Verify a PSC and reset Error Counter
     * 
     *
     ***********************************************************************
     * Parameters:
     * in:  psc1      first PSC byte
     *      psc2      second PSC byte
     * out: status    status
     *
     ***********************************************************************
     * Return Value   Error Code
     *       0         No error
     *       8	         Incorrect parameter
     ***********************************************************************
     */
    public int SLE4428Cmd_VerifyPSCAndEraseErrorCounter(byte psc1,byte psc2,int[] status)
    {
        int result = 0;

        byte[] error_counter = new byte[1];
        byte[] data_even = new byte[1];
        int[] n = new int[1];

        if (status == null)
            return Debug.retCode((byte)5,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);

        status[0] = 0;
        byte mask;
        // Address 0x3fd holds the error counter; only its data byte is needed, so data_even is
        // discarded.
        result = SLE4428Cmd_Read9Bits(0x3fd, 1, error_counter, data_even, n);
        if (result != 0)
        {
            status[0] = 2;
            return(result);
        }
        // find the lowest bit still set in the error counter
        for (mask = 0; mask < 8; ++mask)
            if ((error_counter[0] & (0x01 << mask)) != 0)
                break;

        // An all-zero counter has no attempts left, so no verification is tried.
        if (mask == 8)
        {
            status[0] = 2;
            return Debug.retCode((byte)5,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
        }

        error_counter[0] &= ~(0x01 << mask);
        // The counter must be decremented before the PSC bytes are sent, so a failed verify still
        // costs an attempt.
        result = SLE4428Cmd_WriteErrorCounter(error_counter[0]);
        if (result != 0)
        {
            status[0] = 2;
            return (result);
        }

        result = SLE4428Cmd_Verify1stPSC(psc1);
        if (result != 0)
        {
            status[0] = 2;
            return(result);
        }

        result = SLE4428Cmd_Verify2ndPSC(psc2);
        if (result != 0)
        {
            status[0]  = 2;
            return(result);
        }

        // Only after both PSC bytes match is the counter written back to 0xff, which restores all
        // attempts.
        result = SLE4428Cmd_WriteEraseWithoutPB(0x3fd, (byte)0xff);
        if (result != 0)
            status[0] = 2;

        return result;
    }

    /***********************************************************************
     * SLE4428Cmd_WriteErrorCounter(byte)
     *
     *
     ***********************************************************************
     * Details Description:
     * This function is used to write error counter
     *
     *
     ***********************************************************************
     * Parameters:
     * in: error_counter  will have the error counter data to write
     *
     ***********************************************************************
     */
    public int SLE4428Cmd_WriteErrorCounter(byte error_counter)
    {
        int bogusLength = 0;
        byte protect_bit;
        int[] slot_status = new int[1];
        byte[] cmd_8 = new byte[11];
        byte[] response = new byte[1];

        int result = 0;

        if (protectMode == 0)
            protect_bit = 0x0;
        else
            protect_bit = 0x8;

        slot_status[0] = 0;

        cmd_8[bogusLength++] = 0x40;					//bmRequestType
        cmd_8[bogusLength++] = (byte)(0x82 | protect_bit);	//bRequest
        cmd_8[bogusLength++] = 0x01;
        cmd_8[bogusLength++] = 0x00;
        cmd_8[bogusLength++] = 0x00;

        cmd_8[bogusLength++] = 0x01;			// Payload length
        cmd_8[bogusLength++] = 0x03;			// break after command

        //PAYLOAD BEGIN
        cmd_8[bogusLength++] = 0x00;			// Card protocol
        // Command 0xf2 and address 0xfd match the folded form for address 0x3fd used by the write
        // commands.
        cmd_8[bogusLength++] = (byte)0xf2;              // Command byte
        cmd_8[bogusLength++] = (byte)0xfd;			    // Address byte
        cmd_8[bogusLength++] = (byte)error_counter;			    // DATA-PB1 BYTE

        result = escape( cmd_8 , bogusLength, response, slot_status);
        if (result != 0)
            return(result);
        Debug.recErrString((byte)5, Debug._LINE_(), slot_status[0]);
        if (result == 0)
        {
            if (slot_status[0] == 0x01)
            {
                Debug.recErrString((byte)5, Debug._LINE_(), response[0] & 0xff);
                // This write accepts any reply of 4 or more, a looser threshold than the 90 used
                // by data writes.
                if ((response[0] & 0xff) >= 4)
                {
                    return(result);
                }
                else
                {
                    return Debug.retCode((byte)5,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
				}
            }
            else
            {
                return Debug.retCode((byte)5,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
            }
        }

        return result;
    }

    /***********************************************************************
     * SLE4428Cmd_Verify1stPSC(byte)
     *
     *
     ***********************************************************************
     * Details Description:
     * This function is used to verify password 1
     *
     *
     ***********************************************************************
     * Parameters:
     * in: psc      first PSC byte
     *
     ***********************************************************************
     */
    public int SLE4428Cmd_Verify1stPSC(byte psc)
    {

        int result = 0;
        int bogusLength = 0;
        byte protect_bit;
        int[] slot_status = new int[1];
        byte[] cmd_8 = new byte[11];

        if (protectMode == 0)
            protect_bit = 0x0;
        else
            protect_bit = 0x8;

        byte[] response= new byte[1];
        slot_status[0] = 0;

        cmd_8[bogusLength++] = 0x40;					//bmRequestType
        cmd_8[bogusLength++] = (byte)(0x82 | protect_bit);	//bRequest
        cmd_8[bogusLength++] = 0x01;
        cmd_8[bogusLength++] = 0x00;
        cmd_8[bogusLength++] = 0x00;

        cmd_8[bogusLength++] = 0x01;			// Payload length
        cmd_8[bogusLength++] = 0x03;			// break after command

        //PAYLOAD BEGIN
        cmd_8[bogusLength++] = 0x00;			// Card protocol
        // Both PSC bytes use command 0xcd; the second is at 0xff while this one is at 0xfe.
        cmd_8[bogusLength++] = (byte)0xcd;				// Command byte
        cmd_8[bogusLength++] = (byte)0xfe;			    	// Address byte
        cmd_8[bogusLength++] = (byte)psc;			    	// DATA-PB1 BYTE

        result = escape( cmd_8 , bogusLength, response, slot_status);
        if (result !=0)
            return(result);
                
        Debug.recErrString((byte)5, Debug._LINE_(), slot_status[0]);
        if ((result == 0))
        {
            if (slot_status[0] == 0x01)
            {
                Debug.recErrString((byte)5, Debug._LINE_(), response[0]);
                // Only a reply of exactly 0x02 is treated as a match; every other value gives
                // error 8.
                if (response[0] == 0x02)
                {
                    return(result);
                }
                else
                {
                    return Debug.retCode((byte)5,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
				}
            }
            else
            {
                return Debug.retCode((byte)5,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
            }
        }
        return Debug.retCode((byte)5,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
    }

    /***********************************************************************
     * SLE4428Cmd_Verify2ndPSC(byte)
     *
     *
     ***********************************************************************
     * Details Description:
     * This function is used to verify password 2
     *
     *
     ***********************************************************************
     * Parameters:
     * in: psc     second PSC byte
     *
     ***********************************************************************
     */
    public int SLE4428Cmd_Verify2ndPSC(byte psc)
    {
        int result = 0;
        int bogusLength = 0;
        byte protect_bit;
        int[] slot_status = new int[1];
        byte[] cmd_8 = new byte[11];

        if (protectMode == 0)
            protect_bit = 0x0;
        else
            protect_bit = 0x8;

        byte[] response = new byte[1];
        slot_status[0] = 0;

        cmd_8[bogusLength++] = 0x40;					//bmRequestType
        cmd_8[bogusLength++] = (byte)(0x82 | protect_bit);	//bRequest
        cmd_8[bogusLength++] = 0x01;
        cmd_8[bogusLength++] = 0x00;
        cmd_8[bogusLength++] = 0x00;

        cmd_8[bogusLength++] = 0x01;			// Payload length
        cmd_8[bogusLength++] = 0x03;			// break after command

        //PAYLOAD BEGIN
        cmd_8[bogusLength++] = 0x00;			// Card protocol
        cmd_8[bogusLength++] = (byte)0xcd;				// Command byte
        cmd_8[bogusLength++] = (byte)0xff;			    	// Address byte
        cmd_8[bogusLength++] = (byte)psc;			    	// DATA-PB1 BYTE

        result = escape( cmd_8 , bogusLength, response, slot_status);
        if (result != 0)
            return(result);
            
        Debug.recErrString((byte)5, Debug._LINE_(), slot_status[0]);
        if ((result == 0))
        {
            if (slot_status[0] == 0x01)
            {
                Debug.recErrString((byte)5, Debug._LINE_(), response[0]);
                if (response[0] == 0x02)
                {
                    return(result);
                }
                else
                {
                    return Debug.retCode((byte)5,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
				}
            }
            else
            {
                return Debug.retCode((byte)5,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
            }
        }
        return Debug.retCode((byte)5,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
    }
}
