package com.dormelio.framework.feature;

import java.awt.Component;

/**
 * Provides Components for ComponentFeatures.
 */
public interface ComponentProvider {

    /**
     * Returns the Component for the owner ComponentFeature.
     *
     * @param owner the owner of the Component
     * @return new Component, or null
     */
    Component get(ComponentFeature owner);

}
