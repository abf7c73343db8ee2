package com.dormelio.util.imageLoading;

import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

/**
 * Implement listener methods for property table cell editor changes. The
 * preview tool tip needs an update based on user's accepting changes to the
 * image name editor cell, and the palette is marked as changed.
 */
class PaletteBuilderPane$9 implements CellEditorListener
{
    private final PaletteBuilderPane pane;

    PaletteBuilderPane$9(PaletteBuilderPane pane)
    {
        this.pane = pane;
    }

    public void editingStopped(ChangeEvent e)
    {
        // The selected row is taken as the edited row. With no selection getSelectedRow gives -1,
        // which goes to getEntry as is.
        int row = pane.propertiesTable.getSelectedRow();
        PropertyTableEntry entry = pane.propertyTableModel.getEntry(row);
        ImageData imageData = entry.getData();
        pane.preview.setToolTipText(imageData.getToolTipString());
        pane.titleListener.paletteChanged();
    }

    /**
     * A cancelled edit changes nothing, so no tooltip refresh or change notice is sent.
     */
    public void editingCanceled(ChangeEvent e)
    {
    }
}
