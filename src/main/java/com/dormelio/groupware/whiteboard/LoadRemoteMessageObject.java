/*
 * Serializable value holder pairing a URL with the client id, sequence number and action code of a
 * remote load request; the four-argument constructor fills each field through its setter.
 */
package com.dormelio.groupware.whiteboard;

import java.io.Serializable;

public class LoadRemoteMessageObject implements Serializable
{
    /**
     * -1 and null mark fields that were never set, which is what the no-argument constructor
     * leaves behind.
     */
    private int action = -1;
    private short clientId = -1;
    private int sequenceNumber = -1;
    private String url = null;

    public LoadRemoteMessageObject()
    {
    }

    public LoadRemoteMessageObject(String url, short clientId, int sequenceNumber, int action)
    {
        setUrl(url);
        setClientId(clientId);
        setSequenceNumber(sequenceNumber);
        setAction(action);
    }

    // --- Accessors --->
    public int getAction()
    {
        return action;
    }

    public short getClientId()
    {
        return clientId;
    }

    public int getSequenceNumber()
    {
        return sequenceNumber;
    }

    public String getUrl()
    {
        return url;
    }

    public void setAction(int action)
    {
        this.action = action;
    }

    public void setClientId(short clientId)
    {
        this.clientId = clientId;
    }

    public void setSequenceNumber(int sequenceNumber)
    {
        this.sequenceNumber = sequenceNumber;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

}
