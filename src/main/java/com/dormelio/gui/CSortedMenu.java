package com.dormelio.gui;

import com.dormelio.util.StringComparator;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuItem;

/**
 * CSortedMenu is a menu which will automatically maintain all of its contained
 * menu items in alphabetical order by their text.  In addition, a property
 * change listener is added to the text property, allowing for dynamic
 * maintenence should an item's text change (which would also require
 * repositioning in the menu).
 */
public class CSortedMenu
	extends CMenu
	implements PropertyChangeListener
{
	private StringComparator cmp = new StringComparator(true, true);

	public CSortedMenu()
	{
		super();
	}

	public CSortedMenu(String s)
	{
		super(s);
	}

	public CSortedMenu(String s, boolean b)
	{
		super(s, b);
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////
	//////////////// Methods Overridden from JMenu / JMenuItem Etc.
	////////////////
	////////////////////////////////////////////////////////////////////////////

	public Component add(Component c)
	{
		// Plain components and index-based inserts or removals are refused, so every item goes
		// through insertSorted.
		throw new RuntimeException("Unsupported operation: CSortedMenu.add(Component)");
	}

	public Component add(Component c, int index)
	{
		throw new RuntimeException("Unsupported operation: CSortedMenu.add(Component, int)");
	}

	public JMenuItem add(JMenuItem i)
	{
		// Listening on "text" lets propertyChange move the item when its label changes;
		// remove(JMenuItem) drops the listener again.
		i.addPropertyChangeListener("text", this);
		insertSorted(i);
		return i;
	}

	protected JMenuItem addNormally(JMenuItem i)
	{
		// Bypasses sorting; insertSorted uses it to append at the end.
		return super.add(i);
	}

	public void remove(JMenuItem i)
	{
		i.removePropertyChangeListener("text", this);
		super.remove(i);
	}

	public void remove(int idx)
	{
		throw new RuntimeException("Unsupported operation: CSortedMenu.remove(int)");
	}

	public JMenuItem insert(JMenuItem i, int index)
	{
		throw new RuntimeException("Unsupported operation: CSortedMenu.insert(JMenuItem, int)");
	}

	protected JMenuItem insertNormally(JMenuItem i, int index)
	{
		return super.insert(i, index);
	}

	public void propertyChange(PropertyChangeEvent e)
	{
		// Return immediately if the items are still in order.
		boolean resort = false;
		// Scans every adjacent pair. If all are in order, nothing moves.
		for (int i = 0; i < super.getItemCount() - 1; i++)
		{
			JMenuItem curr = super.getItem(i);
			JMenuItem next = super.getItem(i + 1);
			if (curr == null || next == null) continue;
			if (cmp.compare(curr.getText(), next.getText()) > 0)
			{
				resort = true;
				break;
			}
		}
		if (!resort)
		{
			return;
		}

		// Only the item whose text changed is moved. The source is always a JMenuItem, because
		// only add(JMenuItem) registers this listener.
		JMenuItem item = (JMenuItem)e.getSource();
		super.remove(item);
		insertSorted(item);
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////
	//////////////// Helper Methods
	////////////////
	////////////////////////////////////////////////////////////////////////////

	protected void insertSorted(JMenuItem item)
	{
		for (int i = 0; i < super.getItemCount(); i++)
		{
			JMenuItem comp = super.getItem(i);
			if (comp == null) continue;
			// The item goes before the first existing item that sorts after it, so equal texts end
			// up after older ones. An empty menu, or no such item, appends at the end.
			if (isAfter(item.getText(), comp.getText()))
			{
				insertNormally(item, i);
				return;
			}
		}
		addNormally(item);
	}

	protected boolean isAfter(String newItem, String existingItem)
	{
		// True only when newItem sorts strictly before existingItem.
		return cmp.compare(newItem, existingItem) < 0;
	}
}
