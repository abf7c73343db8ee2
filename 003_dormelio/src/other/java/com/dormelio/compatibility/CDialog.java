package com.dormelio.compatibility;

import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowListener;

import javax.swing.JDialog;

/**
 * An equivalent of JDialog that uses some facilities provided by modern JREs.
 * One must use this in place of JDialog to guarantee correct behavior.
 */
public class CDialog extends JDialog
{
	private static final String WINDOW_MODIFIED_PROP = "windowModified";

	private WindowListener wListener = new WindowAdapter()
	{
	};

	/**
	 * This runnable will be executed each time that ModalDialog receives a
	 * ContainerEvent indicating that a dialog was added to a window two layers
	 * from the top of the hierarchy.
	 */
	Runnable revealScheduler = new Runnable()
	{
		public void run()
		{
			// 0 means no lock is held, so once the lock has been released by either path, later
			// reveal events schedule nothing.
			if (revealLockID != 0)
			{
				revealTimer.scheduleIn(500);
			}
		}
	};

	/**
	 * A timer for detecting when hidden dialogs have been revealed.
	 */
	private LightweightTimer revealTimer = new LightweightTimer(
		(byte) 2,
		new Runnable()
		{
			public void run()
			{
				// Copy the ID and clear the field before releasing. Both this timer and the
				// finally block in show() release the same lock, and whichever runs second sees 0
				// and does nothing, so the lock is released once.
				int tmp = revealLockID;
				if (tmp != 0)
				{
					revealLockID = 0;
					ModalDialog.releaseRevealLock(tmp);
				}
			}
		});

	/**
	 * True once the dialog has been shown for the first time.
	 */
	private boolean hasBeenShown = false;

	/**
	 * The ID of the ModalDialog reveal lock currently held, or 0 if none.
	 */
	int revealLockID = 0;

	/**
	 * Create a dialog with no owner.
	 */
	public CDialog()
	{
		addWindowListener(wListener);
	}

	/**
	 * Create a non-modal dialog with the given owner.
	 *
	 * @param owner the dialog's owner
	 */
	public CDialog(Frame owner)
	{
		super(owner);
		addWindowListener(wListener);
	}

	/**
	 * Create a dialog with the given owner and modal flag.  Owner may be null.
	 *
	 * @param owner the dialog's owner
	 * @param modal if true the dialog should be modal
	 */
	public CDialog(
		Frame owner,
		boolean modal)
	{
		super(owner, modal);
		addWindowListener(wListener);
	}

	/**
	 * Create a non-modal dialog with the given title and owner.
	 *
	 * @param owner the dialog's owner (may be null)
	 * @param title the dialog's title (may be null)
	 */
	public CDialog(
		Frame owner,
		String title)
	{
		super(owner, title);
		addWindowListener(wListener);
	}

	/**
	 * Create a dialog with the given title, owner and modality.
	 *
	 * @param owner the dialog's owner (may be null)
	 * @param title the dialog's title (may be null)
	 * @param modal if true the dialog will be modal
	 */
	public CDialog(
		Frame owner,
		String title,
		boolean modal)
	{
		super(owner, title, modal);
		addWindowListener(wListener);
	}

	/**
	 * Create a non-modal dialog with the given owner.
	 *
	 * @param owner the dialog's owner
	 */
	public CDialog(Dialog owner)
	{
		super(owner);
		addWindowListener(wListener);
	}

	/**
	 * Create a dialog with the given owner and modal flag.  Owner may be null.
	 *
	 * @param owner the dialog's owner
	 * @param modal if true the dialog should be modal
	 */
	public CDialog(
		Dialog owner,
		boolean modal)
	{
		super(owner, modal);
		addWindowListener(wListener);
	}

	/**
	 * Create a non-modal dialog with the given title and owner.
	 *
	 * @param owner the dialog's owner (may be null)
	 * @param title the dialog's title (may be null)
	 */
	public CDialog(
		Dialog owner,
		String title)
	{
		super(owner, title);
		addWindowListener(wListener);
	}

	/**
	 * Create a dialog with the given title, owner and modality.
	 *
	 * @param owner the dialog's owner (may be null)
	 * @param title the dialog's title (may be null)
	 * @param modal if true the dialog will be modal
	 */
	public CDialog(
		Dialog owner,
		String title,
		boolean modal)
	{
		super(owner, title, modal);
		addWindowListener(wListener);
	}

	/**
	 * Position this dialog relative to the given Component using
	 * ModalDialog's positioning rules.
	 *
	 * @param parent the parent component
	 */
	public void setLocationRelativeTo(Component parent)
	{
		ModalDialog.positionWindow(this, parent);
	}

	/**
	 * Returns this dialog's parent Frame if one exists.
	 *
	 * @return the parent or <code>null</code> if no parent exists
	 */
	protected Frame getParentFrame()
	{
		// For a window, getParent() yields its owner, so this climbs the owner chain. A dialog
		// owned by another Dialog reports the Frame that owns that Dialog, or null if the chain
		// has no Frame.
		Container parent = getParent();
		while (parent != null)
		{
			if (parent instanceof Frame)
				return (Frame)parent;
			parent = parent.getParent();
		}
		return null;
	}

	public boolean isShowing()
	{
		Frame frame = getParentFrame();
		// While the owning frame is iconified this reports false, even though the dialog itself
		// may still be visible.
		if ((frame != null) && (Compatibility.getFrameState(frame) == Frame.ICONIFIED))
			return false;

		return super.isShowing();
	}

	/**
	 * Names the content pane on first display and deiconifies an iconified
	 * parent frame before showing.  If a modal dialog is made visible, we
	 * attempt to obtain a ModalDialog reveal lock.
	 */
	public void show()
	{
		// Naming uses the title at first show only; a later setTitle() does not rename the content
		// pane.
		if (! hasBeenShown)
		{
			hasBeenShown = true;

			// force the content pane to be named
			getContentPane().setName("CDialog:" + getTitle());
			GuiUtils.setupHierarchyAttributes(
				getContentPane(), "CDialog:" + getTitle());
		}

		// if we are displaying the dialog and the parent window is
		// iconified, then deiconify it.
		Frame frame = getParentFrame();
		// swingInvokeAndWait does not return until the frame state has been set on the Swing
		// thread, so the frame is restored before the dialog is shown.
		if ((frame != null) && (Compatibility.getFrameState(frame) == Frame.ICONIFIED))
		{
			// ensure that the parent window is deiconified on the swing thread
			Debug.swingInvokeAndWait(new Runnable()
			{
				public void run()
				{
					Compatibility.setFrameState(frame, Frame.NORMAL);
				}
			});
		}

		// Non-modal dialogs return from super.show() at once, so they never take a reveal lock.
		if (! isModal())
		{
			super.show();
			return;
		}

		// Take the reveal lock before super.show(). For a modal dialog, super.show() blocks until
		// the dialog is hidden, so the lock is held for as long as the dialog is up, unless
		// revealTimer releases it sooner.
		revealLockID = ModalDialog.acquireRevealLock();

		try
		{
			super.show();
		}
		finally
		{
			// Same once-only release as revealTimer. The finally block runs even if super.show()
			// throws, so a failed show never leaves the lock held.
			int tmp = revealLockID;
			if (tmp != 0)
			{
				revealLockID = 0;
				ModalDialog.releaseRevealLock(tmp);
			}
		}
	}

	/**
	 * Sets the operation that will happen by default when the user
	 * initiates a "close" on this dialog.  The possible choices are:
	 *
	 *     HIDE_ON_CLOSE
	 *     DISPOSE_ON_CLOSE
	 *     DO_NOTHING_ON_CLOSE
	 *
	 * @param operation the operation which should be performed when the
	 *              user closes this dialog
	 * @throws IllegalArgumentException if the operation is not one of the above
	 */
	public void setDefaultCloseOperation(int operation)
	{
		// Any other value, including EXIT_ON_CLOSE, is rejected before reaching JDialog.
		switch (operation)
		{
			case HIDE_ON_CLOSE:
			case DISPOSE_ON_CLOSE:
			case DO_NOTHING_ON_CLOSE:
				super.setDefaultCloseOperation(operation);
				break;

			default:
				throw new IllegalArgumentException(
					"defaultCloseOperation must be one of: " +
					"DO_NOTHING_ON_CLOSE, HIDE_ON_CLOSE or DISPOSE_ON_CLOSE");
		}
	}

	/**
	 * Indicates if the <code>isUndecorated</code> method is implemented by
	 * <code>JDialog</code> on the current JRE.
	 */
	private static final boolean HAS_UNDECORATED = Platform.checkJavaVersion("1.4+");

	/**
	 * Indicates if the <code>isUndecorated</code> method is implemented by
	 * <code>JDialog</code> on the current JRE.
	 */
	public static boolean isUndecoratedImplemented()
	{
		return HAS_UNDECORATED;
	}

	/**
	 * Returns whether this dialog is undecorated. This method is not supported
	 * on some platforms and will always return false on those platforms. To
	 * determine if this method is supported, call the
	 * <code>isUndecoratedImplemented</code> method.
	 *
	 * @return true if the dialog does not have a title bar; false if it
	 * otherwise.
	 */
	public boolean isUndecorated()
	{
		// On a JRE without the method, and on any Throwable from super, this reports false rather
		// than failing.
		if (! HAS_UNDECORATED) return false;
		try
		{
			return super.isUndecorated();
		}
		catch (Throwable ignored) { }
		return false;
	}

	/**
	 * Set whether this dialog is undecorated. This method is not supported on
	 * some platform, and is effectively a no-op. To determine if this method is
	 * supported, call the <code>isUndecoratedImplemented</code> method.
	 *
	 * @param undecorated true to make the dialog undecorated; false if it
	 * otherwise.
	 */
	public void setUndecorated(boolean undecorated)
	{
		// Silently does nothing when unsupported or when super throws.
		if (! HAS_UNDECORATED) return;
		try
		{
			super.setUndecorated(undecorated);
		}
		catch (Throwable ignored) { }
	}

	/**
	 * Indicates if the Mac getLocationOnScreen bug needs a workaround.
	 */
	private static final boolean MAC_GET_LOC_BUG =
		Platform.getOS() == 202
		// bug intro'd in build 01-40
		&& Platform.checkJREVersion("1.4.1_01-40+")
		// bug fixed in build 141.4
		&& !Platform.checkJREVersion("1.4.2_05-141.4+");

	/**
	 * Only written while MAC_GET_LOC_BUG holds. It is null until the first setLocation, setBounds
	 * or successful getLocationOnScreen, and is then reused in place.
	 */
	private Point lastKnownLoc = null;

	/**
	 * Returns the dialog's bounds in screen coordinates.
	 *
	 * @return the dialog's location and size
	 */
	public Rectangle getBounds()
	{
		Rectangle bounds = super.getBounds();
		if (MAC_GET_LOC_BUG)
		{
			try
			{
				// This calls the overridden getLocationOnScreen(), so a successful call also
				// refreshes lastKnownLoc.
				Point screenLoc = getLocationOnScreen();
				bounds.setLocation(screenLoc);
			}
			catch (Throwable t)
			{
				// getLocationOnScreen() throws when the dialog is not on screen. Fall back to the
				// cached location, or keep super's location if nothing has been cached yet.
				if (lastKnownLoc != null) bounds.setLocation(lastKnownLoc);
			}
		}
		return bounds;
	}

	/**
	 * Returns the dialog's location in screen coordinates.
	 *
	 * @return the dialog's location
	 */
	public Point getLocation()
	{
		if (MAC_GET_LOC_BUG)
		{
			try
			{
				// This calls super directly, so unlike getBounds() it does not refresh
				// lastKnownLoc.
				return super.getLocationOnScreen();
			}
			catch (Throwable t)
			{
				// Return a copy so callers cannot change the cached point.
				if (lastKnownLoc != null) return new Point(lastKnownLoc);
			}
		}
		return super.getLocation();
	}

	/**
	 * Set the dialog's location in screen coordinates.
	 *
	 * @param x the new x value for the dialog's position.
	 * @param y the new y value for the dialog's position.
	 */
	public void setLocation(int x, int y)
	{
		super.setLocation(x, y);
		if (MAC_GET_LOC_BUG)
		{
			if (lastKnownLoc == null)
			{
				lastKnownLoc = new Point(x, y);
			}
			else
			{
				lastKnownLoc.setLocation(x, y);
			}
		}
	}

	/**
	 * Set the dialog's bounds in screen coordinates.
	 *
	 * @param x the new x value for the dialog's position.
	 * @param y the new y value for the dialog's position.
	 * @param w the new width for the dialog's size.
	 * @param h the new height for the dialog's size.
	 */
	public void setBounds(int x, int y, int w, int h)
	{
		super.setBounds(x, y, w, h);
		if (MAC_GET_LOC_BUG)
		{
			if (lastKnownLoc == null)
			{
				lastKnownLoc = new Point(x, y);
			}
			else
			{
				lastKnownLoc.setLocation(x, y);
			}
		}
	}

	/**
	 * Returns the location of this dialog on the screen
	 * in its screen coordinates.
	 */
	public Point getLocationOnScreen()
	{
		Point p = super.getLocationOnScreen();
		if (MAC_GET_LOC_BUG)
		{
			if (lastKnownLoc == null)
			{
				lastKnownLoc = new Point(p);
			}
			else
			{
				lastKnownLoc.setLocation(p);
			}
		}
		return p;
	}

	/**
	 * Marks whether pending changes to this file should be saved if the window
	 * is closed.
	 *
	 * @param modified <code>true</code> if there are pending changes,
	 * <code>false</code> otherwise.
	 */
	public void setModified(boolean modified)
	{
		getRootPane().putClientProperty(
			WINDOW_MODIFIED_PROP, modified ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * Returns whether there are unsaved changes associated with this file,
	 * as recorded in the client property on the JRootPane.
	 *
	 * @return <code>true</code> if there are unsaved changes,
	 * <code>false</code> otherwise.
	 */
	public boolean isModified()
	{
		Object val = getRootPane().getClientProperty(WINDOW_MODIFIED_PROP);
		// An unset or non-Boolean property counts as not modified.
		return (val instanceof Boolean) ? ((Boolean)val).booleanValue() : false;
	}
}
