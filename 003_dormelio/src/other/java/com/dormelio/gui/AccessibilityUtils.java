package com.dormelio.gui;

import com.dormelio.platform.Platform;

import java.awt.Component;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleIcon;
import javax.accessibility.AccessibleSelection;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

/**
 * Utility methods for setting defaults accessibility information on GUI
 * components.
 */
public class AccessibilityUtils
{
	/**
	 * A special property key identifying a description for a component.  This
	 * is only used for components that for some reason do not report an
	 * accessible name.
	 * 
	 * @see #setComponentHelperInfo(JComponent, String)
	 */
	private static final String NAME_FOR_HELPER_PROP =
		"com.dormelio.AccessibilityUtils.nameForHelper";

	/**
	 * A flag indicating that we should init the accessibility of GUI
	 * components because the OS will be able to use it (Mac OSX with
	 * "VoiceOver" support).
	 */
	private static final boolean OSX_VOICE_OVER =
	    Platform.checkOSVersion(202, "10.4+");

	/**
	 * Set a client-provided "helper" information property on a component.
	 * When a GUI component does not report an accessible name, and does not
	 * have a descriptive label nor tool-tip text associated with it, this 
	 * property can be set to make an accessible name and/or description
	 * available.
	 * 
	 * @param item The component to set the client property on.
	 * @param text A descriptive text to be reported as accessible name and
	 * description 
	 */
	public static void setComponentHelperInfo(JComponent item, String text)
	{
		// The property is stored only when the flag is set, the same flag under which
		// initComponent reads it; otherwise this call does nothing.
		if (OSX_VOICE_OVER)
		{
			item.putClientProperty(NAME_FOR_HELPER_PROP, text);
		}
	}

	/**
	 * Initialize the accessibilty information for a component.  When the
	 * component does not have accessible name/description, it is set either
	 * to the text for it's associated descriptive label, or to it's tooltip
	 * text.
	 * <p>
	 * <b>Note:</b> an empty string or <code>null</code> from
	 * getAccessibleName and getAccessibleDescription are both treated as
	 * no accessibility information being available.
	 * 
	 * @param item The component to initialize.
	 */
	public static void initComponent(JComponent item)
	{
		// Separators and menu items are left untouched.
		if (OSX_VOICE_OVER && !(item instanceof JSeparator)
		    && !(item instanceof JMenuItem))
		{
			// menu items rely on the text attribute for info...
			AccessibleContext ac = item.getAccessibleContext();
			String axInfo = ac.getAccessibleName();
			// An existing non-empty name is kept. Each fallback below runs only while the result
			// is still null or empty, in this order: helper property, label, button text, tooltip,
			// icon description.
			if ((axInfo == null || "".equals(axInfo)))
			{
				// if an explicitly set property is available use it.
				Object prop = item.getClientProperty(NAME_FOR_HELPER_PROP);
				if (prop != null)
				{
					axInfo = prop.toString();
				}

				// find a label as a potential name...
				if (axInfo == null || "".equals(axInfo))
				{
					// A label of any type other than JLabel or MultilineLabel contributes nothing.
					Component lbl = MultilineLabel.getLabelOf(item);
					if (lbl != null)
					{
						if (lbl instanceof JLabel)
						{
							axInfo = ((JLabel)lbl).getText();
						}
						else if (lbl instanceof MultilineLabel)
						{
							axInfo = ((MultilineLabel)lbl).getText();
						}
					}
				}

				// use any "text" attribute if the component is a button
				if ((axInfo == null || "".equals(axInfo))
				    && item instanceof AbstractButton)
				{
					axInfo = ((AbstractButton)item).getText();
				}

				// use any tooltip text
				if (axInfo == null || "".equals(axInfo))
				{
					axInfo = item.getToolTipText();
				}

				// use any icon description
				if ((axInfo == null || "".equals(axInfo))
				    && item instanceof AbstractButton)
				{
					Icon icon = ((AbstractButton)item).getIcon();
					// Only an ImageIcon carries a description; other Icon types are skipped.
					if (icon != null && icon instanceof ImageIcon)
					{
						axInfo = ((ImageIcon)icon).getDescription();
					}
				}

				// The name is never overwritten with null or an empty string.
				if (axInfo != null && !"".equals(axInfo))
				{
					ac.setAccessibleName(axInfo);
				}
			}
			// The description is checked apart from the name, so a component that already has a
			// name still gets its tooltip as description.
			axInfo = ac.getAccessibleDescription();
			if (axInfo == null || "".equals(axInfo))
			{
				axInfo = item.getToolTipText();
				if (axInfo != null && !"".equals(axInfo))
				{
					ac.setAccessibleDescription(axInfo);
				}
			}
		}
	}

	/**
	 * Get the information for a component.
	 * 
	 * @param item The component to report on.
	 * @return A string about the component.
	 */
	public static String getComponentInfo(JComponent item)
	{
		StringBuffer result = new StringBuffer(1024);
		AccessibleContext ac = item.getAccessibleContext();
		// Null values print as "null", e.g. "name=null,role=...,help='null'".
		result.append("name=" + ac.getAccessibleName());
		result.append(",role=" + ac.getAccessibleRole());
		result.append(",help='" + ac.getAccessibleDescription() + "'");
		AccessibleIcon[] ai = ac.getAccessibleIcon();
		if (ai != null && ai.length > 0)
		{
			result.append(",icon=[");
			for (int ix = 0; ix < ai.length; ix++)
			{
				if (ix > 0)
				{
					result.append(',');
				}
				if (ai[ix] == null)
				{
					// A null icon entry appears as "null" in the list.
					result.append(ai[ix]);
				}
				else
				{
					result.append(
					    ai[ix].getAccessibleIconWidth() + "x"
					        + ai[ix].getAccessibleIconHeight() + ":"
					        + ai[ix].getAccessibleIconDescription());
				}
			}
		}
		AccessibleSelection as = ac.getAccessibleSelection();
		if (as != null)
		{
			int nSel = as.getAccessibleSelectionCount();
			// Selected count over child count, e.g. "selected=2/5[first,second]".
			result.append(",selected=" + nSel + "/"
			    + ac.getAccessibleChildrenCount());
			if (nSel > 0)
			{
				result.append('[');
				for (int ix = 0; ix < nSel; ix++)
				{
					// A failure on one child is logged and skipped so the rest still print. Its
					// comma is already appended, giving e.g. "[a,,c]".
					try
					{
						if (ix > 0)
						{
							result.append(",");
						}
						result.append(as.getAccessibleSelection(ix)
						    .getAccessibleContext().getAccessibleName());
					}
					catch (Throwable t)
					{
						System.err
						    .println("Exception processing selected child "
						        + ix + " of " + item);
						t.printStackTrace();
					}
				}
				result.append(']');
			}
		}
		return result.toString();
	}
}
