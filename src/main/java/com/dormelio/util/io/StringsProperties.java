package com.dormelio.util.io;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties implements PropertiesEnum
{
	RANDOMACCESSURL_INCOMPLETE("RandomAccessURL.incomplete"),
	RANDOMACCESSURL_HTTPERRORMSG("RandomAccessURL.httpErrorMsg");


	private String propertyName;

	private StringsProperties()
	{
	}

	private StringsProperties(String propName)
	{
		propertyName = propName;
	}

	/**
	 * the external property name for each enum
 	 * @return the property name
	 */
	public String propName()
	{
		// Constants built without a property name fall back to the enum constant's own name.
		return propertyName == null ? name() : propertyName;
	}
}
