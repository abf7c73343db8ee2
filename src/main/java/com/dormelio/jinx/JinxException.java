package com.dormelio.jinx;

/**
 * Base class for exceptions from the networking code.
 *
 */
public class JinxException
    extends Exception
{
    /**
     * create.
     */
    public JinxException()
    {
        // Root of this package's checked exceptions; this form has no message.
        super();
    }

    /**
     * exception with a text string.
     *
     * @param msg the error message
     */
    public JinxException(String msg)
    {
        super(msg);
    }
}

/* end of source file */
