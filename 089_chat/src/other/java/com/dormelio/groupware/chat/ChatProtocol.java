/*
 * Serialises chat messages for the directMessaging channel and supplies a test responder that
 * posts random chats. The constructor registers the channel and six protocol properties. encode
 * and decode turn a Chat into a byte stream and back, handing each address to Address, and
 * messageToString uses decode to render traffic as text. getResponder creates a ChatResponder
 * that, once its channel reaches state 1, listens to the access and generator properties and
 * drives a LightweightTimer whose run method builds a broadcast chat and sends it through encode.
 * setClientList supplies the list that messageToString decodes against.
 */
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

public class ChatProtocol extends JinxProtocolAdapter
{
    /**
     * Command codes. DIRECT_MESSAGE also tags the data events the responder sends.
     */
    public static final byte DIRECT_MESSAGE = 1;
    public static final byte WELCOME = 2;

    /**
     * Markers inside an encoded chat: ANNOUNCEMENT opens it and BODY ends the address list. BODY
     * shares the value 1 with DIRECT_MESSAGE, but the two are read in different places.
     */
    public static final byte ANNOUNCEMENT = 0;
    public static final byte BODY = 1;

    /**
     * Address header types, written as the first byte of each encoded Address. They start at 2, so
     * none of them collides with the BODY terminator.
     */
    public static final byte HDR_FROM = 2;
    public static final byte HDR_TO = 3;
    public static final byte HDR_TO_ALL = 4;
    public static final byte HDR_TO_ALL_ROOMS = 5;
    public static final byte HDR_BCC = 6;
    public static final byte HDR_TO_ALL_MODERATORS = 7;

    public static final String CHANNEL = "directMessaging";
    public static final byte PRIORITY = 2;

    public static final String ACCESS_PROPERTY = "directMessagingFloor";
    public static final String ACTIVE_PROPERTY = "directMessagingActive";
    public static final String MONITORED_PROPERTY = "directMessagingMonitored";
    public static final String TRANSCRIPT_PROPERTY = "directMessagingTranscript";
    public static final String CHAT_ACTIVE_PROPERTY = "directMessagingChatActive";
    public static final String CHAT_RESPONDER_GENERATOR = "chatTesters";

    /**
     * Stays null until setClientList is called.
     */
    private ClientList clients = null;

    /**
     * Base delay used by reschedule and the default of the generator property. A null or
     * non-positive value keeps sendChat false.
     */
    private Short responderChatDelay = new Short((short) 0);

    /**
     * Set when the responder's channel opens, true for the client whose address is 1. For that
     * client an access change does not enable sending.
     */
    private boolean isRecorder = true;

    public ChatProtocol()
    {
        // By default floor access is off and monitoring is on.
        this(false, true);
    }

    public ChatProtocol(boolean dftAccess, boolean monitored)
    {
        defineChannel(CHANNEL, PRIORITY);
        defineProperty(ACCESS_PROPERTY, (byte) 0,
                       new Boolean(dftAccess).booleanValue());
        defineProperty(ACTIVE_PROPERTY, (byte) 0,
                       Boolean.FALSE.booleanValue());
        defineProperty(MONITORED_PROPERTY, (byte) 1,
                       (monitored ? Boolean.TRUE : Boolean.FALSE).booleanValue());
        defineProperty(TRANSCRIPT_PROPERTY, (byte) 1,
                       Boolean.FALSE.booleanValue());
        defineProperty(CHAT_ACTIVE_PROPERTY, (byte) 0,
                       Boolean.FALSE.booleanValue());
        defineProperty(CHAT_RESPONDER_GENERATOR, (byte) 1,
                       responderChatDelay.shortValue());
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
            return "Chat";
        case WELCOME:
            return "Welcome";
        default:
            return "Invalid direct messaging protocol command - " + cmd;
        }
    }

    public String messageToString(byte cmd, DataInputStream stream)
    {
        String command = commandToString(cmd);

        try
        {
            switch (cmd)
            {
            case DIRECT_MESSAGE:
                Chat msg = decode(stream, clients);

                return command + " - " + msg;
            case WELCOME:
                // A WELCOME payload is a single long, taken as milliseconds since the epoch.
                long gmt = stream.readLong();
                Date dt = new Date(gmt);
                DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

                return command + " - " + fmt.format(dt);
            default:
                return command;
            }
        }
        catch (java.io.IOException ex)
        {
            // A truncated or unreadable payload yields the command name with a marker instead of
            // an exception.
            return command + " - [ IO Exception decoding message ]";
        }
    }

    public void encode(DataOutputStream stream, ClientList clients, Chat msg)
            throws IOException
    {
        Address from = msg.getOriginator();
        Collection addrs = msg.getRecipients();
        Iterator it = addrs.iterator();

        // Leading marker byte. decode skips it without checking its value.
        stream.writeByte(ChatProtocol.ANNOUNCEMENT);
        stream.writeByte(msg.isAnnouncement() ? 1 : 0);
        // The originator goes first as an ordinary HDR_FROM address. decode restores it through
        // addAddress, which routes HDR_FROM into the from field.
        from.encode(clients, stream);

        while (it.hasNext())
        {
            Address addr = (Address) it.next();

            addr.encode(clients, stream);
        }

        // No address count is written, so this byte alone tells decode where the addresses end.
        stream.writeByte(ChatProtocol.BODY);
        // writeUTF throws UTFDataFormatException if the encoded text exceeds 65535 bytes.
        stream.writeUTF(msg.getText());
    }

    public Chat decode(DataInputStream stream, ClientList clients)
            throws IOException
    {
        Chat msg = new Chat();
        Address addr;

        // Skips the ANNOUNCEMENT marker written by encode.
        stream.skipBytes(1);

        msg.setAnnouncement(stream.readByte() != 0);

        // Address.decode returns null on reading BODY, which ends the loop just before the text.
        while ((addr = Address.decode(clients, stream)) != null)
        {
            msg.addAddress(addr);
        }

        msg.setText(stream.readUTF());

        return msg;
    }

    public ProtocolResponder getResponder()
    {
        // Each call builds a new responder bound to this protocol.
        return new ChatResponder(this);
    }

    /**
     * Test responder that sends random chat messages at timed intervals.
     */
    class ChatResponder extends DefaultProtocolResponder
            implements PropertyChangeListener, ChannelListener, Runnable
    {
        /**
         * Texts that run picks from at random.
         */
        String[] MSGS = new String[]{"natter",
                                     "gromish",
                                     "applesauce",
                                     "nonsense",
                                     "gemini will win in the end"};
        /**
         * Created when the channel enters state 1. reschedule and propertyChange use it.
         */
        LightweightTimer timer;
        Random rnd = new Random();
        boolean sendChat = false;

        public ChatResponder(JinxProtocol p)
        {
            super(p);
            setChannelListener(this);
        }

        public void channelStateChanged(ChannelEvent e)
        {
            switch (e.getState())
            {
            // State 1 sets up the timer, the client list, both listeners and the recorder flag.
            // This must happen before any property change arrives.
            case 1:
                timer = new LightweightTimer(this);
                clients = getClientList();
                clients.addClientPropertyChangeListener(ACCESS_PROPERTY, this);
                clients.addPropertyChangeListener(CHAT_RESPONDER_GENERATOR, this);

                isRecorder = clients.getMyClient().getAddress() == 1;

                break;
            // State 2 removes both listeners and cancels any pending chat.
            case 2:
                clients.removeClientPropertyChangeListener(ACCESS_PROPERTY, this);
                clients.removePropertyChangeListener(CHAT_RESPONDER_GENERATOR, this);
                clients = null;

                if (timer.isScheduled())
                {
                    timer.cancel();
                }

                break;
            }
        }

        /**
         * Synchronized with run, so property changes and timer firings do not interleave.
         */
        public synchronized void propertyChange(PropertyChangeEvent e)
        {
            String nm = e.getPropertyName();

            if (nm.equals(ACCESS_PROPERTY))
            {
                // Only a change to this client's own access property matters.
                if (clients.getPropertyOwner(e.getSource()) ==
                    clients.getMyAddress())
                {
                    // For example, access becoming TRUE with a delay of 3 on a client whose
                    // address is not 1 enables sending. The same change on the recorder keeps
                    // sendChat false.
                    sendChat = !isRecorder && Boolean.TRUE.equals(e.getNewValue()) &&
                               responderChatDelay != null && responderChatDelay.shortValue() > 0;
                }
            }
            else if (nm.equals(CHAT_RESPONDER_GENERATOR))
            {
                // The generator value replaces the delay even when it is null. Any positive value
                // enables sending, whatever isRecorder is.
                responderChatDelay = (Short) e.getNewValue();
                if (responderChatDelay != null)
                {
                    sendChat = responderChatDelay.shortValue() > 0;
                }
                else
                {
                    sendChat = false;
                }
            }

            // Enabling restarts the schedule. Disabling cancels a pending firing.
            if (sendChat)
            {
                reschedule();
            }
            else if (timer.isScheduled())
            {
                timer.cancel();
            }
        }

        /**
         * Timer callback. It sends one chat, then schedules the next.
         */
        public synchronized void run()
        {
            Chat msg = new Chat();
            ClientInfo me = clients.getMyClient();

            if (me == null)
            {
                // Returning here skips reschedule, so firings stop until a property change
                // schedules again.
                return;
            }

            String text = MSGS[rnd.nextInt(MSGS.length)];

            msg.setFrom(me);
            msg.setText(text);
            msg.setAnnouncement(false);
            // addAll clears the recipients and leaves a single HDR_TO_ALL entry, which encode
            // writes as a type byte alone.
            msg.addAll();

            fireChannelDataEvent(msg);

            reschedule();
        }

        private void fireChannelDataEvent(Chat msg)
        {
            ChannelDataEvent e = null;

            // Takes a data event for the DIRECT_MESSAGE command. Its payload is filled by encode
            // below.
            e = ChannelDataEvent.getInstance(this, (short) -4,
                                             DIRECT_MESSAGE);
            try
            {
                DataOutputStream stream = e.write();

                encode(stream, clients, msg);
                stream.close();
            }
            catch (IOException ex)
            {
                // On a failed write, the event is disposed and nothing is sent.
                e.dispose();
                LogSupport.exception(this, "fireChannelDataEvent", ex, true);

                return;
            }

            sendDataOnChannel(CHANNEL, e);
        }

        private void reschedule()
        {
            // Locks the timer, so a schedule or cancel from run and one from propertyChange cannot
            // overlap.
            synchronized (timer)
            {
                if (sendChat)
                {
                    // The wait is a random 0 to 9999 plus the delay times 1000. With a delay of 5,
                    // it lies between 5000 and 14999.
                    timer.scheduleIn(rnd.nextInt(10000) +
                                     (responderChatDelay.intValue() * 1000));
                }
                else if (timer.isScheduled())
                {
                    timer.cancel();
                }
            }
        }
    }
}
