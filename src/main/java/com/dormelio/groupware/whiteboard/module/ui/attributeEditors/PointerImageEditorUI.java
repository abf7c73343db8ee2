/*
 * Pointer tool property editor built on AbstractToolEditorUI. newInstance hands the current
 * whiteboard context to a fresh editor, fireChanges records a pending change and notifies the tab
 * listeners unless an evaluation is running, and the tab and display names are read from the held
 * attribute.
 */
package com.dormelio.groupware.whiteboard.module.ui.attributeEditors;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.attributes.AttributeEditorInterface;
import com.dormelio.util.I18n;
import com.sun.java.util.collections.HashSet;

/**
 * An attribute editor for the whiteboard pointer tool properties.
 */
public class PointerImageEditorUI extends AbstractToolEditorUI
{
	private static I18n i18n = I18n.create(new Object()
	{
	});

	/** Attribute group being edited */
	private HashSet attributes = new HashSet();

	/** The attribute being edited */
	private AbstractAttribute attribute = null;

	private WhiteboardContext context;

	/**
	 * Passed to the tab listeners by fireChanges as the editor that changed.
	 */
	private PointerImageEditorUI thisUI = this;


	/** Set up the UI */
	private void initialize()
	{
	}

	private boolean evaluating = false;

	private boolean haveChanges = false;


	private void fireChanges()
	{
		// While evaluating is true, changes are neither recorded in haveChanges nor sent to
		// listeners, so values loaded during evaluation are not reported as edits.
		if (!evaluating)
		{
			haveChanges = true;
			fireTabPropertiesChange(thisUI);
		}
	}


	/**
	 * @see com.dormelio.groupware.whiteboard.attributes.AttributeEditorInterface#
	 *      setContext
	 */
	public void setContext(WhiteboardContext context)
	{
		this.context = context;
	}


	/**
	 * @see com.dormelio.groupware.whiteboard.attributes.AttributeEditorInterface#
	 *      newInstance()
	 */
	public AttributeEditorInterface newInstance()
	{
		// The copy shares this editor's context; its attribute set and attribute start empty.
		PointerImageEditorUI instance = new PointerImageEditorUI();
		instance.setContext(context);
		return instance;
	}


	/**
	 * @see com.dormelio.groupware.whiteboard.attributes.AttributeEditorInterface#
	 *      addAttribute(com.dormelio.groupware.whiteboard.attributes.AbstractAttribute)
	 */
	public void addAttribute(AbstractAttribute attribute)
	{

	}


	/**
	 * @see com.dormelio.groupware.whiteboard.attributes.AttributeEditorInterface#
	 *      removeAttribute(com.dormelio.groupware.whiteboard.attributes.AbstractAttribute)
	 */
	public boolean removeAttribute(AbstractAttribute attribute)
	{
		// The given attribute is not used; the result only says whether this editor's attribute
		// set is empty.
		return attributes.isEmpty();
	}


	/**
	 * @see
	 *      com.dormelio.groupware.whiteboard.attributes.AttributeEditorInterface#applyChanges()
	 */
	public void applyChanges()
	{
	}


	/**
	 * @see
	 *      com.dormelio.groupware.whiteboard.attributes.AttributeEditorInterface#isApplyValid()
	 */
	public boolean isApplyValid()
	{
		// Reports valid unconditionally.
		return true;
	}


	/**
	 * @see com.dormelio.groupware.whiteboard.attributes.AttributeEditorInterface#getTabName()
	 */
	public String getTabName()
	{
		// Precondition: the attribute field must be set, because a null attribute throws
		// NullPointerException here and in getDisplayName.
		return attribute.getTabName();
	}


	/**
	 * @see
	 *      com.dormelio.groupware.whiteboard.attributes.AttributeEditorInterface#getDisplayName()
	 */
	public String getDisplayName()
	{
		return attribute.getDisplayName();
	}


	/**
	 * @see
	 *      com.dormelio.groupware.whiteboard.attributes.AttributeEditorInterface#evaluateAttributes()
	 */
	public void evaluateAttributes()
	{
	}
}
