package com.dormelio.engine.command;

/**
 * Adds an entry to the index of the recording in progress.
 */
public interface AddRecordingIndexEntryCommand extends Command
{
    /**
     * @param entryName the text of the index entry
     */
    void setEntryName(String entryName);
}
