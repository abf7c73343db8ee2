package com.dormelio.jinx;

import com.dormelio.util.ObjectPool;
import com.dormelio.util.log.LogSupport;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A scheduled event (event a delayed task).
 */
public class Appointment extends PooledRunnable {
	/**
	 * All appointments come from and return to this shared pool.
	 */
	private static ObjectPool pool = ObjectPool.getInstance(Appointment.class);
	/**
	 * delta is the sum of lateness over all runs, e.g. due at 1000 and run at 1003 adds 3; count
	 * counts getInstance calls, not runs.
	 */
	static AtomicLong delta = new AtomicLong(0);
	static AtomicInteger count = new AtomicInteger(0);
	/**
	 * min starts at 0, so it only drops below 0 when an appointment runs early.
	 */
	volatile static long min = 0;
	volatile static long max = 0;
	private Runnable r = null;
	private long t = -1;

	/**
	 * Cleanup the object returning it to a "new" state.
	 */
	@Override
	public void poCleanup() {
		r = null;
		t = -1;
	}

	private void init(Runnable r, long t) {
		this.r = r;
		this.t = t;
		count.getAndIncrement();
	}

	/**
	 * Get the scheduled time.
	 * 
	 * @return The time the appointment is to be fired.
	 */
	public long getSchedule() {
		return t;
	}

	/**
	 * Fire the event.
	 */
	public void run() {
		long now = System.currentTimeMillis();
		long d = now - t;
		
		delta.getAndAdd(d);
		if (d > max) {
			max = d;
		}
		if (d < min) {
			min = d;
		}

		// Catching Throwable ensures dispose always runs and the calling worker survives a failing
		// task.
		try {
			this.r.run();
		} catch (Throwable t) {
			LogSupport.exception(this, "run", t, true);
		}
		// Returns this instance to the pool; it must not be used after run.
		dispose();
	}

	/**
	 * Return a new event to run on a particular timeline.
	 * <p>
	 * Currently the following things are not supported:
	 * <ul>
	 * <li> perpetual/periodic appointments
	 * <li> cancellation of an outstanding appointment
	 * </ul>
	 * 
	 * @param r
	 *           The runnable representing the task to run.
	 * @param t
	 *           The initial scheduling time.
	 * 
	 * @return A pooled appointment instance.
	 */
	public static Appointment getInstance(Runnable r, long t) {
		Appointment a = (Appointment) pool.alloc();
		a.init(r, t);
		return a;
	}

    public static long getDelta() {
		return delta.get();
	}


	public static int getCount() {
		return count.get();
	}


	public static long getMin() {
		return min;
	}


	public static long getMax() {
		return max;
	}


	public static void clearStats() {
		delta.set(0);
		count.set(0);
		min = 0;
		max = 0;
	}
}
