/*
 * Collects one direct message: its originator, an ordered recipient list, the text and an
 * announcement flag, plus seen, included and timestamp values that callers set. Recipients come
 * either from ClientInfo objects, which look up chair membership and the moderator label, or from
 * decoded Address objects. Both paths go through addAddress, which keeps names unique in the list
 * and stops adding individual recipients once a broadcast target is present. The query methods
 * read that list to tell whether the local client sent the message, received it, or only monitors
 * it.
 */
package com.dormelio.groupware.directmsg;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A direct message with its originator, recipients and text.
 *
 */
public class DirectMessage
{
    private Address            from;
    /**
     * Recipient Address objects in insertion order; addAll and addAllRooms clear the list and
     * replace it with a single broadcast entry.
     */
    private List               addrs;
    private String             msg;
    private boolean            announcement;
    /**
     * Set as soon as a broadcast address is added and never cleared afterwards; from then on
     * addAddress ignores individual TO and BCC entries.
     */
    private boolean            broadcast;
    private boolean            seen;
    private boolean            included;
    private Date               timestamp;
    
    public DirectMessage()
    {
        super();
        
        this.from    = null;
        this.addrs   = new LinkedList();
        this.msg     = null;
        this.announcement = false;
        this.broadcast = false;
        this.seen    = false;
        this.included = false;
        this.timestamp = null;
    }

    public boolean isSeen()
    {
        return seen;
    }

    public void setSeen(boolean isSeen)
    {
        this.seen = isSeen;
    }

    public boolean isIncluded()
    {
        return included;
    }

    public void setIncluded(boolean isIncluded)
    {
        this.included = isIncluded;
    }

    /**
     * Adds the specified client to the list of recipients for this message.
     * @param ci client to add
     */
    public void addTo(ClientInfo ci)
    {
        // Chair membership decides the role, so a chair member is listed with the moderator label
        // and every other client with an empty role.
        ClientList clients = ci.getClientList();
        Chair chair = ChairProtocol.getChair(clients);
        boolean isChair = chair.contains(ci.getAddress());
        String role = isChair ? LabelProps.get(clients, "Label.Moderator") : "";
        addAddress(new Address(DirectMsgProtocol.HDR_TO,
                               ci.getDisplayName(),
                               role,
                               isChair,
                               ci.isMe()));
    }

    public void addBCC(ClientInfo ci)
    {
        ClientList clients = ci.getClientList();
        Chair chair = ChairProtocol.getChair(clients);
        boolean isChair = chair.contains(ci.getAddress());
        String role = isChair ? LabelProps.get(clients, "Label.Moderator") : "";
        // Same lookup as addTo, but the entry is a blind copy; if the name is already listed,
        // addAddress keeps the existing entry's type.
        addAddress(new Address(DirectMsgProtocol.HDR_BCC,
                               ci.getDisplayName(),
                               role,
                               isChair,
                               ci.isMe()));
    }

    public void setFrom(ClientInfo ci)
    {
        if (ci != null)
        {
            ClientList clients = ci.getClientList();
            Chair chair = ChairProtocol.getChair(clients);
            boolean isChair = chair.contains(ci.getAddress());
            String role = isChair ? LabelProps.get(clients, "Label.Moderator") : "";
            this.from = new Address(DirectMsgProtocol.HDR_FROM,
                                    ci.getDisplayName(),
                                    role,
                                    isChair,
                                    ci.isMe());
        }
        else
        {
            // With no client, the originator becomes the " Off Line" name marked as the local
            // client, so isFromMe returns true for such a message.
            this.from = new Address(DirectMsgProtocol.HDR_FROM, " Off Line", "", false, true);
        }
    }
    
    public void addAllRooms()
    {
        // Clearing first drops any recipients already added, leaving the broadcast entry as the
        // only one.
        addrs.clear();
        addrs.add(new Address(DirectMsgProtocol.HDR_TO_ALL_ROOMS, ""));
        broadcast = true;
    }
    
    public void addAll()
    {
        addrs.clear();
        addrs.add(new Address(DirectMsgProtocol.HDR_TO_ALL, ""));
        broadcast = true;
    }
    
    public void addAddress(Address addr)
    {
        // The type decides the handling: a FROM address replaces the originator instead of joining
        // the list, and broadcast addresses are always appended.
        switch (addr.getType())
        {
            case DirectMsgProtocol.HDR_FROM:
                from = addr;
                break;
            case DirectMsgProtocol.HDR_TO_ALL:
                broadcast = true;
                addrs.add(addr);
                break;
            case DirectMsgProtocol.HDR_TO_ALL_ROOMS:
                broadcast = true;
                addrs.add(addr);
                break;
            default:
                if (broadcast)
                {
                    return;
                }
                
                // A repeated name only upgrades an existing BCC entry to the new type. For
                // example, a BCC followed by a TO for the same name becomes TO, while a BCC after
                // a TO changes nothing.
                Address prev = findRecipient(addr.getName());
                
                if (prev == null)
                {
                    addrs.add(addr);
                }
                else if (prev.getType() == DirectMsgProtocol.HDR_BCC)
                {
                    prev.setType(addr.getType());
                }
                break;
        }
    }
    
    public Address getOriginator()
    {
        return from;
    }
    
    public Collection getRecipients()
    {
        // Returns the live list, so a caller that adds to it directly bypasses the duplicate and
        // broadcast rules of addAddress.
        return addrs;
    }
    
    public void setText(String text)
    {
        msg = text;
    }
    
    public String getText()
    {
        return msg;
    }
    
    public void setAnnouncement(boolean announcement)
    {
        this.announcement = announcement;
    }
    
    public boolean isAnnouncement()
    {
        return announcement;
    }
    
    public boolean isRecipient(String name)
    {
        Address addr = findRecipient(name);
        return addr != null;
    }
    
    public boolean isPrivate()
    {
        return !broadcast;
    }
    
    public boolean isToMe()
    {
        // Only the first recipient marked as the local client counts. The broadcast entries built
        // here and in Address.decode carry no such mark, so a broadcast message is never to me.
        Address me = getMyRecipient();
        
        if (me == null)
        {
            return false;
        }
        
        return me.getType() == DirectMsgProtocol.HDR_TO;
    }

    public boolean isFromMe()
    {
        Address origin = getOriginator();
        
        if (origin == null)
        {
            return false;
        }
        
        return (origin.isMe());
    }

    public Address getMyRecipient()
    {
        Iterator iter = addrs.iterator();
        
        while (iter.hasNext())
        {
            Address addr = (Address)iter.next();
            
            if (addr.isMe())
            {
                return addr;
            }
        }
        
        return null;
    }
    
    public Address findRecipient(String name)
    {
        Iterator iter = addrs.iterator();
        
        while (iter.hasNext())
        {
            Address addr = (Address)iter.next();
            // Returns the first entry with exactly this name; broadcast entries have an empty
            // name, so an empty search name finds them.
            if (name.equals(addr.getName()))
            {
                return addr;
            }
        }

        return null;
    }
    
    public void setTimestamp(Date when)
    {
        this.timestamp = when;
    }
    
    public Date getTimestamp()
    {
        return timestamp;
    }

    /**
     * Whether this client got the message only as a monitor: as a BCC recipient of a message
     * it did not send.
     */
    public boolean isMonitor()
    {
        // For example, a message from another client that lists the local client as BCC gives
        // true; the same entry on a message the local client sent gives false.
        return (getMyRecipient() != null) && !isFromMe()
            && (getMyRecipient().getType() == DirectMsgProtocol.HDR_BCC);
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("(");
        if (announcement)
        {
            buf.append("announcement: ");
        }
        buf.append(from);
        buf.append("->");
        
        // The closing ") " follows the last recipient, so with no recipients the text comes
        // straight after "->".
        Iterator iter = addrs.iterator();
        
        while (iter.hasNext())
        {
            buf.append(iter.next());
            
            if (iter.hasNext())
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
