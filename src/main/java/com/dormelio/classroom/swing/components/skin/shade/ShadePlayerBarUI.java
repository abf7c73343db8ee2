package com.dormelio.classroom.swing.components.skin.shade;

import com.dormelio.classroom.swing.components.skin.SPlayerBarUI;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * The Shade UI for Swing <code>SPlayerBar</code> components: an opaque bar in the background
 * colour the player bar is given.
 */
public class ShadePlayerBarUI extends SPlayerBarUI {
	/** {@inheritDoc} */
	public static ComponentUI createUI(JComponent c) {
		return new ShadePlayerBarUI();
	}

	/** {@inheritDoc} */
	public void installUI(JComponent c) {
		c.setOpaque(true);
	}

	/** {@inheritDoc} */
	public void uninstallUI(JComponent c) {
	}
}
