/*
 * Provides a pop-up list of speakers, each row showing a level meter and a name, drawn in a
 * JWindow owned by the application frame. While the list is shown, key and mouse listeners sit on
 * the frame's glass pane, which gets focus. The arrow keys move a highlight that wraps at both
 * ends, Enter or Space picks the highlighted row, and Escape or a click on the glass pane closes
 * the list. Picking a row by key or mouse sends the single registered ActionListener an event
 * carrying the row index and the speaker name, then hides the list. hide removes the glass-pane
 * listeners that show installs.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.platform.Platform;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.UIManager;

public class RemoteMikeAdjustMenu
{
    /**
     * One row of the list: a level meter, a 6-pixel gap, then the speaker name.
     */
    private static class MenuItem extends JPanel
    {
        /**
         * A single left-aligned, gapless FlowLayout is shared by every row.
         */
        private static LayoutManager layout = new FlowLayout(FlowLayout.LEFT, 0, 0);
        private JLabel label = null;

        public MenuItem(String name, SpkrVUMeter vuMeter)
        {
            super(layout);

            setBorder(BorderFactory.createEmptyBorder(2, 10, 2, 10));
            setBackground(UIManager.getColor("MenuItem.background"));
            setForeground(UIManager.getColor("MenuItem.foreground"));
            setFont(UIManager.getFont("MenuItem.font"));

            add(vuMeter);
            // Each meter starts at zero when its row is created.
            vuMeter.setValue(0);
            vuMeter.setOpaque(false);

            add(Box.createHorizontalStrut(6));

            label = new JLabel(name);
            label.setOpaque(false);

            add(label);
        } // Constructor

        /**
         * Returns the label text rather than the component name. callActionListener uses it as the
         * action command.
         */
        public String getName()
        {
            return label.getText();
        } // getName

        public void setForeground(Color color)
        {
            super.setForeground(color);
            // The constructor calls this before the label exists, so the null check is required.
            if (label != null)
                label.setForeground(color);
        } // setForeground

    } // nested class MenuItem


    ActionListener actionListener = null;
    Component glassPane = null;
    /**
     * Index of the highlighted row, or -1 for none. Keyboard navigation and mouse hover both
     * update it.
     */
    int highlightIdx = -1;

    JPanel menu;
    JFrame frame;
    JWindow window;

    KeyListener keyListener;
    MouseListener mouseListener;


    RemoteMikeAdjustMenu(Frame frame)
    {
        // The frame must be a JFrame or this cast throws. show later takes the glass pane from it.
        this.frame = (JFrame) frame;
        window = new JWindow(frame);
        menu = (JPanel)window.getContentPane();
        menu.setLayout(new BoxLayout(menu, BoxLayout.Y_AXIS));
        // A gray line border is added for every look-and-feel except Aqua.
        if (Platform.getLAF() != Platform.LAF_AQUA)
            menu.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
        menu.setBackground(UIManager.getColor("Menu.background"));
        menu.setForeground(UIManager.getColor("Menu.foreground"));
        menu.setFont(UIManager.getFont("Menu.font"));

        // Keys reach this listener only while show has it on the focused glass pane.
        keyListener = new KeyAdapter()
        {
            public void keyReleased(KeyEvent ke)
            {
                MenuItem menuItem;
                switch (ke.getKeyCode())
                {
                case KeyEvent.VK_ESCAPE:
                    hide();
                    break;

                case KeyEvent.VK_ENTER:
                case KeyEvent.VK_SPACE:
                    // Enter or Space with no highlighted row does nothing and leaves the list
                    // open.
                    if (highlightIdx >= 0)
                    {
                        callActionListener(highlightIdx);
                        hide();
                    }
                    break;

                case KeyEvent.VK_UP:
                    if (highlightIdx >= 0)
                    {
                        menuItem = (MenuItem) menu.getComponent(highlightIdx);
                        menuItem.setBackground(
                            UIManager.getColor("MenuItem.background"));
                        menuItem.setForeground(
                            UIManager.getColor("MenuItem.foreground"));
                    }

                    // With no highlight (-1) the decrement gives -2, which wraps to the last row.
                    // With 3 rows, Up from row 0 goes to row 2.
                    if (--highlightIdx < 0)
                        highlightIdx = menu.getComponentCount() - 1;

                    menuItem = (MenuItem) menu.getComponent(highlightIdx);
                    menuItem.setBackground(
                            UIManager.getColor("MenuItem.selectionBackground"));
                    menuItem.setForeground(
                            UIManager.getColor("MenuItem.selectionForeground"));
                    break;

                case KeyEvent.VK_DOWN:
                    if (highlightIdx >= 0)
                    {
                        menuItem = (MenuItem) menu.getComponent(highlightIdx);
                        menuItem.setBackground(
                            UIManager.getColor("MenuItem.background"));
                        menuItem.setForeground(
                            UIManager.getColor("MenuItem.foreground"));
                    }

                    // With 3 rows, Down from -1 gives 0, and Down from row 2 gives 3, which wraps
                    // to 0.
                    if (++highlightIdx >= menu.getComponentCount())
                        highlightIdx = 0;

                    menuItem = (MenuItem) menu.getComponent(highlightIdx);
                    menuItem.setBackground(
                            UIManager.getColor("MenuItem.selectionBackground"));
                    menuItem.setForeground(
                            UIManager.getColor("MenuItem.selectionForeground"));
                    break;

                } // switch
            } // keyReleased

        };

        // A release on the glass pane, over the frame and not on a row, closes the list without
        // notifying the listener.
        mouseListener = new MouseAdapter()
        {
            public void mouseReleased(MouseEvent me)
            {
                hide();
            } // mouseReleased

        };

    } // constructor


    public void add(String speakerName, SpkrVUMeter vuMeter)
    {
        MenuItem menuItem = new MenuItem(speakerName, vuMeter);

        menuItem.addMouseListener( new MouseAdapter()
        {
            public void mouseReleased(MouseEvent me)
            {
                // The row's index comes from an identity search through the list's children.
                callActionListener(getMenuItemIndex(me.getSource()));
                hide();
            }

            public void mouseEntered(MouseEvent me)
            {
                MenuItem menuItem = (MenuItem) me.getSource();
                menuItem.setBackground(
                        UIManager.getColor("MenuItem.selectionBackground"));
                menuItem.setForeground(
                        UIManager.getColor("MenuItem.selectionForeground"));
                // Mouse hover moves the keyboard highlight too, so a later Enter acts on the
                // hovered row.
                highlightIdx = getMenuItemIndex(menuItem);
            }

            public void mouseExited(MouseEvent me)
            {
                MenuItem menuItem = (MenuItem) me.getSource();
                menuItem.setBackground(
                        UIManager.getColor("MenuItem.background"));
                menuItem.setForeground(
                        UIManager.getColor("MenuItem.foreground"));
                // Leaving a row clears the highlight entirely, not just that row's colors.
                highlightIdx = -1;
            }

        });

        menu.add(menuItem);

    } // add


    public void addActionListener(ActionListener l)
    {
        // Only one listener is kept. Adding the same listener again is allowed, but adding a
        // different one throws.
        if (actionListener != null && actionListener != l)
            throw new IllegalArgumentException("Too many listeners");

        actionListener = l;

    } // addActionListener


    private void callActionListener(int menuIdx)
    {
        if (actionListener != null)
        {
            MenuItem menuItem = (MenuItem) menu.getComponent(menuIdx);
            String name = menuItem.getName();
            // The row index travels as the event id and the speaker name as the action command.
            ActionEvent ae = new ActionEvent(menuItem, menuIdx, name);
            actionListener.actionPerformed(ae);
        }

    } // callActionListener


    /**
     * Compares by identity, and returns -1 if the object is not a row of this list.
     */
    private int getMenuItemIndex(Object menuItem)
    {
        int menuItemCnt = menu.getComponentCount();

        for (int i = 0;  i < menuItemCnt;  i++)
        {
            if (menu.getComponent(i) == menuItem)
                return i;
        }

        return -1;

    } // getMenuItemIndex


    public void hide()
    {
        if (window.isVisible())
            window.hide();

        // glassPane is cleared after the listeners are removed, so a repeated hide does nothing
        // more.
        if (glassPane != null)
        {
            glassPane.removeKeyListener(keyListener);
            glassPane.removeMouseListener(mouseListener);
            glassPane.setVisible(false);
            glassPane = null;
        }

    } // hide


    public void removeActionListener(ActionListener l)
    {
        if (actionListener == l)
            actionListener = null;

    } // removeActionListener


    public void show(Component parent)
    {
        // The window is packed first so that its size reflects the current rows before it is
        // positioned.
        window.pack();
        Dimension windowSize = window.getSize();
        Point parentLoc = parent.getLocationOnScreen();
        Dimension parentSize = parent.getSize();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

        // The window's left edge starts at the parent's horizontal center and flips left if it
        // would pass the screen's right edge. For example, with the parent at (100,50) and size
        // 40x20 and a 150x80 window, x is 120 and y is 50+10-80 = -20, so y moves down to 60.
        int x = parentLoc.x + parentSize.width / 2;
        if (x + windowSize.width > screen.width)
            x -= windowSize.width;

        int y = parentLoc.y + parentSize.height / 2 - windowSize.height;
        if (y < 0)
            y += windowSize.height;

        // Screen coordinates are turned back into parent-relative offsets, because the other show
        // adds the parent location again.
        show(parent, x - parentLoc.x, y - parentLoc.y);

    } // show


    public void show(Component parent, int x, int y)
    {
        Point parentLoc = parent.getLocationOnScreen();
        window.setLocation(parentLoc.x + x, parentLoc.y + y);

        // The glass pane is made visible and focused so that it receives the keys and clicks that
        // drive and dismiss the list.
        glassPane = frame.getGlassPane();
        glassPane.addKeyListener(keyListener);
        glassPane.addMouseListener(mouseListener);
        glassPane.setVisible(true);
        glassPane.requestFocus();
        // The window is packed again right before it is shown, so it is sized from the current
        // rows even when this method is called directly.
        window.pack();
        window.show();

    } // show

} // class RemoteMikeAdjustMenu
