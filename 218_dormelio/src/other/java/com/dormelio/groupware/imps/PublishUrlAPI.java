package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

/**
 * This interface defines methods useful for publishing a URL for use by other
 * modules inside the client.
 */

public interface PublishUrlAPI extends ImpsAPI
{
    /**
     * Called to publish a URL to a central control point for use by other
     * processes inside the client application.
     *
     * @param url the URL to be published.
     */
    
    void publishURL(String url);
}
