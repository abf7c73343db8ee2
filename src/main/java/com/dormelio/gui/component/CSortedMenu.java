/*
 * Keeps a menu's items ordered by their text, below a block of pinned items that stay in the order
 * they were added. The count topUnsorted marks where the sorted part starts: addToTop grows it,
 * remove shrinks it for a pinned item, and removeAll resets it. Items added with add are watched
 * for text changes, and propertyChange moves a renamed item back into place when the sorted part
 * falls out of order. Raw component and index-based add, insert and remove calls throw, so neither
 * the count nor the order can be bypassed.
 */
package com.dormelio.gui.component;

import com.dormelio.gui.swing.CMenu;
import com.dormelio.util.StringComparator;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuItem;

public class CSortedMenu extends CMenu implements PropertyChangeListener
{
    /**
     * Number of pinned items at the start of the menu; sorted items begin at this index.
     */
    int topUnsorted = 0;
    
    public void removeAll ()
    {
        super.removeAll();
        topUnsorted = 0;
    }

    private void incTopUnsorted ()
    {
        // The test is true only on int overflow, so the count stops at Integer.MAX_VALUE instead
        // of wrapping negative.
        if (topUnsorted + 1 < 0) return;
        topUnsorted++;
    }
    private void decTopUnsorted ()
    {
        // Keeps the count from going below zero.
        if (topUnsorted - 1 < 0) return;
        topUnsorted--;
    }
    private boolean itemInTopUnsorted (JMenuItem item)
    {
        for (int i = 0; i < topUnsorted; i++)
        {
            JMenuItem curr = super.getItem(i);
            if (curr == item) return true;
        }
        return false;
    }
    
    
    private StringComparator cmp;
    
    public CSortedMenu ()
    {
        super();
        cmp = new StringComparator(true, 1);
    }

    public CSortedMenu (String s)
    {
        super(s);
        cmp = new StringComparator(true, 1);
    }

    public CSortedMenu (String s, boolean b)
    {
        super(s, b);
        cmp = new StringComparator(true, 1);
    }
    public Component add (Component c)
    {
        throw new RuntimeException("Unsupported operation: CSortedMenu.add(Component)");
    }

    public Component add (Component c, int index)
    {
        throw new RuntimeException("Unsupported operation: CSortedMenu.add(Component, int)");
    }

    public JMenuItem add (JMenuItem i)
    {
        // Listening for text changes lets propertyChange re-sort this item when it is renamed.
        i.addPropertyChangeListener("text", this);
        insertSorted(i);
        return i;
    }

    public JMenuItem addToTop (JMenuItem item)
    {
        // Inserting at the current count places the item after all earlier pinned items and ahead
        // of the sorted part.
        insertNormally(item, topUnsorted);
        incTopUnsorted();
        return item;
    }
    protected JMenuItem addNormally(JMenuItem i)
    {
        return super.add(i);
    }

    public void remove (JMenuItem i)
    {
        i.removePropertyChangeListener("text", this);
        // This is checked before removal, because once the item is gone the later items shift
        // down.
        if (itemInTopUnsorted(i)) decTopUnsorted();
        super.remove(i);
    }

    public void remove (int idx)
    {
        throw new RuntimeException("Unsupported operation: CSortedMenu.remove(int)");
    }

    public JMenuItem insert (JMenuItem i, int index)
    {
        throw new RuntimeException("Unsupported operation: CSortedMenu.insert(JMenuItem, int)");
    }
    
    protected JMenuItem insertNormally(JMenuItem i, int index)
    {
        return super.insert(i, index);
    }

    public void propertyChange (PropertyChangeEvent e)
    {
        boolean resort = false;
        // Adjacent pairs in the sorted part are compared; stopping one short keeps i + 1 in range.
        for (int i = topUnsorted; i < super.getItemCount() - 1; i++)
        {
            JMenuItem curr = super.getItem(i);
            JMenuItem next = super.getItem(i + 1);
            if (curr == null || next == null) continue;
            if (cmp.compare(curr.getText(), next.getText()) > 0)
            {
                resort = true;
                break;
            }
        }

        if (!resort)
        {
            return;
        }

        // Only the item whose text changed is moved, by taking it out and reinserting it by text.
        JMenuItem item = (JMenuItem) e.getSource();

        super.remove(item);
        insertSorted(item);
    }
    
    protected void insertSorted (JMenuItem item)
    {
        int itemCount = super.getItemCount();
        // Example: with two pinned items and sorted Apple, Pear at indexes 2 and 3, adding Banana
        // passes Apple and goes in at index 3 ahead of Pear, if the comparator puts it between
        // them; an item that sorts ahead of none is appended.
        for (int i = topUnsorted; i < itemCount; i++)
        {
            JMenuItem comp = super.getItem(i);
            if (comp == null) continue;
            
            if (isAfter(item.getText(), comp.getText()))
            {
                insertNormally(item, i);
                return;
            }
        }

        addNormally(item);
    }

    protected boolean isAfter (String newItem, String existingItem)
    {
        // True if the new item sorts ahead of the existing item, so it is inserted in its place.
        return cmp.compare(newItem, existingItem) < 0;
    }
}
