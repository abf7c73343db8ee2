package com.dormelio.classroom.swing;

import java.awt.Rectangle;

/**
 * Class to measure the distance a rectangle would have to move to come inbounds
 * of a given outer rectangle.
 */
public class RectDistance
{
    /**
     * dx and dy are the signed moves that bring the inner rectangle inside. delta caches their
     * length, and 0 means not yet computed.
     */
    public int dx;
    public int dy;
    public int delta;

    public RectDistance(Rectangle inner, Rectangle outer)
    {
        dx = getDelta(inner.x, inner.width, outer.x, outer.width);
        dy = getDelta(inner.y, inner.height, outer.y, outer.height);
    }

    /**
     * Check if the rectangle needs adjustment along one axis.
     *
     * @param iMin the left or top of the inner rectangle.
     * @param iSpan the width or height of the inner rectangle.
     * @param oMin the left or top of the outer rectangle.
     * @param oSpan the width or height of the outer rectangle.
     * @return boolean whether this axis needs to move
     */
    private boolean adjustAxis(int iMin, int iSpan, int oMin, int oSpan)
    {
        return iMin < oMin || iMin + iSpan > oMin + oSpan;
    }

    /**
     * Get the adjustment for one axis.
     *
     * @param iMin the left or top of the inner rectangle.
     * @param iSpan the width or height of the inner rectangle.
     * @param oMin the left or top of the outer rectangle.
     * @param oSpan the width or height of the outer rectangle.
     * @return int delta for the axis
     */
    private int getDelta(int iMin, int iSpan, int oMin, int oSpan)
    {
        if (adjustAxis(iMin, iSpan, oMin, oSpan)) {
            if (iSpan > oSpan) {
                // An inner span larger than the outer can never fit. This large value makes such a
                // candidate lose in nearer.
                return 9999999;
            } else if (iMin < oMin) {
                // Example: inner x=-10 and outer x=0 give +10, a move right.
                return oMin - iMin;
            } else {
                // Example: inner x=80 w=50 and outer x=0 w=100 give 100-130 = -30, a move left.
                return (oMin + oSpan) - (iMin + iSpan);
            }

        } else {
            return 0;
        }

    }

    /**
     * Get the distance from the inner to outer rectangle. The value is
     * computed once and cached while it is positive.
     */
    public int getDistance()
    {
        // A zero result is never cached, so a rectangle that is already inside recomputes each
        // call. The sentinel on both axes gives about 14142134, which fits in an int.
        if (delta > 0) {
            return delta;
        } else {
            // squares computed as double so the large sentinel delta cannot overflow
            delta = (int) Math.sqrt(((double) dx * dx) + ((double) dy * dy));
            return delta;
        }
    }

    /**
     * Return whichever of other or this has the shortest distance.
     *
     * @param other RectDistance
     * @return RectDistance
     */
    public RectDistance nearer(RectDistance other)
    {
        if (other == null) {
            return this;
        } else if (other.getDistance() > getDistance()) {
            return this;
        } else {
            return other;
        }
    }

    /**
     * Applies the distance adjustment of the rectangle.
     *
     * @param r Rectangle
     */
    public void apply(Rectangle r)
    {
        r.translate(dx, dy);
    }

}
