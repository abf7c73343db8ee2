package com.dormelio.groupware.calculator;

/**
 * CoordPair just wraps two related doubles into a single object for
 * transport from one part of the model to another.
 */
public class CoordPair
{
	/** The X coordinate part of the pair */
	public double x = 0;

	/** The Y coordinate part of the pair */
	public double y = 0;


	/**
	 * Constructs a new coordinate pair whose x and y coordinates are both
	 * initialized to zero.
	 */
	public CoordPair()
	{
	} // end constructor


	/**
	 * Constructs a new coordinate pair with specific x and y values.
	 *
	 * @param x the x part of the pair
	 * @param y the y part of the pair
	 */
	public CoordPair(double x, double y)
	{
		// CoordSpace copies these doubles, so changing a pair later never moves a space built from
		// it.
		this.x = x;
		this.y = y;
	} // end constructor
}
