/*
 * Combo box model whose entries are NotesFontResize.FONT_SIZE_STRINGS. The selection is read and
 * written under a private lock, and while it is null it is filled with the entry for the default
 * size found by NotesFontResize.lookupFontIndex. Listener registration is accepted but ignored, so
 * views get no data-change events.
 */
package com.dormelio.groupware.notes.module;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataListener;

/**
 * Model for a combo box to select font sizes.
 */
public class FontSizeModel implements ComboBoxModel
{
    private final Object lock = new Object();
    private Object selectedItem;
    private String defaultFontSize = "12";

    public FontSizeModel()
    {
    }

    public Object getSelectedItem()
    {
        synchronized (lock)
        {
            // A null selection, including one set on purpose, is replaced by the default entry on
            // the next read.
            if (selectedItem == null)
            {
                int defaultIndex =
                    NotesFontResize.lookupFontIndex(defaultFontSize);
                selectedItem =
                    NotesFontResize.FONT_SIZE_STRINGS[defaultIndex];
            }
        }
        return selectedItem;
    }

    public void setSelectedItem(Object anItem)
    {
        synchronized (lock)
        {
            selectedItem = anItem;
        }
    }

    // ListModel interface

    public Object getElementAt(int index)
    {
        if (NotesFontResize.FONT_SIZE_STRINGS.length <= index + 1)
        {
            return null;
        }
        return NotesFontResize.FONT_SIZE_STRINGS[index];
    }

    public int getSize()
    {
        return NotesFontResize.FONT_SIZE_STRINGS.length;
    }

    public void removeListDataListener(ListDataListener l)
    {
    }

    public void addListDataListener(ListDataListener l)
    {
    }
}
