package com.dormelio.gui.dnd;

import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.groupware.whiteboard.dataModel.DPoint;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.lang.reflect.Method;

import javax.swing.JOptionPane;

/**
 * Accepts drops of the DataFlavors registered with a DataFlavorManager
 */
public class DTListener implements DropTargetListener
{
    /** Maps the supported DataFlavors to their drop helpers */
    private DataFlavorManager dfManager;

    /** The drop actions */
    private int dropActions = DnDConstants.ACTION_COPY;

    /** Localized text accessor. */
    private static I18n i18n = new I18n(new Object(){});

    /**
     * Default constructor
     */
    protected DTListener()
    {
        // create default DataFlavorManager
        this.dfManager = new DataFlavorManager();
    }

    /**
     * Creates a listener using the given DataFlavorManager
     */
    public DTListener(DataFlavorManager dfManager)
    {
        // The manager is held by reference, so flavors added to it later are accepted from then
        // on.
        this.dfManager = dfManager;
    }

    /**
     * Called when a drag enters the drop target <P>
     *
     * @param dtde the <code>DropTargetDragEvent</code>
     */
    public void dragEnter(DropTargetDragEvent dtde)
    {
        // output a list of available DataFlavors for debugging
        if (WhiteboardDebug.DATAFLAVORS.show()) {
            Debug.message(DTListener.class, "dragEnter()", "available DataFlavors:");
            DataFlavor [] fl = dtde.getCurrentDataFlavors();
            for (int i = 0; i < fl.length; i++) {
                Debug.message(DTListener.class, "dragEnter()",
                        "" + (i + 1) + ": " + fl[i].getMimeType());
            }
        }

        // A drag is rejected unless a registered flavor is offered and its helper judges the data
        // valid. dragOver and dropActionChanged repeat this check, so every drag event gets an
        // explicit accept or reject.
        if (!isDragOk(dtde)) {
            if (WhiteboardDebug.DATAFLAVORS.show()) {
                Debug.message(DTListener.class, "dragEnter()", "\n Neither suported\n");
            }
            dtde.rejectDrag();
            return;
        }
        // Accepts with the action the user currently requests; drop() itself accepts only as copy.
        dtde.acceptDrag(dtde.getDropAction());
    }

    /**
     * Called while a drag is moving over the drop target <P>
     *
     * @param dtde the <code>DropTargetDragEvent</code>
     */
    public void dragOver(DropTargetDragEvent dtde)
    {
        if (!isDragOk(dtde)) {
            dtde.rejectDrag();
            return;
        }
        dtde.acceptDrag(dtde.getDropAction());
    }

    /**
     * Called by the drag source when the drop action has changed
     *
     * @param dtde the <code>DropTargetDragEvent</code>
     */
    public void dropActionChanged(DropTargetDragEvent dtde)
    {
        if (!isDragOk(dtde)) {
            dtde.rejectDrag();
            return;
        }
        dtde.acceptDrag(dtde.getDropAction());
    }

    /**
     * Called by the DropTarget when the user is no longer dragging things over it
     *
     * @param dte the <code>DropTargetEvent</code>
     */
    public void dragExit(DropTargetEvent dte)
    {
        // probably ok to leave this blank
    }

    /**
     * Called when things are dropped on the drop target
     *
     * @param dropTargetDropEvent the <code>DropTargetDropEvent</code>
     */
    public void drop(DropTargetDropEvent dropTargetDropEvent)
    {
        dropTargetDropEvent.getLocation();
        // The flavor is chosen by the same rule used while dragging, so the drop is refused if
        // nothing offered matches.
        DataFlavor dataFlavor = dfManager.chooseBestFlavor(
                dropTargetDropEvent.getCurrentDataFlavors());
        if (dataFlavor == null) {
            dropTargetDropEvent.rejectDrop();
            return;
        }
        try {
            // The drop must be accepted before the transferable's data is read. From here on every
            // path ends with exactly one dropComplete call, including the exception path, so the
            // drag source always learns the outcome.
            dropTargetDropEvent.acceptDrop(dropActions);
            if (!dfManager.getDropHelper(dataFlavor).isDataValid(
                    dropTargetDropEvent.getTransferable(), dataFlavor)) {
                // Data the helper rejects shows a modal error over the target component and
                // reports the drop as failed.
                ModalDialog.showMessageDialog(
                        dropTargetDropEvent.getDropTargetContext().getComponent(),
                        i18n.getString("DTListener.invalidDataTypeMessage"),
                        i18n.getString("DTListener.invalidDataTypeTitle"),
                        JOptionPane.ERROR_MESSAGE);
                dropTargetDropEvent.dropComplete(false);
                return;
            } else if (dfManager.getDropHelper(dataFlavor)
                    .objectDropped(dropTargetDropEvent.getTransferable(), dataFlavor,
                    new DPoint(dropTargetDropEvent.getLocation()), null)) {
                dropTargetDropEvent.dropComplete(true);
            } else {
                dropTargetDropEvent.dropComplete(false);
            }
        } catch (Exception e) {
            // Helper exceptions are logged and turned into a failed drop instead of reaching the
            // DnD system.
            Debug.exception(this, "drop", e, true);
            dropTargetDropEvent.dropComplete(false);
        }
    }

    /**
     * Is the drag event an acceptable DataFlavor? <P>
     *
     * @param dtde the <code>DropTargetDragEvent</code>
     * @return true if the drag event is acceptable
     */
    private boolean isDragOk(DropTargetDragEvent dtde)
    {
        // accept only data flavors we have drop helpers for
        if (!dfManager.isFlavorSupported(dtde.getCurrentDataFlavorsAsList())) {
            // Quick rejection when none of the registered flavors is offered.
            return false;
        }

        try {
            DataFlavor dataFlavor = dfManager.chooseBestFlavor(
                    dtde.getCurrentDataFlavors());
            // This can be null even after the check above passed, when priorities are in use and
            // only an unprioritized flavor is offered.
            if (dataFlavor == null) {
                return false;
            }

            // the method getTransferable() is looked up through reflection,
            // so the transferable stays null where it is not available.
            Transferable transferable = null;
            try {
                // Helpers receive a null transferable on runtimes without this method, so
                // isDataValid must be able to judge from the flavor alone.
                Method method = dtde.getClass().getMethod("getTransferable", null);
                if (method != null) {
                    transferable = (Transferable)method.invoke(dtde, null);
                }
            }
            catch (Exception e) {
                // method not available, keep null as transferable.
            }

            // check that type of data rendered for this data flavor is valid.
            if(dfManager.getDropHelper(dataFlavor).isDataValid(transferable, dataFlavor)) {
                return true;
            }
        } catch (Exception e) {
            // Any exception, including a null helper for the chosen flavor, is logged and rejects
            // the drag.
            Debug.exception(this, "isDragOk", e, true);
        }

        return false;
    }
}
