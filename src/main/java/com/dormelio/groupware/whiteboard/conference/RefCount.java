/*
 * Counts references; isEmpty holds at or below INITIAL_VALUE, so a fresh default counter already
 * reports empty.
 */
package com.dormelio.groupware.whiteboard.conference;

public class RefCount
{
    public static final int INITIAL_VALUE = 1;
    int refCount = INITIAL_VALUE;

    public RefCount(int refCount)
    {
        this.refCount = refCount;
    }

    public RefCount()
    {
        this(INITIAL_VALUE);
    }

    public void increment()
    {
        refCount++;
    }

    /**
     * Returns whether the count is now empty: from 2, decrement gives 1 and returns true.
     */
    public boolean decrement()
    {
        refCount--;
        return isEmpty();
    }

    public int getRefCount()
    {
        return refCount;
    }

    public boolean isEmpty()
    {
        return refCount <= INITIAL_VALUE;
    }

    public String toString()
    {
        return Integer.toString(refCount);
    }
}
