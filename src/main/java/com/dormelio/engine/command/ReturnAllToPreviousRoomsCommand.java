package com.dormelio.engine.command;

/**
 * Sends everyone in the main room back to the breakout room they were in before.
 */
public interface ReturnAllToPreviousRoomsCommand extends Command
{
    /**
     * @param includeModerators true to send the moderators back too
     */
    void setIncludeModerators(boolean includeModerators);
}
