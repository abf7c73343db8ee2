package com.dormelio.framework.feature;

/**
 * Told of the changes to the elements of a published {@link ListFeature}.
 */
public interface ListElementChangeListener
{
    void elementAdded(ListElementChangeEvent event);

    void elementRemoved(ListElementChangeEvent event);

    void allElementsCleared(ListElementChangeEvent event);

    void elementsBatchUpdated(ListElementChangeEvent event);
}
