/*
 * Decides, for the tool navigator tree, whether a clicked node may be edited in place and whether
 * it may be selected. Editing needs three things: the DefaultTreeCellEditor base must accept the
 * event, the event must be a mouse event from a JTree, and the node under the pointer must wrap an
 * AbstractToolModel that reports itself editable. Whether a tool node may be selected depends on
 * its parent screen's permissions for deleting the user's own tools and other users' tools.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;

import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

/**
 * Cell editor of the tool navigator hierarchy.
 */
public class ToolCellEditor extends DefaultTreeCellEditor
{
    WhiteboardContext context;

    public ToolCellEditor(JTree tree, DefaultTreeCellRenderer renderer,
        WhiteboardContext context)
    {
        // A null editor lets DefaultTreeCellEditor create its own default text-field editor.
        this(tree, renderer, null, context);
    }

    public ToolCellEditor(final JTree tree, DefaultTreeCellRenderer renderer,
        TreeCellEditor editor, WhiteboardContext context)
    {
        super(tree, renderer, editor);
        this.context = context;
    }

    public boolean isCellEditable(EventObject anEvent)
    {
        // The base check runs first, so its own rules on the event still apply; an event that
        // fails any later test falls through to false.
        if (super.isCellEditable(anEvent))
        {
            if (anEvent instanceof MouseEvent)
            {
                MouseEvent event = (MouseEvent) anEvent;
                Object object = event.getSource();

                if (object instanceof JTree)
                {
                    JTree tree = (JTree) object;
                    // getPathForLocation returns null when the point is not on a row, which the
                    // next check guards against.
                    TreePath path =
                        tree.getPathForLocation(event.getX(), event.getY());

                    if (path != null &&
                        path.getLastPathComponent() instanceof DisplayNode)
                    {
                        DisplayNode displayNode = 
                            (DisplayNode) path.getLastPathComponent();
                        if (displayNode.whiteboardPeer() instanceof 
                            AbstractToolModel)
                        {
                            AbstractToolModel tool =
                                    (AbstractToolModel) displayNode.whiteboardPeer();
                            // Keyboard and other non-mouse events never reach this return, so
                            // in-place editing can only start from a click.
                            return tool.isEditable();
                        }
                    }
                }
            }
        }
        return false;
    }

    public boolean shouldSelectCell(EventObject anEvent)
    {
        Object object = anEvent.getSource();
        // The event source must be the node itself; an event whose source is the tree or anything
        // else returns false.
        if (object instanceof DisplayNode)
        {
            DisplayNode displayNode = (DisplayNode) object;
            if (displayNode.whiteboardPeer() instanceof AbstractToolModel)
            {
                AbstractToolModel tool =
                        (AbstractToolModel) displayNode.whiteboardPeer();
                ScreenModel screen = tool.findScreenParent();

                // If it's my node, let the canDeleteOwnTools determine.
                if (ObjectUID.isMyNode(tool) && screen.canDeleteOwnTools())
                    return true;

                // An own tool on a screen that forbids deleting own tools is not refused outright;
                // it falls through to the same rule as another user's tool.
                return screen.canDeleteOthersTools();
            }
        }
        return false;
    }
}
