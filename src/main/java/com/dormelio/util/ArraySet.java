package com.dormelio.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A set kept in an array list: it holds each element once, in the order the elements were
 * first added.
 *
 * @param <E> The element type
 */
public class ArraySet<E> extends AbstractSet<E>
{
    private final ArrayList<E> elements;

    public ArraySet()
    {
        elements = new ArrayList<E>();
    }

    public ArraySet(int initialCapacity)
    {
        elements = new ArrayList<E>(initialCapacity);
    }

    public ArraySet(Collection<? extends E> c)
    {
        this(c.size());
        addAll(c);
    }

    @Override
    public boolean add(E e)
    {
        if (elements.contains(e))
        {
            return false;
        }
        return elements.add(e);
    }

    @Override
    public Iterator<E> iterator()
    {
        return elements.iterator();
    }

    @Override
    public int size()
    {
        return elements.size();
    }
}
