/*
 * Defines the direct messaging channel, its client properties and the wire format of a message,
 * and supplies a responder that generates test traffic. encode writes a marker byte, the
 * announcement flag, the originator address, every recipient address, the BODY marker and the UTF
 * text. decode reads the same sequence and relies on Address.decode returning null at the BODY
 * marker to end the header loop. Once its channel comes up, the responder sends a random word to
 * all clients after a random delay. It keeps doing so while the debug flag is enabled and the
 * local client's access property is true, rearming itself after each send.
 */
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
 * Direct messaging protocol.
 *
 */
public class DirectMsgProtocol extends JinxProtocolAdapter
{
    /**
     * Command codes passed as the separate cmd argument; they share values with the section
     * markers below but are never read from the message body.
     */
    public static final byte DIRECT_MESSAGE = (byte)1;

    public static final byte WELCOME        = (byte)2;

    /**
     * Section markers inside an encoded message: ANNOUNCEMENT opens it and BODY closes the address
     * list. BODY's value 1 must differ from every HDR_ value, since Address.decode treats 1 as the
     * end of the headers.
     */
    public static final byte ANNOUNCEMENT   = (byte)0;

    public static final byte BODY           = (byte)1;

    /**
     * Address types, written as the first byte of each encoded Address.
     */
    public static final byte HDR_FROM       = (byte)2;
    public static final byte HDR_TO         = (byte)3;
    public static final byte HDR_TO_ALL     = (byte)4;
    public static final byte HDR_TO_ALL_ROOMS     = (byte)5;
    public static final byte HDR_BCC        = (byte)6;

    public static final String CHANNEL = "directMessaging";

    public static final byte PRIORITY = (byte)2;

    public static final String ACCESS_PROPERTY = "directMessagingFloor";

    public static final String ACTIVE_PROPERTY = "directMessagingActive";

    public static final String MONITORED_PROPERTY = "directMessagingMonitored";

    public static final String TRANSCRIPT_PROPERTY  = "directMessagingTranscript";

    public static final String CHAT_ACTIVE_PROPERTY  = "directMessagingChatActive";

    private ClientList clients = null;

    public DirectMsgProtocol()
    {
        this(false, true);
    }

    /**
     * Registers the channel and its five properties; dftAccess sets the starting access value and
     * monitored sets the starting monitored value.
     */
    public DirectMsgProtocol(boolean dftAccess, boolean monitored)
    {
        defineChannel(CHANNEL, PRIORITY);

        // access to this protocol follows the direct messaging floor status.

        defineProperty(ACCESS_PROPERTY, (byte)0,
                dftAccess ? Boolean.TRUE : Boolean.FALSE);

        defineProperty(ACTIVE_PROPERTY, (byte)0, Boolean.FALSE);

        defineProperty(MONITORED_PROPERTY, (byte)1,
                monitored ? Boolean.TRUE : Boolean.FALSE);

        // indicates whether the direct messaging transcript is currently
        // being recorded.

        defineProperty(TRANSCRIPT_PROPERTY, (byte)1, Boolean.FALSE);

        defineProperty(CHAT_ACTIVE_PROPERTY, (byte)0, Boolean.FALSE);
    }

    public void setClientList(ClientList list)
    {
        clients = list;
    }

    public String commandToString(byte cmd)
    {
        switch (cmd)
        {
            case DIRECT_MESSAGE:
                return "DirectMessage";
            case WELCOME:
                return "Welcome";
            default:
                return "Invalid direct messaging protocol command - " + cmd;
        }
    }

    public String messageToString(byte cmd, DataInputStream in)
    {
        String command = commandToString(cmd);
        
        try
        {
            switch (cmd)
            {
                case DIRECT_MESSAGE:
                    // Address resolution uses the list given to setClientList, which stays null
                    // until that call.
                    DirectMessage msg = decode(in, clients);
                    return command + " - " + msg;
                case WELCOME:
                    // A WELCOME payload is a single long of milliseconds since the epoch, printed
                    // as a date and time in the default time zone.
                    long gmt = in.readLong();
                    Date dt = new Date(gmt);
                    DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                    return command + " - " + fmt.format(dt);
                default:
                    return command;
            }
        }
        catch (IOException ex)
        {
            return command + " - [ IO Exception decoding message ]";
        }
    }
    
    public static void encode(DataOutputStream out, ClientList clients, DirectMessage msg) throws IOException
    {
        // The originator must be set, because its encode is called without a check.
        Address from = msg.getOriginator();
        Collection addrs = msg.getRecipients();
        Iterator iter = addrs.iterator();
        
        // decode skips this leading marker without checking it; the second byte is 1 or 0 for the
        // announcement flag.
        out.writeByte(ANNOUNCEMENT);
        out.writeByte(msg.isAnnouncement() ? 1 : 0);
        from.encode(clients, out);
        
        while (iter.hasNext())
        {
            Address addr = (Address)iter.next();
            addr.encode(clients, out);
        }
        
        out.writeByte(BODY);
        out.writeUTF(msg.getText());
    }
    
    public static DirectMessage decode(DataInputStream in, ClientList clients) throws IOException
    {
        Address addr;
        DirectMessage msg = new DirectMessage();
        
        in.skipBytes(1);
        msg.setAnnouncement(in.readByte() != 0);
        
        // Each decoded address goes through addAddress, so the FROM entry becomes the originator.
        // Duplicate and post-broadcast entries are dropped just as they are when a message is
        // built locally.
        while((addr = Address.decode(clients, in)) != null)
        {
            msg.addAddress(addr);
        }
        
        msg.setText(in.readUTF());
        return msg;
    }

    public ProtocolResponder getResponder()
    {
        // Each call builds a new responder bound to this protocol instance.
        return new DirectMsgResponder(this, this);
    }

    static class DirectMsgResponder extends DefaultProtocolResponder implements PropertyChangeListener, ChannelListener, Runnable
    {
        String[] MSGS;

        LightweightTimer timer;

        ClientList clients;

        Random rnd;
        
        private final DirectMsgProtocol owner;

        public DirectMsgResponder(DirectMsgProtocol owner, JinxProtocol protocol)
        {
            super(protocol);
            this.owner = owner;

            // Word pool for the generated test messages.
            MSGS = new String[]{"natter", "gromish", "applesauce", "nonsense"};
            rnd = new Random();

            setChannelListener(this);
        }

        public void channelStateChanged(ChannelEvent e)
        {
            switch (e.getState())
            {
                // The timer is created before any listener is registered, because every relevant
                // property change calls reschedule, which synchronizes on the timer.
                case 1:
                    timer = new LightweightTimer(this);
                    clients = getClientList();
                    clients.addClientPropertyChangeListener(ACCESS_PROPERTY, this);
                    DebugFlags.ACTIVE_RESP.addPropertyChangeListener(this);
                    break;
                // Teardown removes both listeners before dropping the client list and cancelling
                // the timer.
                case 2:
                    DebugFlags.ACTIVE_RESP.removePropertyChangeListener(this);
                    clients.removeClientPropertyChangeListener(ACCESS_PROPERTY, this);
                    clients = null;
                    timer.cancel();
                    break;
            }
        }

        public void propertyChange(PropertyChangeEvent e)
        {
            boolean check = false;
            String nm = e.getPropertyName();

            // Any change of the debug flag rearms or stops the timer; a change of the access
            // property counts only when that property belongs to the local client.
            if (e.getSource() == DebugFlags.ACTIVE_RESP)
            {
                check = true;
            }
            else if (nm.equals(ACCESS_PROPERTY) &&
                     clients.getPropertyOwner(e.getSource()) == clients.getMyAddress())
            {
                check = true;
            }

            if (check) reschedule();
        }

        /**
         * timer task to emulate data producer
         */
        public void run()
        {
            DirectMessage msg = new DirectMessage();
            ClientInfo me = clients.getMyClient();

            // Without a local client nothing is sent and the timer is not rearmed here.
            if (me == null)
                return;

            String text = MSGS[rnd.nextInt(MSGS.length)];

            msg.setFrom(me);
            msg.setText(text);
            msg.setAnnouncement(false);
            // addAll makes the message a broadcast, so it encodes with no individual recipient
            // addresses.
            msg.addAll();

            fireChannelDataEvent(msg);
            reschedule();
        }

        /**
         * encode the message into a data event and send it on the channel.
         */
        private void fireChannelDataEvent(DirectMessage msg)
        {
            ChannelDataEvent e = null;
            e = ChannelDataEvent.getInstance(this, (short)-4, DirectMsgProtocol.DIRECT_MESSAGE);
            try
            {
                DataOutputStream out = e.write();
                DirectMsgProtocol.encode(out, clients, msg);
                out.close();
            }
            catch(IOException ex)
            {
                // On an encoding failure the event is disposed and not sent, and run still rearms
                // the timer afterwards.
                e.dispose();
                Debug.exception(this, "fireChannelDataEvent", ex, true);

                return;
            }

            sendDataOnChannel(DirectMsgProtocol.CHANNEL, e);
        }

        private void reschedule()
        {
            boolean send;

            // Deciding and scheduling happen under the timer lock, so concurrent calls from
            // propertyChange and run cannot interleave between the check and the schedule or
            // cancel.
            synchronized (timer)
            {
                send = DebugFlags.ACTIVE_RESP.isEnabled() &&
                       clients.getMyClient().getProperty(ACCESS_PROPERTY, false);

                // The delay is 2000 ms plus a draw from 0 to 12999, so between 2000 and 14999 ms;
                // e.g. a draw of 5000 waits 7000 ms.
                if (send)
                    timer.scheduleIn(rnd.nextInt(13000) + 2000L);
                else
                    timer.cancel();
            }
        }

    }
}
