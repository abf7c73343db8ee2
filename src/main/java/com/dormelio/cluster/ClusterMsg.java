package com.dormelio.cluster;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A message sent between the nodes of a cluster through a {@link CQueue}. It carries a version,
 * fields given as pairs of field id and value, and, for requests that wait for a reply, the
 * request id and the name of the queue that the reply goes to.
 */
public abstract class ClusterMsg implements Serializable
{
    private static final long serialVersionUID = 1L;

    private short version;
    private Map<Short, Long> fields = new HashMap<Short, Long>();
    private long requestID;
    private String returnQueue;

    /**
     * @param version the version of the message format.
     * @param argPairs field ids, each followed by its value.
     */
    protected ClusterMsg(short version, short... argPairs)
    {
        this.version = version;
        setArgPairs(argPairs);
    }

    /**
     * Sets fields, given as field ids each followed by its value.
     */
    protected void setArgPairs(short... argPairs)
    {
        for (int i = 0; i + 1 < argPairs.length; i += 2)
        {
            fields.put(argPairs[i], (long) argPairs[i + 1]);
        }
    }

    /**
     * @return the value of the field, or 0 where it is not set.
     */
    public long getFieldAsLong(short field)
    {
        Long value = fields.get(field);

        return value == null ? 0 : value.longValue();
    }

    public short getVersion()
    {
        return version;
    }

    public long getRequestID()
    {
        return requestID;
    }

    public void setRequestID(long requestID)
    {
        this.requestID = requestID;
    }

    /**
     * @return the name of the queue a reply goes to, or null where none is wanted.
     */
    public String getReturnQueue()
    {
        return returnQueue;
    }

    public void setReturnQueue(String returnQueue)
    {
        this.returnQueue = returnQueue;
    }
}
