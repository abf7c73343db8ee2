package com.dormelio.groupware.whiteboard.module.ui.swingsupport;

import com.dormelio.compatibility.CompatibleStroke;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.border.LineBorder;

public class WBLineBorder extends LineBorder
{

    AbstractToolModel tool;

    /**
     * Line border that can take the width and color properties of a tool model
     * and have it draw it self accordingly.
     *
     * @param tool
     *            The tool model to use for line thickness and color.
     */
    public WBLineBorder(AbstractToolModel tool)
    {
        // The border thickness is fixed here from the stroke width, truncated so 2.7 becomes 2. A
        // later setTool changes the painted stroke and colour but not the thickness used for the
        // insets.
        super((Color)tool.getColor().getColor(), (int)CompatibleStroke.getLineWidth((BasicStroke)tool.getStroke().getStroke()));

        this.tool = tool;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        // Paints on a copy so the stroke change does not leak into the caller's Graphics; the
        // copy is disposed after use. The tool's colour is lent to the border for this paint.
        Graphics2D g2 = (Graphics2D)g.create();
        Color savedLineColor = lineColor;

        // With no tool, the border paints with the constructor's colour and the default stroke.
        if (tool != null)
        {
            g2.setStroke((BasicStroke)tool.getStroke().getStroke());
            lineColor = (Color)tool.getColor().getColor();
        }

        super.paintBorder(c, g2, x, y, width, height);
        lineColor = savedLineColor;
        g2.dispose();
    }

    public void setTool(AbstractToolModel tool)
    {
        this.tool = tool;
    }

    /**
     * @return Returns the tool.
     */
    public AbstractToolModel getTool()
    {
        return tool;
    }
}
