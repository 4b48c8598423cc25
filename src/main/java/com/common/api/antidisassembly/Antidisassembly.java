/*
 * Reads two byte arrays, the attack RTC time and the attack status, from the Android system
 * service registered as "security", reaching SecurityServiceManager through reflection. Both
 * methods follow the same steps: load the class, fetch the service from the stored Context, look
 * up a no-argument method by name and invoke it on the service. A failure at a reflection step is
 * printed and rethrown as InternalErrorException. Both methods are synchronized on the instance,
 * so the two calls never run at the same time on one object.
 */
package com.common.api.antidisassembly;

import android.content.Context;

import com.zenridex.tps550.api.InternalErrorException;
import com.zenridex.tps550.api.ZenridexException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Antidisassembly {
	private Context mContext = null;

	public Antidisassembly(Context context){
		mContext = context;
	}

	public synchronized byte[] getAttackRTCTime() throws ZenridexException {
		Class clz = null;
		try {
			clz = Class.forName("com.common.sdk.security.SecurityServiceManager");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			throw new InternalErrorException();
		}

		Object securityServiceManager = null;
		securityServiceManager = mContext.getSystemService("security");

		Method method = null;
		try {
			method = clz.getMethod("getAttackRTCTime");
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		}

		byte[] retData = null;
		try {
			// The cast assumes the method returns byte[]; a null return passes through unchanged
			// to the caller.
			retData = (byte[]) method.invoke(securityServiceManager);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			// Errors thrown inside the service become ZenridexException, while reflection problems
			// become InternalErrorException.
			throw new ZenridexException();
		}

		return retData;
	}

	/**
	 * 获取机器被拆数据
	 * @throws ZenridexException
	 */
	public synchronized byte[] getAttackStatus() throws ZenridexException {
		// Repeats the steps of getAttackRTCTime with the method name getAttackStatus; the class
		// and method are looked up again on every call.
		Class clz = null;
		try {
			clz = Class.forName("com.common.sdk.security.SecurityServiceManager");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			throw new InternalErrorException();
		}
		Object securityServiceManager = null;
		securityServiceManager = mContext.getSystemService("security");
		Method method = null;
		try {
			method = clz.getMethod("getAttackStatus");
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		}
		byte[] retData = null;
		try {
			retData = (byte[]) method.invoke(securityServiceManager);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throw new ZenridexException();
		}
		return retData;
	}
}
