package com.dormelio.groupware.whiteboard.dataModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * Handles resolving of the Thumbnails in the Screen Panel and repaints the tree rows
 * that show them.
 */
public abstract class ThumbnailResolver
{

    private boolean resolving = false;
    private LinkedList<TreeRef> repaintRef = new LinkedList<TreeRef>();

    public ThumbnailResolver()
    {
    }

    /**
     * Adds a reference so that its element will be repainted on a repaint so the
     * thumbnail may refresh itself if the thumbnail content has not been downloaded yet.
     * @param c
     * @param x
     * @param y
     */
    public void addReference(Component c, int x, int y)
    {
        JTree tree;
        // Walks up from the parent to the nearest JTree ancestor. If there is none, nothing is
        // recorded.
        Container component = c.getParent();

        while (component != null)
        {
            if (component instanceof JTree)
            {
                tree = (JTree)component;
                // The row lookup needs tree coordinates. A point on no row gives -1, the path is
                // then null, and that reference counts as visible and repaints nothing.
                Point treePoint = SwingUtilities.convertPoint(c, x, y, tree);
                int row = tree.getRowForLocation(treePoint.x, treePoint.y);
                synchronized (repaintRef)
                {
                    repaintRef.add(new TreeRef(tree, row));
                }
                return;
            }
            component = component.getParent();
        }
    }

    public boolean isVisible()
    {
        TreeRef[] refArray;

        synchronized (repaintRef)
        {
            // Snapshot under the lock so the Swing visibility checks run without holding it.
            refArray = new TreeRef[repaintRef.size()];
            refArray = repaintRef.toArray(refArray);
        }

        for (int i = 0; i < refArray.length; i++)
        {
            if (refArray[i].isVisible())
                return true;
        }

        // Also false when no references are recorded.
        return false;
    }

    /**
     * Subclass should call this method within their resolve implementation if the
     * resolving of their resource will never be possible. Marks the resolver as no
     * longer resolving.
     */
    public void abandonResolving()
    {
        resolving = false;
    }

    /**
     * Are we currently trying to resolve.
     */
    public boolean isResolving()
    {
        return resolving;
    }

    /**
     * Repaints only the elements which have been added since the last repaint.
     */
    public void repaint()
    {
        LinkedList<TreeRef> paintList;

        synchronized (repaintRef)
        {
            // Swap in a fresh list, so references added during this repaint wait for the next one
            // and each reference is repainted once.
            paintList = repaintRef;
            repaintRef = new LinkedList<TreeRef>();
        }

        Iterator<TreeRef> repaintIter = paintList.iterator();

        while (repaintIter.hasNext())
        {
            repaintIter.next().repaint();
            repaintIter.remove();
        }
    }

    /**
     * Implemented by subclasses to resolve the resource.
     */
    public abstract void resolve();

    /**
     * Tells the ThumbnailResolver to begin resolving the resource. Should be called in
     * the subclass right before the resolve starts.
     */
    public void setResolving()
    {
        resolving = true;
    }

    class TreeRef
    {
        private JTree tree;
        private TreePath path;
        private JViewport viewPort;

        public TreeRef(JTree tree, int row)
        {
            this.tree = tree;
            path = tree.getPathForRow(row);
            // The viewport is captured once. A tree moved into or out of a viewport later is not
            // noticed.
            if (tree.getParent() instanceof JViewport)
            {
                viewPort = (JViewport)tree.getParent();
            }
            else
                viewPort = null;
        }

        public boolean isVisible()
        {
            // Bounds come from the path rather than the row, so they follow the node if rows
            // shift.
            Rectangle rect = tree.getPathBounds(path);

            if (rect != null && viewPort != null)
            {
                Rectangle viewRect = viewPort.getViewRect();
                return viewRect.intersects(rect);
            }
            else
                // Without a viewport or path bounds, assume it is visible
                return true;
        }

        public void repaint()
        {
            // Deferred to the Swing event thread. Bounds are looked up again there because the
            // tree may have changed meanwhile.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    Rectangle rect = tree.getPathBounds(path);

                    if (rect != null)
                        tree.repaint(rect);
                }
            });
        }
    }
}
