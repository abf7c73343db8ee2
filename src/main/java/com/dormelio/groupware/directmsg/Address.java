/*
 * Holds one header entry of a direct message (originator, recipient, blind copy or one of two
 * broadcast targets) and converts it to and from its wire form. encode writes the type byte and,
 * for non-broadcast types, either the client's short address or -1 followed by the name. decode
 * reads the same layout back and resolves the short address through the client list into a display
 * name, chair flag, moderator label and local-client flag. decode returns null on the body marker
 * byte, which is how DirectMsgProtocol.decode knows the header list has ended.
 */
package com.dormelio.groupware.directmsg;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Represents an endpoint in the message-passing system.
 *
 */
public class Address
{
    private byte               type;
    private String             name;
    private String             role;
    private boolean            chair;
    /**
     * True when the address denotes the local client; DirectMessage uses it to find its own
     * recipient entry and to tell whether it sent the message.
     */
    private boolean            me;
    
    /**
     * Address with no role, not a chair and not the local client; DirectMessage builds its
     * broadcast entries this way with an empty name.
     */
    public Address(byte type, String name)
    {
        this(type, name, "", false, false);
    }

    public Address(byte type, String name, String role, boolean chair, boolean me)
    {
        super();

        this.name = name;
        this.role = role;
        this.type = type;
        this.chair = chair;
        this.me    = me;
    }

    public void setType(byte type)
    {
        this.type = type;
    }
    
    public String getName()
    {
        return name;
    }
    
    public String getRole()
    {
        return role;
    }
    
    public byte getType()
    {
        return type;
    }

    public boolean isChair()
    {
        return chair;
    }

    public boolean isMe()
    {
        return me;
    }

    public void encode(ClientList clients, DataOutputStream out) throws IOException
    {
        out.writeByte(type);
        // Broadcast types carry no client, so only the type byte is written for them.
        if (type != DirectMsgProtocol.HDR_TO_ALL &&
            type != DirectMsgProtocol.HDR_TO_ALL_ROOMS)
        {
            ClientInfo ci = clients.getVisible(name);
            
            // A name not visible in the client list is sent by name after a -1 marker, and decode
            // treats any negative short this way.
            if (ci == null)
            {
                out.writeShort(-1);
                out.writeUTF(name);
            }
            else
            {
                out.writeShort(ci.getAddress());
            }
        }
    }
    
    public static Address decode(ClientList clients, DataInputStream in) throws IOException
    {
        Chair chair = ChairProtocol.getChair(clients);
        byte type = in.readByte();
        
        String name = "";
        String role = "";
        boolean isChair = false;
        boolean isMe = false;
        
        switch (type)
        {
            // Type 1 equals DirectMsgProtocol.BODY: the header list is over, and the null stops
            // the caller's read loop before the body text.
            case 1:
                return null;
            case DirectMsgProtocol.HDR_TO_ALL:
            case DirectMsgProtocol.HDR_TO_ALL_ROOMS:
                return new Address(type, name);
            default:
                short addr = in.readShort();
                if (addr < 0)
                {
                    name = in.readUTF();
                }
                else if (clients != null)
                {
                    ClientInfo ci = clients.get(addr);
                    
                    // An address the list does not know keeps its number as the name, e.g. address
                    // 17 becomes "17".
                    if (ci == null)
                    {
                        name = Short.toString(addr);
                    }
                    else
                    {
                        name = ci.getDisplayName();
                        isChair = chair.contains(ci.getAddress());
                        isMe = ci.isMe();
                        if (isChair)
                        {
                            // Only chair members get a role label; all others keep the empty role.
                            role = LabelProps.get(clients, "Label.Moderator");
                        }
                    }
                }
                else
                {
                    name = Short.toString(addr);
                }
                return new Address(type, name, role, isChair, isMe);
        }
    }
    
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        
        // FROM, BCC and TO put a prefix before the name, broadcast types return fixed text with no
        // name, and any other type yields the bare name.
        switch (type)
        {
            case DirectMsgProtocol.HDR_FROM:
                buf.append("FROM:");
                break;
            case DirectMsgProtocol.HDR_BCC:
                buf.append("BCC:");
                break;
            case DirectMsgProtocol.HDR_TO:
                buf.append("TO:");
                break;
            case DirectMsgProtocol.HDR_TO_ALL:
                return "ALL";
            case DirectMsgProtocol.HDR_TO_ALL_ROOMS:
                return "ALL ROOMS";
        }
        buf.append(name);
        return buf.toString();
    }
}
