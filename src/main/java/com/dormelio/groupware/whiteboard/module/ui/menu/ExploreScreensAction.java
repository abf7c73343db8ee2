package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.module.ui.ControllerPane;

import java.awt.event.ActionEvent;

/**
 * This class runs the screen explorer
 */
public class ExploreScreensAction extends WBAbstractAction
{
    /**
     * The context is kept because actionPerformed needs its controller, which it casts to
     * ControllerPane.
     */
    WhiteboardContext context;
    /**
     * Create a new action instance.
     */
    public ExploreScreensAction(WhiteboardContext context, Object housing)
    {
        // No enabled state is set here, unlike ExploreToolsAction.
        super(context, housing, "ExploreScreens");
        this.context = context;
    }

    /**
     * Launch the explorer dialog.
     */
    public void actionPerformed(ActionEvent e)
    {
        ((ControllerPane)context.getController()).postScreenNavigator(true);
    }

}
