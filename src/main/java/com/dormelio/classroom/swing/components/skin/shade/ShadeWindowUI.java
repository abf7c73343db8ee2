package com.dormelio.classroom.swing.components.skin.shade;

import com.dormelio.classroom.swing.components.SWindow;
import com.dormelio.classroom.swing.components.skin.SWindowUI;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * The Shade UI for Swing <code>SWindow</code> components.
 *
 */
public class ShadeWindowUI extends SWindowUI {
    private SWindow sw; // shared reference to also to parent class
    private Paint gradient;
    private int lastHeight = -1;

    /** {@inheritDoc} */
    public static ComponentUI createUI(JComponent c) {
        return new ShadeWindowUI();
    }

    /** {@inheritDoc} */
    public void installUI(JComponent c) {
        sw = (SWindow) c;

        // Client property requesting the "mini" size variant for this component; look-and-feels
        // that do not read the key ignore it.
        sw.putClientProperty("JComponent.sizeVariant", "mini");
    }

    /** {@inheritDoc} */
    public void paint(Graphics g, JComponent component) {
        Dimension s = sw.getSize();
        sw.getInsets();

        if (gradient == null || s.height != lastHeight) {
            lastHeight = s.height;
            int h = Math.min(lastHeight, 26) - 2;
        }

        int offset = 0;

        // The window is assumed to have no insets; the shade takes the full window space.
        Graphics2D g2 = (Graphics2D) g;

        // Fills the whole window with the current colour; offset is 0, so the rectangle spans the
        // full size.
        g2.fillRect(offset, 0, s.width - offset, s.height - offset);
    }
}
