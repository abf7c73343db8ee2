package com.dormelio.gui.component;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.border.TitledBorder;

/**
 * A titled border whose title may be led by an icon, e.g. the icon of the
 * module that a panel shows.
 */
public class LabeledBorder
    extends TitledBorder
{
    /** Icon shown before the title, or null. */
    private final Icon icon;

    /**
     * @param icon the icon shown before the title, or null for none
     * @param title the title
     */
    public LabeledBorder(Icon icon, String title)
    {
        super(title);
        this.icon = icon;
    }

    public Icon getIcon()
    {
        return icon;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        String text = getTitle();
        if (icon == null || text == null)
        {
            super.paintBorder(c, g, x, y, width, height);
            return;
        }
        // room for the icon is made by leading the title with spaces
        FontMetrics fm = c.getFontMetrics(getFont(c));
        int spaces = (icon.getIconWidth() + 4 + fm.charWidth(' ') - 1) / Math.max(1, fm.charWidth(' '));
        StringBuilder padded = new StringBuilder();
        for (int i = 0; i < spaces; i++)
            padded.append(' ');
        setTitle(padded.append(text).toString());
        super.paintBorder(c, g, x, y, width, height);
        setTitle(text);
        int iconY = y + Math.max(0, (fm.getHeight() - icon.getIconHeight()) / 2);
        icon.paintIcon(c, g, x + EDGE_SPACING + TEXT_INSET_H + TEXT_SPACING, iconY);
    }
}
