package com.dormelio.groupware.agenda.module;

import com.dormelio.engine.command.SetMaximumCamerasCommand;
import com.dormelio.engine.command.SetMaximumTalkersCommand;
import com.dormelio.util.Preferences;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.File;

import javax.swing.UIManager;

/**
 * Static helpers that read and write agenda settings. Each key is a caller-supplied prefix
 * followed by one of the suffixes below. For example, a prefix "x" gives the key "x.bounds". The
 * getter and setter for a setting share one suffix, so renaming a suffix leaves previously stored
 * values unreachable, and the defaults come back.
 */
class AgendaPreferences {
    /**
     * Default true: opening an agenda also displays it until the user stores false.
     */
    static final String OPEN_FUNCTION_DISPLAYS_AGENDA_PREF = ".openDisplaysAgenda";
    static final boolean OPEN_FUNCTION_DISPLAYS_AGENDA_DEFAULT = true;

    /**
     * Default true: stepping backward runs each node's action again.
     */
    static final String PROGRESSING_BACKWARD_EXECUTES_NODES_PREF = ".progressingBackwardExecutesNodes";
    static final boolean PROGRESSING_BACKWARD_EXECUTES_NODES_DEFAULT = true;

    /**
     * Default false: jumping to an arbitrary node does not run its action unless the user enables
     * it.
     */
    static final String PROGRESSING_RANDOMLY_EXECUTES_NODES_PREF = ".progressingRandomlyExecutesNodes";
    static final boolean PROGRESSING_RANDOMLY_EXECUTES_NODES_DEFAULT = false;

    /**
     * Default true: clicking a node also makes it the current node.
     */
    static final String CLICKING_NODE_MARKS_AS_CURRENT_PREF = ".nodeClickMarksAsCurrent";
    static final boolean CLICKING_NODE_MARKS_AS_CURRENT_DEFAULT = true;

    /**
     * Default false: action errors are shown to the user.
     */
    static final String SUPPRESS_ACTION_ERRORS_PREF = ".suppressActionErrors";
    static final boolean SUPPRESS_ACTION_ERRORS_DEFAULT = false;

    static final String COVERED_NODE_COLOR_PREF = ".coveredNodeColor";
    static final Color COVERED_NODE_COLOR_DEFAULT = new Color(0x55, 0x1A, 0x8B);

    static final String ACTION_HYPERLINK_COLOR_PREF = ".actionHyperlinkColor";
    static final Color ACTION_HYPERLINK_COLOR_DEFAULT = Color.blue;

    static final String TOPIC_FONT_PREF = ".topicFont";
    /**
     * A null default is the signal for the getter to fall back to the look-and-feel list font. The
     * same applies to the two fonts below.
     */
    static final Font TOPIC_FONT_DEFAULT = null;   // default to the list font with a bold style

    static final String ACTION_FONT_PREF = ".actionFont";
    static final Font ACTION_FONT_DEFAULT = null;   // default to the list font with a plain style

    static final String TEXT_FONT_PREF = ".textFont";
    static final Font TEXT_FONT_DEFAULT = null;   // default to the list font with an italic style

    static final String LAST_DIRECTORY_PREF = ".lastDirectory";
    /**
     * A null default makes getLastDirectory return null when nothing has been stored.
     */
    static final String LAST_DIRECTORY_DEFAULT = null;

    static final String BOUNDS_PREF = ".bounds";
    /**
     * Default window: 500 by 500 with its top-left corner at (100, 100).
     */
    static final java.awt.Rectangle BOUNDS_DEFAULT = new Rectangle(100, 100, 500, 500);

    static final String FILES_DIVIDER_POSITION_PREF = ".filesDividerLocation";
    static final int FILES_DIVIDER_POSITION_DEFAULT = 50;

    static final String NOTES_DIVIDER_POSITION_PREF = ".notesDividerLocation";
    static final int NOTES_DIVIDER_POSITION_DEFAULT = 44;

    static final String PROPERTIES_DIVIDER_POSITION_PREF = ".propertiesDividerLocation";
    static final int PROPERTIES_DIVIDER_POSITION_DEFAULT = 175;

    static final String NOTE_FONT_PREF = ".noteFont";
    static final Font NOTE_FONT_DEFAULT = null;   // default to the text area font

    static final String PROBLEM_COLOR_PREF = ".problemColor";
    static final Color PROBLEM_COLOR_DEFAULT = Color.RED;

    // Quotas and the largest agenda, in megabytes
    static final String TRANSFER_QUOTA_PREF = ".transferQuota";
    static final int TRANSFER_QUOTA_DEFAULT = 10;
    static final String MULTIMEDIA_QUOTA_PREF = ".multimediaQuota";
    static final int MULTIMEDIA_QUOTA_DEFAULT = 100;
    static final String WHITEBOARD_QUOTA_PREF = ".whiteboardQuota";
    static final int WHITEBOARD_QUOTA_DEFAULT = 20;
    static final String MAX_PLAN_SIZE_PREF = ".maxPlanSize";
    static final int MAX_PLAN_SIZE_DEFAULT = 100;

    // The largest values that the talker and camera limit actions may set
    static final String MAX_TALKER_COUNT_PREF = ".maxTalkerCount";
    static final int MAX_TALKER_COUNT_DEFAULT = 6;
    static final String MAX_CAMERA_COUNT_PREF = ".maxCameraCount";
    static final int MAX_CAMERA_COUNT_DEFAULT = 6;

    private AgendaPreferences() {
        // utility class; don't allow instantiation
    }

    /**
     * Returns whether opening an agenda displays it.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @return true if opening an agenda displays it
     */
    static boolean isOpenFunctionDisplaysAgenda(String cookieName, Preferences prefs) {
        return prefs.getBooleanSetting(cookieName+OPEN_FUNCTION_DISPLAYS_AGENDA_PREF,
                OPEN_FUNCTION_DISPLAYS_AGENDA_DEFAULT);
    }

    /**
     * Sets whether opening an agenda displays it.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @param flag true if opening an agenda displays it
     */
    static void setOpenFunctionDisplaysAgenda(String cookieName, Preferences prefs, boolean flag) {
        prefs.setSetting(cookieName+OPEN_FUNCTION_DISPLAYS_AGENDA_PREF, flag);
    }

    /**
     * Returns whether moving backward through the agenda executes the nodes.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @return true if progressing backward executes nodes
     */
    static boolean isProgressingBackwardExecutesNodes(String cookieName, Preferences prefs) {
        return prefs.getBooleanSetting(cookieName+PROGRESSING_BACKWARD_EXECUTES_NODES_PREF,
                PROGRESSING_BACKWARD_EXECUTES_NODES_DEFAULT);
    }

    /**
     * Sets whether moving backward through the agenda executes the nodes.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @param follow true if progressing backward executes nodes
     */
    static void setProgressingBackwardExecutesNodes(String cookieName, Preferences prefs, boolean follow) {
        prefs.setSetting(cookieName+PROGRESSING_BACKWARD_EXECUTES_NODES_PREF, follow);
    }

    /**
     * Returns whether moving randomly through the agenda executes the nodes.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @return true if progressing randomly executes nodes
     */
    static boolean isProgressingRandomlyExecutesNodes(String cookieName, Preferences prefs) {
        return prefs.getBooleanSetting(cookieName+PROGRESSING_RANDOMLY_EXECUTES_NODES_PREF,
                PROGRESSING_RANDOMLY_EXECUTES_NODES_DEFAULT);
    }

    /**
     * Sets whether moving randomly through the agenda executes the nodes.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @param follow true if progressing randomly executes nodes
     */
    static void setProgressingRandomlyExecutesNodes(String cookieName, Preferences prefs, boolean follow) {
        prefs.setSetting(cookieName+PROGRESSING_RANDOMLY_EXECUTES_NODES_PREF, follow);
    }

    /**
     * Returns whether clicking a node marks it as the current node.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @return true if clicking a node marks it as current
     */
    static boolean isClickingNodeMarksAsCurrent(String cookieName, Preferences prefs) {
        return prefs.getBooleanSetting(cookieName+CLICKING_NODE_MARKS_AS_CURRENT_PREF,
                CLICKING_NODE_MARKS_AS_CURRENT_DEFAULT);
    }

    /**
     * Sets whether clicking a node marks it as the current node.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @param select true if clicking a node marks it as current
     */
    static void setClickingNodeMarksAsCurrent(String cookieName, Preferences prefs, boolean select) {
        prefs.setSetting(cookieName+CLICKING_NODE_MARKS_AS_CURRENT_PREF, select);
    }

    /**
     * Returns whether action errors should be suppressed or displayed to the user.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @return true if action errors should be suppressed
     */
    static boolean isSuppressActionErrors(String cookieName, Preferences prefs) {
        return prefs.getBooleanSetting(cookieName+SUPPRESS_ACTION_ERRORS_PREF,
                SUPPRESS_ACTION_ERRORS_DEFAULT);
    }

    /**
     * Sets whether action errors should be suppressed or not.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @param suppressed true if errors should be suppressed
     */
    static void setSuppressActionErrors(String cookieName, Preferences prefs, boolean suppressed) {
        prefs.setSetting(cookieName+SUPPRESS_ACTION_ERRORS_PREF, suppressed);
    }

    /**
     * Returns the color used for nodes that are marked as covered.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @return the color for a node marked as covered
     */
    static Color getCoveredNodeColor(String cookieName, Preferences prefs) {
        return prefs.getColorSetting(cookieName+COVERED_NODE_COLOR_PREF, COVERED_NODE_COLOR_DEFAULT);
    }

    /**
     * Stores the color for covered nodes returned by getCoveredNodeColor.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @param color the color to store
     */
    static void setCoveredNodeColor(String cookieName, Preferences prefs, Color color) {
        prefs.setSetting(cookieName+COVERED_NODE_COLOR_PREF, color);
    }

    /**
     * Returns the color used for actions which are hyperlinks.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @return the color for hyperlinked actions
     */
    static Color getActionHyperlinkColor(String cookieName, Preferences prefs) {
        return prefs.getColorSetting(cookieName+ACTION_HYPERLINK_COLOR_PREF,
                ACTION_HYPERLINK_COLOR_DEFAULT);
    }

    /**
     * Stores the color for hyperlinked actions returned by getActionHyperlinkColor.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @param hyperlinkColor the color to store
     */
    static void setActionHyperlinkColor(String cookieName, Preferences prefs, Color hyperlinkColor) {
        prefs.setSetting(cookieName+ACTION_HYPERLINK_COLOR_PREF, hyperlinkColor);
    }

    /**
     * Returns the font to use for a node's topic.  If no font is stored, the
     * Swing list font in bold is used.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @return the font to use to display a node's topic
     */
    static Font getTopicFont(String cookieName, Preferences prefs) {
        java.awt.Font fromPrefs = prefs.getFontSetting(cookieName+TOPIC_FONT_PREF,
                TOPIC_FONT_DEFAULT);
        // No stored font: use the current look-and-feel list font in bold. It is derived on every
        // call, so it follows a look-and-feel change. Storing null through setTopicFont leads back
        // to this fallback.
        if (fromPrefs == null) {
            // override the item with the Swing defaults for List view but in bold
            fromPrefs = UIManager.getFont("List.font").deriveFont(java.awt.Font.BOLD);
        }
        return fromPrefs;
    }

    /**
     * Stores the font to use for the topic returned by getTopicFont.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @param topicFont the font to store
     */
    static void setTopicFont(String cookieName, Preferences prefs, Font topicFont) {
        prefs.setSetting(cookieName+TOPIC_FONT_PREF, topicFont);
    }

    /**
     * Returns the font to use for a node's action.  If no font is stored, the
     * Swing list font in plain style is used.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @return the font to use to display a node's action
     */
    static Font getActionFont(String cookieName, Preferences prefs) {
        java.awt.Font fromPrefs = prefs.getFontSetting(cookieName+ACTION_FONT_PREF,
                ACTION_FONT_DEFAULT);
        // No stored font: use the look-and-feel list font in plain style. It is recomputed on each
        // call, not cached.
        if (fromPrefs == null) {
            // override the item with the Swing defaults for List view but in plain
            fromPrefs = UIManager.getFont("List.font").deriveFont(java.awt.Font.PLAIN);
        }
        return fromPrefs;
    }

    /**
     * Stores the font to use for the action returned by getActionFont.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @param actionFont the font to store
     */
    static void setActionFont(String cookieName, Preferences prefs, Font actionFont) {
        prefs.setSetting(cookieName+ACTION_FONT_PREF, actionFont);
    }

    /**
     * Returns the font to use for a node's text.  If no font is stored, the
     * Swing list font in italics is used.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @return the font to use to display a node's text
     */
    static Font getTextFont(String cookieName, Preferences prefs) {
        java.awt.Font fromPrefs = prefs.getFontSetting(cookieName+TEXT_FONT_PREF,
                TEXT_FONT_DEFAULT);
        // No stored font: use the look-and-feel list font in italic style. It is recomputed on
        // each call, not cached.
        if (fromPrefs == null) {
            // override the item with the Swing defaults for List view but in italics
            fromPrefs = UIManager.getFont("List.font").deriveFont(java.awt.Font.ITALIC);
        }
        return fromPrefs;
    }

    /**
     * Stores the font to use for the text returned by getTextFont.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @param textFont the font to store
     */
    static void setTextFont(String cookieName, Preferences prefs, Font textFont) {
        prefs.setSetting(cookieName+TEXT_FONT_PREF, textFont);
    }

    /**
     * Returns the last directory viewed by the user, or null if none is stored
     * or it is no longer an existing directory.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @return last viewed directory in the file chooser
     */
    static File getLastDirectory(String cookieName, Preferences prefs) {
        String dirName = prefs.getSetting(cookieName+LAST_DIRECTORY_PREF, LAST_DIRECTORY_DEFAULT);
        // A stored path is returned only if it still exists and is a directory. A deleted, moved
        // or replaced-by-file path yields null, so callers never open a chooser on a stale
        // location.
        if (dirName != null) {
            File dir = new File(dirName);
            if (dir.exists() && dir.isDirectory()) {
                return dir;
            }
        }
        return null;
    }

    /**
     * Stores the last viewed directory of the user.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @param directory the directory to store, may be null
     */
    static void setLastDirectory(String cookieName, Preferences prefs, File directory) {
        // The absolute path is stored, so a relative File still points to the same place when read
        // back from another working directory. A null directory is passed through as the stored
        // value.
        prefs.setSetting(cookieName+LAST_DIRECTORY_PREF,
                directory != null ? directory.getAbsolutePath() : null);
    }

    /**
     * Returns the stored window size and location for this user.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @return stored size and location
     */
    static Rectangle getBounds(String cookieName, Preferences prefs) {
        // Falls back to BOUNDS_DEFAULT when no rectangle has been stored. The stored rectangle is
        // not checked against the current screen size.
        return prefs.getRectangleSetting(cookieName+BOUNDS_PREF, BOUNDS_DEFAULT);
    }

    /**
     * Stores the window size and location for this user.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @param bounds bounds to store
     */
    static void setBounds(String cookieName, Preferences prefs, Rectangle bounds) {
        prefs.setSetting(cookieName+BOUNDS_PREF, bounds);
    }

    /**
     * Returns the position of the files divider for this user.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @return files divider position
     */
    static int getFilesDividerPosition(String cookieName, Preferences prefs) {
        // Returns 50 when nothing has been stored. The value is returned as stored, without any
        // range check.
        return prefs.getIntegerSetting(cookieName+FILES_DIVIDER_POSITION_PREF,
                FILES_DIVIDER_POSITION_DEFAULT);
    }

    /**
     * Stores the position of the files divider for this user.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @param fileDividerPosition new divider position to store for the user
     */
    static void setFilesDividerPosition(String cookieName, Preferences prefs, int fileDividerPosition) {
        prefs.setSetting(cookieName+FILES_DIVIDER_POSITION_PREF, fileDividerPosition);
    }

    /**
     * Returns the position of the notes divider for this user.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @return notes divider position
     */
    static int getNotesDividerPosition(String cookieName, Preferences prefs) {
        // Returns 44 when nothing has been stored. The value is returned as stored, without any
        // range check.
        return prefs.getIntegerSetting(cookieName+NOTES_DIVIDER_POSITION_PREF,
                NOTES_DIVIDER_POSITION_DEFAULT);
    }

    /**
     * Stores the position of the notes divider for this user.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @param notesDividerPosition new divider position to store for the user
     */
    static void setNotesDividerPosition(String cookieName, Preferences prefs, int notesDividerPosition) {
        prefs.setSetting(cookieName+NOTES_DIVIDER_POSITION_PREF, notesDividerPosition);
    }

    /**
     * Returns the position of the properties divider for this user.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @return properties divider position
     */
    static int getPropertiesDividerPosition(String cookieName, Preferences prefs) {
        // Returns 175 when nothing has been stored. The value is returned as stored, without any
        // range check.
        return prefs.getIntegerSetting(cookieName+PROPERTIES_DIVIDER_POSITION_PREF,
                PROPERTIES_DIVIDER_POSITION_DEFAULT);
    }

    /**
     * Stores the position of the properties divider for this user.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @param propertiesDividerPosition new divider position to store for the user
     */
    static void setPropertiesDividerPosition(String cookieName, Preferences prefs, int propertiesDividerPosition) {
        prefs.setSetting(cookieName+PROPERTIES_DIVIDER_POSITION_PREF, propertiesDividerPosition);
    }

    /**
     * Returns the font of the notes. If no font is stored, the text area font is used.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @return the font of the notes
     */
    static Font getNoteFont(String cookieName, Preferences prefs) {
        Font fromPrefs = prefs.getFontSetting(cookieName+NOTE_FONT_PREF, NOTE_FONT_DEFAULT);
        if (fromPrefs == null) {
            fromPrefs = UIManager.getFont("TextArea.font");
        }
        return fromPrefs;
    }

    /**
     * Returns the color that marks the items of an agenda that have problems.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @return the problem color
     */
    static Color getProblemColor(String cookieName, Preferences prefs) {
        return prefs.getColorSetting(cookieName+PROBLEM_COLOR_PREF, PROBLEM_COLOR_DEFAULT);
    }

    /**
     * Stores the color returned by getProblemColor.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @param color the color to store
     */
    static void setProblemColor(String cookieName, Preferences prefs, Color color) {
        prefs.setSetting(cookieName+PROBLEM_COLOR_PREF, color);
    }

    /**
     * Returns how many megabytes of files an agenda may offer through the file transfer.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @return the quota in megabytes
     */
    static int getTransferQuota(String cookieName, Preferences prefs) {
        return prefs.getIntegerSetting(cookieName+TRANSFER_QUOTA_PREF, TRANSFER_QUOTA_DEFAULT);
    }

    static void setTransferQuota(String cookieName, Preferences prefs, int size) {
        prefs.setSetting(cookieName+TRANSFER_QUOTA_PREF, size);
    }

    /**
     * Returns how many megabytes of media an agenda may load into the multimedia library.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @return the quota in megabytes
     */
    static int getMultimediaQuota(String cookieName, Preferences prefs) {
        return prefs.getIntegerSetting(cookieName+MULTIMEDIA_QUOTA_PREF, MULTIMEDIA_QUOTA_DEFAULT);
    }

    static void setMultimediaQuota(String cookieName, Preferences prefs, int size) {
        prefs.setSetting(cookieName+MULTIMEDIA_QUOTA_PREF, size);
    }

    /**
     * Returns how many megabytes of whiteboard files an agenda may load.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @return the quota in megabytes
     */
    static int getWhiteboardQuota(String cookieName, Preferences prefs) {
        return prefs.getIntegerSetting(cookieName+WHITEBOARD_QUOTA_PREF, WHITEBOARD_QUOTA_DEFAULT);
    }

    static void setWhiteboardQuota(String cookieName, Preferences prefs, int size) {
        prefs.setSetting(cookieName+WHITEBOARD_QUOTA_PREF, size);
    }

    /**
     * Returns the largest agenda, in megabytes, that the editor offers to save.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @return the size in megabytes
     */
    static int getMaxPlanSize(String cookieName, Preferences prefs) {
        return prefs.getIntegerSetting(cookieName+MAX_PLAN_SIZE_PREF, MAX_PLAN_SIZE_DEFAULT);
    }

    static void setMaxPlanSize(String cookieName, Preferences prefs, int size) {
        prefs.setSetting(cookieName+MAX_PLAN_SIZE_PREF, size);
    }

    /**
     * Returns the largest number of talkers that an action may set.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @return the largest talker count
     */
    static int getMaxTalkerCount(String cookieName, Preferences prefs) {
        return prefs.getIntegerSetting(cookieName+MAX_TALKER_COUNT_PREF, MAX_TALKER_COUNT_DEFAULT);
    }

    /**
     * Stores the largest number of talkers that an action may set, and makes it the limit of the
     * talker limit action's parameter.
     */
    static void setMaxTalkerCount(String cookieName, Preferences prefs, int max) {
        Actions.getAction(SetMaximumTalkersCommand.class.getName())
            .getParameter(SetMaximumTalkersCommand.PARAM_TALKER_COUNT).setMaximumValue(max);
        prefs.setSetting(cookieName+MAX_TALKER_COUNT_PREF, max);
    }

    /**
     * Returns the largest number of cameras that an action may set.
     *
     * @param cookieName prefix of the setting key
     * @param prefs preferences for setting lookup
     * @return the largest camera count
     */
    static int getMaxCameraCount(String cookieName, Preferences prefs) {
        return prefs.getIntegerSetting(cookieName+MAX_CAMERA_COUNT_PREF, MAX_CAMERA_COUNT_DEFAULT);
    }

    /**
     * Stores the largest number of cameras that an action may set, and makes it the limit of the
     * camera limit action's parameter.
     */
    static void setMaxCameraCount(String cookieName, Preferences prefs, int max) {
        Actions.getAction(SetMaximumCamerasCommand.class.getName())
            .getParameter(SetMaximumCamerasCommand.PARAM_CAMERA_COUNT).setMaximumValue(max);
        prefs.setSetting(cookieName+MAX_CAMERA_COUNT_PREF, max);
    }
}
