/*
 * Sends direct messages over the base terminal's channels, and turns arriving channel data into
 * listener callbacks. Guice sets it up through the constructor and setters; setMaxMsgLength and
 * createChannels follow. send checks and trims the text, builds the message, lets the ToSelection
 * address it, adds monitor BCCs, then fireChannelDataEvent encodes one event per recipient plus
 * optional self and transcript copies. onChannelData and channelStateChanged share the timebase
 * fields to stamp messages and the goodbye with the welcome's clock.
 */
package com.dormelio.groupware.directmsg.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.directmsg.Address;
import com.dormelio.groupware.directmsg.DirectMessage;
import com.dormelio.groupware.directmsg.DirectMsgProtocol;
import com.dormelio.groupware.module.JinxTerminal;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.I18n;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

/**
 * <pre>
 * Non-GUI class for sending and recieving direct messages
 * </pre>
 *
 */
public class DirectMsgTerminal extends JinxTerminal implements ChannelListener, ChannelDataListener
{
    // Added via guice
    private DirectMsgTerminalListener terminalListener;
    private I18n i18n;
    private DirectMessageFactory msgFactory;
    private ChairProtocol chairProtocol;
    private ChannelDataEventFactory channelDataEventFactory;
    private DirectMsgProtocol msgProtocol;

    // Member variables
    private int maxMsgLen;
    /**
     * Wall-clock time minus connected millis at the latest arriving event; goodbye uses it to
     * estimate the current connected millis.
     */
    private long localTimebase;
    /**
     * Welcome message time minus connected millis at the welcome; it stays 0 until a welcome
     * arrives.
     */
    private long timebase;
    private boolean connected;


    @Inject
    public DirectMsgTerminal(I18n i18n) {
        this.i18n = i18n;
    }


    // -------------------------------------------------------------------------
    // Guice setter injection methods
    // -------------------------------------------------------------------------

    @Inject
    public void initDirectMessageFactory(DirectMessageFactory factory) {
        this.msgFactory = factory;
    }


    @Inject
    public void initChairProtocol(ChairProtocol protocol) {
        this.chairProtocol = protocol;
    }


    @Inject
    public void initChannelDataEventFactory(ChannelDataEventFactory cdeFactory) {
        this.channelDataEventFactory = cdeFactory;
    }


    @Inject
    public void initDirectMsgProtocol(DirectMsgProtocol msgProtocol) {
        this.msgProtocol = msgProtocol;
        // Also registers the protocol with the base terminal, not just the field used for encode
        // and decode.
        super.setProtocol(msgProtocol);
    }


    @Inject
    public void initDirectMsgTerminalListener(DirectMsgTerminalListener listener) {
        this.terminalListener = listener;
    }


    // -------------------------------------------------------------------------
    // non-Guice setter injection methods
    // -------------------------------------------------------------------------

    /**
     * Set the maximum length of a direct message
     *
     * @param max
     */
    public void setMaxMsgLength(int max) {
        // Set this before send: maxMsgLen starts at 0, and send cuts longer text to this length.
        this.maxMsgLen = max;
    }


    public void createChannels() {
        // This terminal is passed in both listener roles it implements.
        super.createChannels(this, this);
    }

// -------------------------------------------------------------------------
// Message sending support
// -------------------------------------------------------------------------


    public boolean send(ToSelection toSelection, String text, boolean isAnnouncement, ErrorHandler errorHandler) {
        // no toSelection means no message sent
        if (toSelection == null) {
            // Only a missing selection is reported to the user; the later early returns fail
            // silently.
            errorHandler.reportError(i18n.getString(StringsProperties.DIRECTMSGBEAN_NOSELECTION), i18n.getString(StringsProperties.DIRECTMSGBEAN_CANTSENDTITLE));
            return false;
        }

        if (text == null) {
            return false;
        }

        // Trimming comes before the empty check and the cap, so whitespace-only text sends
        // nothing. For example, maxMsgLen 5 and "  hello world " give "hello".
        text = text.trim();

        if (text.equals("")) {
            return false;
        }

        if (text.length() > maxMsgLen) {
            text = text.substring(0, maxMsgLen);
        }

        ClientInfo me = clients.getMyClient();

        if (me == null) {
            return false;
        }

        DirectMessage msg = msgFactory.makeDirectMessage();
        msg.setFrom(me);
        msg.setText(text);
        msg.setAnnouncement(isAnnouncement);

        // False from the selection aborts before anything is monitored or sent.
        if (!toSelection.address(msg)) {
            return false;
        }
        // Runs before the fan-out so any monitor copies are on the message when it is encoded.
        monitor(msg);

        fireChannelDataEvent(msg);

        return true;
    }


    private void monitor(DirectMessage msg) {
        boolean monitored = clients.getProperty("directMessagingMonitored", false);

        if (!monitored) {
            return;
        }

        ClientInfo me = clients.getMyClient();
        Chair chair = getChair();

        for (Iterator i = chair.iterator(); i.hasNext(); ) {
            ClientInfo ci = (ClientInfo)i.next();

            // Identity test that skips this client and null entries.
            if (ci != me && ci != null) {
                msg.addBCC(ci);
            }
        }
    }


    private Chair getChair() {
        return chairProtocol.fetchChair(clients);
    }


    private void fireChannelDataEvent(DirectMessage msg) {
        // copySelf is cleared only when a named recipient is this client, so the sender's own copy
        // is not doubled; sentToServer suppresses the transcript copy.
        Iterator i = msg.getRecipients().iterator();
        boolean copySelf = true;
        boolean sentToServer = false;

        while (i.hasNext()) {
            Address addr = (Address)i.next();
            ChannelDataEvent e = null;

            // HDR_TO_ALL_ROOMS goes to channel address -2 and counts as reaching the server. HDR_TO_ALL
            // goes to -4 and counts only when this client's group ID is 0.
            if (addr.getType() == DirectMsgProtocol.HDR_TO_ALL_ROOMS) {
                e = channelDataEventFactory.getInstance(this, (short)-2, (byte)1);
                sentToServer = true;
            } else if (addr.getType() == DirectMsgProtocol.HDR_TO_ALL) {
                e = channelDataEventFactory.getInstance(this, (short)-4, (byte)1);

                if (clients.getMyGroupID() == 0) {
                    sentToServer = true;
                }
            } else {
                // An unknown or invisible name yields no event.
                ClientInfo ci = clients.getVisible(addr.getName());

                if (ci != null) {
                    e = channelDataEventFactory.getInstance(this, ci.getAddress(), (byte)1);

                    if (ci == clients.getMyClient()) {
                        copySelf = false;
                    }
                }
            }

            // A recipient that yields no event is skipped; the later recipients, the self copy
            // and the transcript are still sent.
            if (e == null) {
                continue;
            }

            // An IOException disposes the event, logs, and ends the method, so later recipients,
            // the self copy and the transcript are not sent.
            try {
                DataOutputStream out = e.write();
                msgProtocol.encode(out, clients, msg);
                out.close();
            } catch (IOException ex) {
                e.dispose();
                LogSupport.exception(this, "fireChannelDataEvent", ex, true);

                return;
            }

            fireChannelData(e);
        }

        // Copy to myself?

        if (copySelf) {
            // The self copy goes straight to onChannelData instead of the channel, so it is
            // decoded and stamped like a received message.
            ChannelDataEvent e = ChannelDataEvent.getInstance(this, clients.getMyAddress(), (byte)1);

            try {
                DataOutputStream out = e.write();
                msgProtocol.encode(out, clients, msg);
                out.close();
                onChannelData(e);
                e.dispose();
            } catch (IOException ex) {
                LogSupport.exception(this, "fireChannelDataEvent", ex, true);
            }
        }

        // Copy to the transcript

        if (!sentToServer && clients.getProperty("directMessagingTranscript", false)) {
            // For example, a HDR_TO_ALL send while the group ID is 0 counts as reaching the server
            // and skips this copy.
            ChannelDataEvent e = ChannelDataEvent.getInstance(this, (short)0, (byte)1);

            try {
                DataOutputStream out = e.write();
                msgProtocol.encode(out, clients, msg);
                out.close();
                fireChannelData(e);
            } catch (IOException ex) {
                LogSupport.exception(this, "fireChannelDataEvent", ex, true);
            }
        }
    }

// -------------------------------------------------------------------------
// Protocol support
// -------------------------------------------------------------------------


    /**
     * Respond to channel data events
     *
     * @param  e  the arriving channel data event
     */
    public void onChannelData(ChannelDataEvent e) {
        DataInputStream in = e.read();
        localTimebase = System.currentTimeMillis() - client.getConnectedMillis();

        try {
            MsgInfo mi = null;

            // Any other command is ignored, and the stream is still closed.
            switch (e.getCommand()) {
                case 1:
                    // message delivery
                    DirectMessage msg = msgProtocol.decode(in, clients);
                    // For example, a welcome with msgTime 1,000,000 at 5,000 connected millis
                    // gives timebase 995,000; a message at 8,000 is stamped 1,003,000.
                    msg.setTimestamp(new Date(timebase + client.getConnectedMillis()));
                    terminalListener.messageRecieved(msg);

                    break;

                case 2:
                    // welcome carrying the current message time
                    long msgTime = in.readLong();
                    timebase = msgTime - client.getConnectedMillis();
                    terminalListener.welcome(new Date(msgTime));

                    break;
            }

            in.close();
        } catch (IOException ex) {
            LogSupport.exception(this, "onChannelData", ex, true);
        }
    }


    /**
     * State 1 marks the terminal connected and flags this client chat-active, and state 2 clears
     * the flag and reports goodbye. Every state, including any other, then reports the flag.
     */
    public void channelStateChanged(ChannelEvent e) {
        switch (e.getState()) {
            case 1:
                connected = true;

                ClientInfo me = clients.getMyClient();

                if (me != null) {
                    me.setProperty("directMessagingChatActive", true);
                }

                break;

            case 2:
                // Taking now minus localTimebase estimates the connected millis now. For example,
                // timebase 995,000 with a last event at 8,000, 2,000 ms ago, gives 1,005,000.
                Date date = new Date(timebase + (System.currentTimeMillis() - localTimebase));
                connected = false;

                try {
                    // Listener errors are logged so that connectionChanged still runs.
                    terminalListener.goodbye(date);
                } catch (Exception ex) {
                    LogSupport.exception(this, "channelStateChanged(ChannelEvent e)", ex, true);
                }

                break;
        }

        terminalListener.connectionChanged(connected);
    }


    public boolean isConnected() {
        return connected;
    }
}
