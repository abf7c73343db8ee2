package com.dormelio.classroom.swing.components.skin.shade;

import com.dormelio.classroom.swing.components.skin.SActionBarUI;

import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

/**
 * The Shade UI for Swing <code>SActionBar</code> components: a rounded bar shaded from the
 * lighter to the plain action bar background, with an outline.
 */
public class ShadeActionBarUI extends SActionBarUI {
	private static final int ARC = 6;

	/** {@inheritDoc} */
	public static ComponentUI createUI(JComponent c) {
		return new ShadeActionBarUI();
	}

	/** {@inheritDoc} */
	public void installUI(JComponent c) {
		c.setOpaque(false);
	}

	/** {@inheritDoc} */
	public void uninstallUI(JComponent c) {
	}

	/** {@inheritDoc} */
	public void paint(Graphics g, JComponent c) {
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Dimension s = c.getSize();
		g2.setPaint(new GradientPaint(0, 0, UIManager.getColor("ActionBar.lighterBackground"),
				0, s.height, UIManager.getColor("ActionBar.background")));
		g2.fillRoundRect(0, 0, s.width - 1, s.height - 1, ARC, ARC);
		g2.setColor(UIManager.getColor("ActionBar.outlineColor"));
		g2.drawRoundRect(0, 0, s.width - 1, s.height - 1, ARC, ARC);
		g2.dispose();
	}
}
