package com.dormelio.engine.command;

/**
 * Changes the current whiteboard screen to a named screen or to the nth screen of a topic.
 */
public interface ChangeWhiteboardScreenCommand extends Command
{
    /**
     * @param screen the screen name, or its one-based index
     */
    void setScreen(String screen);

    /**
     * @param rootSearch whether the search starts at the current screen's group instead of its
     *            parent
     */
    void setSearchFromScreenGroup(boolean rootSearch);

    /**
     * @param searchChildren whether sub topics are searched as well
     */
    void setSearchSubTopics(boolean searchChildren);
}
