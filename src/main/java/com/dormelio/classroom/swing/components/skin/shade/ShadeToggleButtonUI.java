/*
 * Adds two things on top of a delegate toggle-button UI: a badge drawn in the button's
 * bottom-right corner and, on Mac OS X, white text for selected textured buttons. installUI seeds
 * the badge font and colour from UIManager and listens for badge property changes. The badge
 * object is created on the first badgeText change, and update draws it after the normal button
 * painting. On Mac OS X, an item listener and a button-type listener both lead to
 * updateMacForeground.
 */
package com.dormelio.classroom.swing.components.skin.shade;

import com.dormelio.classroom.swing.components.SBadge;
import com.dormelio.classroom.swing.components.SToggleButton;
import com.dormelio.classroom.swing.components.skin.delegate.DelegateButtonUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

/**
 * The Shade UI for Swing <code>SToggleButton</code> components.
 * 
 */
public class ShadeToggleButtonUI extends DelegateButtonUI {
	private static final int BADGE_SIZE = 13;
	
	private SToggleButton tb;
	/**
	 * The first badgeText change after installUI creates this object. Until then, update draws no
	 * badge.
	 */
	private SBadge badge;
	private PropertyChangeListener propertyListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			String prop = e.getPropertyName();
			
			if (prop.equals("badgeText")) {
				if (badge == null) {
					badge = new SBadge();
				}

				tb.repaint();
			} else if (prop.equals("badgeFont") || prop.equals("badgeColor")) {
				// Font and colour changes only trigger a repaint once a badge exists, since before
				// that there is nothing to redraw.
				if (badge != null) {
					tb.repaint();
				}
			} else if (prop.equals("JButton.buttonType")) {
				updateMacForeground();
			}
		}
	};
	
	private ItemListener itemListener;
	private Color normalMacForeground;
	
	/** {@inheritDoc} */
	public static ComponentUI createUI(JComponent c) {
		return new ShadeToggleButtonUI();
	}
	
	public ShadeToggleButtonUI() {
		super("ToggleButtonUI");
	}

	/** {@inheritDoc} */
	public void installUI(JComponent c) {
		super.installUI(c);
		tb = (SToggleButton)c;
		tb.setBadgeFont(UIManager.getFont("Badge.font"));
		tb.setBadgeColor(UIManager.getColor("Badge.color"));
		tb.addPropertyChangeListener("badgeText", propertyListener);
		tb.addPropertyChangeListener("badgeFont", propertyListener);
		tb.addPropertyChangeListener("badgeColor", propertyListener);
		
		// The Mac-only listeners are added here and removed in uninstallUI under the same os.name
		// check, so installing and uninstalling stay paired.
		if (System.getProperty("os.name").equals("Mac OS X")) {
			itemListener = new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					updateMacForeground();
				}
			};
			
			tb.addItemListener(itemListener);
			tb.addPropertyChangeListener("JButton.buttonType", propertyListener);
		}
	}

	/** {@inheritDoc} */
	public void uninstallUI(JComponent c) {
		super.uninstallUI(c);
		tb.removePropertyChangeListener("badgeText", propertyListener);
		tb.removePropertyChangeListener("badgeFont", propertyListener);
		tb.removePropertyChangeListener("badgeColor", propertyListener);

		if (System.getProperty("os.name").equals("Mac OS X")) {
			tb.removeItemListener(itemListener);
			tb.removePropertyChangeListener("JButton.buttonType", propertyListener);
		}
	}

	/** {@inheritDoc} */
	public void update(Graphics g, JComponent c) {
		super.update(g, c);
		
		String txt = tb.getBadgeText();
		
		if (txt != null && txt.length() != 0 && badge != null) {
			badge.setText(txt);
			badge.setFont(tb.getBadgeFont());
			badge.setColor(tb.getBadgeColor());
			
			Dimension s = tb.getSize();
			// The badge is anchored to the bottom-right: a 60x24 button with a 20x14 badge icon
			// draws it at (40, 10).
			int x = s.width - badge.getIconWidth();
			int y = s.height - badge.getIconHeight();
			
			badge.paintIcon(tb, g, x, y);
		}
	}
	
	private void updateMacForeground() {
		Object buttonType = tb.getClientProperty("JButton.buttonType");
		
		if (buttonType != null && buttonType.equals("textured")) {
			if (tb.isSelected()) {
				// The foreground seen at the first selection is cached and restored whenever the
				// button is deselected.
				if (normalMacForeground == null) {
					normalMacForeground = tb.getForeground();
				}
				tb.setForeground(Color.WHITE);
			} else {
				tb.setForeground(normalMacForeground);
			}
		}
	}
}
