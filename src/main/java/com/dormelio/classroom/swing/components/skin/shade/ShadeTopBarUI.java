/*
 * Skins a top bar for the Shade look: installUI makes it opaque with the theme's TopBar.background
 * colour, and the preferred size fixes its height at 45 pixels.
 */
package com.dormelio.classroom.swing.components.skin.shade;

import com.dormelio.classroom.swing.components.STopBar;
import com.dormelio.classroom.swing.components.skin.STopBarUI;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

/**
 * The Shade UI for Swing <code>STopBar</code> components.
 * 
 */
public class ShadeTopBarUI extends STopBarUI {
	private STopBar tb;	// shared reference

	/** {@inheritDoc} */
	public static ComponentUI createUI(JComponent c) {
		return new ShadeTopBarUI();
	}
	
	/** {@inheritDoc} */
	public void installUI(JComponent c) {
		tb = (STopBar)c;
		tb.setOpaque(true);
		tb.setBackground(UIManager.getColor("TopBar.background"));
	}

	/** {@inheritDoc} */
	public void uninstallUI(JComponent c) {
	}

	/** {@inheritDoc} */
	public Dimension getPreferredSize(JComponent c) {
		// Only the height is fixed; a width of 0 requests no width of its own.
		return new Dimension(0, 45);
	}
}
