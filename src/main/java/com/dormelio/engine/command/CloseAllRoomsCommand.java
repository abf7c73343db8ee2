package com.dormelio.engine.command;

/**
 * Closes every breakout room; their members go back to the main room.
 */
public interface CloseAllRoomsCommand extends Command
{
}
