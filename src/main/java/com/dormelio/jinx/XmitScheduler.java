package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.TimerResolution;

/**
 * This class manages transmit scheduling for an output stream.  It is
 * supplied with a callback and a set of bandwidth limits that it will use
 * to throttle the sending process.
 */

public class XmitScheduler {

    /**
     * schedule() applies a cap only when limit > 0, so zero and any negative value behave the same
     * as this one.
     */
    public static final int     NO_MAXIMUM = -1;

    private long                resolution;
    private Object              lock;
    private Runnable            callback;
    private LimitSet            limits;
    private AppointmentScheduler scheduler;
    /**
     * callbackAt and rescheduleAt hold -1 when nothing is pending; callbackAt stays set while a
     * preempted alarm has yet to fire.
     */
    private long                callbackAt;
    private String              callbackBy;
    private long                rescheduleAt;
    private String              rescheduleBy;
    private boolean             preempted;
    private Runnable            appointment;

    /**
     * Create a transmit scheduler instance for a given set of limits,
     * using the shared appointment scheduler for delayed callbacks.
     * 
     * @param cback    the callback function to fire when the next
     *                 scheduled transmit operation is completed (but
     *                 not if the completion is preempted by an immediate
     *                 notification).
     * @param blimits  an array of zero or more rate-limiting parameters
     *                 this scheduler must enforce.
     */

    public XmitScheduler(Runnable cback, BandwidthLimit[] blimits) {
        resolution       = TimerResolution.get();
        lock             = new Object();
        scheduler        = AppointmentScheduler.getInstance();
        callback         = cback;
        limits           = new LimitSet(blimits);
        callbackAt       = -1;
        callbackBy       = null;
        rescheduleAt     = -1;
        rescheduleBy     = null;
        preempted        = false;
        appointment = new Runnable() {
                public void run() {
                    onAppointment();
                }
            };
    }

    /**
     * Compute the next available transmit time for a given amount of output 
     * data.  If this method determines that the delay is short enough then 
     * the operation can proceed immediately and a value of zero is returned.  
     * Otherwise the callback method (provided in the constructor) will be 
     * invoked at the next available moment.
     *
     * Note that this method has a serialized implementation, and can only
     * block until no other thread is also attempting to run it.
     *
     * @param nBytes   the number of bytes being sent in the transmit operation.
     * @param limit    the maximum delay in milliseconds to allow, or
     *                 <code>NO_MAXIMUM</code> to apply the bandwidth limits
     *                 without a cap.
     * @param by       a simple name for the data stream sending the message,
     *                 to be shown in exception text if scheduling fails.
     * @param now      the current time, in milliseconds.
     *
     * @return the millisecond time at which transmission will occur, or
     *         zero if immediate transmission will work for the given
     *         amount of data being sent.
     */

    public long schedule(int nBytes, int limit, String by, long now) {
        long schedAt = 0;
        long when;
        long wait;

        // With the flag on, nothing is scheduled and no bytes are counted against the limits.
        if (DebugFlags.BANDWIDTH_OFF.isEnabled()) {
            return 0L;
        }
        
        synchronized (lock) {
            // Only one delayed transmit may be outstanding at a time; an alarm that has been
            // preempted does not count.
            if (callbackAt > 0 && !preempted) {
                throw new IllegalStateException("Schedule I/O when one"
                                                + " is already scheduled "
                                                + "by " + callbackBy);
            } else {
                when = limits.schedule(nBytes);

                if ((limit > 0) && (when > (now + limit))) {
                    when = now + limit;
                }

                wait = when - now;
                
                // Delays shorter than two timer resolutions are sent at once; with a 16 ms
                // resolution, anything under 32 ms is immediate.
                if (wait < 2*resolution) {
                    schedAt = 0;
                } else if (preempted) {
                    rescheduleAt = when;
                    rescheduleBy = by;
                    preempted = false;
                    schedAt = rescheduleAt;
                } else {
                    // A zero return from the appointment scheduler is treated as no delay and
                    // takes the immediate path below.
                    schedAt = scheduler.schedule(appointment, when);

                    if (schedAt > 0) {
                        callbackAt = schedAt;
                        callbackBy = by;
                    }
                }
                
                // Immediate sends are counted here; delayed ones are counted when complete() is
                // called after sending.
                if (schedAt == 0) {
                    complete(nBytes); //zero delay - processed as immediate 
                }
            }
        }
        
        return schedAt;
    }

    /**
     * Indicate that a scheduled transmit has actually been completed, and
     * record the number of bytes sent against the bandwidth limits.
     *
     * Note that this method has a serialized implementation, and can only
     * block until no other thread is also attempting to run it.
     *
     * @param actual  the number of bytes that were actually sent as part
     *                of the transmit operation.
     */

    public void complete(int actual) {
        synchronized (lock) {
            limits.actual(actual);
        }
    }

    /**
     * Indicate that a transmit operation has occurred immediately.  A pending
     * timer appointment, if any, is marked as preempted so that it does not
     * fire the callback unless it is rescheduled.
     * 
     * Note that this method has a serialized implementation, and can only
     * block until no other thread is also attempting to run it.
     * 
     * @param actual the number of bytes that were actually sent as part of the
     *            transmit operation.
     */

    public void immediate(int actual) {
        synchronized (lock) {
            limits.actual(actual);
            
            // Keeping callbackAt set lets a later schedule() see the alarm as preempted rather
            // than free.
            if (callbackAt > 0) {
                preempted    = true; //don't clear callbackAt...
                rescheduleAt = -1;
                rescheduleBy = null;
            }
        }
    }

    /**
     * Perform any processing when the moment has been reached to resume
     * messaging after a scheduled delay.  If there was an immediate
     * appointment preempting the scheduled one, then the next time for
     * its rescheduling must be computed and installed as a new alarm --
     * otherwise the preempted alarm is not rescheduled.
     */

    private void onAppointment() {
        boolean doNotify = false;
        long    at;
        String  by;
        
        synchronized (lock) {
            // The alarm has fired, so no appointment is pending until one is installed below.
            callbackAt = -1;
            callbackBy = null;
            
            if (rescheduleAt > 0) {
                at = rescheduleAt;
                by = rescheduleBy;
                rescheduleAt = -1;
                rescheduleBy = null;
                
                // If the appointment scheduler returns 0, the time has already arrived and the
                // callback runs now.
                if ((at = scheduler.schedule(appointment, at)) == 0) {
                    doNotify = true;
                } else {
                    callbackAt = at;
                    callbackBy = by;
                }
            } else if (!preempted) {
                doNotify = true;
            }
            
            // Cleared in every branch, so the next alarm fires the callback normally.
            preempted = false;
        }
        
        // The callback runs outside the lock, so threads calling schedule() or complete() are not
        // held up while it runs.
        if (doNotify) {
            doCallback();
        }
    }
    
    /**
     * Invoke the callback method for transmit completion.
     */
    
    private void doCallback() {
        // Any failure in the callback is logged here and not passed back to the appointment
        // scheduler.
        try {
            callback.run();
        } catch (Throwable t) {
            Debug.exception(this, "doCallback", t, true);
        }
    }
    
    
}
