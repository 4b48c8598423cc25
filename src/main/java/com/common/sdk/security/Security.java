/*
 * Each public method reaches a security system service by reflection: it loads the class named in
 * the string by name, takes the "security" service from the stored Context, finds the public
 * method of the same name and invokes it on that service object. Failures in loading, lookup or
 * access become InternalErrorException. An exception thrown inside the invoked method becomes
 * ZenridexException. Every public method is synchronized, so calls through one Security instance
 * run one at a time.
 */
package com.common.sdk.security;

import android.content.Context;

import com.zenridex.tps550.api.InternalErrorException;
import com.zenridex.tps550.api.ZenridexException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Security {

	/**
	 * Used only to fetch the "security" service; the service and the reflected Method are fetched
	 * again on every call, not cached.
	 */
	private Context mContext= null;

	public Security(Context context)
	{
		this.mContext= context;
	}



	@SuppressWarnings({ "unchecked", "rawtypes" })
	public synchronized byte[] getAttackRTCTime () throws ZenridexException {
		Class class_SecurityManager = null;
		try {
			class_SecurityManager=Class.forName("com.common.sdk.security.SecurityServiceManager");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			throw new InternalErrorException();
		}
		Object sdm = mContext.getSystemService("security");
		Method m_GetAttackRtcTime;
		try {
			// A null parameter-type array means the lookup matches a public method with no
			// parameters.
			m_GetAttackRtcTime = class_SecurityManager.getMethod("getAttackRTCTime",  null);
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
			throw new InternalErrorException();
		}
		try {
			// The result is cast to byte[]; a service returning another type throws
			// ClassCastException, which is not caught here. If getSystemService returned null,
			// invoke throws NullPointerException for an instance method, also uncaught.
			return (byte[])m_GetAttackRtcTime.invoke(sdm, null);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			// The new exception carries no cause, so the service's original error and its message
			// are lost to callers.
			throw new ZenridexException();
		}

	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public synchronized byte[] getAttackStatus() throws ZenridexException {
		Class class_SecurityManager = null;
		try {
			class_SecurityManager=Class.forName("com.common.sdk.security.SecurityServiceManager");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		}
		Object sdm = mContext.getSystemService("security");
		Method m_GetAttackStatus;
		try {
			m_GetAttackStatus = class_SecurityManager.getMethod("getAttackStatus",  null);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		}
		try {
			// Same pattern as getAttackRTCTime, with the same uncaught cast and null-target cases.
			return  (byte[])m_GetAttackStatus.invoke(sdm, null);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throw new ZenridexException();
		}

	}



	@SuppressWarnings({ "unchecked", "rawtypes" })
	public synchronized int setBpkBeepEnable(int enable) throws ZenridexException {
		Class class_SecurityManager = null;
		try {
			class_SecurityManager=Class.forName("com.common.sdk.security.SecurityServiceManager");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		}
		Object sdm = mContext.getSystemService("security");
		Method m_setBpkBeepEnable;
		try {
			// The lookup needs the primitive int.class; a method declared with an Integer
			// parameter would not match and would give InternalErrorException.
			m_setBpkBeepEnable = class_SecurityManager.getMethod("setBpkBeepEnable",
					int.class);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		}
		try {
			// enable is boxed for invoke, and the result is cast to Integer and unboxed; a null
			// return would throw NullPointerException.
			return (Integer) m_setBpkBeepEnable.invoke(sdm, enable);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throw new ZenridexException();
		}

	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public synchronized int setBeepEnable(int enable) throws ZenridexException {
		Class class_SecurityManager = null;
		try {
			class_SecurityManager=Class.forName("com.common.sdk.security.SecurityServiceManager");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		}
		Object sdm = mContext.getSystemService("security");
		Method m_setBeepEnable;
		try {
			m_setBeepEnable = class_SecurityManager.getMethod("setBeepEnable",int.class);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		}
		try {
			// Same reflection path as setBpkBeepEnable, differing only in the target method name.
			return (Integer) m_setBeepEnable.invoke(sdm, enable);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch (InvocationTargetException e) {
			throw new ZenridexException();
		}

	}


}
