/*
 * A table cell renderer that swaps each cell value for a display value registered through
 * addMapping. An Icon is shown with empty text, and anything else is shown as text.
 */
package com.dormelio.util;

import com.sun.java.util.collections.HashMap;

import javax.swing.Icon;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * <P>
 * <b>Description:</b> Enumeration model cell renderer.
 * </P>
 *
 */
public class EnumCellRenderer extends DefaultTableCellRenderer
{
    private HashMap mapping = new HashMap();

    public void addMapping(Object value, Object display)
    {
        mapping.put(value, display);
    }

    public void removeMapping(Object value)
    {
        mapping.remove(value);
    }

    protected void setValue(Object value)
    {
        // containsKey rather than a null check from get, so a value mapped to null renders as
        // empty text instead of its own string.
        if (mapping.containsKey(value))
            value = mapping.get(value);

        if (value instanceof Icon)
        {
            setIcon((Icon) value);
            setText("");
        }
        else if (value instanceof String)
        {
            setIcon(null);
            setText((String) value);
        }
        else
        {
            setIcon(null);
            setText(value == null ? "" : value.toString());
        }
    }
}
