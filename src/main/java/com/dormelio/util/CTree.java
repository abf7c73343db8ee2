package com.dormelio.util;

import com.dormelio.platform.Platform;

import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.plaf.TreeUI;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * On platform 2 the mouse listener installed by the tree UI is wrapped in a
 * <code>MacMouseListenerSelectProxy</code>, so that its events are
 * tail-patched.
 */
public class CTree extends JTree
{
    /**
     * Compared by exact class name, so subclasses of these tree handlers are added unwrapped.
     */
    private static final String METAL_MOUSE_LISTENER =
        "javax.swing.plaf.basic.BasicTreeUI$MouseHandler";

    private static final String AQUA_14_MOUSE_LISTENER =
        "apple.laf.AquaTreeUI$MouseHandler";

    private static final String AQUA_13_MOUSE_LISTENER =
        "com.apple.mrj.swing.MacTreeUI$MouseHandler";

    /**
     * Fixed at class load. Trees created later do not re-check the platform.
     */
    private static final boolean useProxy =
        (Platform.getPlatform() == Platform.PLATFORM_MACINTOSH);

    private MacMouseListenerSelectProxy proxyMouseListener;

    /**
     * Set only for the duration of super.setUI. Any listener added outside that window is passed
     * straight through.
     */
    private boolean inSetUI;

    /**
     * Returns a <code>JTree</code> with a sample model.
     * The default model used by the tree defines a leaf node as any node
     * without children.
     *
     * @see     DefaultTreeModel#asksAllowsChildren
     */
    public CTree()
    {
        super();
    }

    /**
     * Returns a <code>JTree</code> created from a <code>Hashtable</code> which
     * does not display with root.
     * Any component of <code>value</code> that is not a
     * <code>Hashtable</code>, <code>Vector</code>, or <code>Array</code>
     * is displayed as a leaf.
     *
     * The keys of <code>value</code> are displayed in ascending order.
     *
     * @param value a Hashtable containing objects that constitute
     *              the children of the root of a tree
     * @see DefaultTreeModel
     */
    public CTree(Hashtable value)
    {
        super(value);
    }

    /**
     * Returns a <code>JTree</code> with each element of the specified array as the
     * child of a new root node which is not displayed.
     * By default, the tree defines a leaf node as any node without children.
     * <p>
     * @param value  an array of objects that are children of the root
     * @see DefaultTreeModel#asksAllowsChildren
     */
    public CTree(Object[] value)
    {
        super(value);
    }

    /**
     * Returns a <code>JTree</code> with a 'live' model - any changes
     * made to the model will be reflected by the tree.
     * The default model used by the tree defines a leaf node as any node
     * without children.
     * <p>
     * @param newModel  the tree model for the new tree
     * @see DefaultTreeModel#asksAllowsChildren
     */
    public CTree(TreeModel newModel)
    {
        super(newModel);
    }

    /**
     * Returns a <code>JTree</code> with the specified <code>TreeNode</code>
     * as its root,
     * which displays the root node.
     * By default, the tree defines a leaf node as any node without children.
     * <p>
     * @param root the root node for the tree
     * @see DefaultTreeModel#asksAllowsChildren
     */
    public CTree(TreeNode root)
    {
        super(root);
    }

    /**
     * Returns a <code>JTree</code> with the specified <code>TreeNode</code>
     * as its root,
     * which displays the root node and which decides whether a node is a leaf
     * node in the specified manner.
     * <p>
     * @param root  the root for the tree
     * @param asksAllowsChildren    if false, any node without children is a leaf node;
     *                  if true, only nodes that do not allow children are leaf nodes
     * @see DefaultTreeModel#asksAllowsChildren
     */
    public CTree(TreeNode root, boolean asksAllowsChildren)
    {
        super(root, asksAllowsChildren);
    }

    /**
     * Returns a <code>JTree</code> created from a <code>Vector</code> which
     * does not display with root.
     * Any component of <code>value</code> that is not a
     * <code>Hashtable</code>, <code>Vector</code>, or <code>Array</code>
     * is displayed as a leaf.
     * <p>
     * @param value  a Vector containing objects that constitute
     * the children of the root of a tree
     * @see DefaultTreeModel
     */
    public CTree(Vector value)
    {
        super(value);
    }

    /**
     * Sets the tree's UI delegate to the specified UI object.  If the UI
     * delegate is non-<code>null</code> its <code>installUI</code> method will
     * be
     * called.
     *
     * @param ui    the new UI delegate
     */
    public void setUI(TreeUI ui)
    {
        // The flag is cleared in finally, so a failed UI install cannot leave later listeners
        // eligible for wrapping.
        try
        {
            inSetUI = true;
            super.setUI(ui);
        }
        finally
        {
            inSetUI = false;
        }
    }

    public synchronized void addMouseListener(MouseListener ml)
    {
        if (inSetUI && UtilDebug.MOUSE_PATCH.show())
            Debug.message(this, "addMouseListener", ml.toString());

        String mlClass = ml.getClass().getName();
        // Only the first matching handler during a UI install is wrapped. While a proxy is held,
        // others of these classes are added directly.
        if (inSetUI && useProxy &&
            proxyMouseListener == null &&
            (mlClass.equals(METAL_MOUSE_LISTENER) ||
             mlClass.equals(AQUA_13_MOUSE_LISTENER) ||
             mlClass.equals(AQUA_14_MOUSE_LISTENER)))
        {
            proxyMouseListener = new MacMouseListenerSelectProxy(ml);
            // The proxy stands in for ml in the listener list. removeMouseListener maps ml back to
            // it.
            super.addMouseListener(proxyMouseListener);

            if (UtilDebug.MOUSE_PATCH.show())
                Debug.message(this, "addMouseListener", "Tail-patched " + ml);
        }
        else
            super.addMouseListener(ml);
    }

    public synchronized void removeMouseListener(MouseListener ml)
    {
        // The UI uninstall passes the original handler. Identity with the proxy's peer identifies
        // it, and all other listeners are removed normally.
        if (proxyMouseListener != null && ml == proxyMouseListener.getPeer())
        {
            MacMouseListenerSelectProxy tmp = proxyMouseListener;
            // Clearing the field before removal lets the next UI install create a fresh proxy.
            proxyMouseListener = null;

            super.removeMouseListener(tmp);
            tmp.forgetPeer();
        }
        else
            super.removeMouseListener(ml);
    }
}
