package com.dormelio.groupware.caption.module;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.AbstractAction;

/**
 * Action that, while the bean is in viewing mode, notifies the bean's item
 * listeners that captioning has been deselected.
 */
class ModeAction extends AbstractAction
{
    /** The bean for this component */
    private final CaptionBean bean;

    /**
     * Constructs an instance of this action.
     *
     * @param bean the bean for this component.
     */
    ModeAction(CaptionBean bean)
    {
        // The bean's mode field is read on every action, so the check always sees the current
        // mode.
        this.bean = bean;
    }

    /**
     * Handles the action.
     */
    public void actionPerformed(ActionEvent e)
    {
        // mode 1 is the caption viewing mode
        if (1 == bean.mode)
        {
            // Acts only in viewing mode; in any other mode the action does nothing.
            bean.fireItemListener(bean, e.getID(), null, ItemEvent.DESELECTED);
        }

    } // end actionPerformed()

} // end class ModeAction
