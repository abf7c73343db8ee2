package com.dormelio.gui;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * <p>Debugging flags for the GUI classes.</p>
 *
 */
public class GUIDebug
{
    /** Application snapping */
    public static final DebugFlag APP_SNAP = Debug.getDebugFlag("gui.appSnap");

    /** Enables hiding other applications during application snapping */
    public static final DebugFlag APP_SNAP_HIDE = Debug.getDebugFlag("gui.appSnap.enableHideApp");

    /** Dialog threading */
    public static final DebugFlag DIALOG_THREAD =
            Debug.getDebugFlag("gui.dialogThread", false);

    /** Key configuration events */
    public static final DebugFlag KEY_CFG_EVENT =
        Debug.getDebugFlag("gui.keyConfigEvent");

    /** Revealing of modal dialogs */
    public static final DebugFlag MODAL_REVEAL = Debug.getDebugFlag("gui.modalDialogReveal");
    
    /** Messages from the patched proxy mouse listener installed by
     * <code>CTree</code>. */
    public static final DebugFlag MOUSE_PATCH =
        Debug.getDebugFlag("gui.mousePatch");

    /** Mnemonics */
    public static final DebugFlag MNEMONICS =
        Debug.getDebugFlag("gui.mnemonics");

    /** Repainting of showing components */
    public static final DebugFlag REPAINT_SHOW =
            Debug.getDebugFlag("gui.repaintShowing");

    /** Repaint threading */
    public static final DebugFlag REPAINT_THREAD =
            Debug.getDebugFlag("gui.repaintThread", false);
}
