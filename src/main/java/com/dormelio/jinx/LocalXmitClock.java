package com.dormelio.jinx;

/**
 * Utility class that controls the output rate on a locally defined bandwidth limit.
 *
 */
public final class LocalXmitClock
    extends XmitClock
{
    /**
     * Number of ticks we employ in our clock per second. A shift right by 20 bits yields
     * milliseconds.
     */
    private static final long COUNTS_PER_SECOND = 1000l * 1024l * 1024l;

    /** Next available transmission slot. */
    private long ns;

    /**
     * Create the limiter with the given rate.
     *
     * @param bps speed limit.
     */
    protected LocalXmitClock(long bps)
    {
        super(bps);
        ns = 0;
    }

    /**
     * Determine the time at which we are allowed to transmit. This method returns the
     * currently-reserved next available transmit time.
     *
     * @return System.currentTimeMillis() when transmission is allowed, note that a value in the
     *         past is "no delay"
     */
    public long getAvailability()
    {
        // Shifting right by 20 turns ticks back into milliseconds.
        return ns >> 20;
    }

    /**
     * Update the data schedule, given the size of the current message.
     *
     * @param now    the current time in milliseconds.
     * @param nBytes the size in bytes of the packet.
     *
     * @return the system clock time at which sending of the bytes may start.
     */
    public long schedule(long now,
                         int nBytes)
    {
        // With speed 1000, 500 bytes take 500 * 1048576000 / 1000 = 524288000 ticks, which is 500
        // ms after the shift.
        long duration = (nBytes * COUNTS_PER_SECOND) / speed;
        long then;

        // Working in ticks lets sub-millisecond remainders build up in ns instead of being lost.
        now <<= 20;

        // An idle clock, with ns in the past, starts now. Otherwise the data queues behind the
        // previous reservation.
        then = Math.max(now, ns);
        ns = then + duration;

        return then >> 20;
    }
}
/* end of source file */
