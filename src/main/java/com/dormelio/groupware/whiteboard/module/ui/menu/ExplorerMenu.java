/*
 * Holds the tools and screens explorer actions and keeps the menu enabled while either one is
 * enabled. Each setter updates its action and the matching flag, then recomputes the menu's state
 * from both flags.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;

/**
 * This class contains the explorer menu.
 */
public class ExplorerMenu extends WBAbstractJMenu
{
    ExploreToolsAction toolsMenu;
    ExploreScreensAction screensMenu;
    /**
     * Both flags start true whatever the actions set in their own constructors, so the first
     * setter call uses true for the other explorer until that one is also set.
     */
    boolean toolsEnabled = true;
    boolean screensEnabled = true;

    /**
     * Create a new menu instance.
     */
    public ExplorerMenu(WhiteboardContext context, Object housing)
    {
        super(context, housing, "ExplorerMenu");

        toolsMenu = new ExploreToolsAction(context, this);
        screensMenu = new ExploreScreensAction(context, this);
    }

    public void setToolExplorerEnabled(boolean flag)
    {
        toolsMenu.setEnabled(flag);
        toolsEnabled = flag;
        // The menu is disabled only once both explorers have been turned off through these
        // setters.
        setEnabled(toolsEnabled || screensEnabled);
    }

    public void setScreenExplorerEnabled(boolean flag)
    {
        screensMenu.setEnabled(flag);
        screensEnabled = flag;
        setEnabled(toolsEnabled || screensEnabled);
    }

}
