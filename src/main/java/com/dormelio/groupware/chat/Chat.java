package com.dormelio.groupware.chat;

import com.dormelio.framework.session.CRParticipant;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.PropertyAccessAPI;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A chat message: an originator, an ordered list of recipients, the text and some flags. broadcast
 * is set once a to-all or all-rooms address is added, and it then blocks any further individual
 * recipients.
 */
public class Chat
{
    private Address from = null;
    private List<Address> addrs = new LinkedList<Address>();
    private String msg = null;
    private boolean announcement = false;
    private boolean broadcast = false;
    private boolean seen = false;
    private boolean included = false;
    private Date timestamp = null;
    private boolean moderatorsMessage = false;

    /**
     * Retrieves the isSeen.
     */
    public boolean isSeen()
    {
        return seen;
    }

    /**
     * Sets the isSeen.
     */
    public void setSeen(boolean isSeen)
    {
        seen = isSeen;
    }

    /**
     * Retrieves the isIncluded.
     */
    public boolean isIncluded()
    {
        return included;
    }

    /**
     * Sets the isIncluded.
     */
    public void setIncluded(boolean isIncluded)
    {
        included = isIncluded;
    }

    /**
     * The role is the Moderator label only when the client is in the chair set. Otherwise it is
     * empty.
     */
    private Address makeAddress(byte type, ClientInfo ci)
    {
        ClientList list = ci.getClientList();
        Chair chair = ChairProtocol.getChair(list);
        boolean chairFlag = chair.contains(ci.getAddress());
        String role = chairFlag ? LabelProps.get(list, "Label.Moderator") : "";

        return new Address(type, ci.getDisplayName(), role, chairFlag, ci.isMe(), ci.getAddress());
    }

    private Address makeAddress(byte type, CRParticipant p)
    {
        PropertyAccessAPI propStore = p.getSession().getPropertyStore();
        String role = p.isChair() ? LabelProps.get(propStore, "Label.Moderator") : "";

        return new Address(type, p.getDisplayName(), role, p.isChair(), p.isMe(), p.getClientInfo().getAddress());
    }

    /**
     * Adds a client as a recipients for the message.
     */
    public void addTo(ClientInfo ci)
    {
        addAddress(makeAddress(ChatProtocol.HDR_TO, ci));
    }

    /**
     * Adds a participant as a recipients for the message.
     */
    public void addTo(CRParticipant p)
    {
        addAddress(makeAddress(ChatProtocol.HDR_TO, p));
    }

    /**
     * Adds a client as a BCC recipient for the message.
     */
    public void addBCC(ClientInfo ci)
    {
        addAddress(makeAddress(ChatProtocol.HDR_BCC, ci));
    }

    /**
     * Sets the originator for the message.
     */
    public void setFrom(ClientInfo ci)
    {
        if (ci != null)
        {
            from = makeAddress(ChatProtocol.HDR_FROM, ci);
        }
        else
        {
            // With no client, the sender is a placeholder named " Off Line" with the me flag set,
            // so isFromMe returns true for it.
            from = new Address(ChatProtocol.HDR_FROM, " Off Line", "", false, true);
        }
    }

    /**
     * Adds all rooms as a recipient for the message.
     */
    public void addAllRooms()
    {
        // Any recipients already added are dropped, leaving one all-rooms marker.
        addrs.clear();
        addrs.add(new Address(ChatProtocol.HDR_TO_ALL_ROOMS, ""));
        broadcast = true;
    }

    /**
     * Adds all clients as a recipient for the message.
     */
    public void addAll()
    {
        // Any recipients already added are dropped, leaving one to-all marker.
        addrs.clear();
        addrs.add(new Address(ChatProtocol.HDR_TO_ALL, ""));
        broadcast = true;
    }

    /**
     * Adds the specified address to the message header.
     */
    public void addAddress(Address addr)
    {
        Address prev;

        switch (addr.getType())
        {
        case ChatProtocol.HDR_FROM:
            from = addr;
            break;
        case ChatProtocol.HDR_TO_ALL:
            broadcast = true;
            addrs.add(addr);
            break;
        case ChatProtocol.HDR_TO_ALL_ROOMS:
            broadcast = true;
            addrs.add(addr);
            break;
        case ChatProtocol.HDR_TO_ALL_MODERATORS:
            moderatorsMessage = true;
            addrs.add(addr);
            break;
        default:
            // Individual TO and BCC addresses are ignored on a broadcast message. Recipients are
            // keyed by name, so a duplicate name is never added twice.
            if (!broadcast)
            {
                prev = findRecipient(addr.getName());

                if (prev == null)
                {
                    addrs.add(addr);
                }
                else if (prev.getType() == ChatProtocol.HDR_BCC)
                {
                    prev.setType(addr.getType());
                }
            }

            break;
        }
    }

    /**
     * Retrieves the originator for the chat.
     */
    public Address getOriginator()
    {
        return from;
    }

    /**
     * Retrieves the list of recipient addresses for the chat.
     */
    public Collection<Address> getRecipients()
    {
        // This is the live list, not a copy, so changes made by a caller alter the message itself.
        return addrs;
    }

    /**
     * Attaches the specified message text.
     */
    public void setText(String text)
    {
        msg = text;
    }

    /**
     * Retrieves the message text.
     */
    public String getText()
    {
        return msg;
    }

    /**
     * Sets the flag indicating if message is an announcement.
     */
    public void setAnnouncement(boolean announcement)
    {
        this.announcement = announcement;
    }

    /**
     * Determines if chat is an announcement message.
     */
    public boolean isAnnouncement()
    {
        return announcement;
    }

    /**
     * Determines if the specified name is a recipient of the chat.
     */
    public boolean isRecipient(String name)
    {
        Address addr = findRecipient(name);

        return (addr != null);
    }

    /**
     * Determines if the chat was not broadcast.
     */
    public boolean isPrivate()
    {
        return !broadcast;
    }

    /**
     * Determines if the chat was sent to the current client or not.
     */
    public boolean isToMe()
    {
        Address me = getMyRecipient();

        if (me == null)
        {
            return false;
        }

        // Only a TO entry counts. Being a BCC recipient returns false here.
        return me.getType() == ChatProtocol.HDR_TO;
    }

    /**
     * Determines if the chat came from myself.
     */
    public boolean isFromMe()
    {
        Address origin = getOriginator();

        if (origin == null)
        {
            return false;
        }

        return origin.isMe();
    }

    /**
     * Retrieves the recipient for myself if there.
     */
    public Address getMyRecipient()
    {
        for (Address addr : addrs)
        {
            if (addr.isMe())
            {
                return addr;
            }
        }

        return null;
    }

    /**
     * Finds the address for the specified name.
     */
    public Address findRecipient(String name)
    {
        // name must not be null. Broadcast markers have an empty name, so findRecipient("") finds
        // them.
        for (Address addr : addrs)
        {
            if (name.equals(addr.getName()))
            {
                return addr;
            }
        }

        return null;
    }

    /**
     * Assign a timestamp.
     */
    public void setTimestamp(Date when)
    {
        timestamp = when;
    }

    /**
     * Retrieves the timestamp for the chat.
     */
    public Date getTimestamp()
    {
        return timestamp;
    }

    /**
     * Retrieves the monitor flag for the chat.
     */
    public boolean isMonitor()
    {
        // The originator must be set whenever the current client is among the recipients, because
        // it is dereferenced without a null check.
        return (getMyRecipient() != null) && // I did get the message
                !getOriginator().isMe() && // I didn't send the message
                (getMyRecipient().getType() == ChatProtocol.HDR_BCC); // I wasn't a real recipient
    }

    /**
     * Retrieves the moderatorsMessage flag for the chat.
     */
    public boolean isModeratorsMessage()
    {
        return moderatorsMessage;
    }

    /**
     * Sets the moderatorsMessage flag for the chat.
     */
    public void setModeratorsMessage(boolean b)
    {
        moderatorsMessage = b;
    }

    /**
     * Creates a textual representation of the object.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        Iterator<Address> it;

        buf.append("(");

        if (announcement)
        {
            buf.append("announcement: ");
        }

        if (moderatorsMessage)
        {
            buf.append("to-all-moderators: ");
        }

        buf.append(from);
        buf.append("->");

        // The closing ") " is appended only after the last recipient, so a message with no
        // recipients leaves it out.
        for (it = addrs.iterator(); it.hasNext(); )
        {
            buf.append(it.next());

            if (it.hasNext())
            {
                buf.append(",");
            }
            else
            {
                buf.append(") ");
            }
        }

        buf.append(msg);

        return buf.toString();
    }
}
