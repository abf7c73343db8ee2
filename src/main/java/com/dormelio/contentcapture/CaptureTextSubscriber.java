package com.dormelio.contentcapture;

/**
 * Marks a subscriber that takes the text of text feeds.
 */
public interface CaptureTextSubscriber
{
}
