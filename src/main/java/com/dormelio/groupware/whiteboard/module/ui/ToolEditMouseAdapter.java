/*
 * Handles mouse input and selection changes on the tool navigator tree. A popup-trigger press
 * opens a new ToolEditPopup for the current screen. A double-click release with exactly one text
 * tool selected starts editing that tool, and a release over empty space clears the selection. As
 * a TreeSelectionListener, it copies tree selection onto the screen, and it takes background tools
 * back out of the tree selection when the screen forbids editing the background. Popups and
 * selection copying both do nothing until setScreen supplies a screen.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.TextToolModel;
import com.dormelio.platform.Platform;

import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

public class ToolEditMouseAdapter extends AbstractNavMouseAdapter
    implements TreeSelectionListener
{
    /**
     * Null until setScreen is called.
     */
    ScreenModel screen;
    WhiteboardContext context;
    /**
     * When false, popups are suppressed; selection copying is unaffected.
     */
    boolean enabled = true;

    public ToolEditMouseAdapter(WhiteboardContext context,
        AbstractNavigator navigator)
    {
        super(context, navigator);
        this.context = context;
        screen = null;
    }

    public void setScreen(ScreenModel screen, DndTree navTree)
    {
        this.screen = screen;
        // Each call registers this listener again, so it should be called once per tree or
        // valueChanged will run more than once per change.
        navTree.addTreeSelectionListener(this);
    }

    public void mousePressed(MouseEvent e)
    {
        if (Platform.isPopupTrigger(e))
        {
            if (context.getController().isRightButton(false, e))
                context.getController().consumeRightButton();

            managePopup(e);
        }
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    public void mouseReleased(MouseEvent e)
    {
        DndTree navTree = (DndTree) e.getSource();
        // -1 means the release was not over any row.
        int selRow = navTree.getRowForLocation(e.getX(), e.getY());

        if (selRow != -1)
        {
            // A single click adds nothing beyond the tree's own selection handling.
            if (e.getClickCount() == 1)
            {
            }

            else if (e.getClickCount() == 2)
            {
                // The single selected node, not the clicked row, decides which tool is edited.
                if (navTree.getSelectionCount() == 1)
                {
                    Object obj = navTree.getSelectionPath().getLastPathComponent();

                    if (obj instanceof DisplayNode)
                    {
                        DisplayNode displayNode = (DisplayNode) obj;

                        if (displayNode.whiteboardPeer() != null &&
                            displayNode.whiteboardPeer() instanceof TextToolModel)
                        {
                            TextToolModel tool =
                                (TextToolModel) displayNode.whiteboardPeer();
                            if (tool.isEditable())
                            {
                                tool.startEditing();
                                context.getController().requestFocus();
                            }
                        }
                    }
                }
            }
        }
        else
            navTree.clearSelection();
        // Any release that leaves a selection gives the tree focus, so the navigator's key
        // listener on the tree receives keys.
        if (navTree.getSelectionCount() > 0)
            navTree.requestFocus();
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseMoved(MouseEvent e)
    {
    }

    public void mouseDragged(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    private void managePopup(MouseEvent e)
    {
        if ((screen != null) && enabled)
        {
            DndTree navTree = (DndTree) e.getSource();
            // A new popup is built for each trigger, so its items match the screen's selected-tool
            // count at that moment.
            ToolEditPopup popup = new ToolEditPopup(navTree, context, "ToolEdit", screen);
            popup.show(navTree, e.getX(), e.getY());
            navigator.registerPopup(popup);
        }
    }

    public void valueChanged(TreeSelectionEvent e)
    {
        if (screen == null)
            return;
        
        // getPaths holds both added and removed paths; isAddedPath tells them apart.
        TreePath[] paths = e.getPaths();
        for (int i = 0; i < paths.length ; i++)
        {
            // The cast assumes every node in this tree is a DisplayNode.
            DisplayNode node = (DisplayNode) paths[i].getLastPathComponent();
            if (node.getUserObject() instanceof AbstractToolModel)
            {
                AbstractToolModel tool = (AbstractToolModel) node.getUserObject();

                // A tool passes if it is not in the background, or if it has a screen parent that
                // allows editing the background.
                if (tool != null && (!tool.isInBackground() ||
                    (tool.findScreenParent() != null &&
                    tool.findScreenParent().canEditBackground())))
                {
                    // A path that is added but is not explorer-selectable is sent to deSelectTool
                    // as well.
                    if (e.isAddedPath(paths[i]) && tool.isObjectExplorerSelectable())
                        screen.selectTool(tool);
                    else
                        screen.deSelectTool(tool);
                }
                else if (e.getSource() instanceof JTree)
                    ((JTree) e.getSource()).removeSelectionPath(paths[i]);
            }
        }
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

}
