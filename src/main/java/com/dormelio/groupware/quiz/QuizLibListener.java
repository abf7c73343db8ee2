package com.dormelio.groupware.quiz;

import java.util.EventListener;

/**
 * Listener for changes to a quiz library.
 */
public interface QuizLibListener
    extends EventListener
{
    /**
     * Called after the library lock is released; exceptions are only logged.
     */
    public void libraryChanged(QuizLibEvent e);
}
