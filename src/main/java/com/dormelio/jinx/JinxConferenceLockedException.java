package com.dormelio.jinx;

/**
 * Thrown if access to a particular conference is denied because it is locked.
 *
 */
public class JinxConferenceLockedException
    extends JinxConnectionException
{
    /**
     * create.
     */
    public JinxConferenceLockedException()
    {
        // No message is supplied here, so getMessage() returns null.
        super();
    }

    /**
     * create with message.
     *
     * @param msg the message to transmit
     */
    public JinxConferenceLockedException(String msg)
    {
        super(msg);
    }
}

/* end of source file */
