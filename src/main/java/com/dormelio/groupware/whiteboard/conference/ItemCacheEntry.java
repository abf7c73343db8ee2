package com.dormelio.groupware.whiteboard.conference;

/**
 * A serialized item of the {@link ItemCache} and the number of references to it; it starts with
 * one.
 */
public class ItemCacheEntry
{
    private byte[] buffer;
    private int refCount = 1;

    public ItemCacheEntry(byte[] buffer)
    {
        this.buffer = buffer;
    }

    public byte[] getBuffer()
    {
        return buffer;
    }

    public int getRefCount()
    {
        return refCount;
    }

    public int incrementRefCount()
    {
        return ++refCount;
    }

    /**
     * @return the references left
     */
    public int decrementRefCount()
    {
        return --refCount;
    }
}
