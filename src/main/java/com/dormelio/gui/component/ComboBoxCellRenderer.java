package com.dormelio.gui.component;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * An abstract list cell renderer that wraps another renderer.
 * Implementations should provide their own <code>prepareComponent</code>
 * method.
 */
public abstract class ComboBoxCellRenderer implements ListCellRenderer
{
	/**
	 * The default renderer that is used to get the component to prepare.
	 */
	protected ListCellRenderer defaultRenderer;
	
	/**
	 * Create a new <code>ComboBoxCellRenderer</code> that wraps the given
	 * renderer.
	 * 
	 * @param defaultRenderer the renderer that supplies the component
	 */
	public ComboBoxCellRenderer(ListCellRenderer defaultRenderer)
	{
		// Not checked for null; a null renderer fails at the first getListCellRendererComponent
		// call.
		this.defaultRenderer = defaultRenderer;
	}
	
	/**
	 * Get a component that has been configured to display the specified
	 * object and delegates the rest to an abstract method.
	 * 
	 * @param list The JList we're painting.
	 * @param value The value returned by list.getModel().getElementAt(index).
	 * @param index The cells index.
	 * @param isSelected True if the specified cell was selected.
	 * @param cellHasFocus True if the specified cell has the focus.
	 * @return A component whose paint() method will render the specified value.
	 * @see prepareComponent
	 */
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		// The wrapped renderer configures the component first, so prepareComponent only adjusts it
		// and its changes override the defaults.
		Component cmp = defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		// Renderers such as DefaultListCellRenderer return one shared component for every cell.
		// Any property a subclass changes must be set on every call, or it carries over to later
		// cells.
		prepareComponent(cmp, list, value, index, isSelected, cellHasFocus);
		return cmp;
	}
	
	/**
	 * This method is called by <code>getListCellRendererComponent</code> to
	 * allow subclasses to prepare the renderer component prior to it being
	 * drawn.
	 * 
	 * @param component The component to prepare.
	 * @param list The JList we're painting.
	 * @param value The value returned by list.getModel().getElementAt(index).
	 * @param index The cells index.
	 * @param isSelected True if the specified cell was selected.
	 * @param cellHasFocus True if the specified cell has the focus.
	 * @see getListCellRendererComponent
	 */
	protected abstract void prepareComponent(Component component, JList list, Object value, int index, boolean isSelected, boolean cellHasFocus);
}
