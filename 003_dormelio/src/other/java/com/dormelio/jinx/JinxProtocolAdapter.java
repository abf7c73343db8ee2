package com.dormelio.jinx;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility base class implementing the JinxProtocol interface.  You may extend
 * this class, and add your own protocol-specific functions, to
 * define all the information required for the protocol you intend to use.
 *
 */
public class JinxProtocolAdapter
    implements JinxProtocol
{
    //*************************************************************************
    // Private variables
    //*************************************************************************

    private LinkedList channels = new LinkedList();
    /**
     * Both lists keep definition order, and no duplicate names are rejected.
     */
    private LinkedList properties = new LinkedList();

    //*************************************************************************
    // Constructors
    //*************************************************************************

    /**
     * Create a protocol instance with the specified channel and property
     * information.  If the channel information is specified as
     * <code>null</code> that parameter is ignored, and similarly for the
     * property information.  If channel or property information is
     * specified as <code>null</code> you can call the appropriate "define"
     * function to add channels and properties later.
     *
     * @param channelName the name of the (optional) channel to define
     * @param channelPriority the priority of the channel to define
     * @param propertyName the name of the (optional) property to define
     * @param propertyScope the scope of the (optional) property to define
     * @param propertyDefault the default value of the (optional) property
     *     to define
     */
    protected JinxProtocolAdapter(String channelName,
                                  byte channelPriority,
                                  String propertyName,
                                  byte propertyScope,
                                  Serializable propertyDefault)
    {
        // A null name skips that definition, so a subclass may define everything later.
        if (channelName != null) {
            defineChannel(channelName, channelPriority);
        }

        if (propertyName != null) {
            defineProperty(propertyName, propertyScope, propertyDefault);
        }
    }

    /**
     * Create a protocol instance with the specified channel and property
     * information.  If the channel name or property name are specified as
     * <code>null</code> that parameter is ignored.  If either the channel
     * name or property name are specified as <code>null</code> you can call
     * the appropriate "define" function to add channels and properties
     * later.
     *
     * @param channelName the name of the (optional) channel to define
     * @param propertyName the name of the (optional) property to define
     * @param propertyScope the scope of the (optional) property to define
     * @param propertyDefault the default value of the (optional) property to
     *      define
     */
    protected JinxProtocolAdapter(String channelName,
                                  String propertyName,
                                  byte propertyScope,
                                  Serializable propertyDefault)
    {
        // Channels defined through this constructor get priority 2.
        this(channelName, (byte) 2,
            propertyName, propertyScope, propertyDefault);
    }

    /**
     * Create a protocol instance with no predefined channel or property
     * instances.  Use the appropriate define functions to add channels and
     * properties.
     */
    protected JinxProtocolAdapter() {
    }

    //*************************************************************************
    // JinxProtocol implementation
    //*************************************************************************

    /**
     * Define a channel needed by this protocol.
     *
     * @param name the channel name to define
     * @param priority the priority of this channel
     */
    protected void defineChannel(String name, byte priority) {
        // A second channel with the same name is still added. getChannel will return the first one
        // defined.
        channels.add(new JinxProtocolChnl(name, priority));
    }

    /**
     * Define a property needed by this protocol.
     *
     * @param name the property name to define
     * @param scope the scope of the property to define
     * @param dft the default value of the property to define
     */
    protected void defineProperty(String name,
                                  byte scope,
                                  Serializable dft)
    {
        properties.add(new JinxProtocolProp(name, scope, dft));
    }

    /**
     * Return the list of JinxProtocolChnls supporting this protocol.
     *
     * @return the channels of this protocol.
     */
    public List getChannels() {
        // A shallow copy. Callers may change the returned list without affecting the definitions,
        // but the JinxProtocolChnl objects are shared.
        return (List)channels.clone();
    }

    /**
     * Finds the channel object of the specified name.
     *
     * @param name the name of the channel to find.
     * @return the JinxProtocolChnl object if it is found, otherwise
     *     <code>null</code>.
     */
    public JinxProtocolChnl getChannel(String name) {
        Iterator        i = channels.iterator();
        JinxProtocolChnl c;

        while (i.hasNext()) {
            c = (JinxProtocolChnl) i.next();
            // Linear search in definition order, and the first match wins.
            if (c.getName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Return the list of JinxProtocolProps supported by this protocol.
     *
     * @return the properties of this protocol.
     */
    public List getProperties() {
        // A shallow copy, as in getChannels.
        return (List)properties.clone();
    }

    /**
     * Find the property object of the specified name.
     *
     * @param name the name of the property to find.
     * @return the JinxProtocolProp object if found, otherwise
     *      <code>null</code>.
     */
    public JinxProtocolProp getProperty(String name) {
        Iterator        i = properties.iterator();
        JinxProtocolProp  p;

        while (i.hasNext()) {
            p = (JinxProtocolProp) i.next();
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Returns the command as a string for display.
     *
     * @param command the command to be displayed.
     * @return the string to display.
     */
    public String commandToString(byte command) {
        // Shows the raw numeric value, e.g. command 5 gives "5". Subclasses can override this to
        // name their commands, and messageToString picks that up.
        return Byte.toString(command);
    }

    /**
     * Returns the specified messages command name and the total number
     * of bytes in the message as a string for display.
     *
     * @param command the command to be displayed.
     * @param stream the DataInputStream containing the message being
     *     displayed.
     * @return the string to display.
     */
    public String messageToString(byte command, DataInputStream stream) {
        try {
            // available() counts the bytes still readable without blocking. A partly read stream
            // therefore reports only what remains.
            return "cmd="+commandToString(command)+", "+
                    stream.available()+" bytes of data.";

        } catch (IOException ex) {
            return "cmd="+commandToString(command)+", unable to read "+
                   "contents...";
        }
    }

    /**
     * Return an instance of the protocol responder.  The default implementation
     * returns a new DefaultProtocolResponder instance.
     *
     * @return an instance of the protocol responder.
     */
    public ProtocolResponder getResponder() {
        // Each call creates a new responder. It is bound to this protocol, so its join acquires
        // every channel defined here.
        return new DefaultProtocolResponder(this);
    }
}
