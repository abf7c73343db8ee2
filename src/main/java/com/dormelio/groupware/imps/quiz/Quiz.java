package com.dormelio.groupware.imps.quiz;

/**
 * A quiz of a quiz library, as the quiz module hands it to other modules through
 * {@link com.dormelio.groupware.imps.QuizModelAPI}.
 */
public interface Quiz
{
    /**
     * @return the name of the quiz.
     */
    String getName();
}
