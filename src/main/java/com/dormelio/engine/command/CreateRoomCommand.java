package com.dormelio.engine.command;

/**
 * Creates an empty breakout room.
 */
public interface CreateRoomCommand extends Command
{
    /**
     * @param roomName the name of the new room
     */
    void setRoomName(String roomName);
}
