package com.dormelio.groupware.whiteboard.interfaces;

/**
 * A node of the whiteboard tree: a screen, a container or a tool.
 */
public interface WBNodeInterface
{
    boolean isContainer();

    boolean isTool();

    boolean isReparenting();

    void notifyDisplayNodeChange();
}
