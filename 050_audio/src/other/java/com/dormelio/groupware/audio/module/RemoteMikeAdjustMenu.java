/*
 * Shows a small popup in a JWindow owned by the frame, where each row holds a speaker VU meter and
 * a name label. show() places the window and puts key and mouse listeners on the frame's glass
 * pane, so arrow keys move the highlight, Enter or Space picks a row, and a click or Escape closes
 * the popup. hide() takes those listeners off again. Picking a row by mouse or key sends the
 * single ActionListener an event whose id is the row index and whose command is the row's label
 * text. highlightIdx is shared by mouse hover and keyboard navigation.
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
    JFrame frame;
    JPanel menu;
    JWindow window;
    /**
     * Non-null only between show() and hide(); hide() uses it to find the listeners it must remove
     * and the pane it must hide.
     */
    Component glassPane = null;
    KeyListener keyListener;
    MouseListener mouseListener;
    ActionListener actionListener = null;
    /**
     * Index of the highlighted row in menu, or -1 when no row is highlighted.
     */
    int highlightIdx = -1;


    RemoteMikeAdjustMenu(Frame frame)
    {
        // The cast requires a JFrame; its glass pane is what catches input while the popup is
        // open.
        this.frame = (JFrame)frame;
        window = new JWindow(frame);
        menu = (JPanel)window.getContentPane();
        menu.setLayout(new BoxLayout(menu, BoxLayout.Y_AXIS));
        // The gray line border is left off for one look-and-feel id reported by Platform.
        if (Platform.getLAF() != 502)
        {
            menu.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
        }
        menu.setBackground(UIManager.getColor("Menu.background"));
        menu.setForeground(UIManager.getColor("Menu.foreground"));
        menu.setFont(UIManager.getFont("Menu.font"));
        keyListener = new KeyAdapter()
        {
            // These keys arrive on the glass pane, which show() makes visible and focused.
            public void keyReleased(KeyEvent ke)
            {
                switch(ke.getKeyCode())
                {
                    case KeyEvent.VK_ENTER:
                    case KeyEvent.VK_SPACE:
                        // Enter or Space with no highlighted row does nothing and leaves the popup
                        // open.
                        if (highlightIdx >= 0)
                        {
                            callActionListener(highlightIdx);
                            hide();
                        }
                        break;

                    case KeyEvent.VK_ESCAPE:
                        hide();
                        break;

                    case KeyEvent.VK_UP:
                        if (highlightIdx >= 0)
                        {
                            MenuItem menuItem = (MenuItem)menu.getComponent(highlightIdx);
                            menuItem.setBackground(UIManager.getColor("MenuItem.background"));
                            menuItem.setForeground(UIManager.getColor("MenuItem.foreground"));
                        }

                        // The highlight moves up and wraps to the last row: with 3 rows, index 0
                        // goes to -1 and then to 2, and from -1 it goes to -2 and then also to 2.
                        if (--highlightIdx < 0)
                        {
                            highlightIdx = menu.getComponentCount() - 1;
                        }

                        {
                            MenuItem menuItem = (MenuItem)menu.getComponent(highlightIdx);
                            menuItem.setBackground(
                                UIManager.getColor("MenuItem.selectionBackground"));
                            menuItem.setForeground(
                                UIManager.getColor("MenuItem.selectionForeground"));
                        }
                        break;

                    case KeyEvent.VK_DOWN:
                        if (highlightIdx >= 0)
                        {
                            MenuItem menuItem = (MenuItem)menu.getComponent(highlightIdx);
                            menuItem.setBackground(UIManager.getColor("MenuItem.background"));
                            menuItem.setForeground(UIManager.getColor("MenuItem.foreground"));
                        }

                        // The highlight moves down and wraps to the first row: with 3 rows, index
                        // 2 goes to 3 and then to 0, and from -1 it goes to 0.
                        if (++highlightIdx >= menu.getComponentCount())
                        {
                            highlightIdx = 0;
                        }

                        {
                            MenuItem menuItem = (MenuItem)menu.getComponent(highlightIdx);
                            menuItem.setBackground(
                                UIManager.getColor("MenuItem.selectionBackground"));
                            menuItem.setForeground(
                                UIManager.getColor("MenuItem.selectionForeground"));
                        }
                        break;
                }
            }
        };

        mouseListener = new MouseAdapter()
        {
            // A release on the glass pane, that is over the frame but outside the popup window,
            // closes the popup without firing the listener.
            public void mouseReleased(MouseEvent me)
            {
                hide();
            }
        };
    }


    /**
     * Rows are appended, so a row's position in menu, and therefore the index reported in its
     * action event, follows the order of add calls.
     */
    public void add(String name, SpkrVUMeter vuMeter)
    {
        MenuItem menuItem = new MenuItem(name, vuMeter);
        menuItem.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent me)
            {
                callActionListener(getMenuItemIndex(me.getSource()));
                hide();
            }

            public void mouseEntered(MouseEvent me)
            {
                MenuItem menuItem = (MenuItem)me.getSource();
                menuItem.setBackground(UIManager.getColor("MenuItem.selectionBackground"));
                menuItem.setForeground(UIManager.getColor("MenuItem.selectionForeground"));
                // Hover updates highlightIdx, so arrow keys continue from the hovered row.
                highlightIdx = getMenuItemIndex(menuItem);
            }

            public void mouseExited(MouseEvent me)
            {
                MenuItem menuItem = (MenuItem)me.getSource();
                menuItem.setBackground(UIManager.getColor("MenuItem.background"));
                menuItem.setForeground(UIManager.getColor("MenuItem.foreground"));
                // Leaving a row clears the highlight, so the next Up starts from the last row and
                // the next Down from the first.
                highlightIdx = -1;
            }
        });

        menu.add(menuItem);
    }


    /**
     * Only one listener is allowed; adding the same one again is accepted, while adding a
     * different one throws.
     */
    public void addActionListener(ActionListener l)
    {
        if (actionListener != null && actionListener != l)
        {
            throw new IllegalArgumentException("Too many listeners");
        }
        actionListener = l;
    }


    final void callActionListener(int menuIdx)
    {
        if (actionListener != null)
        {
            MenuItem menuItem = (MenuItem)menu.getComponent(menuIdx);
            String name = menuItem.getName();
            // The event id carries the row index, and the command is the row's label text taken
            // from MenuItem.getName.
            ActionEvent ae = new ActionEvent(menuItem, menuIdx, name);
            actionListener.actionPerformed(ae);
        }
    }


    /**
     * Compares by identity and returns -1 if the object is not a row of this menu.
     */
    final int getMenuItemIndex(Object menuItem)
    {
        int menuItemCnt = menu.getComponentCount();

        for (int i = 0; i < menuItemCnt; i++)
        {
            if (menu.getComponent(i) == menuItem)
            {
                return i;
            }
        }
        return -1;
    }


    public void hide()
    {
        if (window.isVisible())
        {
            window.hide();
        }

        // Because glassPane is nulled here, a second hide() call finds nothing left to remove.
        if (glassPane != null)
        {
            glassPane.removeKeyListener(keyListener);
            glassPane.removeMouseListener(mouseListener);
            glassPane.setVisible(false);
            glassPane = null;
        }
    }


    public void removeActionListener(ActionListener l)
    {
        if (actionListener == l)
        {
            actionListener = null;
        }
    }


    /**
     * The popup's left edge goes at the parent's horizontal centre and its bottom edge at the
     * parent's vertical centre. It flips left if it would pass the screen's right edge, and flips
     * down if it would pass the top. Example: parent at (100,700) sized 40x20 and window 150x80:
     * x=120, y=700+10-80=630.
     */
    public void show(Component parent)
    {
        // Packing first makes getSize reflect the rows' preferred sizes.
        window.pack();
        Dimension windowSize = window.getSize();
        Point parentLoc = parent.getLocationOnScreen();
        Dimension parentSize = parent.getSize();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        int x = parentLoc.x + parentSize.width / 2;

        if (x + windowSize.width > screen.width)
        {
            x -= windowSize.width;
        }

        int y = parentLoc.y + parentSize.height / 2 - windowSize.height;

        if (y < 0)
        {
            y += windowSize.height;
        }

        // The absolute position is turned back into offsets, because the other show() adds the
        // parent origin again.
        show(parent, x - parentLoc.x, y - parentLoc.y);
    }


    /**
     * x and y are offsets from the parent's on-screen origin.
     */
    public void show(Component parent, int x, int y)
    {
        Point parentLoc = parent.getLocationOnScreen();
        window.setLocation(parentLoc.x + x, parentLoc.y + y);
        glassPane = frame.getGlassPane();
        glassPane.addKeyListener(keyListener);
        glassPane.addMouseListener(mouseListener);
        glassPane.setVisible(true);
        // The glass pane needs focus to receive the arrow, Enter, Space and Escape keys.
        glassPane.requestFocus();
        window.pack();
        window.show();
    }


    static class MenuItem extends JPanel
    {
        /**
         * One FlowLayout instance is shared by all rows.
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
            vuMeter.setValue(0);
            // The meter starts at zero and is transparent, so the row's highlight background shows
            // behind it.
            vuMeter.setOpaque(false);
            add(Box.createHorizontalStrut(6));
            label = new JLabel(name);
            label.setOpaque(false);
            add(label);
        }


        /**
         * Overrides Component.getName to return the label text, which becomes the action command.
         */
        public String getName()
        {
            return label.getText();
        }


        public void setForeground(Color color)
        {
            super.setForeground(color);

            // The null check covers calls that arrive before label is assigned, such as those
            // during the superclass constructor.
            if (label != null)
            {
                label.setForeground(color);
            }
        }
    }
}
