/*
 * Button delegate that adds two features to the inherited painting. When the button has resources,
 * it draws a skin from three icons: a left cap, a tiled centre and a right cap. It also draws a
 * text badge in the bottom-right corner. installUI records the SButton, copies badge defaults and
 * registers one shared property listener, and uninstallUI removes the same registrations. update
 * paints the skin, then the inherited content, then the badge on top. On Mac OS X, textured
 * buttons also switch to a white foreground while selected.
 */
package com.dormelio.classroom.swing.components.skin.shade;

import com.dormelio.classroom.swing.components.SBadge;
import com.dormelio.classroom.swing.components.SButton;
import com.dormelio.classroom.swing.components.skin.delegate.DelegateButtonUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Shape;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

/**
 * Shade <code>Button</code> user-interface.
 */
@SuppressWarnings("ALL")
public class ShadeButtonUI extends DelegateButtonUI
{
	private static final int BADGE_SIZE = 13;

	/**
	 * Set in installUI, and every other method relies on it.
	 */
	private SButton b;

	private SBadge badge;
	/**
	 * True while the button has resources. It decides whether update paints the icon skin and
	 * whether the size methods fix the height.
	 */
	private boolean custom;

	private PropertyChangeListener propertyListener =
		new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				String prop = e.getPropertyName();
				if (prop.equals("badgeText"))
				{
					// The badge is created lazily, the first time badge text is set.
					if (badge == null)
					{
						badge = new SBadge();
					}
					b.repaint();
				}
				else if (prop.equals("badgeFont") || prop.equals("badgeColor"))
				{
					if (badge != null)
					{
						b.repaint();
					}
				}
				else if (prop.equals("resources"))
				{
					// Switching to custom clears the border and content-area fill, so only the
					// icons show.
					custom = e.getNewValue() != null;
					if (custom)
					{
						b.setBorder(BorderFactory.createEmptyBorder());
						b.setContentAreaFilled(false);
					}
					b.revalidate();
					b.repaint();
				}
				else if (prop.equals("selectedResources"))
				{
					b.revalidate();
					b.repaint();
				}
				else if (prop.equals("rolloverResources"))
				{
					b.revalidate();
					b.repaint();
				}
				else if (prop.equals("JButton.buttonType"))
				{
					updateMacForeground();
				}
			}
		};
	private ItemListener itemListener;
	private Color normalMacForeground;

	public static ComponentUI createUI(JComponent c)
	{
		return new ShadeButtonUI();
	}

	public ShadeButtonUI()
	{
		super("ButtonUI");
	}

	public void installUI(JComponent c)
	{
		super.installUI(c);
		// Throws ClassCastException when the component is not an SButton.
		b = (SButton)c;

		// Copied into the button on each install, replacing any earlier badge font and color.
		b.setBadgeFont(UIManager.getFont("Badge.font"));
		b.setBadgeColor(UIManager.getColor("Badge.color"));

		custom = b.getResources() != null;
		if (custom)
		{
			b.setBorder(BorderFactory.createEmptyBorder());
			b.setContentAreaFilled(false);
		}

		b.addPropertyChangeListener("badgeText", propertyListener);
		b.addPropertyChangeListener("badgeFont", propertyListener);
		b.addPropertyChangeListener("badgeColor", propertyListener);
		b.addPropertyChangeListener("resources", propertyListener);
		b.addPropertyChangeListener("selectedResources", propertyListener);
		b.addPropertyChangeListener("rolloverResources", propertyListener);
		// The item and button-type listeners exist only on Mac OS X. uninstallUI tests the same
		// property, so removal matches registration.
		if (System.getProperty("os.name").equals("Mac OS X"))
		{
			itemListener =
				new ItemListener()
				{
					public void itemStateChanged(ItemEvent e)
					{
						updateMacForeground();
					}
				};
			b.addItemListener(itemListener);
			b.addPropertyChangeListener("JButton.buttonType", propertyListener);
		}
	}

	public void uninstallUI(JComponent c)
	{
		super.uninstallUI(c);

		b.removePropertyChangeListener("badgeText", propertyListener);
		b.removePropertyChangeListener("badgeFont", propertyListener);
		b.removePropertyChangeListener("badgeColor", propertyListener);
		b.removePropertyChangeListener("resources", propertyListener);
		b.removePropertyChangeListener("selectedResources", propertyListener);
		b.removePropertyChangeListener("rolloverResources", propertyListener);
		if (System.getProperty("os.name").equals("Mac OS X"))
		{
			b.removeItemListener(itemListener);
			b.removePropertyChangeListener("JButton.buttonType", propertyListener);
		}
	}

	public void update(Graphics g, JComponent c)
	{
		if (custom)
		{
			Icon[] rsrcs = null;
			ButtonModel m = b.getModel();
			// Selected takes precedence over rollover. When the chosen state's array is null, the
			// normal resources are used.
			if (m.isSelected())
			{
				rsrcs = b.getSelectedResources();
			}
			else if (m.isRollover())
			{
				rsrcs = b.getRolloverResources();
			}
			if (rsrcs == null)
			{
				rsrcs = b.getResources();
			}

			// Arrays are read as left, centre and right at indices 0, 1 and 2, so each needs at
			// least three entries. Any entry may be null.
			Icon left = (rsrcs != null) ? rsrcs[0] : null;
			Icon center = (rsrcs != null) ? rsrcs[1] : null;
			Icon right = (rsrcs != null) ? rsrcs[2] : null;
			Dimension s = c.getSize();

			int x = 0;
			if (left != null)
			{
				left.paintIcon(c, g, x, 0);
				x += left.getIconWidth();
			}

			int rightWidth = (right != null) ? right.getIconWidth() : 0;
			if (center != null)
			{
				Shape oldClip = g.getClip();
				int x1 = x;
				int x2 = s.width - rightWidth;
				// The clip keeps the last centre tile out of the right cap. For width 100,
				// 10-pixel caps and a 7-pixel centre, tiles start at 10, 17, …, 87; the last would
				// reach 94 but is cut at 90.
				g.clipRect(x1, 0, x2 - x1, s.height);

				while (x < x2)
				{
					center.paintIcon(c, g, x, 0);
					x += center.getIconWidth();
				}

				// Restoring the clip lets the right cap and the inherited painting use the full
				// area.
				g.setClip(oldClip);
			}

			if (right != null)
			{
				right.paintIcon(c, g, s.width - rightWidth, 0);
			}
		}

		// The inherited painting runs after the skin, so text and icon lie on top of it.
		super.update(g, c);

		String txt = b.getBadgeText();
		if (txt != null)
		{
			if (badge == null)
			{
				badge = new SBadge();
			}
			badge.setText(txt);
			badge.setFont(b.getBadgeFont());
			badge.setColor(b.getBadgeColor());
			Dimension s = b.getSize();
			// Aligns the badge to the bottom-right corner of the button.
			int x = s.width - badge.getIconWidth();
			int y = s.height - badge.getIconHeight();
			badge.paintIcon(b, g, x, y);
		}
	}

	public Dimension getPreferredSize(JComponent c)
	{
		Dimension ps = super.getPreferredSize(c);
		// With a skin, the height comes from the icons, so layouts cannot stretch the button
		// vertically. A result of -1 keeps the inherited height.
		if (custom && ps != null)
		{
			int h = getResourcesHeight();
			if (h != -1)
			{
				ps.height = h;
			}
		}
		return ps;
	}

	public Dimension getMinimumSize(JComponent c)
	{
		Dimension ms = super.getMinimumSize(c);
		if (custom && ms != null)
		{
			int h = getResourcesHeight();
			if (h != -1)
			{
				ms.height = h;
			}
		}
		return ms;
	}

	public Dimension getMaximumSize(JComponent c)
	{
		Dimension ms = super.getMaximumSize(c);
		if (custom && ms != null)
		{
			int h = getResourcesHeight();
			if (h != -1)
			{
				ms.height = h;
			}
		}
		return ms;
	}

	private int getResourcesHeight()
	{
		// Takes the height of the first non-null left, centre or right normal resource; selected
		// and rollover sets are not consulted.
		int h = -1;
		Icon[] rsrcs = b.getResources();
		if (rsrcs != null)
		{
			if (rsrcs[0] != null)
			{
				h = rsrcs[0].getIconHeight();
			}
			else if (rsrcs[1] != null)
			{
				h = rsrcs[1].getIconHeight();
			}
			else if (rsrcs[2] != null)
			{
				h = rsrcs[2].getIconHeight();
			}
		}
		return h;
	}

	private void updateMacForeground()
	{
		Object buttonType = b.getClientProperty("JButton.buttonType");
		// Only textured buttons are recolored.
		if (buttonType != null && buttonType.equals("textured"))
		{
			if (b.isSelected())
			{
				// Captures the foreground from before the first switch to white, so later
				// deselection restores it.
				if (normalMacForeground == null)
				{
					normalMacForeground = b.getForeground();
				}
				b.setForeground(Color.WHITE);
			}
			else
			{
				b.setForeground(normalMacForeground);
			}
		}
	}
}
