package com.dormelio.classroom.swing.components.skin.shade;

import com.dormelio.classroom.swing.components.SNavigationPanel;
import com.dormelio.classroom.swing.components.skin.SNavigationPanelUI;

import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;

/**
 * The default UI for an SNavigationPanel.
 */
public class ShadeNavigationPanelUI extends SNavigationPanelUI
{
	// Private Instance Variables ------------------------------------------------------------------
	
	private SNavigationPanel nb;
	/**
	 * Both borders are built once per UI instance and swapped on docking.
	 */
	private Border dockedBorder;
	private Border undockedBorder;
	private PropertyChangeListener propertyListener;
	private Paint gradient;
	/**
	 * -1 never matches a real height, so the first paint always builds the gradient.
	 */
	private int lastHeight = -1;
	
	// UI Factory ----------------------------------------------------------------------------------
	
	/**
	 * Create a new UI object for the specified component.
	 * @param c The component used for the UI.
	 *
	 * @return The new UI.
	 */
	public static ComponentUI createUI(JComponent c)
	{
		return new ShadeNavigationPanelUI();
	}
	
	// Constructors --------------------------------------------------------------------------------
	
	/**
	 * Creates a ShadeNavigationPanelUI object.
	 */
	public ShadeNavigationPanelUI()
	{
		dockedBorder = new ShadeNavigationPanelBorder();
		undockedBorder = BorderFactory.createEmptyBorder();
		
		// The cast unboxes the new value, so a "docked" event whose new value is null throws
		// NullPointerException.
		propertyListener = new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent e)
			{
				String prop = e.getPropertyName();
				if (prop.equals("docked"))
				{
					boolean docked = (Boolean)e.getNewValue();
					nb.setBorder(docked ? dockedBorder : undockedBorder);
					nb.repaint();
				}
			}
		};
	}
	
	// SComponentUI Methods ------------------------------------------------------------------------
	
	/**
	 * Configures the specified component appropriate for the look and feel. 
	 * This method is invoked when the <code>SComponentUI</code> instance is being installed as 
	 * the UI delegate on the specified component. This method should completely configure 
	 * the component for the look and feel, including the following:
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
		nb = (SNavigationPanel)c;
		// Sets the border from the current state, because the listener only sees later changes to
		// "docked".
		nb.setBorder(nb.isDocked() ? dockedBorder : undockedBorder);
		nb.addPropertyChangeListener("docked", propertyListener);
	}
	
	/**
	 * Reverses configuration done by the installUI method. This method is invoked when this
	 * <code>SComponentUI</code> instance is being removed as the UI delegate for the specified
	 * component. This method should undo the configuration performed in installUI, being careful to
	 * leave the <code>JComponent</code> instance in a clean state (no extraneous listeners, no
	 * child components, etc.).
	 *
	 * @param c The component from which this UI delegate is being removed. The installUI method is
	 *          responsible for completely de-initializing the specified component.
	 *
	 * @see #installUI
	 */
	@Override
	public void uninstallUI(JComponent c)
	{
		nb.removePropertyChangeListener("docked", propertyListener);
	}
	
	// ComponentUI Methods -------------------------------------------------------------------------
	
	/**
	 * Configure the specified components graphical state. This method is responsible for ensuring
	 * that the pixels for all of a components area are completely painted.
	 *
	 * @param g         The graphics context to paint on.
	 * @param component The component being painted.
	 *
	 * @see PluggableComponentPainter#update
	 */
	@Override
	public void paint(Graphics g, JComponent component)
	{
		Dimension s = nb.getSize();
		nb.getInsets();
		// Only a height change rebuilds the gradient. Width changes reuse it because the gradient
		// is vertical.
		if (gradient == null || s.height != lastHeight)
		{
			lastHeight = s.height;
			// The gradient end is capped near the top. Height 40 gives h = 24 and height 20 gives
			// h = 18. Below h the fill continues in the plain background color.
			int h = Math.min(lastHeight, 26) - 2;
			gradient = new GradientPaint(	0, 0, 
											Shade.lightenColor(
													UIManager.getColor("NavigationPanel.background"),
													0.267), 
											0, 
											h,
											UIManager.getColor("NavigationPanel.background"));
		}
		// When docked, the left column and bottom row are left unfilled. For example, 200 by 30
		// fills x 1 to 199 and y 0 to 28.
		int offset = 0;
		if (nb.isDocked())
			offset = 1;
		Graphics2D g2 = (Graphics2D)g;
		g2.setPaint(gradient);
		g2.fillRect(offset, 0, s.width - offset, s.height - offset);
	}
}
