/*
 * Skins a side bar for the Shade look. Installing the UI makes the bar opaque with a light grey
 * fill. Painting then adds a translucent white inner outline and a one-pixel divider down the
 * right edge in the theme's Shade.outlineColor.
 */
package com.dormelio.classroom.swing.components.skin.shade;

import com.dormelio.classroom.swing.components.SSideBar;
import com.dormelio.classroom.swing.components.skin.SSideBarUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

/**
 * The Shade UI for Swing <code>SSideBar</code> components.
 * 
 */
public class ShadeSideBarUI extends SSideBarUI {
	private SSideBar sb;		// shared reference to also to parent class
	
	/** {@inheritDoc} */
	public static ComponentUI createUI(JComponent c) {
		return new ShadeSideBarUI();
	}
	
	/** {@inheritDoc} */
	public void installUI(JComponent c) {
		sb = (SSideBar)c;
		sb.setOpaque(true);
		sb.setBackground(new Color(211, 211, 211));
	}
	
	/** {@inheritDoc} */
	public void uninstallUI(JComponent c) {
	}

	/** {@inheritDoc} */
	public void paint(Graphics g, JComponent c) {
		Dimension s = c.getSize();
		
		g.setColor(new Color(255, 255, 255, 96));
		// A width of minus 2 stops the highlight one column short of the right edge, so the
		// divider drawn next owns the last column alone.
		g.drawRect(0, 0, s.width - 2, s.height - 1);

		g.setColor(UIManager.getColor("Shade.outlineColor"));
		g.drawLine(s.width - 1, 0, s.width - 1, s.height - 1);
	}
}
