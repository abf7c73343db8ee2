package com.dormelio.groupware.audio.responder;

import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxChannelException;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;

import java.beans.PropertyChangeEvent;
import java.io.DataOutputStream;

/**
 * The AudioResponder handles channel data events on the audio channel and
 * sends the audio status of the local speakers based on the backlog of
 * audio to be played.  It keeps track of the audio backlog to be played and
 * periodically sends the resulting status on the audio channel.
 */
public class AudioResponder implements
        ProtocolResponder,
        ChannelDataListener,
        ChannelListener,
        ClientListener
{
    /** how many milliseconds of audio to put into microphone samples */
    public final static int MIKE_SAMPLES_MILLISECONDS = 240;

    /** what sample rate the codec requires (hint to limit the
     * MIKE_SAMPLES_MILLISECONDS choice) */
    private final static int CODEC_SAMPLE_RATE = 8000;


    private Connection connection = null;
    private Channel audioChannel = null;
    private ClientList clients = null;

    /** milliseconds of received audio not yet accounted as played */
    private long backlog = 0;

    /** timer that periodically reports the audio status while audio is playing */
    private LightweightTimer audioPlayingWatchdog = null;

    /**
     * backlog limits in milliseconds; the yellow limit is also the period of
     * the watchdog timer
     */
    private long yellowBacklogLimit = 3000;
    /**
     * propertyChange keeps this at least 500 ms above yellowBacklogLimit.
     */
    private long redBacklogLimit = 8000;

    /** watchdog delay in milliseconds, from the audioWatchdogDelay property */
    private int watchdogPeriod = 5000;

    /**
     * we keep track of whether we think we're talking or not, as a flag to
     * know when it's okay to stop the watchdog or not
     */
    private boolean talking = false;

    /**
     * audioStatus never returns -1, so the first report always goes out as a full command 5.
     */
    private byte oldStatus = -1;

    /**
     * Create an AudioResponder responder to use in a particular
     * connection.
     *
     * @param cl Not used; the client list is taken from the connection on join.
     */
    public AudioResponder(ClientList cl)
    {
        // The list argument is ignored; join takes the list from the connection.
        audioChannel = null;
    }

    /**
     * A null list is stored without registering a listener.
     */
    public void setClientList(ClientList cl)
    {
        if (clients != null)
        {
            clients.removeClientListener(this);
        }
        clients = cl;
        if (clients != null)
        {
            clients.addClientListener(this);
        }
    }

    public void onAddClient(ClientEvent e)
    {
    }

    public void onRemoveClient(ClientEvent e)
    {
    }

    /**
     * Join at the beginning of a session. All we do here is grab the
     * audioChannel and listen for data.
     *
     * @param conn The connection used for the session.
     */
    public void join(Connection conn)
    {
        connection = conn;
        setClientList(connection.getClientList());

        try
        {
            // This object is passed as both the data listener and the channel state listener.
            audioChannel = connection.acquireChannel("audio", (byte)0, this, this);
        }
        catch (JinxChannelException ex)
        {
            Debug.exception(this, "join", ex, true);
            // Clearing the connection makes leave() return before releasing anything.
            connection = null;
            setClientList(null);
        }
    }

    /**
     * Leave at end of a session. Release the audio channel to signal that we
     * are done listening to it.
     */
    public void leave()
    {
        talking = false;
        cancelAudioPlayingWatchdog();

        // Reached when join never ran or acquiring the channel failed; the watchdog was still
        // cancelled above.
        if (connection == null)
        {
            return;
        }

        if (audioChannel != null)
        {
            connection.releaseChannel(audioChannel);
        }

        audioChannel = null;
        setClientList(null);
        connection = null;
    }

    /**
     * Handle an incoming event on the audio channel: track whether audio is
     * playing, start the watchdog and account received audio in the backlog.
     *
     * @param e The channel data event we received when audio is playing.
     */
    public void onChannelData(ChannelDataEvent e)
    {
        switch (e.getCommand())
        {
            // Commands 2 and 4 only clear the flag. The timer keeps running until audioStatus
            // finds an empty backlog.
            case 2:
            case 4:
                talking = false;
                break;

            default:
                // commands from 64 up carry audio data
                if (e.getCommand() >= 64)
                {
                    // Starting while not talking zeroes the backlog first, so this packet's 240 ms
                    // is the first counted.
                    if (!talking)
                    { startAudioPlayingWatchdog(); }
                    // Each audio packet counts as 240 ms, which is 1920 samples at the 8000 Hz
                    // codec rate. Before the timer exists (no command 3 yet), packets still add up
                    // here but nothing drains them.
                    backlog += MIKE_SAMPLES_MILLISECONDS;   // milliseconds of audio received
                }
                break;

            case 3:
                //check if the watchdog has to be started
                if (audioPlayingWatchdog == null)
                {
                    // The timer is created once, on the first command 3, and reused for the life
                    // of this object; leave only cancels it.
                    audioPlayingWatchdog = new LightweightTimer(
                            new Runnable()
                    {
                        public void run()
                        {
                            // Runs once per yellow-limit period while scheduled; each tick drains
                            // the backlog and reports the status.
                            if (GroupwareDebug.EVENTS.show())
                            {
                                Debug.message(this, "watchdog", "Bork! We either have audio coming in or the server isn't passing on the stop audio communication!");
                            }

                            // report the current backlog status
                            fireStatus(audioStatus());
                        }
                    });
                }

                //start the watchdog
                startAudioPlayingWatchdog();
                break;

            case 7:
                // Ignore these, since they're really just a user-interface
                // thing, which is handled elsewhere.
                break;
        }
    }

    /**
     * When the audio channel goes down, clear the flag indicating we are
     * talking and stop the watchdog timer.
     *
     * @param e The channel event just fired.
     */
    public void channelStateChanged(ChannelEvent e)
    {
        switch (e.getState())
        {
            case 2:
                talking = false;
                cancelAudioPlayingWatchdog();
                break;
        }
    }

    /**
     * Send event to update the status of user audio.
     *
     * @param status An audio status value.
     */
    protected void fireStatus(byte status)
    {
        // While the channel is down nothing is sent and oldStatus stays, so the next change still
        // goes out as command 5.
        if (audioChannel == null || !audioChannel.isUp())
        { return; }

        ChannelDataEvent cde = null;

        // A changed status is sent in full as command 5: a short 1, the local address, then the
        // status byte. An unchanged status is sent as an empty command 6.
        if (status != oldStatus)
        {
            try
            {
                cde = ChannelDataEvent.getInstance(this, (short)0, (byte)5);
                DataOutputStream ostr = cde.write();

                ostr.writeShort(1);
                ostr.writeShort(clients.getMyAddress());
                ostr.writeByte(status);
                ostr.close();
                // Recorded only after the whole payload is written, so after a failed write the
                // next tick sends command 5 again.
                oldStatus = status;
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            cde = ChannelDataEvent.getInstance(this, (short)0, (byte)6);
        }

        if (cde != null)
        { fireChannelData(cde); }
    }

    /**
     * Fire a channel data event to the audioChannel.
     *
     * @param e The channel data event sent.
     */
    public void fireChannelData(ChannelDataEvent e)
    {
        // IllegalStateException is logged only with event debugging on; any other exception is
        // always logged.
        if (audioChannel != null)
        {
            try
            {
                audioChannel.onChannelData(e);
            }
            catch (IllegalStateException ex)
            {
                // only reported when event debugging is on
                if (GroupwareDebug.EVENTS.show())
                { Debug.exception(this, "fireChannelData", ex, false); }
            }
            catch (Exception ex)
            {
                Debug.exception(this, "fireChanelData", ex, true);
            }
        }
        else
        {
            if (GroupwareDebug.EVENTS.show())
            { Debug.message(this, "fireChannelData", "No ChannelData listener."); }
        }
    }

    /**
     * check if we have a timer and if so stop the timer
     */
    private void cancelAudioPlayingWatchdog()
    {
        if (audioPlayingWatchdog != null)
        { audioPlayingWatchdog.cancel(); }
    }

    /**
     * check if we have a timer and if it is not running start it
     */
    private void startAudioPlayingWatchdog()
    {
        if (audioPlayingWatchdog != null)
        {
            // Only a fresh schedule resets state; repeated calls while running keep the backlog.
            // Resetting oldStatus to -1 makes the first report of a run a full command 5.
            if (!audioPlayingWatchdog.isScheduled())
            {
                // audioStatus drains one yellow limit per tick, so the tick period and the drained
                // span are the same value.
                audioPlayingWatchdog.scheduleEvery(
                        yellowBacklogLimit);

                backlog = 0;
                oldStatus = -1;

                talking = true;
            }
        }
    }

    /**
     * Cancel and restart the timer (for example if the backlog limits have
     * changed because of client property parameters)
     */
    private void restartAudioPlayingWatchdog()
    {
        // Only a running timer is rescheduled; the backlog, oldStatus and talking are kept.
        if (audioPlayingWatchdog != null && audioPlayingWatchdog.isScheduled())
        {
            cancelAudioPlayingWatchdog();
            audioPlayingWatchdog.scheduleEvery(
                    yellowBacklogLimit);
        }
    }

    /**
     * Callback while clients have properties that change values. Look for
     * specific audio-related properties and change values as necessary.
     *
     * @param event The PropertyChangeEvent that triggered this callback.
     */
    public void propertyChange(PropertyChangeEvent event)
    {
        clients.getPropertyOwner(event.getSource());
        String pName = event.getPropertyName();

        if (GroupwareDebug.EVENTS.show())
        {
            Debug.message(this, "propertyChange", "" + event.toString() + ": " +
                          event.getPropertyName() + "(" + event.getOldValue() +
                          "->" + event.getNewValue() + ")");
        }

        // This only updates watchdogPeriod; the timer keeps the yellow limit as its period.
        if (pName.equals("audioWatchdogDelay"))
        {
            //get the new period and set the watchdog period
            watchdogPeriod = clients.getProperty("audioWatchdogDelay", 5000);

            return;
        }

        // Values that are not Integer are ignored and leave both limits as they were.
        if (pName.equals("audioYellowDelay")
            && event.getNewValue() instanceof Integer)
        {
            yellowBacklogLimit = ((Integer)event.getNewValue()).longValue();
            // Floor of 500 ms, which is therefore also the shortest timer period.
            if (yellowBacklogLimit < 500)
            { yellowBacklogLimit = 500; }

            // Keeps red at least 500 ms above yellow: raising yellow to 8000 while red is 8000
            // moves red to 8500.
            if (redBacklogLimit <= yellowBacklogLimit)
            { redBacklogLimit = yellowBacklogLimit + 500; }

            restartAudioPlayingWatchdog();
        }
        else if (pName.equals("audioRedDelay")
                 && event.getNewValue() instanceof Integer)
        {
            redBacklogLimit = ((Integer)event.getNewValue()).longValue();
            // A red value not above yellow is lifted: with yellow 3000, setting red to 2000 gives
            // 3500.
            if (redBacklogLimit <= yellowBacklogLimit)
            { redBacklogLimit = yellowBacklogLimit + 500; }

            restartAudioPlayingWatchdog();
        }
    }

    /**
     * Returns the audio status level for the current backlog and decreases
     * the backlog by one watchdog period (the yellow limit), sped up by a
     * trimming rate when the backlog exceeds that period:
     * <code>
     *  excess > 1000: 1% trimmed
     *  excess > 1500: 2% trimmed
     *  excess > 2000: 4% trimmed
     *  excess > 2500: 6% trimmed
     *  excess > 3000: 8% trimmed
     * </code>
     *
     * @return 0 with no backlog, otherwise 1, 2 above the yellow limit or 4
     *      above the red limit.
     */
    final byte audioStatus()
    {
        // Rate is the percentage of one span drained per tick; 100 drains exactly one span.
        float rate = 100;
        long span = yellowBacklogLimit;
        byte result = 0;

        // The timer stops only when the backlog is empty and talking is not flagged; otherwise it
        // keeps reporting status 0.
        if (backlog <= 0)
        {
            //no need to change state until we receive some samples
            backlog = 0;
            if (!talking)
            { cancelAudioPlayingWatchdog(); }
        }
        else
        {
            // backlog beyond one watchdog period
            long milliseconds = backlog - span;
            if (milliseconds > 1000)
            {
                if (milliseconds > 3000)
                { rate = 108; }
                else if (milliseconds > 2500)
                { rate = 106; }
                else if (milliseconds > 2000)
                { rate = 104; }
                else if (milliseconds > 1500)
                { rate = 102; }
                else
                { rate = 101; }

                if (AudioDebug.GENERAL.show())
                {
                    Debug.message(this, "audioStatus",
                                  "" + backlog + " ms speaker backlog: " +
                                  "trimming " + (rate - 100) + "% of samples");
                }
            }

            result = 1;

            if (milliseconds > yellowBacklogLimit)
            {
                result = 2;
                if (milliseconds > redBacklogLimit)
                { result = 4; }
            }
        }

        // With rate 104 and span 3000 this drains 3120 ms. It also runs on an empty backlog,
        // leaving it at minus one span (e.g. -3000) until more audio arrives.
        backlog -= (int)(span * rate / 100);
        return result;
    }
}
