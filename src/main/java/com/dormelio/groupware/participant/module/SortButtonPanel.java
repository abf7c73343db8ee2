package com.dormelio.groupware.participant.module;

import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * SortButtonPanel provides a simple JComponent to display an icon that
 * is centred in the component.
 */
public class SortButtonPanel extends JComponent
{
    /** Icon to be used for sort. */
    private Icon sortButtonIcon;

    /**
     * Creates a sort button panel using the supplied icon.
     *
     * @param icon icon to be used for the sort button panel
     */
    public SortButtonPanel(Icon icon)
    {
        // The icon must be non-null, because every paint dereferences it.
        this.sortButtonIcon = icon;
    }

    /**
     * Paints the border of the component, then the sort icon.
     *
     * @param g graphics context
     */
    @Override
    protected void paintBorder(Graphics g)
    {
        // JComponent.paint calls paintBorder after paintComponent, so the icon is drawn again on
        // top of the border.
        super.paintBorder(g);
        paintSortIcon(g);
    }

    /**
     * Paints the component, then the sort icon.
     *
     * @param g graphics context
     */
    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        paintSortIcon(g);
    }

    /**
     * Paints the supplied sort icon in the center of the component.
     *
     * @param g graphics context
     */
    protected void paintSortIcon(Graphics g)
    {
        int x = 0;
        int y = 0;

        // Centring example: a width of 20 and a 12-pixel icon give x=4. An icon larger than the
        // component gets a negative offset and is clipped evenly on both sides.
        x = (getWidth() - sortButtonIcon.getIconWidth()) / 2;
        y = (getHeight() - sortButtonIcon.getIconHeight()) / 2;

        sortButtonIcon.paintIcon(this, g, x, y);
    }
}
