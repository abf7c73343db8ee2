package com.dormelio.compatibility;

import java.awt.BasicStroke;

/**
 * Compatibility helper class for BasicStroke.
 */
public class CompatibleStroke
{
    /* Join style -- same values as corresponding attributes in BasicStroke class */
    public static final int JOIN_BEVEL = BasicStroke.JOIN_BEVEL;
    public static final int JOIN_MITER = BasicStroke.JOIN_MITER;
    public static final int JOIN_ROUND = BasicStroke.JOIN_ROUND;

    /* Cap style -- same values as corresponding attributes in BasicStroke class */
    public static final int CAP_BUTT = BasicStroke.CAP_BUTT;
    public static final int CAP_ROUND = BasicStroke.CAP_ROUND;
    public static final int CAP_SQUARE = BasicStroke.CAP_SQUARE;

    /**
     * Creates a {@link BasicStroke} object with a specified line width and default
     * {@link CompatibleStroke#JOIN_MITER line joins},
     * {@link CompatibleStroke#CAP_SQUARE end caps} and no dashes.
     *
     * @param width the line width
     *
     * @return the new stroke
     */
    public static Object makeStroke(float width)
    {
        // This BasicStroke constructor uses CAP_SQUARE and JOIN_MITER with a miter limit of 10.
        return new BasicStroke(width);
    }


    /**
     * Creates a {@link BasicStroke} object with a specified line width, end cap and line
     * join attributes.
     *
     * @return the new stroke
     */
    public static Object makeStroke(float width, int cap, int join)
    {
        // The miter limit here is BasicStroke's default of 10.
        return new BasicStroke(width, cap, join);
    }


    /**
     * Creates a {@link BasicStroke} object with a specified line width, end cap and line
     * join attributes and specified miter limit.
     *
     * @return the new stroke
     */
    public static Object makeStroke(float width, int cap, int join, float miterlimit)
    {
        return new BasicStroke(width, cap, join, miterlimit);
    }


    /**
     * Creates a {@link BasicStroke} object with a specified line width, end cap, line
     * join and dash attributes.
     *
     * @return the new stroke
     */
    public static Object makeStroke(float   width,
                                    int     cap,
                                    int     join,
                                    float   miterlimit,
                                    float[] dash,
                                    float   dash_phase)
    {
        // A null dash gives a solid line. Dash entries must be non-negative and not all zero, or
        // BasicStroke throws IllegalArgumentException.
        return new BasicStroke(width, cap, join, miterlimit, dash, dash_phase);
    }


    public static float getLineWidth(Object stroke)
    {
        // Anything that is not a BasicStroke, null included, reports width 0 instead of failing.
        return (stroke instanceof BasicStroke ? ((BasicStroke)stroke).getLineWidth() : 0);
    }


    public static int getEndCap(Object stroke)
    {
        // The fallbacks here (CAP_BUTT, JOIN_MITER, and miter limit 0 below) differ from the
        // defaults makeStroke(float) produces: CAP_SQUARE with miter limit 10.
        return (stroke instanceof BasicStroke ? ((BasicStroke)stroke).getEndCap() : CAP_BUTT);
    }


    public static int getLineJoin(Object stroke)
    {
        return (stroke instanceof BasicStroke ? ((BasicStroke)stroke).getLineJoin() : JOIN_MITER);
    }


    public static float getMiterLimit(Object stroke)
    {
        return (stroke instanceof BasicStroke ? ((BasicStroke)stroke).getMiterLimit() : 0);
    }


    public static float[] getDashArray(Object stroke)
    {
        // Null both for a solid BasicStroke and for anything that is not a BasicStroke.
        return (stroke instanceof BasicStroke ? ((BasicStroke)stroke).getDashArray() : null);
    }


    public static float getDashPhase(Object stroke)
    {
        return (stroke instanceof BasicStroke ? ((BasicStroke)stroke).getDashPhase() : 0);
    }
}
