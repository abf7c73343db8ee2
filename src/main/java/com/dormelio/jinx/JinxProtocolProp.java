package com.dormelio.jinx;

import java.io.Serializable;

/**
 * Property descriptor for a <code>JinxProtocol</code>.
 *
 * @see JinxProtocol
 */
public class JinxProtocolProp {

    /** The name of this property. */
    private String name;

    /** The scope of the property as defined in <code>PropertyStore</code>. */
    private byte scope;

    /** The default (initial) value for the property. */
    private Serializable dftValue;

    /** Access controller or null. */
    private PropertyAccessController access;


    /**
     * Create a JinxProtocolProp using the basic parameters.
     *
     * @param nm        The name of the property instance.
     * @param scp       The standard scope type.
     * @param value     The default value for the property. May not be null.
     */
    public JinxProtocolProp(String nm, byte scp, Serializable value)
    {
        // A null access controller means the property has none.
        this(nm, scp, value, null);
    }

    /**
     *
     * Create a property descriptor for a protocol using the supplied parameters.
     *
     * @param nm        The name of the property instance.
     * @param scp       The standard scope type.
     * @param value     The default value for the property. May not be null.
     * @param acc       Object that controls access to the property.
     *
     * @throws IllegalArgumentException If the value is <code>null</code>.
     *
     * @see PropertyStore
     */
    public JinxProtocolProp(String nm, byte scp, Serializable value,
                            PropertyAccessController acc)
    {
        // A null default is rejected here, and the three-argument form gets the same check.
        // getValueClass relies on a non-null default.
        if (value == null)
           throw new IllegalArgumentException("JinxProtocol properties may not have null default values.");

        name       = nm;
        scope      = scp;
        dftValue   = value;
        access     = acc;
     }


    /** Return the name. */
    public String getName()
    {
        return name;
    }

    /** Return the scope. */
    public byte getScope()
    {
        return scope;
    }

    /**
     * Return the default value for this property.
     */
    public Serializable getDefaultValue()
    {
        return dftValue;
    }

    /**
     * Return the value class.
     */
    public Class getValueClass()
    {
        // This is the runtime class of the default. A String default gives String.class, and a
        // subclass value reports its own class.
        return dftValue.getClass();
    }

    /**
     * Return the access controller.
     */
    public PropertyAccessController getAccess()
    {
        return access;
    }
}

/* end of source file */
