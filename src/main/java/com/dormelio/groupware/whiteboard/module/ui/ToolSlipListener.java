package com.dormelio.groupware.whiteboard.module.ui;

/**
 * Told when a tool is chosen in the tool slip.
 */
public interface ToolSlipListener
{
    void onToolSlipEvent(ToolSlipEvent event);
}
