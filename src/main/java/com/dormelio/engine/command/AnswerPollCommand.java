package com.dormelio.engine.command;

/**
 * Answers the current poll for the local participant.
 */
public interface AnswerPollCommand extends Command
{
    /**
     * @return the responses that the current poll type accepts.
     */
    String[] getAvailableResponses();

    void setResponse(String value);
}
