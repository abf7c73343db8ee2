/*
 * Carries one routed message. The id, session time, wall-clock creation time, type and publisher
 * are fixed at construction. Text, extra info and sentByMe are set afterwards, as MessagePublisher
 * does before handing the message to the router.
 */
package com.dormelio.classroom.client.messaging;

import com.dormelio.util.StringUtils;

import java.util.Date;
import java.util.UUID;

public class Message {

	public static final String MSG_TYPE_MISSING = "Message type is a required field";
	public static final String ID_MISSING = "Unique ID is a required field";
	
    private final String id;
	private final long sessionTime;
	private final long systemTime;
	
	private final MessagePublisherMetadata publisherInfo;
	private final MessageType type;
	private boolean sentByMe = false;
	
	// Content
	private String desc;
    private ExtraInfo info;
	
	/**
	 * Id and type are required and are checked before any field is set; pubInfo is not checked and
	 * may be null. systemTime is read from the clock here, independently of the caller's
	 * sessionTime.
	 */
	public Message(String uniqueId, long sessionTime, MessageType msgType, MessagePublisherMetadata pubInfo) {
	    if (uniqueId == null) {
	        throw new IllegalArgumentException(ID_MISSING);
	    } else if (msgType == null) {
            throw new IllegalArgumentException(MSG_TYPE_MISSING);
	    }
	    id = uniqueId;
	    this.sessionTime = sessionTime;
		systemTime = System.currentTimeMillis();
		type = msgType;
		publisherInfo = pubInfo;
	}
	
	/**
	 * Each call draws a fresh random UUID string as the id.
	 */
	public Message(long sessionTime, MessageType msgType, MessagePublisherMetadata pubInfo) {
	    this(UUID.randomUUID().toString(), sessionTime, msgType, pubInfo);
	}

	@Override
	public String toString() {
		// Session time is formatted by StringUtils.formatTimeStamp, and a missing ExtraInfo prints
		// as null.
		return id + " " +
		    new Date(systemTime).toString() + " " + 
		    StringUtils.formatTimeStamp(sessionTime) + " " +
		    type + " " + info;
	}

    public String getId() {
        return id;
    }
	
	public long getSessionTime() {
		return sessionTime;
	}
	
	public long getSystemTime() {
		return systemTime;
	}

	public MessageType getMessageType() {
	    return type;
	}

    public void setText(String textDescription) {
        desc = textDescription;
    }
	
	public String getText() {
	    return desc;
	}
    
    public void setExtraInfo(ExtraInfo info) {
        this.info = info;
    }
	
	public ExtraInfo getExtraInfo() {
        return info;
    }
	
	public MessagePublisherMetadata getPublisherInfo() {
		return publisherInfo;
	}
	
	public boolean isSentByMe() {
		return sentByMe;
	}

	public void setSentByMe(boolean sentByMe) {
		this.sentByMe = sentByMe;
	}	
}
