package com.dormelio.jinx;

/**
 * Base class for exceptions raised while establishing a connection.
 *
 */
public class JinxConnectionException
    extends JinxException
{
    /**
     * create.
     */
    public JinxConnectionException()
    {
        // Subclasses are caught as this type. This form carries no message.
        super();
    }

    /**
     * create with message.
     *
     * @param msg the message to transmit
     */
    public JinxConnectionException(String msg)
    {
        super(msg);
    }
}

/* end of source file */
