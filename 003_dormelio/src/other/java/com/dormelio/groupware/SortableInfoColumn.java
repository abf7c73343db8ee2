package com.dormelio.groupware;

import com.dormelio.jinx.ClientList;

import java.beans.PropertyChangeListener;
import java.util.Iterator;

/**
 * An extension to the ParticipantInfoColumn interface for columns that
 * support sorting.
 */
public interface SortableInfoColumn extends ParticipantInfoColumn
{
	/**
	 * Given an iterator over an enumeration of all the clients, return an
	 * iterator which provides the clients in sorted order.
	 * 
	 * @param cl The client list for the session.
	 * @param all An iterator for a collection of all clients to be presented
	 * in the column.
	 * @return An iterator for the clients in all, sorted according to the sort
	 * criteria for the column.
	 */
	public Iterator getSortedIterator(ClientList cl, Iterator all);
	
	/**
	 * Add a sort property change listener.  This listener should be
	 * notified of any change to a property that may be used as the basis
	 * for sorting the client list by this column.
	 * 
	 * @param cl The client list for the session.
	 * @param listener The object to receive property change notifications for
	 * the properties on which sort values are based.
	 */
	public void addSortPropertyChangeListener(ClientList cl,
	    PropertyChangeListener listener);

	/**
	 * Remove a sort property change listener.  This must be the same object
	 * provided to a previous invocation of
	 * {@link #addSortPropertyChangeListener(ClientList,PropertyChangeListener)}
	 * 
	 * @param cl The client list for the session.
	 * @param listener The listener to remove.
	 */
	public void removeSortPropertyChangeListener(ClientList cl,
	    PropertyChangeListener listener);
	
	/**
	 * Set the sort order.
	 * @param order ParticipantInfoPanel.SORT_ASCENDING or
	 * ParticipantInfoPanel.SORT_DESCENDING.
	 */
	public void setSortOrder(int order);

	/**
	 * Get the sort order.
	 * @return ParticipantInfoPanel.SORT_ASCENDING or
	 * ParticipantInfoPanel.SORT_DESCENDING.
	 */
	public int getSortOrder();

	/**
	 * Indicates whether the column is the default sorted column.
	 * 
	 * @return <code>true</code> if the column is the default sorted column;
	 * <code>false</code>, otherwise.
	 */
	public boolean isDefaultSortColumn();

	/**
	 * Get a human-readable description of the column to be used in the
	 * column sort button's tool-tip text.
	 * 
	 * @return a human-readable description of the column.
	 */
	public String getSortDescription();
}
