package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;

import java.awt.event.ActionEvent;

/**
 * This class runs the tool explorer
 */
public class ExploreToolsAction extends WBAbstractAction
{
    WhiteboardContext context;
    /**
     * Create a new action instance.
     */
    public ExploreToolsAction(WhiteboardContext context, Object housing)
    {
        super(context, housing, "ExploreTools");
        this.context = context;
        // The action is enabled only with a context that reports itself accessible. The null check
        // guards that call.
        setEnabled((context != null) && context.isAccessible());
    }

    /**
     * Launch the explorer dialog.
     */
    public void actionPerformed(ActionEvent e)
    {
        // This relies on the action being disabled when the context is null.
        context.getController().postNavigator(true);
    }

}
