package com.dormelio.gui.swing;

import javax.swing.ButtonGroup;

/**
 * A button group whose selection can be cleared, leaving no button
 * selected.
 */
public class CButtonGroup extends ButtonGroup
{
	public CButtonGroup()
	{
		super();
	}
}
