package com.dormelio.compatibility;

import com.dormelio.gui.GUIDebug;
import com.dormelio.gui.MacMouseListenerSelectProxy;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * An equivalent of JFileChooser that works around Swing bugs.  One must use
 * this in place of JFileChooser to guarantee correct behavior.
 */
public class CFileChooser extends JFileChooser
{
	/** Period for auto-refresh, in millis */
	private static final int REFRESH_PERIOD = 2000;

	/**
	 * Indicates whether we're running under MacOS.
	 */
	private static final boolean isMac =
		System.getProperty("os.name").startsWith("Mac OS");

	private static final boolean isJRE13 =
		Platform.checkJavaVersion("1.3*");

	private static final boolean isJRE14 =
		Platform.checkJavaVersion("1.4+");

	private static final String AQUA_14_DOUBLE_CLICK_LISTENER =
		"apple.laf.AquaFileChooserUI$DoubleClickListener";

	/**
	 * Name of the private AquaTableUI.MouseInputHandler inner class.
	 */
	private static final String AQUA_14_MOUSE_LISTENER =
		"apple.laf.AquaTableUI$MouseInputHandler";

	/**
	 * Name of the private MacTableUI.MouseInputHandler inner class.
	 */
	private static final String AQUA_13_MOUSE_LISTENER =
		"com.apple.mrj.swing.MacTableUI$MouseInputHandler";

	/**
	 * Name of the private BasicListUI.MouseInputHandler inner class.
	 */
	private static final String METAL_MOUSE_LISTENER =
		"javax.swing.plaf.basic.BasicListUI$MouseInputHandler";

	/**
	 * Name of the private MetalFileChooserUI.SingleClickListener inner class.
	 */
	private static final String METAL_CLICK_LISTENER =
		"javax.swing.plaf.metal.MetalFileChooserUI$SingleClickListener";

	/**
	 * True if Aqua-UI is being used.
	 */
	boolean isAqua = false;

	/**
	 * Force enable of the auto-refresh of the file selection list
	 */
	private boolean enableRefresh = true;

	/**
	 * The inner JTable or JList of the JFileChooser.
	 */
	Component selector = null;

	/**
	 * True if selection properties are locked (MacOS only)
	 */
	private boolean propertiesLocked = false;

	/**
	 * Saved selection (MacOS only)
	 */
	private File savedSelectedFile = null;

	/**
	 * Saved selection (MacOS only)
	 */
	private File[] savedSelectedList = null;

	/**
	 * A window listener we add to the JDialog so that we can fool around with
	 * the focus on activation.
	 */
	private WindowListener wListener = new WindowAdapter()
	{
		public void windowActivated(WindowEvent ev)
		{
			// for Mac Metal -- move the focus into the chooser on activation.
			if (isMac && !isAqua)
			{
				// Deferred so the focus change happens after activation has been processed.
				// Returns early if there is no root pane or content pane.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						JComponent chooser = (JComponent)CFileChooser.this;
						JRootPane rpane = SwingUtilities.getRootPane(chooser);
						if (rpane == null) return;
						JComponent content = (JComponent)rpane.getContentPane();
						if (content == null) return;
						// Go down two levels through the first child each time, then move focus
						// onward from that component.
						content = (JComponent)content.getComponent(0);
						if (content == null) return;
						content = (JComponent)content.getComponent(0);
						if (content == null) return;
						content.transferFocus();
					}
				});
			}
		}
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
				// Clear the field before releasing, so this timer and the finally block in
				// showDialog() release the lock only once between them.
				int tmp = revealLockID;
				if (tmp != 0)
				{
					revealLockID = 0;
					ModalDialog.releaseRevealLock(tmp);
				}
			}
		});

	/**
	 * The ID of the ModalDialog reveal lock currently held, or 0 if none.
	 */
	int revealLockID = 0;

	/**
	 * Creates a JFileChooser pointing to the user's default directory.  This
	 * default depends on the operating system.
	 */
	public CFileChooser()
	{
		initialize();
	}

	/**
	 * Creates a JFileChooser using the given File as the path.  Passing in
	 * <code>null</code> causes the file chooser to point to the user's
	 * default directory.
	 *
	 * @param curDir a <code>File</code> object specifying the path to a file or
	 *               directory
	 */
	public CFileChooser(File curDir)
	{
		super(curDir);
		initialize();
	}

	/**
	 * Creates a <code>JFileChooser</code> using the given
	 * <code>File</code> as the path. Uses the
	 * <code>FileSystemView</code> implementation provided.
	 * Passing in a <code>null</code> string causes the file chooser to point to a
	 * platform-specific default directory.
	 *
	 * @param currentDirectory  a <code>File</code> object giving the path to a file or directory
	 * @param fileSystemView    a <code>FileSystemView</code> object used to retrieve file system data
	 */
	public CFileChooser(File currentDirectory, FileSystemView fileSystemView)
	{
		super(currentDirectory, fileSystemView);
		initialize();
	}

	/**
	 * Creates a <code>JFileChooser</code> using the given
	 * <code>FileSystemView</code>.
	 *
	 * @param fileSystemView the file system view
	 */
	public CFileChooser(FileSystemView fileSystemView)
	{
		super(fileSystemView);
		initialize();
	}

	/**
	 * Creates a <code>JFileChooser</code> using the given current directory
	 * <code>File</code> path and <code>FileSystemView</code>.
	 * Passing in a <code>null</code> string causes the file chooser to point
	 * to a platform-specific default directory.  Passing in <code>null</code> for either
	 * object just causes the file chooser to revert to the default for that
	 * object.
	 *
	 * @param currentDirectoryPath the path to a file or directory
	 * @param fileSystemView the file system view
	 */
	public CFileChooser(String currentDirectoryPath, FileSystemView fileSystemView)
	{
		super(currentDirectoryPath, fileSystemView);
		initialize();
	}

	/**
	 * Creates a <code>JFileChooser</code> using the given current
	 * directory <code>File</code> path. Passing in a
	 * <code>null</code> string causes the file chooser to point to a
	 * platform-specific default directory.
	 *
	 * @param currentDirectoryPath  a <code>String</code> giving the path to a file or directory
	 */
	public CFileChooser(String currentDirectoryPath)
	{
		super(currentDirectoryPath);
		initialize();
	}

	/**
	 * Sets the l&f for this component.
	 *
	 * @param ui the new l&f
	 */
	protected void setUI(ComponentUI ui)
	{
		super.setUI(ui);
	}

	/**
	 * Shows a custom file-chooser dialog with a custom approve button.
	 *
	 * @param parent the parent component of the dialog;
	 *		  can be <code>null</code>
	 * @param approveButtonText the text of the ApproveButton
	 * @return the return state of the file-chooser on popdown:
	 * <ul>
	 * <li>JFileChooser.CANCEL_OPTION
	 * <li>JFileChooser.APPROVE_OPTION
	 * <li>JFileChooser.ERROR_OPTION if an error occurs or the
	 *			      dialog is dismissed
	 * </ul>
	 */
	public int showDialog(Component parent, String approveButtonText)
	{
		Timer refreshTimer = null;

		// Request that ModalDialog keep these windows hidden
		revealLockID = ModalDialog.acquireRevealLock();

		try
		{
			int returnVal = CANCEL_OPTION;
			if (enableRefresh)
			{
				ActionListener refreshAction = new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						rescanCurrentDirectory();
					}
				};
				// Fires on the Swing thread every REFRESH_PERIOD (2000 ms) and rescans the current
				// directory, so files created while the dialog is open appear without user action.
				refreshTimer = new Timer(REFRESH_PERIOD, refreshAction);
				refreshTimer.setRepeats(true);
				refreshTimer.start();
			}
			// For a modal chooser this blocks until the dialog closes, so the reveal lock and the
			// refresh timer stay active for the whole time it is open.
			returnVal = super.showDialog(parent, approveButtonText);
			if (enableRefresh) refreshTimer.stop();
			return returnVal;
		}
		finally
		{
			// The lock may already have been released by revealTimer. 0 means there is nothing
			// left to release.
			int tmp = revealLockID;
			if (tmp != 0)
			{
				revealLockID = 0;
				ModalDialog.releaseRevealLock(tmp);
			}
		}
	}

	/**
	 * Creates and returns a new <code>JDialog</code> wrapping
	 * <code>this</code>, adds our window listener to it and positions it
	 * relative to the <code>parent</code> through ModalDialog.
	 *
	 * @param parent the parent component of the dialog;
	 *		  can be <code>null</code>
	 * @return a new <code>JDialog</code> containing this instance
	 */
	protected JDialog createDialog(Component parent)
	{
		JDialog dialog = super.createDialog(parent);
		dialog.addWindowListener(wListener);
		ModalDialog.positionWindow(dialog, parent);
		return dialog;
	}

	/**
	 * Notify listeners that a property changed.  Selection change
	 * notifications are suppressed while the selection properties are
	 * locked (MacOS only).
	 *
	 * @param propName the property name
	 * @param oldVal the old value of the property
	 * @param newVal the new value of the property
	 */
	protected void firePropertyChange(
		String propName,
		Object oldVal,
		Object newVal)
	{
		// Both single-file and multi-file selection events are dropped while locked; unlockProps()
		// later sends one combined event in their place. Every other property passes straight
		// through.
		if (propName.equals(SELECTED_FILES_CHANGED_PROPERTY) || propName.equals(SELECTED_FILE_CHANGED_PROPERTY))
		{
			if (propertiesLocked) return;
		}

		super.firePropertyChange(propName, oldVal, newVal);
	}

	/**
	 * Block notification of property changes (MacOS only)
	 */
	void lockProps()
	{
		// Locking applies only on Mac with JRE 1.3 and a non-Aqua UI. Elsewhere propertiesLocked
		// stays false, so unlockProps() and sync() return at once.
		if (! (isMac && isJRE13 && !isAqua)) return;

		// A nested lock would overwrite the saved selection that unlockProps() uses as the old
		// value, so it is refused.
		if (propertiesLocked)
			throw new IllegalStateException("Recursive properties lock");
		savedSelectedFile = super.getSelectedFile();
		savedSelectedList = super.getSelectedFiles();
		propertiesLocked = true;
	}

	/**
	 * Allow property notification to proceed (MacOS only)
	 */
	void unlockProps()
	{
		if (!propertiesLocked) return;

		try
		{
			// Bring JFileChooser's selection in line with the list before reading it, so the event
			// carries what the list actually shows.
			sync();
			File curSelectedFile = super.getSelectedFile();
			File[] curSelectedList = super.getSelectedFiles();
			// More than one file fires the multi-file event. Zero or one file fires the
			// single-file event, with the selection saved in lockProps() as the old value.
			if ((curSelectedList != null) && (curSelectedList.length > 1))
			{
				super.firePropertyChange(
					SELECTED_FILES_CHANGED_PROPERTY,
					savedSelectedList, curSelectedList);
			}
			else
			{
				super.firePropertyChange(
					SELECTED_FILE_CHANGED_PROPERTY,
					savedSelectedFile, curSelectedFile);
			}
		}
		finally
		{
			// Always clear the lock and the saved values, even if sync() or a listener throws;
			// otherwise the next lockProps() would throw.
			propertiesLocked = false;
			savedSelectedFile = null;
			savedSelectedList = null;
		}
	}

	/**
	 * Ensure that the selection information stored by the multi-select
	 * implementation is consistent with the selections of the inner JList.
	 * (MacOS only)
	 */
	private void sync()
	{
		// Only the JList case is handled; for a JTable selector nothing is synced.
		if (!propertiesLocked) return;
		File curFile = super.getSelectedFile();
		File[] selected = null;

		if (selector instanceof JList)
		{
			Object[] ls = null;
			ls = ((JList)selector).getSelectedValues();
			if (ls == null)
			{
				selected = new File[0];
			}
			else if (ls instanceof File[])
			{
				selected = (File[])ls;
			}
			else
			{
				// Every selected value must be a File; each is copied into a File[] for
				// setSelectedFiles.
				selected = new File[ls.length];
				for (int ix = 0; ix < selected.length; ix++)
				{
					selected[ix] = (File)ls[ix];
				}
			}

			if (selected.length == 0)
			{
				// empty
				curFile = null;
				super.setSelectedFile(null);
			}
			else if (selected.length == 1)
			{
				// single selection
				curFile = selected[0];
				super.setSelectedFile(selected[0]);
			}
			else
			{
				// multi-selection -- find the right current selection
				File f = null;
				// Keep the current file if it is among the selection, otherwise use the first.
				// With selection [a, b, c]: if the current file is b, b stays; if it is d, a
				// becomes current.
				if (curFile != null)
					for (int ix = 0; f == null && ix < selected.length; ix++)
						if (selected[ix].equals(curFile)) f = curFile;
				if (f != null)
					// current selection is in the list
					curFile = f;
				else
					// otherwise default to the first one
					curFile = selected[0];

				super.setSelectedFile(curFile);
				super.setSelectedFiles(selected);
			}

			FileChooserUI myPeer = this.getUI();
			BasicFileChooserUI metalPeer = null;
			if (myPeer instanceof BasicFileChooserUI)
				metalPeer = (BasicFileChooserUI)myPeer;
			if (metalPeer != null)
			{
				// The UI's file name field mirrors the current file, and is cleared when nothing
				// is selected.
				if (curFile == null)
					metalPeer.setFileName("");
				else
					metalPeer.setFileName(curFile.getName());
			}
		}
	}

	/**
	 * Common initialization implementation for all constructors.
	 */
	private void initialize()
	{
		// All listener patching is Mac-only. On other systems selector stays null, isAqua stays
		// false and auto-refresh stays on.
		if (!isMac) return;

		// Determine which look and feel is in use
		String clsNm = getUI().getClass().getName();

		// Aqua is detected from the UI class's package. An Aqua chooser lists files in a JTable,
		// otherwise in a JList.
		isAqua =
			clsNm.startsWith("apple.laf.") ||	// JDK 1.4
			clsNm.startsWith("com.apple.mrj.swing");	// JDK 1.3

		Class c;

		if (isAqua)
		{
			c = JTable.class;
		}
		else
		{
			c = JList.class;
		}

		selector = findSelector(this, c);

		if (GUIDebug.MOUSE_PATCH.show())
			Debug.message(
				this, "initialize", "found selector "
					+ (selector == null ? null : selector.getClass().getName()));

		if (selector == null) return;

		// Take the listener list once, before any listener is replaced, so every lookup below
		// searches the original set.
		Object[] ll = selector.getListeners(MouseListener.class);

		if (isAqua && isJRE14)
		{
			MouseListener dcl =
				findMouseListener(ll, AQUA_14_DOUBLE_CLICK_LISTENER);
			if (GUIDebug.MOUSE_PATCH.show())
				Debug.message(
					this, "initialize", "found double click listener " + dcl);

			if (dcl != null)
			{
				// Swap the listener for a wrapper that delegates to it; the original is not left
				// registered.
				selector.removeMouseListener(dcl);
				MouseListener proxy = new AquaDoubleClickProxy(dcl);
				selector.addMouseListener(proxy);

				if (GUIDebug.MOUSE_PATCH.show())
					Debug.message(this, "initialize", "Tail-patched " + dcl);
			}
		}

		// Which listener to wrap depends on look and feel and JRE: the Aqua 1.3 handler, the Aqua
		// 1.4+ handler, or BasicListUI's handler.
		MouseListener ml =
			findMouseListener(
				ll,
				isAqua ?
					(isJRE13 ? AQUA_13_MOUSE_LISTENER : AQUA_14_MOUSE_LISTENER) :
					METAL_MOUSE_LISTENER
			);
		if (GUIDebug.MOUSE_PATCH.show())
			Debug.message(this, "initialize", "found mouse listener " + ml);

		if (ml != null)
		{
			selector.removeMouseListener(ml);
			MouseListener proxy = new MouseListenerProxy(ml, selector);
			selector.addMouseListener(proxy);

			if (GUIDebug.MOUSE_PATCH.show())
				Debug.message(this, "initialize", "Tail-patched " + ml);
		}

		if (!isAqua)
		{
			// If no match is found, ml is null. removeMouseListener ignores null, and
			// ClickListenerProxy checks its peer for null before every call.
			ml =
				findMouseListener(
					ll,
					METAL_CLICK_LISTENER
				);
			if (GUIDebug.MOUSE_PATCH.show())
				Debug.message(this, "initialize", "found click listener " + ml);

			selector.removeMouseListener(ml);
			MouseListener proxy = new ClickListenerProxy(ml);
			selector.addMouseListener(proxy);

			if (GUIDebug.MOUSE_PATCH.show())
				Debug.message(this, "initialize", "Tail-patched " + ml);
		}

		// Auto-refresh stays on except under Aqua on Mac.
		enableRefresh = !isAqua;
	}

	/**
	 * Searches the hierarchy for a selection container.
	 *
	 * @param c the top level container
	 * @param type the class of the selection container to locate
	 * @return the selection container
	 */
	private static Component findSelector(Container c, Class type)
	{
		Component[] content = c.getComponents();
		for (int ix = 0; ix < content.length; ix++)
		{
			// Depth-first search; returns the first match in component order, or null if there is
			// none.
			if (type.isInstance(content[ix]))
				return content[ix];

			if (content[ix] instanceof Container)
			{
				Component found = findSelector((Container)content[ix], type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Locates a listener among a list of listeners.
	 *
	 * @param listeners the list of listeners
	 * @param className the class name of the listener to find
	 *
	 * @return the listener, or <B>null</B> if not found
	 */
	private static MouseListener findMouseListener(
		Object[] listeners,
		String className)
	{
		for (int ix = 0; ix < listeners.length; ix++)
		{
			// The targets are private inner classes, so they are matched by exact runtime class
			// name. A subclass will not match.
			if (
				(listeners[ix] instanceof MouseListener) &&
				listeners[ix].getClass().getName().equals(className))
			{
				return (MouseListener)listeners[ix];
			}
		}
		return null;
	}

	/**
	 * Wraps the Aqua double click listener, restoring the file name that
	 * the UI held before a double click was processed.
	 */
	private class AquaDoubleClickProxy implements MouseListener
	{
		/**
		 * Delegate for event processing
		 */
		private MouseListener peer = null;

		private Method getFileNameMethod;

		private Method setFileNameMethod;

		/**
		 * Instantiates an AquaDoubleClickProxy with the given peer
		 */
		public AquaDoubleClickProxy(MouseListener peer)
		{
			this.peer = peer;

			try
			{
				Class clss = getUI().getClass();
				// Looked up by reflection on the installed UI. If either method is missing, both
				// are null and double clicks are only passed to the peer.
				getFileNameMethod = clss.getMethod("getFileName", null);
				setFileNameMethod =
					clss.getMethod(
						"setFileName",
						String.class);
			}
			catch (Exception ex)
			{
				getFileNameMethod = null;
				setFileNameMethod = null;
			}
		}

		public void mousePressed(MouseEvent e)
		{
			peer.mousePressed(e);
		}

		public void mouseReleased(MouseEvent e)
		{
			peer.mouseReleased(e);
		}

		public void mouseEntered(MouseEvent e)
		{
			peer.mouseEntered(e);
		}

		public void mouseExited(MouseEvent e)
		{
			peer.mouseExited(e);
		}

		public void mouseClicked(MouseEvent e)
		{
			String cachedFileName = null;
			// On a double click, read the UI's file name before the peer handles the click and put
			// it back afterwards. If the read fails, nothing is restored.
			if ((e.getClickCount() == 2) && (getFileNameMethod != null))
			{
				try
				{
					cachedFileName =
						(String)getFileNameMethod.invoke(getUI(), null);
				}
				catch (Exception ex)
				{
				}
			}
			peer.mouseClicked(e);
			if ((cachedFileName != null) && (setFileNameMethod != null))
			{
				try
				{
					setFileNameMethod.invoke(getUI(), cachedFileName);
				}
				catch (Exception ex)
				{
				}
			}
		}
	}

	/**
	 * Replaces mouse listeners installed on the JList inside the JFileChooser
	 */
	class ClickListenerProxy implements MouseListener
	{
		MouseListener peer = null;

		ClickListenerProxy(MouseListener target)
		{
			peer = target;
		}

		/**
		 * Invoked when a mouse button has been pressed on a component.
		 */
		public void mousePressed(MouseEvent e)
		{
			if (peer != null) peer.mousePressed(e);
		}

		/**
		 * Invoked when a mouse button has been released on a component.
		 */
		public void mouseReleased(MouseEvent e)
		{
			if (peer != null) peer.mouseReleased(e);
		}

		/**
		 * Invoked when the mouse enters a component.
		 */
		public void mouseEntered(MouseEvent e)
		{
			if (peer != null) peer.mouseEntered(e);
		}

		/**
		 * Invoked when the mouse exits a component.
		 */
		public void mouseExited(MouseEvent e)
		{
			if (peer != null) peer.mouseExited(e);
		}

		/**
		 * Invoked when the mouse has been clicked on a component.  Only plain
		 * left clicks are passed on to the peer.
		 */
		public void mouseClicked(MouseEvent e)
		{
			if (peer == null) return;
			if ((e.getModifiers() & ~MouseEvent.BUTTON1_MASK) != 0) return;
			if (e.isPopupTrigger()) return;
			if (! SwingUtilities.isLeftMouseButton(e)) return;

			peer.mouseClicked(e);
		}
	}

	/**
	 * Replaces mouse listeners installed on the JList inside the JFileChooser
	 */
	class MouseListenerProxy extends MacMouseListenerSelectProxy
	{
		ListSelectionModel selectModel = null;

		MouseListenerProxy(MouseListener target, Component selector)
		{
			super(target);
			// The selection model is captured only on Mac with JRE 1.3. Elsewhere selectModel
			// stays null and mouseReleased only adds the property lock around the delegate.
			if (isMac && isJRE13)
			{
				if (selector != null)
				{
					if (selector instanceof JTable)
					{
						selectModel = ((JTable)selector).getSelectionModel();
					}
					else if (selector instanceof JList)
					{
						selectModel = ((JList)selector).getSelectionModel();
					}
				}
			}
			if (GUIDebug.MOUSE_PATCH.show() && (selectModel != null))
				Debug.message(
					this, "<init>",
					"patched JFileChooser selection model: " + selectModel);

		}

		/**
		 * Invoked when a mouse button has been released on a component.
		 */
		public void mouseReleased(MouseEvent e)
		{
			// Lock around the delegate's release handling, so the selection changes it fires are
			// merged into the single event sent by unlockProps(). The finally block always
			// unlocks.
			lockProps();

			try
			{
				super.mouseReleased(e);

				if ((selectModel != null) && selectModel.getValueIsAdjusting())
				{
					if (GUIDebug.MOUSE_PATCH.show())
						Debug.message(
							this, "mouseReleased",
							"forcing valueIsAdjusting to false");
					// End an adjustment the delegate left open, so the selection model delivers
					// its final, non-adjusting change.
					selectModel.setValueIsAdjusting(false);
				}
			}
			finally
			{
				unlockProps();
			}
		}
	}
}
