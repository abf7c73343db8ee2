package com.dormelio.groupware.quiz;

import java.util.EventListener;

/**
 * QuizListener - listener for change events in a quiz
 *
 *
 */
public interface QuizListener
    extends EventListener
{
    /**
     * Exceptions thrown here are logged and do not stop other listeners.
     */
    public void onQuizChange(QuizEvent e);
}
