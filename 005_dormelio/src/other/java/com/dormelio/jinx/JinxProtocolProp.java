package com.dormelio.jinx;

import java.io.Serializable;

/**
 * A JinxProtocolProp instance describes a JINX property owned by a protocol.
 * Protocol properties indicate the value that will be associated with the
 * key (name) for a given connex.  The global status of the property specifies
 * weather the settings are seen client side (normal property API) or server
 * side (admin property API).  The returned object instance is generally used to
 * know the type of data that is associated with the specified property.  If
 * other information is required, the user is encouraged to subtype this class
 * and return instances of that subtype.
 *
 */

public class JinxProtocolProp
{
// Private data members
    private String name;
    /**
     * Fields are set only in the constructor and have no setters, so an instance never changes.
     */
    private boolean global;
    private Serializable dftValue;



    /**
     * Constructor that declares the property of interest.
     *
     * @param nm the name of the property.
     * @param isGlobal the global status of the property.
     * @param value the (default) value of the property.
     */

    public JinxProtocolProp(String nm, boolean isGlobal, Serializable value)
    {
        // A null default is rejected because getValueClass() derives the property type from the
        // default's runtime class.
        if(value == null)
            throw new IllegalArgumentException(
                "JinxProtocol properties may not have null default values.");

        name = nm;
        global = isGlobal;
        dftValue = value;
    }



    /**
     * Gets the name of the property associated with the instance.
     *
     * @return the name of the property.
     */

    public String getName()
    {
        return (name);
    }



    /**
     * Returns the global status of the associated property.
     *
     * @return boolean value that is true if the property is global.
     */

    public boolean isGlobal()
    {
        return (global);
    }



    /**
     * Returns the default value used for the property.
     *
     * @return the default value of the property.
     */

    public Serializable getDefaultValue()
    {
        return (dftValue);
    }



    /**
     * Returns the class of the default value, describing the type of the
     * expected property value.
     *
     * @return the value type of the property.
     */

    public Class getValueClass()
    {
        // This is the runtime class; for example an Integer default yields Integer.class even
        // though the parameter is typed Serializable.
        return (dftValue.getClass());
    }
}
