package com.dormelio.util;

import java.util.Iterator;

/**
 * This class implements the framework to provide atomic references to a chain of objects used
 * as an object pool. Implementations provide atomic insertion and removal of
 * <code>Chained</code> objects as well as scavenging of the pool.
 *
 * <span size="+1"><em>Implementation Note: The implementation class is selected by mode (see
 * <code>MODE_XXX</code> constants); the chained objects store their link in the
 * <code>poNext</code> field of <code>Chained</code>.
 * </em></span>
 */
public abstract class ChainHead
{
    /**
     * This is a marker that is assigned (and never modified) for use as the next pointer in an
     * object that is being used for scavenging pooled objects.
     */
    protected static final Chained SCAVENGE_MARKER = new Chained();

    /**
     * This is a constant signalling that no specific chain head implementation was requested.
     */
    public static final int MODE_DEFAULT = 0;
    /**
     * This is a constant selecting the locked chain head implementation.
     */
    public static final int MODE_LOCKED = 1;
    /**
     * This is a constant selecting the half locked chain head implementation.
     */
    public static final int MODE_HALF_LOCKED = 2;
    /**
     * This is a constant selecting the unlocked chain head implementation.
     */
    public static final int MODE_UNLOCKED = 3;

    /**
     * Records the object type that is being used for chain heads.
     */
    private static Class [ ] headClass;
    /**
     * Records the current chain head mode selection (defaults to <code>MODE_DEFAULT</code>).
     */
    private static int headMode = MODE_DEFAULT;

    /**
     * Records the maximum size of each object pool allowed (default is 2048).
     */
    private static int poolSize = 2048;

    static Class genericChainHeadClass;
    static Class chainHeadClass;

    static {
        // Build the array of head classes and select a preferred default
        headClass = new Class [4];
        // The locked implementation is mandatory: classForName throws NoClassDefFoundError if it
        // is missing, which fails class initialization. The other two are optional and stay null
        // when absent.
        headClass [MODE_LOCKED] = (genericChainHeadClass == null) ? (genericChainHeadClass =
                classForName("com.dormelio.util.GenericChainHead")) : genericChainHeadClass;
        try {
            headClass [MODE_HALF_LOCKED] = Class.forName("com.dormelio.util.HalfLockedChainHead");
        } catch (Throwable t) {
            headClass [MODE_HALF_LOCKED] = null;
        }
        try {
            headClass [MODE_UNLOCKED] = Class.forName("com.dormelio.util.UnlockedChainHead");
        } catch (Throwable t) {
            headClass [MODE_UNLOCKED] = null;
        }
        // Later entries overwrite earlier ones, so the default is the highest-numbered available
        // mode: unlocked, then half-locked, then locked.
        for (int i = MODE_LOCKED; i < headClass.length; i++) {
            if (headClass [i] != null) {
                headClass [MODE_DEFAULT] = headClass [i];
            }   // if: found a class
        }   // for: each of the potential head classes
        if (UtilDebug.OBJECT_POOL.show()) {
            // headMode is still MODE_DEFAULT here, so this names the class just chosen as the
            // default.
            Debug.message((chainHeadClass == null) ? (chainHeadClass =
                    classForName("com.dormelio.util.ChainHead"))
                    : chainHeadClass,
                    "<init>",
                    "Using " + headClass [headMode].getName() + " for atomic references.");
        }
    }   // static initializer

    /**
     * This starts a scan of all objects in the pool's free list. All objects <em>not</em> in
     * the free list are assumed to be actively in use. Invocation of
     * <code>endScavenge</code> must follow.
     *
     * @return an iterator over the chained objects being scavenged.
     */
    public abstract Iterator beginScavenge();

    /**
     * This marks the end of scavenging.
     */
    public abstract void endScavenge();

    /**
     * This method performs an atomic insertion in the list.
     *
     * @param chained the object to insert in the list.
     */
    public abstract void insert(Chained chained);

    /**
     * This method performs an atomic removal of the next chained item in the list.
     *
     * @return the object taken from the list.
     */
    public abstract Chained remove();

    /**
     * Create an instance of a chain head. If the selected type cannot be instantiated, the first
     * type that can be instantiated is used and becomes the selected mode.
     *
     * @return the new instance of the chain head.
     */
    public static ChainHead getInstance()
    {
        ChainHead ch = null;

        try {
            // headClass[headMode] is never null. The default slot always holds at least the locked
            // class, setHeadMode rejects null slots, and the fallback below only records non-null
            // ones.
            ch = (ChainHead) headClass [headMode].newInstance();
        } catch (Throwable t) {
            Debug.exception((chainHeadClass == null) ? (chainHeadClass =
                    classForName("com.dormelio.util.ChainHead"))
                    : chainHeadClass,
                    "getInstance",
                    t,
                    true);
            // The fallback scan starts at the default slot and records whichever slot worked, so
            // later calls go straight to that implementation.
            for (int i = 0; i < headClass.length; i++) {
                if (headClass [i] == null) continue;
                try {
                    ch = (ChainHead) headClass [i].newInstance();
                    headMode = i;
                    break;
                } catch (Throwable tt) {
                    // ignore;
                }
            }   // for: each possible type of chain head
        }   // if...else: can't get an instance of the preferred type

        // Reached only if no slot could be instantiated.
        if (ch == null) throw new RuntimeException("Unable to instantiate "
                + "any ChainHead implementation...");
        return ch;
    }   // getInstance()

    /**
     * This method returns the current pooled object set size limit (default is 2048).
     *
     * @return the current size limit of the linked objects.
     */
    public static int getPoolSize()
    {
        return poolSize;
    }   // getPoolSize()

    /**
     * This method sets a new limit on the number of linked items in the pool.
     *
     * @param newSize the size of the largest chain that we allow.
     */
    public static void setPoolSize(int newSize)
    {
        // The value is stored unchecked.
        poolSize = newSize;
    }   // setPoolSize( int)

    /**
     * This method returns the currently selected mode for the chain head implementations.
     *
     * @return the mode code selected (see <code>MODE_XXX</code> code constants).
     */
    public static int getHeadMode()
    {
        return headMode;
    }   // getHeadMode()

    /**
     * This method sets a new mode for the chain head implementations. The mode must be within
     * range and <code>headClass [ mode]</code> must be a non-null value.
     *
     * @param mode the code of the new mode to use (see <code>MODE_XXX</code> code constants).
     */
    public static void setHeadMode(int mode)
    {
        // Validation happens before the assignment, so a rejected mode leaves the current one in
        // place.
        if ((mode < 0) || (mode >= headClass.length)) {
            throw new IllegalArgumentException("Invalid head mode " + mode);
        } else if (headClass [mode] == null) {
            throw new IllegalArgumentException("Unsupported head " + "mode " + mode);
        } else if (UtilDebug.OBJECT_POOL.show()) {
            Debug.message((chainHeadClass == null) ? (chainHeadClass =
                    classForName("com.dormelio.util.ChainHead"))
                    : chainHeadClass,
                    "setHeadMode",
                    "Using " + headClass [mode].getName() + " for atomic references.");
        }   // if...elseif...else: invalid mode
        headMode = mode;
    }   // setHeadMode( int)

    /**
     * Loads a class by name, converting a ClassNotFoundException into a
     * NoClassDefFoundError.
     *
     * @param theName
     *            the name of the class to load
     *
     * @return the class
     */
    static Class classForName(String theName)
    {
        try {
            return Class.forName(theName);
        } catch (ClassNotFoundException cnfe) {
            // convert CNFE to a NoClassDefFoundError
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }   // classForName( String)

    /**
     * This is the iterator implemented for the scavenge method. This object is reused over and over
     * to reduce object creation activity.
     */
    class ChainedIterator implements Iterator
    {
        /**
         * This retains a reference to the starting object (if any remains) after obtaining the
         * live list for scavenging.
         */
        private Chained head = null;
        /**
         * This retains a reference to the object prior to the current one, or null if the current
         * is the first or if no objects have been examined yet.
         */
        private Chained prev = null;
        /**
         * This retains a reference to the current of elements in the object list.
         */
        private Chained curr = null;
        /**
         * This retains a reference to the next object (if any remains) in the list being
         * scavenged.
         */
        private Chained next = null;

        /**
         * This resets this object to start iterating from a new list.
         *
         * @param head the list to iterate over.
         */
        void reset(Chained head)
        {
            // next starts at the head and curr at null, so the first next() returns the head node.
            this.head = head;
            prev = null;
            curr = null;
            next = head;
        }   // reset( Chained)

        /**
         * Provides a reference to the head of the list for use by the chain implementation class.
         *
         * @return the head of the list.
         */
        Chained getHead()
        {
            return head;
        }   // getHead()

        /**
         * This method determines whether calls to <code>next( )</code> would result in
         * <code>null</code>.
         */
        public boolean hasNext()
        {
            return (next != null);
        }   // hasNext()

        /**
         * Obtains the next iterator object.
         */
        public Object next()
        {
            // Once the list is exhausted this returns null instead of throwing
            // NoSuchElementException.
            prev = curr;
            curr = next;
            if (curr != null) {
                next = curr.poNext;
            } else {
                next = null;
            }   // if...else: no current node
            return curr;
        }   // next()

        /**
         * Removes the current item in the iterator.
         */
        public void remove()
        {
            // Precondition: next() has returned a non-null node. Removing the first node moves
            // head, which getHead() then reports to the chain implementation.
            if (prev == null) {
                head = curr.poNext;
            } else {
                prev.poNext = curr.poNext;
            }   // if...else: trying to remove off top of stack
            // curr steps back to prev so the following next() yields the node after the removed
            // one. prev is left unchanged.
            curr = prev;
            if (curr != null) {
                next = prev.poNext;
            } else {
                next = head;
            }   // if...else: no previous node
            return;
        }   // remove()
    }   // end class ChainedIterator
}   // end class ChainHead
