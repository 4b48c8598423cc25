/*
 * Static helpers for byte arrays and files: a numeric version comparison, joining two byte arrays,
 * an additive checksum and an XOR checksum over a buffer, and two file readers, one returning all
 * bytes and one returning only the last text line. The methods do not call one another and keep no
 * state.
 */
package com.common.service.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ToolUtil {

    /**
     * 比较版本号的大小,前者大则返回1,后者大返回-1,相等则返回0
     *
     * @return >0 前者大
     */
    public static int compareVersion(String version1, String version2) {
        int result = 0;

        if (version1.equals(version2)) {
            return 0;
        }
        // Both strings are split on dots and underscores, so "1.2_3" gives three parts; every part
        // must parse as a long, otherwise parseLong throws NumberFormatException.
        String version[] = version1.split("[._]");
        String version_[] = version2.split("[._]");

        long com = 0, diff = 0;
        int len = Math.min(version.length, version_.length);
        int i = 0;
        // Shared parts are compared left to right; at the first difference the loop breaks with i
        // at that index.
        for (i = 0; i < len; i++) {
            com = Long.parseLong(version[i]);
            diff = com - Long.parseLong(version_[i]);
            if (diff != 0) {
                break;
            }
        }
        // When all shared parts match, the longer version wins only if one of its extra parts is
        // above zero: "1.2.0" against "1.2" gives 0, while "1.2.1" against "1.2" gives 1.
        if (diff == 0) {
            for (int j = i; j < version.length; j++) {
                if (Long.parseLong(version[j]) > 0) {
                    return 1;
                }
            }
            for (int j = i; j < version_.length; j++) {
                if (Long.parseLong(version_[j]) > 0) {
                    return -1;
                }
            }
            return 0;
        } else {
            // Only the sign of the first differing part counts, so "2.0" against "1.9" gives diff
            // 1 and a result of 1.
            result = diff > 0 ? 1 : -1;
        }
        return result;
    }

    /**
     * Builds a new array with data1 first. If either argument is null, the other array is returned
     * itself, not a copy, and null comes back when both are null.
     */
    public static byte[] addBytes(byte[] data1, byte[] data2) {
        if (data1 == null) {
            if (data2 == null) {
                return null;
            } else {
                return data2;
            }
        } else if (data2 == null) {
            return data1;
        }

        byte[] data3 = new byte[data1.length + data2.length];
        System.arraycopy(data1, 0, data3, 0, data1.length);
        System.arraycopy(data2, 0, data3, data1.length, data2.length);
        return data3;
    }
    /**
     * 计算累加和，取最低位
     */
    public static byte sumCheck(byte[] buf){
        // Bytes are added as signed values, so 0xFF counts as -1; for 0x80 and 0x90 the sum is
        // -240, and masking keeps its low byte 0x10, the same as the unsigned sum 0x110.
        int sum = 0;
        for (int j = 0; j < buf.length; j++) {
            sum += buf[j];
        }
        return (byte)(sum & 0x00FF) ;
    }
    public static byte getXor(byte[] datas) {
        // The array must hold at least one byte, because the first byte seeds the result; for 0x01
        // and 0x03 the result is 0x02.
        byte temp = datas[0];
        for (int i = 1; i < datas.length; i++) {
            temp ^= datas[i];
        }
        return temp;
    }

    public static byte[] getBytesFromFile(String filename) throws IOException {
        InputStream is = null;
        DataInputStream dis = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        try {
            is = new FileInputStream(filename);
            bis = new BufferedInputStream(is);
            dis = new DataInputStream(bis);
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            byte[] buffer = new byte[1024];
            int length = 0;
            // Copies 1 KB blocks into the in-memory buffer until read returns -1 at end of file.
            while ((length = dis.read(buffer)) >= 0) {
                dos.write(buffer, 0, length);
            }
            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (null != is) {
                is.close();
            }
            if (null != dis) {
                dis.close();
            }
            if (null != bis) {
                bis.close();
            }
            if (null != bos) {
                bos.close();
            }
            if (null != dos) {
                dos.close();
            }
        }
    }

    public static String getFileContent(String filename) {
        String str = null;
        File file = null;
        try {
            file = new File(filename);
            // A path that is not an existing file is created as an empty file, and null is
            // returned.
            if (file.isFile() && file.exists()) {
                InputStreamReader isr = new InputStreamReader(
                        new FileInputStream(file));
                BufferedReader br = new BufferedReader(isr);
                String mimeTypeLine = null;
                // Each line overwrites str, so only the file's last line is returned; an empty
                // file gives null.
                while ((mimeTypeLine = br.readLine()) != null) {
                    str = mimeTypeLine;
                }
                isr.close();
                br.close();
            } else {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

}
