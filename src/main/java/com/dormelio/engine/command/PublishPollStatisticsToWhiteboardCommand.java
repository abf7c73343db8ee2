package com.dormelio.engine.command;

/**
 * Publishes the poll statistics of the moderator's room to the whiteboard.
 */
public interface PublishPollStatisticsToWhiteboardCommand extends Command
{
}
