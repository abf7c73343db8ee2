package com.teamdev.jxbrowser;

import java.awt.Font;
import java.util.Map;

/**
 * Browser settings: on/off features, default font and page zoom.
 */
public interface Configurable {

    void enableFeature(Feature feature);

    void disableFeature(Feature feature);

    /**
     * Maps each feature to whether it is enabled; setFeatures takes the same shape.
     */
    Map<Feature, Boolean> getFeatures();

    /**
     * Sets the <code>Feature</code> to the corresponding <code>bool</code> value.
     *
     * @param features the map that contains features supported by the browser and the corresponding boolean value
     *                 indicating whether particular feature is enabled or not.
     */
    void setFeatures(Map<Feature, Boolean> features);

    /**
     * Returns the default font used by the browser.
     *
     * @return the default font used by the browser.
     */
    Font getDefaultFont();

    void setDefaultFont(Font font);

    /**
     * Returns the current zoom value.
     *
     * @return current zoom value
     */
    int getZoomValue();

    /**
     * Zoom the page by specifies value
     *
     * @param zoomValue zoom value
     */
    void setZoomValue(int zoomValue);
}
