package com.dormelio.jinx.core.metrics;

import java.io.UnsupportedEncodingException;

/**
 * Factory for getting specific instances of {@link MetricsLogger}
 *
 */

public class MetricsLoggerFactory {

	private static MetricsLogger instance = null;

	/**
	 * @return the {@link MetricsLogger} instance
	 */
	public static MetricsLogger getInstance() {
		// make a default instance if nothing yet set
		if (instance == null) {
			// The default is created lazily on first use unless setInstance supplied one.
			instance = new DefaultMetricsLogger();
		}

		return instance;
	}

	/**
	 * @param logger
	 *            - the {@link MetricsLogger} impl to use
	 */
	public static void setInstance(MetricsLogger logger) {
		// Passing null makes the next getInstance create a new default. Instances that already
		// hold a logger keep their reference.
		instance = logger;
	}

	/**
	 * Escapes the string passed in to conform with metrics formatting standards.
	 * @param rawInput
	 * 		-- the raw input string
	 * @return
	 * 		-- sanitized input based on a simple translation scheme.
	 */
	public static String escapeString(String rawInput) {
		if (rawInput == null) {
			// Null and "" both escape to "", so they cannot be told apart afterwards.
			return "";
		}
		String utf8String;
		try {
			utf8String =  new String(rawInput.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Unable to convert
			utf8String = rawInput;
		}

		StringBuilder result = new StringBuilder();

		// Backslash is escaped too, so input that already contains "\s" survives a round trip. For
		// example, "a|b\c" becomes "a\sb\\c".
		for (int i = 0; i < utf8String.length(); i++) {
			char c = utf8String.charAt(i);
			switch (c) {
				case MetricsInstance.DELIMITER_KEY:
					result.append(MetricsInstance.DELIMITER_KEY_REPLACEMENT);
					break;
				case MetricsInstance.DELIMITER:
					result.append(MetricsInstance.DELIMITER_REPLACEMENT);
					break;
				default:
					result.append(c);
					break;
				}
			}

		return result.toString();
	}

	/**
	 *
	 * Unescapes the string passed in.  Reverses the effect of {@link #escapeString(String)}
	 *
	 * @param input
	 * 		-- the string to be unescaped
	 * @return
	 * 		-- the value after processing.
	 */
	public static String unescapeString(String input)
	{
		if (input == null)
		{
			return "";
		}

		StringBuilder result = new StringBuilder();

		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			switch (c) {
				case MetricsInstance.DELIMITER_KEY:
						char c1 = input.charAt(i+1);
						switch(c1) {
							// "\s" decodes to the delimiter and "\\" to one backslash. Any other
							// backslash pair is kept as both characters.
							case 's':
								result.append(MetricsInstance.DELIMITER);
								i++;
								continue;
							case MetricsInstance.DELIMITER_KEY:
								result.append(c);
								i++;
								continue;
							default:
								break;
						}
					break;
				}
				result.append(c);
			}

		String output = result.toString();


		try
		{
			output = new String( output.getBytes(), "UTF-8" );
		}
		catch ( UnsupportedEncodingException e )
		{
			// keep the output as is
		}

		return output;
	}



}
