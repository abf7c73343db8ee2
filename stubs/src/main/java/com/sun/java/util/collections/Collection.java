/*
 * Stand-in for the old collections backport (com.sun.java.util.collections), which no
 * registry serves: only the members the project calls, handing on to java.util.
 */
package com.sun.java.util.collections;

public interface Collection
{
    int size();

    boolean isEmpty();

    boolean contains(Object o);

    Iterator iterator();

    boolean add(Object o);

    boolean addAll(Collection c);

    boolean remove(Object o);

    void clear();

    Object[] toArray(Object[] a);
}
