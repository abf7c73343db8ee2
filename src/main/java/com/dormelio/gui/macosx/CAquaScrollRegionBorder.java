package com.dormelio.gui.macosx;

import apple.laf.CUIAquaScrollRegionBorder;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * Version of MacOSX CUIAquaScrollRegionBorder that uses hasFocus for 
 * the component itself.
 */
public class CAquaScrollRegionBorder extends CUIAquaScrollRegionBorder
{
	/**
	 * Focus is judged on the scroll pane's view rather than the pane, so the border follows the
	 * focused content.
	 */
	protected boolean isFocused(Component component)
	{
		Component comp = component;

		if (component instanceof JScrollPane)
		{
			comp = ((JScrollPane)component).getViewport().getView();
		}

		return comp.hasFocus();
	}
}
