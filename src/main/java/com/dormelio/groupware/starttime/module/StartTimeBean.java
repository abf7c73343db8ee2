/*
 * Shows in a label how long a session has run, or how long until it begins, and serves the same
 * time through SessionTimeAPI. Channel data sets startTime relative to the client's
 * connected-millis clock, stores a base value and marks the bean online. The first such message
 * starts a five-second timer whose Swing-context action redraws the label. When the channel
 * reports state 2, the timer is cancelled, the label is cleared and both times are zeroed. The
 * volatile fields are shared between the channel callbacks and the timer runs.
 */
package com.dormelio.groupware.starttime.module;

import com.dormelio.groupware.imps.SessionTimeAPI;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.starttime.StartTimeProtocol;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;

import java.awt.BorderLayout;
import java.io.DataInputStream;

import javax.swing.JLabel;

public class StartTimeBean extends ApplicationBean
        implements ChannelListener, ChannelDataListener, SessionTimeAPI
{
    private I18n i18n = I18n.create(this);

    /**
     * Connected-millis value at which the session starts. A value ahead of the current connected
     * time makes the label count down.
     */
    private volatile long startTime = 0L;

    private volatile long startTimeBase = 0L;

    private volatile boolean online = false;

    /**
     * Set on every channel state change, so the next run redraws even when the hour and minute are
     * unchanged.
     */
    private volatile boolean forceUpdate = false;

    private volatile LightweightTimer timer = null;

    private Runnable action = null;

    JLabel label = new JLabel();

    BorderLayout layout = new BorderLayout();

    public StartTimeBean()
    {
        try
        {
            jbInit();
        } catch (Exception e)
        {
            LogSupport.exception(this, "StartTimeBean", e, true);
        }

        // Refreshes the label only when the shown hour or minute changes, or an update is forced.
        action = new Runnable()
        {
            // Starting at -1 makes the first run always draw the label.
            long prev_h = -1L;

            long prev_m = -1L;

            public void run()
            {
                // Negative before the start. For example, delta -5,400,000 gives m 90, then h 1
                // and m 30, shown with the begins-in text. Division truncates toward zero before
                // abs, so -59,999 counts as 0 minutes.
                long delta = getClient().getConnectedMillis() - startTime;
                long m = Math.abs(delta / (1000 * 60));
                long h = m / 60;
                m = m - h * 60;
                if (forceUpdate || h != prev_h || m != prev_m)
                {
                    forceUpdate = false;
	                String key;
	                if (delta<0)
	                    key = "StartTimeBean.beginsIn";
	                else
	                    key = "StartTimeBean.inSessionFor";
                    label.setText(i18n.getStringLegacy(key, new Object[]{showTime(h,m)}));
                    invalidate();
                    repaint();
                    prev_h = h;
                    prev_m = m;
                }
            }
        };

        timer = new LightweightTimer(LightweightTimer.CONTEXT_SWING, action);
    }

    public void setClient(Client theClient)
    {
        setClient(theClient, new StartTimeProtocol(), this, this, null);
    }

    public void channelStateChanged(ChannelEvent event)
    {
        // State 2 takes the bean offline. The label is cleared through invokeLater so the change
        // runs on the Swing event thread.
        if (event.getState() == 2)
        {
            online = false;
            if (timer != null)
            {
                timer.cancel();
            }
            SwingRunnerSupport.invokeLater(new Runnable()
            {
                public void run()
                {
                    label.setText("");
                    invalidate();
                    repaint();
                }
            });
            startTime = 0L;
            startTimeBase = 0L;
        }

        forceUpdate = true;
    }

    public void onChannelData(ChannelDataEvent event)
    {
        DataInputStream str = null;
        try
        {
            str = event.read();
            // Stored relative to the local connected-time clock.
            startTime = client.getConnectedMillis() + str.readLong();
            // Read order matches StartTimeProtocol.messageToString: offset first, then base.
            startTimeBase = str.readLong();
            online = true;
        } catch (Exception ex)
        {
            LogSupport.exception(this, "onChannelData", ex, false);
            // If only the first read succeeded, startTime is already updated but online is not.
            // The timer is not started, and the finally block still closes the stream.
            return;
        } finally
        {
            if (str != null)
            {
                try
                {
                    str.close();
                } catch (Throwable t)
                {
                }
            }
        }

        // Only a message arriving while the timer is unscheduled starts it. Later messages just
        // update the fields, which the next run picks up. invokeLater draws at once instead of
        // waiting five seconds.
        if (!timer.isScheduled())
        {
            timer.scheduleEvery(5000L);
            SwingRunnerSupport.invokeLater(action);
        }
    }

    /**
     * Chooses a message key so singular and plural wording stay separate: more than one hour,
     * exactly one hour, several minutes, one minute, or under a minute. For example, h 2 and m 1
     * use the hours-and-one-minute key, passing only the hour count.
     */
    private String showTime(long h, long m)
    {
        Integer hrs = new Integer((int) h);
        Integer min = new Integer((int) m);
        String time;
        if (h > 1)
        {
            switch ((int) m)
            {
                case 0:
                    time = i18n.getString(StringsProperties.STARTTIMEBEAN_HOURS, new Object[]{hrs});
                    break;

                case 1:
                    time = i18n.getString(StringsProperties.STARTTIMEBEAN_HOURSMINUTE, new Object[]{hrs});
                    break;

                default:
                    time = i18n.getString(StringsProperties.STARTTIMEBEAN_HOURSMINUTES, new Object[]{hrs, min});
                    break;
            }
        } else if (h>0)
        {
            switch ((int) m)
            {
                case 0:
                    time = i18n.getString(StringsProperties.STARTTIMEBEAN_HOUR);
                    break;

                case 1:
                    time = i18n.getString(StringsProperties.STARTTIMEBEAN_HOURMINUTE);
                    break;

                default:
                    time = i18n.getString(StringsProperties.STARTTIMEBEAN_HOURMINUTES, new Object[]{min});
                    break;
            }
        } else if (m>1)
        {
            time = i18n.getString(StringsProperties.STARTTIMEBEAN_MINUTES, new Object[]{min});
        } else
        if (m>0)
        {
            time = i18n.getString(StringsProperties.STARTTIMEBEAN_MINUTE);
        }
        else
        {
            time = i18n.getString(StringsProperties.STARTTIMEBEAN_SUBMINUTE);
        }
        return time;
    }

    /**
     * Unlike a state-2 channel change, this leaves the timer and the label text as they are.
     */
    void reset()
    {
        startTimeBase = 0L;
        startTime = 0L;
        online = false;
    }

    /**
     * While offline, returns Long.MIN_VALUE so callers can tell no time is known. When online,
     * returns elapsed milliseconds, which are negative before the start.
     */
    public long getSessionTime()
    {
        if (online)
        {
            return client.getConnectedMillis() - startTime;
        }
        return Long.MIN_VALUE;
    }

    public long getSessionTimeBase()
    {
        if (online)
        {
            return startTimeBase;
        }
        return Long.MIN_VALUE;
    }

    public boolean isSessionTimeValid()
    {
        return online;
    }

    public String getProvider()
    {
        return i18n.getString(StringsProperties.STARTTIMEBEAN_SESSIONTIMEAPI_PROVIDERSTARTTIMEMODULE);
    }

    public byte getTier()
    {
        return IMPS_TIER_FULL;
    }

    /**
     * Lays out the empty label in the centre. It is called from the constructor, which logs a
     * failure and carries on.
     */
    private void jbInit() throws Exception
    {
        label.setText("");
        this.setLayout(layout);
        this.add(label, BorderLayout.CENTER);
    }
}
