package com.dormelio.groupware.web;

import com.dormelio.util.PropertiesEnum;

/**
 * <p>
 * Declaration of all resource <code>Strings</code> properties used by
 * this package.
 * </p>
 *
 */
public enum StringsProperties implements PropertiesEnum
{
    WEBRESPONDER_INDEXICON("WebResponder.indexIcon"),
    WEBRESPONDER_INDEXSTARTTYPE("WebResponder.indexStartType");


    private String propertyName;


    /**
     * Create a new strings property with the given explicit property
     * name.
     *
     * @param propName the property name
     */
    StringsProperties(String propName)
    {
        this.propertyName = propName;
    }


    /** Create a new strings property with an implied property name. */
    StringsProperties()
    {
    }


    /** {@inheritDoc} */
    @Override
    public String propName()
    {
        // Falls back to the constant's own name when the no-argument constructor left propertyName
        // null; both current constants pass explicit dotted keys instead.
        return propertyName == null ? this.name() : propertyName;
    }
}
