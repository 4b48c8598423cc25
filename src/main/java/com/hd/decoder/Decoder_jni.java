/*
 * Wraps a native barcode decoding library in one shared Java object with two groups of calls:
 * license calls and decoder calls. The license calls (generate_license, query_activate_counts,
 * get_feature) first run a permission check. They turn its code into a negative error, or they let
 * the native call go on. The decoder calls share the if_decoder_opened flag: decoder_iOpen sets it
 * when the native open returns 0, decoder_iClose clears it on 0, and the parameter, decode,
 * version and barcode setter calls refuse to run while it is 0. A native method that cannot be
 * linked becomes -201, or null for calls that return objects.
 */
package com.hd.decoder;

import android.content.Context;
import android.util.Log;

public class Decoder_jni {
    /**
     * Created lazily by getInstance and only ever assigned there, so after the first call every
     * caller of getInstance gets the same object and the same open flag.
     */
    private static Decoder_jni mNativeMethod = null;
    private static final String TAG = "Decoder_jni";
    private static final String VER = "1.1.3.2021116";
    /**
     * Set to 1 only when a native open returned 0. Reset to 0 only when a native close returned 0.
     * The parameter, decode, version and barcode setter calls check it before reaching native
     * code.
     */
    private int if_decoder_opened = 0;

    /**
     * Native entry points bound by the library loaded in the static block. Every public wrapper
     * catches UnsatisfiedLinkError from these, so an unlinked method gives an error value instead
     * of an exception.
     */
    private native int native_generate_license(Context context, String licc, String company, int product_id, String fea_phy_json, String dev_id);
    private native int native_query_activate_counts(Context context, String licc, int product_id, String vendor_info, String vc, int[] number);
    private native int native_get_feature(Context context, String file);
    private native int native_decoder_iOpen(Context context, String licc, String vc);
    private native int native_decoder_iClose(int nHandle);
    private native int native_decoder_iSetParameter(int nHandle, int nParamType, int nParam);
    /**
     * The Result object is built on the native side, and decoder_iDecode passes it to the caller
     * unchanged.
     */
    private native Result native_decoder_iDecode(byte[] imageBuffer, int width, int height);
    private native byte[] native_decoder_iGetDecoderVer();

    static {
        try {
            // A failed load is only logged, so the class still initialises. Each later native call
            // then throws UnsatisfiedLinkError, which the wrappers turn into -201 or null.
            System.loadLibrary("decoder_jni");
        } catch (UnsatisfiedLinkError localUnsatisfiedLinkError) {
            Log.e(TAG, "load jni.so failed");
        }
    }

    /**
     * The first call creates the instance, and later calls return that same object. Decoder state
     * kept in the instance is therefore shared by everyone who goes through this method.
     */
    public static Decoder_jni getInstance()  {
        if (mNativeMethod == null) {
            mNativeMethod = new Decoder_jni();
        }
        return mNativeMethod;
    }

    /* license */

    /**
     * generate_license(刷证) 用于生成License(证书). 6 inputs, 1 return value.
     *
     * @param context
     *                应用上下文。
     * @param licc
     *                string, 从官网下载的授权码(产品证书). 字符串的长度必须是28个(不能多,也不能少). 请妥善保管,
     *                该授权码不能被克隆.可以支持多个授权码组成，多个授权码用';'连接 如“XXXX-XXXXXXXX-XXXX;
     *                XXXX-XXXXXXXX-XXXX;XXXX-XXXXXXXX-XXXX;”
     * @param company
     *                本次安装的客户名字. 允许客户名字为空字符串.
     *                如果用户输入的客户名在官网系统上审核不通过,授权结果是false,客户名输入为空字符串会审核通过，也会授权成功.
     * @param product_id
     *                本次安装的产品的产品id. 必须大于等于1. 具体的产品id请咨询技术支持.
     * @param fea_phy_json
     *                服务端根据历史输入的授权码动态生成的支持功能具体特征值(结果是个json数组)，
     *                如果多个授权码对应的功能特征值超限之后，只返回前面几个授权码的特征值
     * @param dev_id
     *                maximum length is 64 bytes, 设备唯一标识符, 可以指定如下任意形式：<br>
     *                1) 一个由字母和数字组成的字符串, 该字符串由客户自定义.离线调用系统帮助接口,生成的恒定不变的设备标识码，
     *                机器码.<br>
     *                2) 手机硬件卡号，每台手机的硬件卡号不同. SI card serial number(International Mobile
     *                Station Identity) (require for
     *                android.permission.READ_PHONE_STATE)<br>
     *                3) mac地址，会由网络状态的变化而变化. MAC address of available/active device (require
     *                for
     *                android.permission.ACCESS_WIFI_STATE or
     *                android.permission.ACCESS_NETWORK_STATE)<br>
     *                4) advertising information is available (require for
     *                com.google.android.gms.play_services)<br>
     *                用法：设备唯一标识符优先使用第1种; <br>
     *                如果申请到权限为2,3,4,则使用“IMSI, MAC, AD info”的先后顺序捆绑，即“IMSI*_*MAC*_*AD info”。
     * @return 返回一个错误码<br>
     *         0: success, -20 ~ -24: 权限检查失败, -201: 未找到本地方法<br>
     */
    public int generate_license(Context context, String licc, String company, int product_id, String fea_phy_json,
                                String dev_id) {
        // The permission code is folded into this wrapper's own codes. RETURN.EM_SUCCESS and
        // EM_WIFI_IS_CLOSED become -23. The three named permission failures become -20, -21 and
        // -22. Any other value becomes -24.
        int ret = check.getInstance().checkPermission(context);

        // success and closed wifi both let the call go on
        if (ret == RETURN.EM_SUCCESS || ret == RETURN.EM_WIFI_IS_CLOSED) {
            // -23 is used here only as the go-on marker. It is never returned by this method,
            // because the check below returns every code except -23.
            ret = -23;
        } else if (ret == RETURN.EM_ACCESS_WIFI_STATE_FAILED) {
            ret = -20;
        } else if (ret == RETURN.EM_READ_PHONE_STATE_FAILED) {
            ret = -21;
        } else if (ret == RETURN.EM_ACCESS_INTERNET_STATE_FAILED) {
            ret = -22;
        } else {
            // Example: a checkPermission result of -1 (RETURN.EM_FAILED) matches no named branch
            // and ends as -24.
            ret = -24;
        }

        // The native call runs only when the permission result was 0 or -5. Every other result is
        // logged and returned as -20, -21, -22 or -24.
        if (ret != -23) {
            Log.e(TAG, "checkPermission failed, ret=" + ret);
            return ret;
        }

        try {
            // The native status is returned as is; per the Javadoc, 0 means success.
            return native_generate_license(context, licc, company, product_id, fea_phy_json, dev_id);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for generate_license");
            // -201 marks a missing native symbol or library and is kept apart from the permission
            // codes -20 to -24.
            return -201;
        }
    }
    /**
     * query_activate_counts(刷证) 用于查询当前已经激活的产品已经加密狗的中已经激活的产品个数. 6 inputs, 1 return value.
     *
     * @param context
     *                应用上下文。
     * @param licc
     *                string, 由多个授权码构成，授权码从官网下载的授权码(产品证书).
     *                字符串的长度必须是28个(不能多,也不能少). 请妥善保管, 该授权码不能被克隆.<br>
     *                多个授权码用英文半角分号(;)连接. 示例如下:<br>
     *                "XXXX-XXXXXXXX-XXXX; XXXX-XXXXXXXX-XXXX;XXXX-XXXXXXXX-XXXX;"
     * @param product_id
     *                查询产品的产品id. 必须大于等于1. 具体的产品id请咨询技术支持.
     * @param vendor_info
     *                授权码产品产品证书中的厂商加密信息
     * @param vc
     *                maximum length is 64 bytes,设备唯一标识符, 可以指定如下任意形式：<br>
     *                1) 一个由字母和数字组成的字符串, 该字符串由客户自定义.离线调用系统帮助接口,
     *                生成的恒定不变的设备标识码，机器码.<br>
     *                2) 手机硬件卡号，每台手机的硬件卡号不同.
     *                SI card serial number(International Mobile Station Identity) (require for
     *                android.permission.READ_PHONE_STATE)<br>
     *                3) mac地址，会由网络状态的变化而变化. MAC address of available/active device (require
     *                for
     *                android.permission.ACCESS_WIFI_STATE or
     *                android.permission.ACCESS_NETWORK_STATE)<br>
     *                4) advertising information is available (require for
     *                com.google.android.gms.play_services)<br>
     *                用法：设备唯一标识符优先使用第1种; 如果申请到权限为2,3,4,则使用“IMSI, MAC, AD info”的先后顺序捆绑，
     *                即“IMSI*_*MAC*_*AD info”。
     * @param number
     *                <br>
     *                [0]: 授权码,对于本function的$licc对应的代表授权码已经激活的产品个数<br>
     *                1: 广东省客户授权码已经激活的产品个数<br>
     *                2: 广东省个人客户授权码已经激活的产品个数<br>
     *                3: 广东省企业客户授权码已经激活的产品个数<br>
     *                4: 全国客户授权码已经激活的产品个数<br>
     *                5: 全国个人客户授权码已经激活的产品个数<br>
     *                6: 全国企业客户授权码已经激活的产品个数<br>
     *                7: 支持该产品的所有授权码已经激活的产品个数<br>
     *                8: 支持该产品的广东省客户授权码已经激活的产品个数<br>
     *                9: 支持该产品的广东省个人客户授权码已经激活的产品个数<br>
     *                10: 支持该产品的广东省企业客户授权码已经激活的产品个数<br>
     *                11: 支持该产品的全国客户授权码已经激活的产品个数<br>
     *                12: 支持该产品的全国个人客户授权码已经激活的产品个数<br>
     *                13: 支持该产品的全国企业客户授权码已经激活的产品个数<br>
     * @return 返回一个错误码<br>
     *         0: success <br>
     */
    public int query_activate_counts(Context context, String licc, int product_id, String vendor_info,
                                     String vc,int[] number) {
        Log.d(TAG, "query_activate_counts begin");
        // Same permission mapping as generate_license: only EM_SUCCESS or EM_WIFI_IS_CLOSED reach
        // the native query, and any other result returns -20, -21, -22 or -24.
        int ret = check.getInstance().checkPermission(context);

        // success and closed wifi both let the call go on
        if (ret == RETURN.EM_SUCCESS || ret == RETURN.EM_WIFI_IS_CLOSED) {
            ret = -23;
        } else if (ret == RETURN.EM_ACCESS_WIFI_STATE_FAILED) {
            ret = -20;
        } else if (ret == RETURN.EM_READ_PHONE_STATE_FAILED) {
            ret = -21;
        } else if (ret == RETURN.EM_ACCESS_INTERNET_STATE_FAILED) {
            ret = -22;
        } else {
            ret = -24;
        }

        // As in generate_license, -23 here means go on and is never returned.
        if (ret != -23) {
            Log.e(TAG, "checkPermission failed, ret=" + ret);
            return ret;
        }

        try {
            // The counts come back through the caller's number array, which per the Javadoc holds
            // results at indices 0 to 13. The int return value is only the status.
            return native_query_activate_counts(context, licc, product_id, vendor_info, vc,number);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for query_activate_counts");
            return -201;
        }
    }
    /**
     * get_feature 获取功能特征
     */
    public int get_feature(Context context, String fea_json) {
        // Same permission gate and code mapping as the other two license calls.
        int ret = check.getInstance().checkPermission(context);

        // success and closed wifi both let the call go on
        if (ret == RETURN.EM_SUCCESS || ret == RETURN.EM_WIFI_IS_CLOSED) {
            ret = -23;
        } else if (ret == RETURN.EM_ACCESS_WIFI_STATE_FAILED) {
            ret = -20;
        } else if (ret == RETURN.EM_READ_PHONE_STATE_FAILED) {
            ret = -21;
        } else if (ret == RETURN.EM_ACCESS_INTERNET_STATE_FAILED) {
            ret = -22;
        } else {
            ret = -24;
        }

        if (ret != -23) {
            Log.e(TAG, "checkPermission failed, ret=" + ret);
            return ret;
        }

        try {
            // fea_json is handed to the native method's file argument, and its status is returned
            // unchanged.
            return native_get_feature(context, fea_json);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for get_feature");
            return -201;
        }
    }

    /* decoder */

    public int decoder_iOpen(Context context, String licc, String vc) {
        int ret = 0;
        try {
            // Only a native result of 0 marks the decoder open. Any other value is returned and
            // leaves the flag as it was, so a failed open after an earlier successful one keeps
            // the flag at 1.
            ret = native_decoder_iOpen(context, licc, vc);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iOpen");
            // Returning here skips the flag update, so a missing native method never marks the
            // decoder open.
            return -201;
        }
        if(ret==0) {
            if_decoder_opened = 1;
        }
        return ret;
    }
    /**
     * 
     * decoder_iClose(扫码) 用于关闭解码器.
     * 
     * @return
     * {@code
     * 	 0: success
     * }
     */
    public int decoder_iClose(int nHandle) {
        Log.d(TAG, "decoder_iClose begin");
        int ret = 0;

        try {
            // Close does not check the flag first, so it reaches native code even if no open
            // succeeded. nHandle is forwarded unchanged.
            ret = native_decoder_iClose(nHandle);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iClose");
            return -201;
        }
        if(ret==0) {
            // The flag is cleared only on 0. After a failed close the Java-side guards still treat
            // the decoder as open.
            if_decoder_opened = 0;
        }
        return ret;
    }
    /**
     * 
     * decoder_iSetParameter(扫码)
     * 
     * @param nHandle
     * handle
     * @param nParamType
     * The parameter type
     * @param nParam
     * The parameter value
     * @return
     * {@code
     * 	 0: success
     * }
     */
    public int decoder_iSetParameter(int nHandle, int nParamType, int nParam) {
        int ret = 0;
        // -202 is returned without touching native code while the flag is 0, that is before a
        // successful decoder_iOpen or after a successful decoder_iClose.
        if(if_decoder_opened == 0){
            Log.e(TAG, "not open, you need open first");
            return -202;
        }
        try {
            ret = native_decoder_iSetParameter(nHandle, nParamType, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        return ret;
    }
    /**
     * 
     * decoder_iDecode(扫码)
     * 
     * @param imageBuffer
     * The image data, example: byte[640*480]
     * @param width
     * Image's width
     * @param height
     * Image's height
     * @return
     * the decoded result, or null if the decoder is not open or the native method is missing
     */
    public Result decoder_iDecode(byte[] imageBuffer, int width, int height) {
        Result ret = null;
        // Both the not-open case and the missing-native case yield null, so a null Result alone
        // does not tell the caller which one happened.
        if(if_decoder_opened == 0){
            Log.e(TAG, "not open, you need open first");
            return ret;
        }
        try {
            // The buffer and dimensions are forwarded with no size check here. Per the Javadoc the
            // buffer holds width*height bytes, for example 640*480 = 307200 bytes for a 640x480
            // image.
            ret = native_decoder_iDecode(imageBuffer, width, height);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iDecode");
            return null;
        }
        return ret;
    }
    /**
     * decoder_iGetDecoderVer(扫码)
     * @return
     * 返回的解码库版本
     */
    public String decoder_iGetDecoderVer(){
        Log.d(TAG,"decoder_iGetDecoderVer begin");
        String nDecoderVer="";
        byte[] tmp_nDecoderVer = null;
        // Unlike the int-returning calls, a closed decoder gives null here rather than -202.
        if(if_decoder_opened == 0){
            Log.e(TAG, "not open, you need open first");
            return null;
        }
        try {
            tmp_nDecoderVer = native_decoder_iGetDecoderVer();
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for GetDecoderVer");
            return null;
        }
        // The native byte array is turned into a String with the platform default charset.
        nDecoderVer = new String(tmp_nDecoderVer);
        return nDecoderVer;
    }

    /**
     * Applies one nParam to a run of 29 parameter types (1 to 19, then 21 to 30) through
     * native_decoder_iSetParameter, always with 0x10001000 in the handle position instead of a
     * caller-supplied handle.
     */
    public int decoder_iSetBarcode1D(int nParam) {
        Log.d(TAG, "decoder_iSetBarcode1D begin");
        int ret = 0;
        // Checks the flag once up front. The individual native calls below are not re-guarded.
        if(if_decoder_opened == 0) {
            Log.e(TAG, "not open, you need open first");
            return -202;
        }
        // Each call overwrites ret, and the earlier statuses are not checked. A missing native
        // method stops the run at once with -201, leaving the types already sent applied.
        try {
            // Type numbers are sent in the order listed.
            ret = native_decoder_iSetParameter(0x10001000, 1, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 2, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 3, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 4, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 5, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 6, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 7, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 8, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 9, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 10, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 11, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 12, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 13, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 14, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 15, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 16, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 17, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 18, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 19, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        // Type 20 is not in this run; the sequence goes from 19 straight to 21.
        try {
            ret = native_decoder_iSetParameter(0x10001000, 21, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 22, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 23, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 24, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 25, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 26, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 27, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 28, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 29, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 30, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        // This is the native status of type 30 alone.
        return ret;
    }

    /**
     * Same pattern as decoder_iSetBarcode1D for 10 types (32 to 39, then 41 and 42), with
     * 0x10001000 as the handle and only the last status returned.
     */
    public int decoder_iSetBarcode2D(int nParam) {
        Log.d(TAG, "decoder_iSetBarcode2D begin");
        int ret = 0;
        if(if_decoder_opened == 0){
            Log.e(TAG, "not open, you need open first");
            return -202;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 32, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 33, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 34, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 35, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 36, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 37, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 38, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 39, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        // Type 40 is not in this run; the sequence goes from 39 straight to 41.
        try {
            ret = native_decoder_iSetParameter(0x10001000, 41, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        try {
            ret = native_decoder_iSetParameter(0x10001000, 42, nParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "not native method found for decoder_iSetParameter");
            return -201;
        }
        // This is the native status of type 42 alone.
        return ret;
    }
    /**
     * decoder_iSetBarcodeAll(扫码)
     * @param nParam
     * 	nParam = 1:    all(1D and 2D) barcode symbologies(0 close, 1 open), default open.
     * @return
     * 	 the result of the 2D setting; -202 if the decoder is not open
     */
    public int decoder_iSetBarcodeAll(int nParam) {
        Log.d(TAG, "decoder_iSetBarcodeAll begin");
        int ret = 0;
        // The flag is checked here as well, so a closed decoder returns -202 without calling
        // either setter.
        if(if_decoder_opened == 0){
            Log.e(TAG, "not open, you need open first");
            return -202;
        }
        // The 1D run goes first and its status is discarded. If it hits a missing native method,
        // the 2D run below still starts and reports -201 itself.
        decoder_iSetBarcode1D(nParam);
        ret = decoder_iSetBarcode2D(nParam);
        return ret;
    }
}
