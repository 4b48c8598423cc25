/*
 * Controls a module's two LED types, reads its version and updates its firmware, over either USB
 * bulk transfers or a serial port. The link is chosen in open(): on a K107 model it opens a serial
 * port and starts a ReadThread, and on any other model it looks for a USB device by product and
 * vendor id. LED and version requests go through sendCommand, which frames the payload and passes
 * it to the USB or serial path. The caller then checks bytes 6 to 9 of the raw reply. moduleUpdate
 * sends a size-and-checksum header and then the file in chunks to a separate update device, and
 * afterwards points the normal link at a refreshed device. open() has to run before any command.
 */
package com.common.service.power;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.common.callback.IUpdateCallBack;
import com.common.service.util.TLog;
import com.common.service.util.ToolUtil;
import com.zenridex.tps550.api.serial.Serial;
import com.zenridex.tps550.api.util.StringUtil;
import com.zenridex.tps550.api.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A static field holds one shared instance. The connection state lives in instance fields: the USB
 * device and manager, the serial streams, the reader thread and the last reply. Every caller of
 * getInstance therefore shares that state.
 */
public class PowerManager_K107 {
	private static final String TAG = "PowerManagerLED";
	/**
	 * LED type selectors. setLedBrightness acts only on WHITE_FILL_LED, and setLedEnable acts only
	 * on RED_IR_LED.
	 */
	public static final int WHITE_FILL_LED = 0;
	public static final int RED_IR_LED = 1;
	/**
	 * Holds the last reply. getVersion and the LED setters clear it before they send, and
	 * requestUpdateCommand overwrites it with each raw update reply.
	 */
	private byte[] readData = null;
	private Context mContext;
	/**
	 * Outcome of the latest update run. sendUpdate sets it, and moduleUpdate passes it to the
	 * callback.
	 */
	private boolean usbUpdateSuccess  = false;
	/**
	 * When true, sendCommandSerial waits 120 ms instead of 10 ms before it polls for a reply.
	 */
	private boolean switchUpdateSuccess  = false;
	private UsbDevice usbReader = null;
	private UsbManager mUsbManager = null;
	private static PowerManager_K107 instance = null;
	/**
	 * Ids that connectUsb searches for during an update. They equal the first id pair that open()
	 * accepts for normal commands.
	 */
	private final int UPDATE_PID = 649;
	private final int UPDATE_VID = 10473;
	/**
	 * Device found by connectUsb for the update. moduleUpdate clears it at the start of a run, and
	 * requestUpdateCommand does nothing while it is null.
	 */
	private UsbDevice updateUsbDevice = null;

	/**
	 * Closes any previously stored instance but does not assign the static field. Only getInstance
	 * stores the object it creates.
	 */
	public PowerManager_K107(Context context) {
		this.mContext = context;
		if (instance != null) {
			instance.close();
		}
	}

	/**
	 * Creates the instance on the first call. Later calls ignore the Context they pass and return
	 * the same object.
	 */
	public static PowerManager_K107 getInstance(Context context) {
		if (instance == null) {
			instance = new PowerManager_K107(context);
		}
		return instance;
	}

	/**
	 * The four bytes that start every command frame. Replies are matched against the same bytes by
	 * sendCommandUSB, sendCommandSerial and ReadThread.
	 */
	private static final byte[] preamble_bytes = {(byte) 0xAA, (byte) 0xAA,
			(byte) 0xAA, (byte) 0x88 };

	private static final byte[] update_preamble_bytes = { (byte) 0xAA,
			(byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69 };

	/**
	 * Two-byte command codes. A reply echoes the code at offsets 6 and 7, and each caller compares
	 * those bytes before it trusts the result.
	 */
	private static final byte[] get_version = { 0x11, 0x00 };
	private static final byte[] set_enable = { 0x10, 0x00 };
	private static final byte[] set_brightness = { 0x10, 0x01 };
	private int baudrate;
	private Serial serial;
	private String serialPath;
	private OutputStream mOutputStream;
	private InputStream mInputStream;
	private ReadThread mReadThread;
	/**
	 * Modes for requestUpdateCommand, which decide how its reply is judged. REQUEST succeeds
	 * whenever a connection opens. CHECK needs byte 9 to be 1 and DOWNLOAD_FINISH needs it to be
	 * 0. DOWNLOAD_1 falls through and returns false.
	 */
	private final int REQUEST = 0;
	private final int CHECK = 1;
	private final int DOWNLOAD_1 = 2;
	private final int DOWNLOAD_FINISH = 3;
	/**
	 * Serialises sendCommandSerial, so each request has the reader to itself until its reply
	 * arrives or its wait times out.
	 */
	private Lock serialLock = new ReentrantLock();
	/**
	 * ReadThread writes this when a whole frame has arrived, and sendCommandSerial reads it.
	 * receiveComplete marks the hand-off.
	 */
	private byte[] receiveData = new byte[0];
	/**
	 * Set by the serial branch of open(), so a second open returns 61444 without touching the
	 * port. close() clears it.
	 */
	private boolean initFlag = false;
	private boolean receiveComplete = false;

	// Connection type: USB, otherwise serial port
	private static final int mDeviceUsbPort = 20000018;
	/**
	 * Starts as the USB code. open() switches it to 20000019 on a K107 model, and close() and
	 * sendCommand branch on it. Any value other than the USB code selects the serial path.
	 */
	private int mConnectType = mDeviceUsbPort;

	/**
	 * Builds the 6-byte update header from a firmware file. It holds 4 bytes of file length, low
	 * byte first, then 2 bytes of the CRC, low byte first. The file bytes are also kept in
	 * project_bin. Returns null if the file cannot be read.
	 */
	private byte[] decodeProjectBin(String path) {
		project_bin = null;

		try {
			project_bin = ToolUtil.getBytesFromFile(path);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		setLog("project_bin length[" + project_bin.length + "]");

		if (project_bin == null) {
			return null;
		}

		// Hex without leading zeros. For example, a 1000-byte file gives 3e8, which the loop pads
		// to 000003e8.
		String strCodeLenth = Integer.toHexString(project_bin.length);
		setLog("codeLenth[" + strCodeLenth + "] " + project_bin.length);

		while (strCodeLenth.length() < 8) {
			strCodeLenth = "0" + strCodeLenth;
		}

		int codeSize = strCodeLenth.length();
		setLog("codeSize[" + codeSize + "]");

		// Reverses the four byte pairs so the length goes out little-endian: 000003e8 becomes
		// e8030000. An int never needs more than 8 hex digits, so the last piece is always the
		// first two digits.
		strCodeLenth = strCodeLenth.substring(codeSize - 2, codeSize)
				+ strCodeLenth.substring(codeSize - 4, codeSize - 2)
				+ strCodeLenth.substring(codeSize - 6, codeSize - 4)
				+ strCodeLenth.substring(0, codeSize - 6);

		setLog("codeLenth[" + strCodeLenth + "]");

		String tempCRC = Long.toHexString(getCRC(project_bin,
				project_bin.length));
		setLog("tempCRC[" + tempCRC + "]");

		// Pads the CRC to 4 hex digits, then keeps only its low 16 bits, low byte first. The long
		// may hold more than 16 bits because getCRC never masks it.
		while (tempCRC.length() < 4) {
			tempCRC = "0" + tempCRC;
		}
		String crc = tempCRC.substring(tempCRC.length() - 2, tempCRC.length())
				+ tempCRC.substring(tempCRC.length() - 4, tempCRC.length() - 2);
		setLog("crc[" + crc + "]");

		String cmdStr = strCodeLenth + crc;
		setLog("cmdStr[" + cmdStr + "]");

		setLog("cmdStr length[" + cmdStr.length() + "]");

		// The 8 length digits and 4 CRC digits, 12 hex digits in all, become 6 bytes.
		return StringUtil.toBytes(cmdStr);
	}

	/**
	 * An interrupt only ends the wait early and is logged. It is not passed on to the caller.
	 */
	private void sleepThread(int sleepTime) {
		try {
			Thread.sleep(sleepTime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Table-driven CRC over the first len bytes, starting from 0. Each step XORs the running value
	 * shifted right by 8 with the next byte and masks the result to 8 bits to pick a table entry.
	 * It then XORs that entry into the value shifted left by 8. A byte such as 0x80 reads as -128,
	 * but the mask still gives index 128.
	 */
	private long getCRC(byte[] code, int len) {
		long crc = 0x0000;

		for (int j = 0; j < len; j++) {
			long temp1 = (crc >> 8);
			int temp2 = code[j];
			long temp3 = temp1 ^ temp2;
			long temp4 = temp3 & 0xFF;
			long temp5 = crc << 8;
			int temp6 = (int) temp4;
			crc = temp5 ^ crc_16tab[temp6];
			// Logs the intermediate values for byte index 21 only and does not change the result.
			if (j == 21) {
				setLog("temp1[" + temp1 + "] " + "temp2[" + temp2 + "] "
						+ "temp3[" + temp3 + "] " + "temp4[" + temp4 + "] "
						+ "temp5[" + temp5 + "] " + "temp6[" + temp6 + "] "
						+ "cksum[" + crc + "]");

			}
		}

		return crc;
	}

	/**
	 * On a K107 model this selects the serial port /dev/ttyUSB8 at 115200 baud. Otherwise it keeps
	 * the current type, which starts as USB.
	 */
	public int open() {
		if (SystemUtil.getInternalModel().equals("K107")) {
			mConnectType = 20000019;
			serialPath = "/dev/ttyUSB8";
			baudrate = 115200;
		}
		return open(mConnectType);
	}

	/**
	 * USB: returns 0 once a matching device is stored, even while its permission request is still
	 * pending, 61442 when no device matches, and 61448 on an exception. Serial: returns 61444 if
	 * already open; otherwise it opens the port and its streams, starts ReadThread and returns 0,
	 * or 61448 if opening throws.
	 */
	private int open(int iConnectType) {
		mConnectType = iConnectType;

		if (iConnectType == mDeviceUsbPort) {
			try {
				boolean isUsbReader = usbReader != null;

				// Use USB connection
				if (usbReader == null) {
					boolean isFind = false;

					int USBPID = 649;
					int USBVID = 10473;

					// After starting the test program, we must have USB
					// permission to have access to USB
					PendingIntent mPermissionIntent = null;

					// Above API 30 Android requires a mutability flag on a PendingIntent, so
					// FLAG_IMMUTABLE is passed there and 0 below it.
					if(Build.VERSION.SDK_INT > 30){
						mPermissionIntent = PendingIntent
								.getBroadcast(
										mContext,
										0,
										new Intent(
												"com.android.example.USB_PERMISSION"),PendingIntent.FLAG_IMMUTABLE);
					}else {
						mPermissionIntent = PendingIntent
								.getBroadcast(
										mContext,
										0,
										new Intent(
												"com.android.example.USB_PERMISSION"),0);
					}


					// Get the USB manager
					mUsbManager = (UsbManager) mContext
							.getSystemService(Context.USB_SERVICE);

					HashMap<String, UsbDevice> deviceList = mUsbManager
							.getDeviceList();

					Iterator<UsbDevice> deviceIterator = deviceList.values()
							.iterator();

					while (deviceIterator.hasNext()) {
						UsbDevice device = deviceIterator.next();
						int pid = device.getProductId();
						int vid = device.getVendorId();
						// Accepts either of two id pairs. reopen() later looks only for the second
						// pair.
						if ((pid == USBPID && vid == USBVID)
								|| (pid == 22352 && vid == 1155)) {

							usbReader = device;

							// Stops at a match that already has permission. Otherwise it requests
							// permission and keeps scanning, so a later match can replace
							// usbReader.
							if (mUsbManager.hasPermission(device)) {
								isFind = true;
								break;
							}

							mUsbManager
									.requestPermission(device,
											mPermissionIntent);
							isFind = true;
						}

					}
					isUsbReader = isFind;
				}

				setLog("isUsbReader[" + isUsbReader + "]");

				if (!isUsbReader) {
					return 61442;
				}

				return 0;

			} catch (Exception e) {
				e.printStackTrace();
				return 61448;
			}

		} else {
			if (initFlag) {
				return 61444;
			}

			initFlag = true;

			try {
				if (serial == null) {
					serial = new Serial(serialPath, baudrate, 0);
				}
				if (mOutputStream == null) {
					mOutputStream = serial.getOutputStream();
				}
				if (mInputStream == null) {
					mInputStream = serial.getInputStream();
				}
				if (mReadThread == null) { // Start the serial receive thread
					mReadThread = new ReadThread();
					mReadThread.start();
				}

				return 0;

			} catch (Exception e) {
				e.printStackTrace();
				return 61448;
			}

		}
	}

	/**
	 * USB: only drops the device and manager references, because each transfer opens and closes
	 * its own connection. Serial: clears initFlag, interrupts ReadThread, then closes both streams
	 * and the port.
	 */
	public void close() {

		if (mConnectType == mDeviceUsbPort) {
			try {
				if (usbReader != null || mUsbManager != null) {
					usbReader = null;
					mUsbManager = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			initFlag = false;

			try {
				if (mReadThread != null) {
					mReadThread.interrupt();
					mReadThread = null;
				}
				if (mOutputStream != null) {
					mOutputStream.close();
					mOutputStream = null;
				}
				if (mInputStream != null) {
					mInputStream.close();
					mInputStream = null;
				}
				if (serial != null) {
					serial.close();
					serial = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Sends the version command. If the reply echoes it at bytes 6 and 7, it reads byte 9 then
	 * byte 8 as hex and strips leading zeros: bytes 8=0x05 and 9=0x01 give 0105, then 105. With no
	 * matching reply it returns an empty string.
	 */
	public String getVersion() {
		readData = null;
		byte[] version = sendCommand(get_version, null);
		readData = version;
		String ver = "";
		if (readData != null && readData[6] == get_version[0]
				&& readData[7] == get_version[1]) {
			ver = StringUtil
					.toHexString(new byte[] { readData[9], readData[8] })
					.replaceAll("^0+", "");
			setLog("version:" + ver);

		}

		return ver;
	}

	/**
	 * Accepts only RED_IR_LED with a value of 0 or 1, and returns -2 for anything else. Success
	 * needs the echoed command and a zero status at byte 8. A missing or different reply gives
	 * 61448.
	 */
	public int setLedEnable(int iLedType, int iEnable) {
		if(iLedType == RED_IR_LED){
			if (iEnable == 0 || iEnable == 1) {

				byte[] data = { (byte) iEnable };
				readData = null;
				byte[] response = sendCommand(set_enable, data);
				readData = response;
				if (readData != null && readData[6] == set_enable[0]
						&& readData[7] == set_enable[1] && readData[8] == 0) {
					return 0;
				}
				return 61448;
			}
		}
		return -2;

	}

	/**
	 * Checks the range 0..255 before the LED type, and returns -2 for either failure. The value
	 * goes out as one byte, so 200 is sent as 0xC8.
	 */
	public int setLedBrightness(int iLedType, int iBrightness) {
		if (iBrightness < 0 || iBrightness > 255) {
			return -2;
		}
		if(iLedType == WHITE_FILL_LED){
			byte[] data = { (byte) iBrightness };
			readData = null;
			byte[] response = sendCommand(set_brightness, data);
			readData = response;
			if (readData != null && readData[6] == set_brightness[0]
					&& readData[7] == set_brightness[1] && readData[8] == 0) {
				return 0;
			}
			return 61448;
		}
		return -2;
	}


	/**
	 * Frame layout: preamble, then the length of command plus data as 2 bytes low first, then the
	 * command and data, then a sum byte. For set_brightness with 200 the length is 3, giving AA AA
	 * AA 88 03 00 10 01 C8 followed by the sum. Only USB replies are checked for the preamble,
	 * because the serial call passes false.
	 */
	private byte[] sendCommand(byte[] type, byte[] data) {
		if (data != null) {
			type = ToolUtil.addBytes(type, data);
		}
		int length = type.length;
		byte[] cmdCode = ToolUtil.addBytes(new byte[] { (byte) (length),
						(byte) ((length) >> 8) }, type);
		// The sum covers the length and payload only, since the preamble is added after the sum is
		// computed.
		byte[] sumCode = new byte[] { ToolUtil.sumCheck(cmdCode) };
		cmdCode = ToolUtil.addBytes(preamble_bytes, cmdCode);
		cmdCode = ToolUtil.addBytes(cmdCode, sumCode);

		if (mConnectType == mDeviceUsbPort) {
			return sendCommandUSB(cmdCode, true, 1800);
		}

		return sendCommandSerial(cmdCode, false, 1800);
	}

	/**
	 * Opens a new connection for each call and closes it in finally. If opening fails, it calls
	 * reopen(), which waits 2 s and stores the device with the second id pair, then tries once
	 * more. It returns the received bytes, or null for no reply. When checking, it also returns
	 * null for a reply under 10 bytes or one with a wrong preamble.
	 */
	private byte[] sendCommandUSB(byte[] cmd, boolean ckeckFlag, int time) {

		if (usbReader == null) {
			setLog("sendCommandUSB usbReader is null");

			return null;
		}

		byte[] retBuffer = null;
		byte[] in_endpoint_readBuff;
		int ret = -1;

		UsbInterface usbInter = null;
		UsbEndpoint mOut = null;
		UsbEndpoint mIn = null;
		UsbDeviceConnection mConnection = null;

		boolean open_success = false;

		try {
			usbInter = usbReader.getInterface(0);
			mOut = usbInter.getEndpoint(0);
			mIn = usbInter.getEndpoint(1);

			// open dev
			mConnection = mUsbManager.openDevice(usbReader);

			if (mConnection != null) {
				open_success = true;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		if (!open_success) {
			try {
				reopen();

				usbInter = usbReader.getInterface(0);
				mOut = usbInter.getEndpoint(0);
				mIn = usbInter.getEndpoint(1);

				// open dev
				mConnection = mUsbManager.openDevice(usbReader);
			} catch (Exception e) {
				e.printStackTrace();
				mConnection = null;
			}
		}

		try {
			if (mConnection == null) {
				setLog("usb connection is null");
				// With no connection even after the retry, reopen() runs again so the next call
				// gets a refreshed device.
				reopen();
				return null;
			} else {
				mConnection.claimInterface(usbInter, true);

				// Write data
				ret = mConnection.bulkTransfer(mIn, cmd, cmd.length, 3000);

				setLog("send["+ StringUtil.toHexString(cmd) + "] >>> out["
						+ ret + "]");

				in_endpoint_readBuff = new byte[5 * 1024];
				ret = mConnection.bulkTransfer(mOut, in_endpoint_readBuff,
						in_endpoint_readBuff.length, time);
				setLog("receive ret[" + ret + "]");

				if (ret <= 0) {
					setLog("usb no receive");
				} else {
					byte[] in_recData = Arrays.copyOfRange(
							in_endpoint_readBuff, 0, ret);

					int start = 0;
					// Logs the reply in 512-byte slices, so 1100 bytes are logged as 512, 512 and
					// 76.
					while (ret - start > 512) {
						int end = start + 512;
						setLog("usb receive["
								+ StringUtil.toHexString(Arrays
										.copyOfRange(in_recData, start, end))
								+ "]");
						start = end;
					}

					setLog("usb receive["
							+ StringUtil.toHexString(Arrays.copyOfRange(
									in_recData, start, ret)) + "]");

					// A reply shorter than the 10 bytes of the shortest frame (preamble, length,
					// command, status, sum) is no reply; callers read up to byte 9.
					if (ckeckFlag && ret < 10) {
						in_recData = null;
					} else if (ckeckFlag) {
						for (int i = 0; i < preamble_bytes.length; i++) {
							if (in_recData[i] != preamble_bytes[i]) {
								setLog("sendCommandUSB receive head wrong");
								in_recData = null;
								break;
							}
						}
					}

					retBuffer = in_recData;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mConnection != null) {
				try {
					mConnection.close();
				} catch (Exception e3) {
					e3.printStackTrace();
				}
			}
		}
		return retBuffer;
	}

	/**
	 * Holds serialLock for the whole exchange. It clears receiveData and receiveComplete before
	 * writing, so an earlier frame cannot be taken as this answer. After a 10 ms or 120 ms pause
	 * it polls every 1 ms until ReadThread signals or timeout ms pass. Returns null on timeout.
	 */
	private byte[] sendCommandSerial(byte[] cmd, boolean ckeckFlag, int timeout) {

		serialLock.lock();

		try {
			if (mOutputStream != null) {
				receiveData = null;

				receiveComplete = false;

				mOutputStream.write(cmd);
				setLog("send[" + StringUtil.toHexString(cmd) + "]");
			}
		} catch (Exception e2) {
			try {
				e2.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			if (switchUpdateSuccess) {
				Thread.sleep(120);
			} else {
				Thread.sleep(10);
			}
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		try {

			long preTime = System.currentTimeMillis();
			// The timeout counts from after the initial pause. With 1800 the call gives up about
			// 1.81 s after writing.
			while (!receiveComplete) {
				long curTime = System.currentTimeMillis() - preTime;
				if (curTime >= timeout) {
					break;
				}

				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}

			if (!receiveComplete) {
				receiveData = null;
			} else {
				if (ckeckFlag) {
					for (int i = 0; i < preamble_bytes.length; i++) {
						if (receiveData[i] != preamble_bytes[i]) {
							setLog("sendCommandSerial receive head wrong");
							receiveData = null;
							break;
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Released in finally, so a failed exchange does not block the next sender.
			serialLock.unlock();
		}

		return receiveData;

	}

	/**
	 * Every message is prefixed with the class's simple name.
	 */
	private void setLog(String message) {
		TLog.d(this.getClass().getSimpleName() + ":" + message);
	}

	/**
	 * Appends incoming bytes until a whole frame is present. The frame length is 7 + len: 4
	 * preamble bytes, 2 length bytes (little-endian at offsets 4 and 5), len payload bytes, and 1
	 * sum byte. For example, len 3 needs 10 bytes. Bytes past that frame are dropped along with
	 * the buffer. Bytes ahead of the preamble are dropped, so a stray byte does not hide later
	 * frames.
	 */
	private class ReadThread extends Thread {
		@Override
		public void run() {
			super.run();

			byte[] data = null;

			while (!isInterrupted()) {
				try {
					if (mInputStream == null) {
						// While the stream is null, the loop continues straight away and skips the
						// 10 ms sleep below.
						continue;
					}
					if ((mInputStream.available()) > 0) {
						byte[] read = new byte[64];
						int ret = mInputStream.read(read);
						if (ret > 0) {
							byte[] read_buff = Arrays.copyOfRange(read, 0, ret);
							data = addBytes(data, read_buff);
							while (data != null && data.length >= 4 && !(data[0] == preamble_bytes[0]
									&& data[1] == preamble_bytes[1] && data[2] == preamble_bytes[2]
									&& data[3] == preamble_bytes[3])) {
								data = Arrays.copyOfRange(data, 1, data.length);
							}

							if (data != null && data.length > 5 && data[0] == preamble_bytes[0]
									&& data[1] == preamble_bytes[1]
									&& data[2] == preamble_bytes[2]
									&& data[3] == preamble_bytes[3]) {
								// The length is read high byte first from offsets 5 and 4. Bytes
								// 03 00 give hex 0003, so len is 3.
								int len = Integer.valueOf(StringUtil
										.toHexString(new byte[] { data[5],
												data[4] }), 16);
								if (data.length - 7 >= len) {
									// Copies 4 + len + 3 bytes, the same 7 + len as the check
									// above. Any extra bytes are discarded with data.
									receiveData = Arrays.copyOfRange(data, 0,
											preamble_bytes.length + len + 3);
									data = null;
									String str = StringUtil
											.toHexString(receiveData);
									setLog("receiveData["
											+ str
											+ "], length["
											+ receiveData.length + "]");
									// Set after receiveData is assigned, which is the order in
									// which sendCommandSerial reads the two fields.
									receiveComplete = true;
									data = null;
								}
							}

						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// Sleep clears the interrupt status when it throws, so it is set again here to
					// end the loop.
					this.interrupt();
				}
			}
		}
	}

	/**
	 * A null side returns the other array itself without copying it, and two nulls give null.
	 */
	private byte[] addBytes(byte[] orgArray, byte[] newArray) {
		if (orgArray == null) {
			if (newArray == null) {
				return null;
			}
			return newArray;

		} else if (newArray == null) {
			return orgArray;
		}
		byte[] retArray = new byte[orgArray.length + newArray.length];
		System.arraycopy(orgArray, 0, retArray, 0, orgArray.length);
		System.arraycopy(newArray, 0, retArray, orgArray.length,
				newArray.length);
		return retArray;
	}

	/**
	 * Runs the whole update on the calling thread and blocks for many seconds because of the
	 * sleeps in sendUpdate. A missing file, a failed update or an exception all report false. The
	 * callback, if given, runs in finally with the result.
	 */
	public void moduleUpdate(String filePath, IUpdateCallBack iUpdateCallBack) {
		usbUpdateSuccess = false;
		updateUsbDevice = null;

		try {

			File file = new File(filePath);

			if (!file.exists()) {
				setLog("not found update file");
			} else {

				if (sendUpdate(filePath)) {
					setLog("update success");
					usbUpdateSuccess = true;

					// After a successful update, reopen() waits 2 s and points usbReader at the
					// device with the second id pair.
					reopen();
				} else {
					setLog("update failed");
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (iUpdateCallBack != null) {
				iUpdateCallBack.updateComplete(usbUpdateSuccess);
			}
		}
	}

	/**
	 * Rescans USB devices for the second id pair only and stores a match in usbReader, requesting
	 * permission if it is missing. If nothing matches, usbReader keeps its old value. It also
	 * replaces mUsbManager.
	 */
	private void reopen() {
		sleepThread(2000);

		// After starting the test program, we must have USB permission to have
		// access to USB
		PendingIntent mPermissionIntent = null;

		if(Build.VERSION.SDK_INT > 30){
			mPermissionIntent = PendingIntent
					.getBroadcast(
							mContext,
							0,
							new Intent(
									"com.android.example.USB_PERMISSION"),PendingIntent.FLAG_IMMUTABLE);
		}else {
			mPermissionIntent = PendingIntent
					.getBroadcast(
							mContext,
							0,
							new Intent(
									"com.android.example.USB_PERMISSION"),0);
		}

		// Get the USB manager
		mUsbManager = (UsbManager) mContext
				.getSystemService(Context.USB_SERVICE);

		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();

		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

		while (deviceIterator.hasNext()) {
			UsbDevice device = deviceIterator.next();

			int pid = device.getProductId();
			int vid = device.getVendorId();

			setLog("reopen() >>> usb device pid:" + pid + "/vid:" + vid);

			if (!(pid == 22352 && vid == 1155)) {
				continue;
			}
			usbReader = device;

			setLog("reopen get usbReader complete");

			if (mUsbManager.hasPermission(device)) {
				break;
			}
			mUsbManager
					.requestPermission(device,
							mPermissionIntent);
		}
	}

	/**
	 * Stores the device with the given ids in updateUsbDevice. It returns true once the device is
	 * found, even if permission was only requested. It also replaces mUsbManager, which normal
	 * commands use as well.
	 */
	private boolean connectUsb(int pID, int vID) {
		setLog("update-connectUSB");

		boolean isFind = false;

		// After starting the test program, we must have USB permission to have
		// access to USB
		PendingIntent mPermissionIntent = null;

		if(Build.VERSION.SDK_INT > 30){
			mPermissionIntent = PendingIntent
					.getBroadcast(
							mContext,
							0,
							new Intent(
									"com.android.example.USB_PERMISSION"),PendingIntent.FLAG_IMMUTABLE);
		}else {
			mPermissionIntent = PendingIntent
					.getBroadcast(
							mContext,
							0,
							new Intent(
									"com.android.example.USB_PERMISSION"),0);
		}

		// Get the USB manager
		mUsbManager = (UsbManager) mContext
				.getSystemService(Context.USB_SERVICE);

		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();

		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

		while (deviceIterator.hasNext()) {
			UsbDevice device = deviceIterator.next();
			int pid = device.getProductId();
			int vid = device.getVendorId();

			if (pid == pID && vid == vID) {
				setLog("use pid:" + pid + ";vid:" + vid);

				updateUsbDevice = device;

				if (mUsbManager.hasPermission(device)) {
					isFind = true;
					break;
				}
				mUsbManager.requestPermission(device,
						mPermissionIntent);

				isFind = true;
			}
		}
		return isFind;
	}

	/**
	 * Sends the REQUEST header, waits 3 s and pushes the file. Each failure leads to up to 5
	 * retries, each made of a 3 s wait, a CHECK header, another 3 s wait and a full resend. A run
	 * that never succeeds therefore sends the file 6 times. The results of requestOrCheck are
	 * ignored.
	 */
	private boolean sendUpdate(String filePath) {
		byte[] updateCMD = decodeProjectBin(filePath);
		requestOrCheck(REQUEST, updateCMD);
		sleepThread(3000);

		usbUpdateSuccess = sendUpdatePackage(filePath);
		int index = 0;
		while (index < 5 && !usbUpdateSuccess) {
			sleepThread(3000);
			requestOrCheck(CHECK, updateCMD);
			index++;
			sleepThread(3000);
			usbUpdateSuccess = sendUpdatePackage(filePath);
		}

		return usbUpdateSuccess;

	}

	/**
	 * Splits the file into 7000-byte chunks: every chunk but the last goes as DOWNLOAD_1, and the
	 * last goes as DOWNLOAD_FINISH, so only the last reply decides the result. A 15000-byte file
	 * sends 0-7000 and 7000-14000, then 14000-15000 as the finish chunk. A file of 7000 bytes or
	 * less goes whole as the finish chunk. Returns false if the device is not found or the file is
	 * unreadable.
	 */
	private boolean sendUpdatePackage(String filePath) {
		boolean result = false;
		if (connectUsb(UPDATE_PID, UPDATE_VID)) {
			try {

				byte[] project_bin_all = ToolUtil.getBytesFromFile(filePath);

				int project_bin_all_length = project_bin_all.length;

				setLog("project_bin_all length[" + project_bin_all_length + "]");

				int pkg = 7000;

				if (project_bin_all_length <= pkg) {
					byte[] project_bin = Arrays.copyOfRange(project_bin_all, 0,
							project_bin_all_length);
					result = requestUpdateCommand(project_bin, DOWNLOAD_FINISH);

				} else {

					int i = 0;

					for (i = 0; project_bin_all_length - i > pkg; i = i + pkg) {
						int count1 = i;
						int count2 = i + pkg;
						setLog("count1[" + count1 + "] count2[" + count2 + "]");

						byte[] project_bin = Arrays.copyOfRange(
								project_bin_all, count1, count2);

						result = requestUpdateCommand(project_bin, DOWNLOAD_1);
					}


					int count1 = i;
					int count2 = project_bin_all_length;

					setLog("count1[" + count1 + "] count2[" + count2 + "]");

					byte[] project_bin = Arrays.copyOfRange(project_bin_all,
							count1, count2);

					result = requestUpdateCommand(project_bin,	DOWNLOAD_FINISH);

					// If the final reply is not a success, the code waits 6 s and accepts any
					// version other than "" (no reply) or "0.0" as proof that the update took.
					if(!result){
						sleepThread(6000);
						String tempVersion = getVersion();
						setLog("tempVersion["+tempVersion+"]");
						if(tempVersion != null && !tempVersion.isEmpty() && !"0.0".equals(tempVersion)){
							result = true;
						}
					}

				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return result;
	}

	/**
	 * Prepends a fixed field to the 6-byte header from decodeProjectBin and appends an XOR byte
	 * computed over those two parts. It then puts the same bytes as update_preamble_bytes in front
	 * and sends the result in the given mode. Returns false when the update device is not found.
	 */
	private boolean requestOrCheck(int num, byte[] updateCMD) {
		boolean result = false;

		if (connectUsb(UPDATE_PID, UPDATE_VID)) {
			String tmpCmdStr = "00078020" + StringUtil.toHexString(updateCMD);
			byte[] cmdBuff = StringUtil.toBytes(tmpCmdStr);

			int checkSum = ToolUtil.getXor(cmdBuff);

			String checkSumStr = StringUtil.toHexString(new byte[] { (byte) checkSum });

			String cmdStr = tmpCmdStr + checkSumStr;

			byte[] prefixBuff = StringUtil.toBytes("AAAAAA9669");
			cmdBuff = StringUtil.toBytes(cmdStr);
			result = requestUpdateCommand(ToolUtil.addBytes(prefixBuff,
					cmdBuff), num);
		}
		return result;
	}

	/**
	 * Makes one write and one read on a new connection to updateUsbDevice, with a 5 s timeout
	 * each, then closes the connection and keeps the raw reply in readData. For CHECK and
	 * DOWNLOAD_FINISH the reply must be longer than 10 bytes before byte 9 is judged; a shorter
	 * reply returns false.
	 */
	private boolean requestUpdateCommand(byte[] cmd, final int num) {

		if (updateUsbDevice != null) {
			UsbInterface usbInter = updateUsbDevice.getInterface(0);
			UsbEndpoint mOut = usbInter.getEndpoint(0);
			UsbEndpoint mIn = usbInter.getEndpoint(1);

			UsbDeviceConnection mConnection = null;

			try {
				// open dev
				mConnection = mUsbManager.openDevice(updateUsbDevice);
				if (mConnection == null) {
					return false;
				}

			} catch (Exception e1) {
				e1.printStackTrace();
				return false;
			}

			mConnection.claimInterface(usbInter, true);

			// writedata
			int ret = mConnection.bulkTransfer(mIn, cmd, cmd.length, 5000);

			setLog("send[" + StringUtil.toHexString(cmd) + "] >>> out[" + ret
					+ "]");

			byte[] in_readBuff = new byte[5 * 1024];
			ret = mConnection
					.bulkTransfer(mOut, in_readBuff, in_readBuff.length, 5000);
			setLog("receive ret[" + ret + "]");

			mConnection.close();

			readData = null;

			// A transfer that returns -1 leaves readData null.
			if (ret != -1) {
				readData = Arrays.copyOfRange(in_readBuff, 0, ret);
				setLog("usb receive[" + StringUtil.toHexString(readData) + "]");
			}

			if (num == REQUEST) {
				return true;
			} else if (num == CHECK) {
				if (readData != null && readData.length > 10) {
					if (ret != -1 && readData[9] == 0x01) {
						return true;
					} else {
						return false;
					}
				}
			}

			else if (num == DOWNLOAD_FINISH) {
				if (readData != null && readData.length > 10) {
					if (ret != -1 && readData[9] == 0x00) {
						return true;
					} else {
						return false;
					}
				}
			}

		}

		return false;

	}

	/**
	 * Treats 61444, a serial port that is already open, as usable. Returns true if one version
	 * request gives a non-empty string; the loop runs once.
	 */
	public boolean checkModule() {
		boolean res = false;
		int ret = open();
		if (ret == 0 || ret == 61444) {
			for(int i = 0; i < 1; i++){
				String version = getVersion();
				if (version != null && !version.isEmpty()){
					res = true;
					break;
				}
			}
		}
		return res;
	}

	/**
	 * Filled by decodeProjectBin. sendUpdatePackage reads the file again instead of using it.
	 */
	byte[] project_bin = null;

	/**
	 * Lookup table for getCRC, indexed by a value masked to 0..255.
	 */
	private long[] crc_16tab = { 0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5,
			0x60c6, 0x70e7, 0x8108, 0x9129, 0xa14a, 0xb16b, 0xc18c, 0xd1ad,
			0xe1ce, 0xf1ef, 0x1231, 0x0210, 0x3273, 0x2252, 0x52b5, 0x4294,
			0x72f7, 0x62d6, 0x9339, 0x8318, 0xb37b, 0xa35a, 0xd3bd, 0xc39c,
			0xf3ff, 0xe3de, 0x2462, 0x3443, 0x0420, 0x1401, 0x64e6, 0x74c7,
			0x44a4, 0x5485, 0xa56a, 0xb54b, 0x8528, 0x9509, 0xe5ee, 0xf5cf,
			0xc5ac, 0xd58d, 0x3653, 0x2672, 0x1611, 0x0630, 0x76d7, 0x66f6,
			0x5695, 0x46b4, 0xb75b, 0xa77a, 0x9719, 0x8738, 0xf7df, 0xe7fe,
			0xd79d, 0xc7bc, 0x48c4, 0x58e5, 0x6886, 0x78a7, 0x0840, 0x1861,
			0x2802, 0x3823, 0xc9cc, 0xd9ed, 0xe98e, 0xf9af, 0x8948, 0x9969,
			0xa90a, 0xb92b, 0x5af5, 0x4ad4, 0x7ab7, 0x6a96, 0x1a71, 0x0a50,
			0x3a33, 0x2a12, 0xdbfd, 0xcbdc, 0xfbbf, 0xeb9e, 0x9b79, 0x8b58,
			0xbb3b, 0xab1a, 0x6ca6, 0x7c87, 0x4ce4, 0x5cc5, 0x2c22, 0x3c03,
			0x0c60, 0x1c41, 0xedae, 0xfd8f, 0xcdec, 0xddcd, 0xad2a, 0xbd0b,
			0x8d68, 0x9d49, 0x7e97, 0x6eb6, 0x5ed5, 0x4ef4, 0x3e13, 0x2e32,
			0x1e51, 0x0e70, 0xff9f, 0xefbe, 0xdfdd, 0xcffc, 0xbf1b, 0xaf3a,
			0x9f59, 0x8f78, 0x9188, 0x81a9, 0xb1ca, 0xa1eb, 0xd10c, 0xc12d,
			0xf14e, 0xe16f, 0x1080, 0x00a1, 0x30c2, 0x20e3, 0x5004, 0x4025,
			0x7046, 0x6067, 0x83b9, 0x9398, 0xa3fb, 0xb3da, 0xc33d, 0xd31c,
			0xe37f, 0xf35e, 0x02b1, 0x1290, 0x22f3, 0x32d2, 0x4235, 0x5214,
			0x6277, 0x7256, 0xb5ea, 0xa5cb, 0x95a8, 0x8589, 0xf56e, 0xe54f,
			0xd52c, 0xc50d, 0x34e2, 0x24c3, 0x14a0, 0x0481, 0x7466, 0x6447,
			0x5424, 0x4405, 0xa7db, 0xb7fa, 0x8799, 0x97b8, 0xe75f, 0xf77e,
			0xc71d, 0xd73c, 0x26d3, 0x36f2, 0x0691, 0x16b0, 0x6657, 0x7676,
			0x4615, 0x5634, 0xd94c, 0xc96d, 0xf90e, 0xe92f, 0x99c8, 0x89e9,
			0xb98a, 0xa9ab, 0x5844, 0x4865, 0x7806, 0x6827, 0x18c0, 0x08e1,
			0x3882, 0x28a3, 0xcb7d, 0xdb5c, 0xeb3f, 0xfb1e, 0x8bf9, 0x9bd8,
			0xabbb, 0xbb9a, 0x4a75, 0x5a54, 0x6a37, 0x7a16, 0x0af1, 0x1ad0,
			0x2ab3, 0x3a92, 0xfd2e, 0xed0f, 0xdd6c, 0xcd4d, 0xbdaa, 0xad8b,
			0x9de8, 0x8dc9, 0x7c26, 0x6c07, 0x5c64, 0x4c45, 0x3ca2, 0x2c83,
			0x1ce0, 0x0cc1, 0xef1f, 0xff3e, 0xcf5d, 0xdf7c, 0xaf9b, 0xbfba,
			0x8fd9, 0x9ff8, 0x6e17, 0x7e36, 0x4e55, 0x5e74, 0x2e93, 0x3eb2,
			0x0ed1, 0x1ef0 };


}
