package com.dormelio.contentcapture;

/**
 * Gives the program's {@link ContentCapture}: the real one when the program serves its
 * content, else one that captures nothing.
 */
public interface ContentCaptureProvider
{
    /**
     * Creates the content capture that the application properties call for. Called once at
     * start, before any {@link #get}.
     */
    void init();

    /**
     * @return the content capture created by {@link #init}.
     */
    ContentCapture get();
}
