package brisato.ccid;

import brisato.debug.AlDebug;
import brisato.debug.Debug;
import brisato.hw.HardwareInterface;

/**
 * Reader for SLE4442 memory cards.
 */
public class Reader4442 extends Reader
{

    private AlDebug debug = AlDebug.getInstance();

    /**
     * Creates a reader for SLE4442 cards on the given hardware interface.
     *
     * @throws ReaderException
     */
    public Reader4442(HardwareInterface hwi) throws ReaderException
    {
        /* Construct the parent */
        super(hwi);
    }

    @Override
    public int open(int choice) {
        return super.open(choice);
    }

    /**
     * Open the device.
     * @return  0: success; other: error
     */
    @Override
    public int open()
    {
        int ret = super.open();
        if (ret != 0) {
            return ret;
        }
        // switch to 4442
        int mode = 0x04;
        // Mode 0x04 selects SLE4442 handling; a failed super.open() is returned as in Reader4428.
        ret = switchMode((byte) mode);
        return ret;
    }

    /***********************************************************************
     * SLE4442Cmd_ReadMainMemory (byte addr, byte length, byte data[], int[] n)
     *
     *
     ***********************************************************************
     * Details Description:
     * This function is used to read Main memory
     *
     *
     ***********************************************************************
     * Parameters:
     * in:  addr	  First address from which data is to be read. Ranges from 0 to 0xff
     * 	 length		  Length to be read
     * out: data    data return
     *      n       length returned
     *
     ***********************************************************************
     * Return Value   Error Code
     *       0         No error
     *       8	         Incorrect parameter
     ***********************************************************************
     */
    public int SLE4442Cmd_ReadMainMemory(byte addr, byte length, byte[] data, int[] n)
    {
        byte protect_bit;
        int len = length & 0xff;
        // Reads may not run past address 0xff: from addr 0xf0 at most 16 bytes fit.
        int max_length = 0xff - ((int)addr & 0xff) + 1;
        Debug.recErrString((byte)6, Debug._LINE_(), len, max_length);
        if (len > max_length || n == null || data == null)
        {
            return Debug.retCode((byte)6,Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
        }

        byte[] cmd_8_rm = new byte[11];
        if (data.length < len)
        {
            return Debug.retCode((byte)6,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
        }
        int[] slot_status = new int[1];
        int result = 0;

        if (protectMode == 0)
            protect_bit = 0x0;
        else
            protect_bit = 0x8;

        cmd_8_rm[0] = 0x40;			// bmRequestType
        cmd_8_rm[1] = (byte)(0x80 | protect_bit);	// bRequest
        // A length byte of 0 is not rejected here, so the reader is asked for zero bytes.
        cmd_8_rm[2] = length;	      // length to read

        cmd_8_rm[3] = 0x00;
        cmd_8_rm[4] = 0x00;
        cmd_8_rm[5] = 0x00;			    	// Payload length
        cmd_8_rm[6] = 0x03;			    	// break after command

        cmd_8_rm[7] = 0x00;			// Card protocol
        cmd_8_rm[8] = 0x30;		     // Command byte
        cmd_8_rm[9] = addr;			// Address byte
        cmd_8_rm[10] = 0x00;

        slot_status[0] = 0;
        result = escape(cmd_8_rm, 11, data , slot_status );

        if (result == 0)
        {
            // n receives the byte count the reader reported, which may be less than length.
            n[0] = slot_status[0];
            Debug.recErrString((byte)6, Debug._LINE_(), n[0]);
        }
        return result;

    }

    /***********************************************************************
     * SLE4442Cmd_UpdateMainMemory(byte,byte)
     *
     *
     ***********************************************************************
     * Details Description:
     * This function is used to updat main memory of SLE4442 card
     *
     *
     ***********************************************************************
     * Parameters:
     * in: addr          The address in the memory (one byte)
     *     data	 byte to write on the address
     *
     ***********************************************************************
     * Return Value   Error Code
     *       0         No error
     *       2         Checksum error. Data corrupt or not written to card
     *       8		   Incorrect parameter
     ***********************************************************************
     */
    public int SLE4442Cmd_UpdateMainMemory(byte addr, byte data)
    {
        byte protect_bit;
        int result = 0;
        byte[] cmd_8_um = new byte[11];
        byte[] output = new byte[1];
        // slot_status starts at 1 so that the same value serves as the expected reply length in
        // byte 2.
        int[] slot_status = {1};

        if (protectMode == 0)
            protect_bit = 0x0;
        else
            protect_bit = 0x8;

        cmd_8_um[0] = 0x40;			// bmRequestType
        cmd_8_um[1] = (byte)(0x80 | protect_bit);	// bRequest
        cmd_8_um[2] = (byte)slot_status[0];	      // expected response length

        cmd_8_um[3] = 0x00;
        cmd_8_um[4] = 0x00;
        cmd_8_um[5] = 0x01;			    	// Payload length
        cmd_8_um[6] = 0x03;			    	// break after command

        cmd_8_um[7] = 0x00;			// Card protocol
        cmd_8_um[8] = 0x38;		// Command byte
        cmd_8_um[9] = addr;			// Address byte
        cmd_8_um[10] = data;			// Data byte

        result = escape(cmd_8_um, 11, output , slot_status );

        if (result != 0)
        {
            return(result);
        }
        Debug.recErrString((byte)6, Debug._LINE_(), slot_status[0]);

        if (slot_status[0] == 0x01)
        {
            Debug.recErrString((byte)6, Debug._LINE_(), output[0]);
            // A reply of 0x02 is reported as error 8, and other one-byte replies count as success.
            if (output[0] == 0x02)
            {
                return Debug.retCode((byte)6,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
            }
        }
        else
        {
            // Any reply length other than one is reported as error 2.
            result =  Debug.retCode((byte)6, Debug._LINE_(),SCError.READER_CMD_FAIL);
        }
        return result;
    }

    /***********************************************************************
     * SLE4442Cmd_ReadProtectionMemory(byte, byte[], int[] n)
     *
     *
     ***********************************************************************
     * Details Description:
     * This function is used to read the protection memory
     *
     *
     ***********************************************************************
     * Parameters:
     * out: data   data returned from read
     *      n      length returned
     * in : length  length to be read
     *
     * Return Value   Error Code
     *       0         No error
     *       8			   Incorrect parameter
     ***********************************************************************
     */
    public int SLE4442Cmd_ReadProtectionMemory(byte length, byte[] data, int[] n)
    {
        int len = length & 0xff;


        byte[] cmd_8_rpm = new byte[11];

        byte protect_bit;
        int result = 0;

        // Protection memory is read as at most 4 bytes; zero length is rejected.
        if (len > 4 || length == 0 || n == null || data == null)
            return Debug.retCode((byte)6,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);

        if (protectMode == 0)
            protect_bit = 0x0;
        else
            protect_bit = 0x8;

        if (data.length < len)
            return Debug.retCode((byte)6,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);

        int[] slot_status = new int[1];

        cmd_8_rpm[0] = 0x40;			// bmRequestType
        cmd_8_rpm[1] = (byte)(0x80 | protect_bit);	// bRequest
        cmd_8_rpm[2] = length;	      // length to read

        cmd_8_rpm[3] = 0x00;
        cmd_8_rpm[4] = 0x00;
        cmd_8_rpm[5] = 0x00;				// Payload length
        cmd_8_rpm[6] = 0x03;			    	// break after command

        cmd_8_rpm[7] = 0x00;			// Card protocol

        cmd_8_rpm[8] = 0x34;		// Command byte
        cmd_8_rpm[9] = 0x00;
        cmd_8_rpm[10] = 0x00;

        slot_status[0] = 0;

        result = escape(cmd_8_rpm, 11, data, slot_status );
        if (result == 0)
        {
            n[0] = slot_status[0];
        }
        return result;
    }

    /***********************************************************************
     * SLE4442Cmd_WriteProtectionMemory(byte,byte)
     *
     *
     ***********************************************************************
     * Details Description:
     * This function is used to write the protection memory
     *
     *
     ***********************************************************************
     * Parameters:
     * in: addr		Address to write
     *     data		Data to write
     ***********************************************************************
     * Return Value   Error Code
     *       0         No error
     *       2         Checksum error. Data corrupt or not written to card
     *       8		   Incorrect parameter
     ***********************************************************************
     */
    public int SLE4442Cmd_WriteProtectionMemory(byte addr, byte data)
    {

        int address = addr & 0xff;
        Debug.recErrString((byte)6, Debug._LINE_(), address);
        // Protection memory addresses run from 0 to 31.
        if (address > 31) // Max addr for protection memory is 31
            return Debug.retCode((byte)6,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);

        byte protect_bit;
        int result = 0;
        byte[]  cmd_8_wpm = new byte[11];
        byte[] output = new byte[1];
        int[] slot_status = {1};

        if (protectMode == 0)
            protect_bit = 0x0;
        else
            protect_bit = 0x8;

        cmd_8_wpm[0] = 0x40;			// bmRequestType
        cmd_8_wpm[1] = (byte)(0x80 | protect_bit);	// bRequest
        cmd_8_wpm[2] = (byte)slot_status[0];	      // expected response length

        cmd_8_wpm[3] = 0x00;
        cmd_8_wpm[4] = 0x00;
        cmd_8_wpm[5] = 0x01;			    	// Payload length
        cmd_8_wpm[6] = 0x03;			    	// break after command

        cmd_8_wpm[7] = 0x00;			// Card protocol
        cmd_8_wpm[8] = 0x3c;		// Command byte
        cmd_8_wpm[9] = addr;			// Address byte
        cmd_8_wpm[10] = data;			// Data byte

        result = escape(cmd_8_wpm, 11, output, slot_status );

        if (result != 0)
            return(result);

        Debug.recErrString((byte)6, Debug._LINE_(), slot_status[0]);

        if (slot_status[0] == 0x01)
        {
            Debug.recErrString((byte)6, Debug._LINE_(), output[0]);
            if (output[0] == 0x02)
            {
                return Debug.retCode((byte)6,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
            }
        }
        else
        {
            result =  Debug.retCode((byte)6, Debug._LINE_(), SCError.READER_CMD_FAIL);
        }

        return result;

    }

    /***********************************************************************
     * SLE4442Cmd_ReadSecurityMemory(byte,byte[],int[])
     *
     *
     ***********************************************************************
     * Details Description:
     * This function is used to reading the  security memory
     *
     *
     ***********************************************************************
     * Parameters:
     * in: length    lenghth to be read
     * out: data	 returned data
     *      n		   length returned
     ***********************************************************************
     * Return Value   Error Code
     *       0         No error
     *       8		   Incorrect parameter
     ***********************************************************************
     */
    public int SLE4442Cmd_ReadSecurityMemory(byte length, byte[] data, int[] n)
    {
        int len = length & 0xff;

        if (len > 4 || length == 0 || n == null || data == null)
            return Debug.retCode((byte)6,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);

        byte protect_bit;
        int result = 0;

        if (protectMode == 0)
            protect_bit = 0x0;
        else
            protect_bit = 0x8;

        byte[] cmd_8_rsm = new byte[11];
        if (data.length < len)
            return Debug.retCode((byte)6,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);

        int[] slot_status = new int[1];

        cmd_8_rsm[0] = 0x40;			// bmRequestType
        cmd_8_rsm[1] = (byte)(0x80 | protect_bit);	// bRequest
        cmd_8_rsm[2] = length;	      // length to read

        cmd_8_rsm[3] = 0x00;
        cmd_8_rsm[4] = 0x00;
        cmd_8_rsm[5] = 0x00;				// Payload length
        cmd_8_rsm[6] = 0x03;			    	// break after command

        cmd_8_rsm[7] = 0x00;			// Card protocol

        cmd_8_rsm[8] = 0x31;		// Command byte
        cmd_8_rsm[9] = 0x00;
        cmd_8_rsm[10] = 0x00;

        slot_status[0] = 0;

        result = escape(cmd_8_rsm, 11, data, slot_status );

        if (result == 0)
        {
            n[0] = slot_status[0];
        }
        return result;

    }

    /***********************************************************************
     * SLE4442Cmd_UpdateSecurityMemory(byte,byte)
     *
     *
     *
     ***********************************************************************
     * Details Description:
     * This function is used to updating  the  security memory
     *
     *
     ***********************************************************************
     * Parameters:
     * in: addr		 address to write data
     *     data		data to write
     ***********************************************************************
     * Return Value   Error Code
     *       0         No error
     *       2         Checksum error. Data corrupt or not written to card
     *       8		   Incorrect parameter
     ***********************************************************************
     */
    public int SLE4442Cmd_UpdateSecurityMemory(byte addr, byte data)
    {
        int address = addr & 0xff;
        Debug.recErrString((byte)6, Debug._LINE_(), address);
        // Security memory addresses run from 0 to 3; address 0 is the error counter.
        if (address > 3) // Max addr for security memory is 3
            return Debug.retCode((byte)6,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);

        byte protect_bit;
        int result = 0;
        byte[]  cmd_8_usm = new byte[11];
        byte[] output = new byte[1];
        int[] slot_status = {1};

        if (protectMode == 0)
            protect_bit = 0x0;
        else
            protect_bit = 0x8;

        cmd_8_usm[0] = 0x40;			// bmRequestType
        cmd_8_usm[1] = (byte)(0x80 | protect_bit);	// bRequest
        cmd_8_usm[2] = (byte)slot_status[0];	      // expected response length

        cmd_8_usm[3] = 0x00;
        cmd_8_usm[4] = 0x00;
        cmd_8_usm[5] = 0x01;			    	// Payload length
        cmd_8_usm[6] = 0x03;			    	// break after command

        cmd_8_usm[7] = 0x00;			// Card protocol
        cmd_8_usm[8] = 0x39;		// Command byte
        cmd_8_usm[9] = addr;			// Address byte
        cmd_8_usm[10] = data;			// Data byte

        result = escape(cmd_8_usm, 11, output, slot_status );

        if (result != 0)
            return(result);

        Debug.recErrString((byte)6, Debug._LINE_(), slot_status[0]);

        if (slot_status[0] == 0x01)
        {
            Debug.recErrString((byte)6, Debug._LINE_(), output[0]);
            if (output[0] == 0x02)
            {
                return Debug.retCode((byte)6,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
            }
            // Unlike the other 4442 writes, a reply length other than one returns a plain 2
            // without retCode.
            return(result);     // Command OK
        }

        return 2;
    }

    /***********************************************************************
     * SLE4442Cmd_CompareVerificationData(byte,byte)
     *
     *
     ***********************************************************************
     * Details Description:
     * This function is used compare vefication data at certain address
     *
     *
     ***********************************************************************
     * Parameters:
     * in:  addr		address to compare
     *      data		data to compare
     ***********************************************************************
     * Return Value   Error Code
     *       0         No error
     *       2         Checksum error. Data corrupt or not written to card
     *       8		   Incorrect parameter
     ***********************************************************************
     */
    public int SLE4442Cmd_CompareVerificationData(byte addr, byte data)
    {
        int address = addr & 0xff;

        Debug.recErrString((byte)6, Debug._LINE_(), address);

        if (address > 3) // Max addr for security memory is 3
            return Debug.retCode((byte)6,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);

        byte protect_bit;
        int result = 0;
        byte[] cmd_8_vd = new byte[11];
        byte[] output = new byte[1];
        int[] slot_status = {1};

        if (protectMode == 0)
            protect_bit = 0x0;
        else
            protect_bit = 0x8;

        cmd_8_vd[0] = 0x40;			// bmRequestType
        cmd_8_vd[1] = (byte)(0x80 | protect_bit);	// bRequest
        cmd_8_vd[2] = (byte)slot_status[0];	      // expected response length

        cmd_8_vd[3] = 0x00;
        cmd_8_vd[4] = 0x00;
        cmd_8_vd[5] = 0x01;			    	// Payload length
        cmd_8_vd[6] = 0x03;			    	// break after command

        cmd_8_vd[7] = 0x00;			// Card protocol
        cmd_8_vd[8] = 0x33;		// Command byte
        cmd_8_vd[9] = addr;			// Address byte
        cmd_8_vd[10] = data;			// Data byte

        result = escape(cmd_8_vd, 11, output, slot_status );

        if (result != 0)
            return(result);

        Debug.recErrString((byte)6, Debug._LINE_(), slot_status[0]);

        if (slot_status[0] == 0x01)
        {
            Debug.recErrString((byte)6, Debug._LINE_(), output[0]);
            // Here 0x02 is the only accepted reply, the reverse of the update commands.
            if (output[0] != 0x02)
                result = Debug.retCode((byte)6,Debug._LINE_(),SCError.READER_INVALID_PARAMETER);
        }
        else
        {
            result =  Debug.retCode((byte)6, Debug._LINE_(),SCError.READER_CMD_FAIL);
        }
        return result;
    }

    /***********************************************************************
     * SLE4442Cmd_Verify(int,byte[])
     *
     *
     ***********************************************************************
     * Details Description:
     * This function is used to authenticate SLE4442 card's password
     *
     *
     ***********************************************************************
     * Parameters:
     * in: password_length    number of password bytes to copy
     *     password_print     password verification data bytes.
     *
     ***********************************************************************
     * Return Value   Error Code
     *       0         No error
     *       2         Checksum error. Data corrupt or not written to card
     *       8		   Incorrect parameter
     ***********************************************************************
     */
    public int SLE4442Cmd_Verify(int password_length, byte[] password_print)
    {
        // Only three password bytes are sent, so password_length must be at least 3 and within
        // password_print.
        byte password[] = new byte[300];
        int n[] = new int[1];
        byte security[] = new byte[300];

        System . arraycopy(password_print,0,password,0,password_length);
        int res = SLE4442Cmd_ReadSecurityMemory((byte)4,security,n);
        if (res != 0)
            return(res);

        Debug.recErrString((byte)6, Debug._LINE_(), security[0]);
        // no verification attempts left in the error counter
        if ((security[0] & 0x07) == 0)
        {
            return Debug.retCode((byte)6,Debug._LINE_(),SCError.READER_CARD_LOCKED);
        }

        // clear the lowest set bit of the error counter
        byte ec = 0;
        // e.g. 0x06 clears bit 1 and gives 0x04; bits above 0x07 are kept.
        if ((security[0] & 0x01) == 0x01)
            ec = (byte)(security[0] & 0xFE);
        else
            if ((security[0] & 0x02) == 0x02)
                ec = (byte)(security[0] & 0xFD);
            else
                if ((security[0] & 0x04) == 0x04)
                    ec = (byte)(security[0] & 0xFB);

        // The counter is decremented before comparing, so an interruption or mismatch still uses
        // up an attempt.
        res = SLE4442Cmd_UpdateSecurityMemory((byte)0,ec);
        if (res != 0)
            return(res);
		
        // Compare verification data

        res = SLE4442Cmd_CompareVerificationData((byte)1,password[0]);
        if (res != 0)
            return(res);

        res = SLE4442Cmd_CompareVerificationData((byte)2,password[1]);
        if (res != 0)
            return(res);

        res = SLE4442Cmd_CompareVerificationData((byte)3,password[2]);
        if (res != 0)
            return(res);

        // Writing 0xff after all three bytes match restores the counter to full.
        return SLE4442Cmd_UpdateSecurityMemory((byte)0,(byte)0xFF);
    }
}
