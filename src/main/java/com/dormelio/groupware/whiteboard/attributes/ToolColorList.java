/*
 * Holds a palette of colors as a map from java.awt.Color keys to ColorSubAttribute entries, plus
 * the currently active color and alpha. Setting a color through the object overload records it as
 * active, adds it to the palette if new, and forwards it to the parent TextEditorToolModel, but
 * only while that tool's UI is active and it is not ignoring attribute changes. The int and long
 * setColor overloads leave all state unchanged.
 */
package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.subattributes.AbstractSubAttribute;
import com.dormelio.groupware.whiteboard.attributes.subattributes.ColorSubAttribute;
import com.dormelio.groupware.whiteboard.tools.TextEditorToolModel;
import com.dormelio.groupware.whiteboard.tools.ToolDefinitions;

import java.awt.Color;

public class
	ToolColorList
	extends AbstractAttributeMap
	implements ToolColorInterface
{
	/**
	 * The name of this attribute.
	 */
	private static final String toolName = "COLORLIST";

	private Color activeColor = null;

	private int activeAlpha = 255;

	/**
	 * @param context
	 *            the context in which this Whiteboard is running.
	 */
	public
		ToolColorList(WhiteboardContext context)
	{
		super(context,
				toolName);

		editorUIName = "com.dormelio.groupware.whiteboard.module.ui.attributeEditors.QuickColorPanel";
	}

	@Override
	public void
		setAlpha(int activeAlpha)
	{
		// Only stores the value; unlike setColor, nothing is notified or forwarded to the tool.
		this.activeAlpha = activeAlpha;
	}

	/**
	 * Record the color and pass it on to the parent text editor tool, but only
	 * while its UI component is active and it is not ignoring attribute changes.
	 */
	@Override
	public void
		setColor(Object rgbaObject,
				int alpha)
	{
		// Without a parent the color is dropped, not even recorded as active.
		if (parent == null)
		{
			return;
		}

		TextEditorToolModel tool = (TextEditorToolModel)parent;

		if (!tool.isIgnoreAttrChange() && tool.isUiComponentActive())
		{
			activeColor = (Color)rgbaObject;
			activeAlpha = alpha;

			// A color already in the palette keeps its existing sub-attribute and id.
			setAttribute(activeColor);
			((TextEditorToolModel)parent).setColor(rgbaObject,
					alpha);
		}
	}

	@Override
	public void
		setColor(int red,
				int green,
				int blue,
				int alpha)
	{
	}

	@Override
	public void
		setColor(long rgba,
				int alpha)
	{
	}

	@Override
	public Object getColor()
	{
		// Substitutes the default color when none has been recorded and keeps it as the active
		// color.
		if (activeColor == null)
		{
			activeColor = ToolDefinitions.COLOR_DEFAULT;
		}

		return activeColor;
	}

	@Override
	public int
		getAlpha()
	{
		return activeAlpha;
	}

	@Override
	public void
		setAttribute(Object attributeKey)
	{
		// Non-Color keys and already-present colors are skipped, so no change notifications fire
		// for them.
		if ((attributeKey instanceof Color)
				&& !attributeMap.containsKey(attributeKey))
		{
			Color color = (Color)attributeKey;

			// Obtain and add a new attribute instance
			//
			ColorSubAttribute sa = (ColorSubAttribute)attributeFactory();

			sa.setSaId(getNextId());
			sa.setAlpha(color.getAlpha());
			sa.setRgba(color.getRGB());
			attributeMap.put(attributeKey,
					sa);
			// The entry is also indexed by its id, so both maps must stay in step.
			getAttributeIdMap().put(new Integer(sa.getSaId()),
					sa);

			// Update any classes keeping track of size
			//
			notifyVisibleChange();
			setAttributeChanged();
			notifySizingChange();
			notifyAttributeChange();
		}
	}

	@Override
	public AbstractSubAttribute
		getAttribute(Object attributeKey)
	{
		return (ColorSubAttribute)attributeMap.get(attributeKey);
	}

	@Override
	public Object
		attributeKeyFactory(AbstractSubAttribute sa)
	{
		Color color = null;

		if (sa instanceof ColorSubAttribute)
		{
			ColorSubAttribute fsa = (ColorSubAttribute)sa;

			// new Color(int) treats the value as opaque RGB, so a key rebuilt here has alpha 255
			// even when the stored alpha was lower.
			color = new Color((int)(fsa.getRgba()));
		}

		return color;
	}

	@Override
	public AbstractSubAttribute
		attributeFactory()
	{
		return new ColorSubAttribute(context);
	}

	public void setActiveColor(Color activeColor)
	{
		this.activeColor = activeColor;
	}
}
