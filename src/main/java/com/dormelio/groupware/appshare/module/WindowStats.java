/*
 * Keeps a circular list of open or closed periods covering the last mSec milliseconds, plus
 * running totals of open and closed time. The constructor seeds one open period spanning the whole
 * window. Each setOpen call first runs trim, then adds the time since the newest period ended as a
 * new head period in the given state. Dropped nodes go to a free list that getPeriod reuses.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.util.Debug;

/**
 * Tracks how much of a sliding time window was spent open or closed.
 */
public class WindowStats {
    private Period head = null;
    private Period free = null;

    /**
     * Window length in milliseconds; mSecOpen and mSecClosed are the summed durations of the
     * listed periods, kept in step by setOpen and trim.
     */
    private long mSec = 0;
    private long mSecOpen = 0;
    private long mSecClosed = 0;

    public WindowStats(long length) {
        mSec = length;
        head = new Period(System.currentTimeMillis(), mSec, true);
        mSecOpen = mSec;
    }

    public void open() {
        setOpen(true);
    }

    public void close() {
        setOpen(false);
    }

    public void setOpen(boolean isOpen) {
        Debug.lockEnter(this, "setOpen", null, this);

        synchronized (this) {
            long now = System.currentTimeMillis();
            // Time since the newest period ended, capped at the window length; two calls in the
            // same millisecond give 0 and record nothing.
            long len = now - head.time;

            if (len > mSec) len = mSec;
            if (len > 0) {
                trim(now);

                Period next = getPeriod(now, len, isOpen);
                // The head is the newest period, so head.prev is the oldest.
                next.insertBefore(head);
                head = next;

                if (isOpen) {
                    mSecOpen += len;
                } else {
                    mSecClosed += len;
                }
            }
        }

        Debug.lockLeave(this, "setOpen", null, this);
    }

    public float getOpenFraction() {
        return ((float)mSecOpen / (float)mSec);
    }

    public float getClosedFraction() {
        return ((float)mSecClosed / (float)mSec);
    }

    private Period getPeriod(long now, long len, boolean isOpen) {
        if (len > mSec) len = mSec;

        Period rval = null;
        if (free != null) {
            rval = free;
            free = rval.remove();
            rval.time = now;
            rval.duration = len;
            rval.open = isOpen;

        } else {
            rval = new Period(now, len, isOpen);
        }

        return rval;
    }

    // Drops or shortens the oldest periods so that only the last mSec are counted.
    private void trim(long now) {
        // Example: with mSec 1000 and now 5000, start is 4000; a tail ending at 4200 with duration
        // 500 began at 3700, so delta is 300 and the tail shrinks to 200.
        long start = now - mSec;
        Period tail = head.prev;
        long delta = start - (tail.time - tail.duration);

        while (delta > 0) {
            if (delta < tail.duration) {
                tail.duration -= delta;
                if (tail.open) {
                    mSecOpen -= delta;
                } else {
                    mSecClosed -= delta;
                }
                return;

            } else {
                // remove returns the old head, or null when the tail was the only node.
                head = tail.remove();
                if (tail.open) {
                    mSecOpen -= tail.duration;
                } else {
                    mSecClosed -= tail.duration;
                }
                // Adds the node to the free ring and makes it the front.
                tail.insertBefore(free);
                free = tail;

                if (head == null) return;
            }

            tail = head.prev;
            delta = start - (tail.time - tail.duration);
        }
    }


    // Node of a circular doubly linked list; time is the end of the period.
    private static final class Period {
        public long time = 0;
        public long duration = 0;
        public boolean open = false;
        public Period next = null;
        public Period prev = null;


        public Period(long t, long l, boolean o) {
            time = t;
            duration = l;
            open = o;
            next = this;
            prev = this;
        }

        public void insertBefore(Period p) {
            if (p == null) return;
            next = p;
            prev = p.prev;
            prev.next = this;
            next.prev = this;
        }

        /**
         * Unlinks this node, leaves it self-linked and returns its former next, or null if it was
         * alone.
         */
        public Period remove() {
            if (next == this) return null;
            Period tmp = next;
            prev.next = next;
            next.prev = prev;
            next = this;
            prev = this;
            return tmp;
        }
    }
}
