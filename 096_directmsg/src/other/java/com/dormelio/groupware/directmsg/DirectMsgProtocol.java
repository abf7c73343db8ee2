package com.dormelio.groupware.directmsg;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.DebugFlags;
import com.dormelio.jinx.DefaultProtocolResponder;
import com.dormelio.jinx.JinxProtocol;
import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;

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
     * Jinx protocol class for messages or data sent via the direct message
     * channel.  All messages received on the direct message channel and
     * consumed by this protocol are {@link ChannelDataEvent}s.  The
     * command in each message determines the nature of the message and
     * the type of contents of the data stream.
     * <P>
     * The following message types are defined:
     * <BR><BR>
     * <code>
     * DIRECT_MESSAGE, channel <i>directMessaging</i>;<BR>
     * WELCOME, channel <i>directMessaging</i>.
     * </code>
     * <P>
     * The following properties are defined:
     * <BR><BR>
     * <code>
     * directMessagingFloor, initial value given by the constructor
     *             (<TT>false</TT> by default).<BR>
     * directMessagingActive, initial value false.<BR>
     * directMessagingMonitored, initial value given by the constructor
     *             (<TT>true</TT> by default).
     * </code>
     */
    public class DirectMsgProtocol
       extends JinxProtocolAdapter
    {
        /** Direct message event command byte. */
        public static final byte DIRECT_MESSAGE = 1;
        /** Welcome command byte. */
        public static final byte WELCOME = 2;


        /** Direct message announcement byte. */
        public static final byte ANNOUNCEMENT = 0;
        /** Direct message body byte. */
        public static final byte BODY = 1;

        /** Direct message address byte for 'from' address. */
        public static final byte HDR_FROM = 2;
        /** Direct message address byte for 'to' address. */
        public static final byte HDR_TO = 3;
        /** Direct message address byte for 'to all' address. */
        public static final byte HDR_TO_ALL = 4;
        /** Direct message address byte for 'to all rooms' address. */
        public static final byte HDR_TO_ALL_ROOMS = 5;
        /** Direct message address byte for 'bcc' address. */
        public static final byte HDR_BCC = 6;

        /** Name of the 'directMessaging' channel. */
        public static final String CHANNEL = "directMessaging";
        /** Priority of the 'directMessaging' channel. */
        public static final byte PRIORITY = 2;

        /** Floor property name. */
        public static final String ACCESS_PROPERTY = "directMessagingFloor";
        /** Active property name. */
        public static final String ACTIVE_PROPERTY = "directMessagingActive";
        /** Monitored property name. */
        public static final String MONITORED_PROPERTY = "directMessagingMonitored";


        /** Client list object.  Set after instantiation. */
        private ClientList clients = null;


        /**
         * Constructs a direct message protocol object with default
         * 'directMessagingFloor' and 'directMessagingMonitored' properties.
         */
        public DirectMsgProtocol()
        {
            // The floor defaults to off and monitoring to on, so a responder built this way sends
            // nothing until the floor property is set.
            this(false,true);
        }

        /**
         * Constructs a direct message protocol object with default values
         * for the parameterized properties.
         *
         * @param dftAccess the default floor property value
         * @param monitored the default monitored status value
         */
        public DirectMsgProtocol(boolean dftAccess, boolean monitored)
        {
            // The literal priority 2 has the same value as PRIORITY.
            defineChannel( CHANNEL, (byte)2 );

            // The Boolean constants are passed rather than new Boolean objects, so property values
            // are the shared TRUE and FALSE instances.
            defineProperty( ACCESS_PROPERTY, (byte)0,
                dftAccess ? Boolean.TRUE : Boolean.FALSE  );
            defineProperty( ACTIVE_PROPERTY, (byte)0, Boolean.FALSE );
            defineProperty( MONITORED_PROPERTY, (byte)1,
                monitored ? Boolean.TRUE : Boolean.FALSE  );
        }

        // javadoc inherited
        public void setClientList( ClientList clients )
        {
            // Stays null until set. messageToString passes this value to decode for address
            // decoding.
            this.clients = clients;
        }

        // javadoc inherited
        public String commandToString(byte cmd)
        {
            String rtnStr;
            switch (cmd)
            {
              case DIRECT_MESSAGE:
                rtnStr = "DirectMessage";
                break;

                case WELCOME:
                  rtnStr = "Welcome";
              break;

              default:
                // Unknown commands still produce text, for example "Invalid direct messaging
                // protocol command - 7".
                rtnStr = "Invalid direct messaging protocol command - "
                            + cmd;
            }

            return rtnStr;
        }

        // javadoc inherited
        public String messageToString(byte cmd, DataInputStream stream)
        {
            String rtnStr = commandToString( cmd );

            try
            {
                // Any other command leaves only the text from commandToString.
                switch (cmd)
                {
                  case DIRECT_MESSAGE:
                    DirectMessage msg = DirectMsgProtocol.decode(stream, clients);
                    rtnStr += " - " + msg.toString();
                  break;

                  case WELCOME:
                    // A WELCOME payload is one long holding milliseconds since the epoch. It is
                    // formatted in the default time zone.
                    long gmt = stream.readLong();
                    Date dt = new Date(gmt);
                    DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                    rtnStr += " - " + fmt.format(dt);
                  break;
                }
            }
            catch (IOException ex)
            {
                // A truncated or malformed payload still returns text, so this method never throws
                // on bad data.
                rtnStr += " - [ IO Exception decoding message ]";
            }

            return rtnStr;
        }



        /**
         * Encodes a direct message into an output stream for transmission
         * via the direct message channel.
         *
         * @param stream    output stream to write to
         * @param clients   client list to use for address encoding
         * @param msg       DirectMessage to encode into an output stream
         */
        public static void encode(DataOutputStream stream, ClientList clients,
            DirectMessage msg) throws IOException
        {
            // A null originator throws NullPointerException before anything useful is written past
            // the first two bytes.
            Address from = msg.getOriginator();
            Collection addrs = msg.getRecipients();
            Iterator i = addrs.iterator();
            Address addr = null;

            // Encode addresses
            stream.writeByte(0);
            // The flag is written as 1 or 0. decode treats any nonzero byte as true.
            stream.writeByte(msg.isAnnouncement() ? 1 : 0);
            from.encode(clients, stream);
            while (i.hasNext())
            {
                addr = (Address)i.next();
                addr.encode(clients, stream);
            }

            // Mark the end of the addresses and then encode the message body.
            stream.writeByte( 1 );
            // writeUTF writes a two-byte length and then modified UTF-8. Text over 65535 encoded
            // bytes throws UTFDataFormatException after the addresses are already written. The
            // write order here is a marker byte, the flag, the originator, the recipients, the
            // byte 1 and the text, and decode reads it in the same order.
            stream.writeUTF( msg.getText() );
        }

        /**
         * Decodes a direct message from an input stream originating from the
         * direct message channel.
         *
         * @param stream input stream to read from
         * @param clients client list to use for address decoding
         *
         * @return the decoded direct message
         */
        public static DirectMessage decode(DataInputStream stream,
            ClientList clients) throws IOException
        {
            DirectMessage msg = new DirectMessage();

            // Read the addresses from the stream
            stream.skipBytes( 1 );
            msg.setAnnouncement( stream.readByte() != 0 );
            Address addr;
            // Every decoded address, including the originator, is added through addAddress in
            // stream order.
            while ((addr = Address.decode(clients, stream)) != null)
                msg.addAddress(addr);

            // Text is read now...
            msg.setText(stream.readUTF());

            return msg;
        }

        // javadoc inherited
        public ProtocolResponder getResponder()
        {
            // Each call builds a new responder bound to this protocol.
            return new DirectMsgResponder( this, this );
        }

        // ======================================================================
        // DirectMsgProtocol inner classes

        /**
         * Jinx protocol responder for the direct message protocol.  Since
         * protocol responders are dependent on the local client all responsder
         * related to the direct message protocol are done in this inner class.
         */
        static class DirectMsgResponder
            extends DefaultProtocolResponder
            implements PropertyChangeListener, ChannelListener, Runnable
        {
        	private final DirectMsgProtocol protocol;
 
            /** Pre-defined direct message sent from this responder. */
            String[] MSGS;
            /**
             * Timer for this protocol responder.  This timer is used
             * subject to the {@link #reschedule} synchronization.
             */
            LightweightTimer timer;
            /** Client list object. */
            ClientList clients;
            /** Local randomizer object. */
            Random rnd;

            /**
             * Consructs a direct message protocol responder based on an
             * instance of the direct message protocol.
             *
             * @param protocol  direct message protocol implementation
             */
            public DirectMsgResponder(DirectMsgProtocol protocol, JinxProtocol jinxProtocol)
            {
                super(jinxProtocol);
                this.protocol = protocol;

                // run picks one of these uniformly at random for each response.
                MSGS = new String[] { "natter", "gromish", "applesauce",
                    "nonsense" };
                rnd = new Random();
                // Registering itself lets channelStateChanged create and tear down the timer and
                // listeners.
                this.setChannelListener( this );
            }

            // javadoc inherited
			public void channelStateChanged( ChannelEvent evt )
            {
                // State 1 sets up and state 2 tears down. Other states are ignored. State 2
                // assumes state 1 already ran, otherwise clients and timer are null.
                switch (evt.getState())
                {
                  case 1:
                    // The timer must exist before reschedule, because reschedule synchronizes on
                    // it.
                    timer = new LightweightTimer( this );

                    // This must be set before the listener is added, because propertyChange and
                    // reschedule dereference clients.
                    clients = getClientList();

                    clients.addClientPropertyChangeListener(
                        ACCESS_PROPERTY, this );

                    DebugFlags.ACTIVE_RESP.addPropertyChangeListener( this );

                    // The first schedule reflects the flag and floor values current at this point.
                    reschedule();
                  break;

                  case 2:
                    // Listeners are removed before clients is cleared.
                    DebugFlags.ACTIVE_RESP.removePropertyChangeListener( this );

                    clients.removeClientPropertyChangeListener(
                        ACCESS_PROPERTY, this );
                    clients = null;

                    timer.cancel();
                  break;
                }
            }

            /**
             * Receive property change events for the DebugFlags.ACTIVE_RESP
             * and ACCESS_PROPERTY( local ) properties.  This allows the
             * response timer to be properly scheduled.
             *
             * @param evt property change event
             */
            public void propertyChange( PropertyChangeEvent evt )
            {
                boolean check = false;
                String name = evt.getPropertyName();
                // Debug flag changes always reschedule. Floor changes reschedule only when the
                // property's owner is the same object as the local address.
                if (evt.getSource() == DebugFlags.ACTIVE_RESP)
                    check = true;
                else if (name.equals( ACCESS_PROPERTY )
                    && clients.getPropertyOwner( evt.getSource() ) ==
                        clients.getMyAddress())
                    check = true;

                if (check)
                    reschedule();
            }

            /**
             * Compute and transmit a random response using a random pre-defined
             * message matrix.  Reschedule the reponse timer.
             */
            public void run()
            {
                DirectMessage msg = new DirectMessage();

                // With no local client this returns without rescheduling. Responses stay stopped
                // until a property change or state 1 calls reschedule again.
                ClientInfo me = clients.getMyClient();

                if (me == null)
                    return;

                // Compute the response
                String text = MSGS[ rnd.nextInt( MSGS.length ) ];

                // Set the direct message fields
                msg.setFrom( me );
                msg.setText( text );
                msg.setAnnouncement( false );
                msg.addAll();


                // Fire the channel data event
                fireChannelDataEvent( msg );

                // If active, schedule next response
                reschedule();
            }

            /**
             * Fire the specified direct message as a channel data event.
             *
             * @param msg the direct message to send
             */
            private void fireChannelDataEvent( DirectMessage msg )
            {
                // Fire the response using a ChannelDataEvent.
                ChannelDataEvent evt = null;
                // The command is DIRECT_MESSAGE, so the payload must follow the encode layout.
                evt = ChannelDataEvent.getInstance(
                    this, (short)-4, DIRECT_MESSAGE );
                try
                {
                    DataOutputStream stream = evt.write();
                    encode( stream, clients, msg );
                    // The stream is closed before sending so the payload is complete.
                    stream.close();
                }
                catch (IOException ex)
                {
                    // On failure the event is disposed and nothing is sent.
                    evt.dispose();
                    Debug.exception( this, "fireChannelDataEvent", ex, true );
                    return;
                }

                sendDataOnChannel( CHANNEL, evt );
            }

            /**
             * Reschedule the next direct message based on the state
             * of the 'directMessagingFloor' property and the
             * {@link DebugFlags#ACTIVE_RESP} property value.
             */
            private void reschedule()
            {
                // The timer thread (via run) and property listeners can both call this. Locking on
                // the timer keeps a schedule and a cancel from interleaving. Requires state 1 to
                // have run.
                synchronized (timer)
                {
                    // Requires getMyClient() to be non-null. The floor defaults to false when it
                    // is not set.
                    boolean send = DebugFlags.ACTIVE_RESP.isEnabled()
                        && clients.getMyClient().getProperty( ACCESS_PROPERTY, false );

                    // The delay is 2000 plus 0 to 12999 ms, so between 2 and about 15 seconds.
                    if (send)
                        timer.scheduleIn( 2000L + rnd.nextInt( 13000 ) );
                    else
                        timer.cancel();
                }
            }

        }

    }
