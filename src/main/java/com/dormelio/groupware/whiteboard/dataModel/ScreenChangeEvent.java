package com.dormelio.groupware.whiteboard.dataModel;

import java.util.EventObject;

/**
 * Tells that a part of a screen must be shown again: the object is a changed visible object, a
 * rectangle of the screen, or the screen's new name.
 */
public class ScreenChangeEvent extends EventObject
{
    private Object object;

    /**
     * @param screen the screen that changed
     * @param object what changed
     */
    public ScreenChangeEvent(ScreenModel screen, Object object)
    {
        super(screen);
        this.object = object;
    }

    public ScreenModel getSource()
    {
        return (ScreenModel) source;
    }

    public Object getObject()
    {
        return object;
    }
}
