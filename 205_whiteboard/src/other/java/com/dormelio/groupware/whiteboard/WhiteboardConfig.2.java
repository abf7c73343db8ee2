package com.dormelio.groupware.whiteboard;

import java.awt.Color;

/**
 * Whiteboard configuration switches and limits.
 *
 */
public class WhiteboardConfig
    {
    //  Switches
    ////////////

    public static final boolean DEVELOPMENT_COMPILE = false;

    /** Switch to disable status indicators */
    public static final boolean DISABLE_STATUS_INDICATORS = false;

    /** Switch to disable receiving of note screen viewing */
    public static final boolean DISABLE_RECEIVE_NOTE_SCREEN_VIEWING = false;

    /** Switch to disable sending of note screen viewing */
    public static final boolean DISABLE_SEND_NOTE_SCREEN_VIEWING = false;

    /** Switch to enable the status scale checkbox */
    public static final boolean ENABLE_STATUS_SCALE_CHECKBOX = false;

    /** Global switch for all SO-related functionality */
    public static final boolean ENABLE_STAROFFICE = true;

    /** Default port for StarOffice */
    public static final String STAROFFICE_PORT = "8100";

    /** Default host for StarOffice */
    public static final String STAROFFICE_HOST = "127.0.0.1";

    /** Forces frames of all dialogs/popups to be non-modal. */
    public static final boolean FORCE_NONMODAL_FRAME = false;

    /** Forces all dialogs/popups to be non-modal. */
    public static final boolean FORCE_NONMODAL_DIALOG = false;

    /** Whether scaled images are interpolated */
    public static final boolean INTERPOLATE_SCALED_IMAGE = true;

    /**
     * Default state of the "follow" property that determines whether
     * participants follow the Instructor from screen to screen.
     */
    public static final boolean FOLLOW_INSTRUCTOR_DEFAULT = true;

    /**
     * Default state of the "scale to fit" property that determines whether
     * whiteboards scale their view to match the window size.
     */
    public static final boolean WHITEBOARD_SCALE_DEFAULT = true;

    /** Enables cut, copy, and paste within the Text Tool. */
    public static final boolean ENABLE_TEXTTOOL_CUT_COPY_PASTE = true;

    /**
     * Controls whether the GROUP itself should be selected when
     * GROUP and other tools are selected simultaneously.
     */
    public static final boolean SELECT_GROUP_CONTAINING_SELECTED_TOOLS = false;

    /** do not render any pointer on display when drawing */
    public static final boolean BLANK_POINTER_DRAWING_CURSOR = true;

    /** Whether to place newly created shapes in containers */
    public static final boolean ENABLE_CREATE_TO_CONTAINER = false;

    /** Whether to hide disabled toolslips. */
    public static final boolean HIDE_DISABLED_TOOLSLIP  = true;

    /** enable hot toolbar buttons */
    public static final boolean ENABLE_ONE_BUTTON = false;

    /** whether to enable extra color palettes */
    public static final boolean ENABLE_PALETTES = true;

    /** Whether to perform object validation on object deserialization. */
    public static final boolean ENABLE_VALIDATE = false;

    /** whether to optimize near media */
    public static final boolean OPTIMIZE_NEAR_MEDIA = true;

    /** keep to a single background */
    public static final boolean SINGLE_BACKGROUND = true;

    /** whether tools are layered back to front */
    public static final boolean BACK_TO_FRONT_TOOLS = true;

    /** keeps the current layering when switching tools. */
    public static final boolean USE_CURRENT_TOOL_ZORDER = true;

    /** whether to enable object properties, explorer-style view */
    public static final boolean OBJECT_PROPERTIES_EXPLORER_ENABLED = true;

    /** whether to enable whiteboard screen ordering */
    public static final boolean ENABLE_SCREEN_ORDER_MOVE = false;

    /** whether to enable "to top" and "to bottom" in the object "Move" menu */
    public static final boolean ENABLE_OBJECT_ORDER_MOVE = true;

    /** whether to enable icons in the menus */
    public static final boolean ENABLE_MENU_ICONS = false;

    /** whether to automatically select the mode on switching screens */
    public static final boolean ENABLE_SELECTMODE_ON_SCREENCHANGE = false;

    /**
     *  Value of the lightweight popups feature.
     */
    public static final boolean ENABLE_LIGHTWEIGHT_POPUPS = true;

    /**
     *  Enable synchronized annunciator icons for the instructor
     */
    public static final boolean ENABLE_INSTRUCTOR_SYNCHRONIZED_ANNUNCIATOR = true;

    /** deselect group after copy created */
    public static final boolean DESELECT_GROUP_ON_COPY  = true;

    /** deselect current drawing tool after copy created */
    public static final boolean DESELECT_TOOLS_ON_COPY  = true;

    /** show screen numbers in navigation panel */
    public static final boolean SHOW_SCREEN_NUMBERS  = true;

    /** show the status indicators */
    public static final boolean ENABLE_STATUS_INDICATORS  = true;

    /** Enables the participant menu */
    public static final boolean ENABLE_PARTICIPANT_MENU  = true;

    /** Enables participant tool selection. */
    public static final boolean ENABLE_PARTICIPANT_TOOL_SELECTION  = true;

    /** Enables select all for the selected tool. */
    public static final boolean ENABLE_SELECTED_TOOL_SELECT_ALL = true;

    /** Whether to use Jimi to detect image size. */
    public static final boolean JIMI_DETECTS_SIZE = true;

    /** Whether to honor the auto-scale flag. */
    public static final boolean AUTO_SCALE_WHITEBOARD = true;

    /** Whether to scale the whiteboard using buttons. */
    public static final boolean SCALE_WITH_BUTTONS = false;

    /** Whether to support the proprietary whiteboard types. */
    public static final boolean ENABLE_PROPRIETARY_WHITEBOARDS = true;

    /** Whether IMPS files require the create tool. */
    public static final boolean IMPS_REQUIRE_CREATE = true;


    //  Limits
    //////////

    /**
     * Delay between aggregations in milliseconds.
     */
    public static final long AGGREGATION_DELAY = 1000;

    /**
     * Maximum number of aggregations in array.
     */
    public static final int AGGREGATION_LIMIT = 200;

    /**
     * Whether to continually extend aggregation until idle or limit reached.
     */
    public static final boolean AGGREGATE_TIL_IDLE = false;

    /** Optimum group width (for bounds/selection handles) */
    public static final int GROUP_WIDTH = 0;

    /** Optimum group height (for bounds/selection handles) */
    public static final int GROUP_HEIGHT = 0;

    /* Default preview width */
    public static final int PREVIEW_WIDTH = 200;

    /* Default preview height */
    public static final int PREVIEW_HEIGHT = 300;


    /**
     * Prevent construction.
     */
    private WhiteboardConfig()
        {
        }


    /**
     * The global limits for font sizes.
     */
    public static final Integer MIN_FONT_SIZE = new Integer(6);
    /**
     * The font limits are Integer objects, unlike the primitive and String constants in this
     * class. The primitive and String ones are compile-time constants that javac copies into the
     * classes using them, so changing one needs those classes recompiled. These two are read at
     * run time instead, and must be compared with equals() or intValue(), not ==. The range they
     * give runs from 6 to 99.
     */
    public static final Integer MAX_FONT_SIZE = new Integer(99);

    /**
     * The limit for how many navigation panel entries can be shown within
     * the current viewport.
     */
    public static final int MAXIMUM_NAV_ROW_COUNT = 20;

    /**
     * Controls how far a pasted object's bounds resides from the object it
     * was copied from.
     */
    public static final double PASTING_OFFSET = 10.0;

    /**
     * Sensitivity, in pixels, of a drag selection within the Select Tool.
     */
    public static final int DRAG_SELECT_SENSITIVITY = 4;

    /**
     * Determine the default mode of newly added screens.
     */
    public static final int NEW_SCREEN_DEFAULT_MODE = 1;

    /**
     * The maximum number of new screens.
     */
    public static final int MAX_NEW_SCREENS = 21;

    /** The minimum total number of active objects that support alignment. */
    public static final int ALIGNMENT_MINIMUM_COUNT = 0;

    /** The indent depth for the navigation panel. */
    public static final int NAV_INDENT_DEPTH = 6;

    /** Screen limit for low bound on width */
    public static final int MIN_SCREEN_WIDTH = 50;

    /** Screen limit for high bound on width */
    public static final int MAX_SCREEN_WIDTH = 4200;

    /** Screen limit for low bound on height */
    public static final int MIN_SCREEN_HEIGHT = 50;

    /** Screen limit for high bound on height */
    public static final int MAX_SCREEN_HEIGHT = 4200;

    /** Default screen width for whiteboards */
    public static final int WIDTH_DEFAULT = 651;

    /** Default screen height for whiteboards */
    public static final int HEIGHT_DEFAULT = 551;

    /** Limit for byte array media caching. */
    public static final int MEDIA_CACHE_HIGH_LIMIT = 0x1312D00;

    /** Limit for byte array media instance data. */
    public static final int MEDIA_INSTANCE_HIGH_LIMIT = 0x1312D00;

    /** Maximum image width */
    public static final int MAX_IMAGE_WIDTH = 2000;

    /** Maximum image height */
    public static final int MAX_IMAGE_HEIGHT = 2000;

    /** Maximum image size */
    public static final int MAX_IMAGE_SIZE = 4000000;

    /** width of the small status indicators */
    public static final int STATUS_WIDTH = 5;

    /** height of the small status indicators */
    public static final int STATUS_HEIGHT = 5;

    /** horizontal offset of the red status indicator */
    public static final int RED_X_OFFSET = 0;

    /** vertical offset of the red status indicator */
    public static final int RED_Y_OFFSET = 5;

    /** horizontal offset of the yellow status indicator */
    public static final int YELLOW_X_OFFSET = 0;

    /** vertical offset of the yellow status indicator */
    public static final int YELLOW_Y_OFFSET = 0;

    /** Whether or not the red status indicator excludes the yellow one. */
    public static final boolean RED_STATUS_EXCLUDES_YELLOW = false;

    /** factor multiplication/spacing for predecessors */
    public static final float PREV_FACTOR = 3.0f;

    /** factor multiplication/spacing for successors */
    public static final float POST_FACTOR = 1.0f;

    /** limit for predecessors */
    public static final int PREV_SPAN_LIMIT = 1;

    /** limit for successors */
    public static final int POST_SPAN_LIMIT = 3;

    /** color of the links */
    public static final Color URI_COLOR = Color.BLUE;

    /** maximum characters for the Text Tool */
    public static final int TEXT_TOOL_MAX_CHARS = 10000;
    }
