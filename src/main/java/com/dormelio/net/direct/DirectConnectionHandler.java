package com.dormelio.net.direct;

import com.dormelio.net.ConnectionHandler;
import com.dormelio.net.Endpoint;
import com.sun.java.util.collections.LinkedList;

/**
 * The handler of plain, untunnelled connections: it takes any connection
 * and hands it to the listener as it is.
 */
public class DirectConnectionHandler
    implements ConnectionHandler
{
    public boolean isUniversal()
    {
        return true;
    }

    public boolean check(Endpoint ep)
    {
        return true;
    }

    public void accept(Endpoint ep, LinkedList queue)
    {
        synchronized (queue)
        {
            queue.addLast(ep);
            queue.notifyAll();
        }
    }
}
