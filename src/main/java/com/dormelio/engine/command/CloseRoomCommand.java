package com.dormelio.engine.command;

/**
 * Closes one breakout room; its members go back to the main room.
 */
public interface CloseRoomCommand extends Command
{
    /**
     * @param roomName the name of the room to close
     */
    void setRoomName(String roomName);
}
