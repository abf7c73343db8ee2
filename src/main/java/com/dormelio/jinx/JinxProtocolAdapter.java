package com.dormelio.jinx;

import java.beans.PropertyChangeEvent;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * Adapter class that allows easy construction of a <code>JinxProtocol</code>.  On construction it
 * looks up the protocol version from a properties file and defines a read-only property holding
 * it, so that the version cannot be overwritten by properties set later on.
 *
 * @see JinxProtocol
 */
public class JinxProtocolAdapter
    implements JinxProtocol
{
    /**
     * Cache of loaded protocol versions.
     */
    private static HashMap propMap = new HashMap();

    /**
     * Store channel definitions.
     */
    private LinkedList channels = new LinkedList();

    /**
     * Store property identifiers.
     */
    private LinkedList properties = new LinkedList();

    /** Our protocol property name. */
    private String versionProperty = null;

    /** The protocol version string. */
    private String versionString = null;

    /** Create the protocol. */
    protected JinxProtocolAdapter()
    {
        // This runs from the constructor before any subclass constructor body. The version
        // property, if found, is therefore first in the property list, and an override runs before
        // subclass fields are initialised.
        lookupProtocolProperty();
    }

    /**
     * Add a channel that will be requested for a caller that the responder will respond to.
     *
     * @param chnl the channel to request.
     * @param pri  the priority to use when putting data on the channel.
     */
    protected void defineChannel(String chnl, byte pri)
    {
        channels.add(new JinxProtocolChnl(chnl, pri));
    }

    /**
     * Add a property that will be defined.
     *
     * @param prop  the label for the property.
     * @param scope the scope of the property.
     * @param dft   the default value for the property.
     */
    protected void defineProperty(String prop,
                                  byte scope,
                                  Serializable dft)
    {
        defineProperty(prop, scope, dft, null);
    }

    /**
     * Add a property that will be defined.
     *
     * @param prop  the label for the property.
     * @param scope the scope of the property.
     * @param dft   the default value for the property.
     * @param ctl   the <code>PropertyAccessController</code> for the property, or null.
     */
    protected void defineProperty(String prop,
                                  byte scope,
                                  Serializable dft,
                                  PropertyAccessController ctl)
    {
        properties.add(new JinxProtocolProp(prop, scope, dft, ctl));
    }

    /**
     * Return the set of channels that we are aware of.
     *
     * @return the set of channels (as JinxProtocolChnl objects) that we are aware of.
     *
     * @see com.dormelio.jinx.JinxProtocol#getChannels()
     */
    public List<JinxProtocolChnl> getChannels()
    {
        // The copy is shallow. Callers cannot change the channel list, but they share the
        // JinxProtocolChnl objects.
        return (List)channels.clone();
    }

    /**
     * Return the channel generator for a particular channel.
     *
     * @param name the name of the channel.
     *
     * @return the channel generator or null if not found.
     *
     * @see com.dormelio.jinx.JinxProtocol#getChannel(String)
     */
    public JinxProtocolChnl getChannel(String name)
    {
        for (Iterator i = channels.iterator() ; i.hasNext() ; ) {
            JinxProtocolChnl c = (JinxProtocolChnl)i.next();

            // If a name is defined twice, the first definition wins.
            if (c.getName().equals(name))
                return c;
        }

        return null;
    }

    /**
     * Get a list of the known properties. The list returned is a copy.
     *
     * @return a list of properties.
     *
     * @see JinxProtocolProp
     * @see com.dormelio.jinx.JinxProtocol#getProperties()
     */
    public List<JinxProtocolProp> getProperties()
    {
        // Shallow copy, as in getChannels.
        return (List)properties.clone();
    }

    /**
     * Locate a specific property by name.
     *
     * @param name the name of the property to retrieve.
     *
     * @return the property structure.
     *
     * @see com.dormelio.jinx.JinxProtocol#getProperty(String)
     */
    public JinxProtocolProp getProperty(String name)
    {
        for (Iterator i = properties.iterator() ; i.hasNext() ; ) {
            JinxProtocolProp p = (JinxProtocolProp)i.next();

            // First definition wins for a duplicated name.
            if (p.getName().equals(name))
                return p;
        }

        return null;
    }

    /**
     * Provide a basic implementation for command decoding.
     *
     * @see com.dormelio.jinx.JinxProtocol#commandToString(byte)
     */
    public String commandToString(byte cmd)
    {
        return Byte.toString(cmd);
    }

    /**
     * Provide a basic implementation for command message dumping.
     *
     * @see com.dormelio.jinx.JinxProtocol#messageToString(byte, DataInputStream)
     */
    public String messageToString(byte cmd,
                                  DataInputStream str)
    {
        try {
            // available() reports only what can be read without blocking. The stream is not read
            // or consumed here.
            return "cmd="+commandToString(cmd)+", "+str.available()+" bytes of data.";
        } catch (IOException ex) {
            return "cmd="+commandToString(cmd)+", unable to read contents...";
        }
    }

    /**
     * Get the standard responder for the protocol in use.
     *
     * @return the default responder for the particular protocol instance (will never return a null).
     *
     * @see com.dormelio.jinx.JinxProtocol#getResponder()
     */
    public ProtocolResponder getResponder()
    {
        // Each call returns a new responder with its own channel list.
        return new DefaultProtocolResponder(this);
    }

    /**
     * Return the name of the property that will store the protocol version.  Changes to this
     * property are not allowed.
     *
     * @return the property name or null if not present.
     */
    public String getVersionProperty()
    {
        return versionProperty;
    }

    /**
     * Return the version of this protocol.
     *
     * @return the protocol version string or null if not present.
     */
    public String getProtocolVersion()
    {
        return versionString;
    }

    /**
     * Read the properties file for our protocol to find the protocol version info.  If successful
     * sets up a property that will indicate the protocol version.
     */
    protected void lookupProtocolProperty()
    {
        // The walk goes from the runtime class up the hierarchy and stops at the first class whose
        // name starts with "java". The most derived class whose file holds protocolVersion wins.
        for (Class cls = getClass() ; !cls.getName().startsWith("java") ; cls = cls.getSuperclass()) {

            Properties props = getPropertiesFor(cls);

            // Read the properties file for this protocol and try to set up our property.
            // Note that this does not set the version property if it isn't defined.
            if (props != null) {
                // For class a.b.Proto the property name is "_protocol.a.b.ProtoVer".
                final String prop = "_protocol." + cls.getName() + "Ver";
                final String ver = props.getProperty("protocolVersion");
                if (ver != null) {
                    versionProperty = prop;
                    versionString = ver;
                    // The controller rejects every change, so once defined the version value
                    // cannot be altered.
                    defineProperty(prop, (byte) 1, ver,
                        new PropertyAccessController()
                        {
                            public boolean propertyChangeAllowed(short by, PropertyChangeEvent chg)
                            {
                                return false;
                            }
                        }
                    );
                    // The walk ends only where a version was found. A properties file without
                    // protocolVersion lets it continue to the superclass.
                    break;
                }
            }
        }
    }

    /**
     * Utility method to get properties for a class. Caches property definitions that were found.
     */
    private static Properties getPropertiesFor(Class cls)
    {
        Properties props = null;
        InputStream istr = null;
        ClassLoader loader = null;

        // a.b.Proto becomes "a/b/Proto". It serves as the cache key and, with "Ver.properties", as
        // the resource path.
        String nm = cls.getName().replace('.', '/');

        // The lock covers only map access, not the load. Two threads may both load the same file,
        // and the later put replaces the earlier one.
        synchronized (propMap) {
            if (propMap.containsKey(nm))
                return (Properties)propMap.get(nm);
        }

        if (cls != null)
            loader = cls.getClassLoader();

        // Classes from the bootstrap loader report a null loader, so the system loader is used
        // instead.
        if (loader == null)
            loader = ClassLoader.getSystemClassLoader();

        try {
            istr = loader.getResourceAsStream(nm+"Ver.properties");
            if (istr != null) {
                props = new Properties();
                props.load(istr);

                // Only files that were found and loaded are cached. A missing file is looked up
                // again on every call.
                synchronized (propMap) {
                    propMap.put(nm, props);
                }
            }
        } catch (IOException iox) {
            // A read failure returns null and leaves nothing in the cache.
            props = null;
        } finally {
            // A failure while closing is ignored and does not change the result.
            try {
                if (istr != null)
                    istr.close();
            } catch (IOException iox) {
            }
        }

        return props;
    }
}

/* end of source file */
