package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;

import java.awt.Component;

/**
 * Told when a screen of the screen navigator is chosen.
 */
public interface TopicElementListener
{
    /**
     * @param component the element chosen
     */
    void onTopicElementSelection(ScreenModel screen, Component component, int clickCount, int x, int y);

    /**
     * @return whether this participant may go to another screen
     */
    boolean isNavigable();
}
