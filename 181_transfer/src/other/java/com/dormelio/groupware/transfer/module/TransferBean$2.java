/*
 * A table model whose cells can never be edited; otherwise it is a DefaultTableModel built from
 * the given column names and row count.
 */
package com.dormelio.groupware.transfer.module;

import javax.swing.table.DefaultTableModel;

class TransferBean$2 extends DefaultTableModel
    {
    private final TransferBean bean;

    TransferBean$2(TransferBean bean, Object[] columnNames, int rowCount)
        {
        super(columnNames, rowCount);
        this.bean = bean;
        }

    public boolean isCellEditable(int row, int col)
        {
        return false;
        }
    }
