package com.dormelio.groupware.whiteboard.tools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;

/** Constants for ToolModel and it's subclasses. */
public class ToolDefinitions
{
    /** Direction to start and end vertices around the path of a ShapeModel */
    public final static int LEFT_TO_RIGHT_TOP_TO_BOTTOM = 1;

    /** Direction to start and end vertices around the path of a ShapeModel */
    public final static int LEFT_TO_RIGHT_BOTTOM_TO_TOP = 2;

    /** Direction to start and end vertices around the path of a ShapeModel */
    public final static int RIGHT_TO_LEFT_TOP_TO_BOTTOM = 3;

    /** Direction to start and end vertices around the path of a ShapeModel */
    public final static int RIGHT_TO_LEFT_BOTTOM_TO_TOP = 4;

    /** Default width of the drawing stroke that a tool model draws with. */
    public final static float STROKE_WIDTH_DEFAULT = 2.0f;

    /** Default style of the ends of the drawing stroke that the tool draws with. */
    public final static int STROKE_CAP_DEFAULT = BasicStroke.CAP_ROUND;

    /**
     * Default style of the join of segments of the drawing stroke that the tool
     * draws with.
     */
    public final static int STROKE_JOIN_DEFAULT = BasicStroke.JOIN_ROUND;

    /** Default miter length of the stroke. */
    public final static float STROKE_MITER_DEFAULT = 10.0f;

    /** Default size for font starts */
    public final static int FONT_SIZE_DEFAULT = 20;

    /** Default style for font is plain */
    public final static int FONT_STYLE_DEFAULT = Font.PLAIN;

    /** Default name for font is serif */
    public final static String FONT_NAME_DEFAULT = "Serif";

    /** Default for underline font attribute */
    public final static boolean FONT_UNDERLINE_DEFAULT = false;

    /** A preset default alpha value for color. */
    public final static int COLOR_DEFAULT_ALPHA = 0xFF;

    /** A preset RGB that is the color black with full alpha. */
    public final static long COLOR_DEFAULT_RGB = (long) 0xFF << 24;

    /** A preset default color. */
    public final static Color COLOR_DEFAULT = Color.BLACK;

    /**
     * Default background, white, set against the black COLOR_DEFAULT. COLOR_DEFAULT_RGB shifts as
     * a long, so 0xFF << 24 stays positive (4278190080): alpha 255 with RGB 0.
     */
    public final static Color BACKGROUND_COLOR_DEFAULT = Color.WHITE;
}
