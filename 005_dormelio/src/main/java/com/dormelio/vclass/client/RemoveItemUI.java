package com.dormelio.vclass.client;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JMenu;

/**
 * Really basic Runnable that removes an item from a menu or swing AWT
 * container.
 */
class RemoveItemUI
    implements Runnable
{

    //~ Instance fields --------------------------------------------------------

    /** Menu or container to remove the item from. */
    JComponent  container;

    /** Item to remove. */
    Component   item;

    /** Location of the item to remove. */
    int         where;

    /** Hide the menu if it's empty */
    boolean     hideIfEmpty;

    //~ Constructors -----------------------------------------------------------

    public RemoveItemUI(JComponent container, Component item)
    {
        this.container = container;
        this.item      = item;
        this.where     = -1;
        this.hideIfEmpty = false;
    }


    /**
     * Removes by index; where is passed on without a range check.
     */
    public RemoveItemUI(JComponent container, int where)
    {
        this.container = container;
        this.item      = null;
        this.where     = where;
        this.hideIfEmpty = false;
    }

    /**
     * Only this constructor sets hideIfEmpty, so the JMenu cast in run() holds.
     */
    public RemoveItemUI(JMenu container, Component item, boolean hideIfEmpty)
    {
        this.container = container;
        this.item      = item;
        this.where     = -1;
        this.hideIfEmpty = hideIfEmpty;
    }

    //~ Methods ----------------------------------------------------------------

    public void run()
    {
        if (item != null) {
            container.remove(item);
            // The menu is hidden only when this removal left it with no items.
            if (hideIfEmpty) {
                JMenu m = (JMenu)container;
                if (m.getItemCount() == 0) {
                    m.setVisible(false);
                }
            }
        } else {
            // Index removal on a tool panel goes through removeAt instead of the container's own
            // child list.
            if (container instanceof VClassToolPanel) {
                VClassToolPanel panel = (VClassToolPanel) container;
                panel.removeAt(where);
            } else {
                container.remove(where);
            }
        }

        container.revalidate();
        container.repaint();
    }
}
