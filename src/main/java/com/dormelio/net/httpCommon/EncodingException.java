package com.dormelio.net.httpCommon;

import java.io.IOException;

/**
 * A class for encoding exceptions.
 */
public class EncodingException
        extends IOException
{
    /**
     * Creates an exception with no extra information.
     */
    public EncodingException()
    {
        super();
    }

    /**
     * Creates an exception with detailed information.
     *
     * @param msg details about the source of the exception.
     */
    public EncodingException(String msg)
    {
        // Extends IOException, so callers that handle IOException also catch this.
        super(msg);
    }
}
