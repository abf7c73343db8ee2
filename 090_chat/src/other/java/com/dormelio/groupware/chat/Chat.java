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
 * A sent message.
 */
public class Chat
{
   private Address from = null;
   /**
    * Recipients are kept in insertion order. addAll and addAllRooms clear this list first, but a
    * broadcast header passed to addAddress is appended to whatever is already here.
    */
   private List<Address> addrs = new LinkedList<Address>();
   private String msg = null;
   private boolean announcement = false;
   /**
    * Once this is true, addAddress drops every later individual 'to' or BCC address. Nothing in
    * this class ever resets it.
    */
   private boolean broadcast = false;
   private boolean seen = false;
   private boolean included = false;
   private Date timestamp = null;
   private boolean moderatorsMessage = false;

   /**
    * Returns <code>true</code> if this chat has been seen (looked at
    * by a human).
    *
    * @return <code>true</code> if this chat has been seen
    */
   public boolean isSeen()
   {
      return seen;
   }

   /**
    * Sets <code>isSeen</code> to <code>true</code> if this chat has
    * been seen by a participant.
    *
    * @param isSeen {@code true} if this chat message has been seen.  {@code false} if it has not.
    */
   public void setSeen(boolean isSeen)
   {
      this.seen = isSeen;
   }

   /**
    * Returns <code>true</code> if this chat has been included as a
    * chat line in a chat transcript.
    *
    * @return <code>true</code> if this chat has been included
    */
   public boolean isIncluded()
   {
      return included;
   }

   /**
    * Sets <code>isIncluded</code> to <code>true</code> if this message
    * has been included in a transcript.
    *
    * @param isIncluded {@code true} if this chat message has been included in a transcript.
    * {@code false} if it has not.
    */
   public void setIncluded(boolean isIncluded)
   {
      this.included = isIncluded;
   }

   /**
    * Creates and returns an Address initialized with the given client
    * information.
    *
    * @param type the address type to use for the new Address object
    * @param ci the client info object to use to initialize the Address
    * @return the Address object
    */
   private Address makeAddress( byte type, ClientInfo ci )
   {
      // Chair status and the moderator label are taken from the client's own list, so the role
      // reflects that list when the address is built.
      ClientList clients = ci.getClientList();
      Chair chair = ChairProtocol.getChair( clients );

      boolean isChair = chair.contains( ci.getAddress() );
      String role = isChair ?
         LabelProps.get( clients, "Label.Moderator" ) : "";

      return new Address( type, ci.getDisplayName(), role,
                          isChair, ci.isMe() );
   }

   /**
    * Creates and returns an Address initialized with the given
    * participant information.
    *
    * @param type the address type to use for the new Address object
    * @param p the participant to use to initialize the Address
    * @return the Address object
    */
   private Address makeAddress( byte type, CRParticipant p )
   {
      PropertyAccessAPI propStore = p.getSession().getPropertyStore();
      String role =
         p.isChair() ? LabelProps.get( propStore, "Label.Moderator" ) : "";

      return new Address( type, p.getDisplayName(), role,
                          p.isChair(), p.isMe() );
   }

   /**
    * Adds the given client (as a 'to' address) to the list of
    * destination addresses for this chat.
    *
    * @param ci the client to add as a chat destination
    */
   public void addTo( ClientInfo ci )
   {
      addAddress( makeAddress( ChatProtocol.HDR_TO, ci ) );
   }

   /**
    * Adds the given participant (as a 'to' address) to the list of
    * destination addresses for this chat.
    *
    * @param p the participant to add as a chat destination
    */
   public void addTo( CRParticipant p )
   {
      addAddress( makeAddress( ChatProtocol.HDR_TO, p ) );
   }

   /**
    * Adds the given client (as a BCC address) to the list of
    * destination addresses for this chat.
    *
    * @param ci the client to add as a chat destination
    */
   public void addBCC( ClientInfo ci )
   {
      addAddress( makeAddress( ChatProtocol.HDR_BCC, ci ) );
   }

   /**
    * Sets the participant that originated this chat.
    *
    * @param ci the client to set as the chat originator, or <code>null</code>
    * if there is no originating client
    */
   public void setFrom( ClientInfo ci )
   {
      // A null client gives a placeholder originator marked as the local participant. isFromMe
      // then reports true for it, and isMonitor treats it as sent by me.
      if( ci != null )
         from = makeAddress( ChatProtocol.HDR_FROM, ci );
      else
         from = new Address( ChatProtocol.HDR_FROM, " Off Line", "", false, true );}

   /**
    * Broadcasts this chat to all participants in all live session rooms.
    */
   public void addAllRooms()
   {
      // Clearing first makes the broadcast replace any individual recipients added so far.
      // Individual addresses added later are ignored by addAddress.
      addrs.clear();
      addrs.add( new Address( ChatProtocol.HDR_TO_ALL_ROOMS, "" ) );
      broadcast = true;
   }

   /**
    * Broadcasts this chat to all participants in the current session
    * room.
    */
   public void addAll()
   {
      // Same as addAllRooms: earlier recipients are dropped, and later individual ones are
      // ignored.
      addrs.clear();
      addrs.add( new Address( ChatProtocol.HDR_TO_ALL, "" ) );
      broadcast = true;
   }

   /**
    * Adds the given Address to the list of chat destinations.
    *
    * @param addr the {@link Address} to add to the destination list
    */
   public void addAddress( Address addr )
   {
      Address prev;

      // Recipients are matched by name only, and a repeated name never adds a second entry. A BCC
      // entry seen again takes the new type, so BCC then TO becomes TO, while TO then BCC stays
      // TO.
      switch( addr.getType() )
      {
      case ChatProtocol.HDR_FROM :
         from = addr;
         break;
      // A moderators message does not set broadcast, so individual recipients can still be added
      // after it.
      case ChatProtocol.HDR_TO_ALL_MODERATORS :
         moderatorsMessage = true;
         addrs.add( addr );
         break;
      case ChatProtocol.HDR_TO_ALL :
         broadcast = true;
         addrs.add( addr );
         break;
      case ChatProtocol.HDR_TO_ALL_ROOMS :
         broadcast = true;
         addrs.add( addr );
         break;
      default :
         // we don't care about any recipients
         if( broadcast )
            return;

         prev = findRecipient( addr.getName() );
 
         if( prev == null )
            addrs.add( addr );
         else
         if( prev.getType() == ChatProtocol.HDR_BCC )
            // if previously handled as a BCC, and now we see it again
            // as a 'to', bump up the type to 'to'.
            prev.setType( addr.getType() );

         break;
      }
   }

   /**
    * Returns the originator (from) address object.
    *
    * @return address object representing the originator of this chat
    */
   public Address getOriginator()
   {
      return from;
   }

   /**
    * Returns a List containing Address objects representing the recipients
    * of this message.
    *
    * @return a collection of all recipients for this chat.  Empty if none exist.
    */
   public Collection<Address> getRecipients()
   {
      // This is the live list, not a copy. Changes made by the caller change this chat's
      // recipients and what the protocol encodes.
      return addrs;
   }

   /**
    * Sets the message text for this chat to the given string.
    *
    * @param text the new text of this message
    */
   public void setText( String text )
   {
      msg = text;
   }

   /**
    * Returns the message text for this chat.
    *
    * @return the message text
    */
   public String getText()
   {
      return msg;
   }

   /**
    * Sets the announcement flag to the given boolean.
    *
    * @param announcement <code>true</code> to set the message
    *        as an 'announcement'
    */
   public void setAnnouncement( boolean announcement )
   {
      this.announcement = announcement;
   }

   /**
    * Returns <code>true</code> if the announcement flag was set in
    * this message.
    *
    * @return <code>true</code> if this message represents an announcement
    */
   public boolean isAnnouncement()
   {
      return announcement;
   }

   /**
    * Returns <code>true</code> if the given name is a recipient (either 'to'
    * or BCC) of this message.
    *
    * @param name string name of the recipient participant.
    * @return true if the given user is a recipient of this chat.
    * Otherwise false.
    */
   public boolean isRecipient( String name )
   {
      Address addr = findRecipient( name );
      return addr != null;
   }

   /**
    * Returns <code>true</code> if this message is not a broadcast message.
    *
    * @return <code>true</code> if this message is a private message
    */
   public boolean isPrivate()
   {
      return !broadcast;
   }

   /**
    * Returns true if this message has been sent "To" this client. "To" implies
    * that this client is on the distribution list.
    *
    * @return true if this chat was sent to me.  Otherwise false.
    */
   public boolean isToMe()
   {
      Address me = getMyRecipient();

      if( me == null )
         return false;

      // A recipient reached only by BCC is not "to me".
      return me.getType() == ChatProtocol.HDR_TO;
   }

   /**
    * Returns true if this chat was sent by this client.
    *  
    * @return true if this chat was sent by this client. Otherwise false.
    */
   public boolean isFromMe()
   {
      Address origin = getOriginator();
      if( origin == null )
         return false;
      return origin.isMe();  
   }

   /**
    * Returns the recipient of this message pertaining to this client - even
    * if we're coming in on BCC.
    *
    * @return Address representing 'me' the client if me is a recipient of
    * this message in any way.  Otherwise null.
    */
   public Address getMyRecipient()
   {
      // The first match wins. addAddress keeps one entry per name, so at most one local entry is
      // expected.
      for( Address addr : addrs )
         if( addr.isMe() )
            return addr;

      return null;
   }

   /**
    * Returns the given recipient if they are a recipient of this message,
    * otherwise, null.
    *
    * @param name string name of the potential recipient.
    * @return an Address object representing the implied or explicitly
    * BCC recipient.  Otherwise null.
    */
   public Address findRecipient( String name )
   {
      // This matches any address type, including broadcast addresses whose name is empty. name
      // must not be null, because equals is called on it.
      for( Address addr : addrs )
         if( name.equals( addr.getName() ) )
            return addr;

      return null;
   }

   /**
    * Sets the timestamp of the when this message was sent or processed.
    *
    * @param when the timestamp
    */
   public void setTimestamp( Date when )
   {
      this.timestamp = when;
   }

   /**
    * Returns the timestamp for the time created/received.
    *
    * @return the Date at which the message was created
    */
   public Date getTimestamp()
   {
      return timestamp;
   }

   /**
    * Returns <code>true</code> if this message was sent to me because I am a monitor.
    *
    * @return true if this chat was sent because I am a monitor. Otherwise, false.
    */
   public boolean isMonitor()
   {
      // if I am on the list as BCC and didn't send it, I am a monitor
      if( getMyRecipient() != null &&
         !getOriginator().isMe() )
         return getMyRecipient().getType() == ChatProtocol.HDR_BCC;
      else
         return false;
   }
   
   /**
    * Gets the flag indicating whether or not this is a moderator's message.
    * 
    * @return {@code true} if this is a moderator's message.  Otherwise, {@code false}.
    */
   public boolean isModeratorsMessage()
   {
      return moderatorsMessage;
   }

   /**
    * Sets the flag indicating whether or not this is a moderator's message.
    * 
    * @param moderatorsMessage if {@code true} this message is marked as sent to all moderators.
    */
   public void setModeratorsMessage(boolean moderatorsMessage)
   {
      this.moderatorsMessage = moderatorsMessage;
   }

   /**
    * {@inheritDoc}
    */
   public String toString()
   {
      // The output looks like "(FROM:Ann->TO:Bob,BCC:Cy) hi", with the prefixes coming from
      // Address.toString.
      StringBuffer buf = new StringBuffer();
      buf.append( "(" );

      if( announcement )
         buf.append( "announcement: ");
      if( moderatorsMessage )
         buf.append( "to-all-moderators: ");
      
      buf.append( from );
      buf.append( "->" );
      for( Iterator<Address> it=addrs.iterator(); it.hasNext(); )
      {
         buf.append( it.next() );
         if( it.hasNext() )
            buf.append( "," );
         else
            buf.append( ") " );
      }
      buf.append( msg );


      return buf.toString();
   }
}
