package com.dormelio.engine.command;

/**
 * Offers a file to the participants through the file transfer module.
 */
public interface LoadFileCommand extends LoadCommand
{
    /**
     * @param prompt whether the participants are asked to accept the file
     */
    void setPromptParticipants(boolean prompt);
}
