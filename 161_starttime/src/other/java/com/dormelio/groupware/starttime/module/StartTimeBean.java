/*
 * Shows a countdown to, and then the elapsed time since, a session start that the server sends as
 * an offset from the client's connect time. onChannelData stores the absolute start in startTime
 * and, on the first message, starts a five-second Swing timer whose action recomputes hours and
 * minutes and rewrites the label only when they change. showTime turns an hour/minute pair into a
 * localized phrase. channelStateChanged stops and drops the timer and blanks the label when the
 * channel reaches state 2, so a later message starts a fresh timer.
 */
package com.dormelio.groupware.starttime.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.starttime.StartTimeProtocol;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.DataInputStream;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * Simple class that displays "Class begins in X hours, Y minutes", when that is
 * case. When the class has begun, it flips to "in session for" laps time.
 *
 */
public class StartTimeBean extends ApplicationBean implements ChannelListener, ChannelDataListener
{
    String desc = "Class";
    I18n i18n = new I18n(this);

    /**
     * Absolute start in the same clock as getConnectedMillis(); written by onChannelData and read
     * on every timer tick.
     */
    volatile long startTime = 0;

    private volatile Timer timer = null;
    private AbstractAction action = null;

    JLabel label = new JLabel();
    BorderLayout layout = new BorderLayout();

    /**
     * Constructor
     */
    public StartTimeBean()
    {
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            Debug.exception(this, "StartTimeBean", e, true);
        }
    }

    /**
     * @see com.dormelio.groupware.ApplicationBean#setClient(com.dormelio.jinx.Client)
     */

    public void setClient(Client theClient)
    {
        // Registers this bean as both channel listener and data listener with a new
        // StartTimeProtocol, so messages on the startTime channel reach onChannelData.
        setClient(theClient, new StartTimeProtocol(), this, this, null );
    }

    /**
     * Implements ChannelListener to stop the timer and clear the label when
     * the channel enters state 2.
     *
     * @see com.dormelio.jinx.ChannelListener#channelStateChanged(com.dormelio.jinx.ChannelEvent)
     */

    public void channelStateChanged(ChannelEvent evt)
    {
        if (evt.getState() == 2)
        {
            if (timer != null)
            {
                timer.stop();
                timer = null;
            }

            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    label.setText("");
                }
            });
        }
    }

    /**
     * Take incoming server notification of the class start time, and create a
     * timer to update the bean periodically.
     *
     * @see com.dormelio.jinx.ChannelDataListener#onChannelData(com.dormelio.jinx.ChannelDataEvent)
     */

    public void onChannelData(ChannelDataEvent e)
    {
        try
        {
            DataInputStream msgIn = e.read();
            long delta = msgIn.readLong();
            // Example: connected millis 1,000,000 plus delta 300,000 gives startTime 1,300,000,
            // five minutes ahead.
            startTime = client.getConnectedMillis() + delta;
            msgIn.close();
        }
        catch(Exception ex)
        {
            Debug.exception(this, "onChannelData", ex, false);
            // On a read failure, startTime and any running timer are left as they were.
            return;
        }

        // A repeated message only moves startTime; the existing timer reads the new value on its
        // next tick.
        if (timer == null)
        {
            // set up the timer and the action listener it calls every five
            // seconds:

            action = new AbstractAction()
            {
                // -1 never equals a computed h or m, so the first tick always sets the label.
                long prev_h = -1, prev_m = -1;
                boolean prev_pending = false;

                public void actionPerformed(ActionEvent e)
                {
                    long delta = getClient().getConnectedMillis() - startTime;
                    // Example: delta -5,400,000 (90 minutes to go) gives m 90, h 1, pending true,
                    // then m becomes 30. Division truncates toward zero, so -59,000 gives m 0
                    // while still pending.
                    long m     = Math.abs(delta / 60000);
                    long h     = m / 60;
                    boolean pending = delta < 0;

                    m %= 60;

                    // only fiddle with the Swing thread if
                    // we have to change the display
                    if ((h != prev_h) || (m != prev_m) || (pending != prev_pending))
                    {
                        if (pending)
                            label.setText(i18n.getString("StartTimeBean.beginsIn", desc, showTime(h, m)));
                        else
                            label.setText(i18n.getString("StartTimeBean.inSessionFor", desc, showTime(h, m)));

                        prev_h = h;
                        prev_m = m;
                        prev_pending = pending;
                    }
                }
            };

            // A Swing Timer fires on the event dispatch thread, so the action sets the label
            // directly; its first tick comes after 5000 ms, so the label stays blank until then.
            timer = new Timer(5000, action);
            timer.start();
        }
    }

    final String showTime(long h, long m)
    {
        final Integer hrs = new Integer((int)h), min = new Integer((int)m);
        String time;

        // Example: h 3, m 1 selects hoursMinute with only hrs; h 1, m 30 falls to the next branch
        // and selects hourMinutes with min 30. A zero or one minute count selects a key without
        // the minute argument.
        if (h > 1)
        {
            switch((int)m)
            {
                case 0:
                    time = i18n.getString("StartTimeBean.hours", hrs);
                    break;

                case 1:
                    time = i18n.getString("StartTimeBean.hoursMinute", hrs);
                    break;

                default:
                    time = i18n.getString("StartTimeBean.hoursMinutes", hrs, min);
            }
        }
        else if (h > 0)
        {
            switch((int)m)
            {
                case 0:
                    time = i18n.getString("StartTimeBean.hour");
                    break;

                case 1:
                    time = i18n.getString("StartTimeBean.hourMinute");
                    break;

                default:
                    time = i18n.getString("StartTimeBean.hourMinutes", min);
            }
        }
        else if (m > 1)
        {
            time = i18n.getString("StartTimeBean.minutes", min);
        }
        else if (m > 0)
        {
            time = i18n.getString("StartTimeBean.minute");
        }
        else
            time = i18n.getString("StartTimeBean.subMinute");

        return time;
    }

    private void jbInit() throws Exception
    {
        label.setText("");
        this.setLayout(layout);
        // The label is the bean's only child and fills its centre region.
        this.add(label, BorderLayout.CENTER);
    }
}
