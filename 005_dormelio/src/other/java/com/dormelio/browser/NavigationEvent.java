package com.dormelio.browser;

import java.util.EventObject;

/**
 * Carries the URL a browser has navigated to. The source is the browser implementation that fired
 * the event.
 */
public class NavigationEvent
    extends EventObject
{
    //~ Instance fields --------------------------------------------------------

    private String url;
    
    //~ Constructors -----------------------------------------------------------

    /**
     * Create a new NavigationEvent object.
     *
     * @param  source
     * @param  target
     */
    public NavigationEvent(Object source, String target)
    {
        super(source);
        url = target;
    }
    
    //~ Methods ----------------------------------------------------------------

    public String getURL()
    {
        return url;
    }
}
