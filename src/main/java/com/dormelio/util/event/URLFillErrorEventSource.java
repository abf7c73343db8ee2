package com.dormelio.util.event;

import java.net.URL;

/**
 * An object that provides a URL and that can notify an error listener
 * when there is an error involving the URL.
 *
 */
public interface URLFillErrorEventSource
{
	/**
	 * Get the URL whose download or conversion caused the error;
	 * this is a source for <code>URLFillErrorEvent</code> events.
	 */
    public URL getSourceURL();

    /**
     * Give the accompanying <code>URLFillErrorListener</code> (if any)
     * an opportunity to handle the error event.
     */
    public void fireURLFillErrorListener(URLFillErrorEvent ev);
}
