package brisato.debug;

import brisato.ccid.CcidConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Debug and logging class for this library only.
 */
public class AlDebug
{

	private static AlDebug instance;
	/**
	 * instance of writer class
	 */
	private DebugLogWriter writer;

	/**
	 * singleton instance getter method
	 *
	 */
	public static synchronized AlDebug getInstance(){
		// Synchronized so that concurrent first calls build a single instance and the banner is
		// written once.
		if (instance == null) {
			instance = new AlDebug();
		}

		return instance;
	}

	private boolean enabled ;
	/**
	 * debug mask
	 */
	private int mask;

	/**
	 * AlDebug constructor (internal use only)
	 */
	private AlDebug() {

	    // When DEBUG is off, enabled stays false and writer stays null. Every log method checks
	    // enabled first, so writeLine is never reached with a null writer.
	    if(CcidConfig.DEBUG)
	    {
	        enabled = true;
	    }
	    // 255 covers bits 1, 8 and 0x10, so e, d and logInfo all pass their mask checks.
	    mask = 255;

	    if (enabled == false) {
	        return;
	    }

		writer = DebugLogWriter.getInstance();
		Date curDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss");
		// The banner is produced on the first getInstance call. It reaches output only if a sink
		// is already set on DebugLogWriter.
		writeLine("=================" + sdf.format(curDate) + "=================\n");
	}


	/**
	 *
	 * Debug log routine. Enabled only if {@code enabled} is {@code true}
	 *
	 * @param format  The format string (see {@link java.util.Formatter#format}).
	 * @param args    Arguments referenced by the format string
	 */
	public void d(String format, Object... args)
	{
		if (enabled == false) {
			return;
		}
		if ((mask & 8) == 0) {
			return;
		}

		writeLine(String.format(format, args));
	}

	/**
	 * Info log routine. Enabled only if {@code enabled} is {@code true}
	 *
	 * @param format  The format string (see {@link java.util.Formatter#format}).
	 * @param args    Arguments referenced by the format string
	 */
	public void logInfo(String format, Object... args)
	{
		if (enabled == false) {
			return;
		}
		if ((mask & 0x10) == 0) {
			return;
		}
		writeLine(String.format(format, args));
	}

	/**
	 * Error log routine. Enabled only if {@code enabled} is {@code true}
	 *
	 * @param format  The format string (see {@link java.util.Formatter#format}).
	 * @param args    Arguments referenced by the format string
	 */
	public void e(String format, Object... args)
	{
		if (enabled == false) {
			return;
		}
		if ((mask & 1) == 0) {
			return;
		}
		// This text already ends in \n, and writeLine adds \r\n after it.
		writeLine("XXXXXXXX " + String.format(format, args) + " XXXXXXXXX\n");
	}

	/**
	 * passes a line to the DebugLogWriter singleton instance
	 *
	 * @param text text to write
	 */	
	private void writeLine(String text) {
		// Every line gets CRLF appended. writer is non-null here only because callers check
		// enabled first.
		writer.write(text + "\r\n");
	}

}
