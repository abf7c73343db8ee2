package com.dormelio.groupware.audio;

/**
 * Provides audio configuration constants.
 *
 */
public class AudioConfig
{
	/** Debug flag for customizing run-time characteristics. */
	public static final boolean DEBUG_STATUS = false;
	
	public static final int STATUS_WIDTH = 5;
	public static final int STATUS_HEIGHT = 5;

	public static final int RED_X_OFFSET = 0;
	public static final int RED_Y_OFFSET = STATUS_HEIGHT;

	public static final int YELLOW_X_OFFSET = 0;
	public static final int YELLOW_Y_OFFSET = 0;

	public static final boolean RED_STATUS_EXCLUDES_YELLOW = false;

	public static final int YELLOW_BACKLOG_LIMIT = 3000;
	public static final int RED_BACKLOG_LIMIT = 8000;

	public static final int DEFAULT_WATCHDOG_PERIOD = 5000;
	
	public static final short SPEAKER_UP_TO_DATE = 0;
	public static final short SPEAKER_CLEAR = 1;
	/**
	 * Status values are single bits so several can be combined in one value; for example 6 is
	 * Yellow plus Red.
	 */
	public static final short SPEAKER_YELLOW_STATUS = 1 << 1;
	public static final short SPEAKER_RED_STATUS = 1 << 2;
	/**
	 * STATUS_MASKS and STATUS_STRINGS are parallel arrays; an entry added to one must be added to
	 * the other at the same index.
	 */
	public static final short[] STATUS_MASKS = new short[] {
		SPEAKER_UP_TO_DATE,
		SPEAKER_CLEAR,
		SPEAKER_YELLOW_STATUS,
		SPEAKER_RED_STATUS,
	};
	
	public static final String[] STATUS_STRINGS = new String[] {
		"Up to date",
		"Clear",
		"Yellow",
		"Red",
	};
	
	public static final long TALKER_WATCHDOG_TIME = 3000L;
	public static final long LISTENER_WATCHDOG_PERIOD = 3000L;
	public static final long LISTENER_TIME_OFFSET = 1000L;
	public static final long DEAD_LISTENERS_IGNORE_TIME = 500L;
	
	/* ACCUMULATION_TIME should be less than (TALKER_WATCHDOG_TIME + 
	 * LISTENER_TIME_OFFSET + LISTENER_WATCHDOG_PERIOD).
	 */
	public static final long ACCUMULATION_TIME = 500L;
	
	public static final boolean ENABLE_PARTICIPANT_MENU = true;
	
	public static final boolean BEEP_ON_MUTE_CHANGE = true;
	
	/* Don't allow any class to be created from this class - all values are fixed and
	 * static.
	 */
	private AudioConfig()
	{
	}
	
	/**
	 * Returns a string representing the meaning of an audio status value.
	 * 
	 * @param	status	Value being represented.
	 * 
	 * @return	Human-readable string for status value provided.
	 */
	public static String decodeStatus(int status)
	{
		StringBuffer	buf = new StringBuffer();
		
		// Zero matches no mask, so it is answered here; a value holding only unknown bits yields
		// an empty string.
		if (status == SPEAKER_UP_TO_DATE) {
			return "UpToDate";
		}
		
		for (int i = 0; i < STATUS_MASKS.length; i++) {
			if ((status & STATUS_MASKS[i]) != 0) {
				buf.append(STATUS_STRINGS[i]);
				buf.append(", ");
			}
		}
		
		String	value = buf.toString();
		
		// Drops the trailing separator, so 6 gives "Yellow, Red".
		if (value.endsWith(", ")) {
			return value.substring(0, value.length() - 2);
		}
		
		return buf.toString();
	}
}
