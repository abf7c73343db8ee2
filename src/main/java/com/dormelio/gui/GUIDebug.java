package com.dormelio.gui;

import com.dormelio.util.DebugFlag;

/**
 * Debug flags for the GUI classes.
 */
public class GUIDebug
{
	/** <code>gui.appSnap</code> */
	public final static DebugFlag APP_SNAP = DebugFlag.get("gui.appSnap");

	/** <code>gui.appSnap.enableHideApp</code> */
	public final static DebugFlag APP_SNAP_HIDE = DebugFlag.get("gui.appSnap.enableHideApp");

	/** <code>gui.dataFlavors</code> */
	public final static DebugFlag DATA_FLAVORS = DebugFlag.get("gui.dataFlavors");

	/** <code>gui.dialogThread</code> */
	public final static DebugFlag DIALOG_THREAD = DebugFlag.get("gui.dialogThread");

	/** <code>gui.docking</code> */
	public final static DebugFlag DOCKING = DebugFlag.get("gui.docking");

	/** <code>gui.hotKeys</code> */
	public final static DebugFlag HOT_KEYS = DebugFlag.get("gui.hotKeys");

	/** <code>gui.insets</code> */
	public final static DebugFlag INSETS = DebugFlag.get("gui.insets");

	/** <code>gui.checkWebStartContext</code> */
	public final static DebugFlag JWS_CONTEXT = DebugFlag.get("gui.checkWebStartContext");

	/** <code>gui.keyConfigEvent</code> */
	public final static DebugFlag KEY_CFG_EVENT = DebugFlag.get("gui.keyConfigEvent");

	/** <code>gui.metalFileChooser</code> */
	public final static DebugFlag METAL_CHOOSER = DebugFlag.get("gui.metalFileChooser");

	/** <code>gui.modalDialogReveal</code> */
	public final static DebugFlag MODAL_REVEAL = DebugFlag.get("gui.modalDialogReveal");

	/** <code>gui.mousePatch</code> */
	public final static DebugFlag MOUSE_PATCH = DebugFlag.get("gui.mousePatch");

	/** <code>gui.mnemonics</code> */
	public final static DebugFlag MNEMONICS = DebugFlag.get("gui.mnemonics");

	/** <code>gui.repaintShowing</code> */
	public final static DebugFlag REPAINT_SHOW = DebugFlag.get("gui.repaintShowing");

	/** <code>gui.repaintThread</code> */
	public final static DebugFlag REPAINT_THREAD = DebugFlag.get("gui.repaintThread");

	/** <code>gui.screens</code> */
	public final static DebugFlag SCREENS = DebugFlag.get("gui.screens");

	/** <code>gui.swingRunnerTrace</code> */
	public final static DebugFlag SWING_RUNNER_TRACE = DebugFlag.get("gui.swingRunnerTrace");

	/** <code>gui.themes</code> */
	public final static DebugFlag THEMES = DebugFlag.get("gui.themes");

	/** <code>gui.utils</code> */
	public final static DebugFlag UTILS = DebugFlag.get("gui.utils");
}
