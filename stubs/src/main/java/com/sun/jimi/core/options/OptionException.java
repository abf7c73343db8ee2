/*
 * Stand-in for the Jimi image library (com.sun.jimi), which no registry serves: only the
 * members the project calls, reading and writing through javax.imageio.
 */
package com.sun.jimi.core.options;

public class OptionException extends Exception
{
    public OptionException(String message)
    {
        super(message);
    }
}
