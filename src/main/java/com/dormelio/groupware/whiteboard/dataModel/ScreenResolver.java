package com.dormelio.groupware.whiteboard.dataModel;

/**
 * Resolves the screen that an action applies to.
 */
public interface ScreenResolver
{
    ScreenModel getScreen();
}
