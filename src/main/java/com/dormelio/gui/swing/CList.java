package com.dormelio.gui.swing;

import com.dormelio.platform.Platform;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.border.Border;
import javax.swing.plaf.UIResource;

/**
 * A {@link JList} that clears its selection when the empty space below the
 * last element is clicked, adjusts an enclosing scroll pane under the Aqua
 * L&F, and provides a {@link NoSelectionModel selection model} which
 * ignores selection requests.
 */

public class CList extends JList
{
	public CList()
	{
		super();
	}

	public CList(ListModel dataModel)
	{
		super(dataModel);
	}

	public CList(Object [] listData)
	{
		super(listData);
	}

	public CList(Vector listData)
	{
		super(listData);
	}

	public CList(Collection listData)
	{
		// The collection is copied into an array once; later changes to it do not reach the list.
		this(listData.toArray());
	}

	/**
	 * A selection model that ignores anchor, lead and selection interval
	 * changes.
	 */

	public static class NoSelectionModel extends DefaultListSelectionModel
	{
		/**
		 * Ignores anchor, lead and interval setters, so clicks and keys cannot select; the
		 * inherited addSelectionInterval and clearSelection still work.
		 */
		public void setAnchorSelectionIndex(int idx)
		{
			// Ignore
		}

		public void setLeadSelectionIndex(int idx)
		{
			// Ignore
		}

		public void setSelectionInterval(int idx0, int idx1)
		{
			// Ignore
		}
	}

	/**
	 * Overridden to clear the selection when the user clicks on the empty
	 * space below the elements in the list.
	 *
	 * @param e the mouse event to process
	 */

	@Override
	protected void processMouseEvent(MouseEvent e)
	{
		switch (e.getID())
		{
		case MouseEvent.MOUSE_PRESSED:
			// In an empty list there is no last cell, so the press goes to normal handling.
			int rowCount = getModel().getSize();
			if (rowCount != 0)
			{
				Rectangle b = getCellBounds(rowCount - 1, rowCount - 1);
				// Only a press strictly below the last cell's bottom edge clears; the early return
				// keeps that press from mouse listeners and the UI.
				if (b != null && e.getY() > b.y + b.height)
				{
					clearSelection();
					return;
				}
			}
			break;
		}

		super.processMouseEvent(e);
	}

	/**
	 * Extends the base class implementation to
	 * {@linkplain #configureEnclosingScrollPane() configure} an enclosing
	 * scroll pane.
	 */

	@Override
	public void addNotify()
	{
		super.addNotify();
		// Runs every time the list becomes displayable, so the scroll pane check is repeated after
		// each re-add.
		configureEnclosingScrollPane();
	}

	/**
	 * If this list is inside a {@link JScrollPane} and the Aqua L&F is
	 * active, clears the scroll pane's background and pads its UI border
	 * with an empty 2 pixel border.
	 */

	protected void configureEnclosingScrollPane()
	{
		Container p = getParent();
		if (p instanceof JViewport)
		{
			Container gp = p.getParent();
			if (gp instanceof JScrollPane)
			{
				JScrollPane scrollPane = (JScrollPane)gp;
				if (Platform.getLAF() == Platform.LAF_AQUA)
				{
					Border brdr = scrollPane.getBorder();
					// Wrapping only a UIResource border leaves borders set by the application
					// alone; the compound border is not a UIResource, so a later addNotify does
					// not wrap it again.
					if (brdr instanceof UIResource)
					{
						scrollPane.setBackground(null);
						scrollPane.setBorder(BorderFactory.createCompoundBorder(
							BorderFactory.createEmptyBorder(2, 2, 2, 2), brdr));
					}
				}
			}
		}
	}
}
