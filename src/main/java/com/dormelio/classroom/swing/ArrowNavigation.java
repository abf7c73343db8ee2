package com.dormelio.classroom.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Provides arrow key navigation support for right-arrow and left-arrow when the component is an
 * ancestor of the focused component. Uses the focus traversal policy of the current focus cycle
 * root for navigation, and only moves focus within the component.
 */
class ArrowNavigation {

	/**
	 * Bound with no modifiers, so shifted or ctrl arrows are not handled here.
	 */
	private static final KeyStroke leftArrowKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0);
	private static final KeyStroke rightArrowKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0);
	private static final String leftArrowName = "left-arrow-nav"; //$NON-NLS-1$
	private static final String rightArrowName = "right-arrow-nav"; //$NON-NLS-1$

	/**
	 * Installs arrow key bindings on the specified container. Binds the left and right arrow keys so
	 * that they traverse between focusable components within the container.
	 * 
	 * @param container
	 *            the container to support arrow key navigation on
	 */
	public static void install(final JComponent container) {
		Action leftArrowAction = new AbstractAction(leftArrowName) {
			public void actionPerformed(ActionEvent e) {
				KeyboardFocusManager mgr = KeyboardFocusManager.getCurrentKeyboardFocusManager();
				// Traversal order comes from the focus cycle root's policy, not from the
				// container.
				Container root = mgr.getCurrentFocusCycleRoot();
				Component c = mgr.getFocusOwner();

				if (root != null && c != null) {
					FocusTraversalPolicy p = root.getFocusTraversalPolicy();
					Component prev = p.getComponentBefore(root, c);

					// Focus moves only if the target lies inside container, so at the first
					// component the left arrow does nothing instead of leaving it.
					if (prev != null && container.isAncestorOf(prev)) {
						c.transferFocusBackward();
					}
				}
			}
		};

		Action rightArrowAction = new AbstractAction(rightArrowName) {
			public void actionPerformed(ActionEvent e) {
				KeyboardFocusManager mgr = KeyboardFocusManager.getCurrentKeyboardFocusManager();
				Container root = mgr.getCurrentFocusCycleRoot();
				Component c = mgr.getFocusOwner();

				if (root != null && c != null) {
					FocusTraversalPolicy p = root.getFocusTraversalPolicy();
					Component next = p.getComponentAfter(root, c);

					// Same rule as the left arrow: at the last component inside container, the
					// right arrow does nothing.
					if (next != null && container.isAncestorOf(next)) {
						c.transferFocus();
					}
				}
			}
		};

		// The bindings fire while any descendant has focus; a descendant's own WHEN_FOCUSED arrow
		// bindings, such as a text field's, take precedence.
		InputMap imap = container.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		imap.put(leftArrowKeyStroke, leftArrowName);
		imap.put(rightArrowKeyStroke, rightArrowName);

		ActionMap amap = container.getActionMap();
		// Action map keys must equal the input map names above, or the key strokes resolve to no
		// action.
		amap.put(leftArrowName, leftArrowAction);
		amap.put(rightArrowName, rightArrowAction);
	}

}
