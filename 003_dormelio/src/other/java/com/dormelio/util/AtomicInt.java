package com.dormelio.util;

/**
 * This class models an atomic integer similar to java.util.concurrent.AtomicInteger.
 * Refer to that class for more details on the methods exposed.
 */
public class AtomicInt
{
    /**
     * Volatile so get() can read without the lock and still see the latest value written under it.
     */
    private volatile int value = 0;
    private Object lock = new Object();
    private static Class optClass;

    static {
        optClass = null;
        try {
            // Loaded by name so this class still works when the optimized subclass is absent; any
            // failure leaves the plain implementation in use.
            optClass = Class.forName("com.dormelio.util.OptAtomicInt");
        } catch (Throwable t) {
            optClass = null;
        }
    }   // static initializer

    /**
     * This is a default constructor that is protected. If you want an instance, use
     * getInstance() to get an instance of a class based on whether or not optimized
     * classes will work on this system.
     */
    protected AtomicInt()
    {
        super( );
    }

    /**
     * Returns the value of this atomic integer (without synchronization or locks).
     *
     * @return the current value.
     */
    public int get()
    {
        return value;
    }

    /**
     * Sets the value of the atomic integer regardless of current value (under the lock).
     *
     * @param value the new value.
     */
    public void set(int value)
    {
        synchronized (lock) {
            this.value = value;
        }
    }

    /**
     * If the value of this atomic integer is equal to the expected value, then set it to the new
     * value. This will use locking to ensure that only one change is done if multiple threads are
     * using this integer.
     *
     * @param oldValue the expected value.
     * @param newValue the new value.
     * @return a flag indicating whether the atomic values is set.
     */
    public boolean compareAndSet(int oldValue, int newValue)
    {
        boolean result = false;
        synchronized (lock) {
            if (value == oldValue) {
                value = newValue;
                result = true;
            }
        }
        return result;
    }


    /**
     * Create an instance of an atomic integer. If the OptAtomicInt class can be loaded and
     * instantiated then it is used, otherwise, the base AtomicInt class is used.
     *
     * @param value the initial value of the atomic integer.
     * @return the instance newly created.
     */
    public static AtomicInt getInstance(int value)
    {
        AtomicInt atom = null;
        if (optClass != null) {
            try {
                // newInstance needs an accessible no-argument constructor. Any failure here, not
                // just a missing class, falls back to the base class.
                atom = (AtomicInt) optClass.newInstance();
            } catch (Throwable t) {
                atom = new AtomicInt();
            }
        } else {
            atom = new AtomicInt();
        }
        // The initial value is applied after construction, so it goes through the instance's own
        // set.
        atom.set(value);
        return atom;
    }   // getInstance( int)
}   // end class AtomicInt
