package com.dormelio.groupware.whiteboard.xml;

/**
 * Thrown when a whiteboard data (.wbd) file cannot be read or written.
 */
public class WhiteboardDataFileException extends Exception
{
    public WhiteboardDataFileException(String message)
    {
        super(message);
    }
}
