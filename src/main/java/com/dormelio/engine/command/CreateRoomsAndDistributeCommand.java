package com.dormelio.engine.command;

/**
 * Creates a number of breakout rooms and distributes the main room's participants among them.
 */
public interface CreateRoomsAndDistributeCommand extends Command
{
    /**
     * @param name the name the rooms' names start with
     */
    void setBaseRoomName(String name);

    /**
     * @param count the number of rooms
     */
    void setRoomCount(int count);

    /**
     * @param include true to distribute the moderators too
     */
    void setIncludeModerators(boolean include);
}
