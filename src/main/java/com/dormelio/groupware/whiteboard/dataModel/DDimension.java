/*
 * Keeps a width and height as doubles together with an integer java.awt.Dimension that each
 * constructor, setter, setSize and scale recompute by rounding away from zero and clamping to the
 * int range. The doubles stay exact while the integer copy serves callers that need whole pixels.
 */
package com.dormelio.groupware.whiteboard.dataModel;

public class DDimension implements Cloneable {

	private double width;
	private double height;
	private java.awt.Dimension integerDimension = new java.awt.Dimension();

	public DDimension(){
	}

	public DDimension(double dWidth, double dHeight){
		setWidth(dWidth);
		setHeight(dHeight);
	}

	/**
	 * A null dimension gives a zero size instead of failing.
	 */
	public DDimension(java.awt.Dimension dim){
		if (dim != null) {
			setWidth(dim.width);
			setHeight(dim.height);
		} else {
			setWidth(0);
			setHeight(0);
		}
	}

	/**
	 * super.clone would share the integer Dimension with the original, so the copy gets its own.
	 */
	public Object clone() throws CloneNotSupportedException {
		DDimension dDimension;
		dDimension = (DDimension) super.clone();
		dDimension.integerDimension = new java.awt.Dimension(integerDimension);
		return dDimension;
	}
	
	/**
	 * Returns the held Dimension itself, not a copy, and later setters update it in place.
	 */
	public java.awt.Dimension getIntSize(){
		return integerDimension;
	}

	public double getWidth(){
		return width;
	}

	public double getHeight(){
		return height;
	}

	public void setWidth(double trueWidth){
		width = trueWidth;
		integerDimension.width = setInt(trueWidth);
	}

	public void setHeight(double trueHeight){
		height = trueHeight;
		integerDimension.height = setInt(trueHeight);
	}

	/**
	 * Multiplies the stored doubles rather than the ints, so rounding does not compound; width 2.4
	 * scaled by 2 gives 4.8 and int width 5.
	 */
	public void scale (double scaleWidth, double scaleHeight){
		width = width * scaleWidth;
		height = height * scaleHeight;
		integerDimension.width = setInt(width);
		integerDimension.height = setInt(height);
	}

	private int setInt(double doubleIn) {
		// Round away from zero, then clamp to the int range.
		doubleIn = (doubleIn > 0) ? Math.ceil(doubleIn) : Math.floor(doubleIn) ;
		
		if (doubleIn > Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		} else if (doubleIn < Integer.MIN_VALUE) {
			return Integer.MIN_VALUE;
		} else {
			return (int) doubleIn;
		}
	}

	/**
	 * The int size is recomputed from the copied doubles rather than copied.
	 */
	public void setSize(DDimension dDim) {
		if (dDim != null) {
			setWidth(dDim.getWidth());
			setHeight(dDim.getHeight());
		} else {
			setWidth(0);
			setHeight(0);
		}
	}

	@Override
    public String toString() {
		return "width, height: " + width + ", " + height + 
				" int: " + integerDimension;
	}

}
