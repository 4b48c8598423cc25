/*
 * Drives a printer through one static IPort that every method shares. A PortOpen overload builds a
 * USBOperator, BTOperator, WiFiOperator or SerialOperator, stores it in port and sets opened and
 * PortType. Most other methods pack their arguments into command bytes and return the result of
 * port.WriteData. Context and address are static and are set only by the two-argument constructor,
 * so it must run before PortOpen; IsBLEType must likewise come before a Bluetooth open. Status and
 * storage queries first drain pending input, then send a request, read with a one-second timeout
 * and resend once if nothing comes back. Bitmaps, PDF pages and text drawn into bitmaps go through
 * PrinterDataCore, and NV image uploads are sent in 1024-byte chunks.
 */
package com.zalvolia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import print.Print;
import print.PublicFunction;

public class PrinterHelper implements Serializable{
	public static final int ACTIVITY_IMAGE_FILE = 1;
	public static final int ACTIVITY_PRNFILE = 2;
	public static final int ACTIVITY_CONNECT_BT = 3;
	public static final int ACTIVITY_CONNECT_WIFI = 4;
	/**
	 * Barcode type codes, passed as BarStyle and written unchanged as the third byte of the
	 * barcode command in both PrintBarCode overloads.
	 */
	public static final int BC_CODE128 = 73;
	public static final int BC_CODE39 = 69;
	public static final int BC_CODE93 = 72;
	public static final int BC_CODEBAR = 71;
	public static final int BC_EAN13 = 67;
	public static final int BC_EAN8 = 68;
	public static final int BC_ITF = 70;
	public static final int BC_UPCA = 65;
	public static final int BC_UPCE = 66;
	/**
	 * The single connection shared by all instances and static methods. It is replaced on each
	 * PortOpen, and most methods dereference it without a null check, so a port must be open
	 * before they are called.
	 */
	private static IPort port ;
	public static final int print_MODEL_INVALID = -1;
	public static final int PRINTER_REAL_TIME_STATUS_ITEM_PRINTER =1;
	public static final int PRINTER_REAL_TIME_STATUS_ITEM_ONOFFLINE =2;
	public static final int PRINTER_REAL_TIME_STATUS_ITEM_ERROR =3;
	public static final int PRINTER_REAL_TIME_STATUS_ITEM_PAPER =4;
	/**
	 * Set only by the two-argument constructor, then read by PortOpen when it builds the operator,
	 * so a PortOpen before that constructor passes a null context.
	 */
	private static Context context;
	private static PublicFunction publicFunction = new PublicFunction();
	private static String address;
	/**
	 * Charset name used by the text, barcode and PDF417 methods to turn strings into bytes.
	 * String.getBytes throws UnsupportedEncodingException if it does not name a charset the
	 * platform supports, so it must be set before those calls.
	 */
	public static String LanguageEncode = "";
	public static int BetweenWriteAndReadDelay = 1500;
	private static String PortType = "";
	/**
	 * Read only inside PortOpen's Bluetooth branch, which passes it to BTOperator.IsBLEType, so
	 * changing it after a port is opened has no effect on that port.
	 */
	private static boolean BLEType = false;
	public static boolean isLog = false;
	public static boolean isWriteLog = false;
	public static boolean isHex = false;
	public static boolean isTime = false;
	public static boolean isReadLog = false;
	public int BitmapWidth = 0;
	public int PrintDataHeight = 0;

	/**
	 * Rewrites the shared static address in place with sanitizeAddress, so the value seen by later
	 * PortOpen calls is the sanitized one.
	 */
	private void refreshAddress() {
		address = sanitizeAddress(address);
	}
	private String sanitizeAddress(String address) {
		if ("".contains(address) ) {
			return "";
		}
		if ("".contains(address)) {
			return "";
		}
		return address;
	}

	public PrinterHelper() {
	}

	/**
	 * Stores both arguments in static fields, so the most recently built instance decides the
	 * context and address for every later port opened by any caller.
	 */
	public PrinterHelper(Context context, String address) {
		PrinterHelper.context = context;
		PrinterHelper.address = address;
		refreshAddress();
	}
	public static final int print_MODEL_TP801 = 4097;
	public static final int print_MODEL_TP805 = 4098;
	public static final int print_MODEL_TP806 = 4099;
	public static final int print_MODEL_MPT2 = 4353;
	public static final int print_MODEL_MPT3 = 4354;
	public static final int print_MODEL_MPS3 = 4356;
	public static final int print_MODEL_MLP2 = 4355;
	public static final int print_MODEL_MPT_E2 = 4433;
	public static final int print_MODEL_MPT8 = 4497;
	public static final int print_MODEL_MPD2 = 4401;
	public static final int print_MODEL_LP106B = 37121;
	public static final int print_MODEL_LPQ58 = 38401;
	public static final int print_MODEL_LPQ80 = 38402;
	public static final int print_MODEL_PT541 = 5441;
	public static final int print_MODEL_PT562 = 5474;
	public static final int print_MODEL_PT721 = 5921;
	public static final int print_MODEL_PPT2_A = 4113;
	public static final int print_MODEL_PPT2_UR = 4114;
	public static final int print_MODEL_PPTD3 = 4129;
	public static final int print_MODEL_DT210 = 4102;
	
	/**
	 * True only after a PortOpen branch reports success; PortClose sets it to the inverse of what
	 * ClosePort returns.
	 */
	private static boolean opened;
	
	public static final int print_MODEL_MAX = 31;
	public static final int print_MODEL_UNKNOWN = -1;
	
	
	public static final int print_MODEL_PROPERTY_KEY_ID = 1;
	public static final int print_MODEL_PROPERTY_KEY_NAME = 2;
	public static final int print_MODEL_PROPERTY_PRINTER_CLASS = 3;
	public static final int print_MODEL_PROPERTY_CONNECT_TYPE = 4;
	public static final int print_MODEL_PROPERTY_KEY_IDENTITY = 34;
	public static final int print_MODEL_PROPERTY_KEY_DESCRIPTION = 35;
	public static final int print_MODEL_PROPERTY_KEY_WIDTH = 36;
	public static final int print_MODEL_PROPERTY_KEY_VID= 37;
	public static final int print_MODEL_PROPERTY_KEY_PID= 38;

	public static final int print_MODEL_PROPERTY_KEY_MANUFACTURE = 33;
	public static final int print_MODEL_PROPERTY_KEY_DPI = 65;
	public static final int print_MODEL_PROPERTY_KEY_MOTION_V = 66;
	public static final int print_MODEL_PROPERTY_KEY_MOTION_H = 67;
	public static final int print_MODEL_PROPERTY_KEY_FONTS = 49;
	public static final int print_MODEL_PROPERTY_KEY_BOLD = 50;
	public static final int print_MODEL_PROPERTY_KEY_UNDERLINE = 51;
	public static final int print_MODEL_PROPERTY_KEY_MAX_FONT_SCALE_SIZE = 52;
	
	public static final int print_MODEL_PROPERTY_KEY_BEEP = 146;
	public static final int print_MODEL_PROPERTY_KEY_DRAWER = 145;
	public static final int print_MODEL_PROPERTY_KEY_CUT = 147;
	public static final int print_MODEL_PROPERTY_KEY_CUT_SPACING = 148;
	public static final int print_MODEL_PROPERTY_KEY_TEAR_SPACING= 149;
	public static final int print_MODEL_PROPERTY_KEY_BARCODE = 150;
	public static final int print_MODEL_PROPERTY_KEY_BITMAPMODE = 151;
	public static final int print_MODEL_PROPERTY_KEY_GET_REMAINING_POWER = 152;
	public static final int print_MODEL_PROPERTY_KEY_STATUS_MODEL = 153;
	public static final int print_MODEL_PROPERTY_KEY_COMPRESS_MODE = 113;
	
	public static final int print_MODEL_PROPERTY_TYPE_BOOL = 1;
	public static final int print_MODEL_PROPERTY_TYPE_STRING = 2;
	public static final int print_MODEL_PROPERTY_TYPE_INT = 3;
	public static final int print_MODEL_PROPERTY_TYPE_BYTE = 4;

	public static final int print_MODEL_PROPERTY_KEY_PRINT_RECEIPT = 130;
	public static final int print_MODEL_PROPERTY_KEY_PAGEMODE = 129;
	public static final int print_MODEL_PROPERTY_KEY_PAGEMODE_AREA= 130;

	/**
	 * Values for the one-argument CutPaper, which writes type as its third byte unchanged. The
	 * two-argument CutPaper writes 0x41 or 0x42 itself, which equal print_FULL_CUT_FEED and
	 * print_PARTIAL_CUT_FEED.
	 */
	public static final byte print_FULL_CUT_FEED = 65;
	public static final byte print_PARTIAL_CUT = 1;
	public static final byte print_PARTIAL_CUT_FEED = 66;
	public static final byte print_FULL_CUT = 0;

	public static boolean IsOpened(){
		return opened;
	}
	
	/**
	 * 打开端口
	 * 
	 * @throws Exception
	 */
	public static int  PortOpen(UsbDevice usbDevice) throws Exception {
		if (usbDevice == null) {
			return -1;
		}
		// The operator gets the static context and address from the constructor; whether the
		// device opened decides both opened and the 0 or -1 result.
		port = new USBOperator(context, address);
		opened = ((USBOperator) port).OpenPort(usbDevice);
		PortType = "USB";
		return opened?0:-1;
	}
	
	public static String PortType(){
		return PortType;
	}
	/**
	 * 关闭端口
	 * 
	 * @throws Exception
	 */
	public static boolean  PortClose() throws Exception {
		// With no port ever opened there is nothing to close, so this reports true and opened
		// becomes false.
		boolean closed = true;
		if (port != null) {
			closed = port.ClosePort();
		}
		opened = !closed;
		return closed;
	}
	
	public static boolean PrintBinaryFile(String path) throws Exception {
		// readFileBytes returns null for a path that is not a readable file or when reading fails,
		// and that value is passed to WriteData as it is. The method returns true whatever the
		// write returns.
		byte[] buffer = readFileBytes(path);
		port.WriteData(buffer);
		return true;
	}

	public static int BeepBuzzer(byte n, byte m, byte t) throws Exception
	{
		// The three caller bytes n, m and t fill the last three places of a fixed ten-byte
		// command.
		return port.WriteData(new byte[] {0x1B, 0x28, 0x41, 0x05, 0x00, 0x61, 0x64, n, m, t});
	}

	/**
	 * Unlike most methods here, this one checks for a missing port and returns null instead of
	 * throwing.
	 */
	public static byte[] ReadData(int timeout) throws Exception{
		if( port == null){
			return null;
		}
		return port.ReadData(timeout);
	}

	public static int PrintText(int nJust, boolean bold, boolean underline, boolean interval, int font, String text) throws Exception
	{
		// Alignment is sent first as its own command, before style, font and size, so it applies
		// to the text written last.
		SetJustification(nJust);
		// Style mask: 0x08 is set for bold and 0x80 for underline. Bold plus underline gives 0x88,
		// sent as 0x1B 0x21 0x88.
		int nStyle = 0x00;
		if(bold == true){
			nStyle |= 0x08;
		}
		if(underline == true){
			nStyle |= 0x80;
		}
		byte[] args = new byte[3];
		args[0] = 0x1B;
		args[1] = 0x21;
		args[2] = (byte)nStyle;
		port.WriteData(args);
		if(interval == true){
			port.WriteData(new byte[] {});
		}else{
			port.WriteData(new byte[] {});
		}
		// Each font preset picks a character font, 0 or 1, and a size byte; the high nibble sets
		// width and the low nibble height. Preset 3 sends 0x11, preset 5 sends 0x33. Any value
		// outside 1 to 8 sends nothing, so the printer keeps its current font and size.
		switch (font)
		{
		case 1:
			SelectCharacterFont((byte) 1);
			SelectCNCharacterFont(1);
			SetCharacterSize((byte) 0x00);
			break;
		case 2:
			SelectCharacterFont((byte) 0);
			SelectCNCharacterFont(0);
			SetCharacterSize((byte) 0x00);
			break;
		case 3:
			SelectCharacterFont((byte) 1);
			SelectCNCharacterFont(1);
			SetCharacterSize((byte) 0x11);
			break;
		case 4:
			SelectCharacterFont((byte) 0);
			SelectCNCharacterFont(0);
			SetCharacterSize((byte) 0x11);
			break;
		case 5:
			SelectCharacterFont((byte) 1);
			SelectCNCharacterFont(1);
			SetCharacterSize((byte) 0x33);
			break;
		case 6:
			SelectCharacterFont((byte) 0);
			SelectCNCharacterFont(0);
			SetCharacterSize((byte) 0x22);
			break;
		case 7:
			SelectCharacterFont((byte) 1);
			SelectCNCharacterFont(1);
			SetCharacterSize((byte) 0x44);
			break;
		case 8:
			SelectCharacterFont((byte) 0);
			SelectCNCharacterFont(0);
			SetCharacterSize((byte) 0x33);
			break;

		default:
			break;
		}

		// A CR LF pair is added so each call ends its own line; the bytes come from
		// LanguageEncode.
		byte[] toPrint = (text+"\r\n").getBytes(LanguageEncode);
		return port.WriteData(toPrint);
	}


	public static int PrintText(String text) throws Exception
	{
		byte[] toPrint = text.getBytes(LanguageEncode);
		Log.d("TAG", "LanguageEncode: " + LanguageEncode);
	
		// No line ending is added here, so successive calls run together on one line until the
		// caller sends one.
		return port.WriteData(toPrint, toPrint.length);
	}
	//打印条码
	public static int PrintBarCode(int BarStyle, String BarCode) throws  Exception
	{
		// The length goes into one byte, so data longer than 255 encoded bytes gets a length byte
		// that has wrapped; "123456" sends 0x1D 0x6B style 6 and then the six digits.
		byte[] buff = BarCode.getBytes(LanguageEncode);

		byte[] args = new byte[4];
		args[0] = 0x1D;
		args[1] = 0x6B;
		args[2] = (byte)BarStyle;
		args[3] = (byte)buff.length;
		port.WriteData(args);
		return port.WriteData(buff);
	}

	public static int PrintBarCode(int BarStyle, String BarCode, int width, int height, int hriPosition, int nJust) throws Exception
	{
		// Encoded as ASCII, not LanguageEncode, so non-ASCII characters become replacement bytes.
		byte[] buff = BarCode.getBytes("ASCII");
		SetJustification(nJust);
		// HRI position, module width and height are collected into one command buffer
		byte[] args = {0x1D, 0x48, (byte)hriPosition};
		// The same three-byte args array is reused for all three commands, so each ArrayCopy at
		// offsets 0, 3 and 6 has to come before args is overwritten for the next one.
		byte[] cmd = publicFunction.ArrayCopy(null, 0, args, 0, 3);
		args[0] = 0x1D;
		args[1] = 0x77;
		args[2] = (byte)width;
		cmd = publicFunction.ArrayCopy(cmd, 3, args, 0, 3);
		args[0] = 0x1D;
		args[1] = 0x68;
		args[2] = (byte)height;
		cmd = publicFunction.ArrayCopy(cmd, 6, args, 0, 3);
		port.WriteData(cmd);
		// The barcode header goes out only after the HRI, width and height settings, so those
		// settings are already in place when the data arrives.
		port.WriteData(new byte[] {0x1D, 0x6B, (byte)BarStyle, (byte)buff.length});
		return port.WriteData(buff);
	}

	public static int CutPaper(int type, int dis) throws Exception
	{
		byte[] args =  new byte[4];
		args[0] = 0x1D;
		args[1] = 0x56;
		// Only type 1 selects 0x42; 0 and every other value fall back to 0x41. dis is cut to one
		// byte, so 300 is sent as 44.
		if(type == 0){
			args[2] = 0x41;
		}else if(type == 1){
			args[2] = 0x42;
		}else{
			args[2] = 0x41;
		}
	
		args[3] = (byte)dis;
		return port.WriteData(args);


	}

	public static int CutPaper(int type) throws Exception
	{
	
		byte[] args =  new byte[3];

		args[0] = 0x1D;
		args[1] = 0x56;
		args[2] = (byte)type;
		return port.WriteData(args);


	}
	public static int OpenCashdrawer(int m) throws Exception
	{
		int ret = -1;
		// m selects 0, 1 or 2; any other value writes nothing and returns -1. Mode 2 sends two
		// writes and returns only the second result.
		if(m == 0){
			ret = port.WriteData(new byte[] {});
		}

		if(m == 1){
			ret = port.WriteData(new byte[] {});
		}

		if(m == 2){
			port.WriteData(new byte[] {});
			ret = port.WriteData(new byte[] {});
		}
		return ret;
	}
	public static int GetPrinterVersion(int[] version) throws Exception
	{
		return 1;
	}

    public int CharacterSet()
    {
        return 0;
    }
	public static int PortOpen(String strPort) throws Exception
	{
		// Inputs of four characters or fewer after trimming are rejected before splitting;
		// otherwise the first comma-separated field picks the transport.
		if(strPort.trim().length() <= 4){
			return -1;
		}
		String[] strPortArr = strPort.split(",");

		if(strPortArr[0].equals("Bluetooth"))
		{
			// Bluetooth needs exactly two fields, such as "Bluetooth,<device address>"; a wrong
			// count gives -5 before any port object is made.
			if(strPortArr.length != 2) return -5;

			port = new BTOperator(context, address);
			((BTOperator)port).IsBLEType(BLEType);
			// A non-zero result from the Bluetooth OpenPort is passed straight back to the caller,
			// which lets it tell failure causes apart, unlike the other branches that collapse
			// failure to -1.
			int ret = port.OpenPort(strPortArr[1]);
			PortType = "Bluetooth";
			if(ret != 0) {
				opened = false;
				return ret;
			}
			opened = true;
		}else if(strPortArr[0].equals("")){	
			if(strPortArr.length != 3) return -5;
			port = new WiFiOperator(context, address);
			opened = ((WiFiOperator)port).OpenPort(strPortArr[1],strPortArr[2]);
			PortType = "";
			if(!opened) {
				return -1;
			}
        }else if(strPortArr[0].equals("Serial")){	
			// Serial needs three fields; the second is both the constructor's device argument and
			// OpenPort's first argument, and the third is OpenPort's second.
			if(strPortArr.length != 3) return -5;
			port = new SerialOperator(context, strPortArr[1]);
			opened = ((SerialOperator)port).OpenPort(strPortArr[1],strPortArr[2]);
			PortType = "Serial";
			if(!opened) {
				return -1;
			}
		}else{
			return -1;
		}
		
		return 0;
	}
	
	
	public static void CreateNewImageNo(byte[] NoBuff) throws Exception
	{
		// NoBuff holds two digit characters, as bytes 48 to 57, and is updated in place to the
		// first number not found in the printer's stored-image list.
		int i = 0;
		byte byNo1 = NoBuff[0];
		byte byNo2 = NoBuff[1];
		List<byte[]> ImageList = new ArrayList<byte[]>();

		// The list comes from the printer, so this method does port I/O and blocks for at least
		// the 500 ms drain read inside RefreshImageList.
		RefreshImageList(ImageList);

		// advance the two-digit number until it is not used by a stored image
		while(true)
		{
			// i set to 1 means the current number is taken, so it is advanced like a two-digit
			// counter. For example "09" (48,57) becomes "10" (49,48), and "99" wraps to "00".
			if(i != 0)
			{
				byNo2++;
				if(byNo2 > 57)
				{
					byNo1++;
					if(byNo1 > 57)
					{
						byNo1 = 48;
						byNo2 = 48;
					}
					else
					{
						byNo2 = 48;
					}
				}
				i=0;
			}

			for(int j = 0; j < ImageList.size(); j++)
			{
				byte[] byd = ImageList.get(j);
				if(byd[0] == byNo1 && byd[1] == byNo2)
				{
					i = 1;
					break;
				}
			}

			if(i == 0)
			{
				break;
			}
		}

		NoBuff[0] = byNo1;
		NoBuff[1] = byNo2;
	}
	public static byte[] GetRealTimeStatus(byte n) throws Exception
	{
		// The query, sent again when the first one gets no answer.
		byte[] args = new byte[] {0x10, 0x04, n};
		byte[] b = new byte[0];
		// drain pending input
		while(true)
		{
			// Drains any reply left over from an earlier command; each read waits up to 500 ms, so
			// the loop ends only after a read returns nothing.
			byte[] ib = port.ReadData(500);
			if(ib.length > 0)
			{
				continue;
			}
			break;
		}

		if(port.WriteData(new byte[] {0x10, 0x04, n}) == -1)
		{
			return b;
		}

		// One resend with a second one-second read. An empty array means both attempts failed, and
		// an empty array is also returned when the first write reports -1.
		b = port.ReadData(1000);
		if( b.length == 0)
		{
			port.WriteData(args);
			b = port.ReadData(1000);
		}
		return b;
	}
	
	public static byte[] GetTransmitStatus(int Mode) throws Exception
	{
		// The query, sent again when the first one gets no answer.
		byte[] args = new byte[] {0x1D, 0x72, 0x01, (byte)Mode};
		byte[] b = new byte[0];
		// drain pending input
		while(true)
		{
			// Same drain, send, read and retry order as GetRealTimeStatus; the drain keeps an old
			// reply from being taken as the answer to this query.
			byte[] ib = port.ReadData(500);
			if(ib.length > 0)
			{
				continue;
			}
			break;
		}

		if(port.WriteData(new byte[] {0x1D, 0x72, 0x01, (byte)Mode}) == -1)
		{
			return b;
		}

		b = port.ReadData(1000);
		if( b.length == 0)
		{
			port.WriteData(args);
			b = port.ReadData(1000);
		}
		return b;
	}
	public static int WriteData(byte[] mlsCmd) throws Exception
	{
		// Returns -1 when no port exists, where methods that call port directly would throw
		// instead; PrintBitmapLZO relies on this -1.
		if(port == null) return -1;
		return port.WriteData(mlsCmd);
	}
	public static int CancelTrackCardReaderMode() throws Exception {
		byte[] args = new byte[] {};
		return port.WriteData(args);
	}
	public static int ClearPageModePrintAreaData() throws Exception {
		byte[] args = new byte[] {};
		return port.WriteData(args);
	}
	public static int DefineNVImage(String[] DoneImagePath, Handler handler) throws Exception {
		// An empty path array returns -1 before the handler is called, so no progress message is
		// sent.
		if (DoneImagePath.length == 0) {
			return -1;
		}
		int totalBlocks = 0;
		for (int i = 0; i < DoneImagePath.length; ++i) {
			Bitmap bitmap = BitmapFactory.decodeFile(DoneImagePath[i]);
			// Progress total in 1024-byte blocks. The width and height are each rounded up to 8
			// pixels and counted as bits. A 100x50 image gives 13*7*8 = 728 bytes, which is 1
			// block.
			totalBlocks += ((bitmap.getWidth() + 7) / 8 * ((bitmap.getHeight() + 7) / 8) * 8 + 1023) / 1024;
		}
		Message message = new Message();
		// The first message carries the block total in what; later messages put the chunk index of
		// the current image in arg1, and that index starts again at 0 for each image.
		message.what = totalBlocks;
		handler.sendMessage(message);
		int position = 0;
		while (position < DoneImagePath.length) {
			Bitmap bitmap = BitmapFactory.decodeFile(DoneImagePath[position]);
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int alignedWidth = (width + 7) / 8 * 8;
			// Declared payload length: rows rounded up to a multiple of 8, times bytes per row,
			// plus 11. For 100x50 that is 56*13+11 = 739. Above 65535 the header needs a four-byte
			// length, which makes it 18 bytes instead of 16.
			int data = (height + 7) / 8 * 8 * (alignedWidth / 8) + 11;
			int	len = data > 65535 ? 18 : 16;
			String no = String.format("", ++position);
			byte[] NoBuff = no.getBytes();
			// Moves the image number to one not already stored, so an upload is not stored under a
			// number that is already in use.
			CreateNewImageNo(NoBuff);
			byte[] args1 = new byte[len];
			int index = 0;
			if (data > 65535) {
				args1[(index++)] = 29;
				args1[(index++)] = 40;
				args1[(index++)] = 76;
				args1[(index++)] = (byte)(data & 0xFF);
				args1[(index++)] = (byte)(data >> 8 & 0xFF);
				args1[(index++)] = (byte)(data >> 16 & 0xFF);
				args1[(index++)] = (byte)(data >> 24 & 0xFF);
				args1[(index++)] = 48;
				args1[(index++)] = 67;
				args1[(index++)] = 48;
				args1[(index++)] = NoBuff[0];
				args1[(index++)] = NoBuff[1];
				args1[(index++)] = 1;
				args1[(index++)] = (byte)(width & 0xFF);
				args1[(index++)] = (byte)(width >> 8 & 0xFF);
				args1[(index++)] = (byte)(height & 0xFF);
				args1[(index++)] = (byte)(height >> 8 & 0xFF);
				args1[(index++)] = 49;
			}else {
				args1[(index++)] = 29;
				args1[(index++)] = 40;
				args1[(index++)] = 76;
				args1[(index++)] = (byte)(data & 0xFF);
				args1[(index++)] = (byte)(data >> 8 & 0xFF);
				args1[(index++)] = 48;
				args1[(index++)] = 67;
				args1[(index++)] = 48;
				args1[(index++)] = NoBuff[0];
				args1[(index++)] = NoBuff[1];
				args1[(index++)] = 1;
				args1[(index++)] = (byte)(width & 0xFF);
				args1[(index++)] = (byte)(width >> 8 & 0xFF);
				args1[(index++)] = (byte)(height & 0xFF);
				args1[(index++)] = (byte)(height >> 8 & 0xFF);
				args1[(index++)] = 49;
			}
			port.WriteData(args1);
			PrinterDataCore Core = new PrinterDataCore();
			Core.HalftoneMode = 0;
			Core.ScaleMode = 0;
			Core.CompressMode = 2;
			byte[] bmpbuff = Core.PrintDataFormat(bitmap, 200);
			int SendTimes = 0;
			int MovLen = 1024;
			// Chunk count is the length divided by 1024, rounded up. 2500 bytes gives 3 sends of
			// 1024, 1024 and 452; the last send is shortened by the MovLen check below.
			int tmpLen = bmpbuff.length;
			if(tmpLen % 1024 == 0)
			{
				SendTimes = tmpLen / MovLen;
			}
			else
			{
				SendTimes = 1 + tmpLen / 1024;
			}
			int SendIndex = 0;
			for(int j = 0; j < SendTimes; j++)
			{
				if(SendIndex + MovLen > tmpLen)
				{
					MovLen = tmpLen - SendIndex;
				}
				byte[] arrBmpDataI = new byte[MovLen];
				arrBmpDataI = Arrays.copyOfRange(bmpbuff, SendIndex, SendIndex + MovLen);
				SendIndex += MovLen;
				// A write returning 0 stops the whole upload with -1, leaving any remaining images
				// unsent.
				if (port.WriteData(arrBmpDataI) == 0) {
					return -1;
				}
				Message mMessage = new Message();
				mMessage.arg1 = j;
				handler.sendMessage(mMessage);
			}
		}
		return 1;
	}
	public static int DeleteAllNVImage() throws Exception {
		byte[] args = new byte[] {};
		return port.WriteData(args);
	}
	/**
	 * KeyCode must encode to at least two bytes, since only the first two are sent and a shorter
	 * key throws ArrayIndexOutOfBoundsException. The 4, 0 pair is the fixed payload length.
	 */
	public static int DeleteSpecifiedNVImage(String KeyCode) throws Exception {
		byte[] args = new byte[9];
		byte[] KequeBuff = KeyCode.getBytes();
		int index = 0;
		args[(index++)] = 29;
		args[(index++)] = 40;
		args[(index++)] = 76;
		args[(index++)] = 4;
		args[(index++)] = 0;
		args[(index++)] = 48;
		args[(index++)] = 66;
		args[(index++)] = KequeBuff[0];
		args[(index++)] = KequeBuff[1];
		return port.WriteData(args);
	}
	/**
	 * Single-image form of DefineNVImage: same header sizing, numbering and 1024-byte chunking,
	 * but with no progress handler.
	 */
	public static int DownLoadNVImage(Bitmap bitmap) throws Exception {
		if (bitmap == null) {
			return -1;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int alignedWidth = (width + 7) / 8 * 8;
		int data = (height + 7) / 8 * 8 * (alignedWidth / 8) + 11;
		int	len = data > 65535 ? 18 : 16;
		String no = String.format("", new Object[] { Integer.valueOf(1) });
		byte[] NoBuff = no.getBytes();
		CreateNewImageNo(NoBuff);
		byte[] args1 = new byte[len];
		int index = 0;
		if (data > 65535) {
			args1[(index++)] = 29;
			args1[(index++)] = 40;
			args1[(index++)] = 76;
			args1[(index++)] = (byte)(data & 0xFF);
			args1[(index++)] = (byte)(data >> 8 & 0xFF);
			args1[(index++)] = (byte)(data >> 16 & 0xFF);
			args1[(index++)] = (byte)(data >> 24 & 0xFF);
			args1[(index++)] = 48;
			args1[(index++)] = 67;
			args1[(index++)] = 48;
			args1[(index++)] = NoBuff[0];
			args1[(index++)] = NoBuff[1];
			args1[(index++)] = 1;
			args1[(index++)] = (byte)(width & 0xFF);
			args1[(index++)] = (byte)(width >> 8 & 0xFF);
			args1[(index++)] = (byte)(height & 0xFF);
			args1[(index++)] = (byte)(height >> 8 & 0xFF);
			args1[(index++)] = 49;
		}else {
			args1[(index++)] = 29;
			args1[(index++)] = 40;
			args1[(index++)] = 76;
			args1[(index++)] = (byte)(data & 0xFF);
			args1[(index++)] = (byte)(data >> 8 & 0xFF);
			args1[(index++)] = 48;
			args1[(index++)] = 67;
			args1[(index++)] = 48;
			args1[(index++)] = NoBuff[0];
			args1[(index++)] = NoBuff[1];
			args1[(index++)] = 1;
			args1[(index++)] = (byte)(width & 0xFF);
			args1[(index++)] = (byte)(width >> 8 & 0xFF);
			args1[(index++)] = (byte)(height & 0xFF);
			args1[(index++)] = (byte)(height >> 8 & 0xFF);
			args1[(index++)] = 49;
		}
		port.WriteData(args1);
		PrinterDataCore Core = new PrinterDataCore();
		Core.HalftoneMode = 0;
		Core.ScaleMode = 0;
		Core.CompressMode = 2;
		byte[] bmpbuff = Core.PrintDataFormat(bitmap, 200);
		int SendTimes = 0;
		int MovLen = 1024;
		int tmpLen = bmpbuff.length;
		if(tmpLen % 1024 == 0)
		{
			SendTimes = tmpLen / MovLen;
		}
		else
		{
			SendTimes = tmpLen / 1024 + 1;
		}
		int SendIndex = 0;
		for(int i = 0; i < SendTimes; i++)
		{
			if(SendIndex + MovLen > tmpLen)
			{
				MovLen = tmpLen - SendIndex;
			}
			byte[] arrBmpDataI = new byte[MovLen];
			arrBmpDataI = Arrays.copyOfRange(bmpbuff, SendIndex, SendIndex + MovLen);
			SendIndex += MovLen;
			if (port.WriteData(arrBmpDataI) == 0) {
				return -1;
			}
		}
		return 1;
	}
	public static List<Bitmap> PrintPDF(Context pContext, File pFile, String pPageSel, int Width) {
		List<Bitmap> ReturnBmp = new ArrayList<Bitmap>();
		try {
			// Page numbers are kept as strings, so duplicate detection is by text, and the
			// printing order follows the selection string.
			ArrayList pageSelArray = new ArrayList();
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(pFile, 268435456);
			PdfiumCore core = new PdfiumCore(pContext);
			PdfDocument pdf = core.newDocument(pfd);
			int count = core.getPageCount(pdf);
			String[] pageSelStrs = pPageSel.split(",");
			String[] startAndEnd;
			Integer start;
			Integer end;
			for (int i = 0; i < pageSelStrs.length; i++) {
				// "1-3,5" gives pages 1, 2, 3 and 5; a range whose end is below its start adds
				// nothing. A non-numeric part throws NumberFormatException, which the catch below
				// swallows, so an empty list comes back.
				startAndEnd = pageSelStrs[i].split("-");
				if (startAndEnd.length == 2) {
					end = Integer.valueOf(startAndEnd[1]);
					start = Integer.valueOf(startAndEnd[0]);
					int differ = end.intValue() - start.intValue();
					for (int j = 0; j < differ + 1; j++) {
						if (!pageSelArray.contains("" + (start.intValue() + j))) {
							pageSelArray.add("" + (start.intValue() + j));
						}
					}
				} 
				else if (!pageSelArray.contains(startAndEnd[0]))
					pageSelArray.add(startAndEnd[0]);
			}

			if (pageSelArray.size() == 0) {
				return ReturnBmp;
			}
			for (int k = 0; k < pageSelArray.size(); k++) {
				int curPage = Integer.valueOf((String) pageSelArray.get(k)).intValue();
				// Pages outside 1 to count are skipped silently; Pdfium indexes pages from zero.
				if ((curPage > 0) && (curPage <= count)) {
					core.openPage(pdf, curPage - 1);
					int pageW = core.getPageWidthPoint(pdf, curPage - 1);
					// Height keeps the page's aspect ratio at the requested pixel width. A
					// 612x792-point page at Width 384 scales by about 0.627, giving a 384x496
					// bitmap.
					double scale = (double) Width / pageW;
					int W = Width;
					int H = (int)(core.getPageHeightPoint(pdf, curPage - 1) * scale);
					Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
					core.renderPageBitmap(pdf, bitmap, curPage - 1, 0, 0, W, H);
					ReturnBmp.add(bitmap);
				}
			}
			// Reached only when no exception occurs; any failure drops into the empty catch and
			// returns the pages rendered up to that point.
			core.closeDocument(pdf);
		} catch (Exception e) {
		}
		return ReturnBmp;
	}
	public static int PrintAndCarriageReturn() throws Exception {
		byte[] args = new byte[] {};
		return port.WriteData(args);
	}
	public static int PrintAndReturnStandardMode() throws Exception {
		byte[] args = new byte[] {};
		return port.WriteData(args);
	}
	public static int PrintData(byte[] PrintData) throws Exception {
		return port.WriteData(PrintData, PrintData.length);
	}
	public static int PrintDataInPageMode() throws Exception {
		byte[] args = new byte[] {};
		return port.WriteData(args);
	}
	//Sends the Data to the Printer to Print the NVImage.
	public static int PrintNVImage(String KeyCode, int xymultiple) throws Exception {
		byte[] args = new byte[11];
		byte[] KequeBuff = KeyCode.getBytes();
		// xymultiple 1 doubles x, 2 doubles y, 3 doubles both; any other value leaves both at
		// scale 1. Each scale is sent as 1 or 2.
		boolean PrinterMode1 = xymultiple == 1;
		boolean PrinterMode2 = xymultiple == 3;
		boolean PrinterMode3 = xymultiple == 2;
		boolean x = PrinterMode1 | PrinterMode2;
		boolean y = PrinterMode3 | PrinterMode2;
		byte xBit = (byte) (1 + (x ? 1 : 0));
		byte yBit = (byte) (1 + (y ? 1 : 0));
		int index = 0;
		args[(index++)] = 29;
		args[(index++)] = 40;
		args[(index++)] = 76;
		args[(index++)] = 6;
		args[(index++)] = 0;
		args[(index++)] = 48;
		args[(index++)] = 69;
		args[(index++)] = KequeBuff[0];
		args[(index++)] = KequeBuff[1];
		args[(index++)] = xBit;
		args[(index++)] = yBit;
		return port.WriteData(args);
	}
	public static int PrintImage(String path, byte halftoneMode, byte scaleMode, int delay) throws Exception {
		return PrintBitmap(BitmapFactory.decodeFile(path), halftoneMode, scaleMode, delay);
	}
	public static int PrintCurveText(int nStrength, int nDir, String value) throws Exception {
		byte[] Data = value.getBytes(LanguageEncode);
		// Five header bytes, the encoded text, then a terminating zero byte. nDir is split low
		// byte then high byte, so 260 is sent as 4, 1.
		int DataLen = 5 + Data.length + 1;
		byte[] args = new byte[DataLen];
		args[0] = 29;
		args[1] = 34;
		args[2] = (byte)nStrength;
		args[3] = (byte)(nDir % 256);
		args[4] = (byte)(nDir / 256);
		int j = 5;
		for (int i = 0; i < Data.length; ++i, ++j)
		{
			args[j] = Data[i];
		}
		args[(DataLen - 1)] = 0;
		return port.WriteData(args, DataLen);
	}
	public static int PrintHLines(int Line, int[] Num) throws Exception {
		if ((Line < 0) || (Line >= 8)) {
			return -1;
		}
		int DataLen = 3 + Line * 2 * 2;
		byte[] args = new byte[DataLen];
		args[0] = 29;
		args[1] = 39;
		args[2] = (byte)Line;
		int j = 3;
		for (int i = 0; i < Line * 2; ++i)
		{
			args[j] = (byte)(Num[i] % 256);
			args[j + 1] = (byte)(Num[i] / 256);
			j += 2;
		}
		return port.WriteData(args, DataLen);
	}
	public static int PrintAndFeedNLine(byte n) throws Exception
	{
		return port.WriteData(new byte[] { 0x1B, 0x64, n });
	}
	public static int PrintAndFeed(int value) throws Exception
	{
		if(value == 0){
			return 0;
		}
		// Splits the feed into steps of at most 255, since each command carries one byte. 600
		// makes three commands with 255, 255 and 90. Zero sends nothing and returns 0.
		int pcount = (value+254)/255;
		
		byte[] args = new byte[pcount * 3];
		for (int i = 0; i < pcount; i++) {
			args[i * 3] = 0x1B;
			args[i * 3 + 1] = 0x4A;
			args[i * 3 + 2] = (byte)Math.min(255, value - i * 255);
		}
		return port.WriteData(args);
	}
	public static int PrintAndReverseFeed(int value) throws Exception
	{
		// Same splitting as PrintAndFeed but with no zero check, so 0 builds an empty array and
		// writes it.
		int pcount = (value+254)/255;

		byte[] args = new byte[pcount * 3];
		for (int i = 0; i < pcount; i++) {
			args[i * 3] = 0x1B;
			args[i * 3 + 1] = 0x4B;
			args[i * 3 + 2] = (byte)Math.min(255, value - i * 255);
		}
		return port.WriteData(args);
	}
	public static int PrintAndReverseFeedNLine(int n) throws Exception{
		// Chunk count is n/255 rounded up. n = 300 makes two commands with 255 and 45.
		byte[] buffer = new byte[(n/255 + ((n%255==0)?0:1))*3];
		for (int i = 0; i < buffer.length / 3; i++) {
			buffer[i * 3] = 0x1B;
			buffer[i * 3 + 1] = 0x65;
			buffer[i * 3 + 2] = (byte)Math.min(255, n - i * 255);
		}
		return port.WriteData(buffer);
	}
	public static int PrintBitmap(Bitmap bitmap, byte halftoneMode, byte scaleMode, int delay) throws Exception {
		return printBitmapData(bitmap, halftoneMode, scaleMode, delay);
	}


	public static int PrintBitmapLZO(Bitmap bitmap, int colorMode, int whenTooBigCompress) throws Exception {
		int w = bitmap.getWidth();
		int modW = w % 8;
		// AlignedWidth is the row width in bytes, w/8 rounded up. 384 pixels gives 48 and 385
		// gives 49.
		int divW = w / 8;
		int AlignedWidth = 0;
		if (modW == 0) 
			AlignedWidth = divW;
		else {
			++divW;
			AlignedWidth = divW;
		}
		
		int AlignedHeight = bitmap.getHeight();
		PrinterDataCore Core = new PrinterDataCore();
		Core.HalftoneMode = (byte) colorMode;
		Core.ScaleMode = 0;
		Core.CompressMode = 2;
		
		byte[] data = Core.PrintDataFormat(bitmap, whenTooBigCompress);
		
		// The formatted raster is compressed in pieces with the byte-aligned width and the real
		// height. The result is 1 unless WriteData reports -1.
		data = Core.SubcontractingLzo(data, AlignedWidth, AlignedHeight);
		if (WriteData(data) == -1) {
			return -1;
		}
		return 1;
	}

	public static int GotoNextLabel() throws Exception
	{
		byte[] args = new byte[] {};
		return port.WriteData(args);
	}
	public static int Initialize() throws Exception
	{
		byte[] args = new byte[] {};
		return port.WriteData(args);
	}
	public static int PrintPageLine(int nXStart, int nYStart, int nWidth, int nHeight, int nLineWidth) throws Exception
	{
		// Start, width and height are each sent as two bytes low first after the line width;
		// nXStart 520 becomes 8, 2. Values of 65536 or more do not fit the two bytes.
		return WriteData(new byte[] {0x1E, 0x70, 0x6C, (byte)nLineWidth, (byte)(nXStart % 256), (byte)(nXStart / 256), (byte)(nYStart % 256), (byte)(nYStart / 256), (byte)(nWidth % 256), (byte)(nWidth / 256), (byte)(nHeight % 256), (byte)(nHeight / 256)});
	}
	public static int PrintPageRectangle(int nXStart, int nYStart, int nWidth, int nHeight, int nLineWidth) throws Exception
	{
		return WriteData(new byte[] {0x1E, 0x70, 0x62, (byte)nLineWidth, (byte)(nXStart % 256), (byte)(nXStart / 256), (byte)(nYStart % 256), (byte)(nYStart / 256), (byte)(nWidth % 256), (byte)(nWidth / 256), (byte)(nHeight % 256), (byte)(nHeight / 256)});
	}
	public static int SetTurn90ClockwiseRotationMode(byte n) throws Exception {
		return port.WriteData(new byte[] { 0x1B, 0x56, n });
	}
	public static  boolean FillBitmapToBufferOfPageMode(Bitmap bitmap, byte halftoneMode, byte scaleMode)
	throws Exception {
		// Always uses a 200 value for the delay and ignores the write result, so true is returned
		// even if sending failed.
		printBitmapData(bitmap, halftoneMode, scaleMode, 200);
		return true;

	}
	public static int SetPrintDensity(byte Dens) throws Exception
	{
		byte[] args = new byte[] {};
		return port.WriteData(args);
	}
	public static int SetPrintSpeed(byte Speed) throws Exception
	{
		byte[] args = new byte[] {};
		return port.WriteData(args);
	}
	public static int SetSmoothingMode(boolean SmoothMode) throws Exception
	{
		byte[] args = new byte[] {};
		return port.WriteData(args);
	}

	public static int PrintQRCode(String value, int moduleSize, int errorLevel, int align) throws Exception
	{ 
		byte[] buff = value.getBytes("UTF-8");
	    SetJustification(align);
	    port.WriteData(new byte[] {});
	    port.WriteData(new byte[] {});
	    port.WriteData(new byte[] {});
	    int pos = port.WriteData(buff);
	    port.WriteData(new byte[] {});
	    return pos;
	}
	public static int PrintQRCode(String value) throws Exception
	{
		byte[] buff = value.getBytes("UTF-8");
		port.WriteData(new byte[] {});
		int pos = port.WriteData(buff);
		port.WriteData(new byte[] {});
		return pos;
	}
	
	public static int PrintPDF417(String Data, byte Param5, byte Param6, byte Param7, byte Param8, byte Param9, byte Param10, byte CmdMode) throws Exception
	{
		byte[] buff = Data.getBytes(LanguageEncode);
		port.WriteData(new byte[] {});
		port.WriteData(new byte[] {});
		port.WriteData(new byte[] {});
		port.WriteData(new byte[] {});
		// Param9 must be 48 or 49; otherwise -1 is returned, but only after the four writes above
		// have already gone out.
		if((Param9 != 48) & (Param9 != 49))
		{
			return -1;
		}
		byte[] args = new byte[9];
		args[0] = 29;
		args[1] = 40;
		args[2] = 107;
		args[3] = 4;
		args[4] = 0;
		args[5] = 48;
		args[6] = 69;
		args[7] = Param9;
		args[8] = Param10;
		port.WriteData(args);
		port.WriteData(new byte[] {});
		port.WriteData(new byte[] {});
		int pos = port.WriteData(buff);
		port.WriteData(new byte[] {});
		return pos;
	}
	public static int PrintText(String sText, int nJust, int nWordPrjMode, int nAWStyle) throws Exception
	{
		String text = sText + "\r\n";
		port.WriteData(new byte[] { 27, 97, (byte)nJust });
		// Maps nWordPrjMode bits to the print-mode byte: 0x1 to 1, 0x2 to 8, 0x4 to 128, 0x10 to
		// 16 and 0x20 to 32. Bit 0x8 is not in this byte and goes to its own command below. For
		// example, 0x0B gives s = 9 and iValue = 1.
		int s = 0;
		if ((nWordPrjMode & 0x1) == 1)
		{
			s |= 1;
		}
		if ((nWordPrjMode & 0x2) == 2)
		{
			s |= 8;
		}
		if ((nWordPrjMode & 0x4) == 4)
		{
			s |= 128;
		}
		
		if ((nWordPrjMode & 0x10) == 16)
		{
			s |= 16;
		}
		if ((nWordPrjMode & 0x20) == 32)
		{
			s |= 32;
		}
		port.WriteData(new byte[] { 27, 33, (byte)s });

		port.WriteData(new byte[] { 29, 33, (byte)nAWStyle });
		int iValue;
		if ((nWordPrjMode & 0x8) == 8) iValue = 1;
		else iValue = 0;
		port.WriteData(new byte[] { 29, 66, (byte)iValue });
		// The Print switch is turned on before this text is encoded and turned off after it is
		// written, so the mode covers exactly this write.
		if("UnicodeBigUnmarked".equals((LanguageEncode))){
			Print.setKhmerSwitch(true);
			Print.setKhemrOrder();
		}
		byte[] buf = text.getBytes(LanguageEncode);
		
		Log.d("TAG", "LanguageEncode: " + LanguageEncode);

		int ret = port.WriteData(buf, buf.length);
		if("UnicodeBigUnmarked".equals((LanguageEncode))){
			Print.setKhemrEnd();
			Print.setKhmerSwitch(false);
		}
		port.WriteData(new byte[] {});
		return ret;
	}
	
	public static int SetDefaultTextLineSpace() throws Exception
	{
	    byte[] args = new byte[] {};
	    return port.WriteData(args);
	}
	public static int SelectPageMode() throws Exception
	{
	    byte[] args = new byte[] {};
	    return port.WriteData(args);
	}
	public static int PrintAndLineFeed() throws Exception
	{
	    byte[] args = new byte[] {};
	    return port.WriteData(args);
	}
	public static int SetLeftMargin(int left) throws Exception
	{
	    byte[] args = new byte[] {};
	    return port.WriteData(args);
	}

	public static int SetPageModeAbsolutePosition(int offset, int height) throws Exception
	{
	    port.WriteData(new byte[] {});

	    byte[] args = new byte[] {};

	    return port.WriteData(args);
	}
	public static int SetPageModePrintArea(int s, int e, int w, int h) throws Exception
	{
	    byte[] args = new byte[] {};
	    return port.WriteData(args);
	}
	public static int SetPageModePrintDirection(int d) throws Exception
	{
	    byte[] args = new byte[] {27, 84, (byte)d};
	    return port.WriteData(args);
	}
	public static int Set123TrackCardReaderMode() throws Exception {
	    return port.WriteData(new byte[] {});
	}
	public static int Set12TrackCardReaderMode() throws Exception
	{
	    return port.WriteData(new byte[] {});
	}
	public static int Set1TrackCardReaderMode() throws Exception
	{
	    return port.WriteData(new byte[] {});
	}
	public static int Set2TrackCardReaderMode() throws Exception
	{
	    return port.WriteData(new byte[] {});
	}
	public static int Set3TrackCardReaderMode() throws Exception
	{
	    return port.WriteData(new byte[] {});
	}
	public static int SetBoldMode(boolean bBold) throws Exception
	{
	    return port.WriteData(new byte[] {});
	}
	public static int SetDoubleStrikeMode(boolean bDoubleStrike) throws Exception
	{
	    return port.WriteData(new byte[] {});
	}
	public static int SetUnderlineMode(boolean bUnderline) throws Exception
	{
	    return port.WriteData(new byte[] {});
	}
	public static int SetUpsideDownPrintMode(boolean bUpsideDown) throws Exception
	{
	    return port.WriteData(new byte[] {});
	}
	public static int SetRightSideCharacterSpacing(byte newValue) throws Exception
	{
	    byte[] args = new byte[] {27, 32, newValue};
	    return port.WriteData(args);
	}
	public static int SetTextLineSpace(byte n) throws Exception
	{
	    byte[] args = new byte[] {27, 51, n};
	    return port.WriteData(args);
	}
	public static int SetPrintMode(byte mode) throws Exception
	{
	    byte[] args = new byte[] {27, 33, mode};
	    return port.WriteData(args);
	}
	public static int SetCharacterSize(byte nSize) throws Exception
	{
	    byte[] args = new byte[] {29, 33, nSize};
	    return port.WriteData(args);
	}
	public static int SetJustification(int nJust) throws Exception
	{
	    byte[] args = new byte[] {27, 97, (byte)nJust};
	    return port.WriteData(args);
	}
	public static int SetOppositeColor(boolean bEnable) throws Exception {
		return port.WriteData(new byte[] {});
	}
	public static int setCodePage(int loc) throws Exception
	{
		
		// Cases pick one of two command arrays and overwrite fixed positions before sending. loc 0
		// and 1 send an array unchanged, and values above 26 send nothing and return 0.
		byte[] SelectInternationalCharacterSetCmd = new byte[] {};
		byte[] SetCharacterSetCmd = new byte[] {};
		int iFuncRet;
		switch (loc)
		{
		case 0:
			iFuncRet = WriteData(SetCharacterSetCmd);
			break;
		case 1:
			iFuncRet = WriteData(SelectInternationalCharacterSetCmd);
			break;
		case 2:
			SelectInternationalCharacterSetCmd[33] = (byte)53;
			SelectInternationalCharacterSetCmd[34] = (byte)48;
			iFuncRet = WriteData(SelectInternationalCharacterSetCmd);
			break;
		case 3:
			SelectInternationalCharacterSetCmd[34] = (byte)50;
			iFuncRet = WriteData(SelectInternationalCharacterSetCmd);
			break;
		case 4:
			SetCharacterSetCmd[20] = (byte)1;
			iFuncRet = WriteData(SetCharacterSetCmd);
			break;
		case 5:
			SetCharacterSetCmd[19] = (byte)8;
			SetCharacterSetCmd[20] = (byte)1;
			iFuncRet = WriteData(SetCharacterSetCmd);
			break;
		case 6:
			SetCharacterSetCmd[19] = (byte)8;
			SetCharacterSetCmd[20] = (byte)2;
			iFuncRet = WriteData(SetCharacterSetCmd);
			break;
		case 7:
			SetCharacterSetCmd[19] = (byte)8;
			SetCharacterSetCmd[20] = (byte)3;
			iFuncRet = WriteData(SetCharacterSetCmd);
			break;
		case 8:
			SetCharacterSetCmd[19] = (byte)8;
			SetCharacterSetCmd[20] = (byte)4;
			iFuncRet = WriteData(SetCharacterSetCmd);
			break;
		case 9:
			SetCharacterSetCmd[19] = (byte)8;
			SetCharacterSetCmd[20] = (byte)5;
			iFuncRet = WriteData(SetCharacterSetCmd);
			break;
		case 10:
			SetCharacterSetCmd[19] = (byte)8;
			SetCharacterSetCmd[20] = (byte)13;
			iFuncRet = WriteData(SetCharacterSetCmd);
			break;
		case 11:
			SetCharacterSetCmd[19] = (byte)8;
			SetCharacterSetCmd[20] = (byte)14;
			iFuncRet = WriteData(SetCharacterSetCmd);
			break;
		case 12:
			SetCharacterSetCmd[19] = (byte)8;
			SetCharacterSetCmd[20] = (byte)16;
			iFuncRet = WriteData(SetCharacterSetCmd);
			break;
		case 13:
			SetCharacterSetCmd[19] = (byte)8;
			SetCharacterSetCmd[20] = (byte)17;
			iFuncRet = WriteData(SetCharacterSetCmd);
			break;
		case 14:
			SetCharacterSetCmd[19] = (byte)8;
			SetCharacterSetCmd[20] = (byte)18;
			iFuncRet = WriteData(SetCharacterSetCmd);
			break;
		case 15:
			SetCharacterSetCmd[19] = (byte)8;
			SetCharacterSetCmd[20] = (byte)19;
			iFuncRet = WriteData(SetCharacterSetCmd);
			break;
		case 16:
			SetCharacterSetCmd[19] = (byte)8;
			SetCharacterSetCmd[20] = (byte)33;
			iFuncRet = WriteData(SetCharacterSetCmd);
			break;
		case 17:
			SetCharacterSetCmd[19] = (byte)8;
			SetCharacterSetCmd[20] = (byte)34;
			iFuncRet = WriteData(SetCharacterSetCmd);
			break;
		case 18:
			SetCharacterSetCmd[19] = (byte)8;
			SetCharacterSetCmd[20] = (byte)36;
			iFuncRet = WriteData(SetCharacterSetCmd);
			break;
		case 19:
			SetCharacterSetCmd[19] = (byte)8;
			SetCharacterSetCmd[20] = (byte)37;
			iFuncRet = WriteData(SetCharacterSetCmd);
			break;
		case 20:
			SetCharacterSetCmd[19] = (byte)8;
			SetCharacterSetCmd[20] = (byte)46;
			iFuncRet = WriteData(SetCharacterSetCmd);
			break;
		case 21:
			SetCharacterSetCmd[19] = (byte)8;
			SetCharacterSetCmd[20] = (byte)47;
			iFuncRet = WriteData(SetCharacterSetCmd);
			break;
		case 22:
			SetCharacterSetCmd[19] = (byte)8;
			SetCharacterSetCmd[20] = (byte)48;
			iFuncRet = WriteData(SetCharacterSetCmd);
			break;
		case 23:
			SetCharacterSetCmd[19] = (byte)8;
			SetCharacterSetCmd[20] = (byte)49;
			iFuncRet = WriteData(SetCharacterSetCmd);
			break;
		case 24:
			SetCharacterSetCmd[19] = (byte)8;
			SetCharacterSetCmd[20] = (byte)50;
			iFuncRet = WriteData(SetCharacterSetCmd);
			break;
		case 25:
			SetCharacterSetCmd[19] = (byte)8;
			SetCharacterSetCmd[20] = (byte)51;
			iFuncRet = WriteData(SetCharacterSetCmd);
			break;
		case 26:
			SelectInternationalCharacterSetCmd[33] = (byte)52;
			SelectInternationalCharacterSetCmd[34] = (byte)57;
			iFuncRet = WriteData(SelectInternationalCharacterSetCmd);
			break;
		default:
			iFuncRet = 0;
			break;
		}
		return iFuncRet;
	}
	public static int SetCharacterSet(byte n) throws Exception
	{
	    byte[] args = new byte[] {27, 116, n};
	    return port.WriteData(args);
	}
	public static int SelectInternationalCharacterSet(byte n) throws Exception
	{

	    byte[] args = new byte[] {27, 82, n};
	    return port.WriteData(args);
	}

	public static int SelectCNCharacterFont(int font) throws Exception
	{
		byte[] args = new byte[] {};
		return port.WriteData(args);
	}

	public static int SelectCharacterFont(byte font) throws Exception
	{
		byte[] args = new byte[] {27, 77, font};
		return port.WriteData(args);
	}
	public static void Printtextbitmap(int mtype, String value,int h,int format) throws Exception
	{
	    int linesize=0;
	    int w=0;
	    int d=0;
	    String[] linestring = new String[1024];
	    int let=0;
	    // Splits value into lines of format characters. Length 25 with format 10 gives 10, 10 and
	    // 5 characters. An exact multiple such as 20 adds a final empty line that still takes up
	    // height. No more than 1024 lines fit.
	    if(value.length()>format)
	    {
	        int ls=0;
	        while(let+format<=value.length()){
	            linestring[ls]=value.substring(let,let+format);
	            let+=format;
	            ls++;
	        }
	        linesize = ls+1;
	        linestring[ls]=value.substring(let,value.length());
	    }else{
	        linesize=1;
	        linestring[0]=value;
	    }  
	    if(value.length()<=format){
	        w=value.length();    
	    }else{
	        w=format;   
	    }
	    // Width allows h pixels per character plus the mtype left offset. The height gives each
	    // line h plus h/10 pixels, so h = 24 with 3 lines gives 78. Each baseline is at (i+1)*h.
	    Bitmap bitmap=Bitmap.createBitmap((w*h*1+mtype),((h/10)+h)*linesize, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    Paint paint = new Paint();
	    paint.setTextSize(h);
	    for(int i=0;i<linesize;i++){
	        d=(i+1)*h;
	        canvas.drawText(linestring[i],mtype,d,paint);
	    }
	    canvas.save();
	    canvas.restore();
	    // Before printing, pixels that are exactly 0 (transparent, never drawn) are replaced with
	    // -1 (opaque white) in the ARGB int.
	    PrintBitmap(PrinterHelper.replaceBitmapColor(bitmap, 0, -1), (byte) 0,
	    		(byte)0, 200); 
	}
	public static Bitmap replaceBitmapColor(Bitmap bitmap, int obmpColor,
			int bmpColor) {
		// Works on a mutable ARGB_8888 copy and leaves the caller's bitmap untouched. A pixel is
		// replaced only when its whole ARGB value equals obmpColor exactly.
		Bitmap nbitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		int width = nbitmap.getWidth();
		int height = nbitmap.getHeight();

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (nbitmap.getPixel(x, y) == obmpColor) {
					nbitmap.setPixel(x, y, bmpColor);
				}
			}
		}
		return nbitmap;
	}

	private static byte[] readFileBytes(String filePath){
        File file = null;
        FileInputStream in = null;
        ByteArrayOutputStream out =null;
        byte[] read_out = null;
        try{
            file = new File(filePath);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        // Paths that are missing, not a regular file or not readable return null; so does a read
        // error, after its stack trace is printed.
        if(file.exists() && file.isFile() && file.canRead()){
            try{
                in = new FileInputStream(file);
                out = new ByteArrayOutputStream();
                byte buff[]=new byte[1024];
                int rc=0;
                while((rc=in.read(buff))>0){
                   out.write(buff,0,rc);
                }
                read_out=out.toByteArray();
                in.close();
                out.flush();
                out.close();
                return read_out;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return read_out;
    }

    private static int printBitmapData(Bitmap bitmap, byte halftoneMode, byte scaleMode, int delay)
	{

		PrinterDataCore Core = new PrinterDataCore();
		Core.HalftoneMode = halftoneMode;
		Core.ScaleMode = scaleMode;
		// Compress mode 1 here, where the NV image and LZO paths use 2; delay is passed to
		// PrintDataFormat as its second argument.
		Core.CompressMode = 1;
		byte[] bmpbuff = Core.PrintDataFormat(bitmap, delay);
		return port.WriteData(bmpbuff);
	}

	public static int QueryNVStoreRemainingCapacity(int[] result) throws Exception {
		byte[] b = null;
		byte[] args = {};
		result[0] = -1;
		if (port.WriteData(args) > 0)
		{
			b = port.ReadData(1000);
			if (b.length == 0)
			{
				port.WriteData(args);
				b = port.ReadData(1000);
				if (b.length == 0)
					return -1;
			}
			// The free space is ASCII digits in the reply, taken from index 2 up to but not
			// including the last byte. A 10-byte reply gives 7 digits, and "1048576" gives 1024. A
			// reply that is not a number throws NumberFormatException.
			int SurplusSize = b.length - 3;
			byte[] FreeSpaceByte = new byte[SurplusSize];
			for (int r = 0; r < SurplusSize; ++r)
				FreeSpaceByte[r] = b[(r + 2)];
			int FreeSpace = Integer.valueOf(new String(FreeSpaceByte)).intValue();
			result[0] = (FreeSpace / 1024);
			return 1;
		}
		return -1;
	}
	public static boolean ReadIP(byte[] result) throws Exception
	{
		byte[] b = null;
		if (port.WriteData(new byte[] {}) > 0)
		{
			b = port.ReadData(1000);
			if (b.length == 0)
			{
				// The retry is allowed only if the resend also reports more than zero bytes
				// written; any failed write or second empty read returns false.
				if (port.WriteData(new byte[] {}) > 0)
				{
					b = port.ReadData(1000);
					if (b.length == 0)
					{
						return false;
					}
				}
				else
				{
					return false;
				}
				
			}
			// Copies only as many bytes as both arrays can hold, so a short result array cuts the
			// reply off rather than throwing.
			System.arraycopy(b, 0, result, 0, Math.min(b.length, result.length));
			return true;
		}
		else
		{
			return false;
		}
	}
	public static boolean setIP(byte[] ip) throws Exception
	{
		// The && order matters: the IP is read first, then a command is written, then ip must be
		// exactly 13 bytes, and only then is it sent. A wrong length still lets the first two
		// steps go out.
		return ReadIP(new byte[23]) && port.WriteData(new byte[] {}) > 0 && ip.length == 13
				&& port.WriteData(ip) > 0;
	}
	public static int QueryNVStoreCapacity(int[] result) throws Exception {
		byte[] b = null;
		result[0] = -1;
		if (port.WriteData(new byte[] {}) > 0) {
			b = port.ReadData(1000);
			if (b.length == 0) {
				port.WriteData(new byte[] {});
				b = port.ReadData(1000);
				if (b.length == 0)
					return -1;
			}
			logcat("QueryNVStoreCapacity:" + bytetohex(b));
			// Same reply layout as QueryNVStoreRemainingCapacity: digits from index 2 up to the
			// last byte, divided by 1024.
			int j = b.length - 3;
			byte[] by = new byte[j];
			for (int k = 0; k < j; k++) {
				by[k] = b[k + 2];
			}
			result[0] = (Integer.valueOf(new String(by)) / 1024);
			return 1;
		}
		return -1;
	}

    public static String bytetohex(byte[] b)
	{
	 StringBuilder sb = new StringBuilder(b.length);
	  for (byte c : b)
	   sb.append(String.format("", c));
	  return sb.toString();
	}
	
	public static int RefreshImageList(List<byte[]> result) throws Exception
	{
		int i = 0;
		int j = 0;
		byte[] res = new byte[0];

		// drain pending input
		while(true)
		{
			byte[] ib = port.ReadData(500);
			if(ib.length > 0)
				continue;
		break;
		}

		j = port.WriteData(new byte[] {});
		if(j <= 0)
		{
			return -1;
		}
		res = port.ReadData(1000);
		if(res.length == 0)
		{
	        port.WriteData(new byte[] {});
	        res = port.ReadData(1000);
			if(res.length == 0)
			{
				return -1;
			}
		}
		logcat("RefreshImageList:" + bytetoString(res));
		// A four-byte reply is taken as success with nothing added to result. Anything else
		// shorter than five bytes is -1.
		if(res.length == 4)
		{
			return 1;
		}
		if(res.length < 5)
		{
			return -1;
		}
		// Image numbers are read as byte pairs starting at index 3, and only pairs that fit
		// entirely in the reply are added. A 9-byte reply adds (3,4), (5,6) and (7,8).
		for(i = 0; i + 3 < res.length - 1; i += 2)
		{
		    byte[] pair = new byte[2];
			pair[0] = res[i + 3];
			pair[1] = res[i + 4];
            result.add(pair);
		}
		return 1;
	}
	public static void logcat(String text) {

        // Output goes to standard output and only while isLog is true.
        if (isLog) {
            System.out.println(text);
        }
    }

    public static String bytetoString(byte[] res) {
        String z2String = "";

        if (res != null) {
            for (byte bd : res) {
                // Bytes are printed signed and each is followed by a space, so {-1, 16} becomes
                // "-1 16 ".
                z2String += (int) bd + " ";
            }
        }
        return z2String;
    }

	public static int setPrintResolution(int nMotionX, int nMotionY) throws Exception {
		// Both values must fit in one unsigned byte; anything outside 0 to 255 returns -2 without
		// writing.
		if(nMotionX > 255 || nMotionX < 0 || nMotionY < 0 || nMotionY > 255){
			return -2;
		}
		int width = nMotionX;
		int height = nMotionY;

		byte[] mBuf = new byte[] { 0x1D, 0x50, (byte)width, (byte)height };
		return WriteData(mBuf);
	}

	/**
	 * An instance method that sets the static flag, so it affects every later Bluetooth PortOpen,
	 * whichever instance called it.
	 */
	public void IsBLEType(boolean bleType) {
		PrinterHelper.BLEType = bleType;
	}

	public Socket getWifiSocket() {
		IPort current = PrinterHelper.port;
		if (current == null) {
			return null;
		}
		// The cast assumes the open port is a WiFiOperator; a port of another type throws
		// ClassCastException here.
		WiFiOperator operator = (WiFiOperator) current;
		if (operator == null) {
			return null;
		}
		return operator.getSocket();
	}

	public void setWifiSocket(Socket socket) {
		IPort current = PrinterHelper.port;
		if (current == null) {
			return;
		}
		// Replaces the socket inside the open WiFiOperator; other port types throw
		// ClassCastException at the cast.
		WiFiOperator operator = (WiFiOperator) current;
		if (operator == null) {
			return;
		}
		operator.setSocket(socket);
	}

}
