package com.dormelio.gui;

import com.dormelio.platform.Platform;

import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * <code>CMenuButton</code> is a toggle button with a menu associated with it.
 * The menu is opened when the button is pressed, and the button is
 * deselected when the menu is hidden.
 */
public class CMenuButton extends JToggleButton
{
	/**
	 * Menu items to be displayed on activation.
	 */
	private CPopupMenu menu;

	/**
	 * No args constructor builds a button with no text or icon
	 */
	public CMenuButton()
	{
		super();
		init();
	}

	/**
	 * Set up a menu button using the icon as the button face.
	 * @param icon
	 */
	public CMenuButton(Icon icon)
	{
		super(icon);
		init();
	}

	/**
	 * Set up a menu button using the text as the button face.
	 * @param text
	 */
	public CMenuButton(String text)
	{
		super(text);
		init();
	}

	/**
	 * Set up a menu button using the text and icon as the
	 * button face.
	 * @param text
	 * @param icon
	 */
	public CMenuButton(String text, Icon icon)
	{
		super(text, icon);
		init();
	}

	/**
	 * Initialization for <code>add()</code>ing menu items, accessors
	 * for menu, add listeners, etc.
	 */
	private void init()
	{
		// Created first because the listeners registered below refer to it.
		menu = new CPopupMenu();
		Font f = getFont();
		setHorizontalTextPosition(LEFT);

		// Toolbar-style button under the Mac look and feel.
		if (Platform.getLAF() == 502)
		{
			putClientProperty("JButton.buttonType", "toolbar");
			// A copy of the font is not a UIResource, so a later look-and-feel update leaves it in
			// place.
			setFont(new Font(f.getName(), f.getStyle(), f.getSize()));
			Insets m = getMargin();
			// Widens the left and right margins by 4 pixels each.
			setMargin(new Insets(m.top, m.left + 4, m.bottom, m.right + 4));
		}

		addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Opens the menu just below the button, aligned with its left edge.
				menu.show(CMenuButton.this, 0, getSize().height);
			}
		});

		menu.addPopupMenuListener(new PopupMenuListener()
		{
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				// Subclasses fill the menu here, each time just before it appears.
				populateMenu();
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
				// Deselecting on hide keeps the toggle from staying pressed after the menu closes.
				setSelected(false);
				clearMenu();
			}

			public void popupMenuCanceled(PopupMenuEvent e)
			{
				// Cancelling usually also hides the popup, so clearMenu may run twice; overrides
				// should allow that.
				setSelected(false);
				clearMenu();
			}
		});
	}

	/**
	 * A callback method invoked each time the menu is shown (becomes visible).
	 */
	public void populateMenu()
	{
	}

	/**
	 * A callback method invoked each time the menu is hidden (becomes invisible).
	 */
	public void clearMenu()
	{
	}

	/**
	 * Appends the specified menu item to the end of the existing menu.
	 * @param menuItem
	 */
	public void add(JMenuItem menuItem)
	{
		// Items go into the popup, not into the button itself.
		menu.add(menuItem);
	}

	/**
	 * Appends a new separator at the end of the menu.
	 */
	public void addSeparator()
	{
		menu.addSeparator();
	}

	/**
	 * Removes the specified menu item from the menu if present.
	 * @param menuItem
	 */
	public void remove(JMenuItem menuItem)
	{
		menu.remove(menuItem);
	}

	/**
	 * Removes all menu items in the menu.
	 */
	public void removeAll()
	{
		menu.removeAll();
	}
}
