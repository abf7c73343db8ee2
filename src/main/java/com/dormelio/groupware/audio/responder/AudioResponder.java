/*
 * Tracks how much received voice audio is waiting to be played on this client and reports a
 * playback status back over the audio channel. join acquires the connection's "audio" channel with
 * this object as data and state listener. Floor command 3 starts a repeating timer, commands 2 and
 * 4 mark the talker as stopped, and each voice packet (command 64 or higher) adds 240 ms to the
 * backlog. On each timer tick audioStatus drains one period's worth of backlog and picks a status
 * level from the excess, and fireStatus sends that level on the channel. Threshold changes arrive
 * through propertyChange and restart the timer if it is running.
 */
package com.dormelio.groupware.audio.responder;

import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.jinx.AbstractPropertyStore;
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
import com.dormelio.jinx.NotableEventListener;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;

import java.beans.PropertyChangeEvent;
import java.io.DataOutputStream;

/**
 * Abstracts the behavior of an audio server channel responder.
 */
public class AudioResponder
    implements ProtocolResponder, ChannelDataListener, ChannelListener,
    ClientListener
{
    private static final int CODEC_SAMPLE_RATE = 8000;
    /**
     * Milliseconds of playback added to the backlog for each voice packet received; 80 * 3 = 240.
     */
    public static final int MIKE_SAMPLES_MILLISECONDS = 80 * 3;

    private Connection connection = null;
    private Channel audioChannel = null;
    private ClientList clients = null;
    /**
     * Estimated milliseconds of received audio not yet played. It grows by 240 per voice packet
     * and shrinks once per timer tick in audioStatus, and it may go below zero until the next tick
     * clamps it.
     */
    private long backlog = 0;
    private LightweightTimer audioPlayingWatchdog = null;
    /**
     * The yellow limit is also the timer period and the amount drained per tick. propertyChange
     * keeps it at least 500 and keeps the red limit at least 500 above it.
     */
    private long yellowBacklogLimit = 3000;
    private long redBacklogLimit = 8000;
    private int watchdogPeriod = 5000;
    /**
     * True while a talker's audio is expected. While it is false, the next voice packet restarts
     * tracking, and an empty backlog cancels the timer.
     */
    private boolean talking = false;
    /**
     * Last status sent in full. The value -1 matches no status, so the first tick after a start
     * always sends a full report.
     */
    private byte oldStatus = -1;

    /**
     * Creates a new AudioResponder. The client list is taken from the
     * connection when joining.
     *
     * @param clients Not used.
     */
    public AudioResponder(ClientList clients)
    {
        this.audioChannel = null;
    }

    /**
     * Sets the client list associated with this responder.
     *
     * @param clients the client list, or null to clear it.
     */
    public void setClientList(ClientList clients)
    {
        this.clients = clients;
        // Only registers on the new list; passing null clears the field and registers nothing.
        if (clients != null)
            clients.addClientListener(this);
    }

    public void onAddClient(ClientEvent e)
    {
    }

    public void onRemoveClient(ClientEvent e)
    {
    }

    /**
     * Causes this responder to join the audio channel of the connection
     * provided.
     *
     * @param connection The connection to join.
     * @param name Not used; the responder joins the audio channel.
     */
    public void join(Connection connection, String name)
    {
        this.connection = connection;
        setClientList(this.connection.getClientList());
        try {
            // This object is both the data and the state listener, so onChannelData and
            // channelStateChanged receive the channel's traffic.
            audioChannel = this.connection.acquireChannel("audio",
                (byte)0, this, this);
        } catch (JinxChannelException ex) {
            Debug.exception(this, "join", ex, true);
            // On failure the responder is left unjoined, with no connection and no client list, so
            // leave returns early.
            this.connection = null;
            setClientList(null);
        }
    }

    /**
     * Causes this responder to leave the audio channel, allowing other audio
     * protocol responders to use it.
     */
    public void leave(String name)
    {
        talking = false;
        // Runs before the connection check, so the timer stops even when join failed or never ran.
        cancelAudioPlayingWatchdog();

        if (connection == null)
            return;

        if (audioChannel != null)
            connection.releaseChannel(audioChannel);

        audioChannel = null;

        setClientList(null);

        connection = null;
    }

    /**
     * This responder reports no notable events.
     */
    public void addNotableEventListener(NotableEventListener lst)
    {
    }

    public void removeNotableEventListener(NotableEventListener lst)
    {
    }

    public void onChannelData(ChannelDataEvent e)
    {
        switch (e.getCommand()) {
        // AudioContext broadcasts operation 4 when the floor is released. The backlog is left to
        // drain, and audioStatus cancels the timer once it is empty.
        case 2:
        case 4: {
            talking = false;
            return;
        }

        // Operation 3 announces a floor holder. The timer is created once and reused, and each
        // tick computes and sends the current status.
        case 3: {
            if (audioPlayingWatchdog == null) {
                audioPlayingWatchdog = new LightweightTimer(new Runnable()
                {
                    public  void run()
                    {
                        fireStatus(audioStatus());
                    }
                });
            }

            startAudioPlayingWatchdog();
            return;
        }

        case 7:
            break;

        default:
            // Commands from 64 upward carry voice samples
            if (e.getCommand() >= 64) {
                // The first packet after a stop restarts the timer, which zeroes the backlog
                // before this packet is counted.
                if (!talking)
                    startAudioPlayingWatchdog();
                backlog += MIKE_SAMPLES_MILLISECONDS;
            }
        }
    }

    public void channelStateChanged(ChannelEvent e)
    {
        switch (e.getState()) {
        // State 2 stops tracking at once, while a floor release lets the backlog drain first.
        case 2: {
            talking = false;
            cancelAudioPlayingWatchdog();
            return;
        }

        default:
            ;
        }
    }

    protected void fireStatus(byte status)
    {
        if (audioChannel == null || !audioChannel.isUp()) {
            return;
        }

        ChannelDataEvent cde = null;
        // A changed status is sent as command 5 to address 0, carrying a count of 1, this client's
        // address and the status byte. An unchanged status sends an empty command 6 instead.
        if (status != oldStatus) {
            try {
                cde = ChannelDataEvent.getInstance(this, (short)0,
                    (byte)5);
                DataOutputStream ostr = cde.write();
                ostr.writeShort(1);
                ostr.writeShort(clients.getMyAddress());
                ostr.writeByte(status);
                ostr.close();
                // Set only after the payload is fully written, so a failed write makes the next
                // tick try the full report again.
                oldStatus = status;
            } catch (Exception e) {
                //do nothing
            }
        } else {
            cde = ChannelDataEvent.getInstance(this, (short)0,
                (byte)6);
        }

        if (cde != null)
            fireChannelData(cde);
    }

    /**
     * Causes the channel data event to be fired to the underlying channel, if
     * there is one.
     *
     * @param e The event to send.
     */
    public void fireChannelData(ChannelDataEvent e)
    {
        if (audioChannel != null) {
            // An IllegalStateException is expected and is logged only when event debugging is on;
            // other failures are always logged.
            try {
                audioChannel.onChannelData(e);
            } catch (IllegalStateException ex) {
                // Normal
                if (GroupwareDebug.EVENTS.show())
                    Debug.exception(this, "fireChannelData", ex, false);
            } catch (Exception ex) {
                Debug.exception(this, "fireChanelData", ex, true);
            }
        } else if (GroupwareDebug.EVENTS.show())
            Debug.message(this, "fireChannelData", "No ChannelData listener.");
    }

    private void cancelAudioPlayingWatchdog()
    {
        if (audioPlayingWatchdog != null)
            audioPlayingWatchdog.cancel();
    }

    private void startAudioPlayingWatchdog()
    {
        if (audioPlayingWatchdog != null) {
            // Acts only when the timer is not already scheduled, so repeated floor or voice
            // commands do not reset a running count.
            if (!audioPlayingWatchdog.isScheduled()) {
                audioPlayingWatchdog.scheduleEvery(yellowBacklogLimit);
                backlog = 0;
                oldStatus = (byte)-1;
                talking = true;
            }
        }
    }

    private void restartAudioPlayingWatchdog()
    {
        // Only a running timer is restarted, so new limits take effect without starting tracking.
        // The restart also zeroes the backlog and forces a full status report.
        if (audioPlayingWatchdog != null && audioPlayingWatchdog.isScheduled()) {
            cancelAudioPlayingWatchdog();
            startAudioPlayingWatchdog();
        }
    }

    public void propertyChange(PropertyChangeEvent event)
    {
        clients.getPropertyOwner(event.getSource());
        String pName = event.getPropertyName();
        if (GroupwareDebug.EVENTS.show())
            Debug.message(this, "propertyChange", event.toString() + ": "
                + event.getPropertyName() + "(" + event.getOldValue() + "->"
                + event.getNewValue() + ")");

        if (pName.equals("audioWatchdogDelay")) {
            // Read from the client list's property store with a default of 5000, not from the
            // event's new value.
            watchdogPeriod = ((AbstractPropertyStore)clients).getProperty(
                "audioWatchdogDelay", 5000);
        } else if (pName.equals("audioYellowDelay")
            && event.getNewValue() instanceof Integer) {
            // For example, a yellow value of 200 is raised to 500, and yellow 9000 with red 8000
            // raises red to 9500.
            yellowBacklogLimit = ((Integer)event.getNewValue()).longValue();
            if (yellowBacklogLimit < 500)
                yellowBacklogLimit = 500;

            if (redBacklogLimit <= yellowBacklogLimit)
                redBacklogLimit = yellowBacklogLimit + 500;

            restartAudioPlayingWatchdog();
        } else if (pName.equals("audioRedDelay")
            && event.getNewValue() instanceof Integer) {
            redBacklogLimit = ((Integer)event.getNewValue()).longValue();
            if (redBacklogLimit <= yellowBacklogLimit)
                redBacklogLimit = yellowBacklogLimit + 500;

            restartAudioPlayingWatchdog();
        }
        return;
    }

    final byte audioStatus()
    {
        byte result = 0;
        float rate = 100.0F;
        long highlimit = yellowBacklogLimit;
        long span = highlimit;

        // Nothing is queued, so the status is 0, and the timer stops unless a talker is still
        // active.
        if (backlog <= 0) {
            backlog = 0;
            if (!talking) {
                cancelAudioPlayingWatchdog();
            }
        } else {
            // Excess over one period's drain. Above 1000 ms the drain rate rises in steps of up to
            // 8% to catch up.
            long milliseconds = backlog - span;

            if (milliseconds > 1000) {
                if (milliseconds > 3000)
                    rate = 108.0F;
                else if (milliseconds > 2500)
                    rate = 106.0F;
                else if (milliseconds > 2000)
                    rate = 104.0F;
                else if (milliseconds > 1500)
                    rate = 102.0F;
                else
                    rate = 101.0F;

                if (AudioDebug.GENERAL.show())
                    Debug.message(this, "audioStatus", backlog
                        + " ms speaker backlog: trimming " + (rate - 100.0F)
                        + "% of samples");
            }

            // Status is 1 while the excess is at most the yellow limit, 2 above it, and 4 above
            // the red limit. With yellow 3000 and red 8000, a backlog of 15000 gives an excess of
            // 12000 and status 4.
            result = 1;
            if (milliseconds > highlimit) {
                result = 2;
                if (milliseconds > redBacklogLimit)
                    result = 4;
            }
        }

        // Drains one period scaled by rate, even when the backlog was empty. For example, backlog
        // 5600 with yellow 3000 gives excess 2600, rate 106, status 1 and a drain of 3180, leaving
        // 2420.
        int consumed = (int)(span * rate / (float)100);
        backlog -= consumed;
        return result;
    }
}
