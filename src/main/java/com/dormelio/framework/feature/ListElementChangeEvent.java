package com.dormelio.framework.feature;

/**
 * A change to a {@link ListFeature}: the element added or removed, or, for a clear or a batch
 * update, no element.
 */
public class ListElementChangeEvent
{
    private final Object element;

    /**
     * @param source The list that changed
     * @param element The element added or removed
     * @param index The index the element has or had in the list
     */
    public ListElementChangeEvent(ListFeature<?> source, Object element, int index)
    {
        this.element = element;
    }

    /**
     * An event for the whole list, with no element.
     */
    public ListElementChangeEvent(ListFeature<?> source)
    {
        this(source, null, -1);
    }

    public Object getElement()
    {
        return element;
    }
}
