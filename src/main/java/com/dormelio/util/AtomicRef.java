/*
 * Holds an Object reference that threads read through a volatile field and replace under a private
 * lock. getInstance picks an optional subclass loaded by name when the class initializes, falls
 * back to this synchronized base class, and stores the initial reference.
 */
package com.dormelio.util;

/**
 * This class provides atomic access to an Object value.
 */

public class AtomicRef {

    /**
     * Being volatile lets get read without taking the lock and still see the latest set.
     */
    private volatile Object value = null;

    private Object lock = new Object();

    private static Class opt = null;
    static {
        /**
         * An optimized subclass is used if it can be loaded. Else, a
         * synchronized approach is used.
         */
        try {
            opt = Class.forName("com.dormelio.util.opt.OptAtomicRef");
        } catch (Throwable t) {
            opt = null;
        }
    }

    protected AtomicRef() {

    }

    public Object get() {
        return value;
    }

    public void set(Object value) {
        synchronized (lock) {
            this.value = value;

        }

    }

    public Object getAndSet(Object value) {
        Object v;
        synchronized (lock) {
            v = this.value;
            this.value = value;
        }

        return v;
    }

    public boolean compareAndSet(Object oldValue, Object newValue) {
        boolean result = false;
        synchronized (lock) {
            // Comparison is by identity with ==, not equals, so an equal but distinct object does
            // not match.
            if (value == oldValue) {
                value = newValue;
                result = true;
            }
        }
        return result;
    }

    public static AtomicRef getInstance(Object initial) {
        AtomicRef atom = null;

        if (opt != null) {
            try {
                atom = (AtomicRef) opt.newInstance();
            } catch (Throwable t) {
                atom = new AtomicRef();
            }
        } else {
            atom = new AtomicRef();
        }

        atom.set(initial);
        return atom;
    }
}
