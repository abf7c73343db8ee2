/*
 * Draws the bean's sort button icon centred in a panel whose preferred size is the icon plus the
 * border insets.
 */
package com.dormelio.groupware.participant.module;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JPanel;

class ParticipantInfoBean$1 extends JPanel
{
    private final ParticipantInfoBean bean;

    ParticipantInfoBean$1(ParticipantInfoBean bean)
    {
        this.bean = bean;
    }

    public Dimension getPreferredSize()
    {
        Insets ins = getInsets();
        return new Dimension(bean.sortButtonIcon.getIconWidth() + ins.left + ins.right, bean.sortButtonIcon.getIconHeight() + ins.top + ins.bottom);
    }

    protected void paintBorder(Graphics g)
    {
        super.paintBorder(g);
        // Drawing the icon again after the border keeps it on top where the border overlaps it.
        paintSortIcon(g);
    }

    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        paintSortIcon(g);
    }

    protected void paintSortIcon(Graphics g)
    {
        int x = 0;
        int y = 0;
        // With a 21-pixel-wide panel and a 16-pixel icon, x = 5 / 2 = 2, so odd gaps round toward
        // the left.
        x = (getWidth() - bean.sortButtonIcon.getIconWidth()) / 2;
        y = (getHeight() - bean.sortButtonIcon.getIconHeight()) / 2;
        bean.sortButtonIcon.paintIcon(this, g, x, y);
    }

}
