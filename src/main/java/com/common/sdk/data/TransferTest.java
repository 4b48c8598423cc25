/*
 * Runs a transfer test on the system service registered as "Max3255", loading the service class by
 * name and calling its transmitTest method by reflection. Lookup failures and argument errors are
 * logged and rethrown as InternalErrorException.
 */
package com.common.sdk.data;

import android.content.Context;
import android.util.Log;

import com.zenridex.tps550.api.InternalErrorException;

import java.lang.reflect.Method;

public class TransferTest {
    private static final String TAG = "TransferTest";
    private Context mContext = null;
    public TransferTest(Context mContext){
        this.mContext = mContext;
    }

    /**
     * Transfer测试
     * @param size MB为单位
     * @return 服务返回的测试结果
     */
    public synchronized int transmitTest(int size) throws Exception {
        Class c;
        // Megabytes become bytes, e.g. 2 gives 2097152; 2048 or more overflows int.
        size = size*1024*1024;
        try {
            c = Class.forName("com.common.sdk.max3255.Max32555ServiceManager");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG,"寻找失败");
            throw new InternalErrorException();
        }
        Object object = mContext.getSystemService("Max3255");
        Method method;
        try {
            method = c.getMethod("transmitTest",int.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Log.d(TAG,"打开失败");
            throw new InternalErrorException();
        }
        try {
             // Only IllegalArgumentException is converted here; other reflection errors propagate
             // through throws Exception.
             return (Integer)method.invoke(object,size);
        } catch (IllegalArgumentException e1) {
            Log.d(TAG,"执行失败");
            e1.printStackTrace();
            throw new InternalErrorException();

        }
    }
}
