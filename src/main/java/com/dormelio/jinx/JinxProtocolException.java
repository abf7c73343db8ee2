package com.dormelio.jinx;

/**
 * Thrown if there is a protocol violation.
 *
 */
public class JinxProtocolException
    extends JinxException
{
    /**
     * create.
     */
    public JinxProtocolException()
    {
        // No message is given here, so getMessage() returns null.
        super();
    }

    /**
     * create with message.
     *
     * @param msg the message to transmit
     */
    public JinxProtocolException(String msg)
    {
        super(msg);
    }
}

/* end of source file */
