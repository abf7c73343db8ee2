/*
 * Extends Command with a quiz name and an integer time limit, each with a key.
 */
package com.dormelio.engine.command;

public interface StartQuizCommand extends Command
{
    String PARAM_QUIZ_NAME = "quizName"; // NOI18N
    String PARAM_TIME_LIMIT = "timeLimit"; // NOI18N


    void setQuizName(String value);

    void setTimeLimit(int lim);
}
