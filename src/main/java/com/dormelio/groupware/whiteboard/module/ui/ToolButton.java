/*
 * Builds a toggle button for a whiteboard tool, taking its icon and tooltip from the tool model. A
 * non-null action name picks the per-action icon and tooltip, while a null one picks the tool-wide
 * ones. Every button gets the same 20 by 20 preferred size and zero margin. The button behaviour
 * from the tool's context then sets its border. The getters return the tool, action and reciprocal
 * flag given to the constructor.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.ButtonBehaviour;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JToggleButton;

public class ToolButton extends JToggleButton
{
    /**
     * One zero-width Insets object is shared by every ToolButton, so no margin is left around the
     * icon.
     */
    static Insets insets = new Insets(0, 0, 0, 0);
    private String actionName;
    AbstractToolModel tool;
    boolean reciprocal = false;

    public ToolButton(AbstractToolModel tool, String action, boolean reciprocal)
    {
        super();

        this.tool = tool;
        actionName = action;
        this.reciprocal = reciprocal;

        // A null action falls back to the tool-wide icon and tooltip, and no action command is
        // set.
        if (action != null)
        {
            setActionCommand(action);
            setIcon(tool.getButtonIcon(action, reciprocal));
            setToolTipText(tool.getToolTip(action, reciprocal));
        }
        else
        {
            setIcon(tool.getIcon(reciprocal));
            setToolTipText(tool.getToolTip(reciprocal));
        }

        // The preferred size stays 20 by 20 whatever the icon size is.
        setPreferredSize(new Dimension(20, 20));
        setMargin(insets);
        // The tool and its context are dereferenced without any null check, so both must be
        // non-null before a button is built.
        tool.getContext().getButtonBehaviour().setButtonBehaviour(this,
                                                                  ButtonBehaviour.normalBorder,
                                                                  false);
    }


    public boolean isReciprocal()
    {
        return reciprocal;
    }


    public String getActionName()
    {
        return actionName;
    }


    public AbstractToolModel getTool()
    {
        return tool;
    }
}
