package com.dormelio.classroom.swing.components.skin.shade;

import com.dormelio.classroom.swing.components.SSideBarTabBar;
import com.dormelio.classroom.swing.components.skin.SSideBarTabBarUI;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

/**
 * The default UI for an SSideBarTabBar.
 */
public class ShadeSideBarTabBarUI extends SSideBarTabBarUI
{
	// Private Instance Variables ------------------------------------------------------------------
	
	private SSideBarTabBar tb;
	
	// UI Factory ----------------------------------------------------------------------------------
	
	/**
	 * Create a new UI object for the specified component.
	 * @param c The component used for the UI.
	 *
	 * @return The new UI.
	 */
	public static ComponentUI createUI(JComponent c)
	{
		return new ShadeSideBarTabBarUI();
	}
	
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
	 * @see #uninstallUI
	 *
	 * @param c The component where this UI delegate is being installed.
	 */
	@Override
	public void installUI(JComponent c)
	{
		// The field is kept because paint reads the bar's width from it.
		tb = (SSideBarTabBar)c;
		// Marked opaque with a fixed background so the whole bar area counts as painted.
		tb.setOpaque(true);
		tb.setBackground(new Color(0xACAFB3));
		// No top inset, so the line painted at y = 0 overlaps the top of the laid-out tabs' area.
		tb.setBorder(BorderFactory.createEmptyBorder(0, 4, 2, 0));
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
		// One-pixel line along the top edge in the same color the tabs use for their outline.
		g.setColor(UIManager.getColor("SideBar.tabBorderColor"));
		// The end point getWidth() is one past the last column and falls outside the component.
		g.drawLine(0, 0, tb.getWidth(), 0);
	}
}
