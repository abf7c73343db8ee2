package com.dormelio.framework.location;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Menu node in the tree, can be a menu or a container for menus.
 */
public interface MenuTreeNode
{
    /**
     * Adds a submenu under this node.
     *
     * @param submenu the submenu being added.
     */

    public void addSubmenu(Submenu submenu);

    /**
     * Removes a submenu under this node.
     *
     * @param submenu the submenu being removed.
     */

    public void removeSubmenu(Submenu submenu);

    /**
     * Returns a flag indicating whether the node has a subnode defined by the
     * argument.
     *
     * @param name the name id of the subnode to check
     *
     * @return true if the source node has the indicated subnode.
     */

    public boolean containsSubmenu(String name);

    /**
     * Returns a named subnode.
     *
     * @param name the name id of the subnode to return
     *
     * @return the menu subnode.
     */

    public Submenu getSubmenu(String name);

    /**
     * Modifies the visibility of a subnode.
     *
     * @param name the subnode name.
     *
     * @param isShowing true if the menu is to be shown, false to hide the menu.
     */

    public void setSubmenuShowing(String name, boolean isShowing);


    /**
     * Adds an item to the menu.
     *
     * @param item the item being added
     * @param order float for sorting the items in the menu
     */
    public void add(JMenuItem item, float order);

    /**
     * Removes an item from the menu.
     *
     * @param item the item being removed
     */
    public void remove(JMenuItem item);

    /**
     * Returns the menu represented by this node.
     *
     * @return the menu at this node.
     */
    public JMenu getMenu();

    /**
     * Returns the menu path of this node.
     *
     * @return the menu path of the node.
     */
    public String getPath();
}
