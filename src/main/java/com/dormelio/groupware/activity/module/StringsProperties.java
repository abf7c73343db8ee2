/*
 * Maps each constant to the resource key under which its localized string or icon is looked up,
 * grouped by the class that uses it. Code such as the message filter panel passes a constant to
 * I18n.getString, and propName supplies the key. That key is the explicit property name when one
 * was given, or else the constant's own name.
 */
package com.dormelio.groupware.activity.module;

import com.dormelio.util.PropertiesEnum;

/** The enumeration of all the string resource property keys used in this module */
public enum StringsProperties implements PropertiesEnum
{
	/* ActivityModule */
	ACTIVITYMODULE_NAME("ActivityModule.name"),
	ACTIVITYMODULE_ICON("ActivityModule.icon"),
	ACTIVITYMODULE_SHOWACTIVITYITEM("ActivityModule.showActivityItem"),

	/* ActivityBean */
	ACTIVITYBEAN_COMMANDICON("ActivityBean.commandIcon"),
	ACTIVITYBEAN_COMMANDTIP("ActivityBean.commandTip"),
	ACTIVITYBEAN_AUDIOALERTSICON("ActivityBean.audioAlertsIcon"),
	ACTIVITYBEAN_AUDIOALERTSTIP("ActivityBean.audioAlertsTip"),
	ACTIVITYBEAN_CUSTOMAUDIOALERTSITEM("ActivityBean.custoAudioAlertsItem"),
	ACTIVITYBEAN_STANDARDAUDIOALERTSITEM("ActivityBean.standardAudioAlertsItem"),
	ACTIVITYBEAN_ALLAUDIOALERTSITEM("ActivityBean.allAudioAlertsItem"),
	ACTIVITYBEAN_FILTERICON("ActivityBean.filterIcon"),
	ACTIVITYBEAN_FILTERTIP("ActivityBean.filterTip"),
	ACTIVITYBEAN_OPTIONSICON("ActivityBean.optionsIcon"),
	ACTIVITYBEAN_OPTIONSTIP("ActivityBean.optionsTip"),
	ACTIVITYBEAN_SHOWNOTIFICATIONSITEM("ActivityBean.showNotificationsItem"),
	ACTIVITYBEAN_HIDENOTIFICATIONSITEM("ActivityBean.hideNotificationsItem"),
	ACTIVITYBEAN_SHOWMYEVENTSITEM("ActivityBean.showMyEventsItem"),
	ACTIVITYBEAN_HIDEMYEVENTSITEM("ActivityBean.hideMyEventsItem"),
	ACTIVITYBEAN_ALLEVENTSITEM("ActivityBean.allEventsItem"),
	ACTIVITYBEAN_NORMALEVENTSITEM("ActivityBean.normalEventsItem"),
	ACTIVITYBEAN_IMPORTANTEVENTSITEM("ActivityBean.importantEventsItem"),
	ACTIVITYBEAN_SHOWTIMESITEM("ActivityBean.showTimesItem"),
	ACTIVITYBEAN_HIDETIMESITEM("ActivityBean.hideTimesItem"),
	ACTIVITYBEAN_MAKETEXTBIGGERITEM("ActivityBean.makeTextBiggerItem"),
	ACTIVITYBEAN_MAKETEXTSMALLERITEM("ActivityBean.makeTextSmallerItem"),
	ACTIVITYBEAN_DEFAULTSIZEITEM("ActivityBean.defaultSizeItem"),
	ACTIVITYBEAN_EVENTOCCURREDNAME("ActivityBean.eventOccurredName"),
	ACTIVITYBEAN_EVENTOCCURREDSOUND("ActivityBean.eventOccurredSound"),
	ACTIVITYBEAN_COMMANDUNRECOGNIZED("ActivityBean.commandUnrecognized"),
	ACTIVITYBEAN_COMMANDERROR("ActivityBean.commandError"),

	/* ActivityPublisher */
	ACTIVITYPUBLISHER_DISPLAYNAME("ActivityPublisher.displayName"),
	ACTIVITYPUBLISHER_ICON("ActivityPublisher.icon"),
	ACTIVITYPUBLISHER_TYPE_COMMANDERROR("ActivityPublisher.type.commandError"),

	/* MessageFilterPrefsPanel */
	MESSAGEFILTERPREFS_TITLE("MessageFilterPrefs.title"),
	/**
	 * The panel resolves UNCHANGED, ALWAYS and NEVER once into its combo-box choices and stored
	 * row states, then matches a chosen state by reference, not by its text.
	 */
	MESSAGEFILTERPREFS_EXPLANATION("MessageFilterPrefs.explanation"),
	MESSAGEFILTERPREFS_EVENTCOLUMN("MessageFilterPrefs.eventColumn"),
	MESSAGEFILTERPREFS_DISPLAYCOLUMN("MessageFilterPrefs.displayColumn"),
	MESSAGEFILTERPREFS_UNCHANGED("MessageFilterPrefs.unchanged"),
	MESSAGEFILTERPREFS_ALWAYS("MessageFilterPrefs.always"),
	MESSAGEFILTERPREFS_NEVER("MessageFilterPrefs.never");

	/**
	 * Stays null only for constants built with the no-argument constructor.
	 */
	private String propertyName;

	/**
	 * Leaves propertyName null so that propName falls back to name(). None of the constants above
	 * use this form.
	 */
	StringsProperties() {}

	StringsProperties(String propName)
	{
		propertyName = propName;
	}

	public String propName()
	{
		// For example, ACTIVITYMODULE_NAME yields "ActivityModule.name". A constant made without
		// an explicit key would yield its own name as the key instead.
		return propertyName == null ? name() : propertyName;
	}
}
