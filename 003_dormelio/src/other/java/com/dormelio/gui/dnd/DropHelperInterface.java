/*
 * Per-flavor drop callbacks: isDataValid screens data while dragging and on drop, then
 * objectDropped performs the drop and reports success.
 */
package com.dormelio.gui.dnd;

import com.dormelio.groupware.whiteboard.dataModel.DPoint;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

public interface DropHelperInterface 
{
    /**
     * During a drag the transferable may be null, so this must cope without it.
     */
    public boolean isDataValid(Transferable transferable, DataFlavor dataFlavor);

    /**
     * Returning false makes the drop complete as failed.
     */
    public boolean objectDropped(Transferable transferable, 
                                 DataFlavor dataFlavor, 
                                 DPoint zeroBasedDropLocation,
                                 ScreenModel screenModel);
}
