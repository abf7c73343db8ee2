package com.dormelio.groupware;

import com.dormelio.jinx.ClientList;

import java.beans.PropertyChangeListener;

/**
 * Interface defining a column that keeps selected participants at the top
 * of the particpants info list for a user's convenience.
 * <P>
 * The means of using the keep on top filters array is left to the implementor.
 * Each filter reports a position property for a ClientInfo row that can be used
 * to sub-divide the rows into sorting categories.
 */
public interface ParticipantKeepOnTopColumn
{
    /**
     * Return the currently supported filters that will be used to determine row positions.
     * A compliant implementation could return a zero length array.
     *
     * @return the currently supported filters
     */
    public ParticipantInfoKeepOnTopFilter[] getFilters();

    /**
     * Interrogates whether the passed filter is active
     * @param filter the filter to test
     * @return true if the state set maintains that the filter is active
     */
    public boolean isFilterActive(ParticipantInfoKeepOnTopFilter filter);

    /**
     * Sets the active state of a filter
     * @param filter the filter to modify
     * @param active the desired state
     */
    public void setFilterActive(ParticipantInfoKeepOnTopFilter filter, boolean active);

    /**
     * Install any listener needed to support the keep on top behavior.
     * @param context the client list service for these listeners
     * @param pcl the listener instance to install
     */
    public void addKeepOnTopPropertyChangeListener(ClientList context, PropertyChangeListener pcl);

    /**
     * Remove listeners installed for this column's behaviors of keeping column elements
     * on top of the participant list.
     *
     * @param context the client list removing these listeners
     * @param pcl the listener to remove
     */
    public void removeKeepOnTopPropertyChangeListener(ClientList context, PropertyChangeListener pcl);


    /**
     * Return a boolean indicating whether the passed property managed by a
     * {@link ClientList} is important to determining the presentation of this
     * column.  Implementations are free to make judgements based on the particular
     * property passed in.
     * @param propertyName the name of the property which has been modified
     * @param status the mask value of the status filter that needs resort
     *
     * @return <I>true</I> if the property name is of interest
     */
    public boolean needsResort (String propertyName, short status);
}

// ParticipantKeepOnTopColumn
