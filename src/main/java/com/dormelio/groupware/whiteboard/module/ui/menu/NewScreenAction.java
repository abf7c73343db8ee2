/*
 * Menu action that opens the new-screen dialog for screens selected in a tree. evaluateEnable ties
 * its enabled state, and that of its menu item, to whether trees may be created under the current
 * paths, and setPaths swaps in new paths. When performed, it resolves each path to a parent screen
 * model, posts the dialog, and returns to the current screen if that screen was among the parents,
 * all while the data exporter's codecs are blocked.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.util.Debug;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.tree.TreePath;

/**
 * Class NewScreenAction - The Action for the new Screen action.
 */
public class NewScreenAction extends WBAbstractAction
{
  TreePath[] paths;
  Component housing;

  public NewScreenAction(WhiteboardContext context, Object housing,
                         TreePath[] paths)
  {
    super(context,housing,"NewScreenAction");
    this.housing = (Component)housing;
    setPaths(paths);
  }

  public void setPaths(TreePath[] paths)
  {
    this.paths = paths;
  }

  /**
   * Enables the action, and the menu item that hosts it, where screens may be created under the
   * paths.
   */
  public void evaluateEnable(JMenuItem item)
  {
    boolean enable = ActionUtilities.canCreateTree(context, paths);
    setEnabled(enable);
    item.setEnabled(enable);
  }

  public void actionPerformed(ActionEvent e)
  {
    Long gotoUID = null;
    // There is one slot per path; a path whose last component is not a DisplayNode leaves its slot
    // null, so the dialog can receive null entries.
    ScreenModel[] parents = new ScreenModel[paths.length];
    // Codecs stay blocked through the dialog and the navigation; the finally block unblocks them
    // even when a step throws.
    context.getDataExporter().blockCodecs();
    try {
      for (int i = 0; i < paths.length; i++) {
        Object obj = paths[i].getLastPathComponent();
        if (obj instanceof DisplayNode) {
          DisplayNode peer = (DisplayNode)obj;
          ScreenModel screenParent = (ScreenModel)peer.whiteboardPeer();
          // Remembers the current screen's ID when it is one of the parents, so the view can be
          // sent back to it after the dialog.
          if (context.getController().getScreen() == screenParent)
            gotoUID = ((WBNode)screenParent).getObjectID();
          parents[i] = screenParent;
        }
      }
      context.getController().postNewScreenDialog(housing,parents);
      if (gotoUID != null) {
        context.getController().gotoUIScreen(gotoUID, false);
      }
    }
    catch (Exception ex) {
      // Failures are logged rather than rethrown, so the menu event ends normally.
      Debug.exception(this,"actionPerformed",ex,true);
    }
    finally {
      context.getDataExporter().unblockCodecs();
    }
  }
}
