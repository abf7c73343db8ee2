package com.dormelio.classroom.swing.components.skin.shade;

import com.dormelio.classroom.swing.components.SPalette;
import com.dormelio.classroom.swing.components.skin.SPaletteUI;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Shape;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComponentUI;

/**
 * The default UI for an SPalette.
 */
public class ShadePaletteUI extends SPaletteUI
{
	// Private Constants ---------------------------------------------------------------------------
	
	private static final Image VERTICAL_HEADER = Shade.getImage("annotationtools_ver_top.png");
	/**
	 * Loaded once when the class loads and shared by every palette.
	 */
	private static final Image VERTICAL_BODY = Shade.getImage("annotationtools_ver_mid.png");
	private static final Image VERTICAL_FOOTER = Shade.getImage("annotationtools_ver_bot.png");
	private static final Image HORIZONTAL_HEADER = Shade.getImage("annotationtools_horz_lft.png");
	private static final Image HORIZONTAL_BODY = Shade.getImage("annotationtools_horz_mid.png");
	private static final Image HORIZONTAL_FOOTER = Shade.getImage("annotationtools_horz_rt.png");
	
	// Private Instance Variables ------------------------------------------------------------------
	
	private SPalette p;
	
	// UI Factory ----------------------------------------------------------------------------------
	
	/**
	 * Create a new UI object for the specified component.
	 * @param c The component used for the UI.
	 *
	 * @return The new UI.
	 */
	public static ComponentUI createUI(JComponent c)
	{
		return new ShadePaletteUI();
	}
	
	// Private Classes -----------------------------------------------------------------------------
	
	private PropertyChangeListener propertyListener = new PropertyChangeListener()
	{
		@Override
		public void propertyChange(PropertyChangeEvent e)
		{
			String prop = e.getPropertyName();
			if (prop.equals("orientation"))
			{
				p.repaint();
			}
		}
	};
	
	// SComponentUI Methods ------------------------------------------------------------------------
	
	/**
	 * Configures the specified component appropriate for the look and feel. This method is invoked
	 * when the <code>SComponentUI</code> instance is being installed as the UI delegate on the
	 * specified component. This method should completely configure the component for the look and
	 * feel, including the following:
	 * <ol>
	 *   <li>Install any default property values for color, fonts, borders, icons, opacity, etc. on
	 *       the component. Whenever possible, property values initialized by the client program
	 *       should <i>not</i> be overridden.
	 *   <li>Install a <code>LayoutManager</code> on the component if necessary.
	 *   <li>Create/add any required sub-components to the component.
	 *   <li>Create/install event listeners on the component.
	 *   <li>Create/install a <code>PluggableComponentPainter</code> painter on the component.
	 *   <li>Create/install a <code>PluggableComponentBorder</code> border on the component if
	 *       appropriate.
	 * </ol>
	 *
	 * @param c The component where this UI delegate is being installed.
	 *
	 * @see #uninstallUI
	 */
	@Override
	public void installUI(JComponent c)
	{
		// Set the palette insets
		p = (SPalette)c;
		// The images alone paint the palette, so areas they leave transparent show the parent
		// through.
		p.setOpaque(false);
		// Orientation is read only here. The listener below only repaints, so palette width and
		// insets stay as installed if orientation changes later.
		if (p.getOrientation() == SwingConstants.HORIZONTAL)
		{
			// Horizontal: the palette's width is the header image height, and the left and right
			// insets equal the header image width.
			p.setPaletteWidth(HORIZONTAL_HEADER.getHeight(p));
			p.setBorder(BorderFactory.createEmptyBorder(3, HORIZONTAL_HEADER.getWidth(p), 9,
					HORIZONTAL_HEADER.getWidth(p)));
		}
		else
		{
			// Vertical: the palette's width is the header image width. The top and bottom insets
			// equal the header and footer image heights.
			p.setPaletteWidth(VERTICAL_HEADER.getWidth(p));
			p.setBorder(BorderFactory.createEmptyBorder(VERTICAL_HEADER.getHeight(p), 3,
					VERTICAL_FOOTER.getHeight(p), 8));
		}
		
		p.addPropertyChangeListener("orientation", propertyListener);
	}
	
	/**
	 * Reverses configuration done by the installUI method. This method is invoked when this
	 * <code>SComponentUI</code> instance is being removed as the UI delegate for the specified
	 * component. This method should undo the configuration performed in installUI, being careful to
	 * leave the <code>JComponent</code> instance in a clean state (no extraneous listeners, no
	 * child components, etc.).
	 *
	 * @see #installUI
	 *
	 * @param c The component from which this UI delegate is being removed. The installUI method is
	 *          responsible for completely de-initializing the specified component.
	 */
	@Override
	public void uninstallUI(JComponent c)
	{
		p.removePropertyChangeListener("orientation", propertyListener);
	}
	
	// ComponentUI Methods -------------------------------------------------------------------------
	
	/**
	 * Configure the specified components graphical state. This method is responsible for ensuring
	 * that the pixels for all of a components area are completely painted.
	 * @see PluggableComponentPainter#update
	 *
	 * @param g The graphics context to paint on.
	 * @param c The component being painted.
	 */
	@Override
	public void paint(Graphics g, JComponent c)
	{
		Dimension s = p.getSize();
		if (p.getOrientation() == SwingConstants.HORIZONTAL)
		{
			g.drawImage(HORIZONTAL_HEADER, 0, 0, p);
			int x = HORIZONTAL_HEADER.getWidth(p);
			// Example: width 200 with 12-pixel header and footer gives w = 176. A 10-pixel body
			// then tiles at 12, 22 and so on up to 182.
			int w = s.width - HORIZONTAL_HEADER.getWidth(p) - HORIZONTAL_FOOTER.getWidth(p);
			int x2 = x + w;
			Shape oldClip = g.getClip();
			// The clip trims the last body tile so it cannot run into the footer. The clip is
			// restored before the footer is drawn.
			g.clipRect(x, 0, w, s.height);
			// When w is zero or less the loop does not run, and only header and footer are drawn.
			while (x < x2)
			{
				g.drawImage(HORIZONTAL_BODY, x, 0, p);
				x += HORIZONTAL_BODY.getWidth(p);
			}
			g.setClip(oldClip);
			// The footer sits flush with the right edge, whatever the leftover tiling left behind.
			g.drawImage(HORIZONTAL_FOOTER, (s.width - HORIZONTAL_FOOTER.getWidth(p)), 0, p);
		}
		else
		{
			g.drawImage(VERTICAL_HEADER, 0, 0, p);
			int y = VERTICAL_HEADER.getHeight(p);
			int h = s.height - VERTICAL_HEADER.getHeight(p) - VERTICAL_FOOTER.getHeight(p);
			int y2 = y + h;
			Shape oldClip = g.getClip();
			g.clipRect(0, y, s.width, h);
			while (y < y2)
			{
				g.drawImage(VERTICAL_BODY, 0, y, p);
				y += VERTICAL_BODY.getHeight(p);
			}
			g.setClip(oldClip);
			// The footer sits flush with the bottom edge.
			g.drawImage(VERTICAL_FOOTER, 0, (s.height - VERTICAL_FOOTER.getHeight(p)), p);
		}
	}
}
