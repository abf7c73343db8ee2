package com.dormelio.util.event;

import java.util.EventListener;

/**
 * The interface that all listeners to <code>URLFillErrorEvent</code>
 * instances should implement.
 *
 */
public interface URLFillErrorListener extends EventListener
{
    /**
     * Handle a URL fill error.
     * This should be implemented to set an appropriate disposition to
     * handle the {@link URLFillErrorEvent}.
     */
    public void fillError(URLFillErrorEvent ev);
}
