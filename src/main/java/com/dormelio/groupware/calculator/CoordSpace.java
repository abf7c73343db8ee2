package com.dormelio.groupware.calculator;

import com.dormelio.util.CPropertyChangeSupport;

import java.beans.PropertyChangeListener;

/**
 * CoordSpace encapsulates the bounds of a 2D coordinate space. It is a 2D
 * range object.
 */
public class CoordSpace
{
	/** An index of the upper-right quadrant */
	public final static byte UPPER_RIGHT = 0;

	/** An index of the lower-right quadrant */
	public final static byte LOWER_RIGHT = 1;

	/** An index of the upper-left quadrant */
	public final static byte UPPER_LEFT = 2;

	/** An index of the lower-left quadrant */
	public final static byte LOWER_LEFT = 3;

	/** The smallest valid value */
	private static final double MIN = -2147483648.0;

	/** The largest valid value */
	private static final double MAX = Integer.MAX_VALUE + 0.0;

	/** The minimum x bound */
	private double minX = 0;

	/** The maximum x boundary */
	private double maxX = 0;

	/** The minimum y bound */
	private double minY = 0;

	/** The maximum y boundary */
	private double maxY = 0;

	/**
	 * Setters fire one event per bound, named "minX" and so on. move fires a single "all" event
	 * instead.
	 */
	private CPropertyChangeSupport changeSupport = new CPropertyChangeSupport(this);

	public void addPropertyChangeListener(PropertyChangeListener lst)
	{
		changeSupport.addPropertyChangeListener(lst);
	} // end addPropertyChangeListener


	public void addPropertyChangeListener(String prop, PropertyChangeListener lst)
	{
		changeSupport.addPropertyChangeListener(prop, lst);
	} // end addPropertyChangeListener


	public void removePropertyChangeListener(PropertyChangeListener lst)
	{
		changeSupport.removePropertyChangeListener(lst);
	} // end removePropertyChangeListener


	public void removePropertyChangeListener(String prop, PropertyChangeListener lst)
	{
		changeSupport.removePropertyChangeListener(prop, lst);
	} // end removePropertyChangeListener


	/**
	 * Constructs an uninitialized coordinate space.
	 */
	public CoordSpace()
	{
	} // end constructor


	/**
	 * Constructs a coordinate space with the specified bounds.
	 *
	 * @param x1 the minimum x coordinate
	 * @param x2 the maximum x coordinate
	 * @param y1 the minimum y coordinate
	 * @param y2 the maximum y coordinate
	 */
	public CoordSpace(double x1, double x2, double y1, double y2)
	{
		minX = x1;
		maxX = x2;
		minY = y1;
		maxY = y2;

		// Bounds may be given in either order. For example CoordSpace(5, -5, 0, 1) ends up with x
		// from -5 to 5.
		normalize();
	} // end constructor


	/**
	 * Constructs a coordinate space with the specified corner points.
	 *
	 * @param pt1 the first corner point
	 * @param pt2 the opposite corner point
	 */
	public CoordSpace(CoordPair pt1, CoordPair pt2)
	{
         // Any two opposite corners work, because normalize sorts each axis on its own. (3,-1) and
         // (1,2) give x 1..3 and y -1..2.
         minX = pt1.x;
         minY = pt1.y;
         maxX = pt2.x;
         maxY = pt2.y;

         normalize();
	} // end constructor


	/**
	 * Relocates the coordinate space by a specified amount.
	 *
	 * @param x the x amount to move the space
	 * @param y the y amount to move the space
	 */
	public void move(double x, double y)
	{
		minX += x;
		maxX += x;
		minY += y;
		maxY += y;

		normalize();
		// All four bounds change together, so one "all" event with null old and new values is
		// sent. Listeners must re-read the bounds. Near the limits the clamp shrinks the range:
		// moving 0..MAX by +10 leaves maxX at MAX.
		changeSupport.firePropertyChange("all", null, null);

	} // end move


	/**
	 * Return the minimum x-coordinate in this space.
	 */
	public double getMinX()
	{
		return minX;
	} // end getMinX


	/**
	 * Set a new minimum x-coordinate.
	 *
	 * @param x a new minimum x-coordinate
	 */
	public void setMinX(double x)
	{
		double oldX = minX;
		minX = x;
		// After normalize, minX may not equal x. With minX 0 and maxX 10, setMinX(20) swaps them
		// to 10..20. The event reports minX 0 to 10, and maxX changes without an event of its own.
		normalize();
		change("minX", oldX, minX);
	} // end setMinX

	/**
	 * Return the maximum x-coordinate in this space.
	 */
	public double getMaxX()
	{
		return maxX;
	} // end getMaxX


	/**
	 * Set a new maximum x-coordinate.
	 *
	 * @param x a new maximum x-coordinate
	 */
	public void setMaxX(double x)
	{
		double oldX = maxX;
		maxX = x;
		normalize();
		change("maxX", oldX, maxX);
	} // end setMaxX


	/**
	 * Return the minimum y-coordinate in this space.
	 */
	public double getMinY()
	{
		return minY;
	} // end getMinY


	/**
	 * Set a new minimum y-coordinate.
	 *
	 * @param y a new minimum y-coordinate
	 */
	public void setMinY(double y)
	{
		double oldY = minY;
		minY = y;
		normalize();
		change("minY", oldY, minY);
	} // end setMinY


	/**
	 * Return the maximum y-coordinate in this space.
	 */
	public double getMaxY()
	{
		return maxY;
	} // end getMaxY


	/**
	 * Set a new maximum y-coordinate.
	 *
	 * @param y a new maximum y-coordinate
	 */
	public void setMaxY(double y)
	{
		double oldY = maxY;
		maxY = y;
		normalize();
		change("maxY", oldY, maxY);
	} // end setMaxY


	/**
	 * Returns the range in the x direction.
	 *
	 * @return the range in the x direction
	 */
	public double getXRange()
	{
		// Not negative after normalize when the bounds are not NaN. A space made by the default
		// constructor has a range of zero.
		return maxX - minX;
	} // end getXRange


	/**
	 * Returns the range in the y direction.
	 *
	 * @return the range in the y direction
	 */
	public double getYRange()
	{
		return maxY - minY;
	} // end getYRange


	/**
	 * Returns the CoordPair value at the center of the CoordSpace.
	 */
	public CoordPair getCenter()
	{
		return new CoordPair((minX + maxX) / 2, (minY + maxY) / 2);
	} // end getCenter


	/**
	 * Determine whether the Coordinate Space contains a given coordinate pair.
	 *
	 * @param pt the CoordPair to test
	 * @return true if pt is within the bounds of this CoordSpace
	 */
	public boolean contains(CoordPair pt)
	{
      return contains(pt.x, pt.y);
	} // end contains


   /**
	 * Determine whether the Coordinate Space contains specific x,y coordinates.
	 *
	 * @param x the x coordinate to test
	 * @param y the y coordinate to test
	 * @return true if x,y is within the bounds of this CoordSpace
	 */
	public boolean contains(double x, double y)
	{
		// The bounds are inclusive, so a point on an edge is contained.
		if (x < minX||x > maxX)
			return false;

		if (y < minY||y > maxY)
			return false;

		return true;
	} // end contains

	/**
	 * Determine which quadrant a given coordinate pair is in.
	 *
	 * @param pt the CoordPair to test
	 * @return the quadrant in which the point lies
	 */
	public byte getQuadrant(CoordPair pt)
	{
		return getQuadrant(pt.x, pt.y);
	} // end getQuadrant


	/**
	 * Determine which quadrant a given coordinate pair is in.
	 *
	 * @param x the x coordinate to test
	 * @param y the y coordinate to test
	 * @return the quadrant in which the point lies
	 */
	public byte getQuadrant(double x, double y)
	{
		byte quadrant = 0;

		// Quadrants are relative to the center of the space, not the origin. Left adds 2 and below
		// adds 1, matching the constants. Points exactly on a center line count as right or upper.
		if (x < (minX + maxX) / 2)
			quadrant += 2;

		if (y < (minY + maxY) / 2)
			quadrant += 1;

		return quadrant;
	} // end getQuadrant


	/**
	 * Fires a change event when we change a value
	 *
	 * @param name the name of what changed
	 * @param oldVal the previous value
	 * @param newVal the new value
	 */
   private void change(String name, double oldVal, double newVal)
   {
		changeSupport.firePropertyChange(name, new Double(oldVal), new Double(newVal));
   } // end change


	/**
	 * Normalizes this coordinate space by swapping mins/maxes and clamping
	 * bounds to valid values if necessary.
	 */
	private void normalize()
	{
		// Flip around min and max if they are backwards
		if (minX > maxX)
		{
			// The swap happens before the clamp, so clamping works on sorted values.
			double tmp = minX;
			minX = maxX;
			maxX = tmp;
		}

		if (minY > maxY)
		{
			double tmp = minY;
			minY = maxY;
			maxY = tmp;
		}

		// Clamp to something reasonable
		minX = Math.max(minX, MIN);
		// Bounds are held to the int range. For example a maxX of 1e12 becomes 2147483647.
		maxX = Math.min(maxX, MAX);
		minY = Math.max(minY, MIN);
		maxY = Math.min(maxY, MAX);

	} // end normalize

}
