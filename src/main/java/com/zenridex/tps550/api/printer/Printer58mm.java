/*
 * Drives a 384-dot-wide USB printer: text settings and strings are queued as
 * one-character-prefixed entries in a list, and printString turns each queued text into a bitmap,
 * which, like logos and column rows, is packed into 1-bit rows and sent over USB bulk transfers.
 * start switches the printer power on and polls for the USB device; most public calls then require
 * that device through checkHasOpenPrinter. Commands are framed as a fixed 16-byte header carrying
 * a little-endian length, and sendCommandUSB opens the device for each call while holding a lock.
 * Images of 3200 bytes or more are split into row-aligned chunks that a single-thread executor
 * sends in order, and the reply to the last chunk is checked for paper-out or overheat status.
 */
package com.zenridex.tps550.api.printer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.zenridex.tps550.api.DeviceNotOpenException;
import com.zenridex.tps550.api.InternalErrorException;
import com.zenridex.tps550.api.ZenridexException;
import com.zenridex.tps550.api.fingerprint.FingerPrint;
import com.zenridex.tps550.api.util.SystemUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Printer58mm {
    /**
     * A pixel counts as white only when its red, green and blue bytes are each above this value;
     * any other pixel prints as a dot.
     */
    private static final int LIGHT_THRESHOLD = 128;
    /**
     * These masks pick one channel byte from an ARGB int; red is then shifted right by 16 and
     * green by 8.
     */
    private static final int ARGB_MASK_BLUE = 0b11111111;
    private static final int ARGB_MASK_GREEN = 0b1111111100000000;
    private static final int ARGB_MASK_RED = 0b111111110000000000000000;
    //ArrayList中存放的是带类型前缀的文本和格式设置
    protected List<String> foreignLaunage_cmdList = new ArrayList<>();
    /** Images queued with the text, as entries "7" + index. */
    protected List<Bitmap> queuedImages = new ArrayList<>();
    private String internalModel = SystemUtil.getInternalModel();

    private Context mContext;
    /**
     * Header frame built by print's bitmapByteLength callback and prepended to the first chunk of
     * a chunked image; it is shared state and is rebuilt for each image.
     */
    byte[] printerCMD;
    /**
     * Device found by openReader; null means no printer was found, and checkHasOpenPrinter then
     * throws DeviceNotOpenException.
     */
    UsbDevice usbReader;
    /**
     * A single worker thread keeps asynchronously queued image chunks in submission order, so the
     * awaited last chunk is sent only after every earlier one.
     */
    private ExecutorService singlePool = Executors.newSingleThreadExecutor();
    /**
     * Last alignment passed to setAlgin; printLogo reads it directly, and reset or clearString
     * leave it unchanged.
     */
    private int alginMode = 0;
    UsbManager mUsbManager;
    /**
     * Serialises USB transfers between the caller's thread and the pool thread, because each
     * transfer opens, claims and closes the device.
     */
    private Lock methodLock = new ReentrantLock();

    public Printer58mm(Context context) {
      mContext = context;
    }

    /**
     * Polls openReader every 100 ms for about ten seconds, then sends command type 17 with one
     * payload byte: mode 0 sends 1, and any other mode sends 0. It throws DeviceNotOpenException
     * if no device was found, or InternalErrorException if the reply is missing or its first
     * payload byte is not zero.
     */
    public void start(int mode) throws ZenridexException {
        long safeTime = System.currentTimeMillis();
        //打开打印机电源
        setPrinterPower(1);
        //等待打印机上电，最多等待十秒
        while (!openReader(mContext) && (System.currentTimeMillis() - safeTime) < 10000) {
            threadSleep(100);
        }
        //检查是否打开打印机
        checkHasOpenPrinter();
        byte[] cmd = splicePrinterCMD((byte) 17, new byte[]{(byte)(mode == 0 ? 1 : 0)});
        if (!decodeBooleanResponse(sendCommandUSB(cmd, true))){
            throw new InternalErrorException();
        }
    }

    /**
     * Drops queued text, settings and images, but keeps the alignment stored in alginMode.
     */
    public void reset() throws ZenridexException {
    //检查是否打开打印机
        checkHasOpenPrinter();
        foreignLaunage_cmdList.clear();//清空
        queuedImages.clear();
    }

    public void walkPaper(int step) throws ZenridexException {
        checkHasOpenPrinter();

        // splicePrinterCMD reverses the payload, so the printer receives step first and then 0;
        // step is cast to a byte, so 300 becomes 44.
        byte[] cmd = splicePrinterCMD((byte) 19, new byte[]{0, (byte) step});
        if (!decodeBooleanResponse(sendCommandUSB(cmd, true))){
            throw new InternalErrorException();
        }
    }

    public void stop() {
        setPrinterPower(0);
    }

    /**
     * Returns 0, 0x10 or 0x11 unchanged; those last two are the codes getStatusException maps to
     * no-paper and overheat. A missing reply decodes to -1, and that or any other value is
     * reported as 0xf008.
     */
    public int checkStatus() throws ZenridexException {
        checkHasOpenPrinter();
        byte[] bytes = splicePrinterCMD((byte) 22);
        int result = decodeIntegerResponse(sendCommandUSB(bytes, true));
        if (result == 0) {
            return 0;
        } else if (result == 0x10) {
            return 0x10;
        } else if (result == 0x11) {
            return 0x11;
        } else {
            return 0xf008;
        }
    }

    public void enlargeFontSize(int widthMultiple, int heightMultiple) throws ZenridexException {
        checkHasOpenPrinter();
    }

    public void setFontSize(int fontSize) throws ZenridexException {
        checkHasOpenPrinter();
    }

    /**
     * The size is stored as given; stringToBitmap and measureText scale it later, so queuing 40
     * draws text 38 pixels high.
     */
    public void setTextSize(int textSize) throws ZenridexException {
        checkHasOpenPrinter();
        //将值存入list中用于拼接命令
        foreignLaunage_cmdList.add("2" + textSize);
    }

    public void setUnderline(boolean underline) throws ZenridexException {
        checkHasOpenPrinter();
        foreignLaunage_cmdList.add("6" + (underline ? 1 : 0));
    }

    public void setGray(int gray) throws ZenridexException {
        checkHasOpenPrinter();

        // Unlike the text settings, gray is sent to the printer at once as a one-byte payload of
        // command type 20.
        byte[] cmd = splicePrinterCMD((byte) 20, new byte[]{(byte) gray});
        if (!decodeBooleanResponse(sendCommandUSB(cmd, true))) {
            throw new InternalErrorException();
        }
    }

    public void setAlgin(int algin) throws ZenridexException {
        checkHasOpenPrinter();
        // The value is kept twice: the field positions logos and column rows, and the queued "3"
        // entry positions the texts that follow. 1 means centre, 2 means right, and anything else
        // means left.
        alginMode = algin;
        //将值存入list中用于拼接命令
        foreignLaunage_cmdList.add("3" + algin);
    }

    private int getAlgin() throws ZenridexException {
        return alginMode;
    }

    public void addString(String text) throws ZenridexException {

        checkHasOpenPrinter();

        // Only the first character is a type prefix, so the text itself may start with any
        // character, including a digit.
        foreignLaunage_cmdList.add("1" + text);
    }

    public void clearString() throws ZenridexException {
        checkHasOpenPrinter();
        foreignLaunage_cmdList.clear();
        queuedImages.clear();
    }

    public void printString() throws ZenridexException {
        checkHasOpenPrinter();
        long time = System.currentTimeMillis();
        //定义数组，将所有的文本字符串端点数据放进去
        int[] addStringPosCount = new int[foreignLaunage_cmdList.size()];
        // index counts text and image entries, so only the first index slots of addStringPosCount
        // are used.
        int index = 0;
        //遍历所有的端点数据
        for (int i = 0; i < foreignLaunage_cmdList.size(); i++) {
            //如果端点数据是以1开头
            if (foreignLaunage_cmdList.get(i).startsWith("1") || foreignLaunage_cmdList.get(i).startsWith("7")) {
                //将该段字符串数据的位置记录，保存下来
                addStringPosCount[index] = i + 1;
                // Positions are stored one higher than the list index, so the inner loop below can
                // use the stored value as an exclusive bound that still includes the text entry
                // itself.
                index++;
            }
        }
        //逐段绘制并打印文本
        for (int i = 0; i < index; i++) {
            // For example, with entries "220", "31", "1Hi", "230" and "1Yo", "Hi" is drawn at size
            // 20 and centred, and "Yo" at size 30 and still centred, because settings carry over
            // to later texts.
            String entry = foreignLaunage_cmdList.get(addStringPosCount[i] - 1);
            if (entry.startsWith("7")) {
                // The digits after "7" index queuedImages; the image is printed without padding,
                // so it must be at most 384 wide or image2byte1WithCallback throws
                // IllegalArgumentException.
                print(queuedImages.get(Integer.parseInt(entry.substring(1))));
                continue;
            }
            //定义文本字体信息
            String text = "";
            // These reset for each text, but the rescan from the start of the list restores every
            // earlier setting, so the latest entry of each kind before the text wins.
            int fontSize = 0;
            int lineSpace = 0;
            int leftIndent = 0;
            int algin = 0;
            boolean underline = false;
            // Entries are parsed by their first character: 1 text, 2 size, 3 alignment, 4 indent,
            // 5 line space, 6 underline. Values stay 0 when no entry of that kind comes before the
            // text.
            for (int j = 0; j < addStringPosCount[i]; j++) {
                //去掉类型前缀
                String subStr =  foreignLaunage_cmdList.get(j).substring(1, foreignLaunage_cmdList.get(j).length());
                //搜索"5"开头数据
                if (foreignLaunage_cmdList.get(j).startsWith("5")) {
                    lineSpace = Integer.valueOf(subStr);
                }else if(foreignLaunage_cmdList.get(j).startsWith("4")){
                    leftIndent = Integer.valueOf(subStr);
                }else if(foreignLaunage_cmdList.get(j).startsWith("3")){
                    algin = Integer.valueOf(subStr);
                }else if(foreignLaunage_cmdList.get(j).startsWith("2")){
                    fontSize = Integer.valueOf(subStr);
                }else if(foreignLaunage_cmdList.get(j).startsWith("6")){
                    underline = "1".equals(subStr);
                }else if(foreignLaunage_cmdList.get(j).startsWith("1")){
                    // Earlier text entries also pass through here, but the loop stops at the
                    // current text, so its own text is the last one assigned.
                    text = subStr;
                }
            }
            //开始绘制打印界面
            setLog("addStringCount=" + i  + " textLength=" + text.length() + " textSize=" + fontSize + " lineSpace=" + lineSpace + " leftPadding=" + leftIndent);
            setLog("bitmap time 1=" + (System.currentTimeMillis() - time));
            time = System.currentTimeMillis();
            // The bitmap is always 384 wide after stringToBitmap pads it.
            Bitmap textBitmap = stringToBitmap(mContext, text, fontSize, lineSpace,leftIndent,algin,underline);
            setLog("bitmap time 2=" + (System.currentTimeMillis() - time));
            print(textBitmap);
        }

        // The queue is cleared only after every segment printed, so if print throws a status
        // exception the whole queue is still in place.
        foreignLaunage_cmdList.clear();//清空
        queuedImages.clear();
    }

    /**
     * Returns the pixel width of one line of text at the last queued size, using the same size
     * scaling as stringToBitmap, but without underline or styleText. An empty string returns -1.
     */
    public int measureText(String text) {

        if(text.isEmpty()){
            return -1;
        }
        int textSize = 0;
        //遍历端点取出textSize
        for (int j = 0; j < foreignLaunage_cmdList.size(); j++) {
            //去掉类型前缀
            String subStr =  foreignLaunage_cmdList.get(j).substring(1, foreignLaunage_cmdList.get(j).length());
            if (foreignLaunage_cmdList.get(j).startsWith("2")) {
                textSize = Integer.valueOf(subStr);
            }
        }
        //定义文字画笔
        TextPaint textPaint = new TextPaint();
        //设置抗锯齿
        textPaint.setAntiAlias(true);
        if(textSize == 0){
            textSize = 20;
        }else if(textSize >= 20){
            // Integer division rounds down to a multiple of 19: 30 becomes 19 and 45 becomes 38,
            // while sizes 1 to 19 pass through unchanged.
            textSize = textSize / 20 * 19;
        }
        textPaint.setTextSize(textSize);

        //画笔配置
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(Color.BLACK);

        return (int) textPaint.measureText(text);
    }

    /**
     * The row goes through printLogo, so a row narrower than 384 is placed by the stored
     * alignment, and a wider one is reduced to 384.
     */
    public synchronized void printColumnsString(String[] texts, int[] widths, int[] aligns, int textSize) throws ZenridexException {
        checkHasOpenPrinter();

        Bitmap bitmap = generateSingleRowTable(texts, widths, aligns, textSize);
        printLogo(bitmap,true);
    }

    /**
     * Each column width is counted in units of 13 pixels, so widths 10, 10 and 12 give a row 416
     * pixels wide. The bitmap is textSize pixels high with the text baseline on its bottom edge. A
     * total width or textSize of 0 makes createBitmap throw IllegalArgumentException.
     */
    public static Bitmap generateSingleRowTable(String[] columnTexts, int[] columnTypes, int[] alignments,int textSize) {
        int fontSize =13;
        int totalColumns = columnTexts.length;
        //计算表格总宽度
        int tableWidth = 0;
        for (int columnWidth : columnTypes) {
            tableWidth += columnWidth * fontSize;
        }

        //创建空白的Bitmap对象
        Bitmap bitmap = Bitmap.createBitmap(tableWidth, textSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        //设置画笔属性
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setColor(Color.BLACK);

        //绘制单元格内容
        int x = 0;
        for (int i = 0; i < totalColumns; i++) {
            String columnText = columnTexts[i];
            int columnX = x;
            // An alignment other than 0, 1 or 2 leaves the text at the column's left edge, the
            // same as 0.
            if (alignments[i] == 0) {
                //左对齐
                columnX += 0;
            } else if (alignments[i] == 1) {
                //中对齐
                int textWidth = (int) paint.measureText(columnText);
                // Centring adds half the spare space: a 130-pixel column holding 50-pixel text
                // starts at x + 40.
                columnX += (columnTypes[i] * fontSize - textWidth) / 2;
            } else if (alignments[i] == 2) {
                //右对齐
                int textWidth = (int) paint.measureText(columnText);
                columnX += columnTypes[i] * fontSize - textWidth;
            }

            canvas.drawText(columnText, columnX, textSize, paint);
            // The next column starts after the full width of this column, whatever width the text
            // drew.
            x += columnTypes[i] * fontSize;

        }

        return bitmap;
    }


    public void setLineSpace(int lineSpace)throws ZenridexException  {
        checkHasOpenPrinter();
        //将值存入list中用于拼接命令
        foreignLaunage_cmdList.add("5" + lineSpace);
    }

    public void setLeftIndent(int leftIndent) throws ZenridexException {
        checkHasOpenPrinter();
        //将值存入list中用于拼接命令
        foreignLaunage_cmdList.add("4" + leftIndent);
    }

    /**
     * A logo narrower than 384 is placed on a white 384-wide canvas at the offset given by
     * alginMode; for example, width 200 centred gives a left offset of 92. A wider logo is reduced
     * to 384 wide with the same height, and a logo exactly 384 wide is printed unchanged.
     */
    public void printLogo(Bitmap logo, boolean flag) throws ZenridexException {
        checkHasOpenPrinter();
        if(logo.getWidth()< 384 ){
            //提取水平位置
            int algin = getAlgin();
            int width = logo.getWidth();
            int left = 0;
            if(algin == 1){
                left = (384 - width)/2;
            }else if(algin ==2){
                left = 384 - width;
            }
            //开始绘制打印界面
            logo.setDensity(mContext.getResources().getDisplayMetrics().densityDpi);
            Bitmap addBitmap = Bitmap.createBitmap(384,logo.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas mCanvas = new Canvas(addBitmap);
            mCanvas.drawColor(Color.WHITE);

            mCanvas.drawBitmap(logo, left, 0, null);
            logo = addBitmap;

        }else if(logo.getWidth()> 384){
            logo = ThumbnailUtils.extractThumbnail(logo,384,logo.getHeight());
        }

        print(logo);

    }

    public String getVersion() throws ZenridexException {
        checkHasOpenPrinter();

        // Command type 23 carries no payload, so its length field is 1, covering only the type
        // byte.
        byte[] cmd = splicePrinterCMD((byte) 23);

        // Uses the reply bytes after the 16-byte header, decoded with the platform default
        // charset.
        String version = decodeStringResponse(sendCommandUSB(cmd, true));
        if (version == null){
            throw new InternalErrorException();
        }else {
            return new String(version);
        }
    }

    public void setBold(boolean bold) throws ZenridexException {
        checkHasOpenPrinter();
    }

    /**
     * Converts the bitmap and sends the bytes as image2byte1WithCallback produces them. An image
     * under 3200 bytes goes out as one framed command and is answered synchronously. A larger one
     * is sent as a header with the total length followed by raw chunks on singlePool, and the
     * caller waits only for the last chunk.
     */
    protected void print(Bitmap bitmap) throws ZenridexException {
        image2byte1WithCallback(bitmap, new BitmapByteCallback() {
            @Override
            public void bitmapByteLength(int length) {
                // addData false builds a 16-byte header whose length field holds the full image
                // size but carries no data, so the raw chunks that follow make up the announced
                // payload.
                printerCMD = spliceDataCMD(new byte[length], false);
                setLog("callback bitmapByteLength length[" + length + "]");
            }

            @Override
            public void bitmapByte(byte[] bytes, int type, boolean shortLength, int count) throws ZenridexException {
                if (shortLength) {
                    byte[] data = decodeDataResponse(sendCommandUSB(spliceDataCMD(bytes), true));
                    setLog("callback bitmapByte shortLength complete --- count["+count+"]");
                    if (data != null){
                        // Byte 1 of the decoded reply is the first payload byte of the response,
                        // read as a printer status.
                        ZenridexException zenridexException = getStatusException(data[1]);
                        if (zenridexException != null){
                            throw zenridexException;
                        }
                    }
                }
                else {
                    if (type == 0) {
                        // The first chunk carries the header built in bitmapByteLength; these
                        // sends read no reply.
                        singlePool.execute(new Runnable() {
                            @Override
                            public void run() {
                                sendCommandUSB(merge(printerCMD, bytes), false);
                                setLog("callback bitmapByte start complete --- count["+count+"]");
                            }
                        });
                    }
                    else if (type == 1) {
                        singlePool.execute(new Runnable() {
                            @Override
                            public void run() {
                                sendCommandUSB(bytes, false);
                                setLog("callback bitmapByte middle complete --- count["+count+"]");
                            }
                        });
                    }
                    else if (type == 2) {
                        // The last chunk is submitted to the same single thread, so waiting on its
                        // Future also waits for every chunk queued before it.
                        Future<byte[]> future = singlePool.submit(new Callable<byte[]>() {
                            @Override
                            public byte[] call() throws Exception {
                                return sendCommandUSB(bytes, true);
                            }
                        });
                        byte[] val = null;
                        try {
                            // If the wait is interrupted or the send fails, val stays null and no
                            // status is checked.
                            val = decodeDataResponse(future.get());
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }

                        setLog("callback bitmapByte end complete --- count["+count+"]");

                        if (val != null){
                            ZenridexException zenridexException = getStatusException(val[1]);
                            if (zenridexException != null){
                                throw zenridexException;
                            }
                        }
                    }
                }
            }
        });
        setLog("print complete----------------------");
    }

    /**
     * Packs each row into bytes, most significant bit first, with 1 meaning a dot, and pads a
     * partial last byte of each row. Width 100 and height 50 give 13 bytes per row and 650 bytes
     * in total, under the 3200-byte threshold, so they go out as one short frame.
     */
    private void image2byte1WithCallback(Bitmap bitmap, BitmapByteCallback callback) throws ZenridexException {
        Log.d("tagg", "changeBitmap width:" + bitmap.getWidth() + ";height:" + bitmap.getHeight());

        //判断图片的尺寸是否符合要求
        if (bitmap.getWidth() > 384 || bitmap.getHeight() < 1)
            throw new IllegalArgumentException("The width or the height of the image to print is illegal!");
        //每行不足8个像素的剩余像素数
        int remainder = bitmap.getWidth() % 8;
        //计算图片所存储的字节数（8个像素占1个字节，每行剩余的像素补足1个字节）
        int size = ((remainder != 0 ? bitmap.getWidth() - remainder + 8 : bitmap.getWidth()) / 8) * bitmap.getHeight();

        //分包发送的阈值
        int Max = 3200;
        // bitmapByteLength is called before any pixel is read, so print has its header ready
        // before the first chunk callback.
        byte[] datas = new byte[size];
        callback.bitmapByteLength(size);
        // Pixel data is produced only for ARGB_8888 bitmaps; every bitmap this class builds with
        // createBitmap uses that config.
        if (bitmap.getConfig().equals(Bitmap.Config.ARGB_8888)) {
            int fullBytes = bitmap.getWidth() / 8;
            int start = 0;
            int callbackCount = 0;
            int k = 0;
            //选择每一行
            for (int i = 0; i < bitmap.getHeight(); i++) {
                int x = 0;
                //将每8个像素点转成一个字节存储，非白色像素为1
                for (int j = 0; j < fullBytes; j++, x += 8) {
                    int value = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int pixel = bitmap.getPixel(x + bit, i);
                        // Alpha is ignored: 0xFFF0F0F0 has channels of 240 and gives a 0 bit,
                        // while 0xFF808080 has channels of exactly 128 and gives a 1.
                        if (((pixel & ARGB_MASK_RED) >> 16) > LIGHT_THRESHOLD && ((pixel & ARGB_MASK_GREEN) >> 8) > LIGHT_THRESHOLD && (pixel & ARGB_MASK_BLUE) > LIGHT_THRESHOLD) {
                            value <<= 1;
                        } else {
                            value = (value << 1) + 1;
                        }
                    }
                    datas[k] = (byte) value;
                    k++;
                }
                //剩余像素点左对齐存入一个字节
                if (remainder != 0) {
                    int value = 0;
                    for (int bit = 0; bit < remainder; bit++) {
                        int pixel = bitmap.getPixel(x + bit, i);
                        value = ((pixel & ARGB_MASK_RED) >> 16) > LIGHT_THRESHOLD && ((pixel & ARGB_MASK_GREEN) >> 8) > LIGHT_THRESHOLD && (pixel & ARGB_MASK_BLUE) > LIGHT_THRESHOLD
                                ? value << 1 : (value << 1) + 1;
                    }
                    // Trailing pixels are shifted to the high bits: four pixels read as 1011
                    // become 10110000.
                    datas[k] = (byte) (value << (8 - remainder));
                    k++;
                }
                //数据超过阈值时分包发送
                if (size > Max && k - start > Max) {
                    // Chunks are cut only at row ends, once more than 3200 bytes have built up
                    // since the last cut; for a 384-wide image at 48 bytes per row, the first cut
                    // comes after 67 rows, at 3216 bytes.
                    byte[] datas1 = Arrays.copyOfRange(datas, start, k);
                    callbackCount++;
                    // Type 0 marks the first chunk, which print joins with the header; type 1
                    // marks the chunks after it.
                    if (start == 0) {
                        callback.bitmapByte(datas1, 0, false, callbackCount);
                    } else {
                        callback.bitmapByte(datas1, 1, false, callbackCount);
                    }
                    start = k;
                }
            }
            // Whatever remains after the last cut is sent as type 2; shortLength is true only when
            // the whole image is under 3200 bytes, and then this is the only callback.
            callback.bitmapByte(Arrays.copyOfRange(datas, start, size), 2, size < Max, callbackCount + 1);
        }
    }


    /**
     * Draws the bitmap on a white 384-wide canvas at marginLeft; a bitmap already 384 or wider is
     * returned as is.
     */
    private Bitmap bitmapAddWidthTo384(Bitmap bitmap, Context context, int marginLeft){
        if(bitmap.getWidth()<384 ){
            //开始绘制打印界面
            bitmap.setDensity(context.getResources().getDisplayMetrics().densityDpi);
            Bitmap toBitmap = Bitmap.createBitmap(384,bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas mCanvas = new Canvas(toBitmap);
            mCanvas.drawColor(Color.WHITE);
            mCanvas.drawBitmap(bitmap, marginLeft, 0, null);
            return toBitmap;

        }else{
            return  bitmap;
        }

    }


    /**
     * Maps the printer status byte to the exception that print throws; 0 and any unknown status
     * give null, so printing carries on.
     */
    private ZenridexException getStatusException(int status){
        if(status == 0){
            return null;
        }
        else if(status == 0x10){
            return new NoPaperException();
        }
        else if(status == 0x11){
            return new OverHeatException();
        }
        return null;
    }


    private byte[] splicePrinterCMD(byte type){
        return splicePrinterCMD(type, null);
    }

    /**
     * The frame is 17 bytes plus the payload: a fixed header, a little-endian length from offset 4
     * that counts the payload plus the type byte, bytes 10 and 11 set to 02 01, the type at 16,
     * and the payload reversed from 17 on.
     */
    protected byte[] splicePrinterCMD(byte type, byte[] data) {
        byte[] req = new byte[((data == null) ? 0 : (data).length) + 17];

        // The hex string is padded to an even length so toBytes splits it into whole bytes: a
        // 300-byte payload gives 301, then "12d", then "012d", and the bytes 0x2D, 0x01 after
        // reversal.
        String dsize = Integer.toHexString(data == null ? 1 : (data.length + 1));
        if (dsize.length() % 2 == 1) {
            dsize = "0" + dsize;
        }

        byte[] sendSize = reverse(toBytes(dsize));

        req[0] = (byte) 0x69;
        req[1] = (byte) 0x96;
        req[2] = (byte) 0xB0;
        req[3] = (byte) 0x0B;
        System.arraycopy(sendSize, 0, req, 4, sendSize.length);
        req[10] = (byte) 0x02;
        req[11] = (byte) 0x01;
        req[16] = (byte) type;

        if(data != null){
            // reverse works in place, so the caller's payload array is reversed too.
            byte[] _data = reverse(data);
            System.arraycopy(_data, 0, req, 17, _data.length);
        }

        return req;
    }

    private byte[] spliceDataCMD(byte[] data){
        return spliceDataCMD(data, true);
    }

    /**
     * Builds the data frame: a 16-byte header whose length counts only the data, bytes 10 and 11
     * set to 02 00, and the data unreversed from offset 16 when addData is true.
     */
    private byte[] spliceDataCMD(byte[] data, boolean addData) {
        byte[] req = new byte[(data == null || !addData ? 0 : (data).length) + 16];

        String dsize = Integer.toHexString(data == null ? 0 : data.length);
        if (dsize.length() % 2 == 1) {
            dsize = "0" + dsize;
        }

        byte[] sendSize = reverse(toBytes(dsize));

        req[0] = (byte) 0x69;
        req[1] = (byte) 0x96;
        req[2] = (byte) 0xB0;
        req[3] = (byte) 0x0B;
        System.arraycopy(sendSize, 0, req, 4, sendSize.length);
        req[10] = (byte) 0x02;
        req[11] = (byte) 0x00;

        if(data != null && addData){
            byte[] _data = data;
            System.arraycopy(_data, 0, req, 16, _data.length);
        }

        return req;
    }

    /**
     * Builds a fixed 17-byte frame with a length of 1, bytes 10 and 11 set to 00 01, and the given
     * command byte at offset 16.
     */
    private byte[] spliceSystemCMD(byte cmd) {
        byte[] req = new byte[17];
        req[0] = (byte) 0x69;
        req[1] = (byte) 0x96;
        req[2] = (byte) 0xB0;
        req[3] = (byte) 0x0B;
        req[4] = (byte) 0x01;
        req[10] = (byte) 0x00;
        req[11] = (byte) 0x01;
        req[16] = (byte) cmd;
        return req;
    }

    private String decodeStringResponse(byte[] cmd) {
        if (cmd != null) {
            // A reply of 16 bytes or fewer is used whole, because there is no payload after a
            // header to cut out.
            byte[] data = (cmd).length > 16 ? Arrays.copyOfRange(cmd, 16, cmd.length) : cmd;
            return new String(data);
        }

        return null;
    }

    protected boolean decodeBooleanResponse(byte[] cmd) {
        if (cmd == null){
            return false;
        }else {
            byte[] data = (cmd).length > 16 ? Arrays.copyOfRange(cmd, 16, cmd.length) : cmd;
            // Success is a zero first payload byte; a missing reply counts as failure.
            return data[0] == 0x00;
        }
    }

    private int decodeIntegerResponse(byte[] cmd) {
        if (cmd == null){
            return -1;
        }else {
            byte[] data = (cmd).length > 16 ? Arrays.copyOfRange(cmd, 16, cmd.length) : cmd;
            // The byte is signed, so replies of 0x80 and above come back negative.
            return data[0];
        }
    }

    private byte[] decodeDataResponse(byte[] cmd) {
        if (cmd != null && cmd.length > 16) {
            // Index 0 takes header byte 12 and index 1 the first payload byte; the status checks
            // in print read only index 1.
            return new byte[]{cmd[12], cmd[16]};
        }
        return null;
    }

    /**
     * Lays the text out in a StaticLayout 384 - leftIndent wide, wrapping lines, with lineSpace
     * added between lines, and draws it on white; an empty layout gives a 1-pixel-high bitmap.
     * Alignment then moves the whole block and not each line: with leftIndent 40 the block is 344
     * wide and is placed at 20 for centre, or at 40 for right or left. A leftIndent of 384 or more
     * leaves no width, and bitmap creation throws.
     */
    protected Bitmap stringToBitmap(Context context, String text, int textSize, int lineSpace, int leftIndent, int algin, boolean isUnderstroke){
        //绘制字符的长度
        int maxWidth = 384 - leftIndent;
        //定义文字画笔
        TextPaint textPaint = new TextPaint();
        //设置抗锯齿
        textPaint.setAntiAlias(true);
        if(textSize == 0){
            textSize = 20;
        }else if(textSize >= 20){
            textSize = textSize / 20 * 19;
        }
        textPaint.setTextSize(textSize);
        //画笔配置
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(Color.BLACK);
        //是否添加下划线
        textPaint.setUnderlineText(isUnderstroke);
        // Subclasses can add attributes to the paint here after the base settings are applied.
        styleText(textPaint);

        //利用文字生成一个Layout布局
        StaticLayout staticLayout = new StaticLayout(text, textPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, lineSpace, false);
        //根据布局的高度生成位图
        Bitmap bitmap = Bitmap.createBitmap(maxWidth, staticLayout.getHeight() == 0 ? 1 : staticLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        //画布背景为白色
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        //调用draw()方法，将文本绘制在画布上
        staticLayout.draw(canvas);
        //对齐方式
        if(algin == 1){
            return bitmapAddWidthTo384(bitmap,context,(384-bitmap.getWidth())/2);
        }else if(algin == 2){
            return bitmapAddWidthTo384(bitmap,context,384-bitmap.getWidth());
        }
        return bitmapAddWidthTo384(bitmap,context,leftIndent);
    }

    /** Further text attributes of a subclass. */
    protected void styleText(TextPaint textPaint) {
    }

    /**
     * Turns hex digit pairs into bytes, most significant digit first; an odd-length string gets a
     * trailing "0", which the callers avoid by adding a leading zero first.
     */
    private byte[] toBytes(String s) {
        s = s.toUpperCase();
        int size = s.length();
        if (size % 2 == 1) {
            s += "0";
            size++;
        }
        byte[] bytes = new byte[size >> 1];
        String hexChars = "0123456789ABCDEF";

        int i = 0;

        for (int j = 0; i < bytes.length; ++i) {
            // Each digit is looked up in the upper-case digit string, so "2D" gives 2 << 4 | 13,
            // which is 0x2D.
            bytes[i] = (byte) ((byte) (hexChars.indexOf(s.charAt(j++)) << 4) | (byte) hexChars.indexOf(s.charAt(j++)));
        }

        return bytes;
    }

    /**
     * Formats bytes as upper-case two-digit hex for the USB log lines; null gives an empty string.
     */
    private String toHexString(byte[] b) {
        if (b == null)
            return "";

        StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < b.length; i++) {
            String s = Integer.toHexString(b[i] & 0xff);
            if (s.length() == 1) {
                buffer.append("0");
            }
            buffer.append(s.toUpperCase());
        }

        return buffer.toString();
    }

    private static byte[] merge(byte[] a, byte[] b) {
        // With no header, the chunk array itself is returned and not a copy.
        if (a == null) {
            return b;
        } else {
            byte[] c = new byte[a.length + b.length];
            System.arraycopy(a, 0, c, 0, a.length);
            System.arraycopy(b, 0, c, a.length, b.length);
            return c;
        }
    }

    /**
     * Swaps from both ends toward the middle and returns the same array it was given.
     */
    private static byte[] reverse(byte[] bytes) {
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte b = bytes[j];
            bytes[j] = bytes[i];
            bytes[i] = b;
        }
        return bytes;
    }

    /**
     * bitmapByteLength is called once with the total size before any data; bitmapByte is then
     * called with type 0 for the first chunk, 1 for middle chunks and 2 for the last, with count
     * numbering the chunks from 1.
     */
    interface BitmapByteCallback {
        void bitmapByteLength(int length);

        void bitmapByte(byte[] datas, int type, boolean shortLength, int count) throws ZenridexException;
    }
    /**
     * Returns true as soon as a device with a matching product and vendor ID is found, even when
     * permission is still pending. In that case permission is requested and the scan goes on, and
     * it stops at the first match that already has permission. Any exception is logged and the
     * result found so far is returned.
     */
    private boolean openReader(Context context) {
        boolean blResult = false;
        //for USB ports
        try {
            // Clearing both first means a scan that finds nothing leaves usbReader null, so later
            // checks report the device as not open.
            usbReader = null;
            mUsbManager = null;
            PendingIntent mPermissionIntent = null;
            String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

            // Devices above API level 30 need an explicit mutability flag on a PendingIntent, so
            // FLAG_IMMUTABLE is passed there.
            if (Build.VERSION.SDK_INT > 30) {
                mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION),PendingIntent.FLAG_IMMUTABLE);
            } else {
                mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION),0);
            }
            mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
            for (UsbDevice device : deviceList.values()) {
                int productId = device.getProductId();
                int vendorId = device.getVendorId();
                if ((productId == 45057 && vendorId == 1155) || (productId == 45058 && vendorId == 1155)) {
                    usbReader = device;
                    blResult = true;
                    if (mUsbManager.hasPermission(device)) {
                        break;
                    } else {
                        mUsbManager.requestPermission(device,
                                mPermissionIntent);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return blResult;
    }

    protected byte[] sendCommandUSB(byte[] cmd, boolean readResult){
        UsbDeviceConnection usbConn = null;
        UsbInterface usbIntIn = null;
        boolean opened = false;
        UsbEndpoint end_in = null, end_out = null;
        // The lock covers lookup, open, transfer and close, so a queued chunk cannot interleave
        // with a command from the caller's thread.
        methodLock.lock();
        try {
            // A device found earlier is reused without a new scan; only a null device triggers
            // openReader here.
            if (usbReader==null) {
                openReader(mContext);
            }
            usbConn = mUsbManager.openDevice(usbReader);

            opened = usbConn != null;
            usbIntIn = usbReader.getInterface(0);
            // 0x80 is the USB IN direction, so the endpoint pointing toward the host is used for
            // replies, whichever index it has on interface 0.
            if(0x80 ==  usbIntIn.getEndpoint(1).getDirection()){
                end_in = usbIntIn.getEndpoint(1);
                end_out = usbIntIn.getEndpoint(0);
            }else{
                end_in = usbIntIn.getEndpoint(0);
                end_out = usbIntIn.getEndpoint(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //首次打开失败时重新查找设备再打开
        if (!opened) {

            try {
                // The retry always rescans, replacing usbReader and mUsbManager before opening
                // again.
                openReader(mContext);
                usbConn = mUsbManager.openDevice(usbReader);
                usbIntIn = usbReader.getInterface(0);
                if(0x80 ==  usbIntIn.getEndpoint(1).getDirection()){
                    end_in = usbIntIn.getEndpoint(1);
                    end_out = usbIntIn.getEndpoint(0);
                }else{
                    end_in = usbIntIn.getEndpoint(0);
                    end_out = usbIntIn.getEndpoint(1);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        byte[] recvMessage = null;
        if (usbConn != null) {
            try {

                // The interface is claimed with force true, so it is taken from any kernel driver
                // that holds it.
                usbConn.claimInterface(usbIntIn, true);
                long safeTime = System.currentTimeMillis();
                int ret = usbConn.bulkTransfer(end_out, cmd, cmd.length, -1);
                setLog("usb send ret[" + ret + "] time[" + (System.currentTimeMillis() - safeTime) + "] send[" + toHexString(cmd) + "]");

                if (readResult){
                    byte[] rtByte = new byte[128];
                    // A reply is read into a 128-byte buffer with a 5000 ms timeout; longer
                    // replies are cut to 128 bytes, and no data leaves recvMessage null.
                    ret = usbConn.bulkTransfer(end_in, rtByte, rtByte.length, 5000);
                    if (ret > 0) {
                        recvMessage = Arrays.copyOfRange(rtByte, 0, ret);
                        setLog("usb receive ret[" + ret + "] result[" + toHexString(recvMessage) + "]");
                    }
                }
                // The connection is closed after every command, so each call pays for a fresh open
                // and claim.
                usbConn.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        methodLock.unlock();
        return recvMessage;
    }


    //延时
    private void threadSleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    //检查打印机是否打开
    protected void checkHasOpenPrinter()throws ZenridexException {
        // Checks only that a device was found; it does not open a connection or test permission.
        if (usbReader == null) {
            throw new DeviceNotOpenException();
        }

    }

    /**
     * Power is switched through FingerPrint.printerPower, with 1 from start and 0 from stop.
     */
    private void setPrinterPower(int on_off) {
        FingerPrint.printerPower(on_off);
    }


    /**
     * Timing and USB traffic lines from this class are logged under one debug tag.
     */
    private void setLog(String log) {
        Log.d("taxx", log);
    }

}
