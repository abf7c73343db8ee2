package com.dormelio.jinx;

/**
 * Thrown if there is a problem with requesting a channel.
 *
 */
public class JinxChannelException
    extends JinxException
{
    /**
     * create.
     */
    public JinxChannelException()
    {
        // Constructed without a message; getMessage() then returns null.
        super();
    }

    /**
     * exception with a text string.
     *
     * @param msg the error message
     */
    public JinxChannelException(String msg)
    {
        super(msg);
    }
}

/* end of source file */
