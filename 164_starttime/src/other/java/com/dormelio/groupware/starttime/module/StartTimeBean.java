package com.dormelio.groupware.starttime.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.imps.SessionTimeAPI;
import com.dormelio.groupware.starttime.StartTimeProtocol;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;

import java.awt.BorderLayout;
import java.io.DataInputStream;

import javax.swing.JLabel;

/**
 * A JBean that displays how long until the session begins, or how long the
 * session has been running, based on the start time received from the server.
 * <p/>
 * A periodic timer keeps the displayed time current.
 * <p/>
 * Translation Note: the strings depend on whether the session has begun and
 * on the number of minutes and hours.
 */
public class StartTimeBean extends ApplicationBean implements ChannelListener,
        ChannelDataListener, SessionTimeAPI {

    /**
     * The internationalization helper
     */
    private I18n i18n = new I18n(this);

    /**
     * The time, in milliseconds, at which the session was initiated.
     */
    private volatile long startTime = 0L;
    /**
     * Indicates if the session is currently online
     */
    private volatile boolean online = false;

    /**
     * Set to true on a channel event to force the message on screen to be
     * updated.
     */
    private volatile boolean forceUpdate = false;

    /**
     * The timer that periodically refreshes the message.
     */
    private volatile LightweightTimer timer = null;

    /**
     * The action run by the timer to update the time.
     */
    private Runnable action = null;

    JLabel label = new JLabel();
    BorderLayout layout = new BorderLayout();

    /**
     * Construct the bean.
     */
    public StartTimeBean() {
        try {
            jbInit();
        } catch (Exception ex) {
            Debug.exception(this, "StartTimeBean", ex, true);
        }

        action = new Runnable() {
            // Starting at -1 makes the first run always set the label, because h and m are never
            // negative.
            long prev_h = -1L;
            long prev_m = -1L;

            public void run() {
                // Negative before the session starts and positive after it. For example, connected
                // 1,000,000 with start 1,300,000 gives -300,000, which is 5 minutes until the
                // start.
                long delta = getClient().getConnectedMillis() -
                    startTime;
                // Dividing before taking abs truncates toward zero, so -59,999 ms gives 0 minutes
                // but still uses beginsIn. For example, 7,500,000 ms is 125 minutes, which gives
                // h=2 and m=5.
                long m = Math.abs (delta / (60L * 1000L));
                long h = m / 60L;
                m -= (h * 60L);

                // Only refresh the label when the displayed value changes
                if (forceUpdate || (h != prev_h) || (m != prev_m)) {
                    // A channel event sets this flag, so the label is redrawn even when h and m
                    // are unchanged, such as after it was cleared.
                    forceUpdate = false;

                    String key = (delta < 0L) ? "StartTimeBean.beginsIn" :
                        "StartTimeBean.inSessionFor";

                    label.setText(i18n.getString (key, showTime (h, m)));

                    invalidate();
                    repaint();

                    prev_h = h;
                    prev_m = m;
                }
            }
        };

        // The timer is created only once. onChannelData schedules it and channelStateChanged
        // cancels it.
        this.timer = new LightweightTimer ((byte) 2, this.action);
    }

    /**
     * Generate the client protocol, channel and callback objects.
     *
     * @param theClient The client that will be used to communicate with the
     * reliable server.
     */
    public void setClient(Client theClient) {
        setClient(theClient, new StartTimeProtocol(), this, this, null);
    }

    /**
     * Listen for the channel going offline so that the timer can be stopped
     * and the label cleared.
     *
     * @param event Contains information about the event
     */
    public void channelStateChanged(ChannelEvent event) {
        // Only this state stops the timer and clears the label. Other states just force the next
        // refresh.
        if (event.getState() == 2) {
            this.online = false;

            // De-schedule the timer
            if (this.timer != null) {
                this.timer.cancel();
            }
            // The label is cleared through swingInvokeLater, so the Swing component is changed on
            // the event queue.
            Debug.swingInvokeLater (new Runnable() {
                public void run() {
                    label.setText ("");
                    invalidate();
                    repaint();
                }
            });
        }

        this.forceUpdate = true;
    }

    /**
     * Data has been received from the reliable server set the private start time
     * variable.
     *
     * @param event the ChannelDataEvent associated with this data
     */
    public void onChannelData(ChannelDataEvent event) {
        DataInputStream stream = null;

        try {
            stream = event.read();

            this.startTime = stream.readLong();
            this.online = true;
        } catch (Exception ex) {
            Debug.exception (this, "onChannelData", ex, false);

            // A failed read returns before scheduling, and startTime and online keep their
            // previous values.
            return;
        } finally {

            if (stream != null) {

                try {
                    // A failure on close is ignored because the long has already been read.
                    stream.close();
                } catch (Throwable exc) {
                }
            }
        }

        // Schedule the action to be run
        if (!this.timer.isScheduled()) {
            // The timer is scheduled only once. Later messages only replace startTime, and the
            // running timer picks that up. The action is queued right away, so the label appears
            // without waiting for the timer.
            this.timer.scheduleEvery (5000L);
            Debug.swingInvokeLater (this.action);
        }
    }

    /**
     * Generate the string for a duration in hours and minutes.
     *
     * @param h Hours
     * @param m Minutes
     *
     * @return The formatted duration.
     */
    private String showTime(long h, long m) {

        // The casts to int assume that h and m stay within int range.
        Integer hrs = new Integer((int) h);
        Integer min = new Integer((int) m);

        String time;

        // Separate keys cover plural hours, one hour, and no hours, with their own forms for 0
        // minutes, 1 minute and more than 1 minute. Less than a minute uses subMinute.
        if (h > 1) {

            switch ((int) m) {
                case 0:
                    time = i18n.getString("StartTimeBean.hours", hrs);

                    break;
                case 1:
                    time = i18n.getString("StartTimeBean.hoursMinute", hrs);

                    break;
                default:
                    time = i18n.getString("StartTimeBean.hoursMinutes", hrs,
                            min);
            }
        } else {

            if (h > 0) {

                switch ((int) m) {
                    case 0:
                        time = i18n.getString("StartTimeBean.hour");

                        break;
                    case 1:
                        time = i18n.getString("StartTimeBean.hourMinute");

                        break;
                    default:
                        time = i18n.getString("StartTimeBean.hourMinutes",
                                min);
                }
            } else {

                if (m > 1) {
                    time = i18n.getString("StartTimeBean.minutes", min);
                } else {
                    if (m > 0) {
                        time = i18n.getString("StartTimeBean.minute");
                    } else {
                        time = i18n.getString("StartTimeBean.subMinute");
                    }
                }
            }
        }

        return time;
    }

    // API impl

    /**
     * {@inheritDoc}
     */
    public long getSessionTime() {
        if (this.online) {
            // This is negative before the session has begun.
            return client.getConnectedMillis() - this.startTime;
        }

        // Long.MIN_VALUE means no start time is known. online becomes true only after a start time
        // has been read.
        return Long.MIN_VALUE;
    }

    /**
     * {@inheritDoc}
	 */
	public String getProvider() {
        return i18n.getString ("StartTimeBean.SessionTimeAPI.ProviderStartTimeModule");
	}

    public byte getTier() {
        return 32;
    }

    /**
     * Install the graphical elements.
     *
     * @throws Exception if components can not be added to panel.
     */
    private void jbInit() throws Exception {
        this.label.setText("");
        setLayout(this.layout);
        add(this.label, BorderLayout.CENTER);
    }
}
