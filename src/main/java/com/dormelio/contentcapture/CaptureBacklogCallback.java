package com.dormelio.contentcapture;

/**
 * Sends a new subscriber of a feed what the feed holds so far.
 */
public interface CaptureBacklogCallback
{
    void captureBacklogCallback(CaptureFeedSubscription subscription);
}
