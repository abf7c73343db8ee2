/*
 * Describes one feed by name, type, index, icon bytes and panel mode, plus an initialized flag
 * that starts false and is the only field that can change after construction.
 */
package com.dormelio.groupware.module.contentcapture.mrfclient;

import com.dormelio.util.ShortList;

/**
 * Feed
 */
public class Feed {
    
    private String feedName;
    private byte feedType;
    private byte[] iconBytes;
    private byte panelMode;
    private Short shortFeedIndex;
    private boolean initialized;
    

    public Feed(String feedName, byte feedType, short feedIndex, byte[] iconBytes, byte panelMode) {
        initialized = false;
        this.feedName = feedName;
        this.feedType = feedType;
        // The index is stored as the Short returned by ShortList.get; getFeedIndex unboxes it, and
        // getShortFeedIndex returns the object.
        shortFeedIndex = ShortList.get(feedIndex);
        this.iconBytes = iconBytes;
        this.panelMode = panelMode;
    }

    public String getFeedName () {
        return feedName;
    }

    public short getFeedIndex () {
        return shortFeedIndex;
    }

    public byte getFeedType () {
        return feedType;
    }

    public byte getPanelMode () {
        return panelMode;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it show up in this feed.
     */
    public byte[] getIconBytes () {
        return iconBytes;
    }

    public Short getShortFeedIndex () {
        return shortFeedIndex;
    }

    public boolean isInitialized () {
        return initialized;
    }

    public void setInitialized (boolean initialized) {
        this.initialized = initialized;
    }
}
