package com.dormelio.jinx;

/**
 * An interface for a higher-level protocol that "listens" for clients joining
 * or leaving.
 */
public interface ProtocolResponder {

    /**
     * This method is called when the responder is started on a connection.
     *
     * @param connection The connection to attach the responder to. 
     */
    public void join(Connection connection);

    /**
     * This method is called when the responder is being stopped.  It should
     * clear all listeners and dispose all resources allocated by the responder. 
     */
    public void leave();
}
