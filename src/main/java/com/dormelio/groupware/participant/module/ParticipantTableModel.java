package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.ParticipantInfoColumn;
import com.dormelio.groupware.ParticipantInfoKeepOnTopFilter;
import com.dormelio.groupware.ParticipantKeepOnTopColumn;
import com.dormelio.groupware.SortableInfoColumn;
import com.dormelio.util.AccessibleInfoNotFoundException;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.util.NumberComparator;
import com.dormelio.util.StringComparator;
import com.dormelio.util.SwingRunner;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * This ParticipantTableModel represents the data in the table of participants. Note that the order
 * of the chairs, group, members within groups, and so on is subject to change anytime an event is
 * received. The ordering algorithm is as follows.
 *
 * <p>Clients without a group come first. Groups are then listed in order of their names, each
 * followed by its members.
 *
 * <p>If keep chairs at top mode is on then we move all chairs to the top of their groups.
 *
 * <p>If keep me at top mode is on then we move this client to the top of their group.
 *
 * <p>If sort columns are active then the members of each group are sorted by those columns, and
 * the keep on top filters are applied separately for each group.
 */
@Singleton
public class ParticipantTableModel extends AbstractTableModel
    implements ClientListener, PropertyChangeListener, ClientGroupListener
{
    /**
     * ClientList from which the participants data comes from
     */
    private ClientList clients = null;

    /**
     * This is the model that handles selection in the participant table for rows
     */
    private ListSelectionModel rsModel = null;

    /**
     * This is the model that handles selection in the participant table for columns
     */
    private ListSelectionModel csModel = null;

    /**
     * This is the list of participants in order that they are to be displayed
     */
    private ArrayList rows = new ArrayList();

    /**
     * This is the list of columns in the order accessed by column number.
     */
    private ArrayList<ParticipantInfoColumn> columns = new ArrayList<ParticipantInfoColumn>();

    /**
     * This is a reference to the logger
     */
    private Logger log;

    /**
     * Chair protocol for fetching the chair information
     */
    private ChairProtocol chairProtocol;

    /**
     * Run operations in the Swing event thread
     */
    private SwingRunner swingRunner;

    /**
     * this is a Clerk which handles the column order hints:
     */
    private ColSortClerk colSortClerk = new ColSortClerk();

    /**
     * A PropertyChangeListener for monitoring changes to sorting preferences.
     */
    private SortOrderPropertyChangeListener sortListener = new SortOrderPropertyChangeListener();

    /**
     * The filter that keeps chairs on top
     */
    private ParticipantKeepChairsOnTop keepChairOnTopFilter = new ParticipantKeepChairsOnTop();

    /**
     * The filter that keeps me on top
     */
    private ParticipantKeepMeOnTopFilter keepMeOnTopFilter;

    /**
     * Method that gets the Logger.
     * 
     * @param logger the Logger
     */
    @Inject
    public void initLogger(Logger logger) {
	this.log = logger;
    }

    @Inject
    public void initChairProtocol(ChairProtocol chairProtocol) {
	this.chairProtocol = chairProtocol;
    }

    @Inject
    public void initSwingRunner(SwingRunner swingRunner) {
	this.swingRunner = swingRunner;
    }

    @Inject
    public void initKeepMeOnTopFilter(ParticipantKeepMeOnTopFilter filter) {
	keepMeOnTopFilter = filter;
    }

    /**
     * retrieve the column order hint for the given column.
     */
    public int getColumnOrderHint(ParticipantInfoColumn col) {
	return colSortClerk.getColumnOrderHint(col);
    }

    /**
     * Set the column order hint for a column. If this is a change in the hint, then the table
     * structure is refreshed. Otherwise, nothing is changed.
     */
    public void setColumnOrderHint(ParticipantInfoColumn col, int val) {
	// A structure event fires only when the clerk reports a change, so setting the same hint twice
	// does nothing.
	if (colSortClerk.setColumnOrderHint(col, val)) {
	    fireTableStructureChanged();
	}
    }

    /**
     * boolean check to see if default column order
     */
    public boolean isDefaultColumnOrderHint(ParticipantInfoColumn col) {

	return colSortClerk.isDefaultColumnOrderHint(col);

    }

    public void clearColumnOrderHints() {
	if (colSortClerk.clearColumnOrderHints()) {
	    fireTableStructureChanged();
	}
    }

    void loadColumnOrderHints(String orderHints) {
	if (colSortClerk.loadColumnOrderHints(orderHints)) {
	    fireTableStructureChanged();
	}
    }

    String formatColumnOrderHints() {
	return colSortClerk.formatColumnOrderHints();
    }

    /**
     * This sets the client list whose contents we are representing with this model.
     * 
     * @param participants the client list for this session
     */
    public void setClientList(ClientList participants) {
	// Listeners come off the old list before the field changes, so they are removed from the same
	// list they were added to. Adding them to the new list triggers an immediate rebuild on the
	// calling thread.
	removeListenersFromClients();
	rows.clear();
	this.clients = participants;
	addListenersToClients();
    }

    /** Register listeners to the client list and participant list */
    private void addListenersToClients() {
	if (this.clients == null) {
	    return;
	}

	for (Iterator i = this.columns.iterator(); i.hasNext();) {
	    ParticipantInfoColumn c = (ParticipantInfoColumn) i.next();
	    c.addListeners(this.clients, this);
	    // Sort listeners are added only for active sort columns. Removal covers every sortable
	    // column, so none are left behind.
	    if ((c instanceof SortableInfoColumn) && (((SortableInfoColumn) c).getSortOrder() > 0)) {
		((SortableInfoColumn) c).addSortPropertyChangeListener(this.clients, this.sortListener);
	    }
	}
	this.clients.addPropertyChangeListener("chair", this);
	this.clients.addClientListener(this);
	this.clients.getConnection().addClientGroupListener(this);
	remapClientList(null);
    }

    /** Unregister listeners from the client list and participant list */
    private void removeListenersFromClients() {
	if (this.clients == null) {
	    return;
	}
	this.clients.getConnection().removeClientGroupListener(this);
	this.clients.removeClientListener(this);
	this.clients.removePropertyChangeListener("chair", this);

	for (Iterator i = this.columns.iterator(); i.hasNext();) {
	    ParticipantInfoColumn c = (ParticipantInfoColumn) i.next();
	    c.removeListeners(this.clients, this);

	    // Removed from every sortable column, whatever its sort order, to match any earlier add.
	    if (c instanceof SortableInfoColumn) {
		((SortableInfoColumn) c).removeSortPropertyChangeListener(this.clients, this.sortListener);
	    }
	}
    }

    /**
     * Sets the participant table's row selection model.
     */
    public void setSelectionModel(ListSelectionModel model) {
	this.rsModel = model;
    }

    /**
     * Sets the participant table's column selection model.
     */
    public void setColumnSelectionModel(ListSelectionModel model) {
	this.csModel = model;
    }

    /**
     * This method creates a SelectionSet object which remembers who is selected, that can be passed
     * to the applySelectionSet() method to apply the selection at a later time. The selected rows
     * are remembered by their row objects, so they stay valid when the rows are reordered.
     */
    SelectionSet getSelectionSet() {
	SelectionSet selection = null;

	if (this.rsModel != null) {
	    int min = this.rsModel.getMinSelectionIndex();
	    int max = this.rsModel.getMaxSelectionIndex();

	    // Both are -1 when nothing is selected; null is then returned and applySelectionSet does
	    // nothing.
	    if ((min >= 0) && (max >= 0)) {
		selection = new SelectionSet();
		int rowIdx = this.rsModel.getLeadSelectionIndex();
		selection.leadRow = ((rowIdx < 0) || (rowIdx >= this.rows.size())) ? null : this.rows.get(rowIdx);
		selection.leadColIdx = (this.csModel == null) ? -1 : this.csModel.getLeadSelectionIndex();
		rowIdx = this.rsModel.getAnchorSelectionIndex();
		selection.anchorRow = ((rowIdx < 0) || (rowIdx >= this.rows.size())) ? null : this.rows.get(rowIdx);
		selection.anchorColIdx = (this.csModel == null) ? -1 : this.csModel.getAnchorSelectionIndex();

		// If the selection model still points past the end of rows, the lookup throws
		// IndexOutOfBoundsException. The whole selection is then dropped rather than kept partial.
		try {
		    for (int idx = min; idx <= max; idx++) {
			if (this.rsModel.isSelectedIndex(idx)) {
			    selection.selectedRows.add(this.rows.get(idx));
			}
		    }
		} catch (IndexOutOfBoundsException iobx) {
		    selection.clear();
		    selection = null;
		}
	    }
	}
	return (selection);
    }

    /**
     * Given a SelectionSet object, this method will apply a selection to the participant table to
     * reflect the participants selected at the time of the SelectionSet, barring any participants
     * which may have left during the time between.
     */
    void applySelectionSet(SelectionSet selection) {
	int start = -1;

	// Both selection models are required. Without a column model nothing is restored.
	if ((selection != null) && (this.rsModel != null) && (this.csModel != null)) {
	    int leadRowIdx = -1;
	    int anchorRowIdx = -1;

	    // Clear any old selection before applying the remembered one.
	    this.rsModel.clearSelection();
	    this.csModel.clearSelection();

	    // Contiguous selected rows are merged into one interval. For example, selected rows 1, 2
	    // and 4 become the intervals 1-2 and 4-4.
	    for (int i = 0; i < this.rows.size(); i++) {
		Object curRow = this.rows.get(i);

		if (selection.selectedRows.contains(curRow)) {
		    // Lead and anchor are matched by identity. They are restored only if that row is still
		    // present and was in the selected set.
		    if ((leadRowIdx < 0) && (curRow == selection.leadRow)) {
			leadRowIdx = i;
		    }
		    if ((anchorRowIdx < 0) && (curRow == selection.anchorRow)) {
			anchorRowIdx = i;
		    }
		    if (start < 0) {
			start = i;
		    }
		} else if (start >= 0) {
		    this.rsModel.addSelectionInterval(start, i - 1);
		    start = -1;
		}
	    }
	    // Closes a run of selected rows that reaches the last row.
	    if (start >= 0) {
		this.rsModel.addSelectionInterval(start, this.rows.size() - 1);
	    }

	    if (anchorRowIdx >= 0) {
		this.rsModel.setAnchorSelectionIndex(anchorRowIdx);
	    }
	    if ((this.csModel != null) && (selection.anchorColIdx >= 0)) {
		this.csModel.setAnchorSelectionIndex(selection.anchorColIdx);
	    }
	    if (leadRowIdx >= 0) {
		this.rsModel.setLeadSelectionIndex(leadRowIdx);
	    }
	    if ((this.csModel != null) && (selection.leadColIdx >= 0)) {
		this.csModel.setLeadSelectionIndex(selection.leadColIdx);
	    }
	}
    }

    /**
     * This requests that the list of client's be update in this model. It invokes the operation in
     * the Swing event thread
     * 
     * @param ignore ignore group
     */
    private void requestRemapClientList(final ClientGroup ignore) {
	// Rows and table events change only in the Swing thread. Each request queues a full rebuild,
	// so a burst of events causes a burst of rebuilds.
	this.swingRunner.invokeLater(new Runnable() {
	    @Override
	    public void run() {
		remapClientList(ignore);
	    }
	});
    }

    /**
     * This maps the list of client's given by the jinx client list to the appropriate jtable order
     * based upon the current map of groups.
     * 
     * @param ignore ignore group
     */
    void remapClientList(ClientGroup ignore) {
	// for each client with a group id of 0 put them first in the list
	// for all groups, order alphabetically and immediately following each
	// group member add the client to that group in order to that group

	Chair chair = this.chairProtocol.fetchChair(this.clients);
	TreeMap ordered = new TreeMap<String, ArrayList>(new StringComparator(true, 1));
	// The selection is captured as row objects before the rows are rebuilt, so it can be reapplied
	// afterwards. Rows that have gone simply drop out. rsModel is used below without a null check,
	// so a row selection model must be set before any remap, including the one setClientList
	// triggers.
	SelectionSet selection = getSelectionSet();

	// Clear the selection while the rows change and restore it afterwards.

	this.rsModel.clearSelection();
	if (this.csModel != null) {
	    this.csModel.clearSelection();
	}

	synchronized (this.rows) {
	    this.rows.clear();
	    // Group id 0 holds clients without a group, so their rows come first, before any group
	    // row.
	    remapGroup((short) 0, chair);

	    // get groups and group names
	    for (Iterator i = this.clients.groupIterator(); i.hasNext();) {
		ClientGroup grp = (ClientGroup) i.next();

		// clientGroupDeleted passes the deleted group as ignore. It gets no row, and since
		// remapGroup is never called for its id, its members get no rows either.
		if ((grp != ignore) && (grp.getGroupID() != 0)) {
		    // Groups whose names compare equal share one entry, in the order the group iterator
		    // returned them.
		    ArrayList same = (ArrayList) ordered.get(grp.getName());
		    if (same == null) {
			same = new ArrayList();
			ordered.put(grp.getName(), same);
		    }
		    same.add(grp);
		}
	    }

	    for (Iterator nameIter = ordered.keySet().iterator(); nameIter.hasNext(); ) {
		String name = (String)nameIter.next();
		for (Iterator same = ((ArrayList) ordered.get(name)).iterator(); same.hasNext(); ) {
		    ClientGroup grp = (ClientGroup) same.next();
		    // Each group row is followed directly by its member rows.
		    this.rows.add(grp);
		    remapGroup(grp.getGroupID(), chair);
		}
	    }
	}

	// Listeners are told after the rows are rebuilt, and the selection is then reapplied against
	// the new indexes.
	fireTableDataChanged();
	applySelectionSet(selection);
    }

    /**
     * Remaps all the clients in the group
     */
    private void remapGroup(short id, Chair chair) {
	Iterator sorted = null;
	// Generate the list of sortable columns (if any), ordered numerically by sort order
	TreeMap sortableColumns = new TreeMap<Integer, SortableInfoColumn>(new NumberComparator(false, true));

	ArrayList filterableColumns = new ArrayList();
	for (int col = 0; col < this.columns.size(); col++) {
	    ParticipantInfoColumn column = this.columns.get(col);
	    if (column instanceof ParticipantKeepOnTopColumn) {
		filterableColumns.add(column);
	    }
	    if (column instanceof SortableInfoColumn) {
		SortableInfoColumn sortable = (SortableInfoColumn)column;
		// Disabled columns, and columns with a sort order of zero or less, take no part in
		// sorting.
		if (sortable.isEnabled() && sortable.getSortOrder() > 0) {
		    sortableColumns.put(new Integer(sortable.getSortOrder()), sortable);
		}
	    }
	}
	// Now, get an iterator of all visible clients
	sorted = this.clients.visibleIterator();

	// Fill the rowset in the correct sorting order.
	// For each sortable column in order of sort precidence
	for (Iterator i = sortableColumns.values().iterator();i.hasNext();){
	    SortableInfoColumn sortable = (SortableInfoColumn) i.next();
	    // Create an iterator that iterates over the clients in sort order
	    // and which wraps the iterator produced for the previous column.
	    sorted = sortable.getSortedIterator(clients, sorted); 
	}
	// The sorted variable now has an iterator that iterates on the correctly sorted
	// visible client list.
	sortableColumns = null;
	
	// Now, filter clients for participant pane
	ArrayList listOfAllActiveFilters = new ArrayList();
	// Set up filter to keep myself on top
	if (keepMeOnTopFilter.isFilterActive()) {
	    listOfAllActiveFilters.add(keepMeOnTopFilter);
	}
	// Set up chair to keep on top
	if (keepChairOnTopFilter.isFilterActive()) {
	    listOfAllActiveFilters.add(keepChairOnTopFilter);
	}
	
	// Find all of the other plugin filters
	for (Iterator filterIter = filterableColumns.iterator(); filterIter.hasNext(); ) {
	    ParticipantKeepOnTopColumn filterColumn = (ParticipantKeepOnTopColumn)filterIter.next();
	    ParticipantInfoKeepOnTopFilter[] filters = filterColumn.getFilters();
	    if (filters != null) {
		for (int count = 0; count < filters.length; count++) {
		    if (filterColumn.isFilterActive(filters[count])) {
			listOfAllActiveFilters.add(filters[count]);
		    }
		}
	    }
	}
	
	// Tell the chair filter who the current chairs are
	keepChairOnTopFilter.setChairs(chair);
	
	ArrayList returnMap = new ArrayList();
	int sizeOfFilterList = listOfAllActiveFilters.size();
	
	// topPosition[k] is where filter k's next top client goes, and middlePosition is the end of
	// the unplaced run. lastPosition[k] is where filter k's next bottom client goes. Top and
	// bottom runs of earlier filters in the list come before those of later filters.
	int[] topPosition = new int[sizeOfFilterList];
	int middlePosition = 0;
	int[] lastPosition = new int[sizeOfFilterList];
	
	// sorted is visibleIterator() or a column iterator wrapping it. If it is null, no client is
	// placed and the group gets no member rows.
	if (sorted != null) {
	    
	    Iterator sortedIt = sorted;
	    // For each client in the sorted order from above, use filters to add to top or bottom to the middle of the returnMap list
	    while (sortedIt.hasNext()) {
		// Example with two active filters and clients A, B, C in sorted order, where only filter 1
		// puts A on top and only filter 0 puts C on top. A goes to topPosition[1]=0, leaving
		// top=[0,1], middle=1, last=[1,1]. B goes to the middle at 1. C goes to topPosition[0]=0,
		// so the result is C, A, B.
		ClientInfo ci = (ClientInfo) sortedIt.next();
		boolean inserted = false;
		// Iterate over all of the active filter lists 
		int count = 0;
		// The first filter that returns 1 or 2 decides the place and ends the loop. So list order
		// is precedence: keep me on top, then chairs, then column filters in column order.
		for (count = 0; count < listOfAllActiveFilters.size(); count++) {
		    if (listOfAllActiveFilters.get(count) != null) {
			// Get the status from the filter: 1 is kept on top, 2 is kept on bottom, anything else is unplaced
			int sortOrder = ((ParticipantInfoKeepOnTopFilter)listOfAllActiveFilters.get(count)).getStatus(ci);
			// now, based on the sortOrder of whether it is supposed to go on top or at the bottom, these 
			// if statements decide where in the list it is inserted
			// and update the middle and bottom position markers 
			if ((1 == sortOrder)) {
			    // If it is at the top then we will want to insert it so that the topPosition doesn't change but the other 2 do
			    returnMap.add(topPosition[count], ci);
			    inserted = true;
			    // anything in topPosition after the current needs to be shifted by one.
			    for (int top = count; top < sizeOfFilterList; top++){
				// Only this filter's and later filters' top positions shift, because their runs
				// sit after the new entry. Earlier filters' top runs lie before it and stay put.
				topPosition[top]++;
			    }
			    // middle position moves
			    middlePosition++;
			    // All of the last positions moves again
			    for (int allCount = 0; allCount < sizeOfFilterList; allCount++) { 
				lastPosition[allCount]++;
			    }
			    break;
			} else if ((2 == sortOrder)) {
			    // If it is on the bottom then we will want to insert it at the lastPosition marker
			    returnMap.add(lastPosition[count], ci);
			    inserted = true;
			    // Only this filter's and later filters' bottom positions shift. Earlier filters'
			    // bottom runs precede the new entry.
			    for (int last = count; last < sizeOfFilterList; last++){
				// anything in lastPosition greater than or equal to the current needs to be shifted by one.
				lastPosition[last]++;
			    }
			    break;
			} 
		    }
		}
		if (!inserted) {
		    // If we get here then no filters told me it should be on the top or bottom, so put it in the middle.
		    returnMap.add(middlePosition, ci);
		    middlePosition++;
		    // All of the last positions moves again
		    for (int allCount = 0; allCount < sizeOfFilterList; allCount++) { 
			lastPosition[allCount]++;
		    }
		}
	    }
	}
	// Now, we need to add all of the clients in the list to the rowsets passed back to the jtable to render
	// First, we need to check the id and add each client to the rows array of the model for the correct id.
	for (Iterator returnIt = returnMap.iterator(); returnIt.hasNext();) {
	    ClientInfo ci = (ClientInfo) returnIt.next();
	    // Each call sorts and filters the whole visible list and keeps only members of this group.
	    // Relative order is preserved, so sorting and keep-on-top apply within each group. The
	    // cost is groups times visible clients.
	    if (ci.getGroupID() == id) {
		this.rows.add(ci);
	    }
	}
    }

    /**
     * Set this filter so that I am on the top of the list... plus any other filters
     * 
     * @param keepMeOnTop boolean to keep me on top of list
     * @param sortNow boolean to sort
     */
    public void setKeepMeOnTop(boolean keepMeOnTop, boolean sortNow) {
	// Does nothing when the state already matches. With sortNow false, the caller must rebuild
	// later, for example with sort().
	if ((keepMeOnTopFilter != null) && (keepMeOnTopFilter.isFilterActive() != keepMeOnTop)) {
	    keepMeOnTopFilter.setFilterActive(keepMeOnTop);

	    if (sortNow) {
		remapClientList(null);
	    }
	}
    }

    /**
     * Set this filter so that chairs are on the top of the list... plus any other filters
     * 
     * @param keepChairsOnTop boolean to keep chiars on top of list
     * @param sortNow boolean to sort
     */
    public void setKeepChairsOnTop(boolean keepChairsOnTop, boolean sortNow) {
	// Does nothing when the state already matches. With sortNow false, the caller must rebuild
	// later, for example with sort().
	if ((keepChairOnTopFilter != null) && (keepChairOnTopFilter.isFilterActive() != keepChairsOnTop)) {
	    keepChairOnTopFilter.setFilterActive(keepChairsOnTop);

	    if (sortNow) {
		remapClientList(null);
	    }
	}
    }

    /**
     * Adds a whole column to the participant list
     * 
     * @param col participant column
     */
    public void addColumn(ParticipantInfoColumn col) {
	if (this.columns.contains(col)) {
	    this.log.error(this, "addColumn", "Add of duplicate column");
	}
	if (this.clients != null) {
	    col.addListeners(this.clients, this);
	    if ((col instanceof SortableInfoColumn) && (((SortableInfoColumn) col).getSortOrder() > 0)) {
		((SortableInfoColumn) col).addSortPropertyChangeListener(this.clients, this.sortListener);
	    }
	}
	this.columns.add(col); // add to the end
	this.colSortClerk.add(col);
	fireColumnAdded(this.columns.size() - 1);
    }

    /** Convenience method that sends an event through the model */
    private void fireColumnAdded(int where) {
	fireColumnChange(where, 1);
    }

    /** Convenience method that sends an event through the model */
    private void fireColumnRemoved(int where) {
	fireColumnChange(where, -1);
    }

    /** Convenience method that sends an event through the model */
    private void fireColumnChange(int where, int type) {
	// A first row of -1 is TableModelEvent.HEADER_ROW, and types 1 and -1 are INSERT and DELETE.
	// So this reports one column added or removed at where.
	fireTableChanged(new TableModelEvent(this, -1, getRowCount(), where, type));
    }

    public void updateSortColumns() {
	synchronized (this.columns) {

	    // This gets rid of the old sort columns.
	    // This must be done before we request to remap the client list.

	    for (int col = 0; col < this.columns.size(); col++) {
		ParticipantInfoColumn column = this.columns.get(col);

		if (column instanceof SortableInfoColumn) {
		    SortableInfoColumn sortCol = (SortableInfoColumn) column;
		    // Removing first and then re-adding leaves each active sort column with exactly one
		    // listener. Columns no longer sorting get none.
		    sortCol.removeSortPropertyChangeListener(this.clients, this.sortListener);
		    if (sortCol.getSortOrder() > 0) {
			sortCol.addSortPropertyChangeListener(this.clients, this.sortListener);
		    }
		}
	    }
	}

	// The remap must come after the listener update, so the rebuild sees the current sort columns.
	remapClientList(null);
    }

    /**
     * Remove a column from the table
     * 
     * @param where index into the table from where the column is to be removed
     * @return true if element is in the table false otherwise
     */
    public boolean removeColumn(int where) {
	// An out-of-range index throws from ArrayList.get instead of returning false.
	return removeColumn(this.columns.get(where));
    }

    /**
     * Removes a column from the model and associated client list so that no further events will be
     * fired to the column.
     * 
     * @param col the participant column to be removed
     */
    public boolean removeColumn(ParticipantInfoColumn col) {
	int index = this.columns.indexOf(col);

	if (index < 0) {
	    return (false);
	}
	this.colSortClerk.remove(col);
	if (this.clients != null) {
	    col.removeListeners(this.clients, this);
	    // The sort order is reset to -1, so the column no longer counts as a sort column.
	    if (col instanceof SortableInfoColumn) {
		((SortableInfoColumn) col).setSortOrder(-1);
		((SortableInfoColumn) col).removeSortPropertyChangeListener(this.clients, this.sortListener);
	    }
	}
	this.columns.remove(col);
	// index was taken before removal, so the event names the column's old position.
	fireColumnRemoved(index);
	return (true);
    }

    /** Return the number of rows in the client list */
    @Override
    public int getRowCount() {
	return this.rows.size();
    }

    /** Return the number of columns in the model */
    @Override
    public int getColumnCount() {
	return this.columns.size();
    }

    /**
     * Return the column given an index. If the column is out of range this returns null
     * 
     * @param col index position for column
     * @return the ParticipantInfoColumn at position col
     */
    public ParticipantInfoColumn getColumn(int col) {
	// Out-of-range indexes return null, so name and class lookups fall back (null name,
	// String.class) instead of throwing.
	if (col < 0) {
	    return (null);
	}
	if (col >= this.columns.size()) {
	    return (null);
	}
	return (this.columns.get(col));
    }

    /** Return the precidence of the sort for a column */
    public int getSortPosForColumn(int col) {
	return this.colSortClerk.sortPos(getColumn(col));
    }

    /** Return the localized string name */
    @Override
    public String getColumnName(int col) {
	ParticipantInfoColumn column = getColumn(col);

	if (column == null) {
	    return (null);
	}
	return (column.getDescription());
    }

    @Override
    public Class getColumnClass(int col) {
	ParticipantInfoColumn column = getColumn(col);

	if (column == null) {
	    return (String.class);
	}
	return (column.getValueClass());
    }

    /**
     * Return the value at position (row, col) for a given row of participants and column. If this
     * cell is asked for a value out of the range of the data this returns null
     */
    public Object getValueAt(int row, int col) {
	ParticipantInfoColumn column = getColumn(col);

	ClientInfo ci = getClient(row);
	ClientGroup cg = getGroup(row);

	// Check for real data, or model row/col indexes out of range
	if (column == null) {
	    return (null);
	}
	// A group row gives ci null and cg the group. A client row gives ci and the group the client
	// list reports for its id. Only a row index out of range gives both null.
	if ((ci == null) && (cg == null)) {
	    return (null);
	}
	Object reply = column.getValue(ci, cg);

	// A value that is Accessible but has no accessible name is logged, and is still returned.
	if (!containsAccessibleInfo(reply)) {
	    logAccessibleError(column.getClass().getName());
	}
	return reply;
    }

    private boolean containsAccessibleInfo(Object toCheck) {
	if ((toCheck != null) && (toCheck instanceof Accessible)) {
	    AccessibleContext ctx = ((Accessible) toCheck).getAccessibleContext();

	    if ((ctx == null) || (ctx.getAccessibleName() == null)) {
		return (false);
	    }
	}
	return (true);
    }

    private void logAccessibleError(String offendingColumn) {
	AccessibleInfoNotFoundException ex = new AccessibleInfoNotFoundException("Accessible information must be set on the return value from column [" + offendingColumn + "]");

	ex.fillInStackTrace();
	this.log.exception(this, "getValueAt", ex, true);
    }

    /** Called by jinx when a client is added to the room */
    @Override
    public void onAddClient(ClientEvent e) {
	if (GroupwareDebug.EVENTS.show()) {
	    this.log.message(this, "onAddClient", e.toString());
	}
	requestRemapClientList();
    }

    /**
     * This requests that the list of client's be update in this model. It invokes the operation in
     * the Swing event thread
     */
    private void requestRemapClientList() {
	requestRemapClientList(null);
    }

    /** Called by jinx when a client is removed from the room */
    @Override
    public void onRemoveClient(ClientEvent e) {
	// The client is looked up now so the queued task holds the object. A failed lookup means there
	// is nothing to remove.
	final ClientInfo ci = this.clients.get(e.getAddress());

	if (GroupwareDebug.EVENTS.show()) {
	    this.log.message(this, "onRemoveClient", e.toString());
	}
	if (ci == null) {
	    return;
	}
	requestRemoveClient(ci);
    }

    /**
     * This requests that the given client be removed from this model. It invokes the operation in
     * the Swing event thread
     * 
     * @param ci client for participant to be removed
     */
    private void requestRemoveClient(final ClientInfo ci) {
	this.swingRunner.invokeLater(new Runnable() {
	    @Override
	    public void run() {
		removeClient(ci);
	    }
	});
    }

    /** This method actually removes the client from the list and fires the event */
    private void removeClient(ClientInfo ci) {
	int idx = this.rows.indexOf(ci);

	// A client with no row, for example one a rebuild has already dropped, is ignored.
	if (idx < 0) {
	    return;
	}

	SelectionSet selection = getSelectionSet();

	// The selection is cleared before the row goes, so the selection model never points at the
	// removed index. It is then restored from the remembered row objects.
	this.rsModel.clearSelection();
	this.rows.remove(idx);
	// Both a rows-deleted event and a full data-changed event are fired for one removal.
	fireTableRowsDeleted(idx, idx);
	fireTableDataChanged();
	applySelectionSet(selection);
    }

    /**
     * Handle a client property change
     * 
     * @param e PropertyChangeEvent
     */
    @Override
    public void propertyChange(PropertyChangeEvent e) {
	if (GroupwareDebug.EVENTS.show()) {
	    this.log.message(this, "propertyChange", e.toString());
	}
	requestHandlePropertyChange(e);
    }

    /**
     * This requests that the given property change be handled by this model. It invokes the
     * operation in the Swing event thread
     * 
     * @param e PropertyChangeEvent
     */
    private void requestHandlePropertyChange(final PropertyChangeEvent e) {
	this.swingRunner.invokeLater(new Runnable() {
	    @Override
	    public void run() {
		handlePropertyChange(e);
	    }
	});
    }

    /**
     * Handle a client property change
     * 
     * @param e PropertyChangeEvent
     */
    private void handlePropertyChange(PropertyChangeEvent e) {
	String pName = e.getPropertyName();

	// A chair change can move clients under keep-chairs-on-top, so the whole list is rebuilt.
	if (pName.equals("chair")) {// may have to move a person to top of group
	    remapClientList(null);
	    return;
	}

	short addr = this.clients.getPropertyOwner(e.getSource());
	int row = -1;
	boolean global = false;

	// Handle changes to columns that affect the row order
	for (int columnNum = 0; columnNum < this.columns.size(); columnNum++) {
	    ParticipantInfoColumn column = this.columns.get(columnNum);
	    if (column instanceof ParticipantKeepOnTopColumn) {
		ParticipantKeepOnTopColumn keepOnTopColumn = (ParticipantKeepOnTopColumn)column;
		// A property that changes keep-on-top order forces a rebuild. The rebuild already fires a
		// full data change, so no cell repaints follow.
		if (keepOnTopColumn.needsResort(pName, addr)) {
		    remapClientList(null);
		    return;
		}
	    }
	}

	// Handle this event
	ClientInfo client = this.clients.get(addr);

	if (client != null) {
	    row = findRow(client);
	    // A client without a row has nothing to repaint.
	    if (row < 0) {
		return;
	    }
	} else {
	    // Only the global owner address updates whole columns
	    if (addr != -32767) {
		return;
	    }
	    global = true;
	}

	for (int col = 0; col < this.columns.size(); col++) {
	    ParticipantInfoColumn column = this.columns.get(col);

	    // Only columns that report needsRepaint for this property are refreshed.
	    if (column.needsRepaint(e.getPropertyName())) {
		if (global) {
		    // With no client owner, every row of this column is refreshed; other columns are left
		    // alone.
		    fireTableChanged(new TableModelEvent(this, 0, this.rows.size() - 1, col));
		} else {
		    fireTableCellUpdated(row, col);
		}
	    }
	}
    }

    // ClientGroupListener interface implementation

    @Override
    public void clientGroupCreated(ClientGroupEvent e) {
	requestRemapClientList(null);
    }

    @Override
    public void clientGroupDeleted(ClientGroupEvent e) {
	requestRemapClientList(e.getGroup());
    }

    @Override
    public void clientGroupRenamed(ClientGroupEvent e) {
	requestRemapClientList(null);
    }

    @Override
    public void clientGroupChanged(ClientGroupEvent e) {
	requestRemapClientList(null);
    }

    /**
     * Return the row index of the given client or group in the participant list, or -1 if it is not
     * there. This is a linear search.
     */
    private int findRow(Object client) {
	return (this.rows.indexOf(client));
    }

    /**
     * Return the client information for this row in the participants list. A null value is returned
     * if this client does not exist or the row index is out of range
     * 
     * @param i the row to fetch client info reference
     * @return The ClientInfo for the participant or null if out of range or not there
     */
    public ClientInfo getClient(int i) {
	try {
	    // Group rows fail the cast and return null, just like an out-of-range index.
	    return ((ClientInfo) this.rows.get(i));
	} catch (Exception ex) { // handles null, class cast and index out of range
	    return (null);
	}
    }

    /**
     * Return the interface ClientGroup data for the client at row i. If the row doesn't exist then
     * this method returns null
     * 
     * @param i the row to fetch client info reference
     * @return The ClientGroup for the participant or null if out of range or not there
     */
    public ClientGroup getGroup(int i) {
	try {
	    Object row = this.rows.get(i);

	    // A group row returns itself; a client row looks up its group by id.
	    if (row instanceof ClientGroup) {
		return ((ClientGroup) row);
	    }
	    if (!(row instanceof ClientInfo)) {
		return (null);
	    }
	    ClientInfo ci = (ClientInfo) row;

	    return (this.clients.getClientGroup(ci.getGroupID()));
	} catch (Exception ex) { // handles null, class cast and index out of range
	    return (null);
	}
    }

    /**
     * Return either the ClientInfo or the ClientGroup interface references for the given row. The
     * object must be tested by the user using instanceof.
     */
    public Object getClientOrGroup(int i) {
	try {
	    return (this.rows.get(i));
	} catch (Exception ex) { // handles null, class cast and index out of range
	    return (null);
	}
    }

    /**
     * Return the clients or groups at the given rows. If a class filter is given, only the objects
     * that are instances of it are returned.
     * 
     * @return The list of clients or groups that match the class filter
     */
    public List getClientsOrGroups(int[] rows, Class filter) {
	ArrayList list = new ArrayList(rows.length);

	for (int i = 0; i < rows.length; i++) {
	    Object obj = getClientOrGroup(rows[i]);

	    // Rows out of range give null. With no filter those nulls are kept; with a filter,
	    // isInstance rejects them.
	    if (filter == null) {
		list.add(obj);
	    } else if (filter.isInstance(obj)) {
		list.add(obj);
	    }
	}
	return (list);
    }

    /**
     * Return the row index given the ClientInfo or ClientGroup reference.
     */
    public int getClientOrGroupRow(Object client) {
	try {
	    return (findRow(client));
	} catch (Exception ex) { // handles null, class cast
	    return (-1);
	}
    }

    /**
     * Re-sort the clients. The clients without groups come first, then the groups ordered by name,
     * each followed by its members in sorted order.
     */
    public void sort() {
	remapClientList(null);
    }

    // Inner classes:

    /**
     * This is a set of selected clients and groups. This set can be used over time with the
     * getSelectionSet() method of a ParticipantTableModel in order to remember who was selected.
     */
    static class SelectionSet
    {
	/**
	 * Selected rows are matched by equals and hashCode here, while lead and anchor are matched by
	 * identity in applySelectionSet.
	 */
	private final HashSet selectedRows = new HashSet();
	private Object leadRow = null;
	private Object anchorRow = null;
	private int leadColIdx = -1;
	private int anchorColIdx = -1;

	/**
	 * Resets this set to an empty selection.
	 */
	private void clear() {
	    this.selectedRows.clear();
	    this.leadRow = null;
	    this.anchorRow = null;
	    this.leadColIdx = -1;
	    this.anchorColIdx = -1;
	}

	/**
	 * Produces a string from the information in this object
	 */
	@Override
	public String toString() {
	    StringBuilder text = new StringBuilder();

	    text.append("SelectionSet: selected=");
	    text.append(this.selectedRows);
	    text.append(" leadCol=");
	    text.append(this.leadColIdx);
	    text.append(" leadRow=");
	    text.append(this.leadRow);
	    text.append(" anchorCol=");
	    text.append(this.anchorColIdx);
	    text.append(" anchorRow=");
	    text.append(this.anchorRow);
	    return (text.toString());
	}
    }

    private class SortOrderPropertyChangeListener implements PropertyChangeListener
    {
	/**
	 * Handles a change of sort order by remapping the client list.
	 * 
	 * @param e PropertyChangeEvent
	 */
	public void propertyChange(PropertyChangeEvent e) {
	    // Sort order changes are queued to the Swing thread, like client events.
	    requestRemapClientList();
	}
    }
    
    /**
     * Returns the index of the given column, or -1 if it is not in the model.
     */
    public int getColumnIndex(Object identifier) {
	// Compared with equals against the column objects, so any identifier that is not a column
	// gives -1.
	return columns.indexOf(identifier);
    }
}
