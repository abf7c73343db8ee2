package com.dormelio.groupware.agenda.module.action;

import java.util.ArrayList;

import javax.swing.Icon;

/**
 * A named group of actions shown with an icon. The action list is created on the first addAction
 * call, so an empty group holds no list at all.
 */
public class ActionGroup
{
    private String displayName;
    private Icon icon;
    private ArrayList actions;

    /**
     * Creates a new ActionGroup instance.
     *
     * @param displayName display name
     * @param icon the icon
     */
    public ActionGroup(String displayName, Icon icon)
    {
        this.displayName = displayName;
        this.icon = icon;
    }

    /**
     * Gets the displayName.
     *
     * @return Returns a String
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Gets the icon.
     *
     * @return Returns a Icon
     */
    public Icon getIcon()
    {
        return icon;
    }

    /**
     * Adds an action to this group.
     *
     * @param action an action to add
     */
    public void addAction(ActionInfo action)
    {
        synchronized (this) {
            if (actions == null) {
                actions = new ArrayList();
            }
        }

        actions.add(action);
    }

    /**
     * Gets the actions in this group.
     *
     * @return an array of actions
     */
    public synchronized ActionInfo[] getActions()
    {
        // Returns a new array on each call, in the order the actions were added. A group with no
        // actions yields a zero-length array, never null.
        return (actions != null)
                ? (ActionInfo[]) actions.toArray(new ActionInfo[0]) : new ActionInfo[0];
    }
}
