/*
 * Builds Message objects stamped with this publisher's metadata and hands them to the injected
 * MessageRouter. Each send family has a variant that looks up the session time and then calls the
 * explicit-time variant, which does the checks and builds the message. The shorter overloads
 * default isMe to false. setPublisherMetadata must be called before any send.
 */
package com.dormelio.classroom.client.messaging;

import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.imps.SessionTimeAPI;
import com.google.inject.Inject;

public class MessagePublisher {
    
    private static final String MISSING_PUB_INFO = MessagePublisherMetadata.class.getName() +
            " has not been initialized";
    private static final String EMPTY_MSG = "Message text is a required field";
    
    private MessagePublisherMetadata publisherInfo;
    private final MessageRouter router;
	/**
	 * Injected by method after construction; the time-lookup variants use it to find a
	 * SessionTimeAPI.
	 */
	private Imps imps;

	@Inject
    public MessagePublisher(MessageRouter providedRouter) {
        router = providedRouter;
    }
	
	@Inject
	public void initImps(Imps i) {
		imps = i;
	}
    
    public void setPublisherMetadata(MessagePublisherMetadata data) {
        publisherInfo = data;
    }
    
    public MessagePublisherMetadata getMessagePublisherMetadata() {
        return publisherInfo;
    }
    
    public void sendTextMessage(String msg, MessageType type, boolean isMe) {
        
		// Default session time, used when no valid SessionTimeAPI is found or the lookup throws.
		// Any Exception is swallowed so that the send still goes ahead, including a
		// NullPointerException when imps was never injected.
		long time = 1000;
    	try {
    		SessionTimeAPI sessionTime = imps.findBest(SessionTimeAPI.class);
    		if (sessionTime != null && sessionTime.isSessionTimeValid()) {
    			time = sessionTime.getSessionTime();
    		}
    	} catch (Exception e) {}
        
        sendTextMessage(msg, type, time, isMe);
    }
    
    public void sendTextMessage(String msg, MessageType type) {
    	sendTextMessage(msg, type, false);
    }
    
    /**
     * Metadata is checked before text, so when both are missing the IllegalStateException wins. A
     * null type fails in the Message constructor with IllegalArgumentException.
     */
    public void sendTextMessage(String msg, MessageType type, long sessionTime, boolean isMe) {
        if (publisherInfo == null) {
            throw new IllegalStateException(MISSING_PUB_INFO);
        } else if (msg == null) {
            throw new IllegalArgumentException(EMPTY_MSG);
        }
        
        Message message = new Message(sessionTime, type, publisherInfo);
        message.setText(msg);
    	message.setSentByMe(isMe);
        
        router.send(message);
    }
    
    public void sendTextMessage(String msg, MessageType type, long sessionTime) {
    	sendTextMessage(msg, type, sessionTime, false);
    }
    
    public void sendMessageWithExtraInfo(String text, ExtraInfo info, MessageType type, boolean isMe) {
		// Uses the same session-time lookup and 1000 fallback as the text-only variant.
		long time = 1000;
    	try {
    		SessionTimeAPI sessionTime = imps.findBest(SessionTimeAPI.class);
    		if (sessionTime != null && sessionTime.isSessionTimeValid()) {
    			time = sessionTime.getSessionTime();
    		}
    	} catch (Exception e) {}
        
        sendMessageWithExtraInfo(text, info, type, time, isMe);
    }
    
    public void sendMessageWithExtraInfo(String text, ExtraInfo info, MessageType type) {
    	sendMessageWithExtraInfo(text, info, type, false);
    }
    
    /**
     * Makes the same checks as the text-only variant. info is attached as given and may be null,
     * which Message.toString prints as null.
     */
    public void sendMessageWithExtraInfo(String text, ExtraInfo info, MessageType type, long sessionTime, boolean isMe) {
        if (publisherInfo == null) {
            throw new IllegalStateException(MISSING_PUB_INFO);
        } else if (text == null) {
            throw new IllegalArgumentException(EMPTY_MSG);
        }
        
        Message theMessage = new Message(sessionTime, type, publisherInfo);
        theMessage.setText(text);
        theMessage.setExtraInfo(info);
    	theMessage.setSentByMe(isMe);
        
        router.send(theMessage);
    }
    
    public void sendMessageWithExtraInfo(String text, ExtraInfo info, MessageType type, long sessionTime) {
    	sendMessageWithExtraInfo(text, info, type, sessionTime, false);
    }
}
