package com.dormelio.groupware.chat;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * <p>Holds meta-information about an address.</p>
 */
public class Address
{
   private byte type;
   private String name;
   private String role;
   private boolean chair;
   private boolean me;

   /**
    * Constructs an address with no role that is neither a chairholder
    * nor the local participant.
    *
    * @param type the address type as described by {@link ChatProtocol}
    * @param name the normalized address name or address
    */
   public Address( byte type, String name )
   {
      this( type, name, "", false, false );
   }

   /**
    * Constructs an address.
    *
    * @param type the address type as described by {@link ChatProtocol}
    * @param name the normalized address name or address
    * @param role the role of the participant at this address, if known,
    *        or an empty string if not
    * @param chair <code>true</code> if this address is the address of
    *        a chairholder
    * @param me <code>true</code> if this address is the address of
    *        the local participant
    */
   public Address( byte type, String name, 
                   String role, boolean chair, boolean me )
   {
      this.name = name;
      this.role = role;
      this.type = type;
      this.chair = chair;
      this.me = me;
   }

   /**
    * Sets the addressing type.
    *
    * @param type the addressing type
    */
   public void setType( byte type )
   {
      this.type = type;
   }

   /**
    * Returns the address name.
    *
    * @return the address name
    */
   public String getName()
   {
      return name;
   }

   /**
    * Returns the role of a participant at this address.
    *
    * @return the role name as an empty string if no participant role
    *         is available or if the address is a "to all" address
    */
   public String getRole()
   {
      return role;
   }

   /**
    * Returns the address type.
    *
    * @return the address type
    */
   public byte getType()
   {
      return type;
   }

   /**
    * Returns <code>true</code> if this address is that of a chairholder.
    *
    * @return <code>true</code> if this address is that of a chairholder
    */
   public boolean isChair()
   {
      return chair;
   }

   /**
    * Returns <code>true</code> if this address is that of the local
    * participant.
    *
    * @return <code>true</code> if this address is the address of the
    *         local participant
    */
   public boolean isMe()
   {
      return me;
   }

   /**
    * Encodes this address into the given data output stream.
    *
    * @param clients the client list or <code>null</code>
    * @param out the data output stream to write addressing information to
    * @exception IOException thrown on a stream I/O error
    */
   public void encode( ClientList clients, DataOutputStream out )
      throws IOException
   {
      // The type byte always goes first, because decode switches on it before reading anything
      // else.
      out.writeByte( type );

      // Broadcast addresses carry no client number or name on the wire. decode returns for them
      // right after the type byte, so nothing more may be written here.
      if( type == ChatProtocol.HDR_TO_ALL ||
          type == ChatProtocol.HDR_TO_ALL_ROOMS )
         return;

      // Only a visible client is sent by its short client address. Anyone else goes as -1 followed
      // by the name, so decode must read any negative number as "a UTF name follows".
      ClientInfo ci = clients.getVisible( name );
      if( ci == null )
      {
         out.writeShort( -1 );
         out.writeUTF( name );
      }
      else
         out.writeShort( ci.getAddress() );
   }

   /**
    * Reads (decodes) address information from the given data input
    * stream.
    *
    * @param clients the client list or <code>null</code> if it is not
    *        available
    * @param in the data input stream to read addressing information from
    * @return the address decoded or <code>null</code> if there are no
    *         addresses left in the stream
    * @exception IOException thrown on a stream I/O error
    */
   public static Address decode( ClientList clients, DataInputStream in )
      throws IOException
   {
      // Each call reads exactly one address. The BODY marker ends the address list by returning
      // null, which is what stops the loop in ChatProtocol.decode. Every other type reads a short
      // number.
      Chair chair = ChairProtocol.getChair( clients );

      byte type = in.readByte();
      String name;
      String role = "";
      boolean isChair = false;
      boolean isMe = false;

      switch( type )
      {
      case ChatProtocol.HDR_TO_ALL :
      case ChatProtocol.HDR_TO_ALL_ROOMS :
         return new Address( type, "" );
      case ChatProtocol.BODY :
         return null;
      default :
         short addr = in.readShort();

         // A negative number means the sender could not resolve the name, so the name itself
         // follows in UTF form.
         if( addr < 0 )
            name = in.readUTF();
         else
         if( clients != null )
         {
            ClientInfo ci = clients.get( addr );

            if( ci == null )
               // if the string name for the address is not found,
               // return a string containing the address in short
               // as a String
               name = Short.toString( addr );
            else
            {
               name = ci.getDisplayName();
               // Chair status and the moderator role come from the local chair record at decode
               // time, not from the sender. Without a client list, both flags stay false, the role
               // stays empty, and number 17 becomes the name "17".
               isChair = chair.contains( ci.getAddress() );
               isMe = ci.isMe();

               if( isChair )
                  role = LabelProps.get( clients, "Label.Moderator" );
            }
         }
         else
            name = Short.toString( addr );

         return new Address( type, name, role, isChair, isMe );
      }
   }

   /**
    * {@inheritDoc}
    */
   public String toString()
   {
      StringBuffer buf = new StringBuffer();

      // Types with no case here, such as the to-all-moderators header, print the bare name with no
      // prefix.
      switch( type )
      {
         case ChatProtocol.HDR_FROM :
            buf.append( "FROM:" );
            break;
         case ChatProtocol.HDR_TO :
            buf.append( "TO:" );
            break;
         case ChatProtocol.HDR_TO_ALL :
            return "ALL";
         case ChatProtocol.HDR_TO_ALL_ROOMS :
            return "ALL ROOMS";
         case ChatProtocol.HDR_BCC :
            buf.append( "BCC:" );
         break;
      }

      buf.append( name );

      return buf.toString();
   }
}
