package com.dormelio.groupware.whiteboard;

import java.awt.Color;

/**
 * Holds only compile-time constants. Uses of static final primitive and String constants are
 * inlined into the classes that read them, so a changed value takes effect only after those
 * classes are recompiled.
 */
public class WhiteboardConfig
{
    /**
     * Because this is a constant false, code guarded by it is treated as unreachable and is never
     * run.
     */
    public static final boolean DEVELOPMENT_COMPILE = false;

    /**
     * These DISABLE_ flags sit beside separate ENABLE_ flags, such as ENABLE_STATUS_INDICATORS
     * below. Each flag is read on its own, so check which one the using code tests.
     */
    public static final boolean DISABLE_STATUS_INDICATORS = false;
    public static final boolean DISABLE_RECEIVE_NOTE_SCREEN_VIEWING = false;
    public static final boolean DISABLE_SEND_NOTE_SCREEN_VIEWING = false;
    public static final boolean ENABLE_STATUS_SCALE_CHECKBOX = false;
    public static final boolean ENABLE_STAROFFICE = true;
    /**
     * The StarOffice port and host are kept as strings and are used only while ENABLE_STAROFFICE
     * is true.
     */
    public static final String STAROFFICE_PORT = "8100";
    public static final String STAROFFICE_HOST = "127.0.0.1";
    public static final boolean FORCE_NONMODAL_FRAME = false;
    public static final boolean FORCE_NONMODAL_DIALOG = false;
    public static final boolean INTERPOLATE_SCALED_IMAGE = true;
    public static final boolean FOLLOW_INSTRUCTOR_DEFAULT = true;
    public static final boolean WHITEBOARD_SCALE_DEFAULT = true;
    public static final boolean ENABLE_TEXTTOOL_CUT_COPY_PASTE = true;
    public static final boolean SELECT_GROUP_CONTAINING_SELECTED_TOOLS = false;
    public static final boolean BLANK_POINTER_DRAWING_CURSOR = true;
    public static final boolean ENABLE_CREATE_TO_CONTAINER = false;
    public static final boolean HIDE_DISABLED_TOOLSLIP = true;
    public static final boolean ENABLE_ONE_BUTTON = false;
    public static final boolean ENABLE_PALETTES = true;
    public static final boolean ENABLE_VALIDATE = false;
    public static final boolean OPTIMIZE_NEAR_MEDIA = true;
    public static final boolean SINGLE_BACKGROUND = true;
    public static final boolean BACK_TO_FRONT_TOOLS = true;
    public static final boolean USE_CURRENT_TOOL_ZORDER = true;
    public static final boolean OBJECT_PROPERTIES_EXPLORER_ENABLED = true;
    public static final boolean ENABLE_SCREEN_ORDER_MOVE = false;
    public static final boolean ENABLE_OBJECT_ORDER_MOVE = true;
    public static final boolean ENABLE_MENU_ICONS = false;
    public static final boolean ENABLE_SELECTMODE_ON_SCREENCHANGE = false;
    public static final boolean ENABLE_LIGHTWEIGHT_POPUPS = true;
    public static final boolean ENABLE_INSTRUCTOR_SYNCHRONIZED_ANNUNCIATOR = true;
    public static final boolean DESELECT_GROUP_ON_COPY = true;
    public static final boolean DESELECT_TOOLS_ON_COPY = true;

    /**
     * Feature switches for the screen navigator, status indicators, participant menu and image
     * sizing.
     */
    public static final boolean SHOW_SCREEN_NUMBERS = true;
    public static final boolean ENABLE_STATUS_INDICATORS = true;
    public static final boolean ENABLE_PARTICIPANT_MENU = true;
    public static final boolean ENABLE_PARTICIPANT_TOOL_SELECTION = true;
    public static final boolean ENABLE_SELECTED_TOOL_SELECT_ALL = true;
    public static final boolean JIMI_DETECTS_SIZE = true;
    public static final boolean AUTO_SCALE_WHITEBOARD = true;
    public static final boolean SCALE_WITH_BUTTONS = false;
    public static final boolean ENABLE_PROPRIETARY_WHITEBOARDS = true;
    public static final boolean IMPS_REQUIRE_CREATE = true;

    /**
     * AGGREGATION_DELAY is a long while AGGREGATION_LIMIT is an int. Keep the types if using code
     * does arithmetic with them.
     */
    public static final long AGGREGATION_DELAY = 1000;
    public static final int AGGREGATION_LIMIT = 200;
    public static final boolean AGGREGATE_TIL_IDLE = false;

    /**
     * A zero group size is used as is. GeometryUtils clamps any group dimension below 1 up to 1
     * before dividing by it.
     */
    public static final int GROUP_WIDTH = 0;
    public static final int GROUP_HEIGHT = 0;

    /**
     * Preview dimensions: 200 wide by 300 high, so taller than wide.
     */
    public static final int PREVIEW_WIDTH = 200;
    public static final int PREVIEW_HEIGHT = 300;

    // prevent instantiation by declaring a private constructor
    private WhiteboardConfig()
    {
        super();
    }

    /**
     * Minimum font size for the Font Size pull down.
     */
    public static final Integer MIN_FONT_SIZE = new Integer(6);

    /**
     * Maximum font size for the Font Size pull down.
     */
    public static final Integer MAX_FONT_SIZE = new Integer(99);

    /**
     * Maximum number of rows in the screen navigation table.
     */
    public static final int MAXIMUM_NAV_ROW_COUNT = 20;

    /**
     * The offset, in pixels, applied when pasting.
     */
    public static final double PASTING_OFFSET = 10;

    /**
     * The drag amount needed before a drag selection starts.
     */
    public static final int DRAG_SELECT_SENSITIVITY = 4;

    /**
     * The default mode setting of a newly created screen.  Setting this to SCREEN_MODE_HOME will cause
     * all newly created screens to share the home screen attributes.  The other valid value of
     * NEW_SCREEN_DEFAULT_MODE is SCREEN_MODE_NORMAL.
     */

    public static final int NEW_SCREEN_DEFAULT_MODE = 1;

    /**
     * The maximum number of screens that will be created by the client.  The instructor screen number
     * goes from 0-20, so this should be set to 21.
     */

    public static final int MAX_NEW_SCREENS = 21;

    /**
     * The minimum selection count to activate alignment mode.
     */
    public static final int ALIGNMENT_MINIMUM_COUNT = 0;

    /**
     * The pixel indentation amount per each level in a navigator tree.
     */
    public static final int NAV_INDENT_DEPTH = 6;

    /**
     * The minimum width of a screen (client)
     */
    public static final int MIN_SCREEN_WIDTH = 50;

    /**
     * The maximum width of a screen (client)
     */
    public static final int MAX_SCREEN_WIDTH = 4200;

    /**
     * The minimum height of a screen (client)
     */
    public static final int MIN_SCREEN_HEIGHT = 50;

    /**
     * The maximum height of a screen (client)
     */
    public static final int MAX_SCREEN_HEIGHT = 4200;

    /**
     * The default width for the whiteboard.  This is a minimum.
     */
    public static final int WIDTH_DEFAULT = 651;

    /**
     * The default height for the whiteboard.  This is a minimum.
     */
    public static final int HEIGHT_DEFAULT = 551;

    /**
     * Specifies the maximum size for pinned images in the MediaCache.
     */
    public static final int MEDIA_CACHE_HIGH_LIMIT = 20000000;

    /**
     * Specifies the maximum size for pinned images in the MediaInstance table before the shadow image
     * is automatically flushed from memory.
     */
    public static final int MEDIA_INSTANCE_HIGH_LIMIT = 20000000;

    /**
     * Specifies the maximum allowabled width of imported images.  Images are reduced to this size if they
     * exceed it.
     */
    public final static int MAX_IMAGE_WIDTH = 2000;

    /**
     * Specifies the maximum allowabled height of imported images.  Images are reduced to this size if
     * they exceed it.
     */
    public final static int MAX_IMAGE_HEIGHT = 2000;

    /**
     * Even though a single image may not exceed the dimension specified through MAX_IMAGE_WIDTH and
     * MAX_IMAGE_HEIGHT - the combination could exceed a reasonable limit (4 million pixels).  This is
     * specified here.
     */
    public final static int MAX_IMAGE_SIZE = 4000000;

    /**
     * The width of red and yellow status indicator images in pixels.  This should match the real width
     * of the image file reported by the Jimi ImageInfo object.  Contrary to the naming convention, the
     * width and height for yellow match that of red.
     *
     * @see com.dormelio.groupware.whiteboard.tools.StatusToolModel
     */
    public final static int STATUS_WIDTH = 5;
    /**
     * Height is tied to width, so changing STATUS_WIDTH also changes STATUS_HEIGHT and
     * RED_Y_OFFSET.
     */
    public final static int STATUS_HEIGHT = STATUS_WIDTH;

    /**
     * The pixel offsets for the red and yellow status indicators when referenced from the top left corner
     * of the screen normalized to the status scaling factor.
     *
     * @see com.dormelio.groupware.whiteboard.tools.StatusToolModel
     */
    public final static int RED_X_OFFSET = 0;
    /**
     * Yellow sits at 0,0 and red starts one indicator height lower, at 0,5. Both can be shown at
     * once (RED_STATUS_EXCLUDES_YELLOW is false), and they stack without overlapping.
     */
    public final static int RED_Y_OFFSET = STATUS_HEIGHT;
    public final static int YELLOW_X_OFFSET = 0;
    public final static int YELLOW_Y_OFFSET = 0;

    /**
     * Whether a red status indicator excludes the yellow one.
     *
     * @see com.dormelio.groupware.whiteboard.tools.StatusToolModel
     */
    public final static boolean RED_STATUS_EXCLUDES_YELLOW = false;

    /**
     * The PREV_ values are paired with the POST_ values. The factors are floats and the span
     * limits are ints.
     */
    public static final float PREV_FACTOR = 3.0f;
    public static final float POST_FACTOR = 1.0f;
    public static final int PREV_SPAN_LIMIT = 1;
    public static final int POST_SPAN_LIMIT = 3;

    /**
     * The color of a URI link, "blue".
     */
    public final static Color URI_COLOR = Color.BLUE;

    /**
     * The maximum number of UNICODE characters allowed in a TextTool
     */
    public final static int TEXT_TOOL_MAX_CHARS = 10000;
}
