package com.dormelio.jinx;

/**
 * The transmit clock class is used for calculating delivery times for network
 * messages being sent at a given speed.  It models a data transmission device
 * having no internal buffer of its own, only sustaining so many messages per
 * second until output saturation is reached.
 */

public abstract class XmitClock {

    /**
     * Kept in bytes per second. The division truncates, so a limit of 100 bps is stored as 12
     * bytes per second.
     */
    protected long  speed; //bytes per second
    
    /**
     * Construct an new clock for the given bitrate. Subclasses of the
     * transmit clock are responsible for setting up adequate synchronization
     * in order to ensure safe calculations.
     *
     * @param bps  the initial bitrate for modeling transmit scheduling.
     */

    protected XmitClock(long bps) {
        speed = bps / 8;
    }

    /**
     * Set a new limit for the bitrate at which the clock is ticking.
     * 
     * @param bps  the bitrate for modeling transmit scheduling.
     */

    public void setLimit(long bps) {
        speed = bps / 8;
    }

    /**
     * Return the current limit for the bitrate at which the clock is ticking.
     *
     * @return the upper limit for the number of bits per second being sent.
     */
    
    public long getLimit() {
        // Rebuilt from the byte rate, so it can be lower than the value last set: setting 100
        // returns 96.
        return speed * 8;
    }

    /**
     * Return the current amount of scheduled transmission time, as a
     * timestamp giving the latest amount of time that must pass before an
     * idle interface will become available for transmission.  A return value
     * of zero indicates that no transmit operations are pending.
     *
     * @return the time of next availability, as a value in milliseconds, or
     *         zero if no transmissions are scheduled.
     */

    public abstract long getAvailability();
    
    /**
     * Schedule a transmit operation for a given number of bytes, returning
     * a timestamp for that operation as modeled by the transmit clock.
     *
     * @param nBytes  the number of bytes being transmitted in the operation.
     *
     * @return a millisecond timestamp for the operation, adjusted for any
     *         pending prior messages already scheduled.
     */

    public abstract long schedule(int nBytes);

    /**
     * Create a new transmit clock, optimized to reduce concurrency collisions
     * at the cost of performance if deemed necessary for the given situation.
     *
     * @param bps    the bitrate for modeling transmit scheduling.
     * @param local  true to set up for a local transport, with more frequent
     *               needs for updates and less chance of update collisions.
     */

    public static XmitClock getInstance(long bps, boolean local) {
        // A local transport always gets LocalXmitClock; otherwise the debug flag selects the
        // 32-bit clock over the default 64-bit one.
        if (local) {
            return new LocalXmitClock(bps);
        } else if (DebugFlags.NO_ATOMIC_LONG.isEnabled()) {
            return new XmitClock32(bps);
        } else {
            return new XmitClock64(bps);
        }
    }
}
