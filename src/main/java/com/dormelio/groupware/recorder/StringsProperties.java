package com.dormelio.groupware.recorder;

import com.dormelio.util.PropertiesEnum;

/**
 * Defines the properties accessed by the recorder module.
 */
public enum StringsProperties implements PropertiesEnum
{
    RECORDERCLIENT_INDEXICON("RecorderClient.indexIcon"),
    RECORDERCLIENT_INDEXCUSTOMTYPE("RecorderClient.indexCustomType");

    private String propertyName;

    /**
     * A constant declared without a property name gets a null field, so propName falls back to the
     * enum constant's name.
     */
    private StringsProperties()
    {
    }

    private StringsProperties(String propName)
    {
        propertyName = propName;
    }

    /**
     * Returns the name of the property associated with the enum constant.
     *
     * @return the property name
     */
    public String propName()
    {
        return propertyName == null ? name() : propertyName;
    }
}
