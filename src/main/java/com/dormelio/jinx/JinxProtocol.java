package com.dormelio.jinx;

import java.io.DataInputStream;
import java.util.List;

/**
 * The JinxProtocol interface is used to set up the structures needed for channel and property
 * configuration in a Jinx client. Typically it maintains a set of <code>JinxProtocolChnl</code> and
 * <code>JinxProtocolProp</code> objects that list the respective structures used. The intent is
 * that classes implementing this interface can be used directly to configure classes like
 * <code>Connection</code>.
 *
 * @see JinxProtocolChnl
 * @see JinxProtocolProp
 */
public interface JinxProtocol
{
    /**
     * Return the set of channels that we are aware of.
     *
     * @return the set of channels (as {@link JinxProtocolChnl} objects) that we are aware of.
     */
    List<JinxProtocolChnl> getChannels();

    /**
     * Return the channel generator for a particular channel.
     *
     * @param name the name of the channel.
     *
     * @return the channel generator or <code>null</code> if not found.
     */
    JinxProtocolChnl getChannel(String name);

    /**
     * Get a list of the known properties.
     *
     * @return a list of properties.
     *
     * @see JinxProtocolProp
     */
    List<JinxProtocolProp> getProperties();

    /**
     * Locate a specific property by name.
     *
     * @param name the name of the property to retrieve.
     *
     * @return the property structure.
     */
    JinxProtocolProp getProperty(String name);

    /**
     * Get the name for a command byte (if we know it). This exists to aid in debugging rather
     * than for fulfilling a critical functional purpose for the software.
     *
     * @param cmd the command byte to look up.
     *
     * @return a string describing the command.
     */
    String commandToString(byte cmd);

    /**
     * Allow one to "dump" a message to a string for developers or developer tools.
     *
     * @param cmd    the command that we're potentially looking at, if applicable.
     * @param stream the input stream to read the entire message from.
     *
     * @return a string that describes the message.
     */
    String messageToString(byte cmd, DataInputStream stream);

    /**
     * Get the default responder instance associated with this protocol. This is either a generic
     * responder that uses the channels described in this implementation or a unique responder that
     * is built into the protocol implementation.
     *
     * @return the default responder for the particular protocol instance (will never return a
     *         <code>null</code>).
     */
    ProtocolResponder getResponder();
}

/* end of source file */
