/*
 * Names a kind of message by a required unique name, with an optional display name and a volume.
 * No equals or hashCode is defined, so ListenerMap keys built on these objects match by identity,
 * and two instances with the same unique name count as separate types.
 */
package com.dormelio.classroom.client.messaging;

public class MessageType {
    
    public static final int NOTIFICATION_VOLUME = 11;
    public static final int MAX_VOLUME = 10;
    public static final int NORMAL = 5;
    public static final int MIN_VOLUME = 1;
    public static final int DEFAULT_VOLUME = NORMAL;
    
    private String uniqueName;
    private String displayName;
    private int volume = DEFAULT_VOLUME;
    
    private static final String NULL_NAME = "Unique name can not be null or empty";
    
    /**
     * Leaves uniqueName unset, so getUniqueName throws until setUniqueName is called.
     */
    public MessageType() {
    }
    
    public MessageType(String uniqueName, String displayName, int volume) {
        setUniqueName(uniqueName);
        setDisplayName(displayName);
        setVolume(volume);
    }
    
    public MessageType(String uniqueName, String displayName) {
        this(uniqueName, displayName, DEFAULT_VOLUME);
    }
    
    public String toString() {
        return "MessageType: [id=" + uniqueName + ",name=" + displayName + 
            ",volume=" + volume + "]";
    }
    
    public void setUniqueName(String name) {
        if (name == null || name.equals("")) {
            throw new IllegalArgumentException(NULL_NAME);
        }
        uniqueName = name;
    }
    
    public void setDisplayName(String name) {
        displayName = name;
    }
    
    public void setVolume(int level) {
        setVolumeWithinBounds(level);
    }
    
    public String getUniqueName() {
        if (uniqueName == null) {
            throw new IllegalStateException("Unique name has not been set");
        }
        return uniqueName;
    }

    public String getDisplayName() {
        // Falls back to the unique name only when the display name is null, not when it is empty.
        return displayName == null ? uniqueName : displayName;
    }

    public int getVolume() {
        return volume;
    }
    
    private void setVolumeWithinBounds(int level) {
        // Clamps the value into MIN_VOLUME to NOTIFICATION_VOLUME, not MAX_VOLUME: 0 becomes 1, 15
        // becomes 11 and 10 stays 10.
        if (level < MIN_VOLUME) {
            volume = MIN_VOLUME;
        } else if (level > NOTIFICATION_VOLUME) {
            volume = NOTIFICATION_VOLUME;
        } else {
            volume = level;
        }
    }
}
