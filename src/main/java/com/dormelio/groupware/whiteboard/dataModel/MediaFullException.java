package com.dormelio.groupware.whiteboard.dataModel;

/**
 * Thrown when the media cache has no room left for a media item being loaded.
 */
public class MediaFullException extends RuntimeException
{
    public MediaFullException(String message)
    {
        super(message);
    }
}
