package com.dormelio.gui.event;

import com.dormelio.gui.GuiUtils;
import com.dormelio.util.log.LogSupport;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * A mouse event handler generically handles popup gestures on platforms
 * that implement a variety of event signals to display a pop up menu.
 * Because the exact mouse event that should trigger a popup menu
 * typically is platform-specific, this handler by default uses the
 * {@linkplain MouseEvent#isPopupTrigger() isPopupTrigger method} to
 * determine this. This class also allows triggering of pop up menus on
 * {@linkplain #TRIGGER_ANY_BUTTON_DOWN mouse button down} or
 * {@linkplain #TRIGGER_ANY_BUTTON_UP mouse button up} instead.
 */
public class PopupGestureHandler extends MouseAdapter
{
	/** Indicates that pop up menu triggering should act as defined by
	 * the platform. */
	public static final int TRIGGER_PLATFORM = 0;
	/** Indicates that popup triggering should be performed if a mouse
	 * button is pressed. */
	public static final int TRIGGER_ANY_BUTTON_DOWN = 1;
	/** Indicates that popup triggering should be performed if a mouse
	 * button is released. */
	public static final int TRIGGER_ANY_BUTTON_UP = 2;

	/** The pop up menu that will be shown if the mouse event is a popup
	 * trigger. */
	protected JPopupMenu menu = null;
	/** The trigger mode. */
	private int triggerMode = TRIGGER_PLATFORM;
	/** Set if the popup was triggered on mouse press, or on the following
	 * mouse release. */
	private boolean popupTriggered = false;

	/**
	 * Creates a popup gesture handler that shows the specified pop up
	 * {@code menu} according to the platform-defined {@link
	 * #TRIGGER_PLATFORM pop up triggering}. This method actually delegates
	 * by calling {@code this(menu, TRIGGER_PLATFORM)}.
	 *
	 * @param menu the menu
	 */
	public PopupGestureHandler(JPopupMenu menu)
	{
		this(menu, TRIGGER_PLATFORM);
	}

	/**
	 * Creates a popup gesture handler that shows the specified pop up
	 * {@code menu} according to the specified pop up triggering method.
	 *
	 * @param menu the menu
	 * @param triggerMode the trigger mode
	 */
	public PopupGestureHandler(JPopupMenu menu, int triggerMode)
	{
		this.menu = menu;
		// The mode is not checked here; any value other than the two button modes acts as
		// TRIGGER_PLATFORM.
		this.triggerMode = triggerMode;
	}

	/**
	 * Retrieves the menu that will be shown by this handler.
	 *
	 * @return the menu
	 */
	public JPopupMenu getMenu()
	{
		return menu;
	}

	/**
	 * Called when a mouse button has been pressed in the same {@link
	 * Component} over which this {@link MouseAdapter} was registered.
	 * If the mouse event is a trigger event, it will be consumed using
	 * {@link MouseEvent#consume mouse event consumption} and the menu
	 * will be {@linkplain #prepareToShow(MouseEvent) prepared to be
	 * shown}. The menu is then displayed at the location returned by
	 * {@link #determinePopupLocation(Component, Point)}.
	 *
	 * @param me the mouse event
	 * @see #isTriggerEvent(MouseEvent)
	 * @see #prepareToShow(MouseEvent)
	 * @see #determineComponent(MouseEvent)
	 * @see #determineInitialPosition(MouseEvent, Component)
	 * @see #determinePopupLocation(Component, Point)
	 */
	public void mousePressed(MouseEvent me)
	{
		// Store whether or not the popup was triggered.
		popupTriggered = checkPopup(me);
	}

	/*
	 * Called if the mouse has been released over the {@link Component}
	 * that this {@link MouseAdapter} is registered to. All behavior
	 * is the same as for {@link #mousePressed(MouseEvent)}.
	 *
	 * @param me the mouse event
	 * @see #mousePressed(MouseEvent)
	 */
	public void mouseReleased(MouseEvent me)
	{
		boolean triggered = checkPopup(me);

		// A true left by the press is kept through the release, so wasPopupTriggered stays true
		// for the whole click. A release can only set it when the press did not.
		if (!popupTriggered)
		{
			popupTriggered = triggered;
		}
	}

	/**
	 * Handles displaying the popup.
	 */
	private boolean checkPopup(MouseEvent me)
	{
		// Another listener, or an earlier call, has already handled this event, so it neither
		// shows the menu nor counts as triggered.
		if (me.isConsumed())
		{
			return false;
		}

		if (isTriggerEvent(me))
		{
			// The event is consumed before the checks below, so a trigger counts as handled even
			// when the menu is already visible or prepareToShow cancels it.
			me.consume();

			// Don't show the menu again if it is already visible.
			if (menu.isVisible())
			{
				return true;
			}

			// Let subclasses set up the popup menu on this trigger event
			if (!prepareToShow(me))
			{
				return true;
			}

			// Pop up the context menu
			Component c = determineComponent(me);
			Point loc = determineInitialPosition(me, c);
			loc = determinePopupLocation(c, loc);

			// This check comes after prepareToShow because subclasses may fill the menu there.
			if (menu.getComponentCount() < 1)
			{
				LogSupport.message(this, "checkPopup",
					"Attempted to show empty popup meu.");

				return true;
			}

			menu.show(c, loc.x, loc.y);

			return true;
		}

		return false;
	}

	/**
	 * Wheather or not the popup was triggered.
	 *
	 * @return <CODE>true</CODE> if the popup was triggered
	 */
	protected boolean wasPopupTriggered()
	{
		return popupTriggered;
	}

	/**
	 * Checks whether or not this mouse event should cause a popup to be
	 * shown. How this is determined depends on the trigger mode.
	 * @param me the mouse event
	 * @return {@code true} if the mouse event should trigger a popup
	 *         menu, {@code false} otherwise
	 * @see #TRIGGER_PLATFORM
	 * @see #TRIGGER_ANY_BUTTON_DOWN
	 * @see #TRIGGER_ANY_BUTTON_UP
	 */
	protected boolean isTriggerEvent(MouseEvent me)
	{
		boolean result;

		switch (triggerMode)
		{
			case TRIGGER_ANY_BUTTON_DOWN:
				result = (me.getID() == MouseEvent.MOUSE_PRESSED);
				break;

			case TRIGGER_ANY_BUTTON_UP:
				result = (me.getID() == MouseEvent.MOUSE_RELEASED);
				break;

			case TRIGGER_PLATFORM:
				result = (me.isPopupTrigger());
				break;

			// Unknown modes fall back to the platform trigger.
			default:
				result = (me.isPopupTrigger());
				break;
		}

		return result;
	}

	/**
	 * Retrieves the size of the menu that will be shown by this handler.
	 * By default, it returns the result of {@link
	 * JPopupMenu#getPreferredSize()}.
	 *
	 * @return the size occupied by the menu
	 * @see #determinePopupLocation(Component, Point)
	 */
	protected Dimension getMenuSize()
	{
		return menu.getPreferredSize();
	}

	/**
	 * Determines the {@link Component} at which the menu that will be
	 * popped-up will be aligned. This value is returned by {@link
	 * MouseEvent#getComponent()}.
	 *
	 * @param me the mouse event
	 * @return the component
	 * @see #prepareToShow(MouseEvent)
	 */
	protected Component determineComponent(MouseEvent me)
	{
		return me.getComponent();
	}

	/**
	 * Determines the initial position for the menu. This position is
	 * ultimately adjusted by {@link #determinePopupLocation(Component,
	 * Point)}.
	 * <p>
	 * The position is returned in the coordinate space of the
	 * specified {@code component} and is based on the positional
	 * information from {@link MouseEvent#getPoint()}. This
	 * behavior allows subclasses to add any random offset they
	 * desire without having to worry about the coordinate spaces.
	 * </p>
	 *
	 * @param me the mouse event
	 * @param c the component
	 * @return the desired popup origin in the component's coordinate
	 *     space
	 * @see #prepareToShow(MouseEvent)
	 */
	protected Point determineInitialPosition(MouseEvent me, Component c)
	{
		Point loc = me.getPoint();

		return SwingUtilities.convertPoint(me.getComponent(), loc, c);
	}

	/**
	 * Determines the popup location for the menu. This method
	 * accepts the {@code component} and the {@code initialPosition}
	 * returned by {@link #determineComponent(MouseEvent)} and {@link
	 * #determineInitialPosition(MouseEvent, Component)}.
	 * <p>
	 * The {@code initialPosition} is passed in the form of a
	 * {@link Point} specifying the location in the coordinate space of
	 * the component returned by {@link #determineComponent(MouseEvent)}.
	 * The Point returned by this method is in the same coordinate space.
	 * If the menu would extend past the right or bottom edge of the
	 * display, it is moved to the left of or above the initial position
	 * where there is room.
	 * </p>
	 *
	 * @param c the component
	 * @param initialPosition the initial position
	 * @return the desired popup origin in the component's coordinate
	 *     space
	 * @see #determineInitialPosition(MouseEvent, Component)
	 */
	protected Point determinePopupLocation(Component c, Point initialPosition)
	{
		Dimension dim = getMenuSize();

		// A menu with no width or height has nothing to fit on screen, so the point is returned
		// unchanged.
		if ((dim.width <= 0) || (dim.height <= 0))
		{
			return initialPosition;
		}

		// The display bounds are looked up while the point is still in component coordinates. The
		// point is then moved to screen space to compare with them, and back afterwards.
		Rectangle disp = GuiUtils.getDeviceBounds(initialPosition, c);

		// The point passed in is changed in place and then returned.
		SwingUtilities.convertPointToScreen(initialPosition, c);

		// The menu is flipped only if it would cross the display edge and there is room on the
		// other side; otherwise it stays put. Example: display x 0..1280, menu width 200, pointer
		// at screen x 1200. 1400 >= 1280 and 1200 > 200, so x becomes 999.
		if ((initialPosition.x + dim.width) >= (disp.x + disp.width)
			&& (initialPosition.x - disp.x) > dim.width)
		{
			// The extra 1 puts the menu's right edge one pixel left of the pointer.
			initialPosition.x -= dim.width + 1;
		}

		if ((initialPosition.y + dim.height) >= (disp.y + disp.height)
			&& (initialPosition.y - disp.y) > dim.height)
		{
			// Same rule vertically, so the menu opens above the pointer with its bottom edge one
			// pixel above it.
			initialPosition.y -= dim.height + 1;
		}

		SwingUtilities.convertPointFromScreen(initialPosition, c);

		return initialPosition;
	}

	/**
	 * A method that subclasses can implement to add additional sub-menus
	 * that should be displayed at the current popup mouse location. The
	 * method returns {@code true} if the popup should be displayed or
	 * {@code false} if the popup should be canceled.
	 *
	 * @param me the mouse event to show the popup
	 * @return {@code true} if the popup should be shown,
	 *     {@code false} if the popup should be canceled
	 */
	protected boolean prepareToShow(MouseEvent me)
	{
		return true; // Show the popup by default
	}
}
