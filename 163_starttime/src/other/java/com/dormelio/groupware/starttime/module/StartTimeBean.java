/*
 * Shows in a label how long until a session begins, or how long it has been running. Each
 * start-time message on the channel carries a millisecond offset that is added to the connection's
 * connected-millis to set startTime. The first message also starts a five-second Swing timer whose
 * action measures the gap to startTime and rewrites the label. A channel state of 2 stops that
 * timer and clears the status. startTime is written in onChannelData and read by the timer action,
 * which is why it is volatile.
 */
package com.dormelio.groupware.starttime.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.starttime.StartTimeProtocol;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.Connection;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.DataInputStream;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.Timer;

public class StartTimeBean
    extends ApplicationBean
    implements ChannelListener, ChannelDataListener
{
    /**
     * Passed as the first argument to both label messages.
     */
    String desc = "Class"; //NOI18N    
    I18n i18n = new I18n(this);

    // The time the session started.
    volatile long startTime = 0L;
    /**
     * Non-null only while the refresh timer runs; a later data message creates a new one once this
     * is reset.
     */
    private volatile Timer timer = null;
    private AbstractAction action = null;
    JLabel label = new JLabel();
    BorderLayout layout = new BorderLayout();

    /**
     * Create an instance of this bean.  Note that this bean is {@link
     * ApplicationBean} based; its lifecycle is externally managed by the
     * {@link StartTimeModule}.
     */
    public StartTimeBean()
    {
        try{
            jbInit();
        }catch(Exception e){
            Debug.exception(this, "StartTimeBean", e, true); //NOI18N
        }
    }

    public void setClient(Client theClient)
    {
        // Registers a StartTimeProtocol, which defines the start-time channel, with this bean as
        // both the channel listener and the data listener.
        super.setClient(theClient, new StartTimeProtocol(), this, this, null);
    }

    /**
     * Invoked when the state of an application-level channel has changed.
     *
     * @param event
     *            the <CODE>ChannelEvent<CODE> describing the cause of the
     * state change.
     */
    public void channelStateChanged(final ChannelEvent event)
    {
        // Clearing the field as well as stopping the timer lets the next data message start a
        // fresh one.
        if(event.getState() == 2){
            // stop the timer
            if(timer != null){
                timer.stop();
                timer = null;
            }

            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    setStatus("");
                }
            });
        }
    }

    public void onChannelData(ChannelDataEvent event)
    {
        try{
            DataInputStream stream = event.read();
            // The body is one long offset in milliseconds; with connected-millis at 10000 and an
            // offset of 5000, startTime becomes 15000.
            long delta = stream.readLong();
            startTime = ((Connection)client).getConnectedMillis() + delta;

            stream.close();
        }catch(Exception ex){
            Debug.exception(this, "onChannelData", ex, false);
            // On a read failure the label and timer are left as they were.
            return;
        }

        // Later messages only move startTime, and the running timer picks up the new value on its
        // next tick.
        if(timer == null){
            action = new AbstractAction()
            {
                // Both start at -1 so the first tick always writes the label.
                long prevHours = -1;
                long prevMinutes = -1;

                public void actionPerformed(ActionEvent e)
                {
                    long delta =
                               ((Connection)getClient()).getConnectedMillis() - startTime;
                    // abs is applied after truncating division, so -3900000 ms gives 65 minutes,
                    // then 1 hour and 5 minutes; the sign stays in delta and selects beginsIn, so
                    // even -30000 ms reads as beginning in under a minute.
                    long minutes = Math.abs(delta / (1000 * 60));
                    long hours = minutes / 60;
                    minutes -= (hours * 60);

                    // The label is rewritten only when the shown hour or minute changes.
                    if((hours == prevHours) && (minutes == prevMinutes)){
                        return;
                    }

                    if(delta < 0){
                        label.setText(i18n.getString("StartTimeBean.beginsIn",
                                                     desc,
                                                     showTime(hours, minutes)));
                    }else{
                        label.setText(i18n.getString(
                                "StartTimeBean.inSessionFor",
                                desc,
                                showTime(hours, minutes)));
                    }

                    prevHours = hours;
                    prevMinutes = minutes;
                }
            };

            // Ticks every 5000 ms, so the label can lag a minute change by up to five seconds.
            timer = new Timer(5000, action);
            timer.start();
        }
    }

    /**
     * Formats a duration given in hours and minutes as localized text.
     */
    final String showTime(long hours, long minutes)
    {
        String time;

        Object[] arg =
        {
            new Integer((int)hours), new Integer((int)minutes)
        };

        // handle > 1 hour
        if(hours > 1){
            // Minutes are 0 to 59 here; for example, 2 hours and 0 minutes uses the hours key with
            // only the hour count.
            switch((int)minutes){
                case 0:
                    time = i18n.getString("StartTimeBean.hours", arg[0]);
                    break;
                case 1:
                    time =
                         i18n.getString("StartTimeBean.hoursMinute", arg[0]);
                    break;
                default:
                    time =
                         i18n.getString("StartTimeBean.hoursMinutes", arg[0], arg[1]);
                    break;
            }
        }else if(hours > 0){
            // handle 1 hour
            switch((int)minutes){
                case 0:
                    // With exactly one hour, these keys take no hour argument.
                    time = i18n.getString("StartTimeBean.hour");
                    break;
                case 1:
                    time = i18n.getString("StartTimeBean.hourMinute");
                    break;
                default:
                    time = i18n.getString("StartTimeBean.hourMinutes",
                                          arg[1]);
                    break;
            }
        }else if(minutes > 1){
            // hours are at 0 and minutes > 1
            time = i18n.getString("StartTimeBean.minutes", arg[1]);
        }else if(minutes > 0){
            // hours are at 0 and exactly 1 minute
            time = i18n.getString("StartTimeBean.minute");
        }else{
            // 0 minutes
            time = i18n.getString("StartTimeBean.subMinute");
        }

        return time;
    }

    private void jbInit() throws Exception
    {
        label.setText("");
        this.setLayout(layout);
        this.add(label, BorderLayout.CENTER);
    }
}
