/*
 * Checked exception thrown when no search prefix yields a parameter of the requested name.
 */
package com.dormelio.util;

public class UnknownTuningParamException extends Exception
{
    public UnknownTuningParamException()
    {
        super();
    }

    public UnknownTuningParamException(String msg)
    {
        super(msg);
    }
}
