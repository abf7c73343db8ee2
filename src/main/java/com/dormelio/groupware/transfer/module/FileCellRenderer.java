package com.dormelio.groupware.transfer.module;

import com.dormelio.groupware.imps.filetransfer.FileTransferItem;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * FileCellRenderer is used for rendering the file name column of the
 * transfer table, whose cells hold the {@link FileTransferItem} itself.
 */
class FileCellRenderer extends DefaultTableCellRenderer
    {
    public void setValue(Object o)
        {
        setText((o == null) ? "" : ((FileTransferItem)o).getName());
        }
    }
