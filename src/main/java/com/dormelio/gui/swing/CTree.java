package com.dormelio.gui.swing;

import com.dormelio.platform.Platform;

import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.plaf.UIResource;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

public class CTree
        extends JTree
{
    private boolean renderersHaveToolTips = false;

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


    /**
     * Similar support to the support provided in JTable for renderers that have
     * tool tips attached. Most of the stuff in JTree that is concerned with
     * tool tips is hidden.
     *
     * @param renderersHaveToolTips true if cell renderers for this tree have
     *                  tool tips, false if they don't.
     */
    public void setRenderersHaveToolTips(boolean renderersHaveToolTips)
    {
        // Repeating the current setting does nothing.
        if (this.renderersHaveToolTips == renderersHaveToolTips)
            return;

        this.renderersHaveToolTips = renderersHaveToolTips;
        // A non-null tree tip has already registered the tree with the tool tip manager through
        // setToolTipText. Registration is only changed while there is no such tip.
        if (getToolTipText() == null) {
            if (this.renderersHaveToolTips)
                ToolTipManager.sharedInstance().registerComponent(this);
            else
                ToolTipManager.sharedInstance().unregisterComponent(this);
        }
    }


    /**
     * @return true if cell renderers for this tree have tool tips, false if
     *         they don't.
     */
    public boolean isRenderersHaveToolTips()
    {
        return renderersHaveToolTips;
    }


    /**
     * Similar support to the support provided in JTable for renderers that have
     * tool tips attached. When the renderers have tips, the tool tip text is
     * stored as a client property on the tree.
     *
     * @param text The tool tip text for the tree.
     */
    public void setToolTipText(String text)
    {
        // Storing the text as the client property that getToolTipText reads bypasses the super
        // call. That call would unregister the tree when the text is null and silence the renderer
        // tips.
        if (renderersHaveToolTips)
            putClientProperty("ToolTipText", text);
        else
            super.setToolTipText(text);
    }


    /**
     * Similar support to support provided in JTable for renderers that have
     * tool tips attached.
     *
     * @param ev Mouse event generating the request.
     */
    public String getToolTipText(MouseEvent ev)
    {
        // A renderer's tip takes priority, and the tree-wide text is the fallback.
        String tip = super.getToolTipText(ev);
        if (tip == null)
            tip = getToolTipText();
        return tip;
    }


    /**
     * Expand all of the displayed nodes. Preserve the state of any
     * currently colapsed rows.
     */
    public void expandExposed()
    {
        // Going bottom up, rows shown by an expansion appear below the current index and are never
        // visited. Only rows displayed on entry get expanded, one level each.
        for (int rx = getRowCount()-1; rx >= 0; rx--) {
            if (!isExpanded(rx))
                expandRow(rx);
        }
    }


    /**
     * Expand all of the displayed nodes. This can take some time if there are
     * many nodes.
     */
    public void expandAll()
    {
        // The row count is reread on every pass, so rows exposed by an expansion are visited too
        // and the whole tree ends up expanded.
        for (int rx = 0; rx < getRowCount(); rx++) {
            if (!isExpanded(rx))
                expandRow(rx);
        }
    }


    /**
     * Collapse all of the displayed nodes. This can take some time if there are
     * many nodes.
     */
    public void collapseAll()
    {
        // Going bottom up, collapsing a row only removes rows below it, so the indices still to be
        // visited stay valid.
        for (int rx = getRowCount()-1; rx >= 0; rx--) {
            if (!isCollapsed(rx))
                collapseRow(rx);
        }
    }

    /**
     * Do behind the scenes init of customized tree.
     */
    private void init()
    {
        // Releasing the mouse over the tree but not over any row clears the
        // selection.
        addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent e)
            {
                Point pt = e.getPoint();
                // -1 means the release was over no row.
                if (getRowForLocation(pt.x, pt.y) == -1)
                    clearSelection();
            }
        });
    }

    /**
     * Do customizations that are done when the peer is constructed.
     */
    public void addNotify()
    {
        super.addNotify();
        // This runs after super.addNotify so the tree is attached and its viewport and scroll pane
        // can be found.
        configureEnclosingScrollPane();
    }


    /**
     * If this tree is the view of a scroll pane and the UI is Aqua-like,
     * pad the scroll pane border with 2 points so the selections and the
     * colored background area aren't flush to the edge.
     */
    protected void configureEnclosingScrollPane()
    {
        Container p = getParent();
        if (p instanceof JViewport) {
            Container gp = p.getParent();
            if (gp instanceof JScrollPane) {

                JScrollPane scrollPane = (JScrollPane)gp;
                if (Platform.getLAF() == Platform.LAF_AQUA) {
                    // Add a margin only if the border was installed by the
                    // look and feel.
                    Border brdr = scrollPane.getBorder();
                    // Once wrapped, the border is no longer a UIResource, so later calls from
                    // addNotify leave it alone.
                    if (brdr instanceof UIResource) {
                        scrollPane.setBackground(null);
                        scrollPane.setBorder(
                                BorderFactory.createCompoundBorder(
                                BorderFactory.createEmptyBorder(2, 2, 2, 2),
                                brdr));
                    }
                }
            }
        }
    }
}
