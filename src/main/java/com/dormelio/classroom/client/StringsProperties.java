/*
 * Lists the keys looked up in the "Strings" resource bundle. Every constant here passes an
 * explicit key, which propName returns.
 */
package com.dormelio.classroom.client;

import com.dormelio.util.PropertiesEnum;

/**
 * Enum of property names for the I18n resource bundle "Strings"
 */
public enum StringsProperties implements PropertiesEnum
{
    GENERALPREFSOWNER_TITLE("GeneralPrefsOwner.title"),
    AUDIOVIDEOPREFSOWNER_TITLE("AudioVideoPrefsOwner.title"),
    AUDIOVIDEOPREFSOWNER_TITLEWITHOUTVIDEO(
            "AudioVideoPrefsOwner.titleWithoutVideo"),
    AUDIOVIDEOPREFSOWNER_ICON("AudioVideoPrefsOwner.icon");

    private String propertyName;

    private StringsProperties()
    {
    }

    private StringsProperties(String propName)
    {
        this.propertyName = propName;
    }

    @Override
    public String propName()
    {
        // A constant built with the no-argument constructor has a null key, so it falls back to
        // its own constant name.
        return propertyName == null ? name() : propertyName;
    }
};
