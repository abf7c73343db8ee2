package com.dormelio.util;

import java.awt.Component;
import java.util.HashMap;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * This class acts as an indirect wrapper to the various cell renderers. It
 * examines the class of an object to be rendered and applies the set of
 * renderers specific to that object class. This allows a little more
 * flexibility than lumping all of them into one call.
 *
 */
public class VariableRenderer implements TableCellRenderer
{
	/** Map of renderers, keyed by class */
	HashMap renderers = new HashMap();
	/** Default renderer to use when nothing matches as indicated */
	TableCellRenderer dft = null;

	/**
	 * Installs a new renderer for the following class
	 * @param cls Class for which the supplied renderer is to be used.
	 * @param renderer Class-specific renderer. Passing null indicates deinstall.
	 */
	public void setRenderer(Class cls, TableCellRenderer renderer)
	{
		// A null renderer is stored as a null value, so that class falls back to the table's
		// default renderer on the next lookup.
		renderers.put(cls, renderer);
	}
	/**
	 * Each time a cell must be rendered, this method is called and we select
	 * the correct renderer for it.
	 * @param table the JTable that is asking the renderer to draw.
	 * @param value the value of the cell to be rendered.
	 * @param isSelected true if the cell is to be rendered with the
	 * selection highlighted; otherwise false.
	 * @param hasFocus if true, render cell appropriately. For thin example,
	 * by putting a special border on the cell, if the cell can be edited ,
	 * render in the color used to indicate editing.
	 * @param row the row index of the cell being drawn. When drawing the
	 * header, the value of row is -1.
	 * @param column the column index of the cell being drawn.
	 * @return the component used to draw the cell
	 */
	public Component getTableCellRendererComponent(JTable table, Object value,
											boolean isSelected, boolean hasFocus,
											int row, int column)
	{
		// The default is taken from the first table that renders and is then kept for all tables.
		if (dft == null)
			dft = table.getDefaultRenderer(Object.class);

		// A null value has no class to look up, so the default renderer is used.
		if (value == null)
            return dft.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		Class c = value.getClass();
		// Lookup by exact class. On a miss, the table's default renderer for that class is cached
		// so later cells skip the table lookup.
		TableCellRenderer r = (TableCellRenderer)(renderers.get(c));
		if (r == null)
		{
			r = table.getDefaultRenderer(c);
			if (r != null)
				renderers.put(c, r);
		}
        return r.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}
