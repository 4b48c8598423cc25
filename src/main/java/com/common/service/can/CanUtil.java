/*
 * Drives the can0 network interface through root shell commands: ip link brings it up or down,
 * sets its bitrate and reports its state, and cansend transmits frames. Receiving runs candump in
 * one background thread that parses each output line into a CanRecvInfo and hands it to a
 * listener. The listener, the isRecv flag and the thread reference are static and shared by all
 * callers, with no locking. canSend clears isRecv while its command runs, so lines the reader
 * thread reads in that window are dropped.
 */
package com.common.service.can;

import com.common.callback.ICanOperationListener;
import com.common.sdk.can.WrongParamException;
import com.common.service.util.TLog;
import com.zenridex.tps550.api.util.ShellUtils;
import com.zenridex.tps550.api.util.StringUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CanUtil {

    private static String TAG = CanUtil.class.getSimpleName();
    public static final int STANDARD_FRAME_FORMAT = 0; // 标准帧格式
    public static final int EXTEND_FRAME_FORMAT = 1; // 扩展帧格式

    public static final int DATA_FRAME_TYPE = 0; // 数据帧类型
    public static final int REMOTE_FRAME_TYPE = 1; // 远程帧类型

    /**
     * Replaced on each canRecv call; only the latest listener receives frames.
     */
    private static ICanOperationListener mCanOperationListener = null; // can操作监听器
    /**
     * Checked by the reader thread per line; while false, lines are read and discarded.
     */
    private static boolean isRecv = false; // 是否继续接收can数据
    /**
     * At most one candump reader runs; ExuseGetCmd will not start another while this is set.
     */
    private static Thread thread;

    /**
     * 关闭can
     *
     * @return int 0:操作成功, -1:操作失败
     */
    public static int close() {
        // Clearing the thread reference lets a later canRecv start a fresh reader; the return code
        // reflects only the ip command.
        ShellUtils.CommandResult result = ShellUtils.execCommand("ip link set can0 down", true);
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        if (result.result == 0) {
            TLog.d("can close");
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * 打开can
     *
     * @param bitRates can波特率
     * @return int 0:操作成功, -1:操作失败
     */
    public static int open(int bitRates) {
        // The setBitRate result is ignored; only the link-up command decides the return value.
        setBitRate(bitRates);
        ShellUtils.CommandResult result = ShellUtils.execCommand("ip link set can0 up", true);
        if (result.result == 0) {
            TLog.d("can open");
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * 获取can状态
     *
     * @return int 1:can已打开, 0:can未打开
     */
    public static int getStatus() {
        ShellUtils.CommandResult result = ShellUtils.execCommand("ip -details link show can0", true);
        // Only the command's standard output is searched; any output without "state UP", including
        // an error with empty output, yields 0.
        if (result.successMsg.contains("state UP")) {  // can已打开
            return 1;
        } else {                                 // can未打开
            return 0;
        }
    }

    /**
     * 设置波特率
     *
     * @param bitRate 波特率
     * @return int 0:操作成功, -1:操作失败
     */
    public static int setBitRate(int bitRate) {
        // The value goes into the command unchecked, e.g. 500000 gives "ip link set can0 type can
        // bitrate 500000".
        ShellUtils.CommandResult result = ShellUtils.execCommand("ip link set can0 type can bitrate " + bitRate, true);
        if (result.result == 0) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * 发送数据
     *
     * @param frameFormat 帧格式
     * @param frameType   帧类型
     * @param id          数据帧id
     * @param data        发送的数据
     * @return int 0:操作成功, -1:操作失败
     */
    public static int canSend(int frameFormat, int frameType, String id, byte[] data) throws WrongParamException {
        // The id must be hex with a nonzero first digit, so leading zeros are rejected. Standard
        // ids may have up to 3 digits and extended ids up to 8. Data must hold 1 to 8 bytes, even
        // for a remote frame, where it is not sent. A null id or data throws NullPointerException
        // instead of WrongParamException.
        if (!id.matches("^[A-Fa-f1-9][A-Fa-f0-9]*$") || (frameFormat != STANDARD_FRAME_FORMAT && frameFormat != EXTEND_FRAME_FORMAT) || (frameType != DATA_FRAME_TYPE && frameType != REMOTE_FRAME_TYPE) ||
                (frameFormat == STANDARD_FRAME_FORMAT && id.length() > 3) || (frameFormat == EXTEND_FRAME_FORMAT && id.length() > 8) || data.length <= 0 || data.length > 8) {
            throw new WrongParamException();
        }
        isRecv = false;
        ShellUtils.CommandResult result = null;
        // 0 and 1 here are the STANDARD/EXTEND format and DATA/REMOTE type constants; validation
        // above guarantees one branch runs, so result is non-null at the check below.
        if (frameFormat == 0) {
            if (frameType == 0) {
                // Builds "cansend can0 <id>#<data as StringUtil.toHexString gives it>".
                result = ShellUtils.execCommand("cansend can0 " + id + "#" + StringUtil.toHexString(data), true);
            } else if (frameType == 1) {
                // A remote frame sends "<id>#R"; the data array is not used.
                result = ShellUtils.execCommand("cansend can0 " + id + "#R", true);
            }
        } else if (frameFormat == 1) {
            if (frameType == 0) {
                // Extended ids are padded to 8 digits, so "1AB" is sent as "000001AB".
                result = ShellUtils.execCommand("cansend can0 " + "00000000".substring(id.length()) + id + "#" + StringUtil.toHexString(data), true);
            } else if (frameType == 1) {
                result = ShellUtils.execCommand("cansend can0 " + "00000000".substring(id.length()) + id + "#R", true);
            }
        }
        // Set true again even if canRecv was never called; it only matters once a reader thread
        // exists.
        isRecv = true;
        if (result.result == 0) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * 持续接收can数据
     *
     * @param canOperationListener can操作监听器
     */
    public static void canRecv(ICanOperationListener canOperationListener) {
        isRecv = true;
        mCanOperationListener = canOperationListener;
        // A second canRecv replaces the listener but starts no second candump, because the
        // existing thread is still set.
        ExuseGetCmd("candump can0");
    }

    private static void ExuseGetCmd(String cmdStr) {
        // thread stays set while candump runs; close() or the thread's own end clears it.
        if (thread != null) {
            return;
        }
        thread = new Thread(() -> {
            DataOutputStream dos = null;
            Process process = null;
            try {
                // The command is written to the su shell's stdin, followed by "exit", so the shell
                // ends once candump ends.
                process = Runtime.getRuntime().exec("su");
                dos = new DataOutputStream(process.getOutputStream());
                // 传递要执行的命令
                dos.writeBytes(cmdStr + "\n");
                dos.writeBytes("exit\n");
                dos.flush();
                InputStream inputStream = process.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                String status = null;
                // The loop ends only when the process output closes.
                while (true) {
                    if ((status = in.readLine()) == null) {
                        TLog.d("break");
                        break;
                    }
                    if (isRecv) {
                        TLog.d("can recv >>" + status);
                        if (mCanOperationListener != null) {
                            int length = status.length();
                            CanRecvInfo canRecvInfo = new CanRecvInfo();
                            try {
                                // The id is taken from index 8 up to the first "[", spaces
                                // removed; the bracket holds the length and the rest is data. For
                                // "  can0  123   [2]  01 AB", the id is "123", the length is 2 and
                                // the data is "01AB".
                                if (status.contains("can0")) {
                                    int leftIndex = status.indexOf("[", 8);
                                    int rightIndex = status.indexOf("]", leftIndex);
                                    String id = status.substring(8, leftIndex).replace(" ", "");
                                    // An empty id leaves recvId null and frameFormat at its
                                    // default 0, which is standard.
                                    if (!id.isEmpty()) {
                                        canRecvInfo.setRecvId(id);
                                        // candump prints extended ids with 8 digits
                                        boolean match = id.length() == 8;
                                        if (match) {
                                            canRecvInfo.setFrameFormat(EXTEND_FRAME_FORMAT);
                                        } else {
                                            canRecvInfo.setFrameFormat(STANDARD_FRAME_FORMAT);
                                        }
                                    }
                                    // A non-numeric length throws NumberFormatException, which the
                                    // catch below handles, so that line is skipped and the
                                    // listener is not called.
                                    canRecvInfo.setRecvDataLen(Integer.valueOf(status.substring(leftIndex + 1, rightIndex)));
                                    String data = status.substring(rightIndex + 1, length).replace(" ", "");
                                    if (!data.isEmpty()) {
                                        // Remote frames leave recvData null; the text appears as
                                        // "remote request" before spaces are stripped.
                                        if (data.equals("remoterequest")) {
                                            canRecvInfo.setFrameType(REMOTE_FRAME_TYPE);
                                        } else {
                                            byte[] recvData = StringUtil.toBytes(data);
                                            canRecvInfo.setFrameType(DATA_FRAME_TYPE);
                                            canRecvInfo.setRecvData(recvData);
                                        }
                                    }
                                    TLog.d("canInput >> ");
                                    mCanOperationListener.canInput(canRecvInfo);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                inputStream.close();
                in.close();
                process.waitFor();
                process.destroy();
                process = null;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The reference is cleared only if it still points to this thread. After close()
                // and a new canRecv, the old thread ending must not erase the new reader.
                if (thread == Thread.currentThread()) {
                    thread = null;
                }
                try {
                    if (dos != null) {
                        dos.close();
                    }
                    if (process != null) {
                        process.destroy();
                    }
                    process = null;
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * True when the id starts with five zeros followed only by hex digits, e.g. "000001AB" is true
     * and "1AB" is false; "00000" alone also matches.
     */
    public static boolean isZeroBefore(String id) {
        String pattern = "^00000[0-9A-Fa-f]*$";
        Pattern regex = Pattern.compile(pattern);
        Matcher matcher = regex.matcher(id);
        return matcher.matches();
    }
}
