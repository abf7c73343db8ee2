package com.dormelio.groupware.whiteboard.attributes;

/**
 * Thrown when an image is too big to be loaded into the media cache.
 */
public class ImageTooBigException extends RuntimeException
{
    public ImageTooBigException(String message)
    {
        super(message);
    }
}
