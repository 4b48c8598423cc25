package brisato.debug;

import brisato.ccid.CcidConfig;

/**
 * singleton class for debug logging
 */

public final class DebugLogWriter {

	private static DebugLogWriter instance;

	/**
	 * reference of IalDbg
	 */
	private IalDbg sink;

	/**
	 * singleton instance getter method
	 *
	 */
	public static synchronized DebugLogWriter getInstance() {
		if (instance == null) {
			instance = new DebugLogWriter();
		}
		return instance;
	}

	/**
	 * Set IalDbg instance
	 *
	 */
	public final void setSink(IalDbg sink) 
	{
		// With DEBUG off the sink is never set, so write drops every message.
		if (CcidConfig.DEBUG)
		{
			this.sink = sink;
		}
	}

	/**
	 * Private Constructor
	 */
	private DebugLogWriter() {

	}

	/**
	 * write log data
	 *
	 * @param data to be written
	 *
	 */
	public final void write(String data) 
	{
		// Reading the field once means a concurrent setSink(null) cannot null it between the check
		// and the call.
		IalDbg temp = sink;
		
		if(temp != null)
		{
			temp.writeLog(data);
		}
	}

}
