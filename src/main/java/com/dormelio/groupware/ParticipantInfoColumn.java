package com.dormelio.groupware;

import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;

import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;

/**
 * Interface definining the contract-of-use needed to install arbitrary elements
 * into participant lists as columns.
 */
public interface ParticipantInfoColumn
{
    /**
     * Return a <I>brief</I> description of the info represented for use in the
     * preferences panel and other widgets where user selection is appropriate.
     * @return the textual tile to be used when refering to this column.
     */
    public String getDescription();

    /**
     * Return an icon to use in the column header.
     * @return the icon, or <I>null</I> if no icon.
     */
    public ImageIcon getHeaderIcon();
    
    /**
     * Return a string to use in the header tooltip, in case the header text
     * may be truncated by the table.
     * @param isChair, indicates if user is a Chair or not.
     * @return the string, or <I>null</I> if no tool tip value.
     */
    public String getHeaderTooltip(boolean isChair);

    /**
     * Return the class of the value returned by calls to {@link #getValue}.
     * @return the proper Class object for the value property
     */
    public Class getValueClass();

    /**
     * Return a property value appropriate for the column represented by this
     * instance.  Implementations are expected to return <I>null</I> (or its
     * equivalent from the <CODE>valueClass</CODE>) if a null value is passed.
     * The returned property object should be an instance of the associated
     * valueClass or something more specific.
     * @param ci the client information of interest
     * @param gi the group information of interest
     * @return an object representing the requested property or null
     */
    public Object getValue(ClientInfo ci, ClientGroup gi);

    /**
     * Preferred width for the column implemented.  A simple way to spec this is
     * to take the size of the widest thing you will draw in the table and then
     * add a small gap.
     * @return the preferred width for the column.
     */
    public int getColumnWidth();

    /**
     * Install any listener needed to support the column behaviors.  These will
     * be removed later when the client list or user preferences dictate.
     * @param context the client list service for these listeners
     * @param pcl the listener instance to install
     */
    public void addListeners(ClientList context, PropertyChangeListener pcl);

    /**
     * Remove listeners installed for this column's behaviors.
     * @param context the client list removing these listeners
     * @param pcl the listener to remove
     */
    public void removeListeners(ClientList context, PropertyChangeListener pcl);

    /**
     * Return a boolean indicating whether the passed property or made by a
     * {@link ClientList} is important to determining the presentation of this
     * column.  Implementations are free to make judgements based on the particular
     * property passed in.
     * @param propertyName the name of the property which has been modified
     * @return <I>true</I> if the property name is of interest
     */
    public boolean needsRepaint (String propertyName);

    /**
     * Take some action in response to a (single) mouse click on a value in a cell for
     * this collumn.
     * @param ci the client information for the cell to notifiy
     * @param isChair, whether the user is a Chair for the room or not.
     */
    public void handleClick (ClientInfo ci, boolean isChair);
    
    /**
     * Take some action in response to a (single) mouse click on a value in a group cell
     * for this collumn.
     * @param cg the group information for the cell clicked on to notifiy
     * @param isChair, whether the user is a Chair for the room or not.
     */
    public void handleGroupClick (ClientGroup cg, boolean isChair);
    
    /**
     * Take some action in response to a (single) mouse click on a value in a header cell for
     * this collumn.
     * @param isChair, whether the user is a Chair for the room or not.
     */
    public void handleHeaderClick (boolean isChair);

    /**
     * The name under which the participant list keeps the place the user gave the column.
     */
    public default String getKey()
    {
        return getClass().getName();
    }

    /**
     * The column's place among the columns, lowest first; a column that gives none follows those
     * that do.
     */
    public default int getColOrderHint()
    {
        return 100;
    }
}

// ParticipantInfoColumn
