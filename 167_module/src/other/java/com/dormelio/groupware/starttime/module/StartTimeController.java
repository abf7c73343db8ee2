/*
 * Shows how long until a session starts, or how long it has been running, and answers session-time
 * queries while the local user is in the room. attach() must run first: it registers a participant
 * listener, initialises the view, builds the display action and creates the timer. When the local
 * user joins, the listener sets the online flag, starts the timer every five seconds and posts one
 * forced refresh to the Swing thread. On removal it clears the flag, cancels the timer and shows a
 * dash placeholder. While offline, the getters return Long.MIN_VALUE.
 */
package com.dormelio.groupware.starttime.module;

import com.dormelio.framework.session.CRSession;
import com.dormelio.framework.session.listener.CRParticipantAdapter;
import com.dormelio.framework.session.listener.CRParticipantListener;
import com.dormelio.framework.session.listener.event.CRParticipantEvent;
import com.dormelio.groupware.imps.SessionTimeAPI;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;

public class StartTimeController implements SessionTimeAPI {

    /**
     * the string resource bundle
     */
    private I18n i18n = I18n.create(this);

    /**
     * The provider of the client
     */
    private ClientProvider clientProvider;

    /**
     * The session
     */
    private CRSession session;

    /**
     * the online state
     */
    private volatile boolean online = false;

    /**
     * flag to force an update
     */
    private volatile boolean forceUpdate = false;

    /**
     * The lightweight timer
     */
    private volatile LightweightTimer timer = null;

    /**
     * The action to be executed by the timer
     */
    private Runnable action = null;

    /**
     * The GUI to display the information
     */
    private StartTimeView startTimeView;

    /**
     * Injects the clientprovider
     *
     * @param cp the clientprovider
     */
    @Inject
    protected void initClientProvider(ClientProvider cp){
        clientProvider = cp;
    }

    /**
     * Injects the CRSession.
     *
     * @param session the session
     */
    @Inject
    protected void initSession(final CRSession session) {
        this.session = session;
    }

    /**
     * Injects the start time view.
     *
     * @param view the view
     */
    @Inject
    protected void initStartTimeView(StartTimeView view){
        startTimeView = view;
    }

    /**
     * Returns the client from the client provider.
     *
     * @return the client
     */
    private Client getClient() {
        return clientProvider.get();
    }

    /**
     * Attaches the coordinator.
     */
    void attach() {
        // A non-null action means attach already ran, so a repeated call returns before a second
        // listener or timer can be created.
        if (action != null) {
            // Already attached
            return;
        }

        if (session != null) {
            session.addParticipantListener(createParticipantListener());
        }

        // Init the view components
        try {
            // A failing view init is only logged, so the action and timer are still created.
            startTimeView.init();
        }
        catch (Exception e) {
            LogSupport.exception(this, "StartTimeController", e, true);
        }

        // Create the action for the time
        this.action = new Runnable() {
            // The values start at -1, which never matches a real hour or minute, so the first run
            // always pushes text.
            private long prev_h = -1;
            private long prev_m = -1;

            @Override
            public void run() {
                Client client = getClient();
                // The difference is negative before the session starts, which is what selects the
                // "begins in" wording below.
                long delta = client.getSessionTime() - client.getSessionTimeBase();
                // Division truncates toward zero before abs, e.g. delta -5,430,000 ms gives -90,
                // then 90 minutes, so h=1 and m=30; -59,999 ms gives 0, the sub-minute case.
                long m = Math.abs(delta / 60000);
                long h = m / 60;
                m = m - (h * 60);

                // The timer fires every five seconds, but text is pushed only when the shown hour
                // or minute changes, or when a refresh was forced.
                if (forceUpdate || h != prev_h || m != prev_m) {
                    forceUpdate = false;
                    String key;
                    if (delta < 0) {
                        key = "StartTimeBean.beginsIn";
                    }
                    else {
                        key = "StartTimeBean.inSessionFor";
                    }
                    String value = i18n.getStringLegacy(key, new Object[]{showTime(h, m)});
                    startTimeView.update(value);
                    prev_h = h;
                    prev_m = m;
                }
            }
        };

        // State update timer creation
        timer = new LightweightTimer((byte) 2,
                this.action);
    }

    /**
     * Creates the participant listener.
     *
     * @return the participant listener
     */
    private CRParticipantListener createParticipantListener() {
        return new CRParticipantAdapter() {

            @Override
            public void onMeRemoved(CRParticipantEvent event) {
                // Clearing the flag makes getSessionTime and getSessionTimeBase return
                // Long.MIN_VALUE and isSessionTimeValid return false.
                online = false;
                // attach registers this listener before it assigns the timer, so the timer can
                // still be null here.
                if (timer != null) {
                    timer.cancel();
                }

                // The view change is posted to the Swing event thread, and the elapsed value is
                // replaced with a dash.
                SwingRunnerSupport.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        startTimeView.update(
                                i18n.getString(StringsProperties.STARTTIMEBEAN_INSESSIONFOR, new Object[]{"—"}));
                    }
                });
            }

            @Override
            public void onParticipantJoinedRoom(CRParticipantEvent event) {
                // Only the local user's own join starts the display; joins by other participants
                // are ignored.
                if (event.getParticipant().isMe()) {
                    // register timer
                    online = true;
                    // The isScheduled check keeps repeated joins from scheduling the timer again.
                    if (!timer.isScheduled()) {
                        timer.scheduleEvery(5 * 1000);
                        // Forcing makes the next run repaint even if the hour and minute equal
                        // those shown before a removal.
                        forceUpdate = true;
                        // Runs the action once now on the Swing thread, so the text appears
                        // without waiting for the first five-second tick.
                        SwingRunnerSupport.invokeLater(action);
                    }
                }
            }

        };

    }

    /**
     * Creates a string with the time information.
     *
     * @param h the hour
     * @param m the minutes
     * @return the time string
     */
    private String showTime(long h, long m) {
        Integer hrs = new Integer((int) h);
        Integer min = new Integer((int) m);
        String time;

        // Picks a plural, singular or sub-minute resource for each part; e.g. h=2, m=1 uses
        // HOURSMINUTE with only the hour count, and h=1, m=1 uses HOURMINUTE with no arguments.
        if (h > 1) {
            switch ((int) m) {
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
        }
        else if (h > 0) {
            switch ((int) m) {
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
        }
        else if (m > 1) {
            // At this point h is 0, so only the minutes are shown, e.g. m=45 uses MINUTES with 45.
            time = i18n.getString(StringsProperties.STARTTIMEBEAN_MINUTES, new Object[]{min});
        }
        else if (m > 0) {
            time = i18n.getString(StringsProperties.STARTTIMEBEAN_MINUTE);
        }
        else {
            // Reached when both h and m are 0, i.e. less than one whole minute away from the base
            // time.
            time = i18n.getString(StringsProperties.STARTTIMEBEAN_SUBMINUTE);
        }
        return time;
    }

    /**
     *  Resets the online state.
     */
    void reset() {
        // Only the flag changes, so the getters report an invalid time; the timer and the view
        // text are left as they are.
        online = false;
    }

    @Override
    public long getSessionTime() {
        // Long.MIN_VALUE marks that no session time is available while the local user is not in
        // the room.
        if (online) {
            return getClient().getSessionTime()
                    - getClient().getSessionTimeBase();
        }
        else {
            return Long.MIN_VALUE;
        }
    }

    @Override
    public long getSessionTimeBase() {
        if (online) {
            return getClient().getSessionTimeBase();
        }
        else {
            return Long.MIN_VALUE;
        }
    }

    @Override
    public boolean isSessionTimeValid() {
        return online;
    }

    @Override
    public String getProvider() {
        return i18n.getString(StringsProperties.STARTTIMEBEAN_SESSIONTIMEAPI_PROVIDERSTARTTIMEMODULE);
    }

    @Override
    public byte getTier() {
        // The API reports a fixed tier value of 32.
        return 32;
    }

}
