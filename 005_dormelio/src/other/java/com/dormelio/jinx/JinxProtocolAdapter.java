package com.dormelio.jinx;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * JinxProtocolAdapter implements a partial JinxProtocol interface based
 * on channel and property entries in the stored protocol.  This adapter
 * can be used as a building block for the remainder of a specific or
 * abstract protocol.  The resulting protocol can be used as the
 * internal messaging mechanism for a client, or it can used by the client
 * to implement an external messaging protocol that is used to communicated
 * between various clients and a non-client process (such as a server).
 * <p>
 * The protocol adapter class supports only a single channel and property
 * in the generic constructors.  However, a protected default constructor
 * exists that defines no channels or properties.  This constructor can be
 * used to create a protocol that has arbitrarily many channels or
 * properties.
 * <p>
 * This adapter presumes that {@link DefaultProtocolResponder} behaviour
 * is sufficient to meet the needs of the protocol.  If not, the
 * <code>getResponder()</code> method should be overridden to provide
 * the protocol adapter with the desired responder implementation.
 *
 */

public class JinxProtocolAdapter
    implements JinxProtocol
{
    /**
     * Both lists keep definition order, and nothing rejects duplicate names; lookups return the
     * first match.
     */
    private LinkedList channels = new LinkedList();
    private LinkedList properties = new LinkedList();



    /**
     * Constructor for the object that defines a JINX protocol
     * channel and the properties associated with that channel.  This
     * constructor assigns priority 2 to the corresponding channel.
     *
     * @param chnl the channel name or null if no channel.
     * @param prop the property name or null if no property.
     * @param global the global status of the property.
     * @param dft the default value for the property.
     */

    protected JinxProtocolAdapter(String chnl, String prop, boolean global,
                                  Serializable dft) {
        // Priority 2 here is the same priority DefaultProtocolResponder uses for an override
        // channel.
        if (chnl != null)
            defineChannel(chnl, (byte) 2);
        // A non-null prop with a null dft makes the JinxProtocolProp constructor throw
        // IllegalArgumentException.
        if (prop != null)
            defineProperty(prop, global, dft);
    }



    /**
     * Constructor for the object that defines a JINX protocol
     * channel with priority and the properties associated with that channel.  This
     * constructor assigns the specified priority to the corresponding channel.
     *
     * @param chnl the channel name or null if no channel.
     * @param pri the priority
     * @param prop the property name or null if no property.
     * @param global the global status of the property.
     * @param dft the default value for the property.
     */

    protected JinxProtocolAdapter(String chnl, byte pri, String prop,
                                  boolean global, Serializable dft) {
        // A null chnl or null prop simply defines nothing for that part, as in the shorter
        // constructor.
        if (chnl != null)
            defineChannel(chnl, pri);
        if (prop != null)
            defineProperty(prop, global, dft);
    }



    /**
     * Empty constructor for the object that defines the JINX protocol
     * channels or properties.
     *
     */

    protected JinxProtocolAdapter() {}



    /**
     * Method that allows subtypes to define additional channels for
     * the protocol.
     *
     * @param chnl the channel name.
     * @param pri the required priority of the channel.
     */

    protected void defineChannel(String chnl, byte pri) {
        // Appended without a duplicate check, so a repeated name is shadowed in getChannel() but
        // still returned by getChannels().
        channels.add(new JinxProtocolChnl(chnl, pri));
    }



    /**
     * Method that allows subtypes to define additional properties in
     * the protocol.
     *
     * @param prop the property name.
     * @param global the global value.
     * @param dft the default value.
     */

    protected void defineProperty(String prop, boolean global,
                                  Serializable dft) {
        properties.add(new JinxProtocolProp(prop, global, dft));
    }



    /**
     * Returns a copy of the list of items describing the channels
     * required by the protocol.
     *
     * @return the list of channels used by the protocol.
     */

    public List getChannels() {
        // LinkedList.clone() is shallow. Callers may reorder or shrink the returned list freely,
        // but the JinxProtocolChnl entries are shared.
        return ((List)channels.clone());
    }



    /**
     * Returns the channel info object for the requested channel
     * name.  Note that subtypes that override the <code>getChannels()</code>
     * method to return additional or different channel names must also
     * override this method.
     *
     * @param name the name of the protocol channel of interest.
     * @return the specific channel of interest.
     */

    public JinxProtocolChnl getChannel(String name) {
        // Linear scan by name; returns the earliest definition, or null when no channel matches.
        Iterator i = channels.iterator();
        while (i.hasNext()) {
            JinxProtocolChnl c = (JinxProtocolChnl)i.next();
            if (c.getName().equals(name))
                return (c);
        }
        return (null);
    }



    /**
     * Returns a list of items describing the properties associated with
     * the protocol as a List instance.
     *
     * @return the list of properties used by the protocol.
     */

    public List getProperties() {
        // Shallow copy, as in getChannels().
        return ((List)properties.clone());
    }



    /**
     * Returns the prop info object for the requested property
     * name.  Note that subtypes that override the <code>getProperties()</code>
     * method to return additional or different property names must also
     * override this method.
     *
     * @param name the name of the protocol property of interest.
     * @return the specific property of interest.
     */

    public JinxProtocolProp getProperty(String name) {
        // Linear scan; returns the earliest definition with this name, or null.
        Iterator i = properties.iterator();
        while (i.hasNext()) {
            JinxProtocolProp p = (JinxProtocolProp)i.next();
            if (p.getName().equals(name))
                return (p);
        }
        return (null);
    }



    /**
     * Default implementation that returns the Byte.toString() value
     * for the command argument.  This should not typically be used
     * except as a default implementation as it conveys essentially no
     * information.  The protocol adapter assumes no meaning for command
     * values.
     *
     * @param cmd the command to convert to string form.
     */

    public String commandToString(byte cmd) {
        // Byte values are signed, so for example a command of (byte)0xFF prints as "-1".
        return (Byte.toString(cmd));
    }



    /**
     * Default implementation that simply converts the message into a
     * notation indicating the number of available payload bytes.
     *
     * @param cmd the command to convert to string form.
     * @param data the data stream which can be read for additional message
     * contents in the process of forming the string.
     */

    public String messageToString(byte cmd, DataInputStream data) {
        try {
            // available() only reports the byte count, so data is left unread and its position is
            // unchanged.
            return ("cmd=" + commandToString(cmd) + ", " +
                    data.available() + " bytes of data.");
        }
        catch (IOException ex) {
            // Keeps the command text even when the stream cannot report its size.
            return ("cmd=" + commandToString(cmd) +
                    ", unable to read contents...");
        }
    }



    /**
     * Method that provides a protocol responder that uses the default
     * protocol responder implementation (subtypes can override this method
     * to use a specialized responder or one from a subtype of the
     * DefaultProtocolResponder).
     *
     * @return an instance of the responder specific to this protocol.
     */

    public ProtocolResponder getResponder() {
        // Each call builds a fresh responder with its own channel list, so join() and leave() must
        // be called on the same returned instance.
        return (new DefaultProtocolResponder(this));
    }
}
