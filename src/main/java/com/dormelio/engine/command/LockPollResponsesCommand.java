package com.dormelio.engine.command;

/**
 * Locks the poll responses of the moderator's room, so that they cannot be given or changed.
 */
public interface LockPollResponsesCommand extends Command
{
}
