/*
 * Routes aspect-mode button clicks to the owning ControllerPane by matching the event source
 * against its buttons, then refreshes how the button group shows its behaviours.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.ButtonBehaviour;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * {@code AspectModeListener} detects changes in the aspect mode setting for
 * screen scaling.
 */
class AspectModeListener implements ActionListener
{
    private final ControllerPane owner;


    AspectModeListener(ControllerPane owner)
    {
        this.owner = owner;
    }


    public void actionPerformed(ActionEvent evt)
    {
        // Sources are matched by identity, so an event from any other component changes no setting
        // but still refreshes the group below.
        if (evt.getSource() == owner.noScale)
        {
            // Unlike the other three buttons, no-scale turns auto scaling off instead of choosing
            // an aspect mode.
            owner.setAutoScale(false);
        }
        else if (evt.getSource() == owner.fillScreen)
        {
            owner.setAspectMode(ControllerPane.FILL_SCREEN);
        }
        else if (evt.getSource() == owner.fillWidth)
        {
            owner.setAspectMode(ControllerPane.FILL_WIDTH);
        }
        else if (evt.getSource() == owner.fillPage)
        {
            owner.setAspectMode(ControllerPane.FILL_PAGE);
        }
        ButtonBehaviour.showBehaviours(owner.aspectGroup);
    }
}
