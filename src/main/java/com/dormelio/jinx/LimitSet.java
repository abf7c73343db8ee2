package com.dormelio.jinx;

/**
 * A collection of bandwidth limiters where a data transmission is subject to more than one. For
 * example, one may have a total bandwidth limit for all participants and an individual limit for
 * each participant. When choosing the amount of time to schedule outbound one must pick the later
 * of all of the included limiters.
 *
 */
public class LimitSet
{
    /**
     * Class for working with a particular limiter.
     */
    class Limit
    {
        /** Bandwidth limiter. */
        XmitClock clock;

        /** Number of bytes that have been credited. */
        private int credit;

        /** After computeNext, next time for data. */
        private long next;

        /**
         * Make a limit.
         *
         * @param limit Limiter to make a limit for
         */
        public Limit(BandwidthLimit limit)
        {
            clock = limit.getXmitClock();
            credit = 0;
            next = -1;
        }

        /**
         * Compute and return the next free slot for data.
         */
        public long computeNext()
        {
            // The result is kept so schedule can pick out the limits whose availability matches
            // the latest across the set.
            next = clock.getAvailability();
            return next;
        }

        /**
         * Return the result of computeNext.
         */
        public long getNext()
        {
            return next;
        }

        /**
         * Credit some data. Returns the new time to proceed.
         *
         * @param now Current time
         * @param n   Number of bytes to schedule
         *
         * @return time to send scheduled data
         */
        public long credit(long now, int n)
        {
            // Bytes are reserved ahead of sending. actual() later reconciles them with what really
            // went out.
            credit += n;
            return clock.schedule(now, n);
        }

        /**
         * Some bytes have been sent. Given the number that went out, correct the credit number.
         * Ideally sending n will be the same as credit.
         *
         * @param now Current time
         * @param n   Number of bytes to schedule
         */
        public void actual(long now, int n)
        {
            // If 500 bytes were credited and 700 sent, the extra 200 are scheduled and credit
            // drops to 0. If 300 were sent, 200 remain credited and the clock is not touched.
            if (credit > 0) {
                if (n > credit) {
                    int delta = n - credit;
                    clock.schedule(now, delta);
                    credit = 0;
                } else {
                    credit -= n;
                }
            } else {
                // Nothing was credited, so schedule the whole amount as sent.
                clock.schedule(now, n);
            }
        }
    }

    /** Set of limits we're dealing with. */
    private Limit[] set;

    /**
     * Make a limit set. Create a limiter for each of the limits specified in limits
     *
     * @param limits Limits to include in this set
     */
    public LimitSet(BandwidthLimit[] limits)
    {
        set = new Limit[limits.length];

        for (int i = 0; i < limits.length; i++) {
            set[i] = new Limit(limits[i]);
        }
    }

    /**
     * Schedule outbound data. To effectively limit the rate we can only schedule at the first
     * available time after we've scheduled. That means if the first clock will be available in five
     * ticks and the other in 10, we will wait the full 10 ticks even though it is probably possible
     * to send sooner.
     *
     * @param nBytes Number of bytes to schedule.
     *
     * @return Time when we can proceed with the data.
     */
    public long schedule(int nBytes)
    {
        return schedule(System.currentTimeMillis(), nBytes);
    }

    /**
     * Schedule outbound data. To effectively limit the rate we can only schedule at the first
     * available time after we've scheduled. That means if the first clock will be available in five
     * ticks and the other in 10, we will wait the full 10 ticks even though it is probably possible
     * to send sooner.
     *
     * @param now    Start of schedule window. Usually System.currentTimeMillis().
     * @param nBytes Number of bytes to schedule.
     *
     * @return Time when we can proceed with the data.
     */
    public long schedule(long now, int nBytes)
    {
        long time;
        long t;

        // Starting at 0 means an empty set returns 0, a time in the past, which means no delay.
        time = 0;

        for (int i = 0; i < set.length; i++) {
            t = set[i].computeNext();

            if (t > time)
                time = t;
        }

        long actual = 0;

        for (int i = 0; i < set.length; i++) {
            // Because time is the maximum, only limits whose availability equals it are charged.
            // With availabilities 5 and 10, only the second is credited.
            if (set[i].getNext() >= time) {
                long a = set[i].credit(now, nBytes);

                if (a > actual)
                    actual = a;
            }
        }

        // The result is the latest start time returned by the charged limits, or 0 if none were
        // charged.
        time = actual;
        return time;
    }

    /**
     * Some bytes have been sent. Given the number that went out, correct the credit number.
     * Ideally sending n will be the same as credit.
     *
     * @param nBytes Number of bytes sent
     */
    public void actual(int nBytes)
    {
        actual(System.currentTimeMillis(), nBytes);
    }

    /**
     * Some bytes have been sent. Given the number that went out, correct the credit number.
     * Ideally sending n will be the same as credit.
     *
     * @param now    Current time
     * @param nBytes Number of bytes that have been sent
     */
    public void actual(long now, int nBytes)
    {
        for (int i = 0; i < set.length; i++) {
            // Every limit is updated, including those not charged in schedule. Those with no
            // credit have the whole amount scheduled.
            set[i].actual(now, nBytes);
        }
    }
}
/* end of source file */
