package com.dormelio.engine.command;

/**
 * Hides the poll responses of the moderator's room from the participants.
 */
public interface HidePollResponsesCommand extends Command
{
}
