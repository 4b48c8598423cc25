/*
 * Wraps a T2OReader to drive the dual-screen display: init opens the reader with the stored
 * context, show sends a bitmap file, getVersion and update query and upgrade the module, and
 * release closes the reader. Each result is mapped to a numeric code, 0 for success and 61448 for
 * general failure.
 */
package com.common.sdk.lcd;

import android.content.Context;

import com.zenridex.tps550.api.idcard.T2OReader;

/**
 * Function description: C10 双屏lcd 封装
 */

public class SimpleSubLcd {
    T2OReader t2oReader;
    Context context;

    /**
     * 构造函数
     * @param context 上下文
     */
    public SimpleSubLcd(Context context){
        this.context = context;
        // The field is null at this point in every new instance, so each instance creates its own
        // reader.
        if(t2oReader == null){
            t2oReader = new T2OReader();
        }
    }

    /**
     * 初始化
     * @return 0成功
     */
    public int init(){
        if(t2oReader != null){
           if(t2oReader.openReader(context)){
               return 0;
           }else {
               return 61448;
           }
        }else {
            return 61448;
        }
    }

    /**
     * 关闭和释放
     */
    public void release(){
        if(t2oReader != null){
            t2oReader.closeReader();
        }
    }

    /**
     * 显示文件地址
     * @param filePath bmp文件绝对地址
     * @return 0成功
     */
    public int show(String filePath){
        if(t2oReader != null){
            // showFrame results map as 0 to 0, -1 to 61446, 1 and 2 both to 61441, 3 to 61445, and
            // anything else to 61448.
            switch (t2oReader.showFrame(filePath)){
                case 0:
                    return 0;
                case -1:
                    return 61446;
                case 1:
                    return 61441;
                case 2:
                    return 61441;
                case 3:
                    return 61445;
                default:
                    return 61448;
            }
        }else {
            return 61448;
        }
    }

    /**
     * 获取C10 双屏Lcd显示屏版本号
     * @return 版本号
     */
    public String getVersion(){
        if(t2oReader != null){
            return t2oReader.getVersion();
        }else {
            // An empty string stands for no reader.
            return "";
        }
    }

    /**
     * 升级
     * @param updateFilePath 升级文件名地址
     * @return 0成功,61448升级失败
     */
    public int update(String updateFilePath){
        if(t2oReader != null){
            if(t2oReader.usbModuleUpdate(context,updateFilePath)){
                return 0;
            }else {
                return 61448;
            }
        }else {
            return 61448;
        }
    }
}
