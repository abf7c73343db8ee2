package com.dormelio.jinx;

/**
 * Thrown if access to a particular conference is denied.
 *
 */
public class JinxAccessDeniedException
    extends JinxConnectionException
{
    /**
     * create.
     */
    public JinxAccessDeniedException()
    {
        // Without a message, getMessage() returns null.
        super();
    }

    /**
     * create with message.
     *
     * @param msg the message to transmit
     */
    public JinxAccessDeniedException(String msg)
    {
        super(msg);
    }
}

/* end of source file */
