package com.dormelio.groupware.transfer.module;

import java.math.BigInteger;
import java.util.EventObject;

/**
 * A file identifier that the server assigned to a request, with the
 * authorization code (the secret the request's key exchange agreed on) that
 * proves the upload of that file.
 */
public class FIDEvent extends EventObject
{
    private final int request;

    private final int fid;

    private final BigInteger auth;

    /**
     * @param src the {@link FIDClient} that received the assignment
     * @param request the request identifier
     * @param fid the assigned file identifier
     * @param auth the authorization code
     */
    public FIDEvent(Object src, int request, int fid, BigInteger auth)
    {
        super(src);
        this.request = request;
        this.fid = fid;
        this.auth = auth;
    }

    public int getRequestID()
    {
        return request;
    }

    public int getFID()
    {
        return fid;
    }

    public BigInteger getAuthCode()
    {
        return auth;
    }
}
