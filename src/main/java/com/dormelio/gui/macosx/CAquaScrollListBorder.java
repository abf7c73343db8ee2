/*
 * A border that judges focus from a scroll pane's view component instead of the pane itself,
 * calling hasFocus on it through reflection.
 */
package com.dormelio.gui.macosx;

import apple.laf.AquaScrollListBorder;

import java.awt.Component;
import java.lang.reflect.Method;

import javax.swing.JScrollPane;

public class CAquaScrollListBorder extends AquaScrollListBorder
{
	protected boolean isFocused(Component component)
	{
		Component comp = component;

		if (component instanceof JScrollPane)
		{
			comp = ((JScrollPane)component).getViewport().getView();
		}

		// The lookup runs once for the class; setting the flag first means a failed lookup is not
		// retried, and every call then returns false.
		if (!hasFocusReflected)
		{
			hasFocusReflected = true;

			try
			{
				hasFocusMethod = Component.class.getMethod("hasFocus",
					(Class[])null);
			}
			catch (Exception ignored)
			{
			}
		}

		if (hasFocusMethod != null)
		{
			try
			{
				// A pane with no view gives a null target here; invoke then throws, and the catch
				// reports not focused.
				Boolean bool = (Boolean)hasFocusMethod.invoke(comp, (Object[])null);

				return bool;
			}
			catch (Exception ignored)
			{
				return false;
			}
		}

		return false;
	}

	private static Method hasFocusMethod = null;
	private static boolean hasFocusReflected = false;
}
