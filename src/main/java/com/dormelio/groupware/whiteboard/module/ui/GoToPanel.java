/*
 * Shows a popup list of the visible screens under one parent node in sorted order, and navigates
 * to the screen the user picks. The constructor registers with the data model and fills two
 * parallel lists, screens and listModel, whose indices always match; nodeAdded and nodeRemoved
 * keep them in step while holding the data model's lock. show adds the panel to the desktop's
 * popup layer, then positions, sizes and focuses it. Choosing another entry, clicking the current
 * entry, or losing focus calls close.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.compatibility.Utils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DataModelListener;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.util.CList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This is the panel that pops up with a list of screen titles for a given panel.
 *
 */
public class GoToPanel extends JPanel implements ChangeListener, FocusListener,
		DataModelListener, ListSelectionListener, MouseListener
{
	/**
	 * The maximum number of items to show in the goto drop down
	 */
	private final static int POPUP_DROP_MAXIMUM = 20;

	/**
	 * Sorted ScreenModel objects; entry i is the screen whose name is at row i of listModel.
	 */
	private ArrayList screens = new ArrayList();
    private WhiteboardContext context;
	private JList list = null;
	private boolean inDialog = false;
    private WBNode parent;
	private DefaultListModel listModel;

	private JComponent hostParent = null;
	private JDesktopPane desktop;
	private JScrollPane scroller = null;
	/**
	 * Row of the current screen, or -1 until show finds it; used to tell the newly picked row from
	 * the old one.
	 */
	private int screenIndex = -1;

	public GoToPanel(WhiteboardContext context, String title, WBNode parent)
	{
		setLayout(new BorderLayout());
		setBackground(((Component) context.getBean()).getBackground());

        this.context = context;
        this.parent = parent;

		setBorder(new EmptyBorder(0, 0, 0, 0));

		context.getDataModel().addDataModelListener(this);

		Iterator iter = parent.iterateScreens();
        Object object;

		while (iter.hasNext())
		{
            object = iter.next();

            if (object instanceof ScreenModel && (((ScreenModel) object).isVisible()))
                screens.add(object);
		}

		// Names are added in sorted order below, so the two lists line up by index.
		Collections.sort(screens);

		iter = screens.iterator();

		listModel = new DefaultListModel();

		while (iter.hasNext())
			listModel.addElement(((ScreenModel) iter.next()).getScreenName());

		list = new CList(listModel);

		list.setFont(context.getDisplayFont());
		list.addMouseListener(this);
	}

	public void addItem(WhiteboardContext context, ScreenModel target)
	{
        nodeAdded(target, parent);
	}

	/**
	 * A new screen was created
	 */
	public void nodeAdded(WBNode addedNode, WBNode parentNode)
	{
		synchronized (context.getDataModel())
		{
			if (parentNode == parent)
			{
				// Hidden screens and screens already listed are skipped.
				if (addedNode instanceof ScreenModel && ((ScreenModel) addedNode).isVisible() && !screens.contains(addedNode))
				{
					screens.add(addedNode);

					Collections.sort(screens);

					// After the re-sort, the node's position gives the row for its name: with [A,
					// C], adding B sorts to [A, B, C], and B's name goes in at row 1.
					int index = screens.indexOf(addedNode);

					listModel.add(index, ((ScreenModel) addedNode).getScreenName());

					setSize();
				}
			}
		}
	}

	public void nodeRemoved(WBNode removedNode, int removedIndex, WBNode parentNode)
	{
		synchronized (context.getDataModel())
		{
			if (parentNode == parent)
			{
				// A node that was never listed gives -1, and nothing changes.
				int index = screens.indexOf(removedNode);

				if (index >= 0 && index < screens.size())
				{
					screens.remove(index);

					listModel.remove(index);

					setSize();
				}
			}
		}
	}

	/**
	 * Add this dialog to the popup layer and show it at the requested location
	 */
	public void show(ScreenModel currentScreen, JComponent hostParent, int x, int y)
	{
		synchronized (context.getDataModel())
		{
			// Find the Current screen

			if (currentScreen != null && screens.contains(currentScreen))
			{
				screenIndex = screens.indexOf(currentScreen);

				// The selection listener is not yet attached, so this preselection does not
				// trigger navigation.
				list.setSelectedIndex(screenIndex);
			}
		}

		this.hostParent = hostParent;

		desktop = Utils.getDesktopPane(context.getBean());
		desktop.addMouseListener(this);

		scroller = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		scroller.setBorder(new EmptyBorder(0, 0, 0, 0));
		add(scroller, BorderLayout.CENTER);

		list.addListSelectionListener(this);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Translates the host-relative point into desktop coordinates, because the panel lives on
		// the desktop.
		setLocation(SwingUtilities.convertPoint(hostParent, x, y, desktop));

		desktop.add(this, JLayeredPane.POPUP_LAYER);

		// Sizing needs the location and the desktop set above.
		setSize();

		// Viewport changes, such as a scroll bar appearing, trigger a resize so the padding
		// includes the bar.
		scroller.getViewport().addChangeListener(this);
		validate();

		if (screenIndex >= 0)
			list.ensureIndexIsVisible(screenIndex);

		addFocusListener(this);

		// Focus is needed so that a click elsewhere fires focusLost and closes the popup.
		requestFocus();

		repaint();

	}

	void close()
	{
		synchronized (context.getDataModel())
		{
			removeFocusListener(this);

			if (desktop != null)
				desktop.removeMouseListener(this);

			if (getParent() != null)
			{
				getParent().repaint();

				getParent().remove(this);

                context.getDataModel().removeDataModelListener(this);
			}
		}
	}

	/**
	 * The user clicked on an item.
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		synchronized (context.getDataModel())
		{
			// A selection event covers the old and new rows; the end that differs from screenIndex
			// is the new pick. With current row 2, picking 5 gives first 2 and last 5, so index 5;
			// picking 0 gives first 0.
			int index = e.getFirstIndex() == screenIndex ? e.getLastIndex() : e.getFirstIndex();

			ScreenModel target = (ScreenModel) screens.get(index);

            context.getController().gotoUIScreen(((WBNode) target).getObjectID(), false);

			close();
		}
    }

	public void mouseClicked(MouseEvent e)
	{
		int i = list.locationToIndex(e.getPoint());

		// Clicking the already-selected current row changes no selection, so valueChanged never
		// runs; this closes the popup instead.
		if (i == screenIndex)
			close();
	}

	public void mousePressed(MouseEvent e)
	{}

	public void mouseReleased(MouseEvent e)
	{}

	/**
	 * Track whether the cursor moved out of the popup and this panel.
	 */
	public void mouseEntered(MouseEvent e)
	{
		inDialog = true;
	}

	public void mouseExited(MouseEvent e)
	{
		inDialog = false;
	}

	private void setSize()
	{
		// With 35 screens, 20 rows show and the rest scroll; with 3 screens, 3 rows.
		list.setVisibleRowCount(Math.min(POPUP_DROP_MAXIMUM, listModel.getSize()));

		Dimension scrollerSize = list.getPreferredScrollableViewportSize();

		// Six pixels of padding on each axis, plus the width or height of any scroll bar that is
		// showing.
		int widthPad = 6;
		int heightPad = 6;

		if (scroller != null && scroller.getVerticalScrollBar() != null && scroller.getVerticalScrollBar().isShowing())
			widthPad += scroller.getVerticalScrollBar().getWidth();

		if (scroller != null && scroller.getHorizontalScrollBar() != null && scroller.getHorizontalScrollBar().isShowing())
			heightPad += scroller.getHorizontalScrollBar().getHeight();

		// Shift the panel left if it would run past the right edge of the desktop
		if (scrollerSize.width + widthPad < desktop.getWidth() && scrollerSize.width + widthPad > desktop.getWidth() - getLocation().x)
			setLocation(desktop.getWidth() - (scrollerSize.width + widthPad), getLocation().y);

		// Width and height are capped at the space left between the panel's origin and the
		// desktop's right and bottom edges.
		int width = Math.min(scrollerSize.width + widthPad, desktop.getWidth() - getLocation().x);

		int height = Math.min(scrollerSize.height + heightPad, desktop.getHeight() - getLocation().y);

		scrollerSize.setSize(width, height);

		setSize(scrollerSize);

		if (getParent() != null)
			getParent().repaint();
	}

	/**
	 * Keep the panel sized to fit the list of screens
	 */
	public void stateChanged(ChangeEvent e)
	{
		setSize();
	}

	public void focusGained(FocusEvent e)
	{
	}

	public void focusLost(FocusEvent e)
	{
		close();
	}
}
