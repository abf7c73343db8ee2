package com.dormelio.engine.command;

/**
 * A command that loads a file into a module: the file transfer, multimedia, quiz and whiteboard
 * load commands. The agenda picks one for a file by its extension.
 */
public interface LoadCommand extends Command
{
    /**
     * @param fileURL the URL of the file to load
     */
    void setFile(String fileURL);
}
