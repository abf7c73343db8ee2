package com.dormelio.jinx;

import com.dormelio.util.AtomicLong;

/**
 * The transmit clock class is used for calculating delivery times for network
 * messages being sent at a given speed.  It models a data transmission device
 * having no internal buffer of its own, only sustaining so many messages per
 * second until output saturation is reached.
 */

public final class XmitClock64 extends XmitClock {
    /**
     * There are 1000 << 20 counts per second, so a count is milliseconds shifted left by 20 bits,
     * and >> 20 recovers milliseconds.
     */
    private static final long COUNTS_PER_SECOND = 1048576000L;
    private AtomicLong ns;
    
    /**
     * Construct an new clock for the given bitrate. Subclasses of the
     * transmit clock are responsible for setting up adequate synchronization
     * in order to ensure safe calculations.
     *
     * @param bps  the initial bitrate for modeling transmit scheduling.
     */

    protected XmitClock64(long bps) {
        super(bps);
        ns = AtomicLong.getInstance(0);
    }
    
    /**
     * Return the current amount of scheduled transmission time, as a
     * timestamp giving the latest amount of time that must pass before an
     * idle interface will become available for transmission.  A return value
     * of zero indicates that no transmit operations have been scheduled.
     *
     * @return the time of next availability, as a value in milliseconds, or
     *         zero if no transmissions are scheduled.
     */

    public long getAvailability() {
        return (ns.get() >> 20);
    }
    
    /**
     * Schedule a transmit operation for a given number of bytes, advancing
     * the transmit clock by the time needed to send them.
     *
     * @param nBytes  the number of bytes being transmitted in the operation.
     *
     * @return the millisecond clock position that was in place before this
     *         operation was added.
     */

    public long schedule(int nBytes) {
        // For example, 1,500 bytes at 125,000 bytes per second give 12,582,912 counts, which is 12
        // ms << 20.
        long duration = ((nBytes * COUNTS_PER_SECOND) / speed);
        long now = System.currentTimeMillis() << 20;
        long then = ns.get();
        // Start at the later of now and the pending position. After a lost exchange, the retry
        // adds to the other thread's value without checking now again.
        long base = Math.max(now, then) + duration;

        while (! ns.compareAndSet(then, base)) {
            then = ns.get();
            base = then + duration;
        }

        // Returns the position before this operation, whereas XmitClock32 returns the position
        // after it.
        return (then >> 20);
    }
}
