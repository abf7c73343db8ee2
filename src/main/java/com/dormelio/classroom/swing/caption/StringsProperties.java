/*
 * Keys for the caption strings looked up through I18n; every constant uses the no-argument
 * constructor, so each property name is the enum name.
 */
package com.dormelio.classroom.swing.caption;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties
	implements PropertiesEnum
{
	CAPTION_BACKGROUND_TEXT, CAPTION_BACKGROUND_AXTEXT,
	CAPTION_FOREGROUND_TEXT, CAPTION_FOREGROUND_AXTEXT,
	CAPTION_INVERT_COLORS, CAPTION_TXTFILTERDESC,
	CAPTION_WRITEERRORMSG, CAPTION_WRITEERRORTITLE,
	CAPTION_SAVE;

	private String propertyName;

	StringsProperties()
	{
	}

	StringsProperties(String propName)
	{
		propertyName = propName;
	}

	public String propName ()
	{
		return propertyName == null ? name () : propertyName;
	}
}
