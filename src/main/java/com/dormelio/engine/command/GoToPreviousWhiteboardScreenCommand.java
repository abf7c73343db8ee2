package com.dormelio.engine.command;

/**
 * Goes to the previous whiteboard screen.
 */
public interface GoToPreviousWhiteboardScreenCommand extends Command
{
    /**
     * @param withinCurrentTopic whether the move stays among the current topic's screens
     */
    void setWithinCurrentTopic(boolean withinCurrentTopic);
}
