package com.dormelio.engine.command;

/**
 * Returns everyone in a breakout room to the main room.
 */
public interface ReturnAllToMainRoomCommand extends Command
{
}
