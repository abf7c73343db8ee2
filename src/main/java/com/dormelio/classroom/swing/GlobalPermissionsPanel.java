package com.dormelio.classroom.swing;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A permission panel containing global permissions.
 */
public class GlobalPermissionsPanel extends JPanel {

    /**
     * Creates a new panel with the specified layout.
     * 
     * @param layout the layout manager
     */
    public GlobalPermissionsPanel(LayoutManager layout) {
        // Adds no behaviour of its own; the layout goes straight to JPanel.
        super(layout);
    }

}
