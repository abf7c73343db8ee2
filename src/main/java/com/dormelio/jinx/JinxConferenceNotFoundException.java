package com.dormelio.jinx;

/**
 * Thrown if access to a particular conference is denied because the conference is not found.
 *
 */
public class JinxConferenceNotFoundException
    extends JinxConnectionException
{
    /**
     * create.
     */
    public JinxConferenceNotFoundException()
    {
        // Without a message, getMessage() on this exception returns null.
        super();
    }

    /**
     * create with message.
     *
     * @param msg the message to transmit
     */
    public JinxConferenceNotFoundException(String msg)
    {
        super(msg);
    }
}

/* end of source file */
