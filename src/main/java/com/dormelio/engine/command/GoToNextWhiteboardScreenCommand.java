package com.dormelio.engine.command;

/**
 * Goes to the next whiteboard screen.
 */
public interface GoToNextWhiteboardScreenCommand extends Command
{
    /**
     * @param withinCurrentTopic whether the move stays among the current topic's screens
     */
    void setWithinCurrentTopic(boolean withinCurrentTopic);
}
