package com.dormelio.classroom.swing;

import com.dormelio.classroom.swing.components.SStatusBar;
import com.dormelio.classroom.swing.location.BottomBarLocationHandler;
import com.google.inject.Inject;

import java.awt.Component;

import javax.swing.JButton;

/**
 * The status bar shown at the bottom of the window.
 */
public class BottomBar extends SStatusBar implements TopFocusReceiver {

    /**
     * Sets up our location handler.
     *
     * @param locationHandler an instance of the bottom bar location handler
     */
    @Inject
    public void initLocationHandler(BottomBarLocationHandler locationHandler) {
        // Hands this bar to the location handler; this runs through injection after construction.
        locationHandler.setBottomBar(this);
    }

    // Requests focus for the first focusable, enabled control in this bar that is not a button.
    @Override
    public boolean requestTopFocus() {
        Component[] children = getComponents();
        if (children != null) {
            for (Component child : children) {
                // Only JButton children are skipped; any other focusable, enabled control can take
                // focus, in component order.
                if (!(child instanceof JButton) && child.isFocusable() && child.isEnabled()) {
                    child.requestFocus();
                    return true;
                }
            }
        }

        return false;
    }

}
