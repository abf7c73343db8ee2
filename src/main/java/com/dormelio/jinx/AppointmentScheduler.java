package com.dormelio.jinx;

import com.dormelio.util.TimerResolution;
import com.dormelio.util.WorkerPool;

import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * This provides a basic scheduling timeline.
 * <p>
 * Scheduling Runnables are inserted into a circular queue addressed
 * by an offset based on the interval.  When an appointment fires the
 * scheduled Runnable is queued on a workqueue.
 * <p>
 * Currently the following things are not supported:
 * <ul>
 * <li> perpetual/periodic appointments
 * <li> cancellation of an outstanding appointment
 * </ul>
 */
public class AppointmentScheduler extends Thread {
	private static AppointmentScheduler scheduler = new AppointmentScheduler();
	/**
	 * 8192 slots; at a resolution of 10 ms the timeline spans 81.92 s.
	 */
	private static final int TIMELINE_SIZE = 64 * 128;
	/**
	 * 6144 slots are open for scheduling; the remaining 2048 are null and refuse appointments
	 * until the horizon reaches them.
	 */
	private static final int TIMELINE_HORIZON = TIMELINE_SIZE - 2048;
	/**
	 * Far-out appointments are moved back onto the timeline 4096 ms after the first one arrives.
	 */
	private static final long FUTURE_INTERVAL = 4096;
	private static volatile boolean done = false;

	/**
	 * Two instances alternate at the end of each lap, and the next one is reset from the old one's
	 * end time.
	 */
	private class TimeBase {
		private volatile long timebase;
		private volatile int now;
		private volatile int horizon;

		public void reset(long clk) {
			timebase = clk;
			now = 0;
			// 6143 equals the wrapped horizon at the end of a lap (6143 + 8192 = 14335, and 14335
			// % 8192 = 6143), so the open slots stay the same across a reset.
			horizon = TIMELINE_HORIZON - 1;
		}


		/**
		 * Advance the horizon and the appointment timeline index and return
		 * the appointments pending at the old index.
		 *
		 * @return The specific time appointments.
		 */
		public Appointment inc() {			
			// set the horizon to the old END_MARKER mark
			horizon++;
			int horizonWrapped = horizon % TIMELINE_SIZE;
			// The slot entering the open window must have been emptied when it was dispatched;
			// anything else means an appointment was put into a closed slot.
			if (timeline.getAndSet(horizonWrapped, END_MARKER) != null) {
				throw new RuntimeException("AppointmentScheduler timeline not null at horizon.");
			}

			// return the old appointments, replace it with null, and bump the
			// index.
			return timeline.getAndSet(now++, null);
		}


		/**
		 * Test for the end of the timeline.  When the end
		 * is reached the timebase must be advanced and the
		 * timeline reset.
		 *
		 * @return true at the end
		 */
		public boolean atEnd() {
			return now == TIMELINE_SIZE;
		}
		
		/**
		 * Get the current time represented by the index.
		 * 
		 * @return The time from {@link System#currentTimeMillis()}
		 */
		public long currentTime() {
			// e.g. timebase 1000, now 5 and resolution 10 gives 1050.
			return timebase + (now * resolution);
		}
		
		
		/**
		 * Return the interval offset based on the time supplied.  If the time
		 * is not after "now", -1 is returned.  If the offset extends past the
		 * horizon, TIMELINE_SIZE is returned to indicate the future list
		 * should be used.
		 *
		 * @param clock The timestamp from currentTimeMillis
		 * @return offset, -1 when already due or TIMELINE_SIZE when too far out
		 */
		public int getInterval(long clock) {
			// With timebase 1000, resolution 10 and now 5: clock 1049 gives 4, which returns -1;
			// clock 1100 gives 10, which returns slot 10.
			long delta = (clock - timebase) / resolution;
			if (delta <= now)
				// Offset is not after the current position - already due.
				return -1;
			if (delta > horizon)
				// Offset is through the horizon - use the future list.
				return TIMELINE_SIZE;
			return (int)(delta % TIMELINE_SIZE);
		}
	}
	
	
	private AtomicReferenceArray<Appointment> timeline;
	private AtomicReference<Appointment> future = new AtomicReference<Appointment>(null);
	/**
	 * Terminates every slot chain and the work queue chain; it is never dispatched as an
	 * appointment.
	 */
	private Appointment END_MARKER = new Appointment();

	private long resolution = TimerResolution.get();
	private volatile long futureRescheduleTime = -1;
	private volatile TimeBase timebase;
	private TimeBase [] timeBasePool = new TimeBase[2];
	private int timeBaseIdx = 0;

	private WorkerPool workerPool;
	private ChainedWorkQueue workQueue;


	protected AppointmentScheduler() {
		super("Appointment Scheduler");
		setPriority(Thread.NORM_PRIORITY + 1);

		// Slots below the horizon start open, holding END_MARKER; the rest start null, meaning
		// closed.
		Appointment init[] = new Appointment[TIMELINE_SIZE];
		for (int i = 0; i < TIMELINE_SIZE; i++) {
			if (i < TIMELINE_HORIZON) {
				init[i] = END_MARKER;
			} else {
				init[i] = null;
			}
		}
		timeline = new AtomicReferenceArray<Appointment>(init);

		// Checks the initial contents and only reports mismatches to stderr.
		for (int i = 0; i < TIMELINE_SIZE; i++) {
			Object r = timeline.get(i);
			Object x;
			if (i < TIMELINE_HORIZON) {
				x = END_MARKER;
			} else {
				x = null;
			}	
			if (r != x) {
				System.err.println(i + ": " + "expected " + x + 
						" got " + r);
			}
		}

		timeBasePool[0] = new TimeBase();
		timeBasePool[1] = new TimeBase();
		// Until run() resets it, horizon is 0, so every appointment scheduled before then goes to
		// the future list.
		timebase = timeBasePool[0];

		workQueue = new ChainedWorkQueue();
		workQueue.setEndMarker(END_MARKER);
		workerPool = new WorkerPool("AppointmentWorker", workQueue, JinxTuning.IOSchedulerDispatchPoolSize.getIntValue());
		// A daemon thread does not keep the JVM alive. The thread is started from the static
		// singleton's constructor.
		setDaemon(true);
		start();
	}

	/**
	 * Schedule a Runnable to fire at the specified time.
	 * <p>
	 * The runnable will not be executed until the current time on the 
	 * scheduler matches the time argument or is greater.
	 * 
	 * @param r The Runnable to run.
	 * @param time The absolute offset to fire the Runnable at.
	 * 
	 * @return The actual time the appointment was scheduled for, or zero if
	 * it was not scheduled.
	 */
	public long schedule(Runnable r, long time) {
		Appointment a = Appointment.getInstance(r, time);
		long at = schedule(a);
		// A scheduled appointment is disposed by Appointment.run after it fires, so it is only
		// disposed here when it was not scheduled.
		if (at == 0) {
			// only return to pool if it was not scheduled
			a.dispose();
		}
		return at;
	}


	/**
	 * Start the timeline scheduler and dispatch appointments.
	 */
	@Override
	public void run() {
		long now = System.currentTimeMillis();
		long last = now;

		timeBasePool[timeBaseIdx].reset(now);
		timebase = timeBasePool[timeBaseIdx];

		while (!done) {
			// Sleeps until the clock moves past the last processed value.
			while (last == (now = System.currentTimeMillis())) {
				try {
					sleep(resolution);
				} catch (InterruptedException ix) {
				}
			}

			// perform catchup...
			while (timebase.currentTime() < now) {
				Appointment a = timebase.inc();

				// Queue any appointments found at this interval.
				if (a != END_MARKER) {
					// Hands the whole chain for this slot to the work queue in one call.
					workQueue.schedule(a);
				}

				// When the end of the time line is reached the time base
				// must be advanced.
				if (timebase.atEnd()) {
					// The new base starts where the old lap ended, e.g. timebase 1000 at
					// resolution 10 gives 1000 + 8192 * 10 = 82920, so no time is skipped.
					timeBaseIdx = (timeBaseIdx + 1) & 0x01;
					timeBasePool[timeBaseIdx].reset(timebase.currentTime());
					timebase = timeBasePool[timeBaseIdx];
				}
				last = now;
			}

			// need to reschedule?
			long t = futureRescheduleTime;
			// Only an armed timer (greater than 0) that has passed triggers a reschedule.
			if (t > 0 && now > t) {
				reschedule();
			}
		}
		workerPool.shutdown();
	}

	/**
	 * Schedule an appointment on the current timeline.  Events scheduled
	 * beyond the horizon are not scheduled right away.  They are kept on a
	 * separate list and injected back onto the real timeline on rescheduling
	 * events.
	 *
	 * @param a The scheduled appointment.
	 * @return The scheduled time of the appointment, or zero if it is not
	 * scheduled at all (already due or not enough time to schedule it).
	 */
	private long schedule(Appointment a) {
		int interval = timebase.getInterval(a.getSchedule());
		if (interval < 0) {
			// Already due; not scheduled.
			return 0;
		}

		// Events too far out are kept on another list.  There should only be
		// so many of these so they can be traversed on each rescheduling event.
		if (interval == TIMELINE_SIZE) {
			// Only the first far-out appointment arms the timer; later ones do not push it back.
			if (futureRescheduleTime < 0) {
				long now = System.currentTimeMillis();
				futureRescheduleTime = now + FUTURE_INTERVAL;			
			}
			Appointment next;
			// Lock-free push onto the future list, so the list comes out in reverse order of
			// arrival.
			do {
				next = future.get();
				a.setNext(next);
			} while (!future.compareAndSet(next, a));
			
		} else {
			Appointment next;
			// Lock-free push onto the slot chain; the first push links to END_MARKER.
			do {
				next = timeline.get(interval);
				// A null slot is closed because it was just dispatched or lies beyond the horizon.
				if (next == null) {
					// Should only get here if scheduled right on the midpoint
					// of a section that is being propagated.  And were unlucky
					// enough to schedule it on the one that is getting the
					// appointment that was just dequeued.
					return 0;
				}
				a.setNext(next);
			} while (!timeline.compareAndSet(interval, next, a));
		}
		// Returns the requested time, not the start time of the slot.
		return a.getSchedule();
	}

	
	private void reschedule() {
		// Cleared before draining so far-out appointments added now arm a fresh timer.
		futureRescheduleTime = -1;
		Appointment head = future.getAndSet(null);
		while (head != null) {
			Appointment next = (Appointment)head.getNext();
			// Appointments that are now due, or whose slot is closed, run inline on the scheduler
			// thread; run also disposes them.
			if (schedule(head) == 0)
				head.run();
			head = next;
		}
	}
	
	/**
	 * Get the singleton instance of this Appointment Scheduler.
	 * 
	 * @return The singleton instance.
	 */
	public static AppointmentScheduler getInstance() {
		return AppointmentScheduler.scheduler;
	}


	/**
	 * Shutdown the scheduler.
	 */
	public static void shutdown() {
		// The run loop exits after its current pass; the thread is not interrupted.
		done = true;
	}
}
