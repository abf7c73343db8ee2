/*
 * Keeps a two-way index between message listeners and the message types they want, and delivers
 * each message to the listeners filed under its type. listenerToType and typeToListener must stay
 * in step, so every add and remove updates both maps, one type at a time. Dispatch runs on the
 * calling thread. A listener that throws is logged, and delivery continues to the rest.
 */
package com.dormelio.classroom.client.messaging;

import com.dormelio.util.log.LogSupport;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ListenerMap {

    private Map<MessageListener, List<MessageType>> listenerToType = new ConcurrentHashMap<MessageListener, List<MessageType>>();
    private Map<MessageType, List<MessageListener>> typeToListener = new ConcurrentHashMap<MessageType, List<MessageListener>>();
	/**
	 * Starts with the shared LogSupport instance, which initLogger replaces when injection runs.
	 */
	private Logger logger = LogSupport.getInstance();
	
	@Inject
	public void initLogger(Logger logger) {
		this.logger = logger;
	}
    
    /**
     * Does nothing for a null listener or for a null or empty list. Null types are skipped. A
     * repeated pair is stored only once, because each list checks contains before adding.
     */
    public void addListener(MessageListener listener, List<MessageType> types) {
        if (listener == null) {
            return;
        } else if (types == null || types.size() == 0) {
            return;
        } else {
            for (MessageType type: types) {
                if (type == null) {
                    continue;
                }
                addTypeToListenerMap(listener, type);
                addListenerToTypeMap(listener, type);
            }
        }
    }
    
    /**
     * Files the listener under the type in typeToListener, creating the list the first time the
     * type is seen.
     */
    private void addListenerToTypeMap(MessageListener listener, MessageType type) {
        if (typeToListener.containsKey(type)) {
            List<MessageListener> listeners = typeToListener.get(type);
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        } else {
            List<MessageListener> listeners = new ArrayList<MessageListener>();
            listeners.add(listener);
            typeToListener.put(type, listeners);
        }
    }
    
    /**
     * Files the type under the listener in listenerToType, creating the list the first time the
     * listener is seen.
     */
    private void addTypeToListenerMap(MessageListener listener, MessageType type) {
        if (listenerToType.containsKey(listener)) {
            List<MessageType> types = listenerToType.get(listener);
            if (!types.contains(type)) {
                types.add(type);
            }
        } else {
            List<MessageType> types = new ArrayList<MessageType>();
            types.add(type);
            listenerToType.put(listener, types);
        }
    }
    
    private void removeListenerFromTypeMap(MessageListener listener, MessageType type) {
        if (typeToListener.containsKey((type))) {
            typeToListener.get(type).remove(listener);
        }
    }
    
    private void removeTypeFromListenerMap(MessageListener listener, MessageType type) {
        List<MessageType> listOfTypes = listenerToType.get(listener);
        if (listOfTypes != null) {
            listOfTypes.remove(type);
        }
    }
    
    public void removeListener(MessageListener listener) {
        if (listener == null) {
            return;
        } else {
            // Works on a copy, because removeTypeFromListenerMap shrinks the very list being
            // walked, and iterating the live ArrayList would throw
            // ConcurrentModificationException.
            List<MessageType> types = getTypesForListener(listener);
            for (MessageType type: types) {
                if (type == null) {
                    continue;
                }
                removeListenerFromTypeMap(listener, type);
                removeTypeFromListenerMap(listener, type);
            }
        }
    }
    
    /**
     * Does the same as removeListener but only for the given types; types the listener never had
     * are passed over quietly.
     */
    public void removeListenerFromType(MessageListener listener, List<MessageType> types) {
        if (listener == null) {
            return;
        } else if (types == null || types.size() == 0){
            return;
        } else{
            for (MessageType type: types) {
                if (type == null) {
                    continue;
                }
                removeListenerFromTypeMap(listener, type);
                removeTypeFromListenerMap(listener, type);
            }
        }
    }

	protected List<MessageListener> getListenersForType(MessageType type) {
	    if (type == null) {
	        return new ArrayList<MessageListener>();
	    }
	    // Returns the live stored list rather than a copy, so a caller that changes it changes the
	    // index. The fallback is a fresh empty list.
	    List<MessageListener> listener = typeToListener.get(type);
	    return listener == null ? new ArrayList<MessageListener>() : listener;
	}

	protected List<MessageType> getTypesForListener(MessageListener listener) {
	    if (listener == null) {
	        return new ArrayList<MessageType>();
	    }
	    List<MessageType> types = listenerToType.get(listener);
	    return types == null ? new ArrayList<MessageType>() : new ArrayList<MessageType>(types);
	}

    public int fireReceiveMessage(Message msg) {
    	int count = 0;
    	// msg must not be null; MessageRouterImpl.send filters out nulls first. Copying into a
    	// HashSet lets listeners subscribe or unsubscribe during delivery without touching the set
    	// being iterated, but delivery order is then not registration order.
    	Set<MessageListener> recipients = new HashSet<MessageListener>();
        recipients.addAll(getListenersForType(msg.getMessageType()));
        
        for (MessageListener sendTo: recipients) {
        	if (MessagingDebug.DISPATCH.show()) {
        		logger.message(this, "fireReceiveMessage", "Dispatching to " + sendTo.getClass().getName() + ": " + msg);
        	}
			try {
				sendTo.receiveMessage(msg);
	    		count++;
			} catch (Throwable t) {
				logger.exception(this, "fireReceiveMessage", t, true);
			}
        }
        return count;
    }
}
