package com.dormelio.groupware.transfer.module;

import com.dormelio.util.I18n;

import java.awt.Color;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * LengthCellRenderer is used for rendering file size and progress in
 * number of bytes and percentage.  A long array is always expected with the
 * first element containing the size of the file and the second element
 * containing the byte count from which the percentage is computed.
 */
class LengthCellRenderer extends DefaultTableCellRenderer
    {
    static Color warn = new Color(255, 102, 0);
    static Color ok = new Color(0, 102, 0);

    private I18n i18n = new I18n(this);
    
    public void setValue(Object o)
        {
        // o must be a long[] of at least two elements: the total size, then the bytes done.
        long len[] = (long[])o;
        float pct = 1.0F;
        long sz = len[0];
        setHorizontalAlignment(SwingConstants.TRAILING);
        // A zero or negative size leaves pct at 1.0, which avoids dividing by zero and shows the
        // file as complete.
        if (sz > 0)
            {
            pct = (float)len[1] / (float)sz;
            }
        // Sizes below 10000 show in bytes, below 1 MiB in whole KiB (50000 gives 48), otherwise in
        // fractional MiB (3145728 gives 3.0).
        if (sz < 10000)
            setText(i18n.getString("TransferBean.formatLengthB",
                new Long(sz), new Float(pct)));
        else if (sz < 1024 * 1024)
            setText(i18n.getString("TransferBean.formatLengthK",
                new Long(sz / 1024), new Float(pct)));
        else
            setText(i18n.getString("TransferBean.formatLengthM",
                new Float((float)sz / (1024.0F * 1024.0F)),
                new Float(pct)));
        }
    }
