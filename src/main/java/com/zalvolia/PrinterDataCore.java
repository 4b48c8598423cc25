/*
 * Turns an Android Bitmap into packed 1-bit raster rows for a printer and can wrap those rows in
 * printer commands. PrintDataFormat first halftones the image in one of three ways: Otsu
 * thresholding, Floyd–Steinberg error diffusion, or an 8×8 ordered mask. In each, bit 0x80 of a
 * byte is the leftmost dot and a set bit is black, and each stores the bytes per row and the row
 * count in BitmapWidth and PrintDataHeight. The chosen packer reads those two fields, so it must
 * run right after the converter for the same image. It then either builds cropped bands of 1D 76
 * 30 commands with 1B 4A feeds, adds one 8-byte header, LZO-packs the bytes, or returns them as
 * is. minColumn and maxColumn carry the crop range from RasterEncode into buildBandCommands.
 */
package com.zalvolia;

import LZO_Compress.LZOCompress;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * HalftoneMode picks the converter (1 = error diffusion, the default; 0 = threshold; 2 = mask),
 * and any other value produces no data. CompressMode 0 to 3 picks the packer, and any other value
 * returns the bytes like 2. ScaleMode is only copied into byte 3 of each band header. BitmapWidth
 * and PrintDataHeight are overwritten by every conversion, so two interleaved conversions on one
 * instance would mix their sizes.
 */
public class PrinterDataCore {
    //横向像素点的字节数
    public int BitmapWidth = 0;
    //图片数据行数
    public int PrintDataHeight = 0;
    //网点处理模式 0=二值化 1=FloydSteinberg  2=Bayer
    public byte HalftoneMode = 1;
    //分段光栅位图指令的 m 参数
    public byte ScaleMode = 0;
    //数据压缩模式 0=分段光栅指令 1=整图光栅指令 2=不打包 3=LZO压缩
    public byte CompressMode = 0;

    //最左端（Value>0）为了减少数据量
    private int minColumn = 0;
    //最右端（Value>0）为了减少数据量
    private int maxColumn = 0;

    //region  图片尺寸转换

    /// <summary>
    /// 重设大小
    /// </summary>
    /// <param name="b">原图片</param>
    /// <param name="w">宽</param>
    /// <param name="h">高</param>
    /// <returns></returns>
    public static Bitmap Tobitmap(Bitmap b, int w, int h) {
        // drawBitmap with a null source rect stretches the whole source into the destination rect,
        // so asking for 208×100 from a 203×100 image widens the picture by 5 columns rather than
        // adding a blank margin.
        Bitmap image = Bitmap.createBitmap(w, h, b.getConfig());
        Canvas canvas = new Canvas(image);
        canvas.drawBitmap(b, null, new Rect(0, 0, image.getWidth(), image.getHeight()), null);
        return image;
    }

    /// <summary>
    /// 图片数据包装打印指令   只能单色位图
    /// </summary>
    /// <param name="StripData">位图数据</param>
    /// <param name="Width">位图宽度  字节为单位</param>
    /// <param name="Height">位图高度</param>
    /// <returns></returns>
    private byte[] wrapRasterCommand(byte[] StripData, int Width, int Height) {
//        1D 76 30 m xL xH yL yH d1 d2 ...dk
//        参数说明:
//        m:参数有效
//        这里假设参数有效,因此 m 值为 0x30
//        xL XH:横向点阵的字节数
//        yL yH:纵向打印的行数
//        d1.. .dk:点阵的二进制码
//        说明:
//        dk=0,白色点;dk=1,黑色点
//        指令含义:打印一张点阵。
        try {
            // Output layout: an 8-byte header with m fixed at 0x30, then the data length as 4
            // little-endian bytes in bytes 8..11, then the data from byte 12. A 4800-byte strip
            // gives 4812 bytes with length bytes C0 12 00 00. Width and Height come from the
            // caller, not from the instance fields.
            byte bytLength = 8;
            byte[] byt = new byte[StripData.length + 4 + bytLength];
            byt[0] = 0x1D;
            byt[1] = 0x76;
            byt[2] = 0x30;
            byt[3] = 0x30;
            byt[4] = (byte) (Width % 256);//横向点阵字节数的低八位(用十进制表示)
            byt[5] = (byte) (Width / 256);//高八位
            byt[6] = (byte) (Height % 256);//纵向打印高度的低八位
            byt[7] = (byte) (Height / 256);//高八位
            byte[] l = intTo4Bytes(StripData.length);
            for (int i = 0; i < l.length; i++) {
                byt[bytLength + i] = l[i];
            }
            for (int i = 0; i < StripData.length; i++) {
                byt[12 + i] = (byte) StripData[i];
            }
            return byt;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /// <summary>
    /// LZO压缩
    /// </summary>
    /// <param name="PrintContent">待压缩数据</param>
    /// <returns></returns>
    private byte[] compressLzo(byte[] PrintContent) {
        // The output buffer is twice the input size, and outLength[0] receives the size the call
        // reports. Only that many bytes are copied into the exact-length result below. A fresh
        // 64000-byte array is passed as the last argument on every call.
        byte[] outData = new byte[PrintContent.length * 2];
        int[] outLength = new int[1];
        new LZOCompress().lzoCompressData(PrintContent, PrintContent.length, outData, outLength, new byte[64000]);
        Log.d("Print", "原图：" + PrintContent.length + "压缩后：" + outLength[0]);
        byte[] outputData = new byte[outLength[0]];
        for (int i = 0; i < outLength[0]; i++) {
            outputData[i] = outData[i];
        }
        return outputData;
    }

    /// <summary>
    /// BayerMode数据处理
    /// </summary>
    /// <param name="unprintBitmap">原图</param>
    /// <param name="thresoldoffset">偏移量</param>
    /// <returns></returns>
    private byte[] bayerDither(Bitmap unprintBitmap, int thresoldoffset) {
        // The mask compares darkness per dot, so the width is first made a multiple of 8 by
        // rescaling. Every row then fills whole bytes and the inner loop can read 8 pixels per
        // step.
        int OriginalBitmapWidth = unprintBitmap.getWidth();
        int OriginalPrintDataHeight = unprintBitmap.getHeight();

        //横向字节数
        int wBytes = (OriginalBitmapWidth + 7) >> 3;

        if (PrinterHelper.isLog) {
            Log.d("Print", "HTBayerCluster-> wBytes:" + wBytes);
        }

        //当横向点数量达不到8的倍数时补齐为8的倍数
        if (OriginalBitmapWidth % 8 != 0) {
            // Example: width 203 gives wBytes 26 and a rescaled width of 208. The height is kept,
            // so OriginalPrintDataHeight still equals Height.
            int SetWidth = wBytes * 8;
            unprintBitmap = Tobitmap(unprintBitmap, SetWidth, OriginalPrintDataHeight);
        }

        //格式化后的图片宽
        int Width = unprintBitmap.getWidth();
        int Height = unprintBitmap.getHeight();

        //BayerMode Mask
        byte clusterMask[][] = new byte[][]{
                {24, 10, 12, 26, 35, 47, 49, 37},
                {8, 0, 2, 14, 45, 59, 61, 51},
                {22, 6, 4, 16, 43, 57, 63, 53},
                {30, 20, 18, 28, 33, 41, 55, 39},
                {34, 46, 48, 36, 25, 11, 13, 27},
                {44, 58, 60, 50, 9, 1, 3, 15},
                {42, 56, 62, 52, 23, 7, 5, 17},
                {32, 40, 54, 38, 31, 21, 19, 29}
        };

        //单色位图缓冲区
        byte Monochrome[];
        int offset = 0;//当前字节的偏移量
        int color = 0;
        PrintDataHeight = Height;
        BitmapWidth = wBytes;

        int ARGBGrey;
        int[] pixels = new int[Width * Height];
        unprintBitmap.getPixels(pixels, 0, Width, 0, 0, Width, Height);
        for (int index = 0; index < pixels.length; index++) {
            //graycode
            color = pixels[index];
            //将原图转为灰度值并反相，然后加上thresoldoffset
            ARGBGrey = (byte) (Color.red(color) * 0.29891 + Color.green(color) * 0.58661 + Color.blue(color) * 0.11448) & 0xff;
            // Grey becomes darkness plus the offset, so a larger offset sets more bits. Grey 128
            // with offset 0 gives 127; with offset 20 it gives 147.
            pixels[index] = 255 - ARGBGrey + thresoldoffset;
        }

        // Width is already a multiple of 8 here, so width equals wBytes, and the buffer is exactly
        // wBytes bytes per row.
        int seed = (Width + 7);
        int width = seed / 8;
        //单色位图缓冲区光栅数据长度
        Monochrome = new byte[(seed >> 3) * PrintDataHeight];

        //BayerCluster
        for (int MonochromeColumn = 0; MonochromeColumn < OriginalPrintDataHeight; MonochromeColumn++) {
            //缓冲区单位字节偏移量
            offset = width * MonochromeColumn;
            for (int buffercolumn = 0; buffercolumn < Width; buffercolumn++) {
                // offset is advanced before the writes, so offset - 1 is the current byte. Each
                // pass of this loop consumes 8 pixels: seven explicit increments plus the loop's
                // own.
                offset++;
                // Shifting right by 2 maps 0..255 darkness to 0..63 for comparison with the mask
                // cell at [row & 7][column & 7]. Zero never sets a bit, and a value at least the
                // cell sets it. Darkness 127 gives 31, which sets 0x80 against cell 24 at row 0,
                // column 0, but leaves the bit clear against cell 35 at column 4.
                Monochrome[offset - 1] |= ((pixels[(MonochromeColumn * Width) + buffercolumn] >> 2) == 0) ? (byte) 0 : (((pixels[(MonochromeColumn * Width) + buffercolumn] >> 2) >= clusterMask[MonochromeColumn & 7][buffercolumn & 7]) ? (byte) (0x80) : (byte) 0);
                buffercolumn++;
                Monochrome[offset - 1] |= ((pixels[(MonochromeColumn * Width) + buffercolumn] >> 2) == 0) ? (byte) 0 : (((pixels[(MonochromeColumn * Width) + buffercolumn] >> 2) >= clusterMask[MonochromeColumn & 7][buffercolumn & 7]) ? (byte) (0x40) : (byte) 0);
                buffercolumn++;
                Monochrome[offset - 1] |= ((pixels[(MonochromeColumn * Width) + buffercolumn] >> 2) == 0) ? (byte) 0 : (((pixels[(MonochromeColumn * Width) + buffercolumn] >> 2) >= clusterMask[MonochromeColumn & 7][buffercolumn & 7]) ? (byte) (0x20) : (byte) 0);
                buffercolumn++;
                Monochrome[offset - 1] |= ((pixels[(MonochromeColumn * Width) + buffercolumn] >> 2) == 0) ? (byte) 0 : (((pixels[(MonochromeColumn * Width) + buffercolumn] >> 2) >= clusterMask[MonochromeColumn & 7][buffercolumn & 7]) ? (byte) (0x10) : (byte) 0);
                buffercolumn++;
                Monochrome[offset - 1] |= ((pixels[(MonochromeColumn * Width) + buffercolumn] >> 2) == 0) ? (byte) 0 : (((pixels[(MonochromeColumn * Width) + buffercolumn] >> 2) >= clusterMask[MonochromeColumn & 7][buffercolumn & 7]) ? (byte) (0x08) : (byte) 0);
                buffercolumn++;
                Monochrome[offset - 1] |= ((pixels[(MonochromeColumn * Width) + buffercolumn] >> 2) == 0) ? (byte) 0 : (((pixels[(MonochromeColumn * Width) + buffercolumn] >> 2) >= clusterMask[MonochromeColumn & 7][buffercolumn & 7]) ? (byte) (0x04) : (byte) 0);
                buffercolumn++;
                Monochrome[offset - 1] |= ((pixels[(MonochromeColumn * Width) + buffercolumn] >> 2) == 0) ? (byte) 0 : (((pixels[(MonochromeColumn * Width) + buffercolumn] >> 2) >= clusterMask[MonochromeColumn & 7][buffercolumn & 7]) ? (byte) (0x02) : (byte) 0);
                buffercolumn++;
                Monochrome[offset - 1] |= ((pixels[(MonochromeColumn * Width) + buffercolumn] >> 2) == 0) ? (byte) 0 : (((pixels[(MonochromeColumn * Width) + buffercolumn] >> 2) >= clusterMask[MonochromeColumn & 7][buffercolumn & 7]) ? (byte) (0x01) : (byte) 0);
            }
        }

        return Monochrome;
    }

    /// <summary>
    /// 根据图片数据处理模式，压缩模式 生成图片数据流
    /// </summary>
    /// <param name="unprintBitmap">原始图片</param>
    /// <param name="addlevel">灰度阈值偏移量</param>
    /// <returns></returns>
    public byte[] PrintDataFormat(Bitmap unprintBitmap, int addlevel) {
        // The converter call fills BitmapWidth and PrintDataHeight, which the packers below read,
        // so the two steps must stay in this order. When HalftoneMode matches none of the three
        // branches, processedData stays null. addlevel reaches the converter as its threshold
        // offset.
        try {
            //数据处理方式
            byte[] processedData = null;
            //处理数据
            if (HalftoneMode == 1) {
                processedData = floydSteinbergDither(unprintBitmap, addlevel);
            } else if (HalftoneMode == 0) {
                processedData = thresholdBitmap(unprintBitmap, addlevel);
            } else if (HalftoneMode == 2) {
                processedData = bayerDither(unprintBitmap, addlevel);
            }
            //压缩
            if (CompressMode == 0) {
                //返回拼接好的图片数据流
                return RasterEncode(processedData, 200);
            } else if (CompressMode == 1) {
                //返回打包后的单色光单图片数据流
                return wrapRasterCommand(processedData);
            } else if (CompressMode == 2) {
                //返回未打包的单色光单图片数据流
                return processedData;
            } else if (CompressMode == 3) {
                // Same steps as compressLzo, but this path logs through PrinterHelper.logcat along
                // with the call's return value.
                byte[] outData = new byte[processedData.length * 2];
                int[]  outLength=new int[1];
                int result= new LZOCompress().lzoCompressData(processedData, processedData.length, outData, outLength, new byte[64000]);
                PrinterHelper.logcat("lzo："+outLength[0]+"outData:"+outData.length+"result:"+result);
                byte[] outputData       =  null;
                outputData  = new byte[outLength[0]];
                for (int i = 0; i < outputData.length; i++) {
                    outputData[i] = outData[i];
                }
                return outputData;
            }
           // Reached for any CompressMode outside 0..3, which returns the halftoned bytes without
           // a header, the same as mode 2.
           return processedData;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /// <summary>
    /// LZO压缩的分包的指令数据
    /// </summary>
    /// <param name="PrintContent">未经压缩的单色位图图片数据流</param>
    /// <param name="Width">图片宽</param>
    /// <param name="Height">图片高</param>
    /// <returns></returns>
    public byte[] SubcontractingLzo(byte[] PrintContent, int Width, int Height) {
        // The header written around the compressed bytes carries the compressed length, while
        // Width and Height are written exactly as passed.
        byte[] printdata = compressLzo(PrintContent);
        return wrapRasterCommand(printdata, Width, Height);
    }

    //region  System.Copy实现
    public byte[] sysCopy(List<byte[]> srcArrays) {
        // The first pass sums the lengths so the result is allocated once at the exact size. The
        // second pass copies the arrays in list order. An empty list gives an empty array, and a
        // null element throws on .length.
        int len = 0;
        for (byte[] srcArray : srcArrays) {
            len += srcArray.length;
        }
        byte[] destArray = new byte[len];
        int destLen = 0;
        for (byte[] srcArray : srcArrays) {
            System.arraycopy(srcArray, 0, destArray, destLen, srcArray.length);
            destLen += srcArray.length;
        }
        return destArray;
    }

    /**
     * Unlike the mask mode, the width is not rescaled. A row whose width is not a multiple of 8
     * ends in a byte whose unused low bits stay 0.
     */
    private byte[] floydSteinbergDither(Bitmap unprintBitmap, int thresoldoffset) {
        int originalWidth = 0;
        int originalHeight = 0;
        //单色位图缓冲区
        byte Monochrome[] = null;
        originalWidth = unprintBitmap.getWidth();
        originalHeight = unprintBitmap.getHeight();
        try {
            //单色位图每行的字节数
            int bytesPerLine = (originalWidth + 7) >> 3;
            PrintDataHeight = originalHeight;
            BitmapWidth = bytesPerLine;
            int ARGBGrey;
            int color = 0;
            int[] pixels = new int[originalWidth * originalHeight];
            unprintBitmap.getPixels(pixels, 0, originalWidth, 0, 0, originalWidth, originalHeight);
            //单色位图缓冲区
            byte[] tempMonochrome = new byte[bytesPerLine * originalHeight];
            for (int index = 0; index < pixels.length; index++) {
                color = pixels[index];
                ARGBGrey = (byte) (Color.red(color) * 0.29891 + Color.green(color)
                        * 0.58661 + Color.blue(color) * 0.11448) & 0xff;
                // The offset is subtracted from grey, so a positive offset darkens the image. With
                // offset 20, grey 140 becomes 120, which falls at or below 128 and prints black.
                pixels[index] = ARGBGrey - thresoldoffset;
            }
            //实现照片的FloydSteinberg算法
            for (int y = 0; y < originalHeight; y++) {
                int greyIndex = y * originalWidth;
                for (int x = 0; x < originalWidth; x++) {
                    float oldColor = pixels[greyIndex];
                    float newColor = 0.0f;
                    // Values above 128 become white (255); exactly 128 becomes black (0).
                    if (pixels[greyIndex] > 128) {
                        newColor = 255;
                    } else {
                        newColor = 0;
                    }
                    pixels[greyIndex] = (int) newColor;
                    // The error goes 7/16 to the right, 3/16 below-left, 5/16 below and 1/16
                    // below-right. Each share is truncated toward zero, and shares that would land
                    // outside the image are dropped. Example: old value 100 and new value 0 give
                    // err 100, which adds 43, 18, 31 and 6.
                    float err = oldColor - newColor;
                    if (x < (originalWidth - 1)) {
                        pixels[greyIndex + 1] += (int) ((err * 7) / 16);
                    }
                    if (y < (originalHeight - 1)) {
                        if (x > 0) {
                            pixels[greyIndex + originalWidth - 1] += (int) ((err * 3) / 16);
                        }
                        pixels[greyIndex + originalWidth] += (int) ((err * 5) / 16);
                        if (x < (originalWidth - 1)) {
                            pixels[greyIndex + originalWidth + 1] += (int) ((err) / 16);
                        }
                    }
                    greyIndex += 1;
                }
            }
            //将灰度值按位转换为单色数据（1为黑，0为白）
            byte buffer;
            for (int y = 0; y < originalHeight; y++) {
                int index1 = y * originalWidth;
                int index2 = y * bytesPerLine;
                buffer = 0;
                for (int x = 0; x < originalWidth; ) {
                    int pixelIndex = x % 8;
                    // After diffusion every value is 0 or 255, so this test marks exactly the dots
                    // that were set to black.
                    if (pixels[index1++] <= 128) {
                        buffer |= (0x80 >> pixelIndex);
                    }
                    x++;
                    //凑满8个点或到行尾时写入一个字节
                    if (pixelIndex == 7 || x == originalWidth) {
                        tempMonochrome[index2++] = buffer;
                        buffer = 0;
                    }
                }
            }
            //内容存在缓存数组
            return tempMonochrome;
        } catch (Exception ex) {
            ex.printStackTrace();
            Monochrome = null;
            return Monochrome;
        }
    }

    /// <summary>
    /// 计算二值化阈值（Otsu）
    /// </summary>
    /// <param name="pixels">灰度值</param>
    /// <param name="w">宽</param>
    /// <param name="h">高</param>
    /// <returns></returns>
    public static int getThreshold(int[] pixels, int w, int h) {
        // Otsu's method over a 256-bin histogram. Every value in pixels must be 0..255 or data[pi]
        // throws, and w * h must equal pixels.length for the weights to add up.
        final int[] data = new int[256];
        int t = 0;
        int total = w * h;
        int sum = 0;
        for (int pi : pixels) {
            sum += pi;
            data[pi]++;
        }
        int sumB = 0;
        int wB = 0;
        int wF = 0;
        double varMax = 0;
        for (int i = 0; i < 256; i++) {
            wB += data[i];               // 累计像素数
            if (wB == 0) {
                continue;
            }
            wF = total - wB;
            // Once every pixel lies at or below i there is no foreground class, so no later split
            // can be scored.
            if (wF == 0) {
                break;
            }
            sumB += (i * data[i]);
            double mB = sumB * 1.0 / wB;
            double mF = (sum - sumB) * 1.0 / wF;
            double pB = wB * 1.0 / total;
            // pB times (1 - pB) times the squared mean gap is proportional to the between-class
            // variance of splitting at grey level i.
            double varBetween = pB * (1.0 - pB) * (mB - mF) * (mB - mF);
            // The strict comparison keeps the lowest level among equal scores. With half the
            // pixels at 0 and half at 255, levels 0 to 254 all score 16256.25, so t is 0.
            if (varBetween > varMax) {
                varMax = varBetween;
                t = i;
            }
        }
        // Returns 0 when nothing scores above 0. For example, when all pixels share one value the
        // loop stops at that value before scoring it.
        return t;
    }

    /**
     * Each row is either added to a band of raster rows or held in a run of all-zero rows. The
     * runs decide between printing blank rows and issuing a paper feed. p is the resolution passed
     * on to buildFeedCommands.
     */
    private byte[] RasterEncode(byte[] d, int p) {
        try {
            int iSendOffset = 0;
            int tmpLeft = 0;
            int tmpRight = 0;
            boolean bIsPrint = true;
            byte[] distData = new byte[BitmapWidth];
            List<byte[]> bandCmd = new ArrayList();
            List<byte[]> bandData = new ArrayList();
            List<byte[]> feedLines = new ArrayList();
            for (int line = 0; line < PrintDataHeight; line++) {
                iSendOffset = line * BitmapWidth;
                // A new array is needed for each row because bandData and feedLines keep
                // references to these arrays.
                distData = new byte[BitmapWidth];
                // bIsPrint stays true only for a row whose bytes are all 0x00; such a row goes to
                // feedLines below.
                bIsPrint = true;
                tmpLeft = 0;
                tmpRight = 0;
                for (int iCol = 0; iCol < BitmapWidth; iCol++) {
                    byte b = d[iSendOffset + iCol];
                    if (b != 0x00) {
                        if (iCol == 0) {
                            tmpLeft = 0;
                        } else if (tmpLeft > tmpRight) tmpLeft = tmpRight;
                        tmpRight = iCol;
                        bIsPrint = false;
                    }
                    distData[iCol] = b;
                }
                if (!bIsPrint) {
                    // A run of up to 24 blank rows is printed as raster rows inside the current
                    // band. A longer run first closes the pending band, then becomes feed
                    // commands. Example: 10 blank rows between two lines of text join the band,
                    // while 30 become 1B 4A 30 at resolution 200.
                    if (feedLines.size() > 0) {
                        if (feedLines.size() <= 24) {
                            bandData.addAll(feedLines);
                        } else {
                            if (bandData.size() > 0) bandCmd.add(buildBandCommands(bandData));
                            bandCmd.add(buildFeedCommands(feedLines, p));
                            bandData = new ArrayList();
                        }
                        feedLines = new ArrayList();
                    }
                    if (minColumn == 0) minColumn = tmpLeft;
                    else minColumn = minColumn < tmpLeft ? minColumn : tmpLeft;

                    // maxColumn is the rightmost non-zero byte column since the last band was
                    // built. buildBandCommands crops every row of the band to minColumn..maxColumn
                    // and resets both, so the row is counted after a band it ends is closed.
                    maxColumn = maxColumn >= tmpRight ? maxColumn : tmpRight;
                    bandData.add(distData);
                    // A band is closed when it reaches exactly 100 rows.
                    if (bandData.size() == 100) {
                        bandCmd.add(buildBandCommands(bandData));
                        bandData = new ArrayList();
                    }
                } else feedLines.add(distData);
            }
            // Trailing blank rows follow the same 24-row rule, and any rows still pending are
            // built into a last band.
            if (feedLines.size() > 0) {
                if (feedLines.size() <= 24) {
                    bandData.addAll(feedLines);
                    bandCmd.add(buildBandCommands(bandData));
                } else {
                    if (bandData.size() > 0) bandCmd.add(buildBandCommands(bandData));
                    bandCmd.add(buildFeedCommands(feedLines, p));
                }
            } else bandCmd.add(buildBandCommands(bandData));
            return sysCopy(bandCmd);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private byte[] buildFeedCommands(List<byte[]> lines, int p) {
        try {
            // The feed amount is rows * 8 / iUnit, so it equals the row count at resolution 200
            // and two thirds of it at 300.
            int iUnit = 8;
            if (p == 300) iUnit = 12;
            List<byte[]> bytFeedCmd = new ArrayList();
            byte[] bytFeed;
            int total = lines.size();
            //每条走纸指令最多240行
            for (int lineSum = 0; lineSum < total; lineSum += 240) {
                bytFeed = new byte[]{0x1B, 0x4A, 0};
                int remain = total - lineSum;
                if (remain > 240) {
                    bytFeed[2] = (byte) 240;
                } else {
                    bytFeed[2] = (byte) (remain * 8 / iUnit);
                }
                bytFeedCmd.add(bytFeed);
            }
            return sysCopy(bytFeedCmd);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private byte[] buildBandCommands(List<byte[]> bandData) {
        try {
            final int bLong = 2300;
            //每条指令最大纵向打印行数2300
            int bWidth = maxColumn - minColumn + 1;
            //图片横向字节数
            int bHeight = bandData.size();
            //图片高度
            byte bytLength = 8;
            //指令头长度
            //图纸指令生成
            byte[] bytHead = new byte[8];
            // Each 2300-row slice takes one 8-byte header. Example: 100 rows 48 bytes wide need 48
            // * 100 + 8 = 4808 bytes.
            byte[] bytOut = new byte[bWidth * bHeight + (bHeight % bLong > 0 ? bHeight / bLong + 1 : bHeight / bLong) * bytLength];
            int iSendHeight = 0;
            int iSend = 0;
            int i = 0;
            while (i < bHeight) {
                // All slices but the last take 2300 rows; the last takes the rest, so 2500 rows
                // become 2300 and 200.
                iSendHeight = (i + bLong) < bHeight ? bLong : bHeight - i;
                //打印指令
                bytHead[0] = 0x1D;
                bytHead[1] = 0x76;
                bytHead[2] = 0x30;
                bytHead[3] = ScaleMode;
                bytHead[4] = (byte) (bWidth % 256);//参考坐标系可得 X=xL+xH*256为参考坐标系横向点阵字节数
                bytHead[5] = (byte) (bWidth / 256);
                bytHead[6] = (byte) (iSendHeight % 256);//参考坐标系可得 Y=yL+yH*256为参考坐标系的纵向打印行数
                bytHead[7] = (byte) (iSendHeight / 256);
                System.arraycopy(bytHead, 0, bytOut, iSend, bytHead.length);
                iSend += bytHead.length;
                for (int row = 0; row < iSendHeight; row++) {
                    byte[] lineData = bandData.get(i + row);
                    //截取实际画面点字节
                    System.arraycopy(lineData, minColumn, bytOut, iSend, bWidth);
                    iSend += bWidth;
                }
                i = i + iSendHeight;
            }
            // Cleared so the next band's range is measured from its own rows only.
            minColumn = 0;
            maxColumn = 0;
            return bytOut;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /// <summary>
    /// 图片数据包装打印指令  只能单色位图
    /// </summary>
    /// <param name="byt_signal">单色位图数据</param>
    /// <returns></returns>
    private byte[] wrapRasterCommand(byte[] byt_signal) {
        try {
            byte bytLength = 8;
            // A single header covers the whole image with m = 0 and no length field. Example: 48
            // bytes by 100 rows writes 30 00 64 00 in bytes 4..7, and the output is 8 bytes longer
            // than the data.
            byte[] byt = new byte[byt_signal.length + bytLength];
            byt[0] = 0x1D;
            byt[1] = 0x76;
            byt[2] = 0x30;
            byt[3] = (byte) 0x0;
            byt[4] = (byte) (BitmapWidth % 256);
            byt[5] = (byte) (BitmapWidth / 256);
            byt[6] = (byte) (PrintDataHeight % 256);
            byt[7] = (byte) (PrintDataHeight / 256);
            for (int i = 0; i < byt_signal.length; i++) {
                byt[bytLength + i] = (byte) byt_signal[i];
            }
            return byt;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /// <summary>
    /// 将图片转黑白  二值化模式
    /// </summary>
    /// <param name="unprintBitmap">原图</param>
    /// <param name="thresoldoffset">偏移量</param>
    /// <returns></returns>
    private byte[] thresholdBitmap(Bitmap unprintBitmap, int thresoldoffset) {
        try {
            int originalWidth = unprintBitmap.getWidth();
            int originalHeight = unprintBitmap.getHeight();
            PrintDataHeight = originalHeight;
            //数据对齐的宽度，横向点数补齐为8的倍数
            int alignmentOriginalWidth = 0;
            if (originalWidth % 8 == 0) {
                //正好对齐，不用调整
                alignmentOriginalWidth = originalWidth;
            } else {
                // Example: width 203 rounds up to 208, so each row takes 26 bytes. Dots past 203
                // stay 0.
                alignmentOriginalWidth = (originalWidth / 8 + 1) * 8;
            }
            BitmapWidth = alignmentOriginalWidth / 8;
            //图片数据存的字节长度
            int bytelength = originalHeight * BitmapWidth;
            byte[] Monochrome = new byte[bytelength];
            int len = originalWidth * originalHeight;
            int[] pixels = new int[len];
            //获取原始图像指定区域的像素点信息
            unprintBitmap.getPixels(pixels, 0, originalWidth, 0, 0, originalWidth, originalHeight);
            //转为灰度值
            for (int i = 0; i < len; i++) {
                int color = pixels[i];
                // These greys only feed the histogram for getThreshold; the bit loop below reads
                // the bitmap again.
                pixels[i] = (byte) (Color.red(color) * 0.29891 + Color.green(color)
                        * 0.58661 + Color.blue(color) * 0.11448) & 0xff;
            }
            int threshold = getThreshold(pixels, originalWidth, originalHeight);
            Log.d("Print", "CreatePrintBitmpaData: threshold->" + threshold);
            for (int i = 0; i < bytelength; i++) {
                Monochrome[i] = 0;
            }
            //字节类型数据，偏移量
            int byteposition = 0;
            //遍历图片的每一行
            for (int y = 0; y < originalHeight; y++) {
                int[] linePixels = new int[originalWidth];
                // Each row starts at byte BitmapWidth * y, so padding bits at the end of a row
                // stay 0 whatever the row width.
                unprintBitmap.getPixels(linePixels, 0, originalWidth, 0, y, originalWidth, 1);
                //当前字节的位数
                int bitOffset = 0;
                for (int x = 0; x < originalWidth; x++) {
                    bitOffset++;
                    int p = linePixels[x];
                    //8位记录满了，换下一个字节
                    if (bitOffset > 8) {
                        byteposition++;
                        bitOffset = 1;
                    }
                    //纯白点不处理
                    if (p != -1) {
                        // The shift binds after the subtraction: bitOffset 1 gives 0x80 and
                        // bitOffset 8 gives 0x01.
                        int mask = 1 << 8 - bitOffset;
                        // Here the grey is truncated to int without the byte cast. A dot at or
                        // below the Otsu level prints black.
                        if ((int) (Color.red(p) * 0.29891 + Color.green(p) * 0.58661 + Color.blue(p) * 0.11448)
                                <= threshold) {
                            Monochrome[byteposition] |= mask;
                        }
                    }
                }
                //换下一行
                byteposition = BitmapWidth * (y + 1);
            }
            return Monochrome;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    //endregion

    //region 输出照片大小 按比例
    public static int getHeight(int w1, int h1, int w2) {
        // This returns w2 * h1 / w1; for example, w1 = 400, h1 = 200, w2 = 100 gives 50.
        double rat = (double) h1 / w1;
        // The division is done in double and the result is truncated. If w1 is 0 the ratio is
        // infinite or NaN, and the int cast then yields Integer.MAX_VALUE or 0.
        return (int) (w2 * rat);
    }
    //endregion

    //region 字节转换
    public byte[] intTo4Bytes(int length) {
        // Little-endian order: 300 (0x12C) becomes 2C 01 00 00.
        byte[] intByte = new byte[4];
        intByte[0] = (byte) (length & 0xFF);
        intByte[1] = (byte) ((length >> 8) & 0xFF);
        intByte[2] = (byte) ((length >> 16) & 0xFF);
        intByte[3] = (byte) ((length >> 24) & 0xFF);
        return intByte;
    }
    //endregion
}
