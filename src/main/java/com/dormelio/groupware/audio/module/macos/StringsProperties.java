package com.dormelio.groupware.audio.module.macos;

import com.dormelio.util.PropertiesEnum;

/**
 * This file contains the enumerated values representing the property names in the Strings
 * resource. The enumerated constants with explicitly given property names use them verbatim. For
 * all other constants, the enumerated constant name is used as the property name.
 */
public enum StringsProperties implements PropertiesEnum
{
	/**
	 * Property Name: MacAudioSystem.errorTitle
	 */
	MACAUDIOSYSTEM_ERRORTITLE("MacAudioSystem.errorTitle"),
	/**
	 * Property Name: MacAudioSystem.warningTitle
	 */
	MACAUDIOSYSTEM_WARNINGTITLE("MacAudioSystem.warningTitle"),
	/**
	 * Property Name: MacAudioSupport.switchInputDeviceMsg
	 */
	MACAUDIOSUPPORT_SWITCHINPUTDEVICEMSG("MacAudioSupport.switchInputDeviceMsg"),
	/**
	 * Property Name: MacAudioSupport.switchToUSBMsg
	 */
	MACAUDIOSUPPORT_SWITCHTOUSBMSG("MacAudioSupport.switchToUSBMsg"),
	/**
	 * Property Name: MacAudioSupport.sourceCD
	 */
	MACAUDIOSUPPORT_SOURCECD("MacAudioSupport.sourceCD"),
	/**
	 * Property Name: MacAudioSupport.sourceDVD
	 */
	MACAUDIOSUPPORT_SOURCEDVD("MacAudioSupport.sourceDVD"),
	/**
	 * Property Name: MacAudioSupport.sourceNone
	 */
	MACAUDIOSUPPORT_SOURCENONE("MacAudioSupport.sourceNone"),
	/**
	 * Property Name: MacAudioSupport.sourceExtMic
	 */
	MACAUDIOSUPPORT_SOURCEEXTMIC("MacAudioSupport.sourceExtMic"),
	/**
	 * Property Name: MacAudioSupport.sourceIntMic
	 */
	MACAUDIOSUPPORT_SOURCEINTMIC("MacAudioSupport.sourceIntMic"),
	/**
	 * Property Name: MacAudioSupport.deviceUSB
	 */
	MACAUDIOSUPPORT_DEVICEUSB("MacAudioSupport.deviceUSB"),
	/**
	 * Property Name: MacAudioSupport.selectSourceTitle
	 */
	MACAUDIOSUPPORT_SELECTSOURCETITLE("MacAudioSupport.selectSourceTitle"),
	/**
	 * Property Name: MacAudioSupport.selectSourceFailedTitle
	 */
	MACAUDIOSUPPORT_SELECTSOURCEFAILEDTITLE("MacAudioSupport.selectSourceFailedTitle"),
	/**
	 * Property Name: MacAudioSupport.selectSourceFailed
	 */
	MACAUDIOSUPPORT_SELECTSOURCEFAILED("MacAudioSupport.selectSourceFailed"),
	/**
	 * Property Name: MacAudioSupport.mikeOpenTitle
	 */
	MACAUDIOSUPPORT_MIKEOPENTITLE("MacAudioSupport.mikeOpenTitle"),
	/**
	 * Property Name: MacAudioSupport.mikeOpenMsg
	 */
	MACAUDIOSUPPORT_MIKEOPENMSG("MacAudioSupport.mikeOpenMsg"),
	/**
	 * Property Name: MacAudioSupport.invalidSourceMsg
	 */
	MACAUDIOSUPPORT_INVALIDSOURCEMSG("MacAudioSupport.invalidSourceMsg"),
	/**
	 * Property Name: MacAudioSupport.unknownSourceMsg
	 */
	MACAUDIOSUPPORT_UNKNOWNSOURCEMSG("MacAudioSupport.unknownSourceMsg"),
	/**
	 * Property Name: MacAudioSupport.cannotSelectSourceMsg
	 */
	MACAUDIOSUPPORT_CANNOTSELECTSOURCEMSG("MacAudioSupport.cannotSelectSourceMsg"),
	/**
	 * Property Name: MacAudioSupport.micReadErrorMsg
	 */
	MACAUDIOSUPPORT_MICREADERRORMSG("MacAudioSupport.micReadErrorMsg"),
	/**
	 * Property Name: MacAudioSupport.micTimeoutMsg
	 */
	MACAUDIOSUPPORT_MICTIMEOUTMSG("MacAudioSupport.micTimeoutMsg"),
	/**
	 * Property Name: MacAudioSupport.invalidMicGainMsg
	 */
	MACAUDIOSUPPORT_INVALIDMICGAINMSG("MacAudioSupport.invalidMicGainMsg"),
	/**
	 * Property Name: MacAudioSupport.invalidSpeakerGainMsg
	 */
	MACAUDIOSUPPORT_INVALIDSPEAKERGAINMSG("MacAudioSupport.invalidSpeakerGainMsg");

	/**
	 * Stays null for a constant built with the no-argument constructor. propName() then falls back
	 * to the constant's own name.
	 */
	private String propertyName;

	/**
	 * Creates a new instance of StringsProperties that uses the enumerated constant name as the
	 * property name.
	 */
	private StringsProperties()
	{
	}

	/**
	 * Creates a new instance of StringsProperties with the given property name.
	 * @param propName the property name
	 */
	private StringsProperties(String propName)
	{
		// Stored verbatim with no case or format change, so the argument must match the resource
		// key exactly.
		propertyName = propName;
	}

	/**
	 * Returns the property name from the properties file.
	 * @return property name
	 */
	public String propName()
	{
		// Every constant here passes an explicit name, so this returns the dotted key, e.g.
		// "MacAudioSystem.errorTitle" for MACAUDIOSYSTEM_ERRORTITLE. name() is used only for a
		// constant declared without an argument.
		return propertyName == null ? name() : propertyName;
	}
}
