package com.dormelio.groupware.calculator;

import java.awt.Color;
import java.beans.PropertyChangeListener;

/**
 * GraphModel is the model that backs a graph view. It holds the calculator
 * settings.
 */
public interface GraphModel
{
	/** Event ID for coordinate space property change */
	public static final String SPACE_PROPERTY = "coordSpace";

	/** Event ID for graph grid spacing property change */
	public static final String GRID_PROPERTY = "gridSpacing";

	/** Event ID for mark change */
	static final String MARK_PROPERTY = "mark";

	/** Event ID for mark label change */
	static final String MARK_LABEL_PROPERTY = "markLabel";

	/** Event ID for function property change */
	public static final String FUNCTION_PROPERTY = "function";

	/** Event ID for function color property change */
	public static final String FUNCTION_COLOR_PROPERTY = "functionColor";

	/** Event ID for function visibility property change */
	public static final String FUNCTION_VISIBLE_PROPERTY = "functionVisible";


	/**
	 * Returns the variable min and max coordinate space of the graph.
	 */
	public CoordSpace getCoordSpace();


	/**
	 * Changes the variable coordinate space of the graph.
	 *
	 * @param rect a coordinate space
	 */
	public void setCoordSpace(CoordSpace rect);


	/**
	 * Gets the spacing between grid lines shown on the graph.
	 *
	 * @return the spacing between grid lines
	 */
	public double getGridSpacing();


	/**
	 * Returns whether the graph grid is visible or not.
	 */
	public boolean isGridVisible();


	/**
	 * Returns the number of functions in the graph.
	 *
	 * @return the number of functions in the graph
	 */
	public int getFunctionCount();


	/**
	 * Gets the specified function.
	 *
	 * @param ix the zero-relative index of the function.
	 * @return a reference to the specified function.
	 */
	public Function getFunction(int ix);


	/**
	 * Gets the color that will be used to display the function.
	 *
	 * @param ix the zero-relative index of the function.
	 * @return the color of the specified function.
	 */
	public Color getFunctionColor(int ix);


	/**
	 * Gets the visibility of the function. If true, the function is
	 * displayed in the graph view.
	 *
	 * @param ix the zero-relative index of the function.
	 * @return true if the specified function is visible.
	 */
	public boolean isFunctionVisible(int ix);


	/**
	 * Gets the location of the mark.
	 */
	public CoordPair getMark();


	/**
	 * Changes the location of the mark.
	 *
	 * @param rect the location of the mark
	 */
	public void setMark(CoordPair rect);


	/**
	 * Add the specified PropertyChangeListener to the property change support
	 * used to listen for property change events on this object.
	 *
	 * @param lst The PropertyChangeListener to add.
	 */
	public void addPropertyChangeListener(PropertyChangeListener lst);


	/**
	 * Add the specified PropertyChangeListener to the property change support
	 * used to listen for property change events on this object.
	 *
	 * @param prop The property whose changes should be listened for.
	 * @param lst The PropertyChangeListener to add.
	 */
	public void addPropertyChangeListener(String prop, PropertyChangeListener lst);


	/**
	 * Remove the specified PropertyChangeListener from the property change
	 * support used to listen for property change events on this object.
	 *
	 * @param lst The PropertyChangeListener to remove.
	 */
	public void removePropertyChangeListener(PropertyChangeListener lst);


	/**
	 * Remove the specified PropertyChangeListener from the property change
	 * support used to listen for property change events on this object.
	 *
	 * @param prop The property whose changes should be listened for.
	 * @param lst The PropertyChangeListener to remove.
	 */
	public void removePropertyChangeListener(String prop, PropertyChangeListener lst);


	/**
	* Sets whether a drag is in progress.
	*
	* @param drg true if a drag is in progress
	*/
	public void setDragging(boolean drg);


	/**
	* Tells whether we are dragging at the moment.
	*
	* @return true if model is dragging
	*/
	public boolean isDragging();
}
