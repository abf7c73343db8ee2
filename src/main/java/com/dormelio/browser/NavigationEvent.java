/*
 * Carries the URL of a navigation and, optionally, the name of the frame it targets, with the
 * browser pane as the event source.
 */
package com.dormelio.browser;

import java.util.EventObject;

/**
 * An event object that encapsulates notification of a navigation event.
 */
public class NavigationEvent
    extends EventObject
{

    private String              url;
    /**
     * The frame stays null when the single-target constructor is used.
     */
    private String            frame = null;



    public NavigationEvent(Object source, String target)
    {
        super(source);
        url              = target;
    }



    public NavigationEvent(Object source, String in, String target)
    {
        super(source);

        frame            = in;
        url              = target;
    }



    public String getFrame()
    {
        return frame;
    }



    public String getURL()
    {
        return url;
    }



    @Override
    public String toString()
    {
        // The id is the source's hash code, so events from the same pane print the same id.
        return getClass().getName() +
               " id=" + getSource().hashCode() +
               " frame=" + frame +
               " url=" + url;
    }
}
