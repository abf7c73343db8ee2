package com.dormelio.jinx;

import com.dormelio.util.AtomicInt;

/**
 * The transmit clock class is used for calculating delivery times for network
 * messages being sent at a given speed.  It models a data transmission device
 * having no internal buffer of its own, only sustaining so many messages per
 * second until output saturation is reached.  This version uses 32-bit
 * atomic operations.
 */

public class XmitClock32 extends XmitClock {
    /**
     * Time is counted in ticks of SPT = 16 ns, so a second holds 62,500,000 ticks (MAX_NANO) and a
     * millisecond holds 62,500 (MAX_TICKS_PER_MS).
     */
    private static final long NANOS_PER_SECOND = 1000000000L;
    private static final long TPS = 62500000; // ticks per second       
    private static final long SPT = NANOS_PER_SECOND / TPS;
    private static final long MAX_TICKS_PER_MS =
        NANOS_PER_SECOND / (1000L * SPT); // ticks per millisecond

    // These constants are used to bit-encode a tag value within both the 
    // seconds and second-fraction counters, that is limited to values between 
    // 0 and 63.  These values are incremented whenever push() advances the
    // seconds counter, and compared between each side of an atomic operation
    // to verify that both values have been captured from the same pair of
    // clock ticks.

    private static final long SECS_VALUE_MASK = 0x03FFFFFFFFFFFFFFL;
    /**
     * The tag takes the top 6 bits of both counters. Shifting the long tag right by 32
     * sign-extends it the same way an int tag widens to long, so the two compare directly.
     */
    private static final long SECS_TAG_MASK   = 0xFC00000000000000L;

    /**
     * 62,500,000 ticks fit below 2^26 (67,108,864), which leaves the upper 6 bits of the int free
     * for the tag.
     */
    private static final int  NANO_VALUE_MASK = 0x03FFFFFF;
    private static final int  NANO_TAG_MASK   = 0xFC000000;
    /**
     * Adding this to the highest tag overflows out of the int, so the tag cycles through 64 values
     * and returns to 0.
     */
    private static final int  TAG_INC         = 0x04000000; //added to NANO_TAG
    private static final int  MAX_NANO        = 1000000000 / (int)SPT;

    /**
     * secs holds whole seconds and nano holds the ticks within that second, and both carry the
     * same tag when they agree. nano is always written first and secs after it.
     */
    private volatile long       secs;
    private AtomicInt nano;
    
    /**
     * Construct an new clock for the given bitrate. Subclasses of the
     * transmit clock are responsible for setting up adequate synchronization
     * in order to ensure safe calculations.
     *
     * @param bps  the initial bitrate for modeling transmit scheduling.
     */

    protected XmitClock32(long bps) {
        super(bps);
        secs = 0;
        nano = AtomicInt.getInstance(0);
    }
    
    /**
     * Return the current amount of scheduled transmission time, as a
     * timestamp giving the latest amount of time that must pass before an
     * idle interface will become available for transmission.  A return value
     * of zero indicates that no transmit operations are pending.  This method
     * can block until other threads have finished an operation on the clock.
     *
     * @return the time of next availability, as a value in milliseconds, or
     *         zero if no transmissions are scheduled.
     */

    public long getAvailability() {
        long s = secs;
        int n = nano.get();
        int prev = -1;
        int n_retries = 0;
        int n_yields = 0;
        
        // A tag mismatch means a push has stored nano but not yet secs, so both are read again.
        // Every second consecutive miss on the same tag yields the thread.
        for (int tag = (n & NANO_TAG_MASK); 
                (s & SECS_TAG_MASK) >> 32 != tag;
                tag = (n & NANO_TAG_MASK)) {
            n_retries++;
            
            if (prev == tag) {
                n_yields++;
                Thread.yield(); //give time for other threads to do their thing.
                prev = -1;
            } else {
                prev = tag;
            }
            
            s = secs;
            n = nano.get();
        }

        s = s & SECS_VALUE_MASK;
        n = n & NANO_VALUE_MASK;

        // For example, 5 seconds and 31,250,000 ticks give 5,000 + 500 = 5,500 ms.
        return s * 1000 + n / MAX_TICKS_PER_MS;
    }
    
    /**
     * Schedule a transmit operation for a given number of bytes, returning
     * the expected time of completion for that operation as modeled by the
     * transmit clock.
     *
     * @param nBytes  the number of bytes being transmitted in the operation.
     *
     * @return a timestamp showing when the transmission will finish, adjusted
     *         for any pending prior messages already scheduled.
     */

    public long schedule(int nBytes) {
        // Duration in nanoseconds: 1,500 bytes at 125,000 bytes per second give 12,000,000 ns.
        // Longer durations are pushed one second at a time so each part fits the int argument.
        long nanos = (nBytes * NANOS_PER_SECOND) / speed;
        while (nanos > NANOS_PER_SECOND) {
            push((int)NANOS_PER_SECOND);
            nanos -= NANOS_PER_SECOND;
        }
        return push((int)nanos);
    }

    /**
     * Push the clock forward for the duration specified, returning the new
     * clock position as a timestamp.  This method is similar to the 
     * <code>schedule()</code> method except that the duration to push 
     * forward is given in nanoseconds, and is kept internally in 1/TPS
     * second ticks -- a higher resolution than 1 millisecond.
     *
     * @param duration in nanoseconds to push the clock
     *
     * @return a millisecond timestamp showing when clock is after push
     */
    public long push(int duration) {
        boolean trying = true;
        boolean inc;
        long s;
        long sv;
        int nv;
        int tag;
        int ntag;
        int n;
        long now;
        long ns;
        int nn;
        int prev;
        long base_ms;
        long base_s;
        int    base_n;
        int    n_retries = 0;
        int    n_yields = 0;
        // Rounds to the nearest tick: 12,000,000 ns become (12,000,000 + 8) >> 4 = 750,000 ticks.
        // The shift equals a division by SPT only while TPS stays 62,500,000.
        int    delta = (duration + (int)SPT/2) >> 4; //now in # of ticks (SPT is 16)
        
        //Can't let the non-zero ticks slip to a zero until timestamp updated.
        if (delta == 0) {
            delta = 1;
        }

        do {
            s    = secs;
            n    = nano.get();
            sv   = s & SECS_VALUE_MASK;
            nv   = n & NANO_VALUE_MASK;
            tag  = n & NANO_TAG_MASK;
            ntag = tag;
            prev = -1;
        
            // The wall time is split the same way; a millisecond part of 250 gives 250 * 62,500 =
            // 15,625,000 ticks.
            now = System.currentTimeMillis();
            ns  = now/1000L;
            nn  = (int)((now%1000L)*MAX_TICKS_PER_MS);

            inc = false;
            
            // Start from whichever is later, the wall clock or the scheduled position, so an idle
            // clock restarts at now instead of building up a backlog.
            if (ns > sv) {
                base_s = ns;
                base_n = nn;
            } else if (ns < sv) {
                base_s = sv;
                base_n = nv;
            } else {
                if (nn > nv) {
                    base_s = ns;
                    base_n = nn;
                } else {
                    base_s = sv;
                    base_n = nv;
                }
            }

            base_n += delta;
            
            // Carry into the next second and bump the tag. For example, 62,400,000 + 750,000 ticks
            // become 650,000 ticks in the next second.
            if (base_n > MAX_NANO) {
                inc    = true;
                ntag   = tag + TAG_INC;
                base_s += base_n/MAX_NANO;
                base_n = base_n%MAX_NANO;
            } else {
                // Moving up to the wall clock's second also changes secs, so it needs a new tag
                // too.
                if (base_s != sv) {
                    inc    = true;
                    ntag   = tag + TAG_INC;
                }
            }

            // Milliseconds are taken before the tag bits are merged into the stored values.
            base_ms = base_s * 1000L + (base_n / MAX_TICKS_PER_MS);
            base_n  = base_n | ntag;
            base_s  = base_s | ((long)ntag << 32);

            //Both counters must carry the same tag, otherwise start over.
            if ((s & SECS_TAG_MASK) >> 32 != tag) {
                n_retries++;
                
                if (prev == tag) {
                    n_yields++;
                    Thread.yield(); //give time for other threads to do their thing.
                    prev = -1;
                } else {
                    prev = tag;
                }
                
                continue;
            }

            trying = true;

            // Only nano is compared-and-set; secs is written afterwards, so readers see mismatched
            // tags until both are stored.
            while (trying) {
                trying = false;
            
                if (nano.compareAndSet(n, base_n)) {
                    if (inc) {
                        //volatile write; readers verify the tags match
                        secs   = base_s;
                    }
                    
                    return base_ms;
                } else {
                    // After a failed exchange this attempt never writes secs. The fast path only
                    // adds delta to a value another thread has already installed.
                    inc = false;
                    //check to see if new tag has been set and we can simply 
                    //update since it won't auto increment a wrong value...
                    n = nano.get();
                    n_retries++;
                    
                    // Reuse the other thread's value only if it carries the tag this attempt
                    // expected and adding delta stays within the second; otherwise the outer loop
                    // recomputes from the clock.
                    if (((n & NANO_TAG_MASK) == (base_n & NANO_TAG_MASK))
                            && ((n & NANO_VALUE_MASK) + delta) < MAX_NANO) {
                        trying = true;
                        base_n = n + delta;
                        base_ms = (base_s & SECS_VALUE_MASK) * 1000L +
                            ((base_n & NANO_VALUE_MASK) / MAX_TICKS_PER_MS);
                    }
                }
            }
        } while (true);
    }
}
