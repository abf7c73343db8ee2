package com.dormelio.groupware;

import java.awt.Component;
import java.util.TooManyListenersException;

/**
 * A management interface for classes that will provide information
 * about session participants.  Interface definining the contract-of-use needed
 * by all implementations of a participant listing.   Additionally, any object
 * implementing this interface is expected to agregate columns into some
 * for of 2D table that can be used to present the user with useful information
 * relative to participants of the current session.  A participant list may also
 * display status panes in an area adjacent to the table.  These status panes
 * are typically used to show informational content that requires a broader 2D
 * presentation than a column allows.
 */
public interface ParticipantInfoManager extends ParticipantSelector
{
    /**
     * add a content generating column to this participant info manager
     * @param col the column description to add
     * @param width the default width for the new column
     */
    public void addColumn(ParticipantInfoColumn col, int width);

    /**
     * Remove a previously added column from view.  Removal means that the column
     * won't be displayed.
     *
     * @param col the column to be removed
     */
    public void removeColumn(ParticipantInfoColumn col);

    /**
     * Return the number of currently active columns.
     * @return the number of installed columns or zero.
     */
    public int getColumnCount();

    /**
     * Return the one of the installed columns based on index requested.
     * @param which the column index requested.
     * @return the requested column or null if index is out of range.
     */
	public ParticipantInfoColumn getColumn(int which);
	
	/**
	 * Adds a status component to the list. 
	 * The location of the component in the list is specified by index.
	 * @param pane the component to add
	 * @param which the zero-based position the component is to occupy in the statuspane list
	 */
	public void addStatusPane(Component pane, int which);
	
	/**
	 * Adds a status component to the list.
	 * The component will be considered the last status pane to add.
	 * @param pane the component to add
	 */
	public void addStatusPane(Component pane);
	
	/**
	 * Removes a status component from the management table.
	 * @param pane the component to remove
	 */
	public void removeStatusPane(Component pane);
	
	/**
	 * Returns the number of status panes installed.
	 * @return the number of status panes installed or zero
	 */
	public int getStatusPaneCount();
	
	/**
	 * Returns a status pane based on index in the list.  
	 * @param which the position in the array of the desired component
	 * @return the desired component or null if the index is out of range
	 */
	public Component getStatusPane(int which);
	

    /**
     * Adds a listener for selections made in the participant list.  The listener
     * should be kept informed of all events where a new selection must made be installed
     * or when an existing selection must be cleared.
     *
     * @param psl the selection listener to be installed
     */
    public void addParticipantSelectionListener(ParticipantSelectionListener psl);

    /**
     * Removes a listener for selections made in the participant list.
     *
     * @param psl the selection listener to be removed
     */
    public void removeParticipantSelectionListener(ParticipantSelectionListener psl);

    /**
     * Installs a handler for context menu requests on the data panes of this
     * participant list.  Requests for menus on header items need to be handled
     * in a different manner by other mechanisms.
     *
     * @param cml the listener.  There can be only one.
     */
    public void addContextMenuListener(ContextMenuListener cml) throws TooManyListenersException;

    /**
     * Remove interest on a listener in getting context menu events.
     *
     * @param cml the listener to be removed
     */
    public void removeContextMenuListener(ContextMenuListener cml);
}

// ParticipantInfoManager
