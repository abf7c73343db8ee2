/*
 * Stand-in for the old collections backport (com.sun.java.util.collections), which no
 * registry serves: only the members the project calls, handing on to java.util.
 */
package com.sun.java.util.collections;

public abstract class AbstractList extends CollectionView
{
    AbstractList(java.util.List<Object> items)
    {
        super(items);
    }

    private java.util.List<Object> list()
    {
        return (java.util.List<Object>)items;
    }

    public Object get(int index)
    {
        return list().get(index);
    }

    public Object remove(int index)
    {
        return list().remove(index);
    }

    public int indexOf(Object o)
    {
        return list().indexOf(o);
    }
}
