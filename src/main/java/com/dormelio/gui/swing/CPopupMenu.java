package com.dormelio.gui.swing;

import com.dormelio.platform.Platform;

import java.awt.Color;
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
 * A slightly tweaked {@link JPopupMenu}.
 *
 */
public class CPopupMenu extends JPopupMenu
{
	static
	{
		// Runs once when the class loads and registers the separator UI in UIManager for every
		// popup menu separator, not only those in CPopupMenu.
		if (Platform.getLAF() == Platform.LAF_AQUA &&
			Platform.checkOSVersion(202, "10.3+") &&
			!Platform.checkJavaVersion("1.5+"))
		{
			UIManager.put("PopupMenuSeparatorUI",
				AquaPopupMenuSeparatorUI.class.getName());
		}
	}

	// A popup menu separator drawn as a light two-line rule
	public static class AquaPopupMenuSeparatorUI extends BasicSeparatorUI
	{

		private final Color shadowColor = new Color(215, 215, 215);
		private final Color highlightColor = new Color(240, 240, 240);

		public static ComponentUI createUI(JComponent c)
		{
			// Returns a new UI for each separator; the colors are the only state kept.
			return new AquaPopupMenuSeparatorUI();
		}

		public void paint(Graphics g, JComponent c)
		{
			Dimension s = c.getSize();

			g.setColor(shadowColor);
			// The two lines sit at y 5 and 6 of the 12 pixel preferred height, 1 pixel in from
			// each side.
			g.drawLine(1, 5, s.width - 2, 5);
			g.setColor(highlightColor);
			g.drawLine(1, 6, s.width - 2, 6);
		}

		public Dimension getPreferredSize(JComponent c)
		{
			// Width 0 leaves the separator's width to the menu layout.
			return new Dimension(0, 12);
		}

	}

	private Point mLocation;

	public CPopupMenu()
	{
		super();
		init();
	}

	public CPopupMenu(String label)
	{
		super(label);
		init();
	}

	/**
	 * Factors out the constructor initialization code. If the LAF is Aqua
	 * and the OS version check for "10.5+" fails, 4 pixel top and bottom
	 * margins are added to the border.
	 */
	private void init()
	{
		if (Platform.getLAF() == Platform.LAF_AQUA &&
			!Platform.checkOSVersion(202, "10.5+"))
		{
			// Pads the existing border, so the L&F border is kept and 4 pixels are added above and
			// below.
			setBorder(BorderFactory.createCompoundBorder(getBorder(),
				BorderFactory.createEmptyBorder(4, 0, 4, 0)));
		}
	}

	public void setMLocation(Point loc)
	{
		mLocation = loc;
	}

	public Point getMLocation()
	{
		return  mLocation;
	}
}
