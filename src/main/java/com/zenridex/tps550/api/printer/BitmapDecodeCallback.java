/*
 * Declares three callbacks: completion, a single byte, and a byte array with a zoom flag.
 */
package com.zenridex.tps550.api.printer;

/**
 * Bitmap Call Backer
 */
public interface BitmapDecodeCallback {
	public void decodeComplete();
    public void decoding(byte result);
    public void decodingByte(byte[] result, boolean needZoom);
}
