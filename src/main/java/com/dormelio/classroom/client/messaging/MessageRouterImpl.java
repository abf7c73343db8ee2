/*
 * Singleton router holding a master list of listeners, a registry of publisher metadata and a
 * ListenerMap of type subscriptions. Publishers and listeners meet through newPublisherAvailable.
 * Registering a publisher notifies every listener on the master list, and registering a listener
 * replays every known publisher. Messages travel only through the type map, so a listener that is
 * only on the master list receives none. Both registries share the injected error handler.
 */
package com.dormelio.classroom.client.messaging;

import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.dormelio.util.event.ThrowableListener;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

@Singleton
public class MessageRouterImpl implements MessageRouter {
   
    /**
     * Counts deliveries that returned normally, summed over all messages, while messagesReceived
     * counts messages accepted by send. One message to three listeners, with one failing, adds 1
     * to received and 2 to sent.
     */
    private volatile long messagesSent = 0;
    private long messagesReceived = 0;
    private Logger logger;
    private ListenerRegistry<MessagePublisherMetadata> publishers;
    private ListenerMap listenerTypeMap = new ListenerMap();
    private ListenerRegistry<MessageListener> masterListenerList;
    
    @Inject
    public MessageRouterImpl(Logger logger, ThrowableListener errorHandler) {
        this.logger = logger;
        masterListenerList = new ListenerRegistry<MessageListener>(errorHandler);
        publishers = new ListenerRegistry<MessagePublisherMetadata>(errorHandler);
    }
    
    public void registerPublisher(final MessagePublisher publisher) {
        if (publisher == null) {
            return;
        } 
        
        final MessagePublisherMetadata publisherInfo = publisher.getMessagePublisherMetadata();
        
        // The metadata is stored first, and then every master-list listener is told about it
        // through the registry's fire.
        publishers.add(publisherInfo);
        
        masterListenerList.fire(new FiringFunctor<MessageListener>() {
        	public void fire(MessageListener listener) {
        		listener.newPublisherAvailable(publisherInfo);
        	}
        });
    }
    
    public void registerListener(MessageListener listener) {
        if (listener == null) {
            return;
        } 
        
        addListenerToMaster(listener);
        
        for (MessagePublisherMetadata publisherInfo: publishers) {
            listener.newPublisherAvailable(publisherInfo);
        }
    }
    
    /**
     * Also joins the master list, so the listener hears about future publishers, but its type
     * subscriptions stay exactly as given.
     */
    public void addListener(MessageListener listener, List<MessageType> types) {
        if (listener == null) {
            return;
        }
        addListenerToMaster(listener);
        listenerTypeMap.addListener(listener, types);
    }
    
    public void addListener(MessageListener listener) {
        if (listener == null) {
            return;
        } 
        
        addListenerToMaster(listener);
        
        // Subscribes only to the types of publishers registered at this moment. Later publishers
        // are announced through newPublisherAvailable but are not added to the map here.
        for (MessagePublisherMetadata publisherInfo: publishers) {
            listenerTypeMap.addListener(listener, publisherInfo.getMessageTypes());
        }
    }
    
    /**
     * Drops type subscriptions only; the listener stays on the master list and keeps getting
     * publisher announcements.
     */
    public void removeListener(MessageListener listener) {
        listenerTypeMap.removeListener(listener);
    }
    
    public void removeListener(MessageListener listener, List<MessageType> types) {
        listenerTypeMap.removeListenerFromType(listener, types);
    }
    
    public void permanentlyRemoveListener(MessageListener listener) {
        if (listener == null) {
            return;
        } 
        listenerTypeMap.removeListener(listener);
        masterListenerList.remove(listener);
    }
    
    public void send(Message msg) {
        // Null messages are neither counted nor dispatched.
        if (msg == null) {
            return;
        } else {
            // A message is counted as received before dispatch, even when no listener is
            // subscribed to its type.
            messagesReceived++;
            int count = listenerTypeMap.fireReceiveMessage(msg);
            messagesSent += count;
        }
    }
    
    private void addListenerToMaster(MessageListener listener) {
        if (listener == null) {
            return;
        }
        masterListenerList.add(listener);
    }
    
    @Override
    public String toString() {
        String reply = "";
        reply += "messages sent[" + messagesSent + "]\n";
        reply += "messages received[" + messagesReceived + "]\n";
        reply += "registered publishers[" + publishers.size() + "]\n";
        for (MessagePublisherMetadata metadata: publishers) {
            reply += "   -[" + metadata.getPublisherDisplayName() + "]\n"; 
        }
        reply += "registered listeners[" + masterListenerList.size() + "]\n";
        final StringBuilder listenerDump = new StringBuilder();
        // Listeners are enumerated through the registry's fire, one line each, by class name.
        masterListenerList.fire(new FiringFunctor<MessageListener>() {
        	public void fire(MessageListener listener) {
        		listenerDump.append("   -[").append(listener.getClass().getName()).append("]\n");
        	}
        });
        reply += listenerDump;
        
        return reply;
    }
    
    protected long getListenerCount() {
        return masterListenerList.size();
    }
    
    protected long getPublisherCount() {
        return publishers.size();
    }
    
    protected long getMessageSentCount() {
        return messagesSent;
    }
    
    protected long getMessageReceivedCount() {
        return messagesReceived;
    }
}
