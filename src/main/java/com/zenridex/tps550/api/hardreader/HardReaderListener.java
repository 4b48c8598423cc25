package com.zenridex.tps550.api.hardreader;

/**
 * Receives data read by HardReader's background thread.
 */
public interface HardReaderListener {
	/**
	 * Data received
	 * @param data
	 */
	public void discoveryData(byte[] data);
}
