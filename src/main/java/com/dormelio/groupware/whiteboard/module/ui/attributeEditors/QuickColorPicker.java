package com.dormelio.groupware.whiteboard.module.ui.attributeEditors;

import com.dormelio.gui.GuiUtils;

import com.dormelio.gui.component.ColorIcon;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Button showing a ColorIcon that toggles a JColorChooser popup. Color changes are reported as
 * CHOSEN_COLOR_PROP property changes.
 */
public class QuickColorPicker extends JButton
{
	/**
	 * Property name of chosen color.
	 */
	public static final String CHOSEN_COLOR_PROP = "QuickColorPicker.chosenColor";

	// ******** STATIC CONSTANTS ********

	private static final int BORDER_WIDTH = 2;

	// ******** MEMBER VARIABLES ********

	private ColorIcon icon;
	private Color defaultColor = null;
	private Color rolloverColor = Color.GRAY;
	private Color pressedColor = Color.DARK_GRAY;
	private Popup popup = null;
	private PopupPanel popupPanel = null;
	private final AWTEventListener popupCancelListener;

	// ******** CONSTRUCTORS ********

	/**
	 * Create a new QuickColorPicker with the specified width and height.
	 *
	 * @param dim the dimensions for the color picker.
	 * @param c the initial color.
	 */
	public QuickColorPicker(Dimension dim, Color c)
	{
		// The icon is 4 pixels smaller on each axis to leave room for the 2-pixel border on every
		// side. For example, 24x24 gives a 20x20 icon.
		icon = new ColorIcon(c, dim.width - 4, dim.height - 4);
		setIcon(icon);
		setDisabledIcon(icon);
		setBorder(new PickerBorder());
		setContentAreaFilled(false);
		setBorderPainted(true);
		setRolloverEnabled(true);

		// Run the popup when the user clicks the button
		addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				if (!isPopupShowing())
					showPopup();
				else
					hidePopup();
			}
		});

		// This listener catches AWT events and closes the popup whenever a
		// mouse press occurs on another component.
		popupCancelListener = new AWTEventListener()
		{
			public void eventDispatched(AWTEvent ev)
			{
				if (ev.getID() != MouseEvent.MOUSE_PRESSED)
					return;

				if (!(ev instanceof MouseEvent))
					return;

				MouseEvent me = (MouseEvent)ev;
				Component cmp = me.getComponent();
				// If the event occurred on the picker, the popup will take care of
				// the event itself.
				if (cmp == QuickColorPicker.this)
					return;

				// Presses inside the popup itself don't cancel it.
				if (popupPanel.isAncestorOf(cmp))
					return;

				// If the cursor is over the title bar of the window, the
				// 'cmp' variable will actually be set to the main frame,
				// not to the popup.  We need to see if it's over the
				// popup and ignore the event in that case.
				if (SwingUtilities.isDescendingFrom(popupPanel, cmp))
				{
					Point pt = SwingUtilities.convertPoint(cmp, me.getX(), me.getY(), popupPanel);
					if (popupPanel.contains(pt))
						return;
				}

				// Anywhere else and the user is probably trying to interact
				// with some other component.
				hidePopup();
				// Consuming the event follows the look and feel, so the closing press does not
				// also reach the other component.
				if (UIManager.getBoolean("PopupMenu.consumeEventOnClose"))
					me.consume();
			}
		};
	}

	// ******** PUBLIC METHODS ********

	/**
	 * Set the current color.  <code>CHOSEN_COLOR_PROP</code> property
	 * change event is fired when the color is changed.
	 */
	public void setColor(Color c)
	{
		Color oldColor = icon.getColor();
		// The identity check covers two nulls, and equals covers distinct equal colors. No event
		// is fired for an unchanged color.
		if (oldColor == c)
			return;
		if (oldColor != null && oldColor.equals(c))
			return;
		icon.setColor(c);
		repaint();
		firePropertyChange(CHOSEN_COLOR_PROP, oldColor, c);
	}

	/**
	 * Get the current color.
	 */
	public Color getColor()
	{
		return icon.getColor();
	}

	// ******** PRIVATE METHODS ********

	private boolean isPopupShowing()
	{
		return popup != null;
	}

	private void showPopup()
	{
		if (isPopupShowing())
			return;

		JComponent content = getPopupPanel(getColor());

		Toolkit tk = Toolkit.getDefaultToolkit();
		// The listener ignores everything but mouse presses, whatever this mask admits.
		tk.addAWTEventListener(popupCancelListener, 501L);

		Dimension dim = content.getPreferredSize();
		Point loc = getLocationOnScreen();

		Insets scrnInsets = new Insets(0, 0, 0, 0);
		// The bounds are shrunk by whatever insets getDeviceBounds reports, keeping the popup
		// within that area.
		Rectangle scrnBounds = GuiUtils.getDeviceBounds(loc.x, loc.y, this, scrnInsets);
		scrnBounds.x += scrnInsets.left;
		scrnBounds.y += scrnInsets.top;
		scrnBounds.width -= scrnInsets.left + scrnInsets.right;
		scrnBounds.height -= scrnInsets.top + scrnInsets.bottom;

		// Offset the popup so it directly abuts against the color picker.
		loc.y += getHeight();

		if ((loc.x + dim.width) > (scrnBounds.x + scrnBounds.width))
			loc.x = scrnBounds.x + scrnBounds.width - dim.width - 1;

		// This runs after the right-edge clamp, so the left edge wins when the popup is wider than
		// the screen.
		if (loc.x < scrnBounds.x)
			loc.x = scrnBounds.x + 1;

		// Flipping above moves the popup up by the picker height plus its own height.
		if ((loc.y + dim.height) > (scrnBounds.y + scrnBounds.height))
		{
			// Move the popup above the picker.
			loc.y -= getHeight() + dim.height;
		}

		// If it's off the top, put it just below the top of the screen.
		if (loc.y < scrnBounds.y)
			loc.y = scrnBounds.y + 1;

		PopupFactory f = PopupFactory.getSharedInstance();
		// isPopupShowing keys on this field, so it must be set only after showing succeeds.
		popup = f.getPopup(this, content, loc.x, loc.y);
		popup.show();
	}

	private void hidePopup()
	{
		Popup p = popup;
		// The field is cleared first, and the listener is removed even if no popup was shown.
		popup = null;
		if (p != null)
			p.hide();

		Toolkit tk = Toolkit.getDefaultToolkit();
		tk.removeAWTEventListener(popupCancelListener);
	}

	private PopupPanel getPopupPanel(Color col)
	{
		// The panel is reused across popups. A null color leaves the chooser at its previous
		// selection.
		if (popupPanel == null)
			popupPanel = new PopupPanel(col);
		else
			popupPanel.setColor(col);
		return popupPanel;
	}

	// ******** INNER CLASSES ********

	/**
	 * This is the main component of the popup.  It's just a
	 * JColorChooser with special behaviors.
	 */
	private class PopupPanel extends JPanel
	{
		private JColorChooser chooser;

		PopupPanel(Color col)
		{
			super(new BorderLayout());
			setOpaque(true);
			chooser = new JColorChooser();
			if (col != null)
				chooser.setColor(col);
			add(chooser, BorderLayout.CENTER);
			// no preview panel - we display color directly in the
			// quick picker.
			chooser.setPreviewPanel(new JPanel());
			// Need to set the color to the picker whenever the color choosers
			// color changes.
			chooser.getSelectionModel().addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent ev)
				{
					ColorSelectionModel cm = chooser.getSelectionModel();
					Color c = cm.getSelectedColor();
					QuickColorPicker.this.setColor(c);
				}
			});
		}

		/**
		 * Set the currently selected color.
		 */
		public void setColor(Color col)
		{
			if (col != null)
				chooser.setColor(col);
		}
	}

	/**
	 * This border just draws a small line around the button whenever some
	 * action occurs, like a mouse rollover, click, etc.
	 */
	private static class PickerBorder implements Border
	{
		public Insets getBorderInsets(Component cmp)
		{
			return new Insets(BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH);
		}

		public boolean isBorderOpaque()
		{
			return false;
		}

		public void paintBorder(Component cmp, Graphics g, int x, int y, int w, int h)
		{
			QuickColorPicker picker = (QuickColorPicker)cmp;
			ButtonModel model = picker.getModel();
			// draw the small rectangle using the default colors, arming
			// colors and rollover colors.
			Color c = null;
			// Precedence is disabled, then armed, then rollover, then default. A null color draws
			// no border, so the border is blank at rest while defaultColor is null.
			if (!model.isEnabled())
				c = Color.GRAY;
			else if (model.isArmed())
				c = picker.pressedColor;
			else if (model.isRollover())
				c = picker.rolloverColor;
			else
				c = picker.defaultColor;

			if (c != null)
			{
				g.setColor(c);
				g.fillRect(x, y, w, BORDER_WIDTH);
				g.fillRect(x, y + h - BORDER_WIDTH - 1, w, BORDER_WIDTH);
				g.fillRect(x, y + BORDER_WIDTH, BORDER_WIDTH, h - 2 * BORDER_WIDTH);
				g.fillRect(x + w - BORDER_WIDTH, y + BORDER_WIDTH, BORDER_WIDTH,
						h - 2 * BORDER_WIDTH);
			}
		}
	}

}
