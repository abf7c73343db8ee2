package com.dormelio.framework.location;

import com.dormelio.util.PropertiesEnum;

/**
 * <code>StringsProperties</code> contains properties used to manage strings.
 */

public enum StringsProperties implements PropertiesEnum
{

	/**
	 * property name for the DefaultMenuHandler.interactiveItem property.
	 */
	DEFAULTMENUHANDLER_INTERACTIVEITEM("DefaultMenuHandler.interactiveItem");

	private String propertyName;

	/**
	 * Default constructor; the property name falls back to the enum's name().
	 */
	private StringsProperties()
	{
	}

	/**
	 * Defining constructor.
	 *
	 * @param	aProperty the property name - defaults to the enum's name()
	 */
	private StringsProperties(String aProperty)
	{
		propertyName = aProperty;
	}

	/**
	 * Resolve the property name for this enum.
	 *
	 * @return	Returns the propertyName.
	 */
	public String propName()
	{
		// Constants built with the no-argument constructor fall back to name();
		// DEFAULTMENUHANDLER_INTERACTIVEITEM returns "DefaultMenuHandler.interactiveItem".
		return (propertyName == null ? name() : propertyName);
	}

}
