package com.dormelio.util;

import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer designed for enumerations and enumeration-like values.
 */
public class EnumCellRenderer
        extends DefaultTableCellRenderer {
    private HashMap mapping = new HashMap();

    /**
     * Adds the given value mapping. Before the value being displayed in a cell
     * is rendered, it is looked up in this map. If found, the resulting object
     * (Icon or String) is displayed; otherwise the value's string form is shown.
     */
    public void addMapping(Object value, Object display) {
        mapping.put(value, display);
    }

    /**
     * Removes the given key from the mapping.
     */
    public void removeMapping(Object value) {
        mapping.remove(value);
    }

    /**
     * Overridden method to implement the desired rendering functionality.
     */
    protected void setValue(Object value) {
        if (mapping.containsKey(value))
            value = mapping.get(value);

        if (value instanceof Icon) {
            setIcon((Icon) value);
            setText("");
        } else if (value instanceof String) {
            setIcon(null);
            setText((String) value);
        } else {
            setIcon(null);
            setText(value == null ? "" : value.toString());
        }
    }
}
