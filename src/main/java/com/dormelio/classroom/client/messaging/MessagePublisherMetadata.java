/*
 * Describes one publisher: a required unique name, optional display and module names and an icon,
 * and the message types it can emit. MessageRouterImpl.addListener reads those types to subscribe
 * a listener to everything a publisher offers.
 */
package com.dormelio.classroom.client.messaging;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class MessagePublisherMetadata {
    
    private String uniqueName;
    private String displayName;
    private Icon publisherIcon;
    private String moduleName;
    private String moduleDisplayName;
    /**
     * Once set, this list is non-null and holds no null entries.
     */
    private List<MessageType> msgTypes;
    
    private static final String NULL_NAME = "Publisher must contain a unique name (non-null or empty)";
    private static final String NULL_TYPES = "msgTypes can not be null or empty";
    
    public void setPublisherUniqueName(String uniqueName) {
        if (uniqueName == null || uniqueName.equals("")) {
            throw new IllegalArgumentException(NULL_NAME);
        }
        this.uniqueName = uniqueName;
    }
    
    public void setPublisherDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
    public void setPublisherIcon(Icon icon) {
        publisherIcon = icon;
    }
    
    public void setModuleName(String modName) {
        moduleName = modName;
    }
    
    public void setModuleDisplayName(String modDisplayName) {
        moduleDisplayName = modDisplayName;
    }
    
    /**
     * Rejects a null or empty list up front. cleanMessageTypes then drops null entries and rejects
     * a list that held only nulls, so [null, A] is stored as [A] while [null] throws.
     */
    public void setPublisherSupportedMessageTypes(List<MessageType> msgTypes) {
        if (msgTypes == null || msgTypes.size() == 0) {            
            throw new IllegalArgumentException(NULL_TYPES);
        }
        this.msgTypes = cleanMessageTypes(msgTypes);
    }
    
    private List<MessageType> cleanMessageTypes(List<MessageType> types) {
        List<MessageType> replyTypes = new ArrayList<MessageType>();
        for (MessageType type: types) {
            if (type != null) {
                replyTypes.add(type);
            }
        }
        if (replyTypes.size() == 0) {
            throw new IllegalArgumentException(NULL_TYPES);
        }
        return replyTypes;
    }
    
    public String getPublisherUniqueName() {
        return uniqueName;
    }
    
    public String getPublisherDisplayName() {
        // An empty or missing display name falls back to the unique name.
        return (displayName == null || displayName.equals("")) ? uniqueName : displayName;
    }
    
    public Icon getPublisherIcon() {
        return publisherIcon;
    }
    
    public String getModuleName() {
        return moduleName;
    }
    
    public String getModuleDisplayName() {
        return moduleDisplayName;
    }
    
    public List<MessageType> getMessageTypes() {
        // Returns a copy so callers cannot edit the stored list. setPublisherSupportedMessageTypes
        // must have run first, since copying a null field throws NullPointerException.
        return new ArrayList<MessageType>(msgTypes);
    }

}
