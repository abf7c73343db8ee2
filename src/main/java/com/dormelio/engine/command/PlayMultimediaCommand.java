package com.dormelio.engine.command;

/**
 * Plays an entry of the multimedia library for everyone.
 */
public interface PlayMultimediaCommand extends Command
{
    /**
     * @param fileName the name of the library entry to play
     */
    void setFileName(String fileName);
}
