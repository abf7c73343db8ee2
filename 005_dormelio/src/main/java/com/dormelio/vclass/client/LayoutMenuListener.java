/*
 * Pops up the owner's layout menu just below a button, picking the button from the tool panel's
 * orientation.
 */
package com.dormelio.vclass.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingConstants;

/**
 * Listener that pops up the layout menu below the matching layout button.
 */
class LayoutMenuListener
    implements ActionListener
{
    private final VClass owner;

    LayoutMenuListener(VClass owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        // A vertical panel anchors the menu on layoutMenuBtn, any other orientation on
        // currentLayoutBtn. A y offset of the button's height puts the menu's top at the button's
        // bottom edge.
        if (owner.toolPanel.getOrientation() == SwingConstants.VERTICAL) {
            owner.layoutMenu.show(owner.layoutMenuBtn, 0, owner.layoutMenuBtn.getHeight());
        } else {
            owner.layoutMenu.show(owner.currentLayoutBtn, 0, owner.currentLayoutBtn.getHeight());
        }
    }

}
