package com.dormelio.engine.command;

/**
 * Prompts the participants to save a file of the file transfer library.
 */
public interface PromptToSaveFileCommand extends Command
{
    /**
     * @param fileName the name of the library file
     */
    void setFileName(String fileName);
}
