package com.dormelio.groupware;

import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.util.LightweightTimer;

import java.util.Iterator;

/**
 * Property timeout-controller for client info. Used for instances where it is
 * desired to set a property for a client and clear it after a certain amount
 * of time has elapsed since last reported, on a per-client basis.
 */
public class ActivityTimer implements ClientListener {

	ClientList clients;
	/**
	 * Default timeout in milliseconds.
	 */
	long delay = 1000;
	String property;
	String timerProp;

        public ActivityTimer(ClientList cList, String prop) {
                clients = cList;
                property = prop;
                // Example: property "talking" keeps its timer under "talkingTimer".
                timerProp = prop + "Timer";
                clients.addClientListener(this);
        }

        public void shutdown() {
                clients.removeClientListener(this);
                for (Iterator i = clients.iterator(); i.hasNext(); ) {
                        ClientInfo ci = (ClientInfo)i.next();
                        ci.deleteProperty(timerProp);
                }
        }

	/**
	 * Provides an activity impulse for the user with the specified
	 * client ID. The property for the user is set to true and the
	 * timer that clears it is (re)started, so any calls to activity
	 * for this ID within the duration will extend the duration.
	 *
	 * @param addr the CID for the user
	 */
	public void activity(short addr) {
		ClientInfo ci = clients.get(addr);
		if (ci == null) {
			return;
		}
		ci.setProperty(property, true);
		LightweightTimer timer = (LightweightTimer)ci.getProperty(timerProp);
		if (timer == null) {
			// One timer per client, stored as a client property and reused. Each call pushes the
			// reset out to delay ms from now.
			timer = new LightweightTimer(new ResetAction(addr));
			ci.setProperty(timerProp, timer);
		}
		// delay is read on each call, so setDuration takes effect at the next activity.
		timer.scheduleIn(delay);
	}

	/**
	 * Sets the timeout period in milliseconds.
	 *
	 * @param duration length of period for activity
	 */
	public void setDuration(long duration) {
		delay = duration;
	}

	/**
	 * Returns the timeout period.
	 *
	 * @return timeout period in milliseconds
	 */
	public long getDuration() {
		return delay;
	}

	/**
	 * Cancels any timer pending for the client being removed.
	 *
	 * @param e the ClientEvent describing the client being removed
	 */
	public void onRemoveClient(ClientEvent e) {
		ClientInfo ci = clients.get(e.getAddress());
		if (ci == null) {
			return;
		}
		LightweightTimer timer = (LightweightTimer)ci.getProperty(timerProp);
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Does not take action. Provided to satisfy interface.
	 *
	 * @param e the ClientEvent for the added client
	 */
	public void onAddClient(ClientEvent e) {
	}

	private class ResetAction implements Runnable {
		private short addr;

		public ResetAction(short addr) {
			this.addr = addr;
		}

		public void run() {
			// Looks the client up at run time rather than holding it, so a client removed
			// meanwhile is skipped.
			ClientInfo ci = clients.get(addr);
			if (ci != null) {
				ci.setProperty(property, false);
			}
		}
	}
}
