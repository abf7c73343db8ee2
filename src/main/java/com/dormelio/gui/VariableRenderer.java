/*
 * Picks a renderer for each table cell from the exact runtime class of its value. Null values go
 * to the table's Object renderer, fetched once. Classes with no registered renderer use the
 * table's own default renderer for that class, which is then stored in the map for later cells.
 */
package com.dormelio.gui;

import java.awt.Component;
import java.util.HashMap;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * A simple variable renderer.  This delegates rendering to a renderer chosen
 * by the class of the cell value.
 */
public class VariableRenderer implements TableCellRenderer {
    /**
     * Keyed by exact class: a lookup uses value.getClass(), so a subclass value does not match its
     * superclass's entry here.
     */
    HashMap renderers = new HashMap();
    /**
     * Filled lazily from the first table rendered and reused afterwards, even for cells of other
     * tables.
     */
    TableCellRenderer defaultRenderer = null;

    public void setRenderer(Class cls, TableCellRenderer renderer) {
        renderers.put(cls, renderer);
    }

    public Component getTableCellRendererComponent(
        JTable table, Object value, boolean sel, boolean focus, int row,
        int col) {
        if (defaultRenderer == null) {
            defaultRenderer = table.getDefaultRenderer(
                (objectClass == null)
                    ? (objectClass = classForName("java.lang.Object"))
                    : objectClass);
        }

        if (value == null) {
            return defaultRenderer.getTableCellRendererComponent(
                table, value, sel, focus, row, col);
        }

        Class type = value.getClass();
        TableCellRenderer renderer = (TableCellRenderer)renderers.get(type);

        // A null renderer from the table is not cached.
        if (renderer == null) {
            renderer = table.getDefaultRenderer(type);
            if (renderer != null) {
                renderers.put(type, renderer);
            }
        }

        return renderer.getTableCellRendererComponent(
            table, value, sel, focus, row, col);
    }

    static Class objectClass;

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
