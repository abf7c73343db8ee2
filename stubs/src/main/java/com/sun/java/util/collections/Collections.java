/*
 * Stand-in for the old collections backport (com.sun.java.util.collections), which no
 * registry serves: only the members the project calls, handing on to java.util.
 */
package com.sun.java.util.collections;

public class Collections
{
    private Collections()
    {
    }

    /** Sorts a list of Comparable elements into ascending order. */
    public static void sort(AbstractList list)
    {
        java.util.Collections.sort((java.util.List<Object>)list.items, new java.util.Comparator<Object>()
        {
            public int compare(Object a, Object b)
            {
                return ((Comparable)a).compareTo(b);
            }
        });
    }

    public static Collection unmodifiableCollection(Collection c)
    {
        return new CollectionView(java.util.Collections.unmodifiableCollection(((CollectionView)c).items));
    }
}
