package com.dormelio.classroom.swing.location;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

/**
 * Groups popup menu items into named sections, each headed by a separator, and orders items within
 * a section by a float; separators are shown or hidden as items in the sections change visibility.
 */
public class MenuSectionSupport
{
    /**
     * The code below uses these key strings as literals, so they must stay equal to these values.
     */
    private static final String SECTION_PROPERTY = "__section__";
    private static final String ORDER_PROPERTY = "__order__";
    private JPopupMenu menu;
    private Map<String, JSeparator> separators = new HashMap<String, JSeparator>();
    private ComponentListener itemListener = new ComponentAdapter()
    {
        @Override
        public void componentShown(ComponentEvent e)
        {
            updateSeparatorVisible(e.getComponent(), true);
        }


        @Override
        public void componentHidden(ComponentEvent e)
        {
            updateSeparatorVisible(e.getComponent(), false);
        }
    };

    public JPopupMenu getMenu()
    {
        return this.menu;
    }


    public boolean hasSection(String sectionName)
    {
        synchronized (this.separators)
        {
            return this.separators.containsKey(sectionName);
        }
    }


    /**
     * Must be called before addSection and add, which both use the menu.
     */
    public void setMenu(JPopupMenu menu)
    {
        JMenuItem mi = new JMenuItem();

        // Add a hidden placeholder item ahead of the section separators
        // that are added with the addSection() method.
        mi.setVisible(false);
        menu.add(mi);
        this.menu = menu;
    }


    /**
     * Sections appear in the order they are added. Adding a name twice replaces the map entry, but
     * the earlier separator stays in the menu.
     */
    public void addSection(String section)
    {
        JSeparator sep;

        // Add the separator and registered with the map...
        sep = new JPopupMenu.Separator();
        // Separators carry their section too, so scans treat a section's separator as part of it.
        sep.putClientProperty("__section__", section);
        sep.setVisible(false);
        separators.put(section, sep);
        menu.add(sep);
    }


    /**
     * The item goes after its section's separator, before the first item with a larger order or
     * the next separator; equal orders keep insertion order. Example: with orders 1 and 3 present,
     * order 2 lands between them. An unknown section, or a separator no longer in the menu, means
     * the item is not added.
     */
    public void add(JComponent item, String section, float order)
    {
        // Holding the tree lock keeps the component list stable between the scan and the insert.
        synchronized (this.menu.getTreeLock())
        {
            // Get the named section's separator...
            JSeparator sep = separators.get(section);

            if (sep != null)
            {
                // Find the indices of the separator...
                int index = menu.getComponentIndex(sep);

                if (index != -1)
                {
                    // Left at -1 when the section is last in the menu; Container.add treats -1 as
                    // appending at the end.
                    int insertionIndex = -1;

                    // Now we start with the next component after this separator...
                    index++;

                    while (index < menu.getComponentCount())
                    {
                        Component c = menu.getComponent(index);

                        // If it's a separator then this item goes at that position...
                        if (c instanceof JSeparator)
                        {
                            insertionIndex = index;

                            break;
                        }

                        // If order is large than the order of the current item...
                        if ((c instanceof JComponent))
                        {
                            // Components without an order read as -1.
                            float o = getItemOrder(c);

                            // It goes before that item...
                            if (o > order)
                            {
                                insertionIndex = index;

                                break;
                            }
                        }

                        // Next index...
                        index++;
                    }

                    // Make sure the section and order of the item are in tact...
                    item.putClientProperty("__section__", section);
                    // The section must be set before the insert, since the separator update below
                    // reads it from the item; an item already visible is handled there because the
                    // listener only reports later changes.
                    item.putClientProperty("__order__", Float.valueOf(order));

                    // Now add the item for reals...
                    menu.add(item, insertionIndex);

                    // If the item is already visible, perhaps it was recently added,
                    // let's update the separator...
                    if (item.isVisible())
                        updateSeparatorVisible(item, true);

                    // Listen for changes...
                    item.addComponentListener(itemListener);
                }
            }
        }
    }


    public void remove(JComponent item)
    {
        if (menu.isAncestorOf(item))
        {
            // We are no longer interested in changes...
            item.removeComponentListener(itemListener);
            // The section property stays on the item, so the separator update below can still find
            // its section.
            menu.remove(item);

            // Update the separator...
            updateSeparatorVisible(item, false);
        }
    }


    private String getItemSection(Component item)
    {
        if ((item instanceof JComponent))
        {
            Object prop = ((JComponent)item).getClientProperty("__section__");

            if ((prop instanceof String))
                return (String)prop;
        }

        return null;
    }


    private float getItemOrder(Component item)
    {
        if ((item instanceof JComponent))
        {
            Object prop = ((JComponent)item).getClientProperty("__order__");

            if ((prop instanceof Number))
                return ((Number)prop).floatValue();
        }

        return -1.0F;
    }


    /**
     * True if any component before the separator is visible. The placeholder from setMenu is
     * hidden, so the first section's separator stays hidden unless a visible component sits above
     * it.
     */
    private boolean hasItemsVisibleAbove(JSeparator separator)
    {
        boolean visible = false;

        // Find the position of the separator in the menu's component list...
        int index = menu.getComponentIndex(separator);

        if (index > 0)
        {
            // Move back to the previous component...
            index--;

            // And check for a visible component back to the start of the menu...
            while (index >= 0)
            {
                // Is the component visible...
                if (menu.getComponent(index).isVisible())
                {
                    visible = true;

                    break;
                }

                // Move to the previous component...
                index--;
            }
        }

        return visible;
    }


    /**
     * Returns the section of the first visible component after item whose section differs, or null
     * if there is none; a visible separator counts as well.
     */
    private String getNextVisibleSection(Component item)
    {
        String section = getItemSection(item);

        // Find the position of the item in the menu's component list...
        int index = menu.getComponentIndex(item);

        if (index != -1)
        {
            // Move to the next component after the item...
            index++;

            // And check for a successive visible item in another section...
            while (index < menu.getComponentCount())
            {
                // Is the component visible...
                Component c = menu.getComponent(index);

                if (c.isVisible())
                {
                    // Did we find another section's component?
                    String sec = getItemSection(c);

                    if (!(sec.equals(section)))

                        // OK, this is the next visible section...
                        return sec;
                }

                // Move to the next component...
                index++;
            }
        }

        // There's no other visible section...
        return null;
    }


    /**
     * Showing an item shows its own section's separator if anything visible sits above it, and the
     * separator of the next visible section below. Hiding the last visible item of a section hides
     * its separator and that of the next visible section.
     */
    private void updateSeparatorVisible(Component item, boolean itemShown)
    {
        // Get the sections represented by the item...
        String section = getItemSection(item);

        if (section != null)
        {
            if (itemShown)
            {
                // If the item was just shown, then we may need to show the
                // associated section's separator. It's only visible if
                // there are visible items above it...
                JSeparator sep = separators.get(section);

                if (sep != null)
                {
                    // Are there visible items above the separator...
                    if (hasItemsVisibleAbove(sep))

                        // Yes, make the separator visible...
                        sep.setVisible(true);
                }

                // Now we check the next visible section...
                section = getNextVisibleSection(item);

                if (section != null)
                {
                    // Found one, let's make sure its separator is visible...
                    sep = separators.get(section);

                    if (sep != null)
                    {
                        sep.setVisible(true);
                    }
                }
            }
            else
            {
                // If it was hidden, then we may need to hide the separator...
                JSeparator sep = separators.get(section);

                if (sep != null)
                {
                    // Find the position of the separator in the menu's component list...
                    int index = menu.getComponentIndex(sep);

                    if (index != -1)
                    {
                        // Because it was just hidden, find if there's another visible
                        // item in the same section to the end of the menu...
                        index++;

                        // The scan below stops at the first component of another section, which is
                        // normally the next section's separator.
                        boolean visible = false;

                        // Check them...
                        for (; index < menu.getComponentCount(); index++)
                            // Is this item in the same section...
                            if (section.equals(getItemSection(menu.getComponent(index))))
                            {
                                // In the same section, let's check for visibility...
                                if (menu.getComponent(index).isVisible())
                                {
                                    visible = true;

                                    break;
                                }

                            }
                            // No more items from the same section...
                            else
                            {
                                break;
                            }

                        // If we found one visible, there's nothing to do...
                        if (visible)
                            return;

                        // Otherwise, hide this one ...
                        sep.setVisible(false);

                        // Now we check the next visible section...
                        section = getNextVisibleSection(sep);

                        if (section != null)
                        {
                            // Found one, let's hide its separator as well...
                            sep = separators.get(section);

                            if (sep != null)
                            {
                                sep.setVisible(false);
                            }
                        }
                    }
                }
            }
        }
    }
}
