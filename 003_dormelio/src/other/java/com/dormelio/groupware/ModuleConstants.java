package com.dormelio.groupware;

/**
 * Module interface and classification constants.
 */
public interface ModuleConstants
{
	/**
	 * UI element type - invalid.
	 */
	public final int UI_NONE = 0;

	/**
	 * UI element type - menu.
	 */
	public final int UI_MENU = 1;

	/**
	 * UI element type - toolbar button.
	 */
	public final int UI_TOOLBAR = 2;

	/**
	 * UI element type - participant menu.
	 */
	public final int UI_PARTICIPANT_MENU = 3;

	/**
	 * UI element type - status bar.
	 */
	public final int UI_STATUS_BAR = 4;

	/**
	 * UI element type - AuxCon panel.
	 */
	public final int UI_AUX_CON = 5;

	/**
	 * UI element type - preference panel.
	 */
	public final int UI_PREFERENCES = 6;

	/**
	 * UI element type - playback panel.
	 */
	public final int UI_PLAYBACK = 7;

	/**
	 * UI property - visibility menu item.
	 */
	public final int UI_VISIBILITY_ITEM = 1;

	/**
	 * UI property - action menu item.
	 */
	public final int UI_ACTION_ITEM = 2;

	/**
	 * UI property - configuration menu item.
	 */
	public final int UI_CONFIGURATION_ITEM = 3;

	/**
	 * UI property - <em>New</em> menu item.
	 */
	public final int UI_NEW_ITEM = 4;

	/**
	 * UI property - <em>Open</em> menu item.
	 */
	public final int UI_OPEN_ITEM = 5;

	/**
	 * UI property - <em>Save</em> menu item.
	 */
	public final int UI_SAVE_ITEM = 6;

	/**
	 * UI property - <em>Print</em> menu item.
	 */
	public final int UI_PRINT_ITEM = 7;

	/**
	 * UI property - session action menu item.
	 */
	public final int UI_SESSION_ACTION_ITEM = 8;

	/**
	 * UI property - session configuration menu item.
	 */
	public final int UI_SESSION_CONFIG_ITEM = 9;

	/**
	 * UI property - media monitor menu item.
	 */
	public final int UI_MONITOR_ITEM = 10;

	/**
	 * UI property - <em>View</em> menu item.
	 */
	public final int UI_VIEW_ITEM = 11;

	/**
	 * UI property - <em>Help</em> menu item.
	 */
	public final int UI_HELP_ITEM = 12;

	/**
	 * Module classification - hidden.
	 */
	public final int MOD_HIDDEN = 1;

	/**
	 * Module classification - participant.
	 */
	public final int MOD_PARTICIPANT = 2;

	/**
	 * Module classification - status.
	 */
	public final int MOD_STATUS = 3;

	/**
	 * Module classification - content.
	 */
	public final int MOD_CONTENT = 4;

	/**
	 * Module classification - interaction.
	 */
	public final int MOD_INTERACTION = 5;

	/**
	 * Module classification - multimedia.
	 */
	public final int MOD_MULTIMEDIA = 6;

	/**
	 * Module classification - independent.
	 */
	public final int MOD_INDEPENDENT = 7;

	/**
	 * Layout interface preferences - closable.
	 */
	public final int LAYOUT_IS_CLOSABLE = 1;

	/**
	 * Layout interface preferences - resizable.
	 */
	public final int LAYOUT_IS_RESIZABLE = 2;

	/**
	 * Layout interface preferences - maximizable.
	 */
	public final int LAYOUT_IS_MAXIMIZABLE = 3;

	/**
	 * Layout interface preferences - iconifiable.
	 */
	public final int LAYOUT_IS_ICONIFIABLE = 4;

	/**
	 * Layout interface preferences - inset.
	 */
	public final int LAYOUT_IS_INSET = 5;

	/**
	 * Layout interface preferences - anchored.
	 */
	public final int LAYOUT_IS_ANCHORED = 6;

	/**
	 * Layout interface preferences - while presenting.
	 */
	public final int LAYOUT_WHILE_PRESENTING = 7;

	/**
	 * Layout interface preferences - reparentable.
	 */
	public final int LAYOUT_IS_REPARENTABLE = 8;

	/**
	 * Layout interface preferences - always on top
	 */
	public final int LAYOUT_IS_ALWAYS_ON_TOP = 9;
}
