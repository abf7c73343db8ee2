package com.dormelio.gui.swing;

import java.awt.Color;

import javax.swing.JTextField;
import javax.swing.plaf.UIResource;

/**
 * A text field that remembers whether its colours were set by its owner
 * rather than by the look and feel, so that containers which restyle their
 * children can leave those colours alone.
 */
public class CTextField extends JTextField
{
	private boolean customForeground = false;
	private boolean customBackground = false;

	public CTextField()
	{
		super();
	}

	public CTextField(int columns)
	{
		super(columns);
	}

	public CTextField(String text)
	{
		super(text);
	}

	/**
	 * A colour from the look and feel (a UIResource) or null is not a
	 * custom colour.
	 */
	public void setForeground(Color fg)
	{
		super.setForeground(fg);
		customForeground = (fg != null) && !(fg instanceof UIResource);
	}

	public void setBackground(Color bg)
	{
		super.setBackground(bg);
		customBackground = (bg != null) && !(bg instanceof UIResource);
	}

	/** True when the foreground was set by the owner of the field. */
	public boolean isCustomForegroundColor()
	{
		return customForeground;
	}

	/** True when the background was set by the owner of the field. */
	public boolean isCustomBackgroundColor()
	{
		return customBackground;
	}
}
