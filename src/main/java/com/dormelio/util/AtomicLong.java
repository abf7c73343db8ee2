/*
 * Holds a long that threads read through a volatile field and change under a private lock, so each
 * read-modify-write step is atomic. getInstance is the factory: it instantiates an optional
 * subclass found by name when the class initializes, otherwise this synchronized base class, and
 * then stores the initial value.
 */
package com.dormelio.util;

/**
 * This class provides atomic access to long values.
 */

public class AtomicLong {
    private volatile long value = 0;

    private Object lock = new Object();

    private static Class opt = null;
    static {
        /**
         * An optimized subclass is used if it can be loaded. Else, a
         * synchronized approach is used.
         */
        try {
            opt = Class.forName("com.dormelio.util.opt.OptAtomicLong");
        } catch (Throwable t) {
            opt = null;
        }
    }

    protected AtomicLong() {
    }

    public long get() {
        return value;
    }

    public void set(long value) {
        synchronized (lock) {
            this.value = value;
        }
    }

    public long getAndSet(int x) {
        long v;
        synchronized (lock) {
            v = this.value;
            this.value = x;
        }
        return v;
    }

    public boolean compareAndSet(long oldValue, long newValue) {
        boolean result = false;
        synchronized (lock) {
            if (value == oldValue) {
                value = newValue;
                result = true;
            }
        }
        return result;
    }

    public long getAndIncrement() {
        return getAndAdd(1);
    }

    /**
     * Addition wraps on overflow like plain long arithmetic, so Long.MAX_VALUE plus 1 becomes
     * Long.MIN_VALUE, while the caller gets the prior value.
     */
    public long getAndAdd(long n) {
        long base;
        synchronized (lock) {
            base = value;
            value += n;
        }
        return base;
    }

    public static AtomicLong getInstance(long initial) {
        AtomicLong atom = null;

        if (opt != null) {
            try {
                // Any failure to instantiate the subclass falls back to the base class, so
                // getInstance does not throw for that reason.
                atom = (AtomicLong) opt.newInstance();
            } catch (Throwable t) {
                atom = new AtomicLong();
            }
        } else {
            atom = new AtomicLong();
        }

        atom.set(initial);
        return atom;
    }
}
