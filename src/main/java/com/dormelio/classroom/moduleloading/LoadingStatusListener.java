package com.dormelio.classroom.moduleloading;

/**
 * This interface defines methods needed to be able to process status events
 * from the LoadingStatus class.
 * Status change events occur when the value of an entity reaches zero.
 *
 * @see LoadingStatus
 */
public interface LoadingStatusListener
{
    /**
     * Indicates that the system is ready to perform some action. In case
     * of the standard model, this means that the current value reached
     * zero.
     *
     * @param stats a <code>LoadingStatus</code> source of the event
     * @param entityKey a <code>String</code> resource id.
     */
    public void onStatusChange(LoadingStatus stats, String entityKey);
}
