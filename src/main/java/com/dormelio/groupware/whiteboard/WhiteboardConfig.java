package com.dormelio.groupware.whiteboard;

import java.awt.Color;

/**
 * Compile-time Whiteboard Configurations.
 *
 * NOTE: Setting the value to "true" indicates the configuration is on.
 *
 */
public class WhiteboardConfig
{
   /**
    * Enables development-only features.
    */
   public static final boolean DEVELOPMENT_COMPILE = false;

   /**
    * Disables the instructor and participant status indicators.
    */
   public static final boolean DISABLE_STATUS_INDICATORS = false;
   /**
    * As the class note says, true turns the setting on. Here that disables note screen viewing
    * when receiving, and false leaves it in place.
    */
   public static final boolean DISABLE_RECEIVE_NOTE_SCREEN_VIEWING = false;
   /**
    * The sending-side counterpart of DISABLE_RECEIVE_NOTE_SCREEN_VIEWING. The two are independent,
    * so one direction can be turned off without the other.
    */
   public static final boolean DISABLE_SEND_NOTE_SCREEN_VIEWING = false;

   /**
    * Slider and Checkbox for scale-centered versus screen-centered zooming.
    * Value: false=Disable; true=Enabled
    */
   public static final boolean ENABLE_STATUS_SCALE_CHECKBOX = false;

   /**
    * WhiteboardConfig for running StarOffice.
    * Value: true=Enabled
    */
   public static final boolean ENABLE_STAROFFICE = true;
   /**
    * The port is kept as a String rather than an int, so any code that needs a number must parse
    * it.
    */
   public static final String STAROFFICE_PORT = "8100";
   public static final String STAROFFICE_HOST = "127.0.0.1";

   /**
    * WhiteboardConfig for running Whiteboard Media Links non-modally
    * Value: false=Default; true=Enable non-modal
    */
   public static final boolean FORCE_NONMODAL_FRAME = false;
   /**
    * The dialog counterpart of FORCE_NONMODAL_FRAME. Leaving it false keeps the default modal
    * behaviour for dialogs.
    */
   public static final boolean FORCE_NONMODAL_DIALOG = false;

   /**
    * Setting this to true turns on the scale-to-fit behavior
    * where the ImagePainter does the scaling.
    */
   public static final boolean INTERPOLATE_SCALED_IMAGE = true;

   /**
    * This overrides the initial state of the Follow Instructor preference
    * in the preferences file.
    * Value: false=depends on the preference; true=init to true.
    */
   public static final boolean FOLLOW_INSTRUCTOR_DEFAULT = true;

   /**
    * DefaultValues for scaling the whiteboard to fit.
    */
   public static final boolean WHITEBOARD_SCALE_DEFAULT = true;

   /**
    * Set TRUE will turn on cut, copy, and paste in the text tool.
    */
   public static final boolean ENABLE_TEXTTOOL_CUT_COPY_PASTE = true;

   /**
    * When true the whiteboard will select a group if any of the
    * tools in the group are selected. When false it will deselect
    * a tool in a group if any other tools in the group are selected.
    */
   public static final boolean SELECT_GROUP_CONTAINING_SELECTED_TOOLS = false;

   /**
    * Use a blank icon for the drawing cursor.
    */
   public static final boolean BLANK_POINTER_DRAWING_CURSOR = true;

   /**
    * Enable "Create" (aka default placement) to either be to the screen
    * or to a selected object container.
    */
   public static final boolean ENABLE_CREATE_TO_CONTAINER = false;

   /**
    * If the toolSlip is disabled, then it will not be shown. Set this flag to
    * "false" to always display this slip, and make it possible for user to
    * enable or disable the tool group.
    * Value: False=Always Show; True=Hide disabled tool slips.
    */
   public static final boolean HIDE_DISABLED_TOOLSLIP = true;

   /**
    * Enables the single-button slip UI in WBMainPanel.
    * Value: False=Disable; True=Single button slip
    */
   public static final boolean ENABLE_ONE_BUTTON = false;

   /**
    * Enables the palettes.
    */
   public static final boolean ENABLE_PALETTES = true;

   /**
    * Use the 'invalidate()' and 'validate()' calls associated with 'pack()' and
    * 'unpack()' on frame.
    * Value:  False=Omit the invalidate/validate calls; True=Use them.
    */
   public static final boolean ENABLE_VALIDATE = false;

   /**
    * Test for objects near the viewing spans instead of within the viewing
    * spans. This allows media objects which are not actually within the
    * viewing span but near other viewing spans to be aggregated to the
    * memory cache.
    */
   public static final boolean OPTIMIZE_NEAR_MEDIA = true;

   /**
    * Set to true to enable use of a single backgroundPainter for all
    * paint calls on the screen.
    */
   public static final boolean SINGLE_BACKGROUND = true;

   /**
    * Set to true to enable painting objects from back to front on the screen.
    * Turning this off paints objects front to back. This setting should be
    * used together with the USE_CURRENT_TOOL_ZORDER setting.
    */
   public static final boolean BACK_TO_FRONT_TOOLS = true;

   /**
    * Set to true to put the currently selected tool on top of all
    * other objects of its type on the screen.
    */
   public static final boolean USE_CURRENT_TOOL_ZORDER = true;

   /**
    * Set to true to enable the use of the objectProperties explorer
    * in place of the simple objectProperties dialog.
    */
   public static final boolean OBJECT_PROPERTIES_EXPLORER_ENABLED = true;

   /**
    * This flag enables screen-order move buttons for the navigation bar.
    */
   public static final boolean ENABLE_SCREEN_ORDER_MOVE = false;

   /**
    * This flag enables object-order move buttons for the tools slips.
    */
   public static final boolean ENABLE_OBJECT_ORDER_MOVE = true;

   /** Set this TRUE if you wish to have icons in the menu items */
   public static final boolean ENABLE_MENU_ICONS = false;

   /**
    * Set this TRUE to enable selection mode on screen change, otherwise
    * keep the existing tool mode when a change of screen occurs.
    */
   public static final boolean ENABLE_SELECTMODE_ON_SCREENCHANGE = false;

   /**
    * Set this true in order to use the "lightweight" popup,
    * false to get the normal (standard Java) type of popups.
    */
   public static final boolean ENABLE_LIGHTWEIGHT_POPUPS = true;

   /**
    * Set true to synchronize the instructor marker with an actual marker
    * used by the instructor. Set to false to use a floating JLabel.
    */
   public static final boolean ENABLE_INSTRUCTOR_SYNCHRONIZED_ANNUNCIATOR = true;

   /**
    * Set true to deselect any selected object container on a conventional copy.
    * Note: creatable objects cannot be containers, only non-creatable
    *       objects are valid containers.
    */
   public static final boolean DESELECT_GROUP_ON_COPY = true;

   /**
    * Set true to deselect all tools on a conventional copy.
    */
   public static final boolean DESELECT_TOOLS_ON_COPY = true;


   /**
    * Enable screen numbers in navigation bar.
    */
   public static final boolean SHOW_SCREEN_NUMBERS = true;

   /**
    * Enable status indicators.
    */
   public static final boolean ENABLE_STATUS_INDICATORS = true;

   /**
    * Enable the Whiteboard Status Indicators event menu.
    */
   public static final boolean ENABLE_PARTICIPANT_MENU = true;

   /**
    * Enable the tool selection in the Whiteboard Status Indicators event menu.
    */
   public static final boolean ENABLE_PARTICIPANT_TOOL_SELECTION = true;

   /**
    * Enable the select all in the Whiteboard Status Indicators event menu.
    */
   public static final boolean ENABLE_SELECTED_TOOL_SELECT_ALL = true;

   /**
    * Whether Jimi detects the size of media imported to the whiteboard.
    */
   public static final boolean JIMI_DETECTS_SIZE = true;

   /**
    * When automation is requested, this will cause the whiteboard frame to be
    * auto-sized to its preferred size.
    */
   public static final boolean AUTO_SCALE_WHITEBOARD = true;

   /**
    * This will cause the scale control buttons to be enabled.
    */
   public static final boolean SCALE_WITH_BUTTONS = false;

   /**
    * This allows loading whiteboards that are from proprietary whiteboard
    * systems.
    */
   public static final boolean ENABLE_PROPRIETARY_WHITEBOARDS = true;

   /**
    * Whether the opaque modules (IMPs) must be created before the
    * whiteboard module considers itself "ready."
    */
   public static final boolean IMPS_REQUIRE_CREATE = true;

   /**
    * This length of time aggregator will ensure that background aggregation
    * will happen within this limit of idle time.
    */
   public static final long AGGREGATION_DELAY = 1000;

   /**
    * This limit controls how many objects may be aggregated after a screen
    * becomes fully aggregated.
    */
   public static final int AGGREGATION_LIMIT = 200;

   /**
    * This flag causes the aggregator to try to aggregate before the end
    * of the limiting "delay" that forces aggregation.
    */
   public static final boolean AGGREGATE_TIL_IDLE = false;

   /**
    * This gives the width of the area to be clustered into one ID for
    * the SID allocation pool. If you put a zero here, then the
    * default will be used. Note that this is a COMPILE TIME variable
    * only. It is not negotiated with the server. CAUTION: this value MUST
    * be compatible with the collab value in the server's App.XML file and
    * MUST agree for all clients which are part of the same conference.
    */
   public static final int GROUP_WIDTH = 0;

   /**
    * This gives the height of the area to be clustered into one ID for
    * the SID allocation pool. If you put a zero here, then the
    * default will be used. Note that this is a COMPILE TIME variable
    * only. It is not negotiated with the server. CAUTION: this value MUST
    * be compatible with the collab value in the server's App.XML file and
    * MUST agree for all clients which are part of the same conference.
    */
   public static final int GROUP_HEIGHT = 0;

   /**
    * This gives the width of a screen preview when invoking a
    * copy, move, duplicate, import, etc... to a screen other
    * than the current screen.
    */
   public static final int PREVIEW_WIDTH = 200;

   /**
    * This gives the height of a screen preview when invoking a
    * copy, move, duplicate, import, etc... to a screen other
    * than the current screen.
    */
   public static final int PREVIEW_HEIGHT = 300;

   /**
    * This class holds only configuration values and is never instantiated. The boolean, numeric
    * and String values are compile-time constants that are copied into every class that reads
    * them, so a change needs a full rebuild. MIN_FONT_SIZE, MAX_FONT_SIZE and URI_COLOR are
    * objects, so they are not copied that way and are read from this class at run time.
    */
   private WhiteboardConfig()
   {
   }

   /** This is the minimum font size allowed. */
   public static final Integer MIN_FONT_SIZE = new Integer(6);

   /** This is the maximum font size allowed. */
   public static final Integer MAX_FONT_SIZE = new Integer(99);

   /** This is the maximum size of the nav bar before it goes with
    * the single-row configuration. */
   public static final int MAXIMUM_NAV_ROW_COUNT = 20;

   /** This is the amount of rightward and downward offset to use when
    * pasting a container. */
   public static final double PASTING_OFFSET = 10.0;

   /** This is the size to grow the selection area when testing for
    * drag select of a group of whiteboard objects. */
   public static final int DRAG_SELECT_SENSITIVITY = 4;

   /** This is the default mode for the "new screen" action. */
   public static final int NEW_SCREEN_DEFAULT_MODE = 1;

   /** This is maximum number of new screens which can be added to any
    * screen context. */
   public static final int MAX_NEW_SCREENS = 99;

   /** This is the minimum number of selected objects to enable
    * the alignment buttons */
   public static final int ALIGNMENT_MINIMUM_COUNT = 0;

   /** This is the number of spaces in indent depth for each level
    * of screen in the navigation bar */
   public static final int NAV_INDENT_DEPTH = 6;

   /** This is the smallest screen width accepted. */
   public static final int MIN_SCREEN_WIDTH = 50;

   /** This is the largest screen width accepted. */
   public static final int MAX_SCREEN_WIDTH = 4200;

   /** This is the smallest screen height accepted. */
   public static final int MIN_SCREEN_HEIGHT = 50;

   /** This is the largest screen height accepted. */
   public static final int MAX_SCREEN_HEIGHT = 4200;

   /** This is the default screen width */
   public static final int WIDTH_DEFAULT = 651;

   /** This is the default screen height */
   public static final int HEIGHT_DEFAULT = 551;

   /** This threshold in bytes of the memory cache media viewer applet
    *  will provoke aggressive object freeing.
    */
   public static final int MEDIA_CACHE_HIGH_LIMIT = 20000000;

   /** This threshold in bytes of the media instance memory in the
    *  media viewer applet will provoke aggressive object freeing.
    */
   public static final int MEDIA_INSTANCE_HIGH_LIMIT = 20000000;

   /** This is the maximum width of an image. */
   public static final int MAX_IMAGE_WIDTH = 2000;

   /** This is the maximum height of an image, matching the
    *  #MAX_IMAGE_WIDTH.
    */
   public static final int MAX_IMAGE_HEIGHT = 2000;

   /** This is the maximum size of an image. */
   public static final int MAX_IMAGE_SIZE = 4000000;

   /**
    * This is the width of the status displays on the nav bar
    */
   public static final int STATUS_WIDTH = 5;

   /**
    * This is the height of the status displays on the nav bar
    */
   public static final int STATUS_HEIGHT = 5;

   /**
    * This is the x-offset for the red status indicator from the
    * center of the green status indicator. The negative numbers are
    * to the left.
    */
   public static final int RED_X_OFFSET = 0;

   /**
    * This is the y-offset for the red status indicator from the
    * center of the green status indicator. The negative numbers are
    * to the top.
    */
   public static final int RED_Y_OFFSET = 5;

   /**
    * This is the x-offset for the yellow status indicator.
    * Negative numbers make the offset leftward. The origin is
    * the center of the upper left small square.
    */
  public static final int YELLOW_X_OFFSET = 0;

   /**
    * This is the y-offset for the yellow status indicator from the
    * upper left corner of the ghosted whiteboard icon. The origin is
    * the center of the upper left small square.
    */
   public static final int YELLOW_Y_OFFSET = 0;

   /**
    * This determines whether the presence of the red status overrides
    * painting any yellow status.
    */
   public static final boolean RED_STATUS_EXCLUDES_YELLOW  = false;

   /**
    * This is the factor to scale each preview screen by before pasting
    * the preview screen group into the selection trail.
    */
   public static final float PREV_FACTOR = 3.0F;

   /**
    * This is the factor to scale each post screen by before pasting
    * the post screen group into the selection trail.
    */
   public static final float POST_FACTOR = 1.0F;

   /**
    * This is the limit on number of preview screens before the selection
    * trail.
    */
   public static final int PREV_SPAN_LIMIT = 1;

   /**
    * This is the limit on number of post screens after the selection
    * trail.
    */
   public static final int POST_SPAN_LIMIT = 3;

   /**
    * This is the color of text objects as they are being dragged as a uri
    */
   public static final Color URI_COLOR = Color.BLUE;

   /**
    * This is the maximum number of characters to allow in the text tool
    */
   public static final int TEXT_TOOL_MAX_CHARS = 10000;
}
