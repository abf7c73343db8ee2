package com.dormelio.groupware.polling;

import com.dormelio.groupware.PropertyACL;
import com.dormelio.jinx.JinxProtocolAdapter;

/**
 * This class defines the polling protocol properties
 *
 */
public class PollingProtocol extends JinxProtocolAdapter
{
	/**
	 * Property for the current polling response value
	 */
	public static final String PROPERTY = "pollingValue";

	/**
	 * Property for whether the polling response values are visible to the
	 * specified target
	 */
	public static final String VISIBLE_PROPERTY = "pollingVisible";

	/**
	 * Property for the polling mode (see the MODE_* statics below)
	 */
	public static final String MODE_PROPERTY = "pollingMode";

	/**
	 * Property for whether the polling responses can currently be modified
	 */
	public static final String LOCKED_PROPERTY = "pollingLocked";

	/**
	 * No polling response
	 */
	public static final char NONE = ' ';

	/**
	 * Yes polling response (used for yes/no polls)
	 */
	public static final char YES = 'y';

	/**
	 * No polling response (used for yes/no polls)
	 */
	public static final char NO = 'n';

	/**
	 * "A" polling response (used for a to x polls)
	 */
	public static final char A = 'a';

	/**
	 * "B" polling response (used for a to x polls)
	 */
	public static final char B = 'b';

	/**
	 * "C" polling response (used for a to x polls)
	 */
	public static final char C = 'c';

	/**
	 * "D" polling response (used for a to x polls)
	 */
	public static final char D = 'd';

	/**
	 * "E" polling response (used for a to x polls)
	 */
	public static final char E = 'e';

	/**
	 * "Slower" polling response (used for pacing)
	 */
	public static final char SLOWER = '<';

	/**
	 * "Faster" polling response (used for pacing)
	 */
	public static final char FASTER = '>';

	/**
	 * Polling mode - disabled
	 */
	public static final short MODE_NONE = 0;

	/**
	 * Polling mode - yes/no polls
	 */
	public static final short MODE_YES_NO = 1;

	/**
	 * Polling mode - A to C polls
	 */
	public static final short MODE_A_TO_C = 2;

	/**
	 * Polling mode - A to D polls
	 */
	public static final short MODE_A_TO_D = 3;

	/**
	 * Polling mode - A to E polls
	 */
	public static final short MODE_A_TO_E = 4;

	/**
	 * Polling mode - pacing
	 */
	public static final short MODE_PACING = 5;

	/**
	 * Default constructor - define the properties and their default values
	 */
	public PollingProtocol()
	{
		// Response and mode values serve as switch labels in PollInfoColumn, so each must stay a
		// distinct constant. A client starts with NONE, which shows as a blank cell.
		defineProperty(PROPERTY, (byte) 0, new Character(NONE),
			new PropertyACL(-100001, -100000));
		defineProperty(VISIBLE_PROPERTY, (byte) 2, Boolean.TRUE,
			PropertyACL.ChairACL);
		// New groups start in yes/no mode, not MODE_NONE. The column falls back to MODE_NONE only
		// when a group holds no mode value at all.
		defineProperty(MODE_PROPERTY, (byte) 2, new Short(MODE_YES_NO),
			PropertyACL.ChairACL);
		defineProperty(LOCKED_PROPERTY, (byte) 2, Boolean.FALSE,
			PropertyACL.ChairACL);
	}
}
