/*
 * Stand-in for the old collections backport (com.sun.java.util.collections), which no
 * registry serves: only the members the project calls, handing on to java.util.
 */
package com.sun.java.util.collections;

public class ArrayList extends AbstractList
{
    public ArrayList()
    {
        super(new java.util.ArrayList<Object>());
    }

    public ArrayList(Collection c)
    {
        this();
        addAll(c);
    }
}
