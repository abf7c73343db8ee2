package com.dormelio.groupware.imps.view;

/**
 * The type safe enumeration for the View modes.
 *
 */
public enum ViewMode
{
	/**
	 * Each constant carries a display name, and toString returns it instead of the constant name.
	 */
	WHITEBOARD ("Whiteboard"),
	APPSHARE ("ApplicationSharing"),
	WEBTOUR ("WebTour");

	String displayName;

	/**
	 * Initializes and sets the display name.
	 *
	 * @param nm the display name
	 */
	ViewMode(String nm)
	{
		displayName = nm;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() { return displayName; }
}
