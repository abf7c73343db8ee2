package com.dormelio.groupware.whiteboard.dataModel;

/**
 * Told when a listener is added to or removed from a media item.
 */
public interface MediaListenersListener
{
    void onMediaListenersChange(MediaData mediaData, MediaListener listener, boolean added);
}
