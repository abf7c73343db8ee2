/*
 * Runnable that puts a component into a JMenu, a VClassToolPanel or any other JComponent, or, when
 * no item is given, asks a VClassToolPanel for a separator. The target index where is honoured
 * only when it lies inside the container's current count. Otherwise the item is appended. Every
 * run ends by revalidating and repainting the container.
 */
package com.dormelio.vclass.client;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

/**
 * Really basic Runnable that adds an item to a menu of swing AWT container.
 */
class AddItemUI
    implements Runnable
{

    //~ Instance fields --------------------------------------------------------

    /** Menu to add item to. */
    JComponent  container;

    /** Item to add. */
    Component   item;

    /** (Optional) location to put the item. */
    int         where;

    //~ Constructors -----------------------------------------------------------

    public AddItemUI(JComponent container, Component item)
    {
        this.container = container;
        this.item      = item;
        // -1 means no position, so run() appends the item at the end.
        this.where     = -1;
    }

    public AddItemUI(JComponent container, Component item, int where)
    {
        this.container = container;
        this.item      = item;
        this.where     = where;
    }

    /**
     * The item stays null, so run() takes the branch that calls addSeparator(where) on the tool
     * panel.
     */
    public AddItemUI(VClassToolPanel container, int where)
    {
        this.container = container;
        this.item      = null;
        this.where     = where;
    }

    //~ Methods ----------------------------------------------------------------

    public void run()
    {
        if (item != null) {

            if (container instanceof JMenu) {
                JMenu menu = (JMenu) container;

                int count = menu.getItemCount();

                if (item instanceof JSeparator) {
                    // A negative or too-large index appends. For example, with 3 items, where -1
                    // or 3 adds at the end, while where 1 inserts before the second item.
                    if ((where < 0) || (where >= count)) {
                        menu.add(item);
                    } else {
                        // insertSeparator builds its own separator, so the passed item is not used
                        // here.
                        menu.insertSeparator(where);
                    }
                } else if (item instanceof JMenuItem) {
                    if ((where < 0) || (where >= count)) {
                        menu.add(item);
                    } else {
                        JMenuItem menuItem = (JMenuItem) item;
                        menu.insert(menuItem, where);
                    }
                } else {
                    // Components that are neither separators nor menu items are appended, whatever
                    // where says.
                    menu.add(item);
                }

                menu.setVisible(true);
            } else {
                int count;
                // For a tool panel, the bound check uses getToolCount() rather than the raw child
                // count.
                if (container instanceof VClassToolPanel) {
                    VClassToolPanel panel = (VClassToolPanel) container;
                    count = panel.getToolCount();
                } else count = container.getComponentCount();
                if ((where < 0) || (where >= count)) {
                    container.add(item);
                } else {
                    container.add(item, where);
                }
            }
        } else {
            if (container instanceof VClassToolPanel) {
                VClassToolPanel panel = (VClassToolPanel) container;
                panel.addSeparator(where);
            }
        }

        // Runs after every branch, including one that adds nothing, so the layout and paint catch
        // up with the change.
        container.revalidate();
        container.repaint();
    }
}
