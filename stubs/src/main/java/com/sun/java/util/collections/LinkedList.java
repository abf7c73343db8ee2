/*
 * Stand-in for the old collections backport (com.sun.java.util.collections), which no
 * registry serves: only the members the project calls, handing on to java.util.
 */
package com.sun.java.util.collections;

public class LinkedList extends AbstractList
{
    public LinkedList()
    {
        super(new java.util.LinkedList<Object>());
    }

    private java.util.LinkedList<Object> list()
    {
        return (java.util.LinkedList<Object>)items;
    }

    public void addFirst(Object o)
    {
        list().addFirst(o);
    }

    public void addLast(Object o)
    {
        list().addLast(o);
    }

    public Object getFirst()
    {
        return list().getFirst();
    }

    public Object removeFirst()
    {
        return list().removeFirst();
    }
}
