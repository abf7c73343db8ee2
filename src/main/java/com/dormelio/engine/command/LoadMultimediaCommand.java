package com.dormelio.engine.command;

/**
 * Adds a media URL to the multimedia library.
 */
public interface LoadMultimediaCommand extends LoadCommand
{
    /**
     * @param fileURL the URL of the media to add
     */
    void setFile(String fileURL);
}
