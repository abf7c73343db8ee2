package com.dormelio.gui;

import com.dormelio.platform.Platform;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSeparatorUI;

/**
 * <code>CPopupMenu</code> is a <code>JPopupMenu</code> adjusted for the
 * Mac look and feel.
 */
public class CPopupMenu extends JPopupMenu
{
	static
	{
		// Under the Mac look and feel on Mac OS X 10.3 or later, use the
		// Aqua popup menu SeparatorUI.
		if (Platform.getLAF() == Platform.LAF_AQUA
		    && Platform.checkOSVersion(202, "10.3+"))
		{
			// UIManager is global, so this applies to separators in every popup menu created
			// afterward, not only CPopupMenu. It runs once, when the class loads.
			UIManager.put("PopupMenuSeparatorUI",
			    AquaPopupMenuSeparatorUI.class.getName());
		}
	}

	private Point mLocation;

	/**
	 * Build a PopupMenu.
	 */
	public CPopupMenu()
	{
		super();
		init();
	}

	/**
	 * Build a PopupMenu with the label set.
	 * 
	 * @param label
	 */
	public CPopupMenu(String label)
	{
		super(label);
		init();
	}

	private void init()
	{
		if (Platform.getLAF() == Platform.LAF_AQUA)
		{
			// Adds 4 pixels above and below, inside the existing border.
			setBorder(BorderFactory.createCompoundBorder(getBorder(),
			    BorderFactory.createEmptyBorder(4, 0, 4, 0)));
		}
	}

	public void show(Component invoker, int x, int y)
	{
		// Shift one pixel right under the Mac look and feel before Java 1.4.2.
		if (Platform.getLAF() == Platform.LAF_AQUA
		    && !Platform.checkJavaVersion("1.4.2+"))
		{
			// Callers pass the intended x; the one-pixel shift is applied here on every show.
			x++;
		}
		super.show(invoker, x, y);
	}

	public static class AquaPopupMenuSeparatorUI
	    extends BasicSeparatorUI
	{
		private final Color shadowColor = new Color(215, 215, 215);

		private final Color highlightColor = new Color(240, 240, 240);

		public AquaPopupMenuSeparatorUI()
		{
			super();
		}

		public static ComponentUI createUI(JComponent c)
		{
			// UIManager calls this static factory by reflection when it builds a separator's UI.
			return new AquaPopupMenuSeparatorUI();
		}

		public void paint(Graphics g, JComponent c)
		{
			Dimension s = c.getSize();
			g.setColor(shadowColor);
			// Two one-pixel lines at y 5 and 6, inset one pixel on each side; for width 100 they
			// span x 1 to 98.
			g.drawLine(1, 5, s.width - 2, 5);
			g.setColor(highlightColor);
			g.drawLine(1, 6, s.width - 2, 6);
		}

		public Dimension getPreferredSize(JComponent c)
		{
			// Width 0 leaves the width to the menu layout; a height of 12 fits both lines.
			return new Dimension(0, 12);
		}
	}

	/**
	 * @param mLocation The location to set.
	 */
	public void setMLocation(Point mLocation)
	{
		this.mLocation = mLocation;
	}

	/**
	 * @return Returns the location.
	 */
	public Point getMLocation()
	{
		return mLocation;
	}
}
