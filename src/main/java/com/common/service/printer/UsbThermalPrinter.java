/*
 * Forwards every printing call to one vendor USB thermal printer object, which the constructor
 * builds from the given Android Context, so all methods of a wrapper act on that one shared
 * printer. Each method passes its arguments through unchanged, and each returns the vendor's
 * result or lets its ZenridexException propagate, except EscPosCommandExe, which drops the result
 * and returns 0. The public constants give callers named values for status codes, alignment, walk
 * direction and walk unit, to pass into these calls or to compare against their results.
 */
package com.common.service.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.zenridex.tps550.api.ZenridexException;

public class UsbThermalPrinter {

	/**
	 * These hold the same values as WALK_DOTLINE and WALK_LINE in ThermalPrinter, whose
	 * printStringAndWalk notes say type 0 walks by dot lines and type 1 by text lines.
	 */
	public static final int WALK_LINE = 1;
	public static final int WALK_DOTLINE = 0;

	/**
	 * Apart from OK, each code is CODE_PRINTER_BASECODE plus an offset from 1 to 9. For example,
	 * NOPAPER is 0xf0 + 1 = 0xf1.
	 */
	public static final int CODE_PRINTER_OK = 0;
	public static final int CODE_PRINTER_NOPAPER = 0xf1;
	public static final int CODE_PRINTER_PAPER_WILL_OVER = 0xf8;
	public static final int CODE_PRINTER_CUTPAPER_ERROR = 0xf7;
	public static final int CODE_PRINTER_COVER_OPENED = 0xf2;
	public static final int CODE_PRINTER_OVER_HOT = 0xf3;
	public static final int CODE_PRINTER_OFFLINE = 0xf5;
	public static final int CODE_PRINTER_NOFOUND = 0xf6;
	public static final int CODE_PRINTER_DATA_COMMUNICATION_ERROR = 0xf9;
	public static final int CODE_PRINTER_ERR_UNKNOWN = 0xf4;
	/**
	 * This base is private, so callers compare checkStatus results only against the public codes
	 * built on it.
	 */
	private static final int CODE_PRINTER_BASECODE = 0xf0;

	/**
	 * Assigned once in the constructor and never reassigned in this class. Every method below
	 * dereferences it.
	 */
	private com.zenridex.tps550.api.printer.UsbThermalPrinter mUsbThermalPrinter;

	// align
	public static final int ALGIN_LEFT = 0;
	public static final int ALGIN_MIDDLE = 1;
	public static final int ALGIN_RIGHT = 2;

	// walk direction
	public static final int DIRECTION_FORWORD = 0;
	public static final int DIRECTION_BACK = 1;

	/**
	 * The context goes straight to the vendor constructor with no null check here.
	 */
	public UsbThermalPrinter(Context context) {
		mUsbThermalPrinter = new com.zenridex.tps550.api.printer.UsbThermalPrinter(
				context);
	}

	/**
	 * The two start overloads differ only in their argument, an int mode or a String pwd. Both
	 * forward unchanged.
	 */
	public void start(int mode) throws ZenridexException {
		mUsbThermalPrinter.start(mode);
	}

	public void start(String pwd) throws ZenridexException {
		mUsbThermalPrinter.start(pwd);
	}

	public void setPrintAuthLevel(int action, String pwd)
			throws ZenridexException {
		mUsbThermalPrinter.setPrintAuthLevel(action, pwd);
	}

	public void reset() throws ZenridexException {
		mUsbThermalPrinter.reset();
	}

	public void walkPaper(int step) throws ZenridexException {
		mUsbThermalPrinter.walkPaper(step);
	}

	public void stop() {
		mUsbThermalPrinter.stop();
	}

	public int checkStatus() throws ZenridexException {
		return mUsbThermalPrinter.checkStatus();
	}

	public void enlargeFontSize(int widthMulti, int heightMulti)
			throws ZenridexException {
		mUsbThermalPrinter.enlargeFontSize(widthMulti, heightMulti);
	}

	public void setFontSize(int iMode) throws ZenridexException {
		mUsbThermalPrinter.setFontSize(iMode);
	}

	public void setTextSize(int textsize) throws ZenridexException {
		mUsbThermalPrinter.setTextSize(textsize);
	}

	public void setUnderline(boolean enable) throws ZenridexException {
		mUsbThermalPrinter.setUnderline(enable);
	}

	public void setMonoSpace(boolean enable) throws ZenridexException {
		mUsbThermalPrinter.setMonoSpace(enable);
	}

	public void setHighlight(boolean enable) throws ZenridexException {
		mUsbThermalPrinter.setHighlight(enable);
	}

	public void setGray(int level) throws ZenridexException {
		mUsbThermalPrinter.setGray(level);
	}

	public void setAlgin(int align) throws ZenridexException {
		mUsbThermalPrinter.setAlgin(align);
	}

	/**
	 * Callers get a deprecation warning, but the method still forwards like the others.
	 */
	@Deprecated
	public void addSringOneLine(String str) throws ZenridexException {
		mUsbThermalPrinter.addSringOneLine(str);
	}

	public void addString(String str) throws ZenridexException {
		mUsbThermalPrinter.addString(str);
	}

	/**
	 * The offset goes to the vendor together with the string, with no range check here.
	 */
	public void addStringOffset(int offset, String str)
			throws ZenridexException {
		mUsbThermalPrinter.addStringOffset(offset, str);
	}

	public void endLine() throws ZenridexException {
		mUsbThermalPrinter.endLine();
	}

	public void clearString() throws ZenridexException {
		mUsbThermalPrinter.clearString();
	}

	public void printString() throws ZenridexException {
		mUsbThermalPrinter.printString();
	}

	/**
	 * The direction values are DIRECTION_FORWORD (0) and DIRECTION_BACK (1). The type values are
	 * WALK_DOTLINE (0) and WALK_LINE (1).
	 */
	public void printStringAndWalk(int direction, int type, int step)
			throws ZenridexException {
		mUsbThermalPrinter.printStringAndWalk(direction, type, step);
	}

	public void setLineSpace(int space) throws ZenridexException {
		mUsbThermalPrinter.setLineSpace(space);
	}

	public void setLeftIndent(int space) throws ZenridexException {
		mUsbThermalPrinter.setLeftIndent(space);
	}

	/**
	 * The isBuffer flag is passed through unchanged. The printLogoRaw overload with the same flag
	 * is documented as able to write only into the buffer.
	 */
	public void printLogo(final Bitmap img, boolean isBuffer)
			throws ZenridexException {
		mUsbThermalPrinter.printLogo(img, isBuffer);
	}

	public String getVersion() throws ZenridexException {
		return mUsbThermalPrinter.getVersion();
	}

	public void searchMark(int search_distance, int walk_distance)
			throws ZenridexException {
		mUsbThermalPrinter.searchMark(search_distance, walk_distance);
	}

	public void paperCut() throws ZenridexException {
		mUsbThermalPrinter.paperCut();
	}

	public void setBold(boolean enable) throws ZenridexException {
		mUsbThermalPrinter.setBold(enable);
	}

	/**
	 * Returns the vendor's measurement unchanged. This wrapper does not define its units.
	 */
	public int measureText(String text) throws ZenridexException {
		return mUsbThermalPrinter.measureText(text);
	}

	/**
	 * Set auto break line
	 *
	 * @param enable
	 * @throws ZenridexException
	 */
	public void autoBreakSet(boolean enable) throws ZenridexException {
		mUsbThermalPrinter.autoBreakSet(enable);
	}

	/**
	 * 打印机是否启用三倍行高
	 */
	public void setThripleHeight(boolean enable) throws ZenridexException {
		mUsbThermalPrinter.setThripleHeight(enable);
	}

	/**
	 * 打印原始图片数据
	 */
	public void printLogoRaw(byte[] data, int width, int length)
			throws ZenridexException {
		// This overload omits isBuffer, so the buffering choice is left to the vendor's matching
		// overload.
		mUsbThermalPrinter.printLogoRaw(data, width, length);
	}

	/**
	 * 打印原始图片数据,可只写进缓存
	 */
	public void printLogoRaw(byte[] data, int width, int length,
			boolean isBuffer) throws ZenridexException {
		mUsbThermalPrinter.printLogoRaw(data, width, length, isBuffer);
	}

	/***
	 * 使用 Esc 指令，注意，部分设备不支持
	 *
	 * @param data
	 * @throws ZenridexException
	 */
	public byte EscPosCommandExe(byte[] data) throws ZenridexException {
		// The vendor call's result is not passed on. This method always returns 0, so the return
		// value says nothing about success, and failures show up only as a ZenridexException.
		mUsbThermalPrinter.EscPosCommandExe(data);
		return 0;
	}

	public void setAutoAdjGray(boolean iTem) throws ZenridexException {
		mUsbThermalPrinter.setAutoAdjGray(iTem);
	}

	/**
	 * Reads back the setting that setAutoAdjGray passes to the same vendor object.
	 */
	public boolean isAutoAdjGray() throws ZenridexException {
		return mUsbThermalPrinter.isAutoAdjGray();
	}

	public void setItalic(boolean iTem) throws ZenridexException {
		mUsbThermalPrinter.setItalic(iTem);
	}

	public void setAlgorithm(int algorithm) throws ZenridexException {
		mUsbThermalPrinter.setAlgorithm(algorithm);
	}

	/***
	 * 打印分列文本。
	 *
	 * @throws ZenridexException
	 */
	public void printColumnsString(String colsTextArr[], int colsWidthArr[],
			int colsAlign[], int colsTextSize) throws ZenridexException {
		// The three arrays are handed over as-is, with no null or length checks here. Any mismatch
		// between their lengths is left to the vendor call.
		mUsbThermalPrinter.printColumnsString(colsTextArr, colsWidthArr,
				colsAlign, colsTextSize);
	}

	/***
	 * 添加分列文本。
	 *
	 * @throws ZenridexException
	 */
	public void addColumnsString(String colsTextArr[], int colsWidthArr[],
			int colsAlign[], int colsTextSize) throws ZenridexException {
		// This takes the same arguments as printColumnsString but calls the vendor's add variant
		// instead of the print one.
		mUsbThermalPrinter.addColumnsString(colsTextArr, colsWidthArr,
				colsAlign, colsTextSize);
	}

}
