package com.dormelio.groupware.whiteboard;

/**
 * Told when the current screen becomes accessible to this participant or stops being so.
 */
public interface AccessibleChangeListener
{
    void onAccessibleChange(boolean accessible);
}
