/*
 * Holds a fixed-length array of references in which each slot is its own AtomicRef, so every
 * per-index operation is atomic for that slot alone, not across slots. getInstance chooses an
 * optional subclass or this class, then init copies the initial values into new slots.
 */
package com.dormelio.util;

/**
 * This class provides atomic access to an array of Object values.
 * 
 */
public class AtomicRefArray {
    private static Class opt = null;
    static {
        /**
         * An optimized subclass is used if it can be loaded. Else, a
         * synchronized approach is used.
         */
        try {
            opt = Class.forName("com.dormelio.util.opt.OptAtomicRefArray");
        } catch (Throwable t) {
            opt = null;
        }
    }

    private AtomicRef[] array;

    protected AtomicRefArray() {
    }

    protected void init(Object[] initial) {
        // The length is fixed here from the initial array; a null array throws
        // NullPointerException, and an empty one yields zero slots.
        array = new AtomicRef[initial.length];
        for (int i = 0; i < array.length; ++i)
            array[i] = AtomicRef.getInstance(initial[i]);
    }

    public int length() {
        return array.length;
    }

    /**
     * The Java array checks the index, so one outside 0 to length minus one throws
     * ArrayIndexOutOfBoundsException.
     */
    public Object get(int idx) {
        return array[idx].get();
    }

    public void set(int idx, Object value) {
        array[idx].set(value);
    }

    public Object getAndSet(int idx, Object value) {
        return array[idx].getAndSet(value);
    }

    public boolean compareAndSet(int idx, Object oldValue, Object newValue) {
        return array[idx].compareAndSet(oldValue, newValue);
    }

    public static AtomicRefArray getInstance(Object[] initial) {
        AtomicRefArray atom = null;

        if (opt != null) {
            try {
                atom = (AtomicRefArray) opt.newInstance();
            } catch (Throwable t) {
                atom = new AtomicRefArray();
            }
        } else {
            atom = new AtomicRefArray();
        }

        atom.init(initial);
        return atom;
    }
}
