/*
 * Enumerates the localisation keys used by the Shade skin, each mapping to a property name through
 * propName.
 */
package com.dormelio.classroom.swing.components.skin.shade;

import com.dormelio.util.PropertiesEnum;

/**
 * I18n keys for skin.shade properties.
 *
 *
 */
public enum StringsProperties implements PropertiesEnum
{
    /**
     * Options button accessible name.
     */
    OPTIONSBUTTON_ACCESSIBLENAME("OptionsButton.accessibleName"),

    /**
     * Options button accessible description.
     */
    OPTIONSBUTTON_ACCESSIBLEDESC("OptionsButton.accessibleDesc");

    private String propertyName;

    private StringsProperties()
    {
    }

    private StringsProperties(String propName)
    {
        propertyName = propName;
    }

    public String propName()
    {
        // A constant built with the no-argument constructor falls back to its enum name as the
        // key.
        return (propertyName == null ? name() : propertyName);
    }
}
