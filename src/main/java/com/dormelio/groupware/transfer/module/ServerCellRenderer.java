package com.dormelio.groupware.transfer.module;

import com.dormelio.util.I18n;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * ServerCellRenderer is used for rendering file upload/download progress
 * on the server for one participant.  A Percentage is always expected with the
 * value being the percentage loaded.  If the file has been partially loaded
 * at the server, the absolute value of the percentage is presented, but
 * partially loaded files are drawn in a different color.
 */
class ServerCellRenderer extends DefaultTableCellRenderer
    {
    static Color warn = new Color(255, 102, 0);
    static Color ok = new Color(0, 102, 0);
    private I18n i18n = new I18n(this);

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
        // The super call sets the selection colors. The foreground is overridden only for
        // unselected rows, so selected rows keep those colors.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // value must be a Percentage. A negative value marks a partial load.
        int pct = ((Percentage)value).value;
        Integer percent = new Integer(Math.abs(pct));
        // For example, -40 is shown as 40 in the partial text, in red.
        if (pct < 0)
            {
            if (!isSelected)
                setForeground(Color.red);
            setText(i18n.getString("TransferBean.partial", percent));
            }
        else if (pct == 100)
            {
            if (!isSelected)
                setForeground(ok);
            setText(i18n.getString("TransferBean.complete", percent));
            }
        else
            {
            if (!isSelected)
                setForeground(warn);
            setText(i18n.getString("TransferBean.loading", percent));
            }
        return this;
        }
    }
