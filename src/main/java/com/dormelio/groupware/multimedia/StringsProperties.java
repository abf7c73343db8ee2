/*
 * Lists the multimedia message entries, each tied to a dotted property key that propName hands out
 * through the PropertiesEnum interface.
 */
package com.dormelio.groupware.multimedia;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties
	implements PropertiesEnum
{
	MULTIMEDIA_REMOVEPLAYING("Multimedia.removePlaying"),
	MULTIMEDIA_BADURL("Multimedia.badUrl"),
	MULTIMEDIA_CANTCONNECT("Multimedia.cantConnect"),
	MULTIMEDIA_DUPLICATESTREAM("Multimedia.duplicateStream"),
	MULTIMEDIA_INVALIDMEDIAID("Multimedia.invalidMediaID"),
	MULTIMEDIA_UNAUTHORIZEDLOAD("Multimedia.unauthorizedLoad"),
	MULTIMEDIA_AUTHFAILED("Multimedia.authFailed"),
	MULTIMEDIA_BADOFFSET("Multimedia.badOffset"),
	MULTIMEDIA_CANTLOAD("Multimedia.cantLoad"),
	MULTIMEDIA_INVALIDMIMETYPE("Multimedia.invalidMimeType"),
	MULTIMEDIA_QUOTAEXCEEDED("Multimedia.quotaExceeded"),
	MULTIMEDIA_QUOTAEXCEEDEDK("Multimedia.quotaExceededK"),
	MULTIMEDIA_QUOTAEXCEEDEDM("Multimedia.quotaExceededM"),
	MULTIMEDIA_TIMEDOUT("Multimedia.timedOut"),
	ABSTRACTLOADER_ERRORTITLE("AbstractLoader.errorTitle"),
	MULTIMEDIARESPONDER_INDEXICON("MultimediaResponder.indexIcon"),
	MULTIMEDIARESPONDER_INDEXTYPEPLAY("MultimediaResponder.indexTypePlay");

	/**
	 * Stays null only for constants built with the no-argument constructor, and none of the listed
	 * constants use it.
	 */
	private String propertyName;

	StringsProperties()
	{
	}

	StringsProperties(String propName)
	{
		propertyName = propName;
	}

	public String propName()
	{
		// Falls back to the constant's own name when no key was given, so MULTIMEDIA_BADURL yields
		// "Multimedia.badUrl" while a key-less constant would yield its identifier.
		return (propertyName == null) ? name() : propertyName;
	}
}
