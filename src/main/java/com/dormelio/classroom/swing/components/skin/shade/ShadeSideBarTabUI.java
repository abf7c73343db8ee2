package com.dormelio.classroom.swing.components.skin.shade;

import com.dormelio.classroom.swing.components.SSideBarTab;
import com.dormelio.classroom.swing.components.SSideBarTabBar;
import com.dormelio.classroom.swing.components.skin.SSideBarTabUI;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

/**
 * The default UI for an SSideBarTab.
 */
public class ShadeSideBarTabUI extends SSideBarTabUI
{
	// Private Instance Variables ------------------------------------------------------------------
	
	private SSideBarTab t;
	
	// UI Factory ----------------------------------------------------------------------------------
	
	/**
	 * Create a new UI object for the specified component.
	 * @param c The component used for the UI.
	 *
	 * @return The new UI.
	 */
	public static ComponentUI createUI(JComponent c)
	{
		return new ShadeSideBarTabUI();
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
		t = (SSideBarTab)c;
		// Requires the tab to have at least two children. The second gets Label.font with
		// Font.PLAIN and factor 11f / 12f.
		t.getComponent(1).setFont(
				Shade.deriveFont(UIManager.getFont("Label.font"), Font.PLAIN, 11f / 12f));
		// Tab width is bounded between 65 and 105 pixels.
		t.setMinimumSize(new Dimension(65, 0));
		t.setMaximumSize(new Dimension(105, 0));
		t.setBackground(UIManager.getColor("SideBarPanel.background"));
		t.setBorder(BorderFactory.createEmptyBorder(3, 8, 6, 8));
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
		Graphics2D g2 = (Graphics2D) g;
		Object oldHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		GradientPaint nextPaint;
		
		// Selected and faux-focus states come only from an SSideBarTabBar parent. Any other parent
		// paints the tab unselected and unfocused.
		Container p = t.getParent();
		boolean selected = false;
		boolean fauxFocused = false;
		
		if (p instanceof SSideBarTabBar)
		{
			SSideBarTabBar tb = (SSideBarTabBar)p;
			selected = tb.getTabComponent(tb.getSelectedTab()) == t;
			fauxFocused = tb.getTabComponent(tb.getFauxFocusTab()) == t;
		}
		Dimension s = t.getSize();
		if (selected)
		{
			g2.setPaint(new GradientPaint(	0, 
					0,
					t.getBackground(),
					0, 
					s.height, 
					Shade.lightenColor(t.getBackground(),0.588)));
			// Starts at y = -3 so the top corners fall outside the tab and only the bottom corners
			// show rounded. The bottom edge ends at height - 2.
			g2.fillRoundRect(1, -3, s.width - 3, s.height + 4 - 3, 6, 6);
			g2.setColor(Shade.lightenColor(t.getBackground(), 0.35));
			g2.drawRoundRect(1, -3, s.width - 3, s.height + 4 - 3, 6, 6);
			nextPaint = new GradientPaint(0,									
					0,
					UIManager.getColor("SideBar.tabBorderColor"),
					0,
					s.height,
					Shade.lightenColor(
							UIManager.getColor("SideBar.tabBorderColor"),
							0.2));
			g2.setPaint(nextPaint);
			// The outer outline starts one pixel further up and out, at y = -4 with arc 8, and
			// ends at height - 1.
			g2.drawRoundRect(0, -4, s.width - 1, s.height + 4 - 1, 8, 8);
		}
		else
		{
			g2.setColor(Shade.darkenColor(t.getBackground(), 0.093));
			// Unselected tabs are darker and end 2 pixels shorter, at height - 3, than the
			// selected outline.
			g2.fillRoundRect(0, -4, s.width - 1, s.height + 4 - 3, 8, 8);
			g2.setColor(Shade.lightenColor(UIManager.getColor("SideBar.tabBorderColor"), 0.3));
			g2.drawRoundRect(0, -4, s.width - 1, s.height + 4 - 3, 8, 8);
		}
		// Unselected tabs get the tab bar's top line. It is left out only on the selected tab, so
		// the line breaks there.
		if (!selected)
		{
			g2.setColor(UIManager.getColor("SideBar.tabBorderColor"));
			g2.drawLine(0, 0, s.width, 0);
		}
		
		// The focus border is drawn last so the tab body does not cover it.
		if (fauxFocused)
			Shade.paintFocusBorder(c, g2);
		
		// Restores the caller's antialiasing hint, because the graphics is shared with later
		// painting.
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
	}
}
