package com.dormelio.groupware.calculator;

import java.awt.Color;

/**
 * FunctionData is just an internal structure for storing data about a function.
 */
class FunctionData
{
	/** The name of the function */
	public String name = null;

	/** The function being controlled */
	public Function func = null;

	/** The color used to draw the function */
	public Color color = Color.black;

	/** true if the function is to be drawn */
	public boolean enabled = true;

}
