package com.dormelio.classroom.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;

/**
 * A menu item which selects all the contents of the focus owner.
 * <p>
 * The item is enabled if the focus owner is a component with a
 * select-all action.
 */
public class SelectAllMenuItem extends AbstractEditMenuItem implements
    ActionListener
{
    /**
     * Default constructor.
     */
    public SelectAllMenuItem()
    {
        super();

        addActionListener(this);
    }

    /**
     * Enables the item when the focus owner has a select-all action.
     */
    @Override
    public void adjustEnabled()
    {
        if (focusOwner instanceof JComponent) {
            ActionMap amap = ((JComponent) focusOwner).getActionMap();

            // Text components register the action as "select-all", while tables and lists use
            // "selectAll", so either enables the item.
            setEnabledLater(amap.get("select-all") != null
                    || amap.get("selectAll") != null);
        } else {
            setEnabledLater(false);
        }
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
    {
        if (focusOwner instanceof JComponent) {
            JComponent jcomp = (JComponent) focusOwner;

            // Same precedence as adjustEnabled: "select-all" first.
            Action act = jcomp.getActionMap().get("select-all");

            if (act == null) {
                act = jcomp.getActionMap().get("selectAll");
            }

            // The event is re-sourced to the focus owner because text actions find their target
            // from the event source, not from the menu item.
            act.actionPerformed(new ActionEvent(jcomp, e.getID(),
                    e.getActionCommand(), e.getWhen(), e.getModifiers()));
        }
    }
}
