/*
 * Extends JTree with three behaviours: a mouse release that lands on no row clears the selection,
 * tool tips can come from the cell renderers with the tree's own text as fallback, and rows can be
 * expanded or collapsed in bulk. While super.setUI runs on the Macintosh platform, the first mouse
 * listener whose class matches one of three tree-UI handler names is wrapped in a
 * MacMouseListenerSelectProxy before being added. removeMouseListener recognises that wrapped
 * listener and removes the wrapper instead. The inSetUI flag limits the wrapping to listeners
 * installed during setUI.
 */
package com.dormelio.gui;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import com.dormelio.util.MacMouseListenerSelectProxy;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.plaf.TreeUI;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * <p>A JTree that clears the selection when the mouse is released outside
 * any row, supports tool tips supplied by the cell renderers, and offers
 * expand/collapse helpers.</p>
 *
 */
public class CTree
        extends JTree
{
    public CTree()
    {
        init();
    }

    public CTree(Hashtable value)
    {
        super(value);
        init();
    }

    public CTree(Object[] value)
    {
        super(value);
        init();
    }

    public CTree(TreeModel newModel)
    {
        super(newModel);
        init();
    }

    public CTree(TreeNode root)
    {
        super(root);
        init();
    }

    public CTree(TreeNode root, boolean asksAllowsChildren)
    {
        super(root, asksAllowsChildren);
        init();
    }

    public CTree(Vector value)
    {
        super(value);
        init();
    }

    public void setRenderersHaveToolTips(boolean renderersHaveToolTips)
    {
        if (this.renderersHaveToolTips == renderersHaveToolTips)
            return;
        
        this.renderersHaveToolTips = renderersHaveToolTips;
        // A non-null tip set through JComponent.setToolTipText already keeps the tree registered,
        // so registration is only toggled when no text is set.
        if (getToolTipText() == null)
        {
            if (this.renderersHaveToolTips)
                ToolTipManager.sharedInstance().registerComponent(this);
            else
                ToolTipManager.sharedInstance().unregisterComponent(this);
        }
        
    }

    public boolean isRenderersHaveToolTips()
    {
        return renderersHaveToolTips;
    }

    public void setToolTipText(String text)
    {
        // With renderer tips on, the text goes straight into the client property, so the tree
        // stays registered with the ToolTipManager even if the text is null.
        if (renderersHaveToolTips)
            putClientProperty(TOOL_TIP_TEXT_KEY, text);
        else
            super.setToolTipText(text);
    }

    public String getToolTipText(MouseEvent ev)
    {
        // JTree asks the renderer of the row under the mouse first; the tree's own text is used
        // only when the renderer gives none.
        String tip = super.getToolTipText(ev);
        
        if (tip == null)
            tip = getToolTipText();
        return tip;
    }

    public void expandExposed()
    {
        // Runs from the last row back so that rows inserted below an expanded row are never
        // visited: with 3 visible rows, only those 3 are expanded, not their newly shown children.
        for (int rx = getRowCount() - 1; rx >= 0; rx--)
        {
            if (!isExpanded(rx))
                expandRow(rx);
        }
    }

    public void expandAll()
    {
        // getRowCount is read again on each pass, so child rows inserted by expandRow are visited
        // too and the whole tree ends up expanded.
        for (int rx = 0; rx < getRowCount(); rx++)
        {
            if (!isExpanded(rx))
                expandRow(rx);
        }
    }

    public void collapseAll()
    {
        // Collapsing removes the rows below rx, so walking backwards keeps the indices still to be
        // visited valid.
        for (int rx = getRowCount() - 1; rx >= 0; rx--)
        {
            if (!isCollapsed(rx))
                collapseRow(rx);
        }
    }

    private void init()
    {

        addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent e)
            {
                Point pt = e.getPoint();

                if (getRowForLocation(pt.x, pt.y) == -1)
                    clearSelection();
            }
        });
    }

    public void setUI(TreeUI ui)
    {
        try
        {
            // Reset in finally so that a failing UI install cannot leave later addMouseListener
            // calls treated as UI-installed.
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
        if (inSetUI && GUIDebug.MOUSE_PATCH.show())
            Debug.message(this, "addMouseListener", ml.toString());

        String mlClass = ml.getClass().getName();

        // The proxyMouseListener null check means at most one UI handler is wrapped at a time.
        if (inSetUI && useProxy && proxyMouseListener == null
                && (mlClass.equals(METAL_MOUSE_LISTENER)
                        || mlClass.equals(AQUA_13_MOUSE_LISTENER)
                        || mlClass.equals(AQUA_14_MOUSE_LISTENER)))
        {
            proxyMouseListener = new MacMouseListenerSelectProxy(ml);
            super.addMouseListener(proxyMouseListener);

            if (GUIDebug.MOUSE_PATCH.show())
                Debug.message(this, "addMouseListener",
                        "Tail-patched " + ml);
        }
        else
            super.addMouseListener(ml);
    }

    public synchronized void removeMouseListener(MouseListener ml)
    {
        if (proxyMouseListener != null && ml == proxyMouseListener.getPeer())
        {
            MacMouseListenerSelectProxy tmp = proxyMouseListener;

            // The field is cleared before removal so the proxy is no longer seen as wrapping a
            // peer; forgetPeer is called only after it has left the listener list.
            proxyMouseListener = null;
            super.removeMouseListener(tmp);
            tmp.forgetPeer();
        }
        else
            super.removeMouseListener(ml);
    }
    
    private static final String METAL_MOUSE_LISTENER =
            "javax.swing.plaf.basic.BasicTreeUI$MouseHandler";
    private static final String AQUA_14_MOUSE_LISTENER =
            "apple.laf.AquaTreeUI$MouseHandler";
    private static final String AQUA_13_MOUSE_LISTENER =
            "com.apple.mrj.swing.MacTreeUI$MouseHandler";

    // Platform id 2 is the Mac platform
    private static final boolean useProxy =
            Platform.getPlatform() == Platform.PLATFORM_MACINTOSH;
    /**
     * Wraps the UI handler while installed; its getPeer is the listener the UI will later pass to
     * removeMouseListener.
     */
    private MacMouseListenerSelectProxy proxyMouseListener;
    private boolean inSetUI;

    private boolean renderersHaveToolTips = false;
}
