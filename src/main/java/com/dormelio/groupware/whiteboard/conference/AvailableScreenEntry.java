package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;

/**
 * A screen that may be viewed, chained with the screens before and after it.
 */
public class AvailableScreenEntry
{
    ScreenModel screen;
    AvailableScreenEntry next;
    AvailableScreenEntry prev;

    public AvailableScreenEntry(ScreenModel screen)
    {
        this.screen = screen;
    }

    /**
     * Drops the references held.
     */
    public void dispose()
    {
        screen = null;
        next = null;
        prev = null;
    }
}
