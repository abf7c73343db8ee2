/*
 * Static helpers that return a Rectangle's edges as ints, truncating the double values by cast,
 * and the Euclidean distance between two Points.
 */
package com.dormelio.compatibility;

import java.awt.Point;
import java.awt.Rectangle;

public class Geometry {

	public static int getMinX(Rectangle r) {
		return (int)r.getMinX();
	}

	public static int getMinY(Rectangle r) {
		return (int)r.getMinY();
	}

	public static int getMaxX(Rectangle r) {
		return (int)r.getMaxX();
	}

	public static int getMaxY(Rectangle r) {
		return (int)r.getMaxY();
	}

	public static double getDistance(Point p1, Point p2) {
		return p1.distance(p2);
	}
}
