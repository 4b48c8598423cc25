/*
 * Wraps a single T2OReader created with the object and passes each call straight to it, turning
 * its results into int codes, a String or a Bundle. A caller opens the device with the stored
 * Context, then checks the SAM, looks for a card and reads its base data, and finally closes it.
 * No order is enforced here, so each call relies on the caller having opened the reader. The
 * nested enum turns the SDK's int status codes into readable descriptions.
 */
package cn.gov.galralix.cht.device.managerservice;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.zenridex.tps550.api.idcard.T2OReader;

public class IDCardReader {
    private static final String TAG = "IDCardReader";
    /**
     * Created with each instance and never reassigned in this class, so every method shares the
     * same reader and its open state.
     */
    private T2OReader mT2OReader = new T2OReader();
    private Context mContext;

    public IDCardReader(Context context) {
        mContext = context;
    }

    /**
     * Reports 0 on success and -1 on failure; these are not ErrorCode values, so
     * findDescByCode(-1) yields the UNRECOGNIZED_ERROR description.
     */
    public int openDevice() {
        if (mT2OReader == null) return -1;
        if (mT2OReader.openReader(mContext)) return 0;
        return -1;
    }

    public int closeDevice() {
        if (mT2OReader == null) return -1;
        // Any result of closeReader is not checked, so 0 comes back whenever the reader exists.
        mT2OReader.closeReader();
        return 0;
    }

    /**
     * 校验sam状态
     * @return {@link ErrorCode}
     */
    public int getSAMStatus() {
        // Without a reader the fallback is 0x24 (36), the same code findDescByCode falls back to
        // for unknown values, so either result can be passed to it.
        if (mT2OReader == null) return ErrorCode.UNRECOGNIZED_ERROR.getCode();
        return mT2OReader.getIDSamStatusUSB();
    }

    /**
     * 获取SAM-ID
     *
     * @return SAM信息
     */
    public String getSAMID() {
        if (mT2OReader == null) return null;
        return mT2OReader.getIDSam();
    }

    /**
     * 寻找身份证
     *
     * @return SDK错误码
     */
    public int findCard() {
        if (mT2OReader == null) return ErrorCode.UNRECOGNIZED_ERROR.getCode();
        return mT2OReader.findIDCardUSB();
    }

    /**
     * 读取基本信息
     *
     * @return 基本信息列表
     */
    public Bundle readBaseMsg() {
        if (mT2OReader == null) return null;
        return mT2OReader.readIDCardUSB(true);
    }

    /**
     * 以下为 T2O 返回错误码与错误码说明
     */
    public enum ErrorCode {
        /**
         * Codes are hex: 0x10 is 16, not the same as 0x1, and LENGTH_ERROR (0x11) and
         * LENGTH_ERROR_2 (0x3f) are separate codes with similar meanings.
         */
        SUCCESS(0x90, "操作成功"),//操作成功
        NO_CONTENT(0x91, "居民身份证中无此项内容"),//居民身份证中无此项内容
        FIND_ID_CARD_SUCCESS(0x9F, "寻找居民身份证成功"),//居民身份证寻卡成功
        PORT_OPEN_FAILED(0x1, "端口打开失败/端口尚未打开/端口号不合法"),//端口打开失败
        RECEIVE_TIMEOUT(0x2, "PC接收超时，在规定的时间内未接收到规定长度的数据"),//接收超时
        DATA_TRANSFER_ERROR(0x3, "数据传输错误"),//数据传输错误
        SAM_A_NOT_AVAILABLE(0x5, "SAM_A串口不可用"),//SAM串口不可用
        FILE_OPEN_FAILED(0x9, "打开文件失败"),//文件打开失败
        CHECKSUM_ERROR(0x10, "接收业务终端数据的校验和错"),//接收数据校验和错
        LENGTH_ERROR(0x11, "接收业务终端数据的长度错"),//接收数据长度错
        COMMAND_ERROR(0x21, "接收业务终端的命令错误，包括命令中的各种数值或逻辑搭配错误"),//接收命令错误
        UNAUTHORIZED(0x23, "越权操作"),
        UNRECOGNIZED_ERROR(0x24, "无法识别的错误"),//无法识别错误
        FIND_ID_CARD_FAILED(0x80, "寻找居民身份证失败"),//寻找居民身份证失败
        SELECT_ID_CARD_FAILED(0x81, "选取居民身份证失败"),//选取居民身份证失败
        ID_CARD_AUTHENTICATION_FAILED(0x31, "居民身份证认证SAM_A失败"),
        SAM_A_AUTHENTICATION_FAILED(0x32, "SAM_A认证居民身份证失败"),
        INFO_VERIFICATION_FAILED(0x33, "信息验证失败"),//信息验证失败
        FINGERPRINT_VERIFICATION_ERROR(0x37, "指纹信息验证错误"),
        LENGTH_ERROR_2(0x3f, "信息长度错误"),//信息长度错误
        UNRECOGNIZED_ID_CARD_TYPE(0x40, "无法识别的居民身份证类型"),
        READ_ID_CARD_FAILED(0x41, "读居民身份证操作失败"),//读居民身份证操作失败
        GET_RANDOM_NUMBER_FAILED(0x47, "取随机数失败"),//取随机数失败
        SAM_A_SELF_CHECK_FAILED(0x60, "SAM_A自检失败，不能接收命令"),//SAM_A自检失败
        SAM_A_UNAUTHORIZED(0x66, "SAM_A没经过授权，无法使用"),//SAM_A未被授权
        ;
        private final int code;
        private final String description;

        ErrorCode(int code, String description) {
            this.code = code;
            this.description = description;
        }

        public int getCode() {
            return code;
        }

        public String getDescription() {
            return description;
        }


        /**
         * 根据code 查找其信息
         *
         * @param code 目标值
         * @return 查找到则返回信息，否则返回 UNRECOGNIZED_ERROR
         */
        public static String findDescByCode(int code) {
            // Linear search over all constants; no two constants share a code, so at most one can
            // match.
            for (ErrorCode type : values()) {
                if (type.getCode() == code) {
                    return type.getDescription();
                }
            }
            // For example code 0x99 matches nothing, is logged here and falls through to the
            // description for 0x24.
            Log.d("T2OReader", "not find code = " + code);
            return UNRECOGNIZED_ERROR.getDescription();
        }

        @Override
        public String toString() {
            // The code prints in decimal, so SUCCESS renders as "144: 操作成功".
            return code + ": " + description;
        }
    }


}
