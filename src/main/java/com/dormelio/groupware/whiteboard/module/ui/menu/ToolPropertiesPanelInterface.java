package com.dormelio.groupware.whiteboard.module.ui.menu;

/**
 * The window that holds the tool properties panel: a dialog or an internal frame.
 */
public interface ToolPropertiesPanelInterface
{
    ToolPropertiesPanel getPanel();

    void pack();

    void setVisible(boolean visible);
}
