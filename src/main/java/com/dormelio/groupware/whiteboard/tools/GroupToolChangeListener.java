package com.dormelio.groupware.whiteboard.tools;

/**
 * Told when a tool joins or leaves a group tool.
 */
public interface GroupToolChangeListener
{
    void groupToolAdded(GroupToolChangeEvent e);

    void groupToolRemoved(GroupToolChangeEvent e);
}
