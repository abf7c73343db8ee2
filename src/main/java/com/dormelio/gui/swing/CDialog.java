package com.dormelio.gui.swing;

import com.dormelio.gui.ModalDialog;
import com.dormelio.util.SwingRunnerSupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerListener;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * This class extends the normal {@link JDialog} with functionality we often
 * need. Positioning is delegated to {@link ModalDialog#positionWindow}, a
 * minimized parent frame is restored before the dialog is shown, and dialogs
 * owned by the {@linkplain #setParentRemapping(Window,Window) remap from}
 * window are shown through a clone owned by the remap to window.
 */

public class CDialog extends JDialog
{
	/**
	 * Same key string as CFrame uses, so both window types keep the modified flag under one root
	 * pane client property.
	 */
	private static final String WINDOW_MODIFIED_PROP = "windowModified";

	/**
	 * Static, so one remapping applies to every CDialog; a dialog is remapped only while both
	 * fields are non-null and its owner is remapFrom.
	 */
	private static Window remapFrom = null;
	private static Window remapTo = null;

	/**
	 * Arranges for dialogs whose {@linkplain Window#getOwner() owner} is a
	 * specific window to be shown through a clone owned by some other window.
	 * The remapFrom window is the one whose dialogs will be reparented when
	 * they are shown; the remapTo window is the one that owns the clones.
	 *
	 * @param remapFrom the window whose children are to be reparented
	 * @param remapTo the window to which children are to be reparented
	 */

	public static synchronized void setParentRemapping(Window remapFrom, Window remapTo)
	{
		synchronized (ModalDialog.class)
		{
			CDialog.remapFrom = remapFrom;
			CDialog.remapTo = remapTo;
		}
	}

	/**
	 * Returns the owner to use for a new dialog.
	 *
	 * @param owner the requested owner
	 *
	 * @return <code>owner</code>, unchanged
	 */

	private static Frame remapOwner(Frame owner)
	{
		return owner;
	}

	/**
	 * Returns the owner to use for a new dialog.
	 *
	 * @param owner the requested owner
	 *
	 * @return <code>owner</code>, unchanged
	 */

	private static Dialog remapOwner(Dialog owner)
	{
		return owner;
	}

	private boolean hasBeenShown = false;
	/**
	 * Non-null only while a clone shown by show() is outstanding; hide() and isVisible() go to the
	 * clone while it is set, and the clone's componentHidden handler clears it.
	 */
	private CDialog remappedClone = null;

	// A dummy component so we can avoid setting a null content pane
	// on our reparented dialogs

	private class DummyPanel extends JPanel
	{
		public DummyPanel()
		{
		}
	}

	// Constructors

	public CDialog()
	{
		super();
	}

	/**
	 * Every owner-taking constructor passes the owner through remapOwner, so owner selection is
	 * changed in one place.
	 */
	public CDialog(Frame owner)
	{
		super(remapOwner(owner));
	}

	public CDialog(Frame owner,
		boolean modal)
	{
		super(remapOwner(owner), modal);
	}

	public CDialog(Frame owner,
		String title)
	{
		super(remapOwner(owner), title);
	}

	public CDialog(Frame owner,
		String title,
		boolean modal)
	{
		super(remapOwner(owner), title, modal);
	}

	public CDialog(Dialog owner)
	{
		super(remapOwner(owner));
	}

	public CDialog(Dialog owner,
		boolean modal)
	{
		super(remapOwner(owner), modal);
	}

	public CDialog(Dialog owner,
		String title)
	{
		super(remapOwner(owner), title);
	}

	public CDialog(Dialog owner,
		String title,
		boolean modal)
	{
		super(remapOwner(owner), title, modal);
	}

	/**
	 * Creates a reparented clone. A duplicate {@link CDialog} is created
	 * which is owned by the supplied parent, and the content pane, default
	 * button and listeners are moved to it. The listeners are removed from
	 * this dialog.
	 *
	 * @param parent the new parent
	 *
	 * @return the reparented {@link Dialog}
	 */

	public CDialog createReparentedClone(Container parent)
	{
		return createReparentedClone(parent, true);
	}

	/**
	 * Creates a reparented clone. A duplicate {@link CDialog} is created
	 * which is owned by the supplied parent, and the content pane and default
	 * button are moved to it, leaving a {@link DummyPanel} behind. The
	 * listeners of this dialog are added to the clone. If
	 * <code>stripOriginal</code> is <code>true</code>, the listeners are also
	 * removed from this dialog and its title is replaced by its class name
	 * and hash code.
	 *
	 * @param parent the new parent
	 * @param stripOriginal if <code>true</code> strip listeners and title
	 * from this dialog
	 *
	 * @return the reparented {@link Dialog}
	 */

	private CDialog createReparentedClone(Container parent,
		boolean stripOriginal)
	{
		CDialog clone = null;
		// No owner constructor takes a modal flag, so an ownerless clone gets its modality set
		// separately.
		if (parent == null)
		{
			clone = new CDialog();
			clone.setModal(isModal());
		}
		else if (parent instanceof Frame)
		{
			clone = new CDialog((Frame)parent, isModal());
		}
		else if (parent instanceof Dialog)
		{
			clone = new CDialog((Dialog)parent, isModal());
		}
		else
		{
			// Any other container is rejected before this dialog has been changed in any way.
			throw new IllegalArgumentException(
				"Parent of clone must be Frame or Dialog, not " +
				parent.getClass().getName());
		}

		// Grab the focus owner

		Component focalPoint = getFocusOwner();

		// Grab the listeners

		WindowListener [] winListeners = getWindowListeners();
		WindowFocusListener [] winFocusListeners =
			getWindowFocusListeners();
		WindowStateListener [] winStateListeners =
			getWindowStateListeners();
		ContainerListener [] contListeners =
			getContainerListeners();
		ComponentListener [] compListeners =
			getComponentListeners();

		// show() passes false, so there the original keeps its listeners and they hear events from
		// both windows.
		if (stripOriginal)
		{
			for (int ix = 0; ix < winListeners.length; ix++)
			{
				removeWindowListener(winListeners[ix]);
			}
			for (int ix = 0; ix < winFocusListeners.length; ix++)
			{
				removeWindowFocusListener(winFocusListeners[ix]);
			}
			for (int ix = 0; ix < winStateListeners.length; ix++)
			{
				removeWindowStateListener(winStateListeners[ix]);
			}
			for (int ix = 0; ix < contListeners.length; ix++)
			{
				removeContainerListener(contListeners[ix]);
			}
			for (int ix = 0; ix < compListeners.length; ix++)
			{
				removeComponentListener(compListeners[ix]);
			}
		}

		// Copy the dialog's properties

		clone.setDefaultCloseOperation(getDefaultCloseOperation());
		clone.setResizable(isResizable());
		clone.setTitle(getTitle());
		clone.setUndecorated(isUndecorated());
		clone.setFocusableWindowState(getFocusableWindowState());
		clone.setBackground(getBackground());
		clone.setBounds(getBounds());
		clone.setEnabled(isEnabled());
		clone.setFocusable(isFocusable());
		clone.setForeground(getForeground());
		clone.setName(getName());

		// Mark the stripped original so it can be told apart from the clone

		if (stripOriginal)
		{
			// For a plain CDialog the title becomes "com.dormelio.gui.swing.CDialog # " followed
			// by the decimal hash code.
			setTitle(getClass().getName() + " # " + hashCode());
		}

		// Take the content pane and default button from this dialog,
		// leaving a dummy panel behind

		JButton dftBtn =
			getRootPane().getDefaultButton();
		// Cleared here first so the button is the default of only one root pane at a time.
		getRootPane().setDefaultButton(null);
		Container content = getContentPane();
		// JDialog does not accept a null content pane; the DummyPanel also marks this dialog as
		// having lent its content out, which the hide handler in show() checks.
		setContentPane(new DummyPanel());

		// Hand them to the clone

		clone.setContentPane(content);
		if (dftBtn != null)
		{
			clone.getRootPane().setDefaultButton(dftBtn);
		}

		clone.setRootPaneCheckingEnabled(isRootPaneCheckingEnabled());

		// Add the listeners to the clone, once each

		for (int ix = 0; ix < winListeners.length; ix++)
		{
			clone.removeWindowListener(winListeners[ix]);
			clone.addWindowListener(winListeners[ix]);
		}
		for (int ix = 0; ix < winFocusListeners.length; ix++)
		{
			clone.removeWindowFocusListener(winFocusListeners[ix]);
			clone.addWindowFocusListener(winFocusListeners[ix]);
		}
		for (int ix = 0; ix < winStateListeners.length; ix++)
		{
			clone.removeWindowStateListener(winStateListeners[ix]);
			clone.addWindowStateListener(winStateListeners[ix]);
		}
		for (int ix = 0; ix < contListeners.length; ix++)
		{
			clone.removeContainerListener(contListeners[ix]);
			clone.addContainerListener(contListeners[ix]);
		}
		for (int ix = 0; ix < compListeners.length; ix++)
		{
			clone.removeComponentListener(compListeners[ix]);
			clone.addComponentListener(compListeners[ix]);
		}

		// Make the clone visible

		if (isVisible())
		{
			clone.setVisible(true);
		}

		// Give it focus

		if (clone.isVisible() && focalPoint != null)
		{
			// The focus owner now sits inside the clone's content pane, so this request puts focus
			// in the clone.
			focalPoint.requestFocusInWindow();
		}

		return clone;
	}

	/**
	 * Overrides the default implementation to position the dialog with
	 * {@link ModalDialog#positionWindow}.
	 * @param parent the parent window
	 */

	@Override
	public void setLocationRelativeTo(Component parent)
	{
		// All placement goes through ModalDialog.positionWindow instead of JDialog's centering.
		ModalDialog.positionWindow(this, parent);
	}

	/**
	 * Get the parent frame for this dialog, i.e. the nearest {@link Frame}
	 * in the chain of parents.
	 *
	 * @return the parent frame (or <code>null</code> if one can not be found)
	 */

	protected Frame getParentFrame()
	{
		// For a window getParent() returns its owner, so this walks the owner chain past Dialog
		// owners; an ownerless dialog gets null.
		Container parent = getParent();
		while (parent != null)
		{
			if (parent instanceof Frame)
			{
				return (Frame)parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * Tests whether this dialog is showing. If the dialog's parent frame is
	 * minimized, the dialog is not considered showing; otherwise the base
	 * class result is returned.
	 *
	 * @return <code>true</code> if the dialog is showing
	 */

	@Override
	public boolean isShowing()
	{
		Frame frame = getParentFrame();
		// ICONIFIED is tested as a bit because the extended state can combine it with maximized
		// bits.
		if (frame != null && (frame.getExtendedState() & Frame.ICONIFIED) != 0)
		{
			return false;
		}
		return super.isShowing();
	}

	/**
	 * Show the dialog. If the dialog is already visible, it is brought to
	 * the {@linkplain #toFront front}. If its parent frame is minimized, the
	 * frame is restored first. If the dialog's owner is the remap from
	 * window and a remap to window is configured, a clone owned by the remap
	 * to window is shown instead; when the clone is hidden, the content is
	 * moved back to this dialog.
	 */

	@Override
	public void show()
	{
		if (!hasBeenShown)
		{
			hasBeenShown = true;
		}

		// Already visible: just raise it

		if (isVisible())
		{
			toFront();
			return;
		}

		// Restore a minimized parent frame before showing the dialog

		Frame frame = getParentFrame();
		if (frame != null && (frame.getExtendedState() & Frame.ICONIFIED) != 0)
		{
			try
			{
				// Done synchronously so the frame is restored before the dialog is shown. Only the
				// ICONIFIED bit is cleared, so MAXIMIZED_BOTH | ICONIFIED (6 | 1 = 7) becomes 6
				// and the frame comes back maximized.
				SwingRunnerSupport.invokeAndWait(new Runnable()
				{
					public void run()
					{
						frame.setExtendedState(
							frame.getExtendedState() & ~Frame.ICONIFIED);
					}
				});
			}
			catch (InterruptedException ix)
			{
			}
		}

		// Show normally unless the owner is the remap from window

		Window realOwner = getOwner();
		// Normal path: no owner, an owner other than remapFrom, or no remapTo configured.
		if (realOwner == null || realOwner != remapFrom || remapTo == null)
		{
			super.show();
		}

		// Otherwise show a clone owned by the remap to window

		else
		{
			if (remappedClone != null)
			{
				// At most one remapped clone per dialog at a time.
				throw new RuntimeException("Already have a remapped clone!");
			}

			// false keeps this dialog's listeners and title, since this dialog gets its content
			// back when the clone is hidden.
			remappedClone = createReparentedClone(remapTo, false);
			// Added after createReparentedClone copied the listeners, so this handler is
			// registered on the clone only.
			remappedClone.addComponentListener(new ComponentAdapter()
			{
				@Override
				public void componentHidden(ComponentEvent ev)
				{
					final CDialog clone = (CDialog)ev.getComponent();
					SwingRunnerSupport.invokeLater(new Runnable()
					{
						// t0 belongs to this one runnable; it is set on the first run and kept
						// when the runnable re-posts itself.
						long t0 = 0;

						public void run()
						{
							if (t0 == 0)
							{
								t0 = System.currentTimeMillis();
							}
							// Wait up to two seconds for the clone to
							// report itself hidden, then force it
							if (clone.isVisible())
							{
								// With t0 = 1000, a run at 2500 that still sees the clone visible
								// re-posts itself; from 3000 on the clone is hidden by force.
								if (System.currentTimeMillis() - t0 < 2000)
								{
									SwingRunnerSupport.invokeLater(this);
									return;
								}
								clone.setVisible(false);
							}
							JButton dftBtn =
								clone.getRootPane().getDefaultButton();
							clone.getRootPane().setDefaultButton(null);
							Container content = clone.getContentPane();
							// A DummyPanel is left in the clone, so a second pass over the same
							// clone takes a DummyPanel and the check below moves nothing back.
							clone.setContentPane(new DummyPanel());
							// Cleared only if the field still refers to this clone; after that,
							// hide() and isVisible() act on this dialog again.
							if (remappedClone == clone)
							{
								remappedClone = null;
							}
							// Move the content back if this dialog still
							// holds only the dummy panel

							if (CDialog.this.getContentPane() instanceof DummyPanel &&
								!(content instanceof DummyPanel))
							{
								CDialog.this.setContentPane(content);
								CDialog.this.getRootPane().setDefaultButton(dftBtn);
							}
							for (WindowListener l : clone.getWindowListeners())
							{
								clone.removeWindowListener(l);
							}
							clone.dispose();
						}
					});
				}
			});
			// Shown only after the hide handler is attached, so the content always comes back when
			// the clone is hidden.
			remappedClone.setVisible(true);
		}
	}

	/**
	 * Hide the dialog. If the dialog is shown through a remapped clone, the
	 * clone is hidden instead.
	 */

	@Override
	public void hide()
	{
		// Read once into a local because the hide handler can null the field on the event thread.
		CDialog clone = remappedClone;
		if (clone != null)
		{
			clone.setVisible(false);
		}
		else
		{
			super.hide();
		}
	}

	/**
	 * Tests whether this dialog is visible. If the dialog is shown through
	 * a remapped clone, the clone's visibility is returned.
	 */

	@Override
	public boolean isVisible()
	{
		CDialog clone = remappedClone;
		if (clone != null)
		{
			return clone.isVisible();
		}
		return super.isVisible();
	}

	/**
	 * Sets the operation that will happen by default when the user initiates
	 * a "close" on this dialog. You must specify one of the following choices:
	 * <ul>
	 * <li>DO_NOTHING_ON_CLOSE
	 * (defined in WindowConstants) : Don't do anything; require the
	 * program to handle the operation in the windowClosing
	 * method of a registered WindowListener object.
	 *
	 * <li>HIDE_ON_CLOSE
	 * (defined in WindowConstants) : Automatically hide the dialog after
	 * invoking any registered WindowListener objects.
	 *
	 * <li>DISPOSE_ON_CLOSE
	 * (defined in WindowConstants) : Automatically hide and dispose the
	 * dialog after invoking any registered WindowListener objects.
	 * </ul>
	 *
	 * @param operation the operation which should be performed when the user
	 * closes the dialog
	 *
	 * @throws IllegalArgumentException if defaultCloseOperation value isn't
	 * one of the above valid values
	 *
	 * @see #getDefaultCloseOperation
	 * @see javax.swing.JFrame#setDefaultCloseOperation
	 */

	@Override
	public void setDefaultCloseOperation(int operation)
	{
		// EXIT_ON_CLOSE and any other value are rejected here, before the base class sees them.
		if (operation != DO_NOTHING_ON_CLOSE &&
			operation != HIDE_ON_CLOSE &&
			operation != DISPOSE_ON_CLOSE)
		{
			throw new IllegalArgumentException("defaultCloseOperation must " +
								"be one of: DO_NOTHING_ON_CLOSE, " +
								"HIDE_ON_CLOSE or DISPOSE_ON_CLOSE");
		}
		super.setDefaultCloseOperation(operation);
	}

	/**
	 * Configures the modified state marker for the window by setting the
	 * {@link #WINDOW_MODIFIED_PROP windowModified} client property on the
	 * root pane. To query the state of the modified flag, call
	 * {@link #isModified}.
	 *
	 * @param modified <code>true</code> if the rootpane should be considered
	 * modified.
	 *
	 * @see #isModified
	 */

	public void setModified(boolean modified)
	{
		// The flag lives on the current root pane, so a replacement root pane starts unmodified.
		getRootPane().putClientProperty(
			WINDOW_MODIFIED_PROP,
				(modified ? Boolean.TRUE : Boolean.FALSE));
	}

	/**
	 * Tests whether the window is marked as modified.
	 *
	 * @return <code>true</code> if the root pane has the {@link
	 * #WINDOW_MODIFIED_PROP windowModified} client property set and it is
	 * set to <code>true</code>
	 *
	 * @see #setModified
	 */

	public boolean isModified()
	{
		Object val = getRootPane().getClientProperty(WINDOW_MODIFIED_PROP);
		// An absent or non-Boolean property reads as not modified.
		return (val instanceof Boolean ? ((Boolean)val).booleanValue() : false);
	}
}
