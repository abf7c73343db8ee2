package com.dormelio.groupware.web;

/**
 * Receives the differences that {@link BrowserState#update} finds between two browser states: a
 * new main page, a frame's new page, or a stop.
 */
public interface BrowserStateListener
{
    /**
     * The main page differs.
     *
     * @param url the main page of the updated state
     */
    void onNavigate(String url);

    /**
     * A frame's page differs.
     *
     * @param frm the frame name
     * @param url the frame's page in the updated state
     */
    void onFrameNavigate(String frm, String url);

    /**
     * The updated state is stopped.
     */
    void onStop();
}
