package com.dormelio.classroom.swing.components.skin.shade;

import com.dormelio.classroom.swing.components.SSideBarPanel;
import com.dormelio.classroom.swing.components.skin.SSideBarPanelUI;

import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

/**
 * The default UI for an SSideBarPanel.
 */
public class ShadeSideBarPanelUI extends SSideBarPanelUI
{
	// Private Constants ---------------------------------------------------------------------------
	
	private static final Paint GRADIENT = new GradientPaint(	0, 0, 
	                                                           	Shade.lightenColor(
	                                                           	                                                     	UIManager.getColor("SideBarPanel.background"), 
	                                                           	                                                     	0.588), 
	                                                           	0, 
	                                                           	22,
	                                                           	UIManager.getColor("SideBarPanel.background"));
	
	// Private Instance Variables ------------------------------------------------------------------
	
	private SSideBarPanel p;
	
	// UI Factory ----------------------------------------------------------------------------------
	
	/**
	 * Create a new UI object for the specified component.
	 * @param c The component used for the UI.
	 *
	 * @return The new UI.
	 */
	public static ComponentUI createUI(JComponent c)
	{
		return new ShadeSideBarPanelUI();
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
		// Kept for paint, which uses this field rather than its argument, so each panel needs its
		// own UI instance.
		p = (SSideBarPanel)c;
		// A new border is created on every install, not shared between panels.
		p.setBorder(new ShadeSideBarPanelBorder());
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
	 * @param g         The graphics context to paint on.
	 * @param component The component being painted.
	 */
	@Override
        public void paint(Graphics g, JComponent component)
	{
		Graphics2D g2 = (Graphics2D) g;
		// GRADIENT is built once at class load from the UIManager color of that moment, so later
		// changes to "SideBarPanel.background" are not picked up. It runs from the lightened color
		// at y = 0 to the plain color at y = 22 regardless of panel height.
		g2.setPaint(GRADIENT);
		// Fills the whole bounds including the border area. Swing paints the border after this, on
		// top.
		g2.fillRect(0, 0, p.getWidth(), p.getHeight());
	}
}
