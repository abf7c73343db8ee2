package com.dormelio.groupware.calculator.module;

import com.dormelio.groupware.calculator.CoordSpace;

/**
 * Runnable used to reflect the current graph bounds on related GUI views.
 *
 */
class BoundsUpdater implements Runnable
{
    private final CalculatorBean bean;

    BoundsUpdater(CalculatorBean bean)
    {
        this.bean = bean;
    }

    /**
     * Perform necessary work to synchronize the current view's coordinate bounds to
     * related editor components.
     */
    public void run()
    {
        // All four fields are read from this one coordinate space.
        CoordSpace cs = bean.context.getCoordSpace();

        // Code reading this flag sees true only while the bound fields are being filled here.
        bean.dontUpdateModel = true;
        bean.xMin.setText(Graph.coordToString(cs.getMinX()));
        bean.xMax.setText(Graph.coordToString(cs.getMaxX()));
        bean.yMin.setText(Graph.coordToString(cs.getMinY()));
        bean.yMax.setText(Graph.coordToString(cs.getMaxY()));
        bean.dontUpdateModel = false;
    }
}
