package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.DPoint;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.module.ui.dnd.WBNodeSelection;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.GroupToolModel;
import com.dormelio.gui.dnd.DataFlavorManager;
import com.dormelio.util.Debug;

import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Clipboard actions for whiteboard tools.
 */
public class ActionUtilities2
{
    /**
     * Holds static helpers only; never instantiated.
     */
    private ActionUtilities2()
    {
    }

    /**
	 * cutSelectedTools method:
	 * @param screen ScreenModel
	 * @param context WhiteboardContext
	 */
	public static void cutSelectedTools(ScreenModel screen, WhiteboardContext context)
	{
		// See if we have anything to cut.
		if (! screen.canCopy()) {
			return;
		}

		// Get tools eligible for deletion.
		LinkedList toolList = ActionUtilities.getToolsEligibleForDeletion(screen);
		// When nothing is eligible, the clipboard is left unchanged.
		if (toolList.isEmpty()) {
			return;
		}

		AbstractToolModel[] cutTools = new AbstractToolModel[toolList.size()];
		cutTools = (AbstractToolModel[])toolList.toArray(cutTools);

		// Clipboard first, removal second. If placing on the clipboard throws, cutToolTree is
		// skipped and the tools stay on the screen.
		try {
  			// Place the selected tools on the system clipboard
			if (cutTools.length > 0) {
				// Cut places the original tool objects, while copy places clones.
				placeOnSystemClipboard(context, Arrays.asList(cutTools) );
			}

			// Remove the selected tools.
			ActionUtilities.cutToolTree(context, cutTools, true);
		}
		catch (Exception ex) {
  			Debug.exception(ActionUtilities2.class, "cutSelectedTools", ex, true);
		}
	}

	/**
	 * Copy the current tool selection onto the clipboard.
	 */
	public static void copySelectedTools(ScreenModel screen, WhiteboardContext context)
	{
		// An empty selection or a screen that refuses copying leaves the clipboard untouched.
		if (screen.selectedToolListIsEmpty()||!screen.canCopy()) {
			return;
		}

		List clones = new ArrayList();
		AbstractToolModel[] tools = new AbstractToolModel[screen.getSelectedToolCount()];
		tools = (AbstractToolModel[])screen.getSelectedToolList().toArray(tools);
		// Tools are sorted so clones are added in index order.
		ActionUtilities.sortToIndexOrder(tools);

		// Any exception is logged and swallowed, possibly after only some tools were deselected.
		try {

		for (int i = 0; i < tools.length; i++) {
        	if (tools[i] != null) {
            		AbstractToolModel tool = (AbstractToolModel)tools[i].clone();
            		if (tool != null) {
                        // Clones are marked out of conference before reaching the clipboard; the
                        // original tools are not touched.
                        tool.setInConference(false);
                        tool.propagateInConference();
                		clones.add(tool);
            		}
        	}
		}
		// Each copy raises the paste offset by 10, so two copies take 0 to 20. This happens before
		// the clipboard write, even if that write then fails.
		screen.setPasteOffset(screen.getPasteOffset() + 10.0);
        placeOnSystemClipboard(context, clones);
        for (int i = 0; i < tools.length; i++) {
            if (tools[i]!=null) {
                if ( !(tools[i] instanceof GroupToolModel ) ) {
                }
                // Copied originals are deselected afterwards.
                tools[i].findScreenParent().deSelectTool(tools[i]);
            }
        }

		}
		catch (Exception ex) {
  			Debug.exception(ActionUtilities2.class, "copySelectedTools", ex, true);
		}
	}

	/**
	 * placeOnSystemClipboard method:
	 * @param context WhiteboardContext
	 * @param nodes List A list of items to place on the clipboard
	 */
	private static void placeOnSystemClipboard(WhiteboardContext context,
		List nodes)
		throws Exception
	{
		// The host control pane is the clipboard owner for copy/cut
        ControllerPane controller = (ControllerPane)context.getController();

		// Get the system clipboard.
		Clipboard clipboard = controller.getToolkit().getSystemClipboard();

		// Pass the clipboard content to the clipboard in the form of a tool selection object
		WBNodeSelection toolSelection = new WBNodeSelection(context, nodes);
		// The controller is passed as the ClipboardOwner and is told when other content replaces
		// this selection.
		clipboard.setContents(toolSelection, controller);
	}

	/**
	 * pasteSelectedTools method:
	 * @param screen ScreenModel
	 * @param context WhiteboardContext
	 * @param location  point where to paste it, may be null
	 */
	public static void pasteSelectedTools(ScreenModel screen, WhiteboardContext context, DPoint location)
    {
		// This only proves some flavor is supported. The best flavor is still chosen and validated
		// below.
		Transferable content = getValidClipboardContent(context);
		if ( content == null )
            return;

        ControllerPane controller = (ControllerPane)context.getController();
        DataFlavorManager dfManager = controller.getDataFlavorManager();
        DataFlavor chosen = dfManager.chooseBestFlavor(content);

		// With no flavor the manager can choose, pasting is a silent no-op.
		if ( chosen == null ) return;

		// Invalid data is ignored without a message.
		if(dfManager.getDropHelper(chosen).isDataValid(content, chosen, DnDConstants.ACTION_COPY, null)) {
			Point loc = null;
			// A null location is passed through as null, leaving placement to the drop helper.
			if(location != null)
			    loc = location.getIntLocation();
	            dfManager.getDropHelper(chosen).objectDropped(content, chosen, loc, screen);
		}
	}

    /**
     * Checks to see if the system clipboard has data available that can be handled
     * @return true if the clipboard content can be pasted
     */
    public static boolean isValidClipboardContent(WhiteboardContext context)
    {
        // get the clipboard and the dataflavor manager
        ControllerPane controller = (ControllerPane)context.getController();
        Clipboard clipboard = controller.getToolkit().getSystemClipboard();
        DataFlavorManager dfManager = controller.getDataFlavorManager();
        // figure out what flavor
        Transferable content = clipboard.getContents(controller);
        if (content != null) {
            DataFlavor chosen = dfManager.chooseBestFlavor(content);

            if (WhiteboardDebug.DATAFLAVORS.show()) {
                Debug.message(ActionUtilities2.class, "isValidClipboardContent()", "available DataFlavors:");
                DataFlavor[] fl = content.getTransferDataFlavors();
                for (int i=0;i<fl.length;i++)
                    Debug.message(ActionUtilities2.class, "isValidClipboardContent()", (i+1)+": "+fl[i].getMimeType());
                Debug.message(ActionUtilities2.class, "isValidClipboardContent()", "Chosen: "+chosen);
            }
            // last chance to stop pasting
            if (chosen != null) {
                if (dfManager.getDropHelper(chosen).isDataValid(content, chosen, DnDConstants.ACTION_COPY, null)) {
                    if (WhiteboardDebug.DATAFLAVORS.show())
                        Debug.message(ActionUtilities2.class, "isValidClipboardContent()", "Clipboard data is available");
                    return(true);
                }
                else
                    if (WhiteboardDebug.DATAFLAVORS.show())
                        Debug.message(ActionUtilities2.class, "isValidClipboardContent()", "Clipboard data is not available");
            }
        }
        // Reached for an empty clipboard, no chosen flavor, or data the drop helper rejects.
        return(false);
    }

    /**
     * Checks to see if the system clipboard has data available
     * @param context <code>WhiteboardContext</code> that contains the appropriate elements
     * @return As a <code>Transferable</code> object if system clipboard is available <code>null</code> if none
     * is available
     */
    public static Transferable getValidClipboardContent(WhiteboardContext context)
    {
        // get the clipboard, the dataflavor manager and the available flavor in the current clipboard
        ControllerPane controller = (ControllerPane)context.getController();
        Clipboard clipboard = controller.getToolkit().getSystemClipboard();
        DataFlavorManager dfManager = controller.getDataFlavorManager();
        Transferable content = clipboard.getContents(controller);

        if (content != null) {
            // Unlike isValidClipboardContent, this does not ask a drop helper whether the data is
            // valid.
            // return the content only if one of its flavors is supported
            if (dfManager.isFlavorSupported(content))
                return(content);
        }
        // otherwise return null
        return(null);
    }
}
