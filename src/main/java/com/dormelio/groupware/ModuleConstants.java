package com.dormelio.groupware;

/**
 * Module constants.
 */
public interface ModuleConstants {
    /**
     * No user-interface elements.
     */
    static final int UI_NONE = 0;

    /**
     * Main menu.
     */
    static final int UI_MENU = 1;

    /**
     * Tool bar.
     */
    static final int UI_TOOLBAR = 2;

    /**
     * A menu item associated with a participant.
     */
    static final int UI_PARTICIPANT_MENU = 3;

    /**
     * Status bar items.
     */
    static final int UI_STATUS_BAR = 4;

    /**
     * Auxiliary connection items.
     */
    static final int UI_AUX_CON = 5;

    /**
     * Preferences.
     */
    static final int UI_PREFERENCES = 6;

    /**
     * Playback items.
     */
    static final int UI_PLAYBACK = 7;

    /**
     * Presentation items.
     */
    static final int UI_PRESENTATION = 8;

    /**
     * Visibility item.
     */
    static final int UI_VISIBILITY_ITEM = 1;

    /**
     * Action item.
     */
    static final int UI_ACTION_ITEM = 2;

    /**
     * Configuration item.
     */
    static final int UI_CONFIGURATION_ITEM = 3;

    /**
     * New item.
     */
    static final int UI_NEW_ITEM = 4;

    /**
     * Open item.
     */
    static final int UI_OPEN_ITEM = 5;

    /**
     * Save item.
     */
    static final int UI_SAVE_ITEM = 6;

    /**
     * Save-as item.
     */
    static final int UI_SAVE_AS_ITEM = 7;

    /**
     * Print item.
     */
    static final int UI_PRINT_ITEM = 8;

    /**
     * A session action item.
     */
    static final int UI_SESSION_ACTION_ITEM = 9;

    /**
     * A session configuration item.
     */
    static final int UI_SESSION_CONFIG_ITEM = 10;

    /**
     * A monitor item.
     */
    static final int UI_MONITOR_ITEM = 11;

    /**
     * View item.
     */
    static final int UI_VIEW_ITEM = 12;

    /**
     * Help item.
     */
    static final int UI_HELP_ITEM = 13;

    /**
     * Hidden modules are not created.
     */
    static final int MOD_HIDDEN = 1;

    /**
     * Participant modules create an instance for each participant.
     */
    static final int MOD_PARTICIPANT = 2;

    /**
     * Status modules show a single, unchangeable instance.
     */
    static final int MOD_STATUS = 3;

    /**
     * Content modules allow anyone to make changes but always return to a
     * default state upon request.
     */
    static final int MOD_CONTENT = 4;

    /**
     * Interaction modules allow anyone to make changes through interaction with
     * their GUI and do so persistently.
     */
    static final int MOD_INTERACTION = 5;

    /**
     * Multi-media content modules allow anyone to make changes by loading new
     * content into an existing instance.
     */
    static final int MOD_MULTIMEDIA = 6;

    /**
     * Independent modules show an individual instance to each client.
     */
    static final int MOD_INDEPENDENT = 7;

    /**
     * Closable modules can be closed.
     */
    static final int LAYOUT_IS_CLOSABLE = 1;

    /**
     * Resizable modules can be resized.
     */
    static final int LAYOUT_IS_RESIZABLE = 2;

    /**
     * Maximizable modules can be positioned and sized for the entire screen.
     */
    static final int LAYOUT_IS_MAXIMIZABLE = 3;

    /**
     * Iconifiable modules can be made really small.
     */
    static final int LAYOUT_IS_ICONIFIABLE = 4;

    /**
     * Inset modules appear only within the Groupware interface composite.
     */
    static final int LAYOUT_IS_INSET = 5;

    /**
     * Anchored modules can be positioned in a specific area of the Groupware
     * interface composite.
     */
    static final int LAYOUT_IS_ANCHORED = 6;

    /**
     * If this layout property is present, the module will be shown while the
     * local client is presenting.
     */
    static final int LAYOUT_WHILE_PRESENTING = 7;

    /**
     * Re-parentable modules can appear outside of the Groupware interface
     * composite.
     */
    static final int LAYOUT_IS_REPARENTABLE = 8;

    /**
     * Always-on-top modules stay above other windows.
     */
    static final int LAYOUT_IS_ALWAYS_ON_TOP = 9;
}
