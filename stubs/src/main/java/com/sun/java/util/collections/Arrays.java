/*
 * Stand-in for the old collections backport (com.sun.java.util.collections), which no
 * registry serves: only the members the project calls, handing on to java.util.
 */
package com.sun.java.util.collections;

public class Arrays
{
    private Arrays()
    {
    }

    public static boolean equals(byte[] a, byte[] b)
    {
        return java.util.Arrays.equals(a, b);
    }
}
