/*
 * Stand-in for the old collections backport (com.sun.java.util.collections), which no
 * registry serves: only the members the project calls, handing on to java.util.
 */
package com.sun.java.util.collections;

public class HashSet extends CollectionView implements Set
{
    public HashSet()
    {
        super(new java.util.HashSet<Object>());
    }

    public HashSet(Collection c)
    {
        this();
        addAll(c);
    }

    /** A set backed by a java.util set, such as a map's key set. */
    HashSet(java.util.Set<Object> items)
    {
        super(items);
    }

    /** A shallow copy: the same elements in a new set. */
    public Object clone()
    {
        return new HashSet(this);
    }
}
