package com.dormelio.gui;

/**
 * The content pane that fills the application's main window.
 */
public interface MainContentPane
{
    /**
     * Puts the keyboard focus on the pane's first component, once the pane is shown.
     */
    public void setInitialFocus();
}
