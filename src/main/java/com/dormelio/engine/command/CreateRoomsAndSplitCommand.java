package com.dormelio.engine.command;

/**
 * Splits the main room's participants into breakout rooms of a given size.
 */
public interface CreateRoomsAndSplitCommand extends Command
{
    /**
     * @param baseRoomName the name the rooms' names start with
     */
    void setBaseRoomName(String baseRoomName);

    /**
     * @param groupSize the number of participants in each room
     */
    void setGroupSize(int groupSize);

    /**
     * @param includeModerators true to split the moderators too
     */
    void setIncludeModerators(boolean includeModerators);
}
