package com.dormelio.groupware.whiteboard.listeners;

import com.dormelio.groupware.whiteboard.interfaces.VisibleObject;

/**
 * Told when a visible attribute of a child object changes.
 */
public interface VisibleAttributeChangeListener
{
    void onVisibleAttributeChange(VisibleObject object);
}
