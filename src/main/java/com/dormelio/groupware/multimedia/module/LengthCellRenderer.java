package com.dormelio.groupware.multimedia.module;

import com.dormelio.util.I18n;

import java.awt.Color;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * {@code LengthCellRenderer} is used to render the duration column of
 * the library dialog.
 */
class LengthCellRenderer
    extends DefaultTableCellRenderer
{
    static Color warn = new Color(255,102,0);
    
    static Color ok = new Color(0,102,0);
    
    /** Identifies the resource bundle containing the renderer labels */
    private I18n i18n = new I18n(this);

    /**
     * The cell value, the entry's length and position (a long[]), gives the two arguments of the
     * LibraryDialog.formatLength pattern.
     */
    public void setValue(Object o)
    {
        long[] size = (long[]) o;
        setText(i18n.getString("LibraryDialog.formatLength", size[0], size[1]));
    }
}
