/*
 * Stand-in for the telephone bridge that stands behind the conference server,
 * which is not in the repository: it answers the telephony module's requests as
 * its client (TelephonyModule) expects. A moderator's connect (1) is refused
 * (2, not accepted) unless a session telephone number or SIP address is set up
 * and the bridge is disconnected; otherwise it is accepted, reported through
 * the connection steps (8) and as succeeded (9), Telephony.connectionState goes
 * to connected and the bridge joins the conference as a participant in the
 * bridge audio mode (Telephony.audioMode 3), acknowledging the volume steps
 * sent to it (audio 17 and 18, answered with 16). A disconnect (3), a cancelled
 * connect (7) or a rejected connection (12) hangs up (4 acknowledges a
 * disconnect). No call is placed: announcements (14) and the volume to the
 * telephones (36, 37) have no effect here.
 */
package com.dormelio.stub.server;

import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.ProtocolBuffer;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The telephone bridge of one conference. Called with the conference's lock
 * held.
 */
class TelephonyBridge
{
    static final String CHANNEL = "telephony";
    static final String NAME = "Teleconference";

    private static final String STATE_PROPERTY = "Telephony.connectionState";
    private static final String AUDIO_MODE_PROPERTY = "Telephony.audioMode";
    private static final String SESSION_TELEPHONE_PROPERTY = "Telephony.sessionTelephone";
    private static final String SESSION_SIP_PROPERTY = "Telephony.sessionSIP";

    private static final int DISCONNECTED = 1;
    private static final int CONNECTED = 3;
    private static final int AUDIO_MODE_BRIDGE = 3;

    private static final byte CONNECT = 1;
    private static final byte DISCONNECT = 3;
    private static final byte CANCEL_CONNECT = 7;
    private static final byte REJECT_CONNECTION = 12;

    /** The answers, encoded here as groupware.telephony.TelephonyMessage writes them. */
    private static final byte CONNECT_ACK = 2;
    private static final byte DISCONNECT_ACK = 4;
    private static final byte CONNECTION_STATUS = 8;
    private static final byte CONNECTION_SUCCEEDED = 9;

    /** The connection steps reported: initializing, calling, authenticating, connected. */
    private static final int[] STEPS = {1, 2, 3, 4};

    private final Conference conference;

    /** The bridge's participant while connected. */
    private Bridge bridge = null;

    TelephonyBridge(Conference conference)
    {
        this.conference = conference;
    }

    /**
     * Handles telephony channel data sent to the server.
     */
    void receive(Member from, MessageEvent msg) throws IOException
    {
        byte chnl = msg.getChannel();
        switch (msg.getCommand())
        {
            case CONNECT:
                if (bridge != null || !conference.isChair(from) || !isSetUp())
                {
                    send(from, chnl, CONNECT_ACK, answer(false));
                    return;
                }
                send(from, chnl, CONNECT_ACK, answer(true));
                for (int step : STEPS)
                    send(from, chnl, CONNECTION_STATUS, status(step));
                connect();
                send(from, chnl, CONNECTION_SUCCEEDED, ProtocolBuffer.getInstance());
                break;
            case DISCONNECT:
                boolean connected = bridge != null;
                hangUp();
                send(from, chnl, DISCONNECT_ACK, answer(connected));
                break;
            case CANCEL_CONNECT:
            case REJECT_CONNECTION:
                hangUp();
                break;
            default:
                break;
        }
    }

    private boolean isSetUp()
    {
        Object tel = conference.getProperty(SESSION_TELEPHONE_PROPERTY, Conference.NONE);
        Object sip = conference.getProperty(SESSION_SIP_PROPERTY, Conference.NONE);
        return (tel != null && !"".equals(tel)) || (sip != null && !"".equals(sip));
    }

    private void connect() throws IOException
    {
        bridge = new Bridge(conference.reserve(NAME, Conference.NONE));
        conference.admit(bridge);
        conference.setProperty(AUDIO_MODE_PROPERTY, bridge.address, Integer.valueOf(AUDIO_MODE_BRIDGE));
        conference.setProperty(STATE_PROPERTY, Conference.NONE, Integer.valueOf(CONNECTED));
    }

    private void hangUp() throws IOException
    {
        conference.setProperty(STATE_PROPERTY, Conference.NONE, Integer.valueOf(DISCONNECTED));
        if (bridge != null)
        {
            Bridge b = bridge;
            bridge = null;
            conference.leave(b);
        }
    }

    /** CONNECT_ACK and DISCONNECT_ACK carry one boolean, accepted or not (no reason is sent). */
    private static ProtocolBuffer answer(boolean accept) throws IOException
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeBoolean(accept);
        out.close();
        return buf;
    }

    /** CONNECTION_STATUS carries the step as a short (a reason only follows step 5, never sent here). */
    private static ProtocolBuffer status(int step) throws IOException
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeShort(step);
        out.close();
        return buf;
    }

    private void send(Member to, byte chnl, byte cmd, ProtocolBuffer content)
    {
        to.send(MessageEvent.getInstance(this, Conference.SERVER, to.address, to.group, (byte) 2, chnl, cmd, content));
    }

    /**
     * The bridge's participant: it has every channel up, and answers a volume
     * step sent to it on the audio channel with an acknowledgement.
     */
    private class Bridge extends Member
    {
        private static final byte VOL_ACK = 16;
        private static final byte VOL_INC = 17;
        private static final byte VOL_DEC = 18;

        Bridge(short address)
        {
            super(NAME, address);
        }

        boolean isUp(byte chnl)
        {
            return true;
        }

        void send(MessageEvent message)
        {
            byte cmd = message.getCommand();
            if (message.getDestinationAddress() == address && (cmd == VOL_INC || cmd == VOL_DEC))
            {
                MessageEvent ack = MessageEvent.getInstance(this, address, message.getSourceAddress(), group,
                    message.getPriority(), message.getChannel(), VOL_ACK, ProtocolBuffer.getInstance());
                conference.receive(this, ack);
                ack.dispose();
            }
            message.dispose();
        }

        void close()
        {
        }
    }
}
