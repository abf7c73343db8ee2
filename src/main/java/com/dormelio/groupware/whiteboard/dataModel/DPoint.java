/*
 * Keeps an x/y location as doubles together with an integer java.awt.Point that the constructors,
 * setters, moveLocation and setLocation recompute by clamping to the int range and flooring.
 * Unlike DDimension it rounds down, so 2.7 maps to 2 rather than 3.
 */
package com.dormelio.groupware.whiteboard.dataModel;

public class DPoint implements Cloneable {
	
	private double x;
	private double y;
	private java.awt.Point integerPoint = new java.awt.Point();
	
	public DPoint() {
	}
	
	public DPoint(double dX, double dY) {
		setX(dX);
		setY(dY);
	}
	
	/**
	 * p must not be null; its int coordinates convert to doubles exactly.
	 */
	public DPoint(java.awt.Point p) {
		setX(p.x);
		setY(p.y);
	}
	
	/**
	 * super.clone would share the original's Point, so the clone gets its own.
	 */
	public Object clone() throws CloneNotSupportedException {
		DPoint dPoint;
		
		dPoint = (DPoint) super.clone();
		dPoint.integerPoint = new java.awt.Point(integerPoint);
		return dPoint;
	}
	
	/**
	 * Returns the held Point itself, and later moves and setters update it in place.
	 */
	public java.awt.Point getIntLocation() {
		return integerPoint;
	}
	
	public double getX() {
		return x;
	}
	
	public double getY() {
		return y;
	}
	
	public void setX(double trueX) {
		x = trueX;
		integerPoint.x = setInt(trueX);
	}
	
	public void setY(double trueY) {
		y = trueY;
		integerPoint.y = setInt(trueY);
	}
	
	/**
	 * Deltas add to the doubles, so fractional moves accumulate: two moves of 0.4 from 0 give x
	 * 0.8 and int x 0.
	 */
	public void moveLocation(double deltaX, double deltaY) {
		x += deltaX;
		y += deltaY;
		integerPoint.x = setInt(x);
		integerPoint.y = setInt(y);
	}
	
	private int setInt(double doubleIn) {
		// Clamping is checked before flooring, so 1e12 gives Integer.MAX_VALUE.
		if (doubleIn > Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		} else if (doubleIn < Integer.MIN_VALUE) {
			return Integer.MIN_VALUE;
		} else {
			// Math.floor rounds to the floor as opposed to rounding towards zero
			// meaning that a -0.5 rounds to -1 instead of 0 as it does for
			// truncation in casting.
			return (int) Math.floor(doubleIn);
		}
	}
	
	/**
	 * dPoint must not be null.
	 */
	public void setLocation(DPoint dPoint) {
		setX(dPoint.getX());
		setY(dPoint.getY());
	}
	
	public String toString() {
		return "X, Y: " + x + ", " + y + " int: " + integerPoint;
	}
	
}
