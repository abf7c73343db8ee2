/*
 * Tracks the local user's time in a session and feeds it both to a view and to callers of the
 * session-time API. attach registers a participant listener, initializes the view and builds a
 * polling action with a Swing-context timer. Joining the room schedules the action every five
 * seconds, and leaving cancels it. The action formats client session time minus its base as hours
 * and minutes, pushing text to the view only on change. The online flag, shared by listener
 * callbacks and API getters, gates reporting.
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

/**
 * StartTime is responsible for starting and stopping the StartTime
 * view and displaying the time when the user has joined a connection.
 */
public class StartTimeController implements SessionTimeAPI
{

	/** StartTime i18n string factory. */
	private I18n i18n = I18n.create(this);

	/** Online status, controled by CRParticipantListener. */
	private volatile boolean online = false;

	/** Flag to force an update the next call to action. */
	private volatile boolean forceUpdate = false;

	/** Timer for the poll loop. */
	private volatile LightweightTimer timer = null;

	/** The LightweightTimer listener. */
	private Runnable action = null;

	private StartTimeView startTimeView;
	private CRSession session;
        
	private ClientProvider clientProvider;
	
	@Inject
	protected void initClientProvider(ClientProvider cp) {
	    this.clientProvider = cp;
	}
	
	@Inject
	protected void initSession(CRSession session) {
	    this.session = session;
	}
	
	@Inject
	protected void initStartTimeView(StartTimeView view) {
	    this.startTimeView = view;
	}
        
	private Client getClient() {
	    return clientProvider.get();
	}
        
	/**
	 * Attach will install the LightweightTimer and the CRParticipantListener.
	 */
	void attach()
	{
		// Returns early so a second attach neither adds another listener nor replaces the timer.
		if (action != null) {
			return;
		}

		if (session != null) {
			session.addParticipantListener(createParticipantListener());
		}

		// A failing view init is logged, not thrown, so the timer is still built.
		try {
			startTimeView.init();
		} catch (Exception e) {
			LogSupport.exception(this, "StartTimeController", e, true);
		}

		action = new Runnable()
		{
			// Starting at -1 makes the first run differ from any real value and update the view.
			long prev_h = -1;
			long prev_m = -1;
			public void run()
			{
				Client client = getClient();
				// A negative delta means the session base time has not been reached yet.
				long delta = client.getSessionTime() - client.getSessionTimeBase();
				// Division truncates toward zero before the sign is dropped; delta -3,725,000 ms
				// gives 62 minutes, so h 1 and m 2, shown with the begins-in text.
				long m = Math.abs(delta / 60000);
				long h = m / 60;
				m -= h * 60;

				// The view is only touched when the shown hour or minute changes, or a join
				// requests a refresh.
				if (forceUpdate || h != prev_h || m != prev_m) {
					forceUpdate = false;

					String key;
					if (delta < 0) {
						key = "StartTimeBean.beginsIn";
					} else {
						key = "StartTimeBean.inSessionFor";
					}
					String value = i18n.getStringLegacy(key, new Object[]{showTime(h, m)});
					startTimeView.update(value);

					prev_h = h;
					prev_m = m;
				}
			}
		};

		// The timer is created unscheduled; scheduling waits for the local user to join.
		timer = new LightweightTimer(LightweightTimer.CONTEXT_SWING, action);
	}

	/**
	 * Creates the participant listener.
	 *
	 * @return CRParticipantListener
	 */
	private CRParticipantListener createParticipantListener() {
		return new CRParticipantAdapter() {
			public void onMeRemoved(CRParticipantEvent event)
			{
				// Disconnected
				online = false;
				if (timer != null) {
					timer.cancel();
				}

				// Replaces the last elapsed time with the dash placeholder on the Swing thread.
				SwingRunnerSupport.invokeLater(new Runnable() {
					public void run() {
						startTimeView.update(i18n.getString(StringsProperties.STARTTIMEBEAN_INSESSIONFOR, new Object[]{"\u2014"}));
					}
				});
			}

			public void onParticipantJoinedRoom(CRParticipantEvent event)
			{
				if (event.getParticipant().isMe()) {
					// Connected
					online = true;
					// Keeps a repeated join event from scheduling the timer twice.
					if (!timer.isScheduled()) {
						timer.scheduleEvery(5000L);
						// Makes the immediate run push text even if hours and minutes match the
						// last shown values, instead of waiting five seconds.
						forceUpdate = true;
						SwingRunnerSupport.invokeLater(action);
					}
				}
			}
		};
	}

	/**
	 * Produces a time expression (e.g. "XX minutes") for the GUI.
	 *
	 * @param  h  number of hours
	 * @param  m  number of minutes
	 * @return  display string
	 */
	private String showTime(long h, long m)
	{
		Integer hrs = new Integer((int) h);
		Integer min = new Integer((int) m);
		String time;
		// The key depends on plural, single or zero hours and on zero, one or more minutes; h 1, m
		// 2 uses the single-hour key with the minute count, and h 0, m 0 the sub-minute key.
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
		} else if (h > 0) {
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
		} else {
			if (m > 1) {
				time = i18n.getString(StringsProperties.STARTTIMEBEAN_MINUTES, new Object[]{min});
			} else if (m > 0) {
				time = i18n.getString(StringsProperties.STARTTIMEBEAN_MINUTE);
			} else {
				time = i18n.getString(StringsProperties.STARTTIMEBEAN_SUBMINUTE);
			}
		}

		return time;
	}

	/**
	 * Resets StartTime readying for the next connection.
	 */
	void reset() {
		// Only the flag is cleared; the timer and listener stay installed until a later join sets
		// it again.
		online = false;
	}


	// ****** SessionTimeAPI methods

	public long getSessionTime(){
		// Long.MIN_VALUE marks an unknown time while offline; isSessionTimeValid tells callers
		// which case applies.
		if (online) {
			return getClient().getSessionTime() - getClient().getSessionTimeBase();
		}
		return Long.MIN_VALUE;
	}

	public long getSessionTimeBase() {
		if (online) {
			return getClient().getSessionTimeBase();
		}
		return  Long.MIN_VALUE;
	}

	public boolean isSessionTimeValid() {
		return online;
	}

	public String getProvider() {
		return i18n.getString(StringsProperties.STARTTIMEBEAN_SESSIONTIMEAPI_PROVIDERSTARTTIMEMODULE);
	}

	public byte getTier() {
		return IMPS_TIER_FULL;
	}
}
