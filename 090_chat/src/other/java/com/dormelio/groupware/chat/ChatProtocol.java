package com.dormelio.groupware.chat;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.DefaultProtocolResponder;
import com.dormelio.jinx.JinxProtocol;
import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.log.LogSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;

/**
 * Defines the Jinx protocol for the chat (direct messaging) feature.
 *
 * <p>The chat protocol has settable properties.  Their names and
 * definitions are:<br>
 *
 * <ul>
 *
 *   <li><b>"directMessagingFloor"</b> - (Boolean) A participant property
 *   that records the permission to send chat messages.  Default
 *   value is <code>false</code>.</li>
 *
 *   <li><b>"directMessagingActive"</b> - (Boolean) This property
 *   defines whether direct messaging is available.
 *   Default value <code>false</code>.</li>
 *
 *   <li><b>"directMessagingMonitored"</b> - (Boolean) This is a global
 *   property that records that chat is monitored.  Default
 *   value <code>true</code>.</li>
 *
 *   <li><b>"directMessagingTranscript"</b> - (Boolean) This property records
 *   that a transcript recorder exists.  Default value <code>false</code>.</li>
 *
 *   <li><b>"chatTesters"</b> - (Short) This property number of seconds
 *   a new chat is to be automatically from each tester. Default value
 *   <code>0</code>.</li>
 *
 * </ul>
 */
public class ChatProtocol
   extends    JinxProtocolAdapter
{
   /** Direct message command. */
   public static final byte DIRECT_MESSAGE = 1;
   /** Welcome command. */
   public static final byte WELCOME        = 2;

   /** Announcement subcommand.  This subcommand precedes any chat messages. */
   public static final byte ANNOUNCEMENT = 0;
   /** Body subcommand.  This subcommand delineates the start of the message body. */
   public static final byte BODY   = 1;

   /** 'From' header.  This delineates a 'from' address. */
   public static final byte HDR_FROM = 2;
   /** 'To' header.  This delineates an intended destination address. */
   public static final byte HDR_TO   = 3;
   /** 'To All' header.  This delineates delivery to all in this room. */
   public static final byte HDR_TO_ALL = 4;
   /** 'To All' header.  This delineates delivery to all in all rooms. */
   public static final byte HDR_TO_ALL_ROOMS = 5;
   /** 'BCC' header.  This delineates an intended monitor. */
   public static final byte HDR_BCC   = 6;
   /** 'To All Moderators' header.  This delineates delivery to all moderators. */
   public static final byte HDR_TO_ALL_MODERATORS = 7;

   /** Direct Messaging channel ID. */
   public static final String CHANNEL = "directMessaging";
   
   /**
    * Priority of Direct Messaging messages.
    */
   public static final byte PRIORITY = 2;

   /**
    * Property ID: Direct messaging floor.  Allows each client to express
    * a property value that represents their permission to send direct
    * messages.
    */
   public static final String ACCESS_PROPERTY = "directMessagingFloor";

   /**
    * Property ID: Direct messaging active.  Defines whether direct
    * messaging is available.
    */
   public static final String ACTIVE_PROPERTY = "directMessagingActive";

   /**
    * Property ID: Direct messaging monitored.  Allows some client to specify
    * that direct messages are monitored/archived. Default value should be
    * <code>true</code>.
    */
   public static final String MONITORED_PROPERTY = "directMessagingMonitored";

   /** Property ID: Established a transcript host. */
   public static final String TRANSCRIPT_PROPERTY = "directMessagingTranscript";

   /** Property ID: Chat is active property.  */
   public static final String CHAT_ACTIVE_PROPERTY = "directMessagingChatActive";

   /** Property ID: Delay in seconds between automatic test chats. */
   public static final String CHAT_RESPONDER_GENERATOR = "chatTesters";

   /** Cached reference to the client list */
   private ClientList clients = null;
   /** Optional delay between chat messages */
   private Short responderChatDelay = 0;

   /** Boolean indicating whether or not we're running in a Playback/Recording client */
   private boolean isRecorder = true;

   /**
    * Constructs a ChatProtocol object using the default initial value
    * for the 'messaging floor'.
    */
   public ChatProtocol()
   {
      // By default the floor is off and monitoring is on, matching the property list in the class
      // comment.
      this( false, true );
   }

   /**
    * Constructs a ChatProtocol instance using the specified default
    * values for the 'floor' and 'monitored' properties.
    *
    * @param dftAccess the default (initial) value for all participant
    *        properties using the 'floor' property ID
    * @param monitored the default (initial) value for the 'monitored'
    * property
    */
   public ChatProtocol( boolean dftAccess, boolean monitored )
   {
      defineChannel( CHANNEL, PRIORITY );
      defineProperty( ACCESS_PROPERTY, (byte) 0,
                      new Boolean( dftAccess ) );
      defineProperty( ACTIVE_PROPERTY, (byte) 0, Boolean.FALSE );
      defineProperty( MONITORED_PROPERTY, (byte) 1,
                      monitored ? Boolean.TRUE : Boolean.FALSE );
      defineProperty( TRANSCRIPT_PROPERTY, (byte) 1, Boolean.FALSE );
      defineProperty( CHAT_ACTIVE_PROPERTY, (byte) 0, Boolean.FALSE );
      // The default for this property is the current responderChatDelay, which is 0 at
      // construction, so test chats start disabled.
      defineProperty( CHAT_RESPONDER_GENERATOR, (byte) 1, responderChatDelay );
   }

   /**
    * Sets the client list for use by the protocol.
    *
    * @param list the client list for the protocol
    */
   public void setClientList( ClientList list )
   {
      clients = list;
   }

   /**
    * {@inheritDoc}
    */
   public String commandToString( byte cmd )
   {
      switch( cmd )
      {
      case DIRECT_MESSAGE : return "Chat";
      case WELCOME        : return "Welcome";
      default : return "Invalid direct messaging protocol command - " + cmd;
      }
   }

   /**
    * {@inheritDoc}
    */
   public String messageToString( byte cmd, DataInputStream in )
   {
      String command = commandToString( cmd );

      try
      {
         switch( cmd )
         {
         case DIRECT_MESSAGE :
            // Decoding uses the client list cached by setClientList or by the responder. With
            // none, client numbers show as plain numbers.
            Chat msg = decode( in, clients );
            return command + " - " + msg;
         case WELCOME :
            // A welcome carries only a long millisecond time, which is formatted here for display.
            long gmt = in.readLong();
            Date dt = new Date( gmt );
            DateFormat fmt = new SimpleDateFormat( "yyyy-MM-dd hh:mm:ss" );
            return command + " - " + fmt.format( dt );
         }
      }
      catch( IOException ex )
      {
         // A truncated or malformed message still yields a readable line instead of failing the
         // caller.
         return command + " - [ IO Exception decoding message ]";
      }

      // Any command without a body format shows only its name.
      return command;
   }

   /**
    * Encodes a Direct Messaging message (Chat) onto the given
    * data output stream.
    *
    * @param out the DataOuputStream to write the message to
    * @param clients the client list used to translate names to
    *        client addresses
    * @param msg the message to encode
    * @exception IOException Thrown on a stream I/O error.
    */
   public void encode( DataOutputStream out,
                       ClientList clients, Chat msg )
      throws IOException
   {
      // Wire layout: ANNOUNCEMENT byte, announcement flag byte (1 or 0), originator, each
      // recipient, BODY byte, UTF text. decode reads in exactly this order. The originator must be
      // set, because it is encoded unconditionally.
      Address from = msg.getOriginator();
      Collection addrs = msg.getRecipients();
      Iterator it = addrs.iterator();

      out.writeByte( ANNOUNCEMENT );
      out.writeByte( msg.isAnnouncement() ? 1 : 0 );

      from.encode( clients, out );

      while( it.hasNext() )
      {
         Address addr = (Address)it.next();
         addr.encode( clients, out );
      }

      // BODY doubles as the end-of-addresses marker that makes Address.decode return null.
      out.writeByte( BODY );
      out.writeUTF( msg.getText() );
   }

   /**
    * <p>Decodes a Direct Messaging message (Chat) from the given stream.</p>
    *
    * <p>Addresses are read until the body marker is reached, followed by
    * the message text.</p>
    *
    * @param in the input stream containing a chat message
    * @param clients the client list or <code>null</code>
    * @return the decoded chat message
    * @exception IOException Thrown on a stream I/O error.
    */
   public Chat decode( DataInputStream in, ClientList clients )
      throws IOException
   {
      Chat msg = new Chat();
      Address addr;

      // skip the announcement subcommand byte
      in.skipBytes( 1 );

      // The first byte is skipped without a check, so the stream must start at the ANNOUNCEMENT
      // byte that encode writes.
      msg.setAnnouncement( in.readByte() != 0 );

      // Addresses go through addAddress, so decoded messages follow the same duplicate and
      // broadcast rules as locally built ones.
      while( (addr = Address.decode( clients, in )) != null )
         msg.addAddress( addr );

      msg.setText( in.readUTF() );

      return msg;
   }


   /**
    * Returns a protocol responder that sends automatic test chats
    * when enabled.
    *
    * @return a default ProtocolResponder for this protocol
    */
   public ProtocolResponder getResponder()
   {
      return new ChatResponder( this );
   }

   /**
    * This responder responds to the stimulus of becoming a participant
    * in a Direct Messaging session, and of Room properties changing.
    * It will send a chat message if made a participant in a
    * chat session and auto-chat is enabled.
    */
   class ChatResponder
      extends DefaultProtocolResponder
      implements PropertyChangeListener, ChannelListener, Runnable
   {
      /** Random chat messages to display */
      String[] MSGS = new String[]{
         "natter", "gromish", "applesauce", "nonsense", "gemini will win in the end"
      };
      /** The Timer for sending the next random message */
      LightweightTimer timer;
      /** Random number generator */
      Random rnd = new Random();

      /** Flag to indicate if a chat msg shall be sent */
      boolean sendChat = false;

      /**
       * Constructs a ChatResponder - single-client responder for
       * direct messaging.
       *
       * @param p the protocol that this responder responds to
       */
      public ChatResponder( JinxProtocol p )
      {
         super( p );
         setChannelListener( this );
      }

      /**
       * {@inheritDoc}
       */
      public void channelStateChanged( ChannelEvent e )
      {
         switch( e.getState() )
         {
         case 1 :
            // The timer and listeners exist only between these two states. The listeners added
            // here must match the removals in the next case.
            timer = new LightweightTimer( this );

            clients = getClientList();
            clients.addClientPropertyChangeListener( ACCESS_PROPERTY, this );
            clients.addPropertyChangeListener( CHAT_RESPONDER_GENERATOR, this );

            // A client whose own address is 1 is flagged as recorder. Such a client never starts
            // test chats from a floor change.
            isRecorder = clients.getMyClient().getAddress() == 1;

            break;

         case 2 :
            clients.removeClientPropertyChangeListener( ACCESS_PROPERTY, this );
            clients.removePropertyChangeListener( CHAT_RESPONDER_GENERATOR, this );
            // The cached list is cleared once the channel closes, and any pending test chat is
            // cancelled below.
            clients = null;

            if( timer.isScheduled() )
               timer.cancel();
            break;
         }
      }

      /**
       * {@inheritDoc}
       */
      public synchronized void propertyChange( PropertyChangeEvent e )
      {
         // This is synchronized with run, so the flag and the delay do not change while a chat is
         // being sent.
         String nm = e.getPropertyName();

         // Granting this client's own floor turns test chats on while the generator delay is set,
         // unless this client is the recorder; taking it turns them off. Other clients' floor
         // changes are ignored.
         if( nm.equals( ACCESS_PROPERTY ) )
         {
            // If my own floor property changed...
            if( clients.getPropertyOwner( e.getSource() ) == clients.getMyAddress() )
               sendChat = !isRecorder && Boolean.TRUE.equals( e.getNewValue() )
                  && responderChatDelay != null && responderChatDelay > 0;
         }
         else
         if( nm.equals( CHAT_RESPONDER_GENERATOR ) )
         {
            // The new value also becomes the delay that reschedule uses. A null value, or a value
            // of 0 or less, stops test chats.
            responderChatDelay = (Short) e.getNewValue();
            if( responderChatDelay != null )
               sendChat = responderChatDelay > 0;
            else
               sendChat = false;
         }

         if( sendChat )
         {
            reschedule();
         }
         else
         if( timer.isScheduled() )
            timer.cancel();
      }

      /**
       * {@inheritDoc}
       */
      public synchronized void run()
      {
         Chat msg = new Chat();
         ClientInfo me = clients.getMyClient();

         // Returning here does not reschedule, so test chats stop until another property change
         // restarts the timer.
         if( me == null )
            return;

         String text = MSGS[ rnd.nextInt( MSGS.length ) ];

         msg.setFrom( me );
         msg.setText( text );
         msg.setAnnouncement( false );
         msg.addAll();

         fireChannelDataEvent( msg );

         // Each run schedules the next one, so chats repeat for as long as sendChat stays true.
         reschedule();
      }

      /**
       * Fires a new chat message to all.
       *
       * @param msg the chat message to fire
       */
      private void fireChannelDataEvent( Chat msg )
      {
         ChannelDataEvent e = null;

         e = ChannelDataEvent.getInstance( this,
                                           (short) -4,
                                           (byte) 1 );

         try
         {
            DataOutputStream out = e.write();
            encode( out, clients, msg );
            out.close();
         }
         catch( IOException ex )
         {
            // If encoding fails, the event is released and the error is logged. Nothing is sent
            // this round, and run still reschedules.
            e.dispose();
            LogSupport.exception( this, "fireChannelDataEvent", ex, true );

            return;
         }

         sendDataOnChannel( CHANNEL, e );
      }

      /**
       * Schedules the next test chat after a random delay plus the
       * configured delay, or cancels the timer if chatting is off.
       */
      private void reschedule()
      {
         synchronized( timer )
         {
            // The delay in ms is a random 0-9999 plus the configured seconds, so a setting of 5
            // gives 5000 to 14999 ms. Even 32767 seconds times 1000 fits in an int.
            if( sendChat )
               timer.scheduleIn( rnd.nextInt( 10000 ) + responderChatDelay * 1000 );
            else if( timer.isScheduled() )
               timer.cancel();
         }
      }
   }
}
