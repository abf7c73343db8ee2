package com.dormelio.jinx;

/**
 * Thrown if there is conflict in the name trying to be used.
 *
 */
public class JinxNameInUseException
    extends JinxConnectionException
{
    /**
     * create.
     */
    public JinxNameInUseException()
    {
        // No message is given, so getMessage() returns null.
        super();
    }

    /**
     * create with message.
     *
     * @param msg the message to transmit
     */
    public JinxNameInUseException(String msg)
    {
        super(msg);
    }
}

/* end of source file */
