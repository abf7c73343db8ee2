package com.dormelio.classroom.swing.chat;

/**
 * Implemented by chat components whose font FontSizableStack moves up or down one step at a time.
 */
public interface FontSizable
{
    /**
     * Increases the size of the font by one.
     */
    public void increaseFontSize();

    /**
     * Decreases the size of the font by one.
     */
    public void decreaseFontSize();


    /**
     * Reset font size to default value.
     */
    public void resetFontSize();

    /**
     * Set the current font size delta
     */
    public void setFontSizeStep(final int step);
}
