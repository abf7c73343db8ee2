package com.dormelio.net;

import com.sun.java.util.collections.LinkedList;

/**
 * Takes the incoming connections of one protocol for an
 * {@link EndpointListener}. Handlers are found by name:
 * <tt>com.dormelio.net.&lt;name&gt;.&lt;Name&gt;ConnectionHandler</tt>.
 */
public interface ConnectionHandler
{
    /**
     * @return true if this handler takes any connection, so it must be asked
     *         last
     */
    public boolean isUniversal();

    /**
     * @param ep a new incoming connection
     * @return true if the connection uses this handler's protocol
     */
    public boolean check(Endpoint ep);

    /**
     * Take a connection, putting the endpoints it carries, or the
     * IOExceptions it meets, on the listener's queue.
     *
     * @param ep    the connection
     * @param queue the listener's queue, notified when something is added
     */
    public void accept(Endpoint ep, LinkedList queue);
}
