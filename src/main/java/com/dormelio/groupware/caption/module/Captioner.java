package com.dormelio.groupware.caption.module;

import java.awt.Component;

import javax.swing.JTextPane;

/**
 * Implemented by classes that manage captions.
 */
public interface Captioner
{
    /**
     * Returns the identifying name of the captioner.
     *
     * @return the captioner's name.
     */
    public String getName();

    /**
     * Returns whether this Captioner is the default.
     *
     * @return true if this Captioner is the default Captioner.
     */
    public boolean isDefaultCaptioner();

    /**
     * Prepares this captioner for use.
     *
     * @param parent The swing component to use as owner of any dialogs
     * the captioner shows.
     *
     * @param txtArea The text area to use for displaying the caption text.
     */
    public void setup(Component parent, JTextPane txtArea);

    /**
     * Starts captioning.
     *
     * @param txtArea the text area to use for displaying the caption text.
     *
     * @param captionBuffer the FIFO buffer that captioned text is sent to.
     * Implementations read from this buffer and append captions into the
     * text area.
     */
    public void start(JTextPane txtArea, CaptionBuffer captionBuffer);

    /**
     * Stops captioning.
     *
     * @param txtArea the text pane where the captions were being displayed.
     */
    public void stop(JTextPane txtArea);

} // end interface Captioner
