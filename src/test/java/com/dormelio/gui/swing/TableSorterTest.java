package com.dormelio.gui.swing;

import static org.junit.Assert.assertEquals;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import org.junit.Test;

public class TableSorterTest
{
    private static DefaultTableModel model()
    {
        DefaultTableModel m = new DefaultTableModel(new Object[] { "Name", "Count" }, 0)
        {
            public Class getColumnClass(int col)
            {
                return col == 0 ? String.class : Integer.class;
            }
        };
        m.addRow(new Object[] { "bob", Integer.valueOf(9) });
        m.addRow(new Object[] { "Alice", Integer.valueOf(10) });
        m.addRow(new Object[] { "carol", Integer.valueOf(2) });
        return m;
    }

    private static String names(TableSorter s)
    {
        StringBuilder b = new StringBuilder();
        for (int row = 0; row < s.getRowCount(); row++)
            b.append(s.getValueAt(row, 0)).append(' ');
        return b.toString().trim();
    }

    /**
     * Sorting a table by a column orders its rows by that column: names without regard to case,
     * numbers by value, in either direction; each view row maps back to its model row.
     */
    @Test
    public void sortsRowsByTheChosenColumn()
    {
        TableSorter sorter = new TableSorter(model());
        assertEquals("bob Alice carol", names(sorter));

        sorter.setSortColumn(0);
        assertEquals("Alice bob carol", names(sorter));
        assertEquals(1, sorter.getModelRow(0));
        assertEquals(0, sorter.getLocalRow(1));

        sorter.setAscending(false);
        assertEquals("carol bob Alice", names(sorter));

        sorter.setAscending(true);
        sorter.setSortColumn(1);
        assertEquals("carol bob Alice", names(sorter));
    }

    /**
     * The default sort applies at once; a column that is not allowed is not sorted on, and
     * NOT_SORTED returns to the default column and order.
     */
    @Test
    public void disallowedColumnsAndDefaultSort()
    {
        TableSorter sorter = new TableSorter(model());
        sorter.setColumnAllowed(0, false);
        sorter.setDefaultSort(1, false);
        assertEquals("Alice bob carol", names(sorter));

        sorter.setSortColumn(0);
        assertEquals(1, sorter.getSortColumn());

        sorter.setAscending(true);
        assertEquals("carol bob Alice", names(sorter));

        sorter.setSortColumn(TableSorter.NOT_SORTED);
        assertEquals("Alice bob carol", names(sorter));
    }

    /**
     * A cell changed outside the sort column is told to the table at the row where the sorted
     * view shows it.
     */
    @Test
    public void cellChangeNamesTheViewRow()
    {
        DefaultTableModel m = model();
        TableSorter sorter = new TableSorter(m);
        sorter.setSortColumn(1);
        assertEquals("carol bob Alice", names(sorter));

        final int[] row = { -1 };
        sorter.addTableModelListener(new TableModelListener()
        {
            public void tableChanged(TableModelEvent e)
            {
                row[0] = e.getFirstRow();
            }
        });
        m.setValueAt("carla", 2, 0);
        assertEquals(0, row[0]);
        assertEquals("carla", sorter.getValueAt(0, 0));
    }
}
