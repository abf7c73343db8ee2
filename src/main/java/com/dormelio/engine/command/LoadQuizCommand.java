package com.dormelio.engine.command;

/**
 * Loads a quiz library file into the quiz module.
 */
public interface LoadQuizCommand extends LoadCommand
{
    /**
     * @param fileURL the URL of the quiz library to load
     */
    void setFile(String fileURL);
}
