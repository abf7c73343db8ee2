package com.dormelio.gui.component;

import com.dormelio.gui.swing.CPopupMenu;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A popup menu that displays a list of items in a way that looks very much
 * like a PopUpMenu.  This uses scrolling and will not grow larger than half
 * the screen.
 *
 */
public class ScrollPopUp extends CPopupMenu
{
	/**
	 * Hovering selects an item. Selecting one tells the popup, which deselects the previous item,
	 * so at most one item is highlighted.
	 */
	private static final class ScrollablePopUpItem extends JButton
	{
		/**
		 * These are read once when the class loads, so a later look-and-feel change does not
		 * update them.
		 */
		private static final Color FG_COLOR = UIManager.getColor("MenuItem.foreground");
		private static final Color BG_COLOR = UIManager.getColor("MenuItem.background");
		private static final Color SELECTED_FG_COLOR = UIManager.getColor("MenuItem.selectionForeground");
		private static final Color SELECTED_BG_COLOR = UIManager.getColor("MenuItem.selectionBackground");

		private ScrollPopUp parent;

		ScrollablePopUpItem(ScrollPopUp parent)
		{
			// Uses the basic button UI whatever look and feel is installed.
			setUI(BasicButtonUI.createUI(this));
			addMouseListener(createMouseListener());
			this.parent = parent;
		}

		private MouseListener createMouseListener()
		{
			return new MouseAdapter()
			{
				public void mouseEntered(MouseEvent event)
				{
					setSelected(true);
				}

				public void mouseExited(MouseEvent event)
				{
					setSelected(false);
				}
			};
		}

		public void setSelected(boolean selected)
		{
			super.setSelected(selected);
			if(selected){
				setColors(SELECTED_FG_COLOR, SELECTED_BG_COLOR);
				// The false branch never calls back to the parent, so deselecting from selected()
				// cannot recurse.
				parent.selected(this);
			} else {
				setColors(FG_COLOR, BG_COLOR);
			}
		}

		private void setColors(Color fg, Color bg)
		{
			setForeground(fg);
			setBackground(bg);
		}
	}

	private JScrollPane scrollPane = new JScrollPane();
	private JPanel menuList = new JPanel();
	private int indexCount;
	private GridBagConstraints gbc = new GridBagConstraints();

	public ScrollPopUp()
	{
		scrollPane.setViewportView(menuList);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(null);
		menuList.setLayout(new GridLayout(0, 1));
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(scrollPane);
	}

	public Component add(String itemText, ActionListener listener)
	{
		JButton b = addString(itemText);
		b.addActionListener(listener);

		return b;
	}

	/**
	 * Sums the item heights and takes the widest item, plus fixed padding,
	 * limited to half the screen height.
	 */
	public Dimension getPreferredSize()
	{
		// Example: three items 20 high with the widest 100 wide give 68 by 130. On a 1080-high
		// screen the height cap is 540.
		Component[] components = menuList.getComponents();
		Dimension d = new Dimension();
		for (int i = 0; i < components.length; i++)
		{
			if(components[i].getPreferredSize().width > d.width)
				d.width = components[i].getPreferredSize().width;
			d.height += components[i].getPreferredSize().height;
		}
		d.height += 8;
		d.width += 30;
		d.height = Math.min(d.height,
				(Toolkit.getDefaultToolkit().getScreenSize().height / 2));
		return d;
	}

	public void setSelected(Component selection)
	{
		if (selection instanceof ScrollablePopUpItem)
		{
			((ScrollablePopUpItem) selection).setSelected(true);
		}
	}

	/**
	 * Clears only the item panel; the scroll pane stays in the popup. Dropping lastSelected means
	 * a removed item is never deselected later.
	 */
	@Override
	public void removeAll()
	{
		menuList.removeAll();
		lastSelected = null;
	}

	private ScrollablePopUpItem lastSelected;

	/**
	 * Throws an UnsupportedOperationException, because add(JMenuItem) doesn't
	 * work.
	 */
	@Override
	@Deprecated
	public JMenuItem add(JMenuItem menuItem)
	{
		throw new UnsupportedOperationException("Can not use " +
				"JMenuItem with ScrollPopUp, tried it, doesn't work.");
	}

	private void selected(ScrollablePopUpItem selected)
	{
		// Skipping the same item keeps a re-entered item highlighted.
		if(lastSelected != null && lastSelected != selected)
			lastSelected.setSelected(false);
		menuList.scrollRectToVisible(selected.getBounds());
		lastSelected = selected;
	}

	/**
	 * Adds the specified button to the menu.
	 *
	 * @param button The button to add.
	 */
	private void add(JButton button)
	{
		// Applies the normal colors, which the item constructor does not set.
		button.setSelected(false);
		menuList.add(button, gbc);
	}

	/**
	 * Adds the specified string to the menu.
	 *
	 * @param s	The text.
	 * @return	The newly created button.
	 */
	private JButton addString(String s)
	{
		JButton b = new ScrollablePopUpItem(this);
		b.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 0));
		b.setText(s);
		b.setHorizontalAlignment(SwingConstants.LEFT);
		add(b);
		return b;
	}

}
