package com.dormelio.classroom.swing.components.skin.shade;

import com.dormelio.classroom.swing.components.SStatusBar;
import com.dormelio.classroom.swing.components.skin.SStatusBarUI;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * The Shade UI for Swing <code>SStatusBar</code> components.
 * 
 */
public class ShadeStatusBarUI extends SStatusBarUI {
	private SStatusBar sb;	// shared reference to also to parent class
	
	/** {@inheritDoc} */
	public static ComponentUI createUI(JComponent c) {
		return new ShadeStatusBarUI();
	}
	
	/** {@inheritDoc} */
	public void installUI(JComponent c) {
		sb = (SStatusBar)c;
		sb.setOpaque(true);
		sb.setBackground(new Color(204, 204, 204));
	}
	
	/** {@inheritDoc} */
	public void uninstallUI(JComponent c) {
	}
	
	/** {@inheritDoc} */
	public Dimension getPreferredSize(JComponent c) {
		// Width 0 leaves the width to the layout; only the fixed 25-pixel height is requested.
		return new Dimension(0, 25);
	}
}
