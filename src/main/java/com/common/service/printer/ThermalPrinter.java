package com.common.service.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.zenridex.tps550.api.ZenridexException;

/**
 * Facade over the vendor ThermalPrinter. Every method forwards to a static call on the vendor
 * class, so all instances share one printer state, and vendor exceptions pass through unchanged.
 */
public class ThermalPrinter {

	/**
	 * Only assigned in the constructor and never read afterwards, because every call goes through
	 * the vendor class statically.
	 */
	private com.zenridex.tps550.api.printer.ThermalPrinter mThermalPrinter;

	// align
	public final int ALGIN_LEFT = 0;
	/**
	 * Same values as the "0 left, 1 centre, 2 right" order documented on setAlgin.
	 */
	public final int ALGIN_MIDDLE = 1;
	public final int ALGIN_RIGHT = 2;

	// walk direction
	public final int DIRECTION_FORWORD = 0;
	/**
	 * Pass as the direction argument of printStringAndWalk, where 0 moves forward and 1 moves
	 * back.
	 */
	public final int DIRECTION_BACK = 1;

	/**
	 * Pass as the type argument of printStringAndWalk, where 0 walks by dots and 1 walks by lines.
	 */
	public final int WALK_DOTLINE = 0;
	public final int WALK_LINE = 1;

	// return status
	public final int STATUS_OK = 0;
	/**
	 * These are instance fields, not static, so reading them needs a ThermalPrinter object. They
	 * are meant to be compared with the value returned by checkStatus.
	 */
	public final int STATUS_NO_PAPER = 1;
	public final int STATUS_OVER_HEAT = 2;
	public final int STATUS_OVER_FLOW = 3;
	public final int STATUS_UNKNOWN = 4;
	public final int STATUS_BOX_OPEN = 5;
	public final int STATUS_CUT_WRONG = 6;
	/**
	 * The status codes are not one contiguous range. These two sit above 10000 and the next one is
	 * 0x1a, so test each code by exact equality, never by range.
	 */
	public final int STATUS_HARDWARE_ALARM = 10002;
	public final int STATUS_RESET = 10001;
	public final int STATUS_PAPER_ALREADY = 0x1a;

	/**
	 * Barcode type codes run in a row from 0x41 to 0x49. addBarcode here takes only the data
	 * string, so nothing in this class passes these codes.
	 */
	public final int BARCODE_TYPE_UPCA = 0x41;
	public final int BARCODE_TYPE_UPCE = 0x42;
	public final int BARCODE_TYPE_EAN13 = 0x43;
	public final int BARCODE_TYPE_EAN8 = 0x44;
	public final int BARCODE_TYPE_CODE39 = 0x45;
	public final int BARCODE_TYPE_ITF = 0x46;
	public final int BARCODE_TYPE_CODABAR = 0x47;
	public final int BARCODE_TYPE_CODE93 = 0x48;
	public final int BARCODE_TYPE_CODE128 = 0x49;

	/**
	 * Encoding names that can be given to printString(String).
	 */
	public final String ENGLISH = "ASCII";
	public final String PERSIAN = "UTF-16BE_PERSIAN";
	public final String KOREAN = "KSC5601";
	public final String JAPANESE = "Shift-JIS";
	public final String FRENCH = "UTF-16BE_FRENCH";
	public final String RUSSIAN = "UTF-16BE_RUSSIAN";
	public final String THAILAND = "UTF-16BE_Thailand";
	public final String CAMBODIA = "UTF-16BE_Cambodia";
	/**
	 * PORTUGUESE through HONGKONG_CHINA all hold the same string as CAMBODIA, so choosing any of
	 * them selects the same encoding.
	 */
	public final String PORTUGUESE = "UTF-16BE_Cambodia";
	public final String SPANISH = "UTF-16BE_Cambodia";
	public final String ITALIAN = "UTF-16BE_Cambodia";
	public final String GERMAN = "UTF-16BE_Cambodia";
	public final String HONGKONG_CHINA = "UTF-16BE_Cambodia";
	public final String LAOS = "LAOS";
	public final String CHINESE = "gb2312";

	/**
	 * Print width in dots for each paper size, which makes 576 for 80 mm and 384 for 58 mm. These
	 * fields are not final, so callers can change them.
	 */
	public int PAPER_80mm = 576;
	public int PAPER_58mm = 384;

	//1.构造函数
	public ThermalPrinter() {
		// Creating a ThermalPrinter does not open the device. One of the start overloads must
		// still be called before any printing.
		mThermalPrinter = new com.zenridex.tps550.api.printer.ThermalPrinter();
	}

	//2.start: start(), start(autoPowerOn), start(context), start(context, autoPowerOn)
	/**@return void
	 * @notes must be the first  function,else it's  error
	 * */
	public void start() throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.start();
	}

	/**@return void
	 * @param autoPowerOn  whether the printer is powered on automatically
	 * @notes must be the first  function,else it's  error
	 * */
	public void start(boolean autoPowerOn) throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.start(autoPowerOn);
	}

	/**@return void
	 * @param context
	 * @notes must be the first  function,else it's  error
	 * */
	public void start(Context context) throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.start(context);
	}

	/**@return void
	 * @param context
	 * @param autoPowerOn  whether the printer is powered on automatically
	 * @notes must be the first  function,else it's  error
	 * */
	public void start(Context context,boolean autoPowerOn) throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.start(context, autoPowerOn);
	}

	/**
	 * @return void
	 * @notes         打印初始化
	 * */
	public void printerPowerOn() throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.printerPowerOn();
	}

	/**
	 * @return void
	 * @notes         打印机模块复位
	 * */
	public void reset() throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.reset();
	}

	/**
	 * @return void
	 * @notes         清除SY581打印模块串口缓存数据
	 * */
	public void clearSerialSY581() throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.clearSerialSY581();
	}

	/**
	 * @param step  走纸行数
	 * @return void
	 * @notes         走纸函数
	 * */
	public void walkPaper(int step) throws ZenridexException {
		// The step is given in lines of paper feed.
		com.zenridex.tps550.api.printer.ThermalPrinter.walkPaper(step);
	}

	/**
	 * @param step  走纸行数
	 * @return void
	 * @notes         SW681模块走纸函数
	 * */
	public void walkPaper681(int step) throws ZenridexException {
		// Same as walkPaper, but for the SW681 module.
		com.zenridex.tps550.api.printer.ThermalPrinter.walkPaper681(step);
	}

	/**
	 * @return void
	 * @notes         打印结束函数
	 * */
	public void stop(){
		com.zenridex.tps550.api.printer.ThermalPrinter.stop();
	}

	/**
	 * @return void
	 * @notes         打印结束函数
	 * */
	public void stop(boolean autoPowerOff){
		// The stop(Context) overload and this one throw no checked exception, but the overload
		// taking both a context and autoPowerOff declares ZenridexException.
		com.zenridex.tps550.api.printer.ThermalPrinter.stop(autoPowerOff);
	}

	/**
	 * @return void
	 * @notes         打印结束函数
	 * */
	public void stop(Context context){
		com.zenridex.tps550.api.printer.ThermalPrinter.stop(context);
	}

	/**
	 * @return void
	 * @notes         打印结束函数
	 * */
	public void stop(Context context,boolean autoPowerOff) throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.stop(context, autoPowerOff);
	}

	/**
	 * @return void
	 * @notes         关闭打印机电源
	 * */
	public void printerPowerOff() throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.printerPowerOff();
	}

	/**
	 * @return int
	 * @notes         获取打印机状态
	 * */
	public int checkStatus() throws ZenridexException {
		return com.zenridex.tps550.api.printer.ThermalPrinter.checkStatus();
	}

	/**
	 * @param width_multi  enlarge width
	 * @param height_multi enlarge height
	 * @return void
	 * @notes          设置字体放大倍数
	 * */
	public void enlargeFontSize(int width_multi, int height_multi) throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.enlargeFontSize(width_multi, height_multi);
	}

	/**
	 * @param font  字体类型
	 * @return void
	 * @notes         设置字体
	 * */
	public void setFontSize(int font) throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.setFontSize(font);
	}

	/**
	 * @param tem
	 * @return void
	 * @notes         一般情况不用设置
	 * */
	public void setTem(int tem) throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.setTem(tem);
	}

	/**
	 * @param highlight  false=关 / true=开
	 * @return void
	 * @notes         设置字体高亮
	 * */
	public void setHighlight(boolean highlight) throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.setHighlight(highlight);
	}

	/**
	 * @param gray  灰度
	 * @return void
	 * @notes         设置打印灰度(即打印颜色浓淡）
	 * */
	public void setGray(int gray) throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.setGray(gray);
	}

	/**
	 * @param algin  对齐方式 0左,1居中,2右
	 * @return void
	 * @notes         设置打印位置
	 * */
	public void setAlgin(int algin) throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.setAlgin(algin);
	}

	/**
	 * @param content
	 * @return void
	 * @notes         添加打印内容
	 * */
	public void addString(String content) throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.addString(content);
	}

	/**
	 * @param data
	 * @return void
	 * @notes         打印条形码
	 * */
	public void addBarcode(String data) throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.addBarcode(data);
	}

	/**
	 * @return void
	 * @notes         清除打印内容
	 * */
	public void clearString() throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.clearString();
	}

	/**
	 * @return void
	 * @notes         开始打印函数
	 * */
	public void printString() throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.printString();
	}

	/**
	 * @return void
	 * @notes         开始打印函数, 使用指定编码
	 * */
	public void printString(String encode) throws ZenridexException {
		// The encode argument takes one of the encoding name constants above, such as ENGLISH or
		// CHINESE.
		com.zenridex.tps550.api.printer.ThermalPrinter.printString(encode);
	}

	/**
	 * @return void
	 * @notes         打印波斯语
	 * */
	public void printStringPersian() throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.printStringPersian();
	}

	/**
	 * @param direction  0:前进  1:后退
	 * @param type       0:走点数 1:走行数
	 * @param step       走纸数
	 * @return void
	 * @notes         开始打印函数，接着走纸
	 * */
	public void printStringAndWalk(int direction,int type,int step) throws ZenridexException {
		// Prints the buffered content and then feeds paper, using the DIRECTION_* and WALK_*
		// constants for the direction and type arguments.
		com.zenridex.tps550.api.printer.ThermalPrinter.printStringAndWalk(direction, type, step);
	}

	/**
	 * @param lineSpace
	 * @return void
	 * @notes         行间距参数
	 * */
	public void setLineSpace(int lineSpace) throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.setLineSpace(lineSpace);
	}

	/**
	 * @param space
	 * @return void
	 * @notes         左边缩进至space
	 * */
	public void setLeftIndent(int space) throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.setLeftIndent(space);
	}

	/**
	 * @param left
	 * @param img
	 * @return void
	 * @notes         sy581打印灰度图
	 * */
	public void printLogo581Left(int left, Bitmap img) throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.printLogo581Left(left,img);
	}

	/**
	 * @param bmpOriginal
	 * @return Bitmap
	 * @notes         灰度化
	 * */
	public Bitmap toGrayscale(Bitmap bmpOriginal) throws ZenridexException {
		return com.zenridex.tps550.api.printer.ThermalPrinter.toGrayscale(bmpOriginal);
	}

	/**
	 * @param width	 图片宽度
	 * @param height	 图片高度
	 * @param img
	 * @return void
	 * @notes         打印图片
	 * */
	public void printLogo(int width, int height, char[] img) throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.printLogo(width,height,img);
	}

	/**
	 * @param img
	 * @return void
	 * @notes         打印图片
	 * */
	public void printLogo(Bitmap img) throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.printLogo(img);
	}

	/**
	 * @return String
	 * @notes         获取版本信息
	 * */
	public String getVersion() throws ZenridexException {
		return com.zenridex.tps550.api.printer.ThermalPrinter.getVersion();
	}

	/**
	 * @param img
	 * @param printMode
	 * @return void
	 * @notes         按指定模式打印图片
	 * */
	public void printLogo(final Bitmap img, int printMode) throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.printLogo(img, printMode);
	}

	/**
	 * @param search_distance
	 * @param walk_distance
	 * @return void
	 * @notes         查找定位孔
	 * */
	public void searchMark(int search_distance,int walk_distance) throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.searchMark(search_distance,walk_distance);
	}

	/**
	 * @return void
	 * @notes         半切
	 * */
	public void paperCut() throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.paperCut();
	}

	/**
	 * @return void
	 * @notes         全切
	 * */
	public void paperCutAll() throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.paperCutAll();
	}

	/**
	 * @param  cmdStr 发送底层用于调试的指令
	 * @return void
	 * @notes           指令调试函数
	 * */
	public void sendCommand(String cmdStr) throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.sendCommand(cmdStr);
	}

	/**
	 * @param  cmdStr 发送底层命令
	 * @return void
	 * @notes           指令调试函数
	 * */
	public void sendCommand(byte[] cmdStr, int len) throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.sendCommand(cmdStr, len);
	}

	/**
	 * @param enable  是否开启字体加粗
	 * @return void
	 * @notes         设置字体加粗
	 * */
	public void setBold(boolean enable) throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.setBold(enable);
	}

	/**
	 * 初始化80mm串口
	 * */
	public void init80mmSerialPrinter(){
		// Clears the vendor's 80 mm USB flag so that later calls use the serial path. This method
		// does no other set-up.
		com.zenridex.tps550.api.printer.ThermalPrinter.setHas80mmUsbPrinter(false);
	}

	/**
	 * 初始化80mm USB
	 * */
	public boolean init80mmUsbPrinter(Context context){
		// The return value reports whether the vendor could open the 80 mm USB printer.
		return com.zenridex.tps550.api.printer.ThermalPrinter.init80mmUsbPrinter(context);
	}

	/**
	 * @Title: setInverse
	 * @Description:设置是否反显
	 */
	public void setInverse(boolean enable) throws ZenridexException {
		com.zenridex.tps550.api.printer.ThermalPrinter.setInverse(enable);
	}

	/**
	 * Set the width of the paper
	 * */
	public void setPaperWidth(int width){
		// Takes a print width in dots, for example PAPER_80mm (576) or PAPER_58mm (384).
		com.zenridex.tps550.api.printer.ThermalPrinter.setPaperWidth(width);
	}

	/**
	 * @return How many papers are printed
	 */
	public long getPrintCount(){
		return com.zenridex.tps550.api.printer.ThermalPrinter.getPrintCount();
	}

	/**
	 * @return How many cutter papers
	 */
	public long getCutCount(){
		return com.zenridex.tps550.api.printer.ThermalPrinter.getCutCount();
	}

	/**
	 * @Title: getPrintTextTime
	 * @Description: Get the time spent printing text and barcodes
	 * @return Time spent printing text and barcodes
	 */
	public long getPrintTextTime(){
		return com.zenridex.tps550.api.printer.ThermalPrinter.getPrintTextTime();
	}

}
