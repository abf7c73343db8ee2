/*
 * Stand-in for the old collections backport (com.sun.java.util.collections), which no
 * registry serves: only the members the project calls, handing on to java.util.
 */
package com.sun.java.util.collections;

public interface Iterator extends java.util.Iterator<Object>
{
    boolean hasNext();

    Object next();

    void remove();
}
