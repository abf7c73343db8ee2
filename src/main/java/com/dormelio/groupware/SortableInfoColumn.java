package com.dormelio.groupware;

import com.dormelio.jinx.ClientList;

import java.beans.PropertyChangeListener;
import java.util.Iterator;

/**
 * SortableInfoColumn is an extension to the "regular" participant info column interface.
 * The methods in this interface provide the functions needed to support arbitrary major keys
 * for sorting a participant list.
 */
public interface SortableInfoColumn extends ParticipantInfoColumn
{
    /**
     * Passes in a iterator for a group of ClientInfo objects.  Returned is another iterator
     * that represents the passed in objects but sorted by this column.  With
     * respect to multi-key sorts, this column should be considered the first "major" sort
     * key.
     *
     * @param context the ClientList providing the domain for the iterator
     * @param iter an iterator representing the unsorted order of objects
     *
     * @return an iterator sorted by this column implmentation (typically).
     *
     */
    public Iterator getSortedIterator(ClientList context, Iterator iter);


    /**
     * Installs a listener that is responsible for receiving notifications as property values
     * that directly or indirectly effect the sort order change.
     *
     * @param context the client list providing notifications of interest
     * @param pcl the listener to be installed
     */
    public void addSortPropertyChangeListener(ClientList context, PropertyChangeListener pcl);

    /**
     * Removes a listener installed to support tracking changes of property values
     * that directly or indirectly effect the sort order.
     *
     * @param context the client list one providing notifications of interest
     * @param pcl the listener to be removed
     */
    public void removeSortPropertyChangeListener(ClientList context, PropertyChangeListener pcl);

    /**
     * Set the order of this sort.
     *
     * @param order the order the user wants for this sort.
     */
    public void setSortOrder(int order);

    /**
     * Returns the current order of this sort - see {@link #setSortOrder} above for the meaning
     * of return values
     *
     * @return the current desired sort order
     */
    public int getSortOrder();

    /**
     * True if this ParticipantinfoColumn should be the default for this participant list.
     *
     * @return a boolean indicating default column status
     */
    public boolean isDefaultSortColumn();
    
    /**
     * Provide a string that indicates that sort order has been changed
     * to use this column now.
     * 
     * @return a string describing the newly changed sort.
     */
    public String getSortDescription();
    
    /**
     * Method for external querying of whether the interface
     * is supported in the current context or not.
     * @return boolean - whether this funtionality is supported or not.
     */
    public boolean isEnabled();
}

// SortableInfoColumn
