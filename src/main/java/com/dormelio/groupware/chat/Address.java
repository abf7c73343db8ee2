/*
 * Holds one chat header entry: its type, display name, moderator role and flags, and a client
 * address. encode writes the type byte and, for any type other than the two broadcast types,
 * either the client's short address or -1 followed by the name. decode reverses this, resolves
 * known addresses through the ClientList and chair, and returns null when it reads BODY, which
 * ends ChatProtocol's address loop.
 */
package com.dormelio.groupware.chat;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Address
{
    /**
     * One of the ChatProtocol HDR_ constants.
     */
    private byte type;
    private String name;
    private String role;
    private boolean chair;
    private boolean me;
    /**
     * -32767 marks an unknown address.
     */
    private short jinxAddress;

    public Address(byte t, String n, short jinxAddr)
    {
        this(t, n, "", false, false, jinxAddr);
    }

    public Address(byte t, String n)
    {
        this(t, n, "", false, false, (short) -32767);
    }

    public Address(byte t, String n, String role, boolean chair, boolean me)
    {
        this(t, n, role, chair, me, (short) -32767);
    }

    public Address(byte t, String n, String role, boolean chair, boolean me, short jinxAddr)
    {
        name = n;
        this.role = role;
        type = t;
        this.chair = chair;
        this.me = me;
        jinxAddress = jinxAddr;
    }

    /**
     * Sets the type for this address.
     */
    public void setType(byte type)
    {
        this.type = type;
    }

    /**
     * Retrieves the name for this address.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Retrieves the role for this address.
     */
    public String getRole()
    {
        return role;
    }

    /**
     * Retrieves the type for this address.
     */
    public byte getType()
    {
        return type;
    }

    /**
     * Retrieves the chair flag for this address.
     */
    public boolean isChair()
    {
        return chair;
    }

    /**
     * Retrieves the me flag for this address.
     */
    public boolean isMe()
    {
        return me;
    }

    /**
     * Writes the address to the specified output stream.
     */
    public void encode(ClientList list, DataOutputStream str) throws IOException
    {
        str.writeByte(type);
        // Broadcast addresses carry no payload beyond the type byte. HDR_TO_ALL_MODERATORS is not
        // excluded, so it still writes an address.
        if ((type != ChatProtocol.HDR_TO_ALL) && (type != ChatProtocol.HDR_TO_ALL_ROOMS))
        {
            ClientInfo ci = list.getVisible(name);

            if (ci == null)
            {
                // -1 tells decode that the name follows as UTF text.
                str.writeShort(-1);
                str.writeUTF(name);
            }
            else
            {
                str.writeShort(ci.getAddress());
            }
        }
    }

    /**
     * Reads an address from the specified input stream.
     */
    public static Address decode(ClientList list, DataInputStream str) throws IOException
    {
        Chair chair = ChairProtocol.getChair(list);
        byte type = str.readByte();
        String name;
        String role = "";
        boolean chairFlag = false;
        boolean meFlag = false;

        switch (type)
        {
        case ChatProtocol.HDR_TO_ALL:
            return new Address(type, "", (short) -32767);
        case ChatProtocol.HDR_TO_ALL_ROOMS:
            return new Address(type, "", (short) -32767);
        // BODY is not an address but the end marker. null stops the caller's loop.
        case ChatProtocol.BODY:
            return null;
        default:

            short addr = str.readShort();

            // Negative values come from encode's -1 case, with the name stored inline.
            if (addr < 0)
            {
                name = str.readUTF();
            }
            else
            {
                if (list != null)
                {
                    ClientInfo ci = list.get(addr);

                    if (ci == null)
                    {
                        // An unknown client keeps its number as its name, so address 17 becomes
                        // "17".
                        name = Short.toString(addr);
                    }
                    else
                    {
                        name = ci.getDisplayName();
                        // Moderators get the localized moderator label as their role.
                        chairFlag = chair.contains(ci.getAddress());
                        meFlag = ci.isMe();

                        if (chairFlag)
                        {
                            role = LabelProps.get(list, "Label.Moderator");
                        }
                    }
                }
                else
                {
                    name = Short.toString(addr);
                }
            }

            // Only a sender who is not a moderator keeps the decoded address. Moderator senders
            // and all recipients get -32767.
            if ((type == ChatProtocol.HDR_FROM) && !chairFlag)
            {
                return new Address(type, name, role, chairFlag, meFlag, addr);
            }
            else
            {
                return new Address(type, name, role, chairFlag, meFlag, (short) -32767);
            }
        }
    }

    /**
     * Creates a textual representation of the object.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();

        // Types without a case, such as HDR_TO_ALL_MODERATORS, print the bare name with no prefix.
        switch (type)
        {
        case ChatProtocol.HDR_FROM:
            buf.append("FROM:");
            break;
        case ChatProtocol.HDR_TO:
            buf.append("TO:");
            break;
        case ChatProtocol.HDR_BCC:
            buf.append("BCC:");
            break;
        case ChatProtocol.HDR_TO_ALL:
            return "ALL";
        case ChatProtocol.HDR_TO_ALL_ROOMS:
            return "ALL ROOMS";
        }

        buf.append(name);

        return buf.toString();
    }

    /**
     * The jinx address of the address, if known.
     */
    public short getJinxAddress()
    {
        return jinxAddress;
    }

    /**
     * Sets the jinx address of the address
     */
    public void setJinxAddress(short jinxAddress)
    {
        this.jinxAddress = jinxAddress;
    }
}
