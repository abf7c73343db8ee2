package com.dormelio.gui.swing;

import com.dormelio.util.PropertiesEnum;

/**
 * Enumeration helper for property names used by this package.
 */
public enum StringsProperties implements PropertiesEnum
{
	/**
	 * The default icon used for ascending sort indicators.
	 */
	TABLESORTER_ASCENDINGICON( "TableSorter.ascendingIcon" ),


	/**
	 * The default icon used for descending sort indicators.
	 */
	TABLESORTER_DESCENDINGICON( "TableSorter.descendingIcon" );

	private String propertyName;


	StringsProperties()
	{
	}


	StringsProperties( String propName )
	{
		propertyName = propName;
	}


	/**
	 * Get the name of this property.
	 *
	 * @return the property name.
	 */
	public String propName()
	{
		// A constant created without a property name falls back to its enum constant name.
		return propertyName == null ? name() : propertyName;
	}
}
