package com.dormelio.groupware.whiteboard;

/**
 * Told when the canvas shows another screen or another size.
 */
public interface CanvasChangeListener
{
    void onCanvasChange();
}
