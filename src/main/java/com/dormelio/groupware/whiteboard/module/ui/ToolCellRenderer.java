/*
 * Draws each row of the tool navigator tree as a label whose icon comes from the node's whiteboard
 * peer, and shortens the text with an ellipsis when the indented row would be wider than the
 * visible area. Each render call stores the chosen icon in a field, and every icon getter returns
 * that field, so the label paints the icon of the row being rendered. A row whose peer is a WBNode
 * and whose display node reports offline is drawn in gray italics.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Overrides the DefaultTreeCellRenderer to show icons for all the tools
 */
public class ToolCellRenderer extends DefaultTreeCellRenderer
{
    private Icon icon = null;
    private WBNode node = null;
    /**
     * The indent for one tree level is the look-and-feel's left plus right child indent, read once
     * when the renderer is built.
     */
    private Integer leftIndent =
        ((Integer) UIManager.get("Tree.leftChildIndent"));
    private Integer rightIndent =
        ((Integer) UIManager.get("Tree.rightChildIndent"));
    private int indent = leftIndent.intValue() + rightIndent.intValue();

    WhiteboardContext context;

    public ToolCellRenderer(WhiteboardContext context)
    {
        this.context = context;
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value,
        boolean selected, boolean expanded, boolean leaf, int row,
        boolean hasFocus)
    {
        JLabel renderer =
            (JLabel) super.getTreeCellRendererComponent(tree, value, selected,
            expanded, leaf, row, hasFocus);

        // Reset on each call so that a row which is not a DisplayNode shows no icon rather than
        // the previous row's icon.
        icon = null;

        if (value instanceof DisplayNode)
        {
            Object peer = ((DisplayNode) value).whiteboardPeer();
            if (peer instanceof WBNode)
            {
                // The font is built fresh from Tree.font on every call, so italics from an offline
                // row never carry over to the next row.
                Font font = UIManager.getFont("Tree.font");
    
                if (!((DisplayNode) value).isOnline())
                {
                    renderer.setForeground(Color.gray);
                    renderer.setFont(
                        new Font(font.getName(), Font.ITALIC, font.getSize()));
                }
                else
                    renderer.setFont(
                        new Font(font.getName(), Font.PLAIN, font.getSize()));
    
                node = (WBNode) peer;
                icon = node.getIcon();
            }
            else
                icon = ScreenModel.getStaticIcon();

            // A null icon counts as zero width.
            int iconWidth = icon == null ? 0 : icon.getIconWidth();
            int labelWidth = renderer.getPreferredSize().width;
            int level = ((DisplayNode) value).getLevel();

            // With the root hidden, depth-one rows sit at the left edge, so one less level of
            // indent is counted.
            if (!tree.isRootVisible())
                level --;

            // Example: with a left indent of 7 and a right indent of 13, indent is 20; a level-3
            // node under a hidden root counts 2 levels, giving 40 pixels.
            int indentWidth = indent * level;

            int rendererWidth = labelWidth + indentWidth;
            // The available width is the visible width minus the icon width; if that is zero or
            // less, as before the tree is shown, no truncation is done.
            int maxWidth = (int) tree.getVisibleRect().getWidth() - iconWidth;
            if ((maxWidth > 0) && (rendererWidth > maxWidth))
            {
                // The ellipsis is appended only to measure it; its extra width is subtracted from
                // the width budget.
                renderer.setText(renderer.getText() + "...");
                maxWidth -= renderer.getPreferredSize().width - labelWidth;

                renderer.setText(renderer.getText());
        
                if (maxWidth > 0)
                {
                    // Drops two characters per pass and measures again until the indented width
                    // fits or one character is left; the length test keeps substring from going
                    // below zero, e.g. a length of 5 goes to 3, then 1, then stops.
                    while ((rendererWidth > maxWidth) &&
                        (renderer.getText().length() > 1))
                    {
                        renderer.setText(renderer.getText().substring(0,
                            renderer.getText().length() - 2));
        
                        rendererWidth = indentWidth +
                            renderer.getPreferredSize().width;
                    }
                    renderer.setText(renderer.getText() + "...");
                }
            }
        }
        return renderer;
    }

    /**
     * Overriding getIcon makes the label paint this field rather than the icon the base call set
     * through setIcon.
     */
    public Icon getIcon()
    {
      return icon;
    }

    /**
     * Every state getter returns the same field, so leaf, open, closed, default and disabled rows
     * all show the node's own icon.
     */
    public Icon getLeafIcon()
    {
      return icon;
    }

    public Icon getOpenIcon()
    {
      return icon;
    }

    public Icon getClosedIcon()
    {
      return icon;
    }

    public Icon getDefaultLeafIcon()
    {
      return icon;
    }

    public Icon getDefaultOpenIcon()
    {
      return icon;
    }

    public Icon getDefaultClosedIcon()
    {
      return icon;
    }

    public Icon getDisabledIcon()
    {
        return icon;
    }
}
