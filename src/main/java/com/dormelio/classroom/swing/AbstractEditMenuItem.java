package com.dormelio.classroom.swing;

import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SwingRunnerSupport;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.JTextComponent;

/**
 * Used to create menu items for the Edit menu. Listens for focus and selection changes and
 * enables/disables the menu item accordingly via the {@link #adjustEnabled()} method.
 */
abstract class AbstractEditMenuItem extends JMenuItem implements PropertyChangeListener, CaretListener, ListSelectionListener, TreeSelectionListener {

	/** Keyboard focus manager. */
	protected static KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

	/** Clipboard supporting Cut, Copy, Paste functions */
	protected static Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

	/** The component that owns the focus. */
	protected Component focusOwner;

	/**
	 * The timer used to keep {@link #adjustEnabled()} from getting called too often. It should only
	 * get called once per user event.
	 */
	private LightweightTimer adjustEnabledTimer = new LightweightTimer(new Runnable() {
		public void run() {
			adjustEnabled();
		}
	});

	/** Creates a new AbstractEditMenuItem. */
	public AbstractEditMenuItem() {
		super();

		// Following the permanent focus owner lets the selection listeners move with focus.
		focusManager.addPropertyChangeListener("permanentFocusOwner", this); //$NON-NLS-1$
	}

	/**
	 * @return true if the focus owner contains a selection; else false.
	 */
	protected boolean focusOwnerHasSelection() {
		// Only text components, lists, tables and trees are checked; any other focus owner reports
		// no selection.
		if (focusOwner instanceof JTextComponent) {
			String sel = ((JTextComponent) focusOwner).getSelectedText();

			// An empty selected string counts as no selection.
			return (sel != null && sel.length() != 0);
		} else if (focusOwner instanceof JList) {
			// -1 means nothing is selected.
			return (((JList) focusOwner).getSelectedIndex() != -1);
		} else if (focusOwner instanceof JTable) {
			return (((JTable) focusOwner).getSelectedRow() != -1);
		} else if (focusOwner instanceof JTree) {
			return (((JTree) focusOwner).getSelectionCount() != 0);
		}

		// This also covers a null focus owner.
		return false;
	}

	/** Requests that the adjustEnabled method be called. */
	private void requestAdjustEnabled() {
		// Multiple sources will force requests around the same time. We
		// want to make sure that only one call to the adjustEnabled
		// method is made, and it's called AFTER all state changes have
		// been installed.
		adjustEnabledTimer.scheduleIn(500);
	}

	/**
	 * Enables or disables this menu item <b>in the future</b> (by putting the state change
	 * operation on the event queue).
	 * 
	 * @param enabled
	 *            true to enable this control; the false to disable it
	 */
	protected void setEnabledLater(final boolean enabled) {
		// The enable change is queued rather than applied now, so it takes effect after the
		// current event has been handled.
		SwingRunnerSupport.invokeLater(new Runnable() {
			public void run() {
				setEnabled(enabled);
			}
		});
	}

	/**
	 * Enables or disables this menu item.
	 */
	protected abstract void adjustEnabled();

	/**
	 * Called when the permanent focus owner in the keyboard focus manager has changed.
	 * <p>
	 * After a bit, the <b>adjustEnabled</b> method will be called.
	 * 
	 * @param e
	 *            the property change event
	 */
	public void propertyChange(PropertyChangeEvent e) {
		// Remove the listener from the old keyboard focus owner.
		if (focusOwner instanceof JTextComponent) {
			((JTextComponent) focusOwner).removeCaretListener(this);
		} else if (focusOwner instanceof JList) {
			((JList) focusOwner).removeListSelectionListener(this);
		} else if (focusOwner instanceof JTable) {
			((JTable) focusOwner).getSelectionModel().removeListSelectionListener(this);
		} else if (focusOwner instanceof JTree) {
			((JTree) focusOwner).removeTreeSelectionListener(this);
		}

		// Get the new keyboard focus owner and add a listener for the
		// property of interest.
		focusOwner = focusManager.getPermanentFocusOwner();

		// These branches must mirror the removal branches above type for type; otherwise a
		// listener stays attached to an earlier owner and keeps requesting adjustments.
		if (focusOwner instanceof JTextComponent) {
			((JTextComponent) focusOwner).addCaretListener(this);
		} else if (focusOwner instanceof JList) {
			((JList) focusOwner).addListSelectionListener(this);
		} else if (focusOwner instanceof JTable) {
			((JTable) focusOwner).getSelectionModel().addListSelectionListener(this);
		} else if (focusOwner instanceof JTree) {
			((JTree) focusOwner).addTreeSelectionListener(this);
		}

		// A focus change alone can change the result, because the new owner may already hold a
		// selection.
		requestAdjustEnabled();
	}

	/**
	 * Called when the caret changes to a different location on a text component.
	 * 
	 * @param e
	 *            the caret event
	 */
	public void caretUpdate(CaretEvent e) {
		// Caret moves include selection changes in text, so each one triggers a re-check.
		requestAdjustEnabled();
	}

	/**
	 * Called when the selection changes on a list or table.
	 * 
	 * @param e
	 *            the list selection event
	 */
	public void valueChanged(ListSelectionEvent e) {
		requestAdjustEnabled();
	}

	/**
	 * Called when the selection changes on a tree.
	 * 
	 * @param e
	 *            the tree selection event
	 */
	public void valueChanged(TreeSelectionEvent e) {
		// All selection sources go through the same debounced request, so a burst of events yields
		// one adjustEnabled call.
		requestAdjustEnabled();
	}

}
