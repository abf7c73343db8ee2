package com.dormelio.groupware.whiteboard.module.ui;

/**
 * Told when the screen shown becomes accessible to this participant or stops being so.
 */
public interface AccessibleListener
{
    void onAccessible(boolean accessible);
}
