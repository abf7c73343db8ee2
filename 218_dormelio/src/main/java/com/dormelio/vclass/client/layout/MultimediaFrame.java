package com.dormelio.vclass.client.layout;

import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.swing.CDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * A dialog that follows its parent frame, keeping its offset from the parent
 * as the parent moves and recording a new offset when it is moved itself.
 * 
 */

class MultimediaFrame extends CDialog
{
	/** Whether or not this frame positions itself automatically based upon the location of its parent. */
	private boolean autoPosition = true;

	/** The distance between the X value of the parent frame and the X value of this frame. */
	private int     dx           = 0;

	/** The distance between the Y value of the parent frame and the Y value of this frame. */
	private int     dy           = 0;

	/** The most recently seen position of this frame. */
	private Point   prevPos      = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);

	/** The parent frame. */
	private Frame   parent       = null;

	/**
	 * Set while updatePosition moves this frame, so setBounds and updateOffsets do not take that
	 * move as a new offset.
	 */
	private boolean recursive    = false;

	/**
	 * Locations this frame moved itself to, newest first. updateOffsets uses them to tell its own
	 * moves from moves made by the user.
	 */
	private LinkedList positions = new LinkedList();

	/**
	 * Rerun updatePosition, and offTimer reruns updateOffsets, 250 ms after a move, so the final
	 * resting position is used.
	 */
	private LightweightTimer posTimer = null;

	private LightweightTimer offTimer = null;

	/** Listens to the parent's moves; removed from the parent at dispose. */
	private ComponentListener moveListener = null;

	/**
	 * Whether client decorations are in use.
	 */
	private boolean clientDecorations = false;

	/** The Look and Feel reported decoration style. */
	private int plafDecorationStyle = -1;

	/** The selected decoration style. */
	private int selfDecorationStyle = -1;

	/**
	 * Create the MultimediaFrame. This frame is not initially visible.
	 * @param owner The frame that owns this frame.
	 * @param title The title of this frame.
	 */
	public MultimediaFrame(Frame owner, String title)
	{
		super(owner, title, false);

		parent = owner;
		getRootPane().putClientProperty("Window.style", "small");

		posTimer = new LightweightTimer((byte) 2, new Runnable()
		{
			public void run()
			{
				updatePosition();
			}
		});

		offTimer = new LightweightTimer((byte) 2, new Runnable()
		{
			public void run()
			{
				updateOffsets();
			}
		});

		ComponentListener l = moveListener = new ComponentAdapter()
		{
			public void componentMoved(ComponentEvent e)
			{
				if (parent == null)
					return;

				if (!isShowing())
					return;

				Component c = e.getComponent();

				// Update now, and again after a delay once the move settles.
				if (c == parent)
				{
					updatePosition();
					// Follows the parent at once, and again after the delay in case the parent was
					// still moving.
					posTimer.scheduleIn(250);
				}
				else if (c == MultimediaFrame.this)
				{
					updateOffsets();
					offTimer.scheduleIn(250);
				}
			}

			public void componentShown(ComponentEvent e)
			{
				Component c = e.getComponent();

				// Immediately do updates.
				if (c == parent)
				{
					// Showing the parent records the current offset; showing this frame moves it
					// to that offset.
					updateOffsets();
				}
				else if (c == MultimediaFrame.this)
				{
					updatePosition();
				}
			}

			public void componentHidden(ComponentEvent e)
			{
				Component c = e.getComponent();

				// Immediately stop the timers and clear the list.
				if (c == parent)
				{
					offTimer.cancel();
				}
				else if (c == MultimediaFrame.this)
				{
					posTimer.cancel();
					// Pending self-moves are forgotten while hidden, so they cannot match a later
					// user move.
					positions.clear();
				}
			}
		};

		if (owner != null)
			owner.addComponentListener(l);

		addComponentListener(l);
		addWindowListener(new WindowAdapter()
		{
			public void windowOpened(WindowEvent e)
			{
				// Removes itself so the key bindings are copied only once, on first open.
				removeWindowListener(this);

				// Copy the top-level menu key bindings to the content pane of
				// the multimedia frame. This is done so that if the user uses
				// keyboard shortcuts for menu items, they will work even when
				// the multimedia frame is focused.
				Window w = getOwner();

				if (w instanceof JFrame)
				{
					JFrame f = (JFrame) w;
					JMenuBar mb = f.getJMenuBar();

					if (mb != null)
					{
						// The content pane must be a JPanel, otherwise the cast throws.
						JPanel c = (JPanel) getContentPane();
						InputMap imap = c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
						ActionMap amap = c.getActionMap();

						for (int i = 0; i < mb.getMenuCount(); i++)
						{
							JMenu m = mb.getMenu(i);
							copyKeyBindings(m, imap, amap);
						}
					}
				}
			}
		});
	}

	/**
	 * Enable or disable the auto-positioning of this frame based upon the location of its parent.
	 * @param enable <code>true</code> to enable auto-positioning, <code>false</code> to disable it.
	 */
	public void enableAutoPositioning(boolean enable)
	{
		autoPosition = enable;
	}

	/**
	 * Stops listening to the parent frame, so a disposed dialog is no longer held by it.
	 */
	public void dispose()
	{
		if (parent != null)
			parent.removeComponentListener(moveListener);
		super.dispose();
	}

	/** {@inheritDoc} */
	public void hide()
	{
		// Cancels the timers so no pending update runs against a hidden frame.
		posTimer.cancel();
		offTimer.cancel();

		super.hide();
	}

	/** {@inheritDoc} */
	public void setBounds(int x, int y, int w, int h)
	{
		super.setBounds(x, y, w, h);

		if (recursive)
			return;

		if (parent == null)
			return;

		// While showing, the offsets are updated by the component listener.
		if (isShowing())
			return;

		Point pOrigin = null;

		if (parent.isShowing())
			pOrigin = parent.getLocationOnScreen();
		else
			pOrigin = parent.getLocation();

		updateOffsets(pOrigin, new Point(x, y));
	}

	/**
	 * On any failure, falls back to native decorations.
	 */
	private void useClientDecorations()
	{
        try
        {
            LookAndFeel laf = UIManager.getLookAndFeel();
            boolean decorAvail = laf.getSupportsWindowDecorations();

            // If the look and feel does not support window decorations,
            // we are done.
            if (!decorAvail)
            {
               return;
            }

            plafDecorationStyle = JRootPane.FRAME;
            selfDecorationStyle = JRootPane.NONE;
            setUndecorated(true);
            setDecorationStyle(plafDecorationStyle);
            clientDecorations = true;
        }
        catch (Throwable t)
        {
            try
            {
                setUndecorated(false);
            }
            catch (Throwable t2)
            {
            }
        }
	}

	/**
	 * Returns false if there is no root pane or setting the style throws.
	 */
	private boolean setDecorationStyle(int style)
	{
		if (getRootPane() == null)
			return false;

		try
		{
			getRootPane().setWindowDecorationStyle(style);
			return true;
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	private void updateOffsets()
	{
		if (recursive)
			return;

		if (parent == null)
			return;

		if (!isShowing())
			return;

		if (!parent.isShowing())
			return;

		updateOffsets(parent.getLocation(), getLocation());
	}

	/**
	 * prevPos starts at Integer.MAX_VALUE, so the first real location never equals it.
	 */
	private void updateOffsets(Point pOrigin, Point mOrigin)
	{
		Debug.lockEnter(this, "updateOffsets", "MMFrame", this);
		synchronized (this)
		{
			// Our position hasn't changed; quit.
			if (mOrigin.equals(prevPos))
				return;

			prevPos.setLocation(mOrigin);

			// Find a position in the list that matches us. If found, this is a
			// move we made ourselves: drop it and every older entry, and keep
			// the offsets. Otherwise, store the new relative offset.
			int pos = positions.lastIndexOf(mOrigin);

			if (pos >= 0)
			{
				ListIterator it = positions.listIterator(pos);

				while (it.hasNext())
				{
					it.next();
					it.remove();
				}
				return;
			}

			// Update the relative position of this window.
			dx = mOrigin.x - pOrigin.x;
			dy = mOrigin.y - pOrigin.y;
		}
		Debug.lockLeave(this, "updateOffsets", "MMFrame", this);
	}

	private void updatePosition()
	{
		if (!autoPosition)
			return;

		if (recursive)
			return;

		if (parent == null)
			return;

		if (!isShowing())
			return;

		if (!parent.isShowing())
			return;

		Debug.lockEnter(this, "updatePosition", "MMFrame", this);
		synchronized (this)
		{
			// Location of parent and our size.
			Point p = parent.getLocationOnScreen();
			Dimension siz = getSize();

			// Find our destination.
			p.translate(dx, dy);

			// Force us to be on the desktop.
			Rectangle dt = GuiUtils.getDesktopBounds();

			// Keeps at least 24 px of the frame inside the desktop on each side. Example: desktop
			// x 0, width 1280, p.x 1300 becomes 1256.
			if (p.x + 24 > dt.x + dt.width)
				p.x = dt.x + dt.width - 24;

			if (p.x + siz.width - 24 < dt.x)
				p.x = dt.x - siz.width + 24;

			if (p.y + 24 > dt.y + dt.height)
				p.y = dt.y + dt.height - 24;

			if (p.y + siz.height - 24 < dt.y)
				p.y = dt.y - siz.height + 24;

			// Only move if our position differs from the desired position.
			if (!p.equals(getLocationOnScreen()))
			{
				// Store our desired position in the list.
				positions.add(0, p);

				// Move us.
				try
				{
					// Cleared in finally, so an exception from setLocation cannot leave the
					// listeners disabled.
					recursive = true;
					super.setLocation(p);
				}
				finally
				{
					recursive = false;
				}
			}
		}
		Debug.lockLeave(this, "updatePosition", "MMFrame", this);
	}

	private void copyKeyBindings(JMenu menu, InputMap inputMap, ActionMap actionMap)
	{
		for (int i = 0; i < menu.getItemCount(); i++)
		{
			final JMenuItem mi = menu.getItem(i);

			if (mi instanceof JMenu)
			{
				// Submenus are handled recursively; null items, such as separators, are skipped.
				copyKeyBindings((JMenu) mi, inputMap, actionMap);
			}
			else if (mi != null)
			{
				final KeyStroke ks = mi.getAccelerator();

				if (ks == null)
					continue;

				String name = ks.toString();

				// The key is rebuilt from code and modifiers only. Its action sends a KEY_PRESSED
				// event to the owner window, where the menu accelerator handles it.
				inputMap.put(KeyStroke.getKeyStroke(ks.getKeyCode(), ks.getModifiers()), name);
				actionMap.put(name, new AbstractAction(name)
				{
					public void actionPerformed(ActionEvent e)
					{
						// Re-dispatch the key sequence we intercepted.
						Window w = getOwner();
						w.dispatchEvent(new KeyEvent(w, KeyEvent.KEY_PRESSED, e.getWhen(), ks.getModifiers(), ks.getKeyCode(), KeyEvent.CHAR_UNDEFINED));
					}
				});
			}
		}
	}
}
