package com.dormelio.groupware.whiteboard.interfaces;

import com.dormelio.groupware.whiteboard.WhiteboardContext;

/**
 * An object that works within a whiteboard context.
 */
public interface NeedContext
{
    WhiteboardContext getContext();

    void setContext(WhiteboardContext context);
}
