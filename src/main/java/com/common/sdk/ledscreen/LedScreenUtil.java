/*
 * Drives a serial display strip through static state: openLedScreen opens the port and marks it
 * usable, the other calls build short command byte sequences and write them through sendDataByte,
 * and closeLedScreen releases the stream and port. Since the state is static, one port is shared
 * by every caller, and calls made before a successful open or after close send nothing and only
 * log. modifyBaud needs the port open, because it sends the rate command before reopening the port
 * by its stored name at the new rate.
 */
package com.common.sdk.ledscreen;

import android.util.Log;

import com.zenridex.tps550.api.serial.Serial;

import java.io.OutputStream;

/**
 * Function description: 扁平显示条操作类
 */

public class LedScreenUtil {
    /**
     * 灭屏
     */
    public static final int character_none_bright = 0;
    /**
     * 单价
     */
    public static final int character_unit_price = 1;
    /**
     * 总价
     */
    public static final int character_total_price = 2;
    /**
     * 收款
     */
    public static final int character_collect_bill = 3;
    /**
     * 找零
     */
    public static final int character_give_change = 4;

    private static OutputStream outputStream;
    private static Serial serial;
    /**
     * 0 after a successful open, -1 after close; sendDataByte writes only while it is 0.
     */
    private static int flag = -1;
    /** The display's rate: 2400 until modifyBaud changes it. */
    private static int baudRate = 2400;
    private static String portName;

    /**
     * 初始化打开串口
     * @param port 串口号，例如“/dev/ttyMT2”
     */
    public static void openLedScreen(String port){
        try {
            // Opened at the display's rate: 2400, or the rate modifyBaud last set.
            portName = port;
            // If this throws, flag is not set to 0, so after a close every send is refused;
            // portName is already stored.
            serial = new Serial(port,baudRate,0);
            outputStream = serial.getOutputStream();
            flag = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置最右侧小字的显示型号
     * @param num  {@link LedScreenUtil#character_none_bright}(灭屏),
     */
    public static void switchCharacter(int num){
        byte[] data = null;
        // Each known constant sends 0x1b, 0x73 and then 0x30 plus the constant, e.g.
        // character_total_price (2) gives 0x32; any other number sends the same bytes as
        // character_none_bright.
        switch (num){
            case character_none_bright:
                data = new byte[]{0x1b,0x73,0x30};
                break;
            case character_unit_price:
                data = new byte[]{0x1b,0x73,0x31};
                break;
            case character_total_price:
                data = new byte[]{0x1b,0x73,0x32};
                break;
            case character_collect_bill:
                data = new byte[]{0x1b,0x73,0x33};
                break;
            case character_give_change:
                data = new byte[]{0x1b,0x73,0x34};
                break;
            default:
                data = new byte[]{0x1b,0x73,0x30};
                break;
        }

        sendDataByte(data);
    }

    /**
     * 显示主字段内容
     * @param money 传入要显示的金额，例如“50”
     * @return 0成功，-1出错
     */
    public static int showInputMoney(String money){

        try {
            // A decimal point allows one extra character: "12345678" and "1234567.8" pass,
            // "123456789" fails; the check counts characters, not digits.
            if(money.contains(".")){
                if(money.length() > 9){
                    return -1;
                }
            }else {
                if(money.length() > 8){
                    return -1;
                }
            }
            byte[] data = money.getBytes("ISO-8859-1");
            // Prefix, amount and terminator go out in that order; the || chain stops at the first
            // failed write, which may leave part of the command already sent.
            if (sendDataByte(new byte[]{0x1b,0x51,0x41}) != 0 || sendDataByte(data) != 0
                    || sendDataByte(new byte[]{0x0d}) != 0) {
                return -1;
            }
            return 0;
        } catch (Exception e) {
            Log.d("tagg","金额转换出错");
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 清除主字段和小字号的内容
     */
    public static void clearAll(){
        sendDataByte(new byte[]{0x0c});
    }

    /**
     * 清除并复位
     */
    public static void reset(){
        sendDataByte(new byte[]{0x1b,0x40});
    }

    /**
     *修改串口波特率
     * @param baud 波特率只能是:"9600","4800","2400","1200","600","300”
     * @return 0成功，-1出错
     */
    public static int modifyBaud(String baud){
        int num = 0;
        if(baud.equals("9600")||baud.equals("4800")||baud.equals("2400")||baud.equals("1200")
                ||baud.equals("600")||baud.equals("300")){
            // The six accepted rates map in order to 0x30 through 0x35, e.g. 1200 gives 0x33; the
            // string check above means the default branch never runs.
            switch (Integer.valueOf(baud)){
                case 9600:
                    num = 0x30;
                    break;
                case 4800:
                    num = 0x31;
                    break;
                case 2400:
                    num = 0x32;
                    break;
                case 1200:
                    num = 0x33;
                    break;
                case 600:
                    num = 0x34;
                    break;
                case 300:
                    num = 0x35;
                    break;
                default:
                    break;
            }
        }else {
            return -1;
        }
        // The display switches its rate, and the port is reopened at the same rate.
        if(sendDataByte(new byte[]{0x02,0x42,(byte)num}) == 0){
            // The new rate is kept for every later openLedScreen; failures while closing or
            // reopening are not reflected in the 0 returned.
            baudRate = Integer.valueOf(baud);
            closeLedScreen();
            openLedScreen(portName);
            return 0;
        }else {
            return -1;
        }
    }


    /**
     * Returns 0 after a write, -1 when the port is not open, -2 when the stream is missing and -3
     * when the write throws; only showInputMoney and modifyBaud check the result.
     */
    private static int sendDataByte(byte[] data){
        if(flag == 0){
            if(outputStream == null){
                Log.d("tagg","串口输出流未初始化");
                return -2;
            }
            try {

                outputStream.write(data);
                Log.d("tagg","serial send >> "+toHexString(data));
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("tagg","数据发送出错");
                return -3;
            }
        }
        else {
            Log.d("tagg","串口未打开");
            return -1;
        }
    }

    /**
     * 扁平屏操作完毕后请调用该函数，关闭串口
     * @return 0成功
     */
    public static int closeLedScreen(){
        // The flag drops first, so sends are refused even if closing the stream throws; in that
        // case the port is left unclosed and -1 is returned.
        flag = -1;
        try {
            if(outputStream != null){
                outputStream.close();
                outputStream = null;
            }

            if(serial != null){
                serial.close();
                serial = null;
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }


    }

    /**
     * Gives two uppercase hex digits per byte, with masking so a negative byte prints as "FF";
     * null gives an empty string.
     */
    private static String toHexString(byte[] data) {
        if (data == null) {
            return "";
        } else {
            StringBuilder sBuilder = new StringBuilder();

            for (int i = 0; i < data.length; ++i) {
                String hex = Integer.toHexString(255 & data[i]);
                if (hex.length() == 1) {
                    sBuilder.append("0");
                }

                sBuilder.append(hex.toUpperCase());
            }

            return sBuilder.toString();
        }
    }


}
