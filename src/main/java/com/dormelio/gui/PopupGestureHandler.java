package com.dormelio.gui;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * An implementation of {@link java.awt.event.MouseListener} used to help show context menus
 * in response to user input.
 */
public class PopupGestureHandler extends MouseAdapter {
	/** Constant specifying that the popup should be triggered in the manner defined by the target platform. */
	public static final int TRIGGER_PLATFORM = 0;

	/** Constant specifying that the popup should be triggered whenever any user mouse button is pressed. */
	public static final int TRIGGER_ANY_BUTTON_DOWN = 1;

	/** Constant specifying that the popup should be triggered whenever any user mouse button is released. */
	public static final int TRIGGER_ANY_BUTTON_UP = 2;

	/**
	 * The menu to show.
	 */
	protected JPopupMenu menu = null;

	/**
	 * Indicates the manner in which the popup should be triggered
	 */
	private int triggerMode = TRIGGER_PLATFORM;

	/**
	 * Flag indicating whether the last event was a popup trigger event.
	 */
	private boolean popupTriggered = false;

	/**
	 * @param menu
	 *          The menu to show, triggered in the platform's manner.
	 */
	public PopupGestureHandler(JPopupMenu menu) {
		this(menu, TRIGGER_PLATFORM);
	}

	/**
	 * @param menu
	 *          The menu to show.
	 * @param mode
	 *          One of the TRIGGER_ constants.
	 */
	public PopupGestureHandler(JPopupMenu menu, int mode) {
		// The menu is not checked here, and a null menu fails on the first trigger event.
		this.menu = menu;
		this.triggerMode = mode;
	}

	/**
	 * @return the menu
	 */
	public JPopupMenu getMenu() {
		return menu;
	}

	/**
	 * @param me
	 *          The mouse event.
	 * @see java.awt.event.MouseAdapter#mousePressed(java.awt.event.MouseEvent)
	 */
	@Override
	public void mousePressed(MouseEvent me) {
		// A press starts a new gesture, so this overwrites whatever the previous gesture left
		// behind.
		popupTriggered = checkPopup(me);
	}

	/**
	 * @param me
	 *          The mouse event.
	 * @see java.awt.event.MouseAdapter#mouseReleased(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseReleased(MouseEvent me) {
		boolean triggered = checkPopup(me);

		// A trigger on the press stays recorded through the release, so wasPopupTriggered reports
		// the whole press/release gesture, not just the last event.
		if (!popupTriggered) {
			popupTriggered = triggered;
		}
	}

	/**
	 * Return <code>true</code> if the event was a valid trigger event for a
	 * popup menu. If the event was not a trigger, then <code>false</code> is
	 * returned.
	 */
	private boolean checkPopup(MouseEvent me) {
		// An event consumed by another listener never opens the menu and does not count as a
		// trigger.
		if (me.isConsumed()) {
			return false;
		}
		if (isTriggerEvent(me)) {
			// The event is consumed as soon as it qualifies, even if the menu ends up not shown
			// below.
			me.consume();

			// Every exit after this point returns true, because the gesture still counts as a
			// trigger when nothing is shown.
			if (menu.isVisible()) { // if the menu is already visible do nothing
				return true;
			}

			// This runs before the location is computed, so content changes made here are
			// reflected in getMenuSize.
			if (!prepareToShow(me)) {
				return true;
			}

			// Determine the component the popup is shown for
			Component c = determineComponent(me);

			// Determine the point at which the mouse click occurred
			// relative
			// to the component.
			Point loc = determineInitialPosition(me, c);

			// A subclass may have decided to change the size of the menu at this
			// point
			// so adjust where it is actually located so that it is displayed
			// properly.
			loc = determinePopupLocation(c, loc);

			// do not show an empty menu.
			if (menu.getComponentCount() < 1) {
				// The emptiness check comes after prepareToShow, so a subclass may fill an
				// initially empty menu there.
				Debug.message(this, "checkPopup", "Attempted to show empty popup meu.");
				return true;
			}
			menu.show(c, loc.x, loc.y);
			return true;
		}
		return false;
	}

	/**
	 * Allows subclasses to determine whether a popup was triggered for the most
	 * recent mouse event this handler has processed.
	 *
	 * @return <code>true</code> if the last event was a popup trigger event,
	 *         <code>false</code> otherwise.
	 */
	protected boolean wasPopupTriggered() {
		return popupTriggered;
	}

	/**
	 * Determine whether this is the trigger event for the popup, according to
	 * the trigger mode: any button press, any button release, or the
	 * platform's popup trigger.
	 *
	 * @param me
	 *          The mouse event
	 *
	 */
	protected boolean isTriggerEvent(MouseEvent me) {
		boolean result;

		switch (triggerMode) {
			case TRIGGER_ANY_BUTTON_DOWN:
				result = me.getID() == MouseEvent.MOUSE_PRESSED;
				break;

			case TRIGGER_ANY_BUTTON_UP:
				result = me.getID() == MouseEvent.MOUSE_RELEASED;
				break;

			// This branch covers TRIGGER_PLATFORM and also any unrecognised mode value.
			default:
				result = Platform.isPopupTrigger(me);
		}

		return result;
	}

	/**
	 * Returns the size of the menu. Subclasses which modify the size of the
	 * menu should override this to return the appropriate size for the results
	 * of those modifications to be considered when determining the location of 
	 * the popup.
	 *
	 * @return The size to be used for the popup menu.
	 */
	protected Dimension getMenuSize() {
		return menu.getPreferredSize();
	}

	/**
	 * This method is called to determine which component is to be provided to
	 * the {@link JPopupMenu#show} method. Subclass may override this method to
	 * obtain different behavior.
	 *
	 * @param me
	 *          The mouse event that triggered the popup.
	 * @return A component handle.
	 */
	protected Component determineComponent(MouseEvent me) {
		return me.getComponent();
	}

	/**
	 * This method is called to determine the initial location for the popup meu, 
	 * which will be passed to the {@link #determinePopupLocation} method for 
	 * screen bounds adjustment.
	 *
	 * @param me
	 *          The mouse event that caused the popup to show.
	 * @param c
	 *          The component that triggered the event.
	 */
	protected Point determineInitialPosition(MouseEvent me, Component c) {
		Point loc = me.getPoint();
		// When c is the event's own component, this leaves the point unchanged.
		return SwingUtilities.convertPoint(me.getComponent(), loc, c);
	}

	/**
	 * This method is called immediately prior to the display of the popup menu
	 * to do any final computations for its location.
	 * <p>
	 * The primary purpose of this is to determine whether the popup menu's
	 * location must be adjusted to display completely on screen.
	 *
	 * @param c
	 *          The component which triggered the event
	 * @param loc
	 *          The point at which the mouse event occurred relative to the
	 *          component.
	 * @return A point in the component's coordinates where the popup menu will
	 *         be shown
	 */
	protected Point determinePopupLocation(Component c, Point loc) {
		Dimension dim = getMenuSize();

		// A zero or negative size gives nothing to fit, so the point is returned without screen
		// adjustment.
		if (dim.width <= 0 || dim.height <= 0) {
			return loc;
		} else {
			// Adjust location of the popup if it is too large to display
			// completely on screen.

			// Get the bounds of the device
			Rectangle disp = Compatibility.getDeviceBounds(loc, c);

			// Convert the location to screen coordinates
			SwingUtilities.convertPointToScreen(loc, c);
			// The menu is flipped left only when it fits there, otherwise it stays clipped. For
			// example, with a display spanning x 0 to 1920, loc.x 1800 and width 200, 2000 >= 1920
			// and 1800 > 200, so loc.x becomes 1800 - 201 = 1599.
			if (loc.x + dim.width >= disp.x + disp.width) {
				// Part of the menu is hidden by the right edge of the display
				if (loc.x - disp.x > dim.width) {
					// There is enough room to show the menu to the left
					// of the mouse point.
					loc.x -= dim.width + 1;
				}
			}

			// The same rule applies vertically: the menu moves above the point by height + 1 only
			// when that much room exists.
			if (loc.y + dim.height >= disp.y + disp.height) {
				// Part of the menu is hidden by the bottom edge of the display
				if (loc.y - disp.y > dim.height) {
					// There is enough room to show the menu above
					// the mouse point
					loc.y -= dim.height + 1;
				}
			}

			// Finally get back to the component relative coordinates
			SwingUtilities.convertPointFromScreen(loc, c);
			// loc was converted and adjusted in place, so the caller's point object is the one
			// returned.
			return loc;
		}
	}

	/**
	 * This allows a class to prepare the popup for showing without actually showing it. 
	 * If the popup should be shown the subclass should return <code>true</code>. 
	 * Subclasses should override this method to change the content of the 
	 * popup according to the situation the gesture was triggered in.
	 *
	 * @param me
	 *          The mouse event that triggered the popup.
	 * @return <code>true</code>.
	 */
	protected boolean prepareToShow(MouseEvent me) {
		// Returning false suppresses the menu but still consumes the event and counts it as a
		// trigger.
		return true;
	}
}
