package com.dormelio.jinx.provider;

/**
 * Thrown when something is asked of the session before its connection has
 * been provided.
 */
public class UninitializedException
    extends RuntimeException
{
    public UninitializedException(String msg)
    {
        super(msg);
    }
}
