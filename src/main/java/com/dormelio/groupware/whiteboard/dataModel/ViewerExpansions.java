package com.dormelio.groupware.whiteboard.dataModel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Remembers which nodes under a display node are expanded in the trees that view its display
 * model, so that the expansion is shown again after the node's display peers are rebuilt.
 * Nodes are remembered by their whiteboard node, as the rebuilt peers are new objects.
 */
public class ViewerExpansions
{
    /** For each viewing tree, the whiteboard nodes expanded in it. */
    private List viewers = new ArrayList();
    private List expandedNodes = new ArrayList();

    /**
     * @param peer the display node whose expanded descendants (and itself) are remembered
     */
    public ViewerExpansions(DisplayNode peer)
    {
        DisplayModel model = peer.getDisplayModel();
        if (model == null)
            return;

        TreePath path = new TreePath(peer.getPath());
        for (Iterator iter = model.viewIterator(); iter.hasNext();)
        {
            Object viewer = iter.next();
            if (!(viewer instanceof JTree))
                continue;

            List nodes = new ArrayList();
            Enumeration expanded = ((JTree) viewer).getExpandedDescendants(path);
            while (expanded != null && expanded.hasMoreElements())
            {
                Object last = ((TreePath) expanded.nextElement()).getLastPathComponent();
                if (last instanceof DisplayNode && ((DisplayNode) last).whiteboardPeer() != null)
                    nodes.add(((DisplayNode) last).whiteboardPeer());
            }
            viewers.add(viewer);
            expandedNodes.add(nodes);
        }
    }

    /**
     * Expands, in each tree, the remembered nodes' current display peers.
     */
    public void applyExpansions()
    {
        for (int i = 0; i < viewers.size(); i++)
        {
            JTree tree = (JTree) viewers.get(i);
            for (Iterator iter = ((List) expandedNodes.get(i)).iterator(); iter.hasNext();)
            {
                DisplayNode peer = ((WBNode) iter.next()).getDisplayPeer();
                if (peer != null)
                    tree.expandPath(new TreePath(peer.getPath()));
            }
        }
    }
}
