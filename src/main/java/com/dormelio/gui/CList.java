package com.dormelio.gui;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import com.dormelio.util.MacMouseListenerSelectProxy;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.plaf.ListUI;

/**
 * A JList that can wrap its UI delegate's mouse handler in a proxy, and that clears the selection
 * on a press below the last row.
 */
public class CList extends JList
{
	private static final String METAL_MOUSE_LISTENER =
		"javax.swing.plaf.basic.BasicListUI$MouseInputHandler";
	private static final String AQUA_14_MOUSE_LISTENER =
		"apple.laf.AquaListUI$MouseInputHandler";
	private static final String AQUA_13_MOUSE_LISTENER =
		"com.apple.mrj.swing.MacListUI$MouseInputHandler";

	/* Toggles the use of a proxy for the list UI's mouse listener; only
	 * enabled on the Mac platform.
	 */
	private static final boolean useProxy =
		Platform.getPlatform() == Platform.PLATFORM_MACINTOSH;

	private MacMouseListenerSelectProxy proxyMouseListener;

	/* True while the UI delegate is being installed. */
	private boolean inSetUI;

	/**
	 * Creates a <code>CList</code> with an empty model.
	 */
	public CList()
	{
		super();
	}

	/**
	 * Creates a <code>CList</code> that displays the elements in the specified, non-<code>null</code>
	 * model.
	 * @param dataModel the data model for this list
	 * @exception IllegalArgumentException if <code>dataModel</code> is <code>null</code>
	 */
	public CList(ListModel dataModel)
	{
		super(dataModel);
	}

	/**
	 * Creates a <code>CList</code> that displays the elements in the specified array.
	 * @param listData  the array of Objects to be loaded into the data model
	 * 
	 */
	public CList(Object[] listData)
	{
		super(listData);
	}

	/**
	 * Creates a <code>CList</code> that displays the elements in the specified <code>Vector</code>.
	 * @param listData  the <code>Vector</code> to be loaded into the data model
	 * 
	 */
	public CList(Vector listData)
	{
		super(listData);
	}

	public void setUI(ListUI ui)
	{
		try
		{
			// The flag tells addMouseListener that listeners now come from the UI delegate;
			// finally resets it even if installation throws.
			inSetUI = true;
			super.setUI(ui);
		}
		finally
		{
			inSetUI = false;
		}
	}

	protected void processMouseEvent(MouseEvent e)
	{
		switch (e.getID())
		{
			case MouseEvent.MOUSE_PRESSED:
			{
				// A press below the last row clears the selection.
				int rowCount = getModel().getSize();
				if (rowCount != 0)
				{
					// getCellBounds returns null when there is no UI delegate; the press is then
					// handled normally.
					Rectangle b = getCellBounds(rowCount - 1, rowCount - 1);
					if (b != null && e.getY() > b.y + b.height)
					{
						clearSelection();
						// The press is consumed here, so neither super nor any registered mouse
						// listener sees it.
						return;
					}
				}
				break;
			}
		}
		super.processMouseEvent(e);
	}

	public synchronized void addMouseListener(MouseListener ml)
	{
		if (inSetUI && GUIDebug.MOUSE_PATCH.show())
		{
			Debug.message(this, "addMouseListener", ml.toString());
		}
		String mlClass = ml.getClass().getName();
		// Only the UI delegate's own listener is wrapped, recognized by class name while setUI
		// runs, and only once. Any other listener is added directly.
		if (inSetUI && useProxy && proxyMouseListener == null
			&& (mlClass.equals(METAL_MOUSE_LISTENER)
				|| mlClass.equals(AQUA_13_MOUSE_LISTENER)
				|| mlClass.equals(AQUA_14_MOUSE_LISTENER)))
		{
			proxyMouseListener = new MacMouseListenerSelectProxy(ml);
			super.addMouseListener(proxyMouseListener);
			if (GUIDebug.MOUSE_PATCH.show())
			{
				Debug.message(this, "addMouseListener", "Tail-patched " + ml);
			}
		}
		else
		{
			super.addMouseListener(ml);
		}
	}

	public synchronized void removeMouseListener(MouseListener ml)
	{
		// Uninstalling the UI removes the original listener, which was never registered itself, so
		// the proxy holding it is removed instead. Clearing the field lets the next setUI wrap the
		// new delegate's listener.
		if (proxyMouseListener != null && ml == proxyMouseListener.getPeer())
		{
			MacMouseListenerSelectProxy tmp = proxyMouseListener;
			proxyMouseListener = null;
			super.removeMouseListener(tmp);
			tmp.forgetPeer();
		}
		else
		{
			super.removeMouseListener(ml);
		}
	}

}
