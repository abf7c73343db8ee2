package com.dormelio.groupware.calculator;

import java.awt.Color;
import java.text.ParseException;

/**
 * CalculatorContext extends the GraphModel with the operations that
 * change function and grid settings.
 */
public interface CalculatorContext extends GraphModel
{
	/**
	 * PropertyChange event used when the writable flag changes
	 */
	static final String WRITABLE_PROPERTY = "writable";

	/**
	 * Changes the spacing between grid lines.
	 *
	 * @param space the spacing between grid lines
	 */
	void setGridSpacing(double space);


	/**
	 * Gets the name of the function.
	 *
	 * @param ix the zero-relative index of the function.
	 * @return a String containing the name of the function.
	 */
	String getFunctionName(int ix);


	/**
	 * Sets the name of the function
	 *
	 * @param ix the zero-relative index of the function.
	 * @param nm the name of the function.
	 */
	void setFunctionName(int ix, String nm) throws ParseException;


	/**
	  * Sets the color used to plot the function.
	  *
	  * @param ix the zero-relative index of the function.
	  * @param clr the color of the function.
	  */
	void setFunctionColor(int ix, Color clr);


	/**
	  * Sets the visibility of the function.
	  *
	  * @param ix the zero-relative index of the function.
	  * @param vis true to make the function visible, false to hide it.
	  */
	void setFunctionVisible(int ix, boolean vis);


	/**
	 * Queries whether the underlying model is in a writable state.
	 */
	boolean isWritable();
}
