/*
 * Paste action that pastes clipboard tools into every screen at the given tree paths. Codecs on
 * the data exporter are blocked for the whole loop and unblocked in a finally block. For each path
 * the inherited screen field is set to that path's ScreenModel, and the parent paste runs once for
 * it. Root screens are skipped.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.module.ui.ActionUtilities2;
import com.dormelio.util.Debug;

import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

public class ToolPasteToScreenAction extends ToolPasteAction
{
    TreePath[] paths;

    public ToolPasteToScreenAction(WhiteboardContext context, Object housing, TreePath[] paths)
    {
        super(context, housing, null, "ToolPasteToScreenAction");
        setPaths(paths);
    }

    public void setPaths(TreePath[] paths)
    {
        this.paths = paths;
        // Enabled only when the clipboard holds valid content and there is at least one path;
        // setPaths can be called again to retarget the action.
        setEnabled(ActionUtilities2.isValidClipboardContent(context)
                   && paths != null && paths.length > 0);
    }

    public void actionPerformed(ActionEvent e)
    {
        //prevent the codecs from operating
        context.getDataExporter().blockCodecs();

        try
        {
            for(int i = 0; i < paths.length; i++)
            {
                DisplayNode peer = (DisplayNode) paths[i].getLastPathComponent();
                screen = (ScreenModel) peer.whiteboardPeer();

                // ScreenRoot entries are skipped, so selecting the root together with screens
                // pastes only into the screens.
                if(!(screen instanceof ScreenRoot))
                    super.actionPerformed(e);
            }//end of for i
        }
        catch(Exception ex)
        {
            // An exception stops the loop, so the remaining paths get no paste. It is only logged,
            // and the finally block still unblocks the codecs.
            Debug.exception(this, "actionPerformed", ex, true);
        }
        finally
        {
            context.getDataExporter().unblockCodecs();
        }
    }
}
