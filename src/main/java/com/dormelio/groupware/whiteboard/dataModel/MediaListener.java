package com.dormelio.groupware.whiteboard.dataModel;

/**
 * Told when a media item (an image of the media cache) arrives, changes or goes.
 */
public interface MediaListener
{
    /**
     * @return whether the listener is done and is removed from the media item
     */
    boolean onMedia(MediaEvent event);
}
