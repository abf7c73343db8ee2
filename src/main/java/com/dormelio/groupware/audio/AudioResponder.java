package com.dormelio.groupware.audio;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.DefaultProtocolResponder;

/**
 * This class is the responder for the audio channel. When this client is the Recorder it
 * answers status requests and state queries; otherwise it hands channel data to a load
 * test responder.
 */
public class AudioResponder extends DefaultProtocolResponder
    implements ChannelDataListener
{
    /*===============================================================================
     * Data members
     *===============================================================================*/

    // The known clients and whether we're the recorder.
    private ClientList clients = null;
    /**
     * This starts true, so every message takes the Recorder branch until join loads a test
     * responder. Until then testResponder is never touched.
     */
    private boolean isRecorder = true;

    // An instance of a load test responder, if we're testing. This is always null for
    // the Recorder.
    private LoadTestResponderInterface testResponder = null;

    /*===============================================================================
     * Constructors
     *===============================================================================*/

    /**
     * Constructor asking the default protocol to instantiate an AudioProtocol.
     */
    public AudioResponder()
    {
        super(new AudioProtocol());
        setChannelDataListener(this);
    }

    /*===============================================================================
     * Instance methods - ProtocolResponder implementation
     *===============================================================================*/

    /**
     * This method is called when this responder's client joins a channel.
     *
     * @param connection the connection that provides a communications channel.
     * @param name       the channel's name.
     */
    @Override
    public void join(Connection connection, String name)
    {
        super.join(connection, name);

        try {
            clients = connection.getClientList();

            // We are the Recorder if client 1 is this client.
            ClientInfo ci = clients.get((short) 1);

            // A missing client 1 also counts as not being the Recorder, and leads to loading the
            // test responder.
            isRecorder = ci != null && ci.isMe();

            if (!isRecorder) {
                // Loaded by name through reflection. A missing class, a failed construction, or a
                // class not implementing LoadTestResponderInterface all end in the catch below.
                Class testClass = Class.forName("com.dormelio.groupware.audio.module.LoadTestResponder");

                testResponder = (LoadTestResponderInterface) testClass.newInstance();
                testResponder.setClientList(clients);
                testResponder.setChannels(channels);
            }
        } catch (Exception ex) {
            // The catch also covers a failure in getClientList, in which case clients prints as
            // null. Falling back to the Recorder role keeps onChannelData out of the else branch,
            // where testResponder could be null.
            System.out.println("AudioResponder.join: Connection: " + connection +
                               ", channel: " + name + ", clients: " + clients);

            System.err.println("AudioResponder.join, cannot instantiate test responder");

            // And pretend we're the Recorder.
            isRecorder = true;
        }
    }

    /**
     * This method is called when this responder's client leaves a channel.
     *
     * @param name the channel's name.
     */
    @Override
    public void leave(String name)
    {
        // isRecorder and testResponder are kept here; the next join recomputes them.
        super.leave(name);
    }

    /*===============================================================================
     * Instance methods - ChannelDataListener implementation
     *===============================================================================*/

    public void onChannelData(ChannelDataEvent e)
    {
        if (isRecorder) {

            // Only a few commands get a reply in this case.
            Channel chnl;
            ChannelDataEvent event;

            switch (e.getCommand()) {
                case AudioProtocol.STATUS_REQ:

                    // Reply with a status acknowledgement.
                    chnl = (Channel) channels.get(0);
                    // Replies are sent on the first entry in channels at the protocol's priority.
                    event = ChannelDataEvent.getInstance(this, (short) 0,
                            AudioProtocol.STATUS_ACK);
                    chnl.onChannelData(event, AudioProtocol.PRIORITY);
                    break;

                case AudioProtocol.QUERY_STATE:

                    // Reply with MINIMIZE_LAG_TIME.
                    chnl = (Channel) channels.get(0);
                    // State queries are always answered with MINIMIZE_LAG_TIME; MINIMIZE_BANDWIDTH
                    // is never sent from here.
                    event = ChannelDataEvent.getInstance(this, (short) 0,
                            AudioProtocol.MINIMIZE_LAG_TIME);
                    chnl.onChannelData(event, AudioProtocol.PRIORITY);
                    break;
                default:
            }
        } else {
            testResponder.onChannelData(e);
        }
    }

}
