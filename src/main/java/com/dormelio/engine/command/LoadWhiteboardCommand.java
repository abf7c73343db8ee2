package com.dormelio.engine.command;

/**
 * Loads a whiteboard file, an image or a presentation into the whiteboard.
 */
public interface LoadWhiteboardCommand extends LoadCommand
{
    /**
     * @param fileURL the URL of the file to load
     */
    void setFile(String fileURL);

    /**
     * @param action one of {@link #getAvailableActions()}
     */
    void setAction(String action);

    /**
     * @return the actions that {@link #setAction(String)} takes
     */
    String[] getAvailableActions();

    /**
     * @param screenKey the screen name, or its one-based index, that the action applies to
     */
    void setScreen(String screenKey);

    /**
     * @param rootSearch whether the search starts at the current screen's group
     */
    void setSearchFromScreenGroup(boolean rootSearch);

    /**
     * @param searchChildren whether sub topics are searched as well
     */
    void setSearchSubTopics(boolean searchChildren);
}
