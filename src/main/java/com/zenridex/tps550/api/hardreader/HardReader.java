/*
 * Drives a serial-attached reader. open() powers the module and, on some models, starts scanning.
 * It then opens the serial port and starts a background thread that polls it every 200 ms.
 * Received bytes go into a shared 4096-byte buffer with its own lock. Callers drain that buffer
 * with get(), unless a listener is set, in which case the thread drains it and passes each chunk
 * on. An optional Handler gets message 1 after each read. close() undoes open() in reverse order:
 * thread, streams, port, scan, then power.
 */
package com.zenridex.tps550.api.hardreader;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.common.service.power.PowerControl;
import com.zenridex.tps550.api.ZenridexException;
import com.zenridex.tps550.api.serial.Serial;
import com.zenridex.tps550.api.util.AssetProperty;
import com.zenridex.tps550.api.util.SystemUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class HardReader {

	private final static String Tag = "HardReader";
    /**
     * Non-null exactly while the port is open; isOpen() reports this, and open() reuses an
     * existing port.
     */
    private Serial mSerial;
    /**
     * The three native calls take 1 for on and 0 for off, and callers treat a return of 0 as
     * success.
     */
    private static native int hardreader_power(int state);
    private static native int hardreader_power_C20(int state);
    private static native int hardreader_scan(int state);
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Volatile because close() and the reader thread both read and clear it; the value marks which
	 * thread is the current one.
	 */
	private volatile ReadThread readThread;
	private AssetProperty config;
	/**
	 * Only the Context constructor sets this, and powerOn()/powerOff() need it on the model that
	 * switches power through it.
	 */
	private PowerControl mPowerControl;
	/**
	 * Only the Handler constructor sets this; otherwise no messages are sent.
	 */
	private Handler handler;

	private HardReaderListener mHardReaderListener;

	public HardReader() {

	}

	public HardReader(Context context) {
		mPowerControl = new PowerControl(context);
	}

	public HardReader(Handler handler) {
		this.handler=handler;
	}
	
	public void setHardReaderListener(HardReaderListener hardReaderListener){
		mHardReaderListener = hardReaderListener;
	}

	static {
		// The native methods above cannot run until this library is loaded, so it is loaded once
		// with the class.
		System.loadLibrary("hardreader");
	}

	/** Opens the extension device
     * @param baudRate
     * @throws SecurityException
     * @throws IOException
	 * @throws ZenridexException
     */
    public void open(int baudRate) throws SecurityException, IOException, ZenridexException{
		// Always 0 here, so the first reader serial path is used.
		int ttyPort = 0;
		// Power must be on before the port opens; a failed power-on aborts open() before any port
		// or thread exists.
		if(SystemUtil.getInternalModel().equals("M1G") || SystemUtil.getInternalModel().equals("C20") || SystemUtil.getInternalModel().equals("P8") || SystemUtil.getInternalModel().equals("TPS900")){
			if(!powerOn()){
				Log.d(Tag, "powerOn fail!");
				throw new ZenridexException();
			}
			if(SystemUtil.getInternalModel().equals("P8")){
				SystemClock.sleep(1000);
			}
		}
		if(SystemUtil.getInternalModel().equals("TPS900") || SystemUtil.getInternalModel().equals("M1G")){
			if(!startScan()){
				Log.d(Tag, "startScan fail!");
				throw new ZenridexException();
			}
		}
		String ttyPortPath = SystemUtil.getHardReaderSerialMsg(ttyPort);
    	// A second open() keeps the existing port, so a different baudRate is ignored until
    	// close().
    	if(mSerial==null){
            mSerial=new Serial(ttyPortPath, baudRate, 0);
    		inputStream = mSerial.getInputStream();
    		outputStream = mSerial.getOutputStream();
    		Log.d(Tag, "Open serial port OK!");
    	}
        // Prevents a second reader thread when open() is called twice.
        if(readThread == null) {
			readThread = new ReadThread();
			readThread.start();
		}
    }
    /** close the device
	 * @throws ZenridexException
     */
    public void close() throws ZenridexException {
		// The thread is cleared before the streams close, so when its pending read fails, its
		// finally block sees it is no longer current and does not call close() again.
		if(readThread != null) {
			readThread.interrupt();
			readThread = null;
		}
    	if(inputStream != null) { 
    		try {
				inputStream.close();
			} catch (IOException e) {
				Log.d(Tag, "inputStream close failed!");
				e.printStackTrace();
			}
    		inputStream = null;
    	}
    	if(outputStream != null) { 
    		try {
				outputStream.close();
			} catch (IOException e) {
				Log.d(Tag, "outputStream close failed!");
				e.printStackTrace();
			}
    		outputStream = null;
    	}
    	if(mSerial != null) {
			mSerial.close();
        	mSerial = null;
		}
		// Scanning is stopped before power is cut, the reverse of open().
		if(SystemUtil.getInternalModel().equals("TPS900") || SystemUtil.getInternalModel().equals("M1G")){
			if(!stopScan()){
				Log.d(Tag, "startScan fail!");
				throw new ZenridexException();
			}
		}
		if(SystemUtil.getInternalModel().equals("M1G") || SystemUtil.getInternalModel().equals("C20") || SystemUtil.getInternalModel().equals("P8") || SystemUtil.getInternalModel().equals("TPS900")){
			if(!powerOff()){
				Log.d(Tag, "powerOff fail!");
				throw new ZenridexException();
			}
		}
		Log.d(Tag, "close serial port OK!");
    }
	/**
	 * Kept in write mode between calls: its position marks the end of unread bytes. At most 4096
	 * bytes are held; the reader thread drops anything beyond that.
	 */
	private ByteBuffer rcvBuffer = ByteBuffer.allocate(4096);
	public int get(byte[] data) {
        synchronized (rcvBuffer) {
            ((Buffer) rcvBuffer).flip();
            int ret=0;
            if(rcvBuffer.hasRemaining()){
            	// Copies the smaller of buffered and requested counts; for example, with 10 bytes
            	// buffered and data.length 4, it returns 4 and compact() leaves 6 at the front.
            	ret= rcvBuffer.remaining() < data.length ? rcvBuffer.remaining() : data.length;
            	rcvBuffer.get(data, 0, ret);
            }
            rcvBuffer.compact();
            return ret;
        }
    }

    
    /**
     * The power path is chosen per model: one model has its own native call, one uses
     * PowerControl, and all others use hardreader_power.
     */
    public boolean powerOn() {
    	Log.d(Tag, "start powerOn");
		if(SystemUtil.getInternalModel().equals("C20")){
			return hardreader_power_C20(1) == 0;
		} else if(SystemUtil.getInternalModel().equals("P8")) {
			return mPowerControl.usbPower(1, 1) == 0;
		} else {
			return hardreader_power(1) == 0;
		}
    }
	
    public boolean powerOff() {
    	Log.d(Tag, "powerOff");
		if(SystemUtil.getInternalModel().equals("C20")){
			return hardreader_power_C20(0) == 0;
		}else if("P8".equals(SystemUtil.getInternalModel())){
			return mPowerControl.usbPower(1, 0) == 0;
		}else{
			return hardreader_power(0) == 0;
		}
    }

	public boolean startScan() {
		Log.d(Tag, "start startScan");
		return hardreader_scan(1) == 0;
	}

	public boolean stopScan() {
		Log.d(Tag, "stopScan");
		return hardreader_scan(0) == 0;
	}
    
    public boolean isOpen() {
    	return mSerial != null;
    }
	
	private class ReadThread extends Thread {

		@Override
		public synchronized void run() {
			int size;
			byte[] buffer = new byte[1024];
			Log.d(Tag, "Read thread start!");
			super.run();
			try {
				while(true) {
					// On interrupt, a set listener gets null as an end-of-data signal before the
					// loop exits.
					if(isInterrupted()) {
						if(mHardReaderListener!=null){
							mHardReaderListener.discoveryData(null);
							if(readThread == this){
								readThread=null;
							}
						}
						break;
					}
					// SystemClock.sleep does not throw on interrupt, so an interrupt is seen only
					// at the top of the next pass, up to 200 ms later.
					SystemClock.sleep(200);
					// Reads only when bytes are waiting, at most 1024 per pass.
					if((size=inputStream.available())>0) {
						Log.d(Tag, "====Read thread exit====");
						if(size > 0) {
							size=inputStream.read(buffer);
							if(size > 0) {
								synchronized (rcvBuffer) {
									if(rcvBuffer.hasRemaining()){
										Log.d(Tag, "Read thread hasRemaining!");
										// Only what fits is stored; for example, with 100 bytes
										// free and 300 read, 100 are kept and 200 are lost.
										int rcvSize=rcvBuffer.remaining()<size?rcvBuffer.remaining():size;
										rcvBuffer.put(buffer, 0, rcvSize);
									}
								}
								if(mHardReaderListener!=null){
									// With a listener set, the bytes are drained from the buffer
									// at once, so get() callers see nothing.
									byte[] tmpBuffer = new byte[1024];
									// Drains up to 1024 bytes, which may include bytes buffered
									// earlier and not yet taken by get().
									int tmpSize = get(tmpBuffer);
									if(tmpSize!=0){
										mHardReaderListener.discoveryData(Arrays.copyOf(tmpBuffer, tmpSize));
									}
								}
								if(handler != null){
									// The message carries no bytes; without a listener they stay
									// in rcvBuffer for get().
									handler.sendEmptyMessage(1);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				Log.d(Tag, "Read thread end for IOException!");
				e.printStackTrace();
			} finally {
				try {
					// Any exception ends the loop and closes the port, scan and power, just as an
					// explicit close() does. After close(), or once a later open() has started a
					// new thread, this thread is no longer the current one and leaves them alone.
					if(readThread == this){
						close();
					}
				} catch (ZenridexException e) {
					e.printStackTrace();
				}
			}
			Log.d(Tag, "Read thread end!");
		}
	}

}
