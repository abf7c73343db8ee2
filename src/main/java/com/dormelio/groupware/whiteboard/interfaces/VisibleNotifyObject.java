package com.dormelio.groupware.whiteboard.interfaces;

/**
 * An object that reports changes of its look and of its size to its display.
 */
public interface VisibleNotifyObject
{
    void notifyVisibleChange();

    void notifySizingChange();
}
