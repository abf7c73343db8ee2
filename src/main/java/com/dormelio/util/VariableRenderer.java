package com.dormelio.util;

import com.sun.java.util.collections.HashMap;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * A table cell renderer that allows setting of a table cell renderer based on the class of the object the cell contains.
 */

public class VariableRenderer implements TableCellRenderer {
    /** The known renderers, keyed by value class. */
    HashMap renderers = new HashMap();

    /** The renderer used for null values: the table's default renderer for Object. */
    TableCellRenderer dft = null;

    /** Set the renderer for any cell in this table of the class specified by the first parameter.
     *
     *  @param cls
     *            the class whose cells should be assigned this renderer.
     *  @param renderer
     *            to be used for all cells of the indicated class. */
    public void setRenderer(Class cls, TableCellRenderer renderer) {
        renderers.put(cls, renderer);
    }

    /**
     * Lookups use the exact class. The first renderer found for a class is cached, so later
     * changes to the table's defaults are not seen for it, though setRenderer still overrides.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean sel, boolean focus, int row, int col) {

        // If the default has not been set yet, take the table's renderer for Object.class
        if (dft == null)
            dft = table.getDefaultRenderer(Object.class);

        // If the value is null, then use the default renderer
        if (value == null) {
            // dft comes from the first table rendered and is kept for every table afterwards.
            return dft.getTableCellRendererComponent(table, value, sel, focus, row, col);
        }

        // Isolate out the class of the value
        Class c = value.getClass();

        // Check to see if there is a renderer for this value.
        TableCellRenderer r = (TableCellRenderer) renderers.get(c);

        // If there was not, then request that table give us one for that class..
        if (r == null) {
            // JTable searches superclasses, so a subclass gets its nearest ancestor's renderer,
            // cached under the subclass.
            r = table.getDefaultRenderer(c);

            // If found a new renderer, record it.
            if (r != null)
                renderers.put(c, r);
        }

        // At this point, either r was found initially, or it was found on the call, so use it.
        return r.getTableCellRendererComponent(table, value, sel, focus, row, col);
    }
}
