/*
 * A button that shows its current color as an icon and toggles a popup holding a color chooser
 * each time it is pressed. Changes in the chooser flow back through setColor, which updates the
 * icon, repaints and fires CHOSEN_COLOR_PROP to listeners. While the popup is open, an
 * application-wide mouse listener closes it when a press lands outside both the popup and the
 * button. The popup field doubles as the open/closed flag, and the chooser panel is built once and
 * then reused.
 */
package com.dormelio.gui.component;

import com.dormelio.gui.GuiUtils;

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
 * Component used to pick one color with a JColorChooser.  Its use is similar
 * to a button, and when pressed, it will cause a popup window to appear with
 * which to choose the color.
 *
 */
public class PopupColorPicker
        extends JButton
{
    /**
     * a property change to identify the user selected colour
     */
    public static final String CHOSEN_COLOR_PROP = "QuickColorPicker.chosenColor";

    private static final int BORDER_WIDTH = 2;

    private ColorIcon icon;

    private Color defaultColor = null;

    private Color rolloverColor = Color.GRAY;
    private Color pressedColor = Color.DARK_GRAY;

    private Popup popup = null;
    private PopupPanel popupPanel = null;
    private final AWTEventListener popupCancelListener;

    public PopupColorPicker(Dimension dim, Color c)
    {
        // The icon is 4 pixels smaller on each axis so that it plus the 2-pixel border on every
        // side fills dim.
        icon = new ColorIcon(c, dim.width - 4, dim.height - 4);
        setIcon(icon);
        setDisabledIcon(icon);
        setBorder(new PickerBorder());
        setContentAreaFilled(false);
        setBorderPainted(true);
        setRolloverEnabled(true);

        addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                if (!isPopupShowing())
                {
                    showPopup();
                }
                else
                {
                    hidePopup();
                }
            }
        });

        // Registered only while the popup is visible; showPopup builds popupPanel before adding
        // this listener, so popupPanel is non-null here.
        popupCancelListener = new AWTEventListener()
        {
            public void eventDispatched(AWTEvent ev)
            {
                if (ev.getID() == MouseEvent.MOUSE_PRESSED)
                {
                    if (!(ev instanceof MouseEvent)) return;

                    MouseEvent me = (MouseEvent) ev;
                    Component cmp = me.getComponent();

                    // A press on the picker itself is left to the action listener; hiding here
                    // would let that listener reopen the popup at once.
                    if (cmp == PopupColorPicker.this) return;
                    if (popupPanel.isAncestorOf(cmp)) return;
                    // cmp may be a container holding the popup, such as its window, so the press
                    // point is mapped into popup coordinates and kept only if it falls inside the
                    // popup.
                    if (SwingUtilities.isDescendingFrom(popupPanel, cmp))
                    {
                        // if the popup is not the component clicked on, let it continue
                        Point pt = SwingUtilities.convertPoint
                                (cmp, me.getX(), me.getY(), popupPanel);

                        if (popupPanel.contains(pt)) return;
                    }

                    hidePopup();

                    if (UIManager.getBoolean("PopupMenu.consumeEventOnClose"))
                    {
                        me.consume();
                    }
                }
            }
        };
    }

    /**
     * Set the currently defined color for this picker.
     *
     * @param c the colour we wish this picker to display
     */
    public void setColor(Color c)
    {
        Color oldColor = icon.getColor();

        // don't do anything if the value doesn't change
        if (oldColor == c) return;
        // The equality checks also stop a loop: reopening the popup sets the chooser to this
        // color, its change listener calls back here with an equal value and returns.
        if ((oldColor != null) && oldColor.equals(c)) return;

        icon.setColor(c);

        repaint();

        firePropertyChange(CHOSEN_COLOR_PROP, oldColor, c);
    }

    /**
     * Get the currently defined color for this picker
     *
     * @return the current color for the picker
     */
    public Color getColor()
    {
        return icon.getColor();
    }

    private boolean isPopupShowing()
    {
        // A null popup means hidden; hidePopup clears it before hiding.
        return popup != null;
    }

    private void showPopup()
    {
        if (isPopupShowing()) return;

        // Syncs the reused chooser to the current color before showing it.
        JComponent content = getPopupPanel(getColor());

        // automatically hides the popup if the mouse is pressed outside of it

        Toolkit tk = Toolkit.getDefaultToolkit();
        tk.addAWTEventListener(popupCancelListener, 501L);

        Dimension dim = content.getPreferredSize();

        Point loc = getLocationOnScreen();

        Insets scrnInsets = new Insets(0, 0, 0, 0);

        // Whatever insets are written into scrnInsets are subtracted below, so the popup is kept
        // within the usable part of the screen.
        Rectangle scrnBounds = GuiUtils.getDeviceBounds(loc.x, loc.y, this, scrnInsets);
        scrnBounds.x += scrnInsets.left;
        scrnBounds.y += scrnInsets.top;
        scrnBounds.width -= scrnInsets.left + scrnInsets.right;
        scrnBounds.height -= scrnInsets.top + scrnInsets.bottom;

        loc.y += getHeight(); // place it first under the button

        // Example: screen spans x 0 to 1920, loc.x is 1800, popup width 300; 2100 passes the edge,
        // so loc.x becomes 1920 - 300 - 1 = 1619.
        if (loc.x + dim.width > scrnBounds.x + scrnBounds.width)
        {
            loc.x = scrnBounds.x + scrnBounds.width - dim.width - 1;
        }

        if (loc.x < scrnBounds.x)
        {
            loc.x = scrnBounds.x + 1;
        }

        if (loc.y + dim.height > scrnBounds.y + scrnBounds.height)
        {
            // Example: button top 1000, height 20, popup height 400, screen bottom 1080; loc.y was
            // 1020, 1420 overflows, so loc.y becomes 1020 - 20 - 400 = 600 and the popup ends at
            // the button's top edge.
            loc.y -= getHeight() + dim.height; // appear above the button
        }

        // Runs after the flip above, so a popup taller than the space on both sides is pinned to
        // the screen top.
        if (loc.y < scrnBounds.y)
        {
            loc.y = scrnBounds.y + 1;
        }

        PopupFactory f = PopupFactory.getSharedInstance();
        // The returned Popup is stored, which marks the picker as showing until hidePopup runs.
        popup = f.getPopup(this, content, loc.x, loc.y);
        popup.show();
    }

    private void hidePopup()
    {
        // The field is cleared before hide so the picker already counts as closed while the popup
        // is being torn down.
        Popup p = popup;

        popup = null;

        if (p != null) p.hide();

        Toolkit tk = Toolkit.getDefaultToolkit();
        // Stops watching global mouse presses once closed, pairing with the add in showPopup.
        tk.removeAWTEventListener(popupCancelListener);
    }

    /**
     * Builds the panel on first use and afterwards only updates its color, so chooser state
     * persists between showings.
     */
    private PopupPanel getPopupPanel(Color col)
    {
        if (popupPanel == null)
        {
            popupPanel = new PopupPanel(col);
        }
        else
        {
            popupPanel.setColor(col);
        }

        return popupPanel;
    }

    private class PopupPanel extends JPanel
    {
        private JColorChooser chooser;

        PopupPanel(Color col)
        {
            super(new BorderLayout());

            setOpaque(true);

            chooser = new JColorChooser();

            // A null color leaves the chooser at its default selection instead of passing null in.
            if (col != null) chooser.setColor(col);

            add(chooser, BorderLayout.CENTER);

            // we don't care about the preview area
            chooser.setPreviewPanel(new JPanel());

            // Every selection change is pushed straight to the picker, so no confirm step exists;
            // the picker updates live while the user drags.
            chooser.getSelectionModel().addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent ev)
                {
                    ColorSelectionModel cm = chooser.getSelectionModel();
                    Color c = cm.getSelectedColor();
                    PopupColorPicker.this.setColor(c);
                }
            });
        }

        public void setColor(Color col)
        {
            // Ignores null, so a picker with no color keeps whatever the chooser last showed.
            if (col != null) chooser.setColor(col);
        }
    }

    private static class PickerBorder
            implements Border
    {
        public Insets getBorderInsets(Component c)
        {
            return new Insets(BORDER_WIDTH, BORDER_WIDTH,
                              BORDER_WIDTH, BORDER_WIDTH);
        }

        public boolean isBorderOpaque()
        {
            return false;
        }

        public void paintBorder(Component cmp, Graphics g,
                                int x, int y, int w, int h)
        {
            PopupColorPicker picker = (PopupColorPicker) cmp;

            ButtonModel model = picker.getModel();

            Color c = null;

            // Checks run in priority order: disabled beats pressed, pressed beats rollover; a null
            // defaultColor means no border is drawn at rest.
            if (!model.isEnabled())
            {
                c = Color.GRAY;
            }
            else if (model.isArmed())
            {
                c = picker.pressedColor;
            }
            else if (model.isRollover())
            {
                c = picker.rolloverColor;
            }
            else
            {
                c = picker.defaultColor;
            }

            if (c != null)
            {
                g.setColor(c);
                // The side strips start below the top and stop above the bottom strip, so the four
                // corners are not painted twice.
                g.fillRect(x, y, w, BORDER_WIDTH); // top
                g.fillRect(x, y + h - BORDER_WIDTH, w, BORDER_WIDTH); // bottom
                g.fillRect(x, y + BORDER_WIDTH, BORDER_WIDTH, h - 2 * BORDER_WIDTH); // left
                g.fillRect(x + w - BORDER_WIDTH, y + BORDER_WIDTH, BORDER_WIDTH, h - 2 * BORDER_WIDTH); // right
            }
        }
    }
}
