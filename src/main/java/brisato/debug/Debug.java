package brisato.debug;

/**
 * Static Debug class
 *
 * The static debug class contains methods and constants to help developers when
 * debugging the library, including error code recording.
 */
public final class Debug {

	/**
	 * number of stored log messages
	 */
	public static final int MESSAGE_COUNT = 40;

	/**
	 * prefix string
	 */
	public static final String TAG = "AlSmartCard";

	/**
	 * log area
	 */
	private static String[] messages = new String[MESSAGE_COUNT];
	/**
	 *
	 * log position
	 */
	private static int nextIndex = 0;


	/**
	 * Store a message in the log
	 *
	 * @param text The text string to store.
	 */
	private static void store(String text) {
		// System.nanoTime orders entries within one run but is not wall-clock time.
		String nanoTime = java.lang.Long.toString(System.nanoTime());
		messages[nextIndex] = nanoTime + ":" + text;
		// Circular buffer of 40 slots, so the 41st message overwrites slot 0.
		nextIndex++;
		if (nextIndex == MESSAGE_COUNT) {
			nextIndex = 0;
		}
	}

	/**
	 * Store an error in the error messages log
	 *
	 * @param error The error to store
	 * @param line  the line number where the error occurred
	 */
	public static void recErrString (byte error, int line)
	{
		store(Byte.toString(error) + "/" + java.lang.Integer.toString(line));
	}

	/**
	 * Store an error and an associated hex dump in the error messages log
	 *
	 * @param error The error to store
	 * @param line  The line number where the error occurred
	 * @param data  The hex dump to include in the log string
	 * @param len   The length of the data array
	 */
	public static void recErrString (byte error, int line, byte[] data, int len)
	{
		int i;
		String s = "";
		String result = "";

		/* Build the hex dump, 16 bytes per line */
		for (i = 0; i < len; i++) {
			String temp;
			// & 255 yields 0..255, so a negative byte prints as two hex digits, for example -1 as
			// ff.
			temp = java.lang.Integer.toHexString(data[i] & 255);

			if(temp.length() == 1) {
				temp = "0" + temp;
			}

			// The reference comparison works because s starts as this same literal and every later
			// value is a new string. A newline starts every 16 bytes, so 20 bytes give one row of
			// 16 and a row of 4. len must not exceed data.length.
			if (i%16 == 0 && s != "") {
				result = result + s;
				s = "\n";
			}
			s =  s + temp.toUpperCase() + " ";
		}

		if(s != "") {
			result = result + s;
		}
		recErrString(error, line, result);
	}

	/**
	 * Store an error and an associated int in the error messages log
	 *
	 * @param error The error to store
	 * @param line  The line number where the error occurred
	 * @param val   The decimal number to include in the log string
	 */
	public static void recErrString (byte error, int line, int val)
	{
		recErrString(error, line, java.lang.Integer.toString(val));
	}

	/**
	 * Store an error and an associated byte in the error messages log
	 *
	 * @param error The error to store
	 * @param line  The line number where the error occurred
	 * @param val   The hex number to include in the log string
	 */
	public static void recErrString (byte error, int line, byte val)
	{
		// No zero padding here, so 0x0A is logged as a.
		recErrString(error, line, java.lang.Integer.toHexString(val & 255));
	}

	/**
	 * Store an error and an associated text in the error messages log
	 *
	 * @param error The error to store
	 * @param line  The line number where the error occurred
	 * @param val   The text string to include in the log string
	 */	
	public static void recErrString (byte error, int line, String val)
	{
		store(Byte.toString(error) + "/" + java.lang.Integer.toString(line) + "/" + val);
	}

	/**
	 * Store an error and 2 associated decimal numbers in the error messages log
	 *
	 * @param error The error to store
	 * @param line  The line number where the error occurred
	 * @param val1    The first decimal number to include in the log string
	 * @param val2    The second number to include in the log string
	 */	
	public static void recErrString(byte error, int line, int val1, int val2)
	{
		recErrString(error, line, java.lang.Integer.toString(val1), java.lang.Integer.toString(val2));
	}

	/**
	 * Store an error and 2 associated hex numbers in the error messages log
	  *
	 * @param error The error to store
	 * @param line  The line number where the error occurred
	 * @param val1    The first hex number to include in the log string
	 * @param val2    The second hex number to include in the log string
	 */
	public static void recErrString(byte error, int line, byte val1, byte val2)
	{
		recErrString(error, line, Integer.toHexString(val1 & 255), Integer.toHexString(val2 & 255));
	}

	/**
	 * Store an error and 2 associated texts in the error messages log
	  *
	 * @param error The error to store
	 * @param line  The line number where the error occurred
	 * @param val1    The first text string to include in the log string
	 * @param val2    The second text string to include in the log string
	 */	
	public static void recErrString(byte error, int line, String val1, String val2)
	{
		recErrString(error, line, val1 + "/" + val2);
	}

	/**
	 * Store an error and 3 associated decimal numbers in the error messages log
	 *
	 * @param error The error to store
	 * @param line  The line number where the error occurred
	 * @param val1    The first decimal number to include in the log string
	 * @param val2    The second decimal number to include in the log string
	 * @param val3    The third number to include in the log string
	 */	
	public static void recErrString(byte error, int line, int val1, int val2, int val3)
	{
		recErrString(error, line, java.lang.Integer.toString(val1), java.lang.Integer.toString(val2), java.lang.Integer.toString(val3));
	}

	/**
	 * Store an error and 3 associated hex numbers in the error messages log
	 *
	 * @param error The error to store
	 * @param line  The line number where the error occurred
	 * @param val1    The first hex number to include in the log string
	 * @param val2    The second hex number to include in the log string
	 * @param val3    The third hex number to include in the log string
	 */	
	public static void recErrString(byte error, int line, byte val1, byte val2, byte val3)
	{
		recErrString(error, line, Integer.toHexString(val1 & 255), Integer.toHexString(val2 & 255), Integer.toHexString(val3 & 255));
	}

	/**
	 * Store an error and 3 associated texts in the error messages log
	 *
	 * @param error The error to store
	 * @param line  The line number where the error occurred
	 * @param val1    The first text string to include in the log string
	 * @param val2    The second text string to include in the log string
	 * @param val3    The third text string to include in the log string
	 */	
	public static void recErrString(byte error, int line, String val1, String val2, String val3)
	{
		recErrString(error, line, val1 + "/" + val2 + "/" + val3);
	}

	/**
	 * Clears the log, transfers all the stored messages to a target, and restarts adding the new messages at the beginning of the circular queue.
	 *
	 * @param destMessages Destination array
	 * @param nb_messages Destination variable which will contain the number of messages transfered
	 */
	protected static void drainMessages(String [] destMessages, int [] nb_messages)
	{
		int i;
		int limit = 0;

		// Copies at most min(destMessages.length, 40) slots, by slot index rather than by age.
		// Null slots are skipped but leave gaps, so slots 0, 1 and 3 filled give a count of 3 with
		// destMessages[2] untouched.
		if(destMessages.length < MESSAGE_COUNT) {
			limit = destMessages.length;
		}else {
			limit = MESSAGE_COUNT;
		}
		nb_messages[0] = 0;
		for (i=0; i<limit; i++) {
			if (messages[i] != null) {
				destMessages[i] = messages[i];
				nb_messages[0]++;
			}
		}
		// All 40 slots are cleared even when destMessages is shorter, so messages beyond limit are
		// discarded.
		nextIndex = 0;
		for (i=0; i < MESSAGE_COUNT; i++) {
			messages[i] = null;
		}
	}

	/**
	 *
	 * Error log routine.
	 *
	 * @param format  The format string (see {@link java.util.Formatter#format}).
	 * @param args    Arguments referenced by the format string
	 */
	public static void e(String format, Object... args)
	{
		StringBuilder strb = new StringBuilder();
		strb.append('[').append(callerLocation()).append("]:").append(String.format(format, args));
	}

	/**
	 *
	 * Warning log routine.
	 *
	 * @param format  The format string (see {@link java.util.Formatter#format}).
	 * @param args    Arguments referenced by the format string
	 */
	public static void w(String format, Object... args)
	{
		StringBuilder strb = new StringBuilder();
		strb.append('[').append(callerLocation()).append("]:").append(String.format(format, args));
	}

	/**
	 *
	 * Info log routine.
	 *
	 * @param format  The format string (see {@link java.util.Formatter#format}).
	 * @param args    Arguments referenced by the format string
	 */
	public static void i(String format, Object... args)
	{
		StringBuilder strb = new StringBuilder();
		strb.append('[').append(callerLocation()).append("]:").append(String.format(format, args));
	}

	/**
	 *
	 * Debug log routine.
	 *
	 * @param format  The format string (see {@link java.util.Formatter#format}).
	 * @param args    Arguments referenced by the format string
	 */
	public static void d(String format, Object... args)
	{
		StringBuilder strb = new StringBuilder();
		strb.append('[').append(callerLocation()).append("]:").append(String.format(format, args));
	}



	/**
	 * returns actual caller location info
	 */
	private static String callerLocation()
	{
		// Index 0 is this method, 1 is e/w/i/d, and 2 is their caller. This holds only when it is
		// called directly from those methods.
		StackTraceElement[] stk = (new Exception()).getStackTrace();
		StackTraceElement now = stk[2];
		StringBuffer ret =new StringBuffer();
		ret.append('[').append(now.getFileName()).append(" | ").append(now.getLineNumber()).append(" ] ");
		return ret.toString();
	}

	/**
	 * returns actual caller location info
	 */
	public static String getLineMethod()
	{
		StackTraceElement[] stk = (new Exception()).getStackTrace();
		// Index 0 is this method and 1 its direct caller, so index 2 names the caller's caller.
		StackTraceElement caller = stk[2];
		StringBuffer ret =new StringBuffer();
		ret.append('[').append(caller.getLineNumber()).append(" | ").append(caller.getMethodName()).append("]");
		return ret.toString();
	}

	/**
	 * returns  actual caller source filename info
	 *
	 *@return filename which owns the caller method
	 */
	public static String _FILE_() {
		StackTraceElement[] stk = (new Exception()).getStackTrace();
		// Index 1 is the direct caller, as in _FUNC_ and _LINE_.
		StackTraceElement caller = stk[1];
		return caller.getFileName();
	}

	/**
	 * returns the method name of the caller
	 *
	 *@return method name of the caller
	 */
	public static String _FUNC_(){
		StackTraceElement[] stk = (new Exception()).getStackTrace();
		// Index 1 is the direct caller, as in _FILE_ and _LINE_.
		StackTraceElement caller = stk[1];
		return caller.getMethodName();
	}

	/**
	 * returns the line number of the caller
	 *
	 * @return caller line number
	 */
	public static int _LINE_(){
		StackTraceElement[] stk = (new Exception()).getStackTrace();
		// Gives the line of the _LINE_ call itself, which is the line recErrString callers record.
		StackTraceElement caller = stk[1];
		return caller.getLineNumber();	
	}

	/**
	 * create and return the callState of a normal return code
	 *
	 * @param layer layer code
	 * @param erroff offset of the error code
	 * @param errcode code representing the error
	 *
	 * @return the normal return code
	 */
	public static int retCode(byte layer,int erroff, int errcode) {
		// Zero stays zero whatever layer and offset are passed.
		if (errcode == 0) {
			return 0;
		} else {
			// layer fills bits 24..31, erroff & 0xFFF fills bits 12..23, and errcode is ORed in
			// unmasked. For example, layer 2, erroff 0x345 and errcode 0x12 give 0x02345012, while
			// an errcode above 0xFFF spills into the offset bits.
			int ret = (int)(layer << (8*3)) | (((erroff) & 0xFFF) << (8*1+4)) | errcode;
			return ret;
		}
	}
}
