package com.dormelio.util;

/**
 * Interface used to register components with a parent.<p>
 */
public interface ComponentRegistrar
{
    /**
     * Registers the given component.
     *
     * @param comp - The component to register
     */
    void registerComponent(Object comp);
}
