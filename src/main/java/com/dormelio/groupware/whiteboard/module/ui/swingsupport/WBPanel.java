package com.dormelio.groupware.whiteboard.module.ui.swingsupport;

import java.awt.Graphics;

import javax.swing.JPanel;

/**
* This class wraps the paintComponent so that it can be called from outside
* the class.
*/
class WBPanel extends JPanel {
    /**
     * Paints only this panel's own content, not its border or children.
     */
    public void paintMe(Graphics g) {
        paintComponent(g);
    }
}
