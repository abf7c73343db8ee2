package com.dormelio.jinx;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * <p>
 * Standard control protocol implementation.  The ControlProtocol is a series
 * of commands for manipulating channels, members, properties and groups on a
 * switchboard.  It defines the command codes, converts control messages to
 * readable form and encodes and decodes property values.
 * </p>
 *
 * @see Protocol
 *
 ****************************************************************************/
public class ControlProtocol
    extends JinxProtocolAdapter
{
    /***********************************************************************
     * Control protocol command to request allocation of a switch resource
     * channel.
     **********************************************************************/
    public static final byte REQUEST_CHANNEL = 1;
    
    /***********************************************************************
     * Control protocol command to define a channel for later allocation.
     **********************************************************************/
    public static final byte DEFINE_CHANNEL = 2;
    
    /***********************************************************************
     * Control protocol command to release a switch resource channel.
     **********************************************************************/
    public static final byte RELEASE_CHANNEL = 3;
    
    /***********************************************************************
     * Control protocol command to abort a newly allocated channel when the
     * resource is no longer required.
     **********************************************************************/
    public static final byte ABORT_CHANNEL = 4;
    
    /***********************************************************************
     * Control protocol command to communicate to the switchboard whether
     * channel changes should be notified.
     **********************************************************************/
    public static final byte WATCH_CHANNELS = 5;
    
    /***********************************************************************
     * Control protocol reply when a channel is created.
     **********************************************************************/
    public static final byte NEW_CHANNEL = 6;
    
    /***********************************************************************
     * Control protocol reply when a channel becomes active.
     **********************************************************************/
    public static final byte CHANNEL_UP = 7;
    
    /***********************************************************************
     * Control protocol command to watch a particular channel.
     **********************************************************************/
    public static final byte WATCH_CHANNEL = 8;

    /***********************************************************************
     * Control protocol command to join a channel.
     **********************************************************************/
    public static final byte JOIN_CHANNEL = 9;

    /***********************************************************************
     * Control protocol command to leave a channel.
     **********************************************************************/
    public static final byte LEAVE_CHANNEL = 10;

    /***********************************************************************
     * Control protocol command to get the protocol handler for a channel.
     **********************************************************************/
    public static final byte GET_PROTOCOL = 11;

    /***********************************************************************
     * Control protocol reply to GET_PROTOCOL.
     **********************************************************************/
    public static final byte CHANNEL_PROTOCOL = 12;

    /***********************************************************************
     * Control protocol reply indicating new members.
     **********************************************************************/
    public static final byte ADD_MEMBER = 17;
    
    /***********************************************************************
     * Control protocol reply indicating member removal.
     **********************************************************************/
    public static final byte REMOVE_MEMBER = 18;
    
    /***********************************************************************
     * Control protocol command to define channel level properties.
     *
     * <PRE><B>arguments</B></PRE>
     *
     * property definition {key, (byte) globality, value}
     **********************************************************************/
    public static final byte DEFINE_PROPERTIES = 33;
    
    /***********************************************************************
     * Control protocol command to change channel level properties.
     *
     * <PRE><B>arguments</B></PRE>
     *
     * property value {key, addr, value} if addr is 0x8001 then the property
     * refers to an entry in the globally accessible properties.
     **********************************************************************/
    public static final byte SET_PROPERTIES = 34;
    
    /***********************************************************************
     * Control protocol command to create a new group.
     **********************************************************************/
    public static final byte CREATE_GROUP = 49;
    
    /***********************************************************************
     * Control protocol message to request deletion of groups.
     **********************************************************************/
    public static final byte DELETE_GROUP = 50;
    
    /***********************************************************************
     * Control protocol command to add members to a group.
     **********************************************************************/
    public static final byte JOIN_GROUP = 51;
    
    /***********************************************************************
     * Control protocol channel name.
     **********************************************************************/
    public static final String CHANNEL = "control";
    
    /***********************************************************************
     * Control channel priority.
     **********************************************************************/
    public static final byte PRIORITY = 1;
    
    /***********************************************************************
     * Encoding for a property value of an arbitrary object value.
     **********************************************************************/
    public static final byte OBJECT_PROP = 0;
    
    /***********************************************************************
     * Encoding for a property value of a boolean.
     **********************************************************************/
    public static final byte BOOLEAN_PROP = 1;
    
    /***********************************************************************
     * Encoding for a property value of a byte.
     **********************************************************************/
    public static final byte BYTE_PROP = 2;
    
    /***********************************************************************
     * Encoding for a property value of a short.
     **********************************************************************/
    public static final byte SHORT_PROP = 3;
    
    /***********************************************************************
     * Encoding for a property value of an integer.
     **********************************************************************/
    public static final byte INTEGER_PROP = 4;
    
    /***********************************************************************
     * Encoding for a property value of a long.
     **********************************************************************/
    public static final byte LONG_PROP = 5;
    
    /***********************************************************************
     * Encoding for a property value of a float.
     **********************************************************************/
    public static final byte FLOAT_PROP = 6;
    
    /***********************************************************************
     * Encoding for a property value of a double.
     **********************************************************************/
    public static final byte DOUBLE_PROP = 7;
    
    /***********************************************************************
     * Encoding for a property value of a character.
     **********************************************************************/
    public static final byte CHAR_PROP = 8;
    
    /***********************************************************************
     * Encoding for a property value of a string.
     **********************************************************************/
    public static final byte STRING_PROP = 9;
    
    /***********************************************************************
     * Classes an object property value read from the network may hold:
     * strings, as in a string array; arrays of primitives pass as well.
     * Any other class is refused before an object of it is read.
     **********************************************************************/
    public static final ObjectInputFilter PROPERTY_FILTER =
        ObjectInputFilter.Config.createFilter("java.lang.String;!*");
    
    /***********************************************************************
     * Construct the control protocol and define its channel.
     **********************************************************************/
    public ControlProtocol()
    {
        defineChannel(CHANNEL, PRIORITY);
    }
    
    /***********************************************************************
     * Convert a command index to a string that represents that command.
     *
     * @param cmd command to be converted
     * @return readable command equivalent
     **********************************************************************/
    public String commandToString(byte cmd)
    {
        switch (cmd)
        {
            case REQUEST_CHANNEL:
                return "RequestChannel";
                
            case DEFINE_CHANNEL:
                return "DefineChannel";
                
            case RELEASE_CHANNEL:
                return "ReleaseChannel";
                
            case ABORT_CHANNEL:
                return "AbortChannel";
                
            case WATCH_CHANNELS:
                return "WatchChannels";
                
            case NEW_CHANNEL:
                return "NewChannel";
                
            case CHANNEL_UP:
                return "ChannelUp";
                
            case WATCH_CHANNEL:
                return "WatchChannel";

            case JOIN_CHANNEL:
                return "JoinChannel";

            case LEAVE_CHANNEL:
                return "LeaveChannel";

            case GET_PROTOCOL:
                return "GetProtocol";

            case CHANNEL_PROTOCOL:
                return "ChannelProtocol";

            case ADD_MEMBER:
                return "AddMember";
                
            case REMOVE_MEMBER:
                return "RemoveMember";
                
            case DEFINE_PROPERTIES:
                return "DefineProperties";
                
            case SET_PROPERTIES:
                return "SetProperties";
                
            case CREATE_GROUP:
                return "CreateGroup";
                
            case DELETE_GROUP:
                return "DeleteGroup";
                
            case JOIN_GROUP:
                return "JoinGroup";
                
            default:
                return "[ unknown control command - " + cmd + " ]";
        }
    }
    
    
    /***********************************************************************
     * Generate readable output from a control command message.  Decoding
     * errors are caught and noted in the returned string.
     *
     * @param cmd command in use
     * @param in stream holding the message content
     * @return string version of the control protocol command
     **********************************************************************/
    public String messageToString(byte cmd, DataInputStream in)
    {
        String desc = commandToString(cmd);
        
        try
        {
            switch (cmd)
            {
                case REQUEST_CHANNEL:
                case ABORT_CHANNEL:
                    // Name of the channel concerned.
                    String name = in.readUTF();
                    desc += " - " + name;
                    break;
                    
                case DEFINE_CHANNEL:
                    // Channel name and its assigned id.
                    desc += " - " + in.readUTF() + "=" + in.readByte();
                    break;
                    
                case RELEASE_CHANNEL:
                    // Id of the channel being released.
                    desc += " - " + in.readByte();
                    break;
                    
                case WATCH_CHANNELS:
                    // Whether watching is enabled.
                    desc += " - " + in.readBoolean();
                    break;
                    
                case NEW_CHANNEL:
                {
                    // A count followed by a list of channel names.
                    int count = in.readByte();
                    desc += " - " + count + " channels:";
                    for (int i = count; i > 0; i--)
                    {
                        desc += "\n  " + in.readUTF();
                    }
                    break;
                }
                    
                case CHANNEL_UP:
                    // Id of the channel that came up.
                    desc += " - " + in.readByte();
                    break;
                    
                case WATCH_CHANNEL:
                    // Channel id and whether watching is enabled.
                    desc += " - " + in.readByte() + "=" + in.readBoolean();
                    break;
                    
                case JOIN_CHANNEL:
                case LEAVE_CHANNEL:
                {
                    // Channel id followed by a list of member addresses.
                    byte id = in.readByte();
                    int len = in.readShort();
                    desc += " - " + len + " members on channel " + id + ": ";
                    
                    while (len-- > 0)
                    {
                        short addr = in.readShort();
                        
                        if (len == 0)
                            desc = desc + addr + " ";
                        else
                            desc = desc + addr + ", ";
                    }
                    break;
                }
                    
                case GET_PROTOCOL:
                    desc += " - " + in.readUTF();
                    break;
                    
                case CHANNEL_PROTOCOL:
                    desc += " - protocol[" + in.readUTF() + "] = " + in.readUTF();
                    break;
                    
                case ADD_MEMBER:
                    for (int len = in.readInt(); len-- > 0;)
                    {
                        desc = desc + "\n   " + in.readUTF() + "=" + in.readShort()
                            + "(" + in.readShort() + ")";
                    }
                    break;
                    
                case REMOVE_MEMBER:
                    desc += " - " + in.readShort();
                    break;
                    
                case DEFINE_PROPERTIES:
                    ObjectInputStream objIn = new ObjectInputStream(in);
                    objIn.setObjectInputFilter(PROPERTY_FILTER);
                    for (short ref = objIn.readShort(); ref > 0; ref = objIn.readShort())
                    {
                        desc += "\n   " + ref + ": " + objIn.readUTF()
                            + (objIn.readBoolean() ? "=" : "[*]=") + decodePropertyValue(objIn);
                    }
                    break;
                    
                case SET_PROPERTIES:
                    objIn = new ObjectInputStream(in);
                    objIn.setObjectInputFilter(PROPERTY_FILTER);
                    for (short ref = objIn.readShort(); ref > 0; ref = objIn.readShort())
                    {
                        short addr = objIn.readShort();
                        desc += "\n   " + ref
                            + (addr == -32767 ? "=" : "[" + addr + "]=")
                            + decodePropertyValue(objIn);
                    }
                    break;
                    
                case CREATE_GROUP:
                    for (int len = in.readShort(); len-- > 0;)
                    {
                        short grp = in.readShort();
                        desc = desc + "\n   " + in.readUTF() + "(" + grp
                            + "," + (in.readBoolean() ? "temp)" : "permanent)");
                    }
                    break;
                    
                case DELETE_GROUP:
                    for (int len = in.readShort(); len-- > 0;)
                    {
                        desc += "\n    " + in.readShort();
                    }
                    break;
                    
                case JOIN_GROUP:
                {
                    int group = in.readShort();
                    int count = in.readShort();
                    desc += "  adding ";
                    for (int i = 0; i < count; i++)
                    {
                        short addr = in.readShort();
                        
                        if (i == 0)
                            desc += addr;
                        else
                            desc = desc + "," + addr;
                    }
                    
                    desc += " to group " + group;
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            desc += "  [ exception " + ex + " while decoding packet ]";
        }
        
        return desc;
    }
    
    /***********************************************************************
     * Encode a property value to the stream.
     *
     * @param out destination stream
     * @param value value to be encoded
     * @exception java.io.IOException if the stream cannot handle the write
     **********************************************************************/
    public static void encodePropertyValue(ObjectOutputStream out,
        Serializable value)
        throws IOException
    {
        if (value instanceof Boolean)
        {
            out.writeByte(BOOLEAN_PROP);
            out.writeBoolean(((Boolean)value).booleanValue());
        }
        else if (value instanceof Byte)
        {
            out.writeByte(BYTE_PROP);
            out.writeByte(((Byte)value).byteValue());
        }
        else if (value instanceof Short)
        {
            out.writeByte(SHORT_PROP);
            out.writeShort(((Short)value).shortValue());
        }
        else if (value instanceof Integer)
        {
            out.writeByte(INTEGER_PROP);
            out.writeInt(((Integer)value).intValue());
        }
        else if (value instanceof Long)
        {
            out.writeByte(LONG_PROP);
            out.writeLong(((Long)value).longValue());
        }
        else if (value instanceof Float)
        {
            out.writeByte(FLOAT_PROP);
            out.writeFloat(((Float)value).floatValue());
        }
        else if (value instanceof Double)
        {
            out.writeByte(DOUBLE_PROP);
            out.writeDouble(((Double)value).doubleValue());
        }
        else if (value instanceof Character)
        {
            out.writeByte(CHAR_PROP);
            out.writeChar(((Character)value).charValue());
        }
        else if (value instanceof String)
        {
            out.writeByte(STRING_PROP);
            out.writeUTF((String)value);
        }
        else
        {
            out.writeByte(OBJECT_PROP);
            out.writeObject(value);
        }
    }
    
    /***********************************************************************
     * Read a property value from the stream.
     *
     * @param in stream reader
     * @return decoded value corresponding to that which was read
     * @exception java.lang.Exception if reading fails or the value coding is
     *  invalid
     **********************************************************************/
    public static Serializable decodePropertyValue(ObjectInputStream in)
        throws Exception
    {
        byte valClass = in.readByte();
        
        switch (valClass)
        {
            case OBJECT_PROP:
                return(Serializable)in.readObject();
                
            case BOOLEAN_PROP:
                return(in.readBoolean() ? Boolean.TRUE : Boolean.FALSE);
                
            case BYTE_PROP:
                return new Byte(in.readByte());
                
            case SHORT_PROP:
                return new Short(in.readShort());
                
            case INTEGER_PROP:
                return new Integer(in.readInt());
                
            case LONG_PROP:
                return new Long(in.readLong());
                
            case FLOAT_PROP:
                return new Float(in.readFloat());
                
            case DOUBLE_PROP:
                return new Double(in.readDouble());
                
            case CHAR_PROP:
                return new Character(in.readChar());
                
            case STRING_PROP:
                return in.readUTF();
                
            default:
                throw new JinxException("Invalid property value coding.");
        }
    }
}
