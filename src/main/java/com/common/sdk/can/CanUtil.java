/*
 * Drives the can0 interface through root shell commands: the ip tool sets the bitrate, brings the
 * link up or down and reports its state, cansend transmits a frame, and a background thread runs
 * candump and turns each output line into a CanRecvInfo for the registered listener. The state
 * lives in static fields shared by all callers: the listener, the single receive thread, and the
 * isRecv flag that canSend clears while its command runs. open sets the bitrate before bringing
 * the link up. canRecv starts the dump thread only if none is recorded, and close interrupts that
 * thread and drops its reference.
 */
package com.common.sdk.can;

import android.util.Log;

import com.zenridex.tps550.api.util.ShellUtils;
import com.zenridex.tps550.api.util.StringUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Function description: Can操作类
 */

public class CanUtil {
    /**
     * 标准帧
     */
    public static final int STANDARD_FRAME_FORMAT = 0;
    /**
     * 扩展帧
     */
    public static final int EXTEND_FRAME_FORMAT = 1;
    /**
     * 数据帧
     */
    public static final int DATA_FRAME_TYPE = 0;
    /**
     * 远程帧
     */
    public static final int REMOTE_FRAME_TYPE = 1;
    /**
     * While false, lines read by the dump thread are discarded without parsing; canSend clears it
     * for the length of its command and canRecv sets it.
     */
    private static boolean isRecv = false;
    private static CanOperationListener mCanOperationListener;
    private static String TAG = "CanUtil";

    /**
     * CAN 关闭
     * @return 0成功 -1 操作失败
     */
    public static int close(){
        // The link is taken down first; the return value comes from this command alone.
        ShellUtils.CommandResult mCommandResult = ShellUtils.execCommand("ip link set can0 down",true);

        // Clearing the reference lets a later canRecv start a new dump thread.
        if(thread != null){
            thread.interrupt();
            thread = null;
        }
        if (mCommandResult.result == 0) {
            Log.d("tagg","can close");
            return 0;
        }else {
            return -1;
        }
    }

    /**
     * CAN 打开
     * @param bitrate 波特率
     * @return 0成功 -1 操作失败
     */
    public static int open(int bitrate){
        // The bitrate result is not checked here; the value returned comes from the link-up
        // command alone.
        setBitRate(bitrate);
        ShellUtils.CommandResult mCommandResult = ShellUtils.execCommand("ip link set can0 up",true);
        if (mCommandResult.result == 0) {
            Log.d("tagg","can open");
            return 0;
        }else {
            return -1;
        }
    }

    /**
     * CAN 状态查询
     * @return 0关闭状态 1打开状态
     */
    public static int getStatus(){
        ShellUtils.CommandResult mCommandResult = ShellUtils.execCommand("ip -details link show can0",true);
        // The state is found by searching the detailed link output for the text "state UP"; any
        // other output reads as closed (0).
        if (mCommandResult.successMsg.contains("state UP")) {
            return 1;
        }else {
            return 0;
        }
    }

    /**
     * CAN 设置波特率
     * @param bitrate 波特率
     * @return 0成功 -1 操作失败
     */
    public static int setBitRate(int bitrate){
        // The bitrate is appended as a decimal number, e.g. 250000 gives "ip link set can0 type
        // can bitrate 250000".
        ShellUtils.CommandResult mCommandResult = ShellUtils.execCommand("ip link set can0 type can bitrate " + bitrate ,true);
        if (mCommandResult.result == 0) {
            return 0;
        }else {
            return -1;
        }
    }

    /**
     * CAN 发送
     * @param frame_type 帧类型取值范围：0或1 ，{@link CanUtil#STANDARD_FRAME_FORMAT 标准帧}(0) 或{@link CanUtil#EXTEND_FRAME_FORMAT 扩展帧}(1）
     * @param data_type 数据类型取值范围：0或1 ，{@link CanUtil#DATA_FRAME_TYPE 数据帧}(0) 或{@link CanUtil#REMOTE_FRAME_TYPE 远程帧}(1）
     * @param id 16进制字符串，标准帧最长3位，扩展帧最长8位
     * @param data CAN 发送字节数组，长度范围（1 ~ 8）
     * @return 0成功 -1 操作失败
     * @throws WrongParamException 发送参数错误时抛出异常
     */
    public static int canSend(int frame_type ,int data_type,String id, byte[] data) throws WrongParamException {
        // The id must be hex with no leading zero, at most 3 digits for standard and 8 for
        // extended; data must hold 1 to 8 bytes even for remote frames, which do not send them.
        // Example: standard "7FF" passes, "07F" fails on the leading zero, extended "123456789"
        // fails on length.
        if(!id.matches("^[A-Fa-f1-9][A-Fa-f0-9]*$")||(frame_type!=STANDARD_FRAME_FORMAT&&frame_type!=EXTEND_FRAME_FORMAT)||
        (data_type!=DATA_FRAME_TYPE&&data_type!=REMOTE_FRAME_TYPE)||(frame_type == 0&&id.length() > 3)||(frame_type == 1&&id.length() > 8)||(data.length<=0||data.length>8)) {
            throw new WrongParamException();
        }
        ShellUtils.CommandResult mCommandResult = null;
        // Lines the receive thread reads while the send command runs are dropped.
        isRecv = false;
        if(frame_type == STANDARD_FRAME_FORMAT){
            if(data_type == DATA_FRAME_TYPE){
                // The command is "cansend can0 ", the id, "#", then the hex text of the data.
                mCommandResult = ShellUtils.execCommand("cansend can0 "+id+"#"+StringUtil.toHexString(data),true);
            }else if(data_type == REMOTE_FRAME_TYPE){
                // Remote frames send "R" in place of data.
                mCommandResult = ShellUtils.execCommand("cansend can0 "+id+"#R",true);
            }
        }else if(frame_type == EXTEND_FRAME_FORMAT){
            if(data_type == DATA_FRAME_TYPE){
                // Extended ids are padded with leading zeros to the 8 digits that mark an extended
                // frame, for cansend as for candump when frames are read back.
                mCommandResult = ShellUtils.execCommand("cansend can0 "+"00000000".substring(id.length())+id+"#"+StringUtil.toHexString(data),true);
            }else if(data_type == REMOTE_FRAME_TYPE){
                // Example: id "ABC" has 3 characters, so the substring from index 3 gives "00000"
                // and the command carries "00000ABC#R".
                mCommandResult = ShellUtils.execCommand("cansend can0 "+"00000000".substring(id.length())+id+"#R",true);
            }
        }
        // Restored whether or not the send succeeded.
        isRecv = true;
        if (mCommandResult.result == 0) {
            return 0;
        }else {
            return -1;
        }
    }


    /**
     * The single dump thread, null when none is recorded; canRecv, close and the thread's own
     * cleanup all read or clear it.
     */
    private static Thread thread;
    /**
     * Calling this while a thread is recorded only replaces the listener, which the running thread
     * reads afresh on each line.
     */
    public static void canRecv(CanOperationListener canOperationListener) {
        isRecv = true;
        mCanOperationListener = canOperationListener;
        ExuseGetCmd("candump can0");
    }

    /**
     * Runs the command in a root shell on a new thread and parses each output line until the
     * output ends.
     */
    private static void ExuseGetCmd(final String command) {
        // The reference is cleared by close, or by the thread itself when the dump process ends.
        if(thread != null){
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                DataOutputStream dos = null;
                Process process = null;
                try {
                    process = Runtime.getRuntime().exec("su");
                    dos = new DataOutputStream(process.getOutputStream());

                    // Writing exit after the command makes the shell end once candump ends, so
                    // readLine then returns null and the loop stops.
                    dos.writeBytes(command + "\n");
                    dos.writeBytes("exit\n");
                    dos.flush();

                    InputStream inputStream = process.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String msgline;
                    while (null != (msgline = bufferedReader.readLine())) {
                        if(isRecv){
                            Log.d("tagg","can recv >>"+msgline);
                            if(mCanOperationListener != null){
                                    int position=0;
                                    int position1=0;
                                    int linelength=msgline.length();
                                    CanRecvInfo canRecvInfo = new CanRecvInfo();
                                    try {
                                        // candump 行格式：id 从第8列开始，长度在 [] 中，其后为数据
                                        if(msgline.contains("can0")){
                                            // Example: for "  can0  123   [2]  11 22" the id is
                                            // the text from index 8 up to "[" with spaces removed
                                            // ("123"), the length is "2" from between the
                                            // brackets, and the data after "]" becomes "1122".
                                            position = msgline.indexOf("[",8);
                                            position1 = msgline.indexOf("]",position);
                                            String recvid = msgline.substring(8,position).replace(" ","");
                                            String len = msgline.substring(position+1,position1);
                                            String recvdata = msgline.substring(position1+1,linelength).replace(" ","");
                                            if(!recvid.isEmpty()){
                                                canRecvInfo.setRecvId(recvid);
                                                // candump prints extended ids with 8 digits
                                                if(recvid.length() == 8){
                                                    canRecvInfo.setFrameFormat(EXTEND_FRAME_FORMAT);
                                                }else {
                                                    canRecvInfo.setFrameFormat(STANDARD_FRAME_FORMAT);
                                                }
                                            }
                                            // A missing bracket or a non-numeric length throws
                                            // here, and the catch below skips the line without
                                            // calling the listener.
                                            canRecvInfo.setRecvDataLen(Integer.valueOf(len));
                                            if(!recvdata.isEmpty()){
                                                // A data part reading "remote request" becomes
                                                // "remoterequest" once spaces are removed and marks
                                                // a remote frame.
                                                if(recvdata.equals("remoterequest")){
                                                    canRecvInfo.setFrameType(REMOTE_FRAME_TYPE);
                                                }else {
                                                    // Other data text is converted from hex to bytes;
                                                    // recvDataLen keeps the bracket value, not the array
                                                    // length.
                                                    byte[] recvbyte = StringUtil.toBytes(recvdata);
                                                    canRecvInfo.setFrameType(DATA_FRAME_TYPE);
                                                    canRecvInfo.setRecvData(recvbyte);
                                                }
                                            }

                                            Log.d("tagg","canInput >> ");
                                            // The listener runs on this receive thread, so a slow
                                            // listener delays later lines; an exception it throws
                                            // loses only this line.
                                            mCanOperationListener.canInput(canRecvInfo);
                                        }
                                    }catch(Exception e){
                                        e.printStackTrace();
                                    }

                            }
                        }
                    }
                    Log.d("tagg","break");
                    inputStream.close();
                    bufferedReader.close();
                    process.waitFor();
                    process.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Only the thread that is still recorded clears the reference, so a newer
                    // thread started after close keeps its entry.
                    if (thread == Thread.currentThread()) {
                        thread = null;
                    }
                    try {
                        if (dos != null) {
                            dos.close();
                        }
                        if(process!=null){
                            process.destroy();
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }



    /**
     * True when the id starts with five zeros followed only by hex digits: "00000ABC" and "00000"
     * match, "0000ABCD" does not.
     */
    public static boolean isZeroBefore(String id){
        Pattern pattern = Pattern.compile("^00000[0-9A-Fa-f]*$");
        Matcher match= pattern.matcher(id);

        return match.matches();
    }



}
