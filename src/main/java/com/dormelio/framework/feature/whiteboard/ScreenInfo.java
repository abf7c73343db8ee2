package com.dormelio.framework.feature.whiteboard;

import java.util.Objects;

/**
 * Represents a screen with an objectId and a display name.
 */
public class ScreenInfo {

    private Long objectId;
    private String displayName;

    /**
     * Constructor
     * @param objectId  the id
     * @param displayName the name
     */
    public ScreenInfo(Long objectId, String displayName) {
        this.objectId = objectId;
        this.displayName = displayName;
    }

    /**
     * Returns the screen's object id.
     * @return screen object id
     */
    public long getObjectId() {
        // A null id reads as 0, so callers cannot tell a missing id from an id of 0.
        if (objectId == null) {
            return 0l;
        }
        return objectId;
    }

    /**
     * Returns the screen name
     * @return screen name
     */
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;

        if ((other != null) && (other instanceof ScreenInfo)) {
            ScreenInfo otherSi = (ScreenInfo) other;
            // Equality depends only on objectId, so two screens with the same id but different
            // names are equal, and two null ids also match.
            result = Objects.equals(otherSi.objectId, this.objectId);
        }

        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(objectId);
    }

}
