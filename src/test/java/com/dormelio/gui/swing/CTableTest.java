package com.dormelio.gui.swing;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;

import javax.swing.table.DefaultTableModel;

import org.junit.Test;

public class CTableTest
{
    /**
     * After a column is dragged to another place, the data and header widths measured at its new
     * view index are those of that column (its title, and no sort arrow where it may not be
     * sorted), not of the model column at the same index.
     */
    @Test
    public void widthsFollowAMovedColumn()
    {
        DefaultTableModel model = new DefaultTableModel(
                new Object[] { "N", "A much longer column heading" }, 0);
        model.addRow(new Object[] { "x", "a much longer cell value than the other" });
        CTable table = CTable.createSortedTable(model);
        TableSorter.getSorter(table).setColumnAllowed(0, false);

        Dimension min = new Dimension();
        Dimension max = new Dimension();
        table.getColumnWidthRange(0, min, max);
        int dataWidth = max.width;
        int headerWidth = table.getColumnHeaderPreferredSize(0).width;

        table.moveColumn(0, 1);
        table.getColumnWidthRange(1, min, max);
        assertEquals(dataWidth, max.width);
        assertEquals(headerWidth, table.getColumnHeaderPreferredSize(1).width);
    }
}
