/*
 * Status codes returned by the permission check, which Decoder_jni maps to its own codes -20 to
 * -24.
 */
package com.hd.decoder;

public class RETURN {
  public static final int EM_SUCCESS = 0;

  public static final int EM_FAILED = -1;

  public static final int EM_ACCESS_WIFI_STATE_FAILED = -2;

  public static final int EM_ACCESS_INTERNET_STATE_FAILED = -3;

  public static final int EM_READ_PHONE_STATE_FAILED = -4;

  public static final int EM_WIFI_IS_CLOSED = -5;
}
