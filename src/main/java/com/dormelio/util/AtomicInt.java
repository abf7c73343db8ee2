package com.dormelio.util;

/**This class provides atomic access to 32-bit integer values.  Instances of this
 * class can only be created through the {@link #getInstance} static method.
 */

public class AtomicInt {
    /**
     * Volatile so get() can read without the lock. Every write holds the lock, which keeps the
     * read-modify-write steps atomic against each other.
     */
    private volatile int value = 0;

    private Object       lock  = new Object();
    
    private static Class opt   = null;
    static {
        /**An optimized subclass is used if it can be loaded.
         * Else, a synchronized approach is used.
         */
        try {
            opt = Class.forName("com.dormelio.util.opt.OptAtomicInt");
        } catch (Throwable t) {
            opt = null;
        }
    }
    
    protected AtomicInt() {
    }
    
    public int get() { 
        return value; 
    }
    
    public void set(int value) {
        synchronized (lock) {
            this.value = value;
        }
    }
    
    public int getAndSet(int value) { 
        int v;
        synchronized (lock) {
            v = this.value;
            this.value = value;
        }
        
        return v;
    }
    
    public int getAndIncrement() {
        return getAndAdd(1);
    }
    
    public int getAndAdd(int n) { 
        int base;
        synchronized (lock) {
            base = value;
            // Overflow wraps. With value 5, n 3 returns 5 and leaves 8; Integer.MAX_VALUE plus 1
            // becomes Integer.MIN_VALUE.
            value += n;
        }
        return base;
    }
    
    public boolean compareAndSet(int oldValue, int newValue) {
        boolean result = false;
        synchronized (lock) {
            if (value == oldValue) {
                value = newValue;
                result = true;
            }
        }
        return result;
    }
    
    public static AtomicInt getInstance(int initial) {
        AtomicInt atom = null;
        
        if (opt != null) {
            try {
                // The loaded class must extend AtomicInt and have an accessible no-arg
                // constructor. Any failure falls back to the plain class.
                atom = (AtomicInt)opt.newInstance();
            } catch (Throwable t) {
                atom = new AtomicInt();
            }
        } else {
            atom = new AtomicInt();
        }
        
        atom.set(initial);
        return atom;
    }
}
