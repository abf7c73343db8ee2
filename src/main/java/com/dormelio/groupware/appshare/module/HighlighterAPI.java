package com.dormelio.groupware.appshare.module;

import java.awt.Rectangle;

/**
 * Defines the public interface for the AppShare highlighter.
 *
 * @see AppShareHost
 */
public interface HighlighterAPI
{
    /**
     * Determines whether the highlighter has been set to start highlighting.
     *
     * @return <code>true</code> if started.
     */
    boolean isStarted();

    /**
     * Starts the highlighter around the given region.
     *
     * @param r the region to highlight
     */
    void start(Rectangle r);

    /**
     * Stops the highlighter from running.
     */
    void stop();

    /**
     * Gets the current region the highlighter is using.
     *
     * @return the region
     */
    Rectangle getRegion();

    /**
     * Sets the current region the highlighter is using.
     *
     * @param r the region to highlight
     */
    void setRegion(Rectangle r);

    /**
     * Queries the paused state of the highlighter.
     *
     * @return <code>true</code> if paused
     */
    boolean isPaused();

    /**
     * Sets the paused state of the highlighter.
     *
     * @param p <code>true</code> to pause
     */
    void setPaused(boolean p);

    /**
     * Queries the visibility of the highlighter.
     *
     * @return <code>true</code> if the highlighter is visible
     */
    boolean isVisible();

    /**
     * Sets the visibility of the highlighter.
     *
     * @param v <code>true</code> if the highlighter should be visible
     */
    void setVisible(boolean v);
}
