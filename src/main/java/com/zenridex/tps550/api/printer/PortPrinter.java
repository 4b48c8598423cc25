/*
 * Connects to a USB printer through the Print library. connectUSB() registers a broadcast receiver
 * once, then scans attached devices for one vendor and product ID. It opens the port at once if
 * permission is held; otherwise it requests permission, and the receiver opens the port when the
 * grant arrives. The receiver also closes the port when a printer-class device detaches, and
 * reconnects on attach after an earlier connection. sendCommandUSB writes bytes, optionally reads
 * a reply, and power-cycles the printer when that reply is empty.
 */
package com.zenridex.tps550.api.printer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.zenridex.tps550.api.fingerprint.FingerPrint;
import com.zenridex.tps550.api.util.StringUtil;
import com.zenridex.tps550.api.util.SystemUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import print.Print;

public class PortPrinter {
	/**
	 * Set by the first connectUSB() only; contexts passed later are ignored.
	 */
	Context mContext;
	private UsbDevice usbReaderPrintTest = null;
	private UsbManager mUsbManagerPrintTest = null;
	/**
	 * Set to true in both open paths and never reset here, so every later attach event triggers a
	 * reconnect.
	 */
	boolean hasConnect = false;
	boolean hasRegBroadcast = false;

	private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				Log.d("long", "mUsbReceiver action[" + action + "]");
				// The grant result arrives in this broadcast after requestPermission in
				// connectUSB().
				if ("com.android.example.USB_PERMISSION".equals(action)) {
					synchronized (this) {
						usbReaderPrintTest = (UsbDevice) intent
								.getParcelableExtra(UsbManager.EXTRA_DEVICE);
						if (intent.getBooleanExtra(
								UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
							int ret;
							ret = Print.PortOpen(mContext,
									usbReaderPrintTest);
							if (ret == 0) {
								Log.d("long", "connect success 2");
								hasConnect = true;
							} else {
								Log.d("long", "connect fail 2");
							}
						}
					}
				} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
					usbReaderPrintTest = (UsbDevice) intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (usbReaderPrintTest != null) {
						for (int i = 0; i < usbReaderPrintTest
								.getInterfaceCount(); i++) {
							// interface class 7 is the USB printer class
							if (usbReaderPrintTest.getInterface(i)
									.getInterfaceClass() == 7) {
								int closeResult = Print.PortClose();
								Log.d("long", "mUsbReceiver detach closeResult["
										+ closeResult + "]");
							}
						}
					}
				} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
					// Reconnects only if a connection was made before.
					if (hasConnect) {
						Log.d("long", "mUsbReceiver attach connectUSB again");
						connectUSB(mContext);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private ExecutorService executorService = Executors
			.newSingleThreadExecutor();
	
	public void connectUSB(Context context) {
		try {
			// Cleared so a failed scan leaves no stale device or manager.
			usbReaderPrintTest = null;
			mUsbManagerPrintTest = null;
			if(mContext==null) {
				mContext = context;
			}
			if(!hasRegBroadcast) {
				regBroadcast();
			}
			PendingIntent mPermissionIntent;
			// Newer Android versions need a mutability flag on PendingIntents; FLAG_MUTABLE lets the
			// system add the device and the user's answer that the receiver reads.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
				mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(
						"com.android.example.USB_PERMISSION").setPackage(mContext.getPackageName()), PendingIntent.FLAG_MUTABLE);
			} else {
				mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(
						"com.android.example.USB_PERMISSION"), 0);
			}
			mUsbManagerPrintTest = (UsbManager) mContext
					.getSystemService(Context.USB_SERVICE);
			HashMap<String, UsbDevice> hashMap = mUsbManagerPrintTest
					.getDeviceList();
			Iterator<UsbDevice> iterator = hashMap.values().iterator();
			while (iterator.hasNext()) {
				UsbDevice usbDevice = iterator.next();
				int iPid = usbDevice.getProductId();
				int iVid = usbDevice.getVendorId();
				// Only a device with this exact product and vendor ID pair is used.
				if (iPid == 0x028D && iVid == 0x28e9) {
					usbReaderPrintTest = usbDevice;
					// With permission already held, the port opens and the method returns at the
					// first match; hasConnect becomes true even if PortOpen returns non-zero.
					if (mUsbManagerPrintTest.hasPermission(usbDevice)) {
						int ret;
						ret = Print.PortOpen(mContext, usbReaderPrintTest);
						Log.d("long", "PortOpen ret=" + ret);
						hasConnect = true;
						return;
					}
					// The scan does not return here; the permission answer later reaches the
					// receiver, which opens the port.
					mUsbManagerPrintTest.requestPermission(usbDevice,
							mPermissionIntent);
				}
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void disconnectUSB() {
		if(mContext!=null) {
			// Unregisters only if this instance registered, so repeated calls do not fail on an
			// unknown receiver.
			if(mUsbReceiver!=null && hasRegBroadcast) {
				mContext.unregisterReceiver(mUsbReceiver);
				hasRegBroadcast=false;
			}
			try {
				// Runs only after some connectUSB() set mContext.
				Print.PortClose();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public byte[] sendCommandUSB(final byte[] cmd, final int mRead) {
		// Defaults to reading a reply and resetting on an empty one.
		return sendCommandUSB(cmd, mRead, true);
	}

	public byte[] sendCommandUSB(final byte[] cmd, final int mRead, boolean needReset) {
		String response = null;
		byte[] receive = null;
		try {
			// Only commands shorter than 64 bytes are logged, which keeps large print data out of
			// the log.
			if (cmd!=null && cmd.length<64) {
				Log.d("long", "send[" + StringUtil.toHexString(cmd) + "]");
			}
			Print.WriteData(cmd);
			Log.d("long", "write complere -------------");
			// When false, no reply is read and the method returns null.
			if (needReset){
				receive = Print.ReadData(mRead);
				response = StringUtil.toHexString(receive);
				Log.d("long", "after ReadData timeout [" + mRead + "] needReset["+needReset+"] receive[" + response + "]");
				// An empty reply triggers a power cycle: off, 1 s, on, then 3 s before returning
				// the empty reply.
				if ("".equals(response)) {
					Log.d("long", "reset");
					SystemUtil.getProperty("ro.internal.model", "");
					FingerPrint.printerPower(0);
					Thread.sleep(1000);
					FingerPrint.printerPower(1);
					Thread.sleep(3000);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return receive;
	}

	private void regBroadcast() {
		IntentFilter mIntentFilter = new IntentFilter(
				"com.android.example.USB_PERMISSION");
		mIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		mIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		mContext.registerReceiver(mUsbReceiver, mIntentFilter);
		hasRegBroadcast=true;
	}

	public void printImage(Bitmap bitmap) {
		try {
			// The counter only grows when PrintBitmap returns 0 or more; it is stored as a decimal
			// string, so "41" becomes "42", and exceptions are swallowed.
			if (Print.PrintBitmap(bitmap, 0, 0) >= 0) {
				String printCount = SystemUtil.getProperty("persist.print.count", "0");
				SystemUtil.setProperty("persist.print.count", "" + (Long.valueOf(printCount) + 1));
			}
		} catch (Exception e) {
		}
		// The bitmap is recycled whether printing worked or not, so callers must not reuse it
		// after this call.
		bitmap.recycle();
		bitmap.recycle();
	}

}
