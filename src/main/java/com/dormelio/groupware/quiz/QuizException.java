package com.dormelio.groupware.quiz;

import com.dormelio.jinx.ClientList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The failure of a quiz operation: a quiz that is invalid or cannot be read, or a request
 * that the library or the server refused. The reason is the failure code of the
 * {@link QuizProtocol} (FAIL_*), which is also the command of the message carrying the
 * exception on the quiz channel.
 */
public abstract class QuizException extends Exception
{
    /** Why the operation failed: a QuizProtocol FAIL_* code. */
    protected byte reason;

    /** The request that failed: a QuizProtocol command code. */
    protected byte request;

    /** The quiz concerned, 0 if none. */
    protected long id;

    /** The client list that names the clients a message refers to, if known. */
    protected ClientList clients;

    /**
     * Reads an exception sent on the quiz channel.
     *
     * @param cmd the command of the message, which is the exception's reason
     * @param in the stream holding what {@link #encode} wrote
     * @param close whether to close the stream afterwards
     * @return the exception
     * @throws IOException the stream could not be read, or holds no known exception
     */
    public static QuizException read(byte cmd, DataInputStream in, boolean close) throws IOException
    {
        if (cmd == QuizProtocol.FAIL_INVALID)
        {
            return new QuizInvalidException(cmd, in, close);
        }
        if ((cmd >= QuizProtocol.FAIL) && (cmd < QuizProtocol.FAIL_INVALID))
        {
            return new QuizRequestException(cmd, in, close);
        }
        throw new IOException("Not a quiz exception: " + cmd);
    }

    /**
     * Writes the exception, less its reason (the message's command), for {@link #read}.
     *
     * @param out the stream
     * @param close whether to close the stream afterwards
     */
    public abstract void encode(DataOutputStream out, boolean close);

    /**
     * @return why the operation failed: a QuizProtocol FAIL_* code
     */
    public byte getReason()
    {
        return reason;
    }

    /**
     * @return the request that failed
     */
    public byte getRequest()
    {
        return request;
    }

    /**
     * @param request the request that failed
     */
    public void setRequest(byte request)
    {
        this.request = request;
    }

    /**
     * @return the quiz concerned, 0 if none
     */
    public long getID()
    {
        return id;
    }

    /**
     * @param clients the client list that names the clients the exception refers to
     */
    public void setClientList(ClientList clients)
    {
        this.clients = clients;
    }
}
