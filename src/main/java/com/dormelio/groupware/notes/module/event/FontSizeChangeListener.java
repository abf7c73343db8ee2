package com.dormelio.groupware.notes.module.event;

import java.util.EventListener;

/**
 * Called synchronously while NotesResizableText holds its listener list lock.
 */
public interface FontSizeChangeListener extends EventListener
{

    /**
     * Invoked when the font size has changed.
     *
     * @param e the FontSizeChangeEvent describing the new size
     */
    void fontSizeChanged(FontSizeChangeEvent e);
}
