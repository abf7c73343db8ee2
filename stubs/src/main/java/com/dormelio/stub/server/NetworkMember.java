/*
 * Stand-in for the conference server, which is not in the repository: a
 * participant connected over the network. It speaks the same framing as the
 * client, through the project's own NetworkTransceiver (packets, bandwidth,
 * ping/echo, hangup) and NetworkConnector (segmenting and reassembling
 * messages).
 */
package com.dormelio.stub.server;

import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.JinxConnectionException;
import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.MessageListener;
import com.dormelio.jinx.NetworkConnector;
import com.dormelio.jinx.NetworkTransceiver;
import com.dormelio.jinx.TransmitStatusEvent;
import com.dormelio.net.Endpoint;
import com.dormelio.util.Debug;

import java.util.TooManyListenersException;

/**
 * A client joined over the network. Every message it sends, on any channel,
 * goes to its conference; messages for it are queued on its transceiver.
 */
class NetworkMember extends Member implements MessageListener, ConnectionListener
{
    /** Bits per second the server offers each way; the client's own figure caps it. */
    static final int SPEED = 10000000;

    private final Conference conference;
    private final NetworkTransceiver transceiver;
    private final NetworkConnector connector;

    /**
     * Connects the framing to an endpoint whose handshake is done. Nothing is
     * read or sent until {@link #start()}.
     *
     * @param conference the conference joined
     * @param name the login name
     * @param address the address given in the handshake
     * @param ep the endpoint
     * @throws JinxConnectionException if the transceiver cannot take the endpoint
     */
    NetworkMember(Conference conference, String name, short address, Endpoint ep)
        throws JinxConnectionException
    {
        super(name, address);
        this.conference = conference;
        transceiver = new NetworkTransceiver();
        // The server's side of every link is address 0, the source of its control messages.
        transceiver.connect(ep, (short) 0, name, SPEED, SPEED);
        connector = new NetworkConnector();
        connector.setTransceiver(transceiver);
        connector.addConnectionListener(this);
        try
        {
            for (int chnl = Byte.MIN_VALUE; chnl <= Byte.MAX_VALUE; chnl++)
                connector.addMessageListener((byte) chnl, this);
        }
        catch (TooManyListenersException ex)
        {
            Debug.exception(this, "NetworkMember", ex, true);
        }
    }

    /**
     * Starts reading and sending; the transceiver first sends its receive
     * bandwidth.
     */
    void start()
    {
        transceiver.enable();
    }

    void send(MessageEvent message)
    {
        connector.onMessage(message);
    }

    /**
     * Hangs up on a thread of its own, as the conference's lock may be held:
     * the hangup tells the conference, which then takes the server's lock.
     */
    void close()
    {
        new Thread("Hangup(" + this + ")")
        {
            public void run()
            {
                connector.disconnect();
            }
        }.start();
    }

    public void onMessage(MessageEvent message)
    {
        conference.receive(this, message);
    }

    public void onTransmitStatus(TransmitStatusEvent event)
    {
    }

    public void connectionStatusChanged(ConnectionEvent event)
    {
        if (event.getAction() == ConnectionEvent.DISCONNECTED)
            conference.leave(this);
    }

    public String toString()
    {
        return name + "(" + address + ")";
    }
}
