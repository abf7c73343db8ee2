/*
 * Records the component that last gained permanent focus and clears it when that same component
 * permanently loses focus; temporary changes are ignored.
 */
package com.dormelio.gui.event;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

public class FocusOwnerTracker implements FocusListener
{
	public Component getFocusOwner()
	{
		return focusOwner;
	}

	public void focusGained(FocusEvent fev)
	{
		if (fev.isTemporary())
			return;

		focusOwner = fev.getComponent();
	}

	public void focusLost(FocusEvent fev)
	{
		if (fev.isTemporary())
			return;

		Component c = fev.getComponent();

		if (c == focusOwner)
			focusOwner = null;
	}

	private Component focusOwner = null;

	private static final Class[] NO_ARGS = new Class[0];
}
