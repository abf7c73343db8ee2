package com.dormelio.classroom.client.messaging;

import com.google.inject.ImplementedBy;

import java.util.List;

/**
 * With no explicit binding, Guice builds MessageRouterImpl for this interface. Type mappings and
 * the master listener list are separate, so removeListener leaves a listener in the master list.
 */
@ImplementedBy(MessageRouterImpl.class)
public interface MessageRouter {
    
    /**
     * Adds the listener to the master listener list and informs it
     * of every publisher registered so far.
     */
    void registerListener(MessageListener listener);
    
    /**
     * Adds a listener for the given message types.
     */
    void addListener(MessageListener listener, List<MessageType> types);
    
    /** 
     * Adds a listener for all message types of the
     * currently registered publishers.
     */
    void addListener(MessageListener listener);
    
    /**
     * Removes the specified listener from all TypeListener mappings
     */
    void removeListener(MessageListener listener);
    
    /**
     * Removes the specified listener from TypeListener mappings
     * for the passed in types. 
     */
    void removeListener(MessageListener listener, List<MessageType> types);
    
    /**
     * Removes the listener from all type mappings and additionally
     * from the master listener list
     */
    void permanentlyRemoveListener(MessageListener listener);
    
    /**
     * Publishers can register with the MessageRouter and thus be made known to all listeners
     * in the master listener list.
     */
    void registerPublisher(MessagePublisher publisher);
    
    /**
     * Given a Message, the router provides the Message
     * to all listeners who have indicated interest in the Message's
     * MessageType via a call to addListener.
     */
    void send(Message message);
}
