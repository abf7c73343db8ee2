/*
 * Stand-in for the old collections backport (com.sun.java.util.collections), which no
 * registry serves: only the members the project calls, handing on to java.util.
 */
package com.sun.java.util.collections;

/** The Collection members, handed on to a java.util collection. */
class CollectionView implements Collection
{
    final java.util.Collection<Object> items;

    CollectionView(java.util.Collection<Object> items)
    {
        this.items = items;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isEmpty()
    {
        return items.isEmpty();
    }

    public boolean contains(Object o)
    {
        return items.contains(o);
    }

    public Iterator iterator()
    {
        final java.util.Iterator<Object> it = items.iterator();
        return new Iterator()
        {
            public boolean hasNext()
            {
                return it.hasNext();
            }

            public Object next()
            {
                return it.next();
            }

            public void remove()
            {
                it.remove();
            }
        };
    }

    public boolean add(Object o)
    {
        return items.add(o);
    }

    public boolean addAll(Collection c)
    {
        boolean changed = false;
        for (Iterator i = c.iterator(); i.hasNext();)
        {
            changed |= add(i.next());
        }
        return changed;
    }

    public boolean remove(Object o)
    {
        return items.remove(o);
    }

    public void clear()
    {
        items.clear();
    }

    public Object[] toArray(Object[] a)
    {
        return items.toArray(a);
    }

    public boolean equals(Object o)
    {
        return (o instanceof CollectionView) ? items.equals(((CollectionView)o).items) : false;
    }

    public int hashCode()
    {
        return items.hashCode();
    }

    public String toString()
    {
        return items.toString();
    }
}
