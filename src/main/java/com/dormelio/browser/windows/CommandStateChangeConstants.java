/*
 * Represents the browser's command-state change codes as objects, keeping one shared instance for
 * each of the three known codes. Two instances are equal when they hold the same integer.
 */
package com.dormelio.browser.windows;

/**
 * This wraps the Enumeration "CommandStateChangeConstants" (COM library: "Microsoft Internet Controls").
 * 
 */
public class CommandStateChangeConstants
{
	public static CommandStateChangeConstants CSC_UPDATECOMMANDS = new CommandStateChangeConstants(-1);
	public static CommandStateChangeConstants CSC_NAVIGATEFORWARD = new CommandStateChangeConstants(1);
	public static CommandStateChangeConstants CSC_NAVIGATEBACK = new CommandStateChangeConstants(2);
	int __Ezj_value;

	protected CommandStateChangeConstants(int i)
	{
		__Ezj_value = i;
	}

	public int getEnumeratedIntValue()
	{
		return __Ezj_value;
	}

	public boolean equals(Object object)
	{
		if (!(object instanceof CommandStateChangeConstants))
			return false;
		if (object == null)
			return false;
		return ((CommandStateChangeConstants)object).getEnumeratedIntValue() == __Ezj_value;
	}

	/**
	 * Known codes -1, 1 and 2 return the shared constants. Any other code, such as 5, gets a new
	 * instance on every call, so compare results with equals rather than ==.
	 */
	public static CommandStateChangeConstants intToEnumeratedValue(int i)
	{
		switch (i)
		{
			case -1:
				return CSC_UPDATECOMMANDS;
			case 1:
				return CSC_NAVIGATEFORWARD;
			case 2:
				return CSC_NAVIGATEBACK;
			default:
				return new CommandStateChangeConstants(i);
		}
	}
}
