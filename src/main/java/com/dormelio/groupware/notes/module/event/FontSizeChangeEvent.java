package com.dormelio.groupware.notes.module.event;

import java.util.EventObject;

/**
 * When the font of the notes module is changed this event will be
 * generated to notify any listeners of the change.
 */
public class FontSizeChangeEvent extends EventObject
{
    private static final long serialVersionUID = 7767922475770910515L;

    /**
     * Stays 0 until setFontSize is called; NotesResizableText always sets it before any listener
     * sees the event.
     */
    private int currentFontSize = 0;

    public FontSizeChangeEvent(Object source)
    {
        super(source);
    }

    /**
     * Saves the currently used font size.
     *
     * @param fontSize The currently selected font size
     */
    public void setFontSize(int fontSize)
    {
        // Stored as given, with no range check.
        currentFontSize = fontSize;
    }

    /**
     * Returns the font size carried by this event. <p>
     *
     * @return The size of the font used by the notes module.
     */
    public int getFontSize()
    {
        return currentFontSize;
    }
}
