/*
 * Always-enabled action that loads the file named by context.fileToLoad at a fixed 651 by 551
 * size. It builds a screen-tree model from the result and shows it in a new JDOMNavigator window
 * titled with the file's path.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayModel;
import com.dormelio.groupware.whiteboard.dataModel.WhiteboardModel;
import com.dormelio.groupware.whiteboard.module.FileUtils;
import com.dormelio.groupware.whiteboard.module.ui.DisplayUtilities;
import com.dormelio.groupware.whiteboard.module.ui.JDOMNavigator;

import java.awt.event.ActionEvent;

/**
 * Class ImportToNavAction
 */
public class ImportToNavAction extends WBAbstractAction
{
    /**
     * Constructor ImportToNavAction
     *  @param context
     * @param housing
     */
    public ImportToNavAction(WhiteboardContext context, Object housing)
    {
        super(context, housing, "ImportToNavAction");
        setEnabled(true);
    }

    /**
     * Method actionPerformed
     *  @param event
     */
    public void actionPerformed(ActionEvent event)
    {
        // get the default template size
        WhiteboardModel model = FileUtils.getLoadModel(context, context.fileToLoad,
                                                       true, 651, 551);

        // When the load yields no model, no window is opened.
        if (model == null) {
            return;
        }

        // The navigator works from this tree model rather than from the loaded model directly.
        DisplayModel treeModel = DisplayUtilities.createScreenTreeModel(model, context);

        // The title resource receives the file path as its argument.
        JDOMNavigator nav = new JDOMNavigator(context, 
                                              i18n.getString("ImportToNavAction.title", context.fileToLoad.getPath()),
                                              treeModel);

        nav.show();
    }
}
