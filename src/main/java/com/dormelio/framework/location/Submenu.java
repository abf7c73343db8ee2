package com.dormelio.framework.location;

import com.dormelio.util.log.Logger;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

/**
 * <code>Submenu</code> represents a submenu found in a menu tree implementation.
 */
public class Submenu implements MenuTreeNode
{
    private OrderedContainer<JMenu, JMenuItem> ordered;
    private MenuTreeNode parent;
    private String name;
    private Float order;
    private boolean showing = false;
    /**
     * Children are keyed by name, so a second submenu with the same name replaces the first.
     */
    private Map<String, Submenu> children = new HashMap<String, Submenu>();
    private Logger logger;
    private Provider<Component> separatorFactory = new Provider<Component>()
    {
        public Component get()
        {
            return new JSeparator();
        }

    };

    @Inject
    public Submenu(OrderedContainer<JMenu, JMenuItem> ordered, Logger logger)
    {
        this.logger = logger;
        this.ordered = ordered;

        ordered.setSeparatorFactory(separatorFactory);
    }

    /**
     * Initialize this submenu and register it with its parent.
     *
     * @param parent the node that is the parent of this menu
     * @param name the name of the submenu
     * @param menu the menu component holding this submenu's items
     * @param order the ordering value for this menu instance
     */
    public void init(MenuTreeNode parent, String name, JMenu menu, float order)
    {
        ordered.setContainer(menu);

        this.parent = parent;
        this.name = name;
        this.order = order;

        // Registration comes last because the parent's addSubmenu reads getName and getOrder,
        // which must already be set.
        parent.addSubmenu(this);
    }

    /**
     * <code>getParent</code> returns this submenu's parent (which will be
     * another submenu or a root menu).
     *
     * @return the parent
     */
    public MenuTreeNode getParent()
    {
        return parent;
    }

    public JMenu getMenu()
    {
        return ordered.getContainer();
    }

    /**
     * Returns the ordering index for this menu.
     *
     * @return the item ordering index
     */
    public float getOrder()
    {
        return order;
    }

    /**
     * Returns the name for this submenu.
     *
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    public void addSubmenu(Submenu submenu)
    {
        if (LocationDebug.MENUS.show())
            logger.message(this, "addSubmenu", "Adding menu " + getPath() + "->" + submenu.getName() + " at position " +
                submenu.getOrder());

        children.put(submenu.getName(), submenu);
    }

    public void removeSubmenu(Submenu submenu)
    {
        children.remove(submenu.getName());
    }

    public boolean containsSubmenu(String name)
    {
        return children.containsKey(name);
    }

    public Submenu getSubmenu(String name)
    {
        return children.get(name);
    }

    /**
     * Show or hide the given submenu belonging to this parent menu.
     *
     * @param name the name of the child submenu
     * @param show flag indicating whether to show or hide it
     */
    public void setSubmenuShowing(String name, boolean show)
    {
        Submenu submenu = children.get(name);

        // An unknown child name is an error rather than being ignored.
        if (submenu == null)
            throw new IllegalArgumentException("Requested submenu '" + name + "' is not a child of this parent");

        if (show)
        {
            // Bail out early if submenu is already showing:
            if (submenu.isShowing())
                return;

            // Adding the menu here goes through add(), which first shows this submenu in its own
            // parent if it was empty, so showing cascades up the tree.
            add(submenu.getMenu(), submenu.getOrder());
            submenu.setShowing(true);
        }
        else
        {
            submenu.setShowing(false);
            // Removing the menu here goes through remove(), which hides this submenu in its parent
            // once it is empty, so hiding cascades up the tree.
            remove(submenu.getMenu());
        }
    }

    public boolean isShowing()
    {
        return showing;
    }

    public void setShowing(boolean showing)
    {
        this.showing = showing;
    }

    public void add(JMenuItem item, float order)
    {
        if (LocationDebug.MENUS.show())
            logger.message(this, "add", "Adding item '" + getPath() + "->" + item.getText() + "' at position " + order);

        // If this is the first item then ensure the parent menu knows we're showing it:
        if (ordered.isEmpty())
            parent.setSubmenuShowing(name, true);

        ordered.doAdd(item, order);
    }

    public void remove(JMenuItem item)
    {
        if (LocationDebug.MENUS.show())
            logger.message(this, "remove", "Removing item '" + getPath() + "->" + item.getText() + "'");

        ordered.doRemove(item);

        // Once the last item is gone, the parent hides this submenu.
        if (ordered.isEmpty())
            parent.setSubmenuShowing(name, false);
    }

    public String getPath()
    {
        // Paths join names with "->"; a parent path "Root" and name "File" give "Root->File".
        return parent.getPath() + "->" + name;
    }
}
