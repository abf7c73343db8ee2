/*
 * Names the shared client properties for a poll and the codes they hold: each client's answer as a
 * single character, whether the poll is visible, and a short number for the poll mode. The
 * constructor registers the three properties with their defaults.
 */
package com.dormelio.groupware.polling;

import com.dormelio.jinx.JinxProtocolAdapter;

public class PollingProtocol extends JinxProtocolAdapter
{
	public static final String PROPERTY = "pollingValue";
	public static final String VISIBLE_PROPERTY = "pollingVisible";
	public static final String MODE_PROPERTY = "pollingMode";
	
	/**
	 * The blank code means no answer. It is the default answer and the value written when an
	 * answer is cleared.
	 */
	public static final char NONE = ' ';
	public static final char YES = 'y';
	public static final char NO = 'n';
	public static final char A = 'a';
	public static final char B = 'b';
	public static final char C = 'c';
	public static final char D = 'd';
	public static final char E = 'e';
	public static final char SLOWER = '<';
	public static final char FASTER = '>';
	
	/**
	 * Numeric codes stored under MODE_PROPERTY.
	 */
	public static final short MODE_NONE = 0;
	public static final short MODE_YES_NO = 1;
	public static final short MODE_A_TO_C = 2;
	public static final short MODE_A_TO_D = 3;
	public static final short MODE_A_TO_E = 4;
	public static final short MODE_PACING = 5;
	
	public PollingProtocol()
	{
		defineProperty(PROPERTY, false, new Character(NONE));
		defineProperty(VISIBLE_PROPERTY, true, Boolean.FALSE);
		// A new poll starts hidden, in yes/no mode.
		defineProperty(MODE_PROPERTY, true, new Short(MODE_YES_NO));
	}
}
