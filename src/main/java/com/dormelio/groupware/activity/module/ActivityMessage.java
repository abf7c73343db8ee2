package com.dormelio.groupware.activity.module;

import com.dormelio.classroom.client.messaging.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * ActivityMessage is a simple bean class that hides some of the details of how 
 * the information comes into the Activity module. ActivityMessage is used by the other
 * classes so that they are somewhat decoupled from the details of how the 
 * routing framework works, and in particular, from the details of the 
 * infrastructure classes which live in the com.dormelio.groupware.module.messaging
 * package.
 * 
 *
 */
public class ActivityMessage {
    private Message originalMessage;
    private String displayName;
    private String textDesc;
    private String fromModule; // module-name
    private String header; // small text summary
    private boolean fromMe = false;
    private List<String> additionalInfo;
    private final long sessionTime; //session time of the message
    private final long systemTime; //system time of the message
    private int volume;
    

    /**
     * Builds an ActivityMessage from its individual parts. The description must not be
     * null and the session time must be positive.
     * 
     * @param name            (localized) display name of activity (String)
     * @param desc            (localized) description of activity (String)
     * @param addInfo         list of additionalInfo display details. may be null
     * @param sessionTime     session time for the event (long)
     * @param systemTime      system time for the event (long)
     * @param hdr             summary information about event (String)
     * @param fromMe          whether the event is from this system or not (boolean)
     * @param volume          volume level
     */
    public ActivityMessage(
            String name,
            String desc, 
            List<String> addInfo, 
            long sessionTime,
            long systemTime,
            String hdr, 
            boolean fromMe,
            int volume
    ) {

        // Only the description and the session time are checked. A null name becomes an empty
        // string, and the header may stay null.
        if (desc == null)
            throw new IllegalArgumentException("Text description can not be null");
        if (sessionTime <= 0)
            throw new IllegalArgumentException("Invalid timestamp value");
        
        this.displayName = (name == null) ? "" : name;
        this.textDesc = desc;
        // A null list is replaced by a new empty list. A list that is given is stored as is, not
        // copied, so later changes the caller makes to it show through here.
        this.additionalInfo = (addInfo == null) ? new ArrayList<String>() : addInfo;
        this.sessionTime = sessionTime;
        this.systemTime  = systemTime;
        this.header = hdr;
        this.fromMe = fromMe;
        this.volume = volume;
    }

    /**
     * Takes a Message object and builds an ActivityMessage from it.
     * 
     * @param orig
     */
    public ActivityMessage(Message orig)
    {
    	// This constructor does no checks. A null text or a session time of zero or less from the
    	// Message is kept. fromModule and originalMessage are set only here, so both stay null
    	// when the other constructor is used.
    	originalMessage = orig;
        displayName = orig.getMessageType().getDisplayName();
        this.sessionTime = orig.getSessionTime();
        this.systemTime  = orig.getSystemTime();
        this.textDesc = orig.getText();
        this.fromMe = orig.isSentByMe();
        this.fromModule = orig.getPublisherInfo().getModuleName();
        this.volume = orig.getMessageType().getVolume();
        
        // If extra info exists but its details are null, additionalInfo stays null. An empty list
        // is made only when there is no extra info at all. The header is set only when extra info
        // exists.
        if ((orig.getExtraInfo() != null)) {
            if ((orig.getExtraInfo().getDetails() != null))
                this.additionalInfo = orig.getExtraInfo().getDetails();
            
            this.header = orig.getExtraInfo().getHeader();            
        }
        else
            additionalInfo = new ArrayList<String>();
    }
    
    /**
     * Returns the approximate session time that this message was received at, in
     * milliseconds.
     * 
     * @return approximate session time message was sent/received in milliseconds.
     */
    public long getSessionTimeOfMessageMillis()
    {
        return sessionTime; 
    }
    
    /**
     * Returns the system time recorded for this message.
     */
    public long getSystemTimeOfMessageMillis()
    {
        return systemTime;
    }
    
    /**
     * Returns the textual description of the message.
     */
    public String getTextDescription()
    {
        return textDesc;
    }
    
    /**
     * Returns the additional information given about the message. Returned list may be
     * null.
     */
    public List<String> getAdditionalInfo()
    {
        // The list is the one stored at construction, not a copy, so changes made through it also
        // change this message.
        return additionalInfo;
    }
    
    public String getDisplayName()
    {
        return displayName;
    }
    
    public String getHeader() {
        return header;
    }
    
    public boolean isFromMe() {
        return fromMe;
    }
        
    /**
     * Retrieves the name of the client module that the activity came from.
     * If the activity has no origin module name, null is returned.
     */
    public String getOrigModuleName() {
        return fromModule;
    }
    
    /**
     * Gets the volume of the message that it should be displayed as.
     * @return  volume (from MessageType volume property)
     */
    public int getVolume() {
    	return volume;
    }
    
    /**
     * Retrieves the original message that this Activity message was constructed with.
     * May return null.
     */
    public Message getOriginalMessage() {
    	return originalMessage;
    }    
    
    public String toString() {
        String info = "";
        info += "displayName[" + displayName + "] ";
        info += "additionalInfo[" + additionalInfo + "] ";
        info += "fromMe[" + fromMe + "] ";
        info += "fromModule[" + fromModule + "] ";
        info += "header[" + header + "] ";
        info += "originalMessage[" + originalMessage + "] ";
        info += "sessionTime[" + sessionTime + "] ";
        info += "systemTime[" + systemTime + "] ";
        info += "textDesc[" + textDesc + "] ";     
        info += "volume[" + volume + "] ";
        
        return info;
    }
}
