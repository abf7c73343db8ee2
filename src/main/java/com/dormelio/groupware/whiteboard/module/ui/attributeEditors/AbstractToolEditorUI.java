package com.dormelio.groupware.whiteboard.module.ui.attributeEditors;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.attributes.AttributeEditorInterface;
import com.dormelio.groupware.whiteboard.attributes.AttributeSetEvent;
import com.sun.java.util.collections.Iterator;
import com.sun.java.util.collections.LinkedList;

import javax.swing.JPanel;

/**
 * Base panel for tool attribute editors. It keeps its own list of tab property listeners, separate
 * from the listener lists of any Swing component it contains.
 */
public abstract class AbstractToolEditorUI extends JPanel implements AttributeEditorInterface
{
	/** The tab properties listeners list */
	private LinkedList tabPropertiesListeners = new LinkedList();


	/**
	 * Adds the specified tab properties change listener to receive tab properties change events
	 * from this component. Objects that are not TabPropertiesChangeListeners, or are already
	 * registered, are ignored.
	 *
	 * @param l the listener
	 */
	public void addTabPropertiesChangeListener(Object l)
	{
		// Takes Object so callers need no cast. Objects of other types are dropped silently, and
		// duplicates are skipped so each listener is called only once per fire.
		if (l instanceof TabPropertiesChangeListener)
			if (!tabPropertiesListeners.contains(l))
			{
				tabPropertiesListeners.add(l);
			}
	}


	public void removeTabPropertiesChangeListener(Object l)
	{
		// Removing an object that was never registered leaves the list unchanged.
		tabPropertiesListeners.remove(l);
	}


	/** Fires changes to tab props */
	protected void fireTabPropertiesChange(AbstractToolEditorUI ui)
	{
		// Listeners run in registration order on the caller's thread. The live list is iterated,
		// not a copy, so a callback should not add or remove listeners.
		Iterator iter = tabPropertiesListeners.iterator();
		while (iter.hasNext())
		{
			// The cast always holds, because addTabPropertiesChangeListener only stores
			// TabPropertiesChangeListener objects.
			TabPropertiesChangeListener listener = (TabPropertiesChangeListener) iter.next();
			listener.onTabPropertiesChange(ui);
		}
	}


	/** Fires changes to tab props, but when evaluating attributes */
	protected void fireEvaluate(AbstractToolEditorUI ui)
	{
		// Same listeners as fireTabPropertiesChange, but a separate callback, so listeners can
		// tell re-evaluation apart from a user edit.
		Iterator iter = tabPropertiesListeners.iterator();
		while (iter.hasNext())
		{
			TabPropertiesChangeListener listener = (TabPropertiesChangeListener) iter.next();
			listener.onEvaluate(ui);
		}
	}

	/**
	 * @see com.dormelio.groupware.whiteboard.attributes.AttributeEditorInterface#getTabName()
	 */
	public abstract String getTabName();


	/**
	 * @see com.dormelio.groupware.whiteboard.attributes.AttributeEditorInterface#getDisplayName()
	 */
	public abstract String getDisplayName();


	/**
	 * @see com.dormelio.groupware.whiteboard.attributes.AttributeEditorInterface#isApplyValid()
	 */
	public abstract boolean isApplyValid();


	/**
	 * @see com.dormelio.groupware.whiteboard.attributes.AttributeEditorInterface#evaluateAttributes()
	 */
	public abstract void evaluateAttributes();


	/**
	 * @see com.dormelio.groupware.whiteboard.attributes.AttributeEditorInterface#applyChanges()
	 */
	public abstract void applyChanges();


	/**
	 * @see com.dormelio.groupware.whiteboard.attributes.AttributeEditorInterface#removeAttribute(com.dormelio.groupware.whiteboard.attributes.AbstractAttribute)
	 */
	public abstract boolean removeAttribute(AbstractAttribute attribute);


	/**
	 * @see com.dormelio.groupware.whiteboard.attributes.AttributeEditorInterface#addAttribute(com.dormelio.groupware.whiteboard.attributes.AbstractAttribute)
	 */
	public abstract void addAttribute(AbstractAttribute attribute);


	/**
	 * @see com.dormelio.groupware.whiteboard.attributes.AttributeEditorInterface#newInstance()
	 */
	public abstract AttributeEditorInterface newInstance();


	/**
	 * @see com.dormelio.groupware.whiteboard.attributes.AttributeEditorInterface#setContext
	 */
	public abstract void setContext(WhiteboardContext context);


	/**
	 * Only editors that show text attributes (font, color) follow the text editor's caret.
	 *
	 * @see com.dormelio.groupware.whiteboard.attributes.AttributeSetListener#onAttributeSetChange
	 */
	public void onAttributeSetChange(AttributeSetEvent e)
	{
	}
}
