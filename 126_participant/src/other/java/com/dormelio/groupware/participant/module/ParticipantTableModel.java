package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.ParticipantInfoColumn;
import com.dormelio.groupware.ParticipantInfoKeepOnTopFilter;
import com.dormelio.groupware.ParticipantKeepOnTopColumn;
import com.dormelio.groupware.SortableInfoColumn;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.util.Debug;
import com.dormelio.util.NumberComparator;
import com.dormelio.util.StringComparator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Table model for the Participant section
 *
 * Depends on ParticipantInfoColumn classes for determining update semantics for each column.
 */
public class ParticipantTableModel extends AbstractTableModel
        implements ClientListener, PropertyChangeListener, ClientGroupListener {
    /**
     * map holds the displayed rows in order: ClientInfo objects and ClientGroup header rows.
     */
    ClientList clients = null;
    ListSelectionModel sModel = null;
    ArrayList map = new ArrayList();
    ArrayList columns = new ArrayList();
    //PROPERTY CHANGE ADAPTER LISTENER
    private SortOrderPropertyChangeListener sortListener = new SortOrderPropertyChangeListener();
    //keep chairs on top list filter
    ParticipantKeepChairsOnTop keepChairOnTopFilter = new ParticipantKeepChairsOnTop();
    //keep me on the top of the list filter
    ParticipantKeepMeOnTopFilter keepMeOnTopFilter = new ParticipantKeepMeOnTopFilter();

    /**
     * Sets the client list to be used by the module
     *
     * @param participants the ClientList for this bridge
     */
    public void setClientList(ClientList participants) {
        // Listeners are detached from the previous list first, so it stops calling into this model
        // before the model is switched.
        if (clients != null) {
            clients.getConnection().removeClientGroupListener(this);
            clients.removeClientListener(this);
            clients.removePropertyChangeListener("chair", this);

            Iterator i = columns.iterator();
            while (i.hasNext()) {
                ParticipantInfoColumn c = (ParticipantInfoColumn) i.next();

                c.removeListeners(clients, this);

                if (c instanceof SortableInfoColumn) {
                    ((SortableInfoColumn) c).removeSortPropertyChangeListener(clients, sortListener);
                }
            }
        }

        clients = participants;
        map.clear();

        if (clients != null) {
            Iterator i = columns.iterator();
            while (i.hasNext()) {
                ParticipantInfoColumn c = (ParticipantInfoColumn) i.next();

                c.addListeners(clients, this);

                // The sort listener is attached only while a column's sort order is positive;
                // addColumn and updateSortColumns keep the same rule.
                if ((c instanceof SortableInfoColumn)
                        && (((SortableInfoColumn) c).getSortOrder() > 0)) {
                    ((SortableInfoColumn) c).addSortPropertyChangeListener(clients, sortListener);
                }
            }

            clients.addPropertyChangeListener("chair", this);
            clients.addClientListener(this);
            clients.getConnection().addClientGroupListener(this);
            remapClientList(null);
        }
    }

    /**
     * Method to pass filter names into module
     *
     * @param keepChairOnTopFilter Property used as filter name for chair filter dialog
     * @param keepMeOnTopFilter    Property used as filter name for "Keep me on top" dialog
     */
    public void setParticipantFiltersDescriptions(String keepChairOnTopFilter,
            String keepMeOnTopFilter) {
        this.keepChairOnTopFilter.setDescriptionStrings("",
                keepChairOnTopFilter);
        this.keepMeOnTopFilter.setDescriptionStrings("", keepMeOnTopFilter);
    }

    /**
     * Sets the list selection model used by the table
     */
    public void setSelectionModel(ListSelectionModel model) {
        sModel = model;
    }

    /**
     * Returns a set of all the selected users
     */
    private HashSet getSelectionSet() {
        // null means either no selection model or no selection; applySelectionSet then leaves the
        // selection model untouched.
        if (sModel == null) {
            return null;
        }

        int min = sModel.getMinSelectionIndex();
        int max = sModel.getMaxSelectionIndex();

        if ((min < 0) || (max < 0)) {
            return null;
        }

        HashSet selection = new HashSet();

        try {
            for (int i = min; i <= max; i++) {
                if (sModel.isSelectedIndex(i)) {
                    // Row objects are stored rather than indexes, because remapping may move rows.
                    selection.add(map.get(i));
                }
            }
        } catch (IndexOutOfBoundsException iobx) {
            // If the selection model refers to rows past the end of map, the set is emptied, so
            // nothing is reselected.
            selection.clear();
        }

        return selection;
    }

    /**
     * Sets the selection model to include any objects in the set
     */
    private void applySelectionSet(HashSet selection) {
        // The selection is rebuilt as contiguous intervals. For rows A,B,C,D with {B,C} selected,
        // this makes one call, addSelectionInterval(1, 2).
        int start = -1;

        if (selection != null) {
            sModel.clearSelection();

            for (int i = 0; i < map.size(); i++) {
                if (selection.contains(map.get(i))) {
                    if (start < 0) {
                        start = i;
                    }
                } else if (start >= 0) {
                    sModel.addSelectionInterval(start, i - 1);
                    start = -1;
                }
            }

            // Closes a run that reaches the last row.
            if (start >= 0) {
                sModel.addSelectionInterval(start, map.size() - 1);
            }
        }
    }

    /**
     * Sorts the client list according to the sortable columns as well as chair precedence
     */
    private void remapClientList(ClientGroup ignore) {
        Chair chair = ChairProtocol.getChair(clients);
        // Groups are ordered by name. Groups whose names compare equal share one entry in this
        // map and are shown in the order the group iterator returned them.
        TreeMap ordered = new TreeMap(new StringComparator(true, 1));
        // The selection is taken as row objects before the rebuild, so it follows the same clients
        // and groups to their new indexes.
        HashSet selection = getSelectionSet();
        // remapClientList needs both a selection model and a client list, so setSelectionModel
        // must come before setClientList with a non-null list.
        sModel.clearSelection();

        map.clear();

        synchronized (map) {
            // Clients of group 0 come first with no header row. Every other group gets its
            // ClientGroup row followed by its own clients.
            remapGroup((short) 0, chair);

            Iterator groups = clients.groupIterator();
            ClientGroup grp = null;

            while (groups.hasNext()) {
                grp = (ClientGroup) groups.next();

                // The group passed as ignore is left out; clientGroupDeleted passes the group
                // being deleted. Group 0 is skipped because its clients are already placed.
                if ((grp != ignore) && (grp.getGroupID() != 0)) {
                    ArrayList same = (ArrayList) ordered.get(grp.getName());

                    if (same == null) {
                        same = new ArrayList();
                        ordered.put(grp.getName(), same);
                    }

                    same.add(grp);
                }
            }

            Iterator orderedNames = ordered.keySet().iterator();

            while (orderedNames.hasNext()) {
                String name = (String) orderedNames.next();
                Iterator same = ((ArrayList) ordered.get(name)).iterator();

                while (same.hasNext()) {
                    grp = (ClientGroup) same.next();
                    map.add(grp);
                    remapGroup(grp.getGroupID(), chair);
                }
            }
        }

        fireTableDataChanged();
        // Applied after fireTableDataChanged so the indexes refer to the rebuilt rows.
        applySelectionSet(selection);
    }

    /**
     * Remaps a specified ClientGroup for the table
     */
    private void remapGroup(short id, Chair chair) {
        Iterator sorted = null;

        if (sorted == null) {
            sorted = clients.visibleIterator();
        }

        //iterate through the sortable columns and apply them to the iterator in the order
        // of their sort level.
        TreeMap sortableColumns = new TreeMap(new NumberComparator(false, true));

        ArrayList filterableColumns = new ArrayList();

        for (int col = 0;
             col < columns.size();
             col++) {
            ParticipantInfoColumn column = (ParticipantInfoColumn) columns.get(col);

            if (column instanceof ParticipantKeepOnTopColumn) {
                filterableColumns.add(column);
            }

            if (column instanceof SortableInfoColumn) {
                SortableInfoColumn sortable = (SortableInfoColumn) column;

                // Only enabled columns with a positive sort order take part. Two columns with the
                // same order share one key, so the later column replaces the earlier.
                if (sortable.isEnabled() && (sortable.getSortOrder() > 0)) {
                    sortableColumns.put(new Integer(sortable.getSortOrder()), sortable);
                }
            }
        }

        Iterator sortableIterator = sortableColumns.values().iterator();

        // Each sortable column wraps the iterator from the previous one, in the key order of
        // sortableColumns.
        while (sortableIterator.hasNext()) {
            SortableInfoColumn sortable = (SortableInfoColumn) sortableIterator.next();
            sorted = sortable.getSortedIterator(clients, sorted);
        }

        sortableColumns = null;

        // list of active filters
        ArrayList listOfAllActiveFilters = new ArrayList();

        // Filter priority: "keep me on top" first, then chairs, then the column filters in column
        // order. A row is placed by the first filter that returns status 1 or 2.
        if (keepMeOnTopFilter.isFilterActive()) {
            listOfAllActiveFilters.add(keepMeOnTopFilter);
        }

        if (keepChairOnTopFilter.isFilterActive()) {
            listOfAllActiveFilters.add(keepChairOnTopFilter);
        }

        Iterator filterIterator = filterableColumns.iterator();

        while (filterIterator.hasNext()) {
            ParticipantKeepOnTopColumn filterColumn = (ParticipantKeepOnTopColumn) filterIterator.next();

            ParticipantInfoKeepOnTopFilter[] filters = filterColumn.getFilters();

            if (filters != null) {
                for (int count = 0;
                     count < filters.length;
                     count++) {
                    if (filterColumn.isFilterActive(filters[count])) {
                        listOfAllActiveFilters.add(filters[count]);
                    }
                }
            }
        }

        //update the chair filter with the current list of chairs
        keepChairOnTopFilter.setChairs(chair);

        // implement the keep on top filter
        ArrayList returnMap = new ArrayList();

        // the row at which entries kept on top by each filter (status 1) can be placed
        int sizeOfFilterList = listOfAllActiveFilters.size();
        // Layout built below: each active filter's top block in priority order, then unfiltered
        // rows, then each filter's last block. topPosition[k] and lastPosition[k] are the indexes
        // just past block k, so rows within a block keep the incoming sorted order.
        int[] topPosition = new int[sizeOfFilterList];

        // the row at which unfiltered entries can begin to be placed
        int middlePosition = 0;

        // the row at which entries placed last by each filter (status 2) can be placed
        int[] lastPosition = new int[sizeOfFilterList];

        if (sorted != null) {
            Iterator sortedEntries = sorted;
            ClientInfo ci;

            while (sortedEntries.hasNext()) {
                ci = (ClientInfo) sortedEntries.next();

                boolean inserted = false;

                // go through the list of filter orders
                for (int count = 0;
                     count < listOfAllActiveFilters.size();
                     count++) {
                    if (listOfAllActiveFilters.get(count) != null) {
                        // query the filter to get the order and upate if needed
                        int sortOrder =
                                ((ParticipantInfoKeepOnTopFilter) listOfAllActiveFilters.get(count)).getStatus(ci);

                        if (1 == sortOrder) {
                            // Example with two filters: X matches filter 1 with status 1 and goes
                            // in at index 0, giving top=[0,1], middle=1, last=[1,1]. Y then
                            // matches filter 0 and goes in at 0, giving [Y,X], top=[1,2],
                            // middle=2, last=[2,2]. Blocks before this filter's block do not move.
                            returnMap.add(topPosition[count], ci);
                            inserted = true;

                            // all of the lower order filters now need to be moved down 1
                            for (int top = count;
                                 top < sizeOfFilterList;
                                 top++) {
                                topPosition[top] += 1;
                            }

                            middlePosition++;

                            for (int allCount = 0;
                                 allCount < sizeOfFilterList;
                                 allCount++) {
                                // Every last block sits after the middle, so a top insertion
                                // shifts all of them, including those of earlier filters.
                                lastPosition[allCount] += 1;
                            }

                            break;
                        } else if (2 == sortOrder) {
                            // Only this filter's last block and those after it move; the top
                            // blocks and the middle lie before it.
                            returnMap.add(lastPosition[count], ci);
                            inserted = true;

                            // all of the lower order filters now need to be moved down 1
                            for (int last = count;
                                 last < sizeOfFilterList;
                                 last++) {
                                lastPosition[last] += 1;
                            }

                            break;
                        }
                    }
                } // for loop of all filter orders

                if (!inserted) {
                    // Unfiltered rows go at the end of the middle, which pushes every last block
                    // down by one.
                    returnMap.add(middlePosition, ci);
                    middlePosition++;

                    for (int allCount = 0;
                         allCount < sizeOfFilterList;
                         allCount++) {
                        lastPosition[allCount] += 1;
                    }
                }
            }
        }

        sorted = returnMap.iterator();

        Iterator resultEntries = returnMap.iterator();

        while (resultEntries.hasNext()) {
            ClientInfo ci = (ClientInfo) resultEntries.next();

            // The whole visible list is sorted and filtered for every group, then cut down to this
            // group, so each group's rows keep the same relative order.
            if (ci.getGroupID() == id) {
                map.add(ci);
            }
        }
    }

    /**
     * Method to turn Keep me on top concept on and off.
     *
     * @param keepMeOnTop true means that client is kept on top of list
     * @param sortNow     boolean signifying if the newly set sort is to be sorted
     */
    public void setKeepMeOnTop(boolean keepMeOnTop, boolean sortNow) {
        // Setting the current state again is a no-op. With sortNow false, the order changes only
        // at the next remap.
        if ((keepMeOnTopFilter == null)
                || (keepMeOnTopFilter.isFilterActive() == keepMeOnTop)) {
            return;
        }

        keepMeOnTopFilter.setFilterActive(keepMeOnTop);

        if (sortNow) {
            remapClientList(null);
        }
    }

    /**
     * Method to turn Keep chairs on top concept on and off.
     *
     * @param keepChairsOnTop true means that chairs are kept on top of list
     * @param sortNow         boolean signifying if the newly set sort is to be sorted
     */
    public void setKeepChairsOnTop(boolean keepChairsOnTop, boolean sortNow) {
        // Setting the current state again is a no-op. With sortNow false, the order changes only
        // at the next remap.
        if ((keepChairOnTopFilter == null)
                || (keepChairOnTopFilter.isFilterActive() == keepChairsOnTop)) {
            return;
        }

        keepChairOnTopFilter.setFilterActive(keepChairsOnTop);

        if (sortNow) {
            remapClientList(null);
        }    
    }

    public ClientList getClientList() {
        return clients;
    }

    /**
     * Appends the specified column to the table
     */
    public int addColumn(ParticipantInfoColumn col, int where) {
        if (columns.contains(col)) {
            Debug.error(this, "addColumn", "Add of duplicate column");

            return -1;
        }

        // where is clamped to 0..size. The returned value is the index actually used; -1 means a
        // duplicate column.
        if (where < 0) {
            where = 0;
        }

        if (where > columns.size()) {
            where = columns.size();
        }

        columns.add(where, col);

        if (clients != null) {
            col.addListeners(clients, this);

            if ((col instanceof SortableInfoColumn)
                    && (((SortableInfoColumn) col).getSortOrder() > 0)) {
                ((SortableInfoColumn) col).addSortPropertyChangeListener(clients, sortListener);
            }
        }

        fireTableStructureChanged();

        return where;
    }

    /**
     * Each column knows its sortable order. Call this method to have the sortable columns
     * update their listeners.
     */
    public void updateSortColumns() {

        synchronized (columns) {
            for (int col = 0;
                 col < columns.size();
                 col++) {
                ParticipantInfoColumn column = (ParticipantInfoColumn) columns.get(col);

                // Removing before adding leaves each sortable column with at most one listener,
                // and only while its sort order is positive.
                if (column instanceof SortableInfoColumn) {
                    ((SortableInfoColumn) column).removeSortPropertyChangeListener(clients, sortListener);

                    if (((SortableInfoColumn) column).getSortOrder() > 0) {
                        ((SortableInfoColumn) column).addSortPropertyChangeListener(clients, sortListener);
                    }
                }
            }
        }

        // Needs a client list and a selection model already set.
        remapClientList(null);
    }

    /**
     * Removes the column at the specified index from the table
     */
    public boolean removeColumn(int where) {
        // A bad index throws from ArrayList.get, unlike getColumn, which returns null.
        ParticipantInfoColumn col = (ParticipantInfoColumn) columns.get(where);

        return removeColumn(col);
    }

    /**
     * Removes the specified column from the table
     */
    public boolean removeColumn(ParticipantInfoColumn col) {
        if (!columns.contains(col)) {
            return false;
        }

        if (clients != null) {
            col.removeListeners(clients, this);

            // The column is given sort order -1 before its sort listener is removed.
            if (col instanceof SortableInfoColumn) {
                ((SortableInfoColumn) col).setSortOrder(-1);
                ((SortableInfoColumn) col).removeSortPropertyChangeListener(clients, sortListener);
            }
        }

        columns.remove(col);
        fireTableStructureChanged();

        return true;
    }

    /**
     * Retrieves the number of rows in the table
     *
     * @return the number of rows in the table
     */
    public int getRowCount() {
        return map.size();
    }

    /**
     * Retrieves the number of columns in the model
     *
     * @return the number of columns in this model
     */
    public int getColumnCount() {
        return columns.size();
    }

    /**
     * Retrieves the column at the specified position in the model
     *
     * @param col the column to be retrieved from the model
     *
     * @return the column definition at the specified column
     */
    public ParticipantInfoColumn getColumn(int col) {
        if (col < 0) {
            return null;
        } else if (col >= columns.size()) {
            return null;
        }

        return (ParticipantInfoColumn) columns.get(col);
    }

    /**
     * Retrieves the name to be used for the specified column
     */
    public String getColumnName(int col) {
        ParticipantInfoColumn column = getColumn(col);

        if (column == null) {
            return null;
        }

        return column.getDescription();
    }

    /**
     * Retrieves the java data type to be used for the specified column
     */
    public Class getColumnClass(int col) {
        ParticipantInfoColumn column = getColumn(col);

        if (column == null) {
            // Out-of-range columns report String; the Class is looked up once and cached.
            return (stringClass == null) ? (stringClass = classForName("java.lang.String"))
                    : stringClass;
        }

        return column.getValueClass();
    }

    /**
     * Retrieves the value to be used for the specified cell
     */
    public Object getValueAt(int row, int col) {
        // A group row gives ci null and cg the group. A client row gives both the client and its
        // group.
        ParticipantInfoColumn column = getColumn(col);
        ClientInfo ci = getClient(row);
        ClientGroup cg = getGroup(row);

        if (column == null) {
            return null;
        }

        if ((ci == null) && (cg == null)) {
            return null;
        }

        return column.getValue(ci, cg);
    }

    /**
     * Handles additional clients
     */
    public void onAddClient(ClientEvent e) {
        if (GroupwareDebug.EVENTS.show()) {
            Debug.message(this, "onAddClient", e.toString());
        }

        class AddClientUI implements Runnable {
            short address;

            public AddClientUI(short addr) {
                address = addr;
            }

            public void run() {
                // The client is looked up when this runs, so one that has gone by then is skipped.
                ClientInfo ci = clients.get(address);

                if (ci == null) {
                    return;
                }

                //if this entry already existed, skip
                if (map.contains(ci)) {
                    return;
                }

                HashSet selection = getSelectionSet();

                sModel.clearSelection();

                int idx = add(ci);

                if (idx >= 0) {
                    fireTableRowsInserted(idx, idx);
                    fireTableDataChanged();
                    applySelectionSet(selection);
                }

                // The final order always comes from the full remap. The insert above only affects
                // the events fired before it.
                remapClientList(null);
            }
        }

        Debug.swingInvokeLater(new AddClientUI(e.getAddress()));
    }

    /**
     * Handles client removal
     */
    public void onRemoveClient(ClientEvent e) {
        // The ClientInfo is looked up now and carried into the Runnable, because the deferred step
        // finds the row by this object.
        ClientInfo ci = clients.get(e.getAddress());

        if (GroupwareDebug.EVENTS.show()) {
            Debug.message(this, "onRemoveClient", e.toString());
        }

        if (ci == null) {
            return;
        }

        class RemoveClientUI implements Runnable {
            ClientInfo ci = null;

            public RemoveClientUI(ClientInfo client) {
                ci = client;
            }

            public void run() {
                // Only the client's row is removed; group rows are left as they are.
                int idx = map.indexOf(ci);

                if (idx >= 0) {
                    HashSet selection = getSelectionSet();

                    sModel.clearSelection();

                    map.remove(idx);
                    fireTableRowsDeleted(idx, idx);
                    fireTableDataChanged();
                    applySelectionSet(selection);
                }
            }
        }

        Debug.swingInvokeLater(new RemoveClientUI(ci));
    }

    /**
     * Handles client property changes
     */
    public void propertyChange(PropertyChangeEvent e) {
        if (GroupwareDebug.EVENTS.show()) {
            Debug.message(this, "propertyChange", e.toString());
        }

        class PropertyChangeUI implements Runnable {
            TableModel m;
            PropertyChangeEvent e;

            public PropertyChangeUI(TableModel model, PropertyChangeEvent event) {
                m = model;
                e = event;
            }

            public void run() {
                // The address owning the property source decides which row repaints.
                short addr = clients.getPropertyOwner(e.getSource());
                ClientInfo client = clients.get(addr);
                String pName = e.getPropertyName();
                int row = -1;
                boolean global = false;

                //===== remap on chair elections
                if (pName.equals("chair")) {
                    // A chair change can move rows into or out of the chair block, so the whole
                    // list is rebuilt.
                    remapClientList(null);

                    return;
                }
                
                //===== remap if a sortable keep on top property changed
                for (int columnNum = 0;
                     columnNum < columns.size();
                     columnNum++) {
                    ParticipantInfoColumn column = (ParticipantInfoColumn) columns.get(columnNum);

                    if (column instanceof ParticipantKeepOnTopColumn) {
                        ParticipantKeepOnTopColumn keepOnTopColumn = (ParticipantKeepOnTopColumn) column;

                        if (keepOnTopColumn.needsResort(pName, addr)) {
                            remapClientList(null);

                            return;
                        }
                    }
                }
                
                //===== find associated row indexes and verify row existence
                if (client != null) {
                    row = findRow(client);

                    if (row < 0) {
                        return;
                    }
                } else if (addr != -32767) {
                    return;
                } else {
                    global = true; //signifies that a repaint of all rows is necessary
                }
                
                //===== for each column, if the changed property is observed, notify the table model
                for (int col = 0;
                     col < columns.size();
                     col++) {
                    ParticipantInfoColumn column = (ParticipantInfoColumn) columns.get(col);

                    if (column.needsRepaint(e.getPropertyName())) {
                        if (global) {
                            // Repaints rows 0 through the last row, in this column only.
                            fireTableChanged(new TableModelEvent(m,
                                    0,
                                    map.size() - 1,
                                    col));
                        } else {
                            fireTableCellUpdated(row, col);
                        }
                    }
                }
            }
        }

        Debug.swingInvokeLater(new PropertyChangeUI(this, e));
    }

    public void clientGroupCreated(ClientGroupEvent e) {
        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                remapClientList(null);
            }
        });
    }

    public void clientGroupDeleted(ClientGroupEvent e) {
        // The group is captured now and skipped during the remap.
        final ClientGroup ignore = e.getGroup();

        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                remapClientList(ignore);
            }
        });
    }

    public void clientGroupRenamed(ClientGroupEvent e) {
        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                remapClientList(null);
            }
        });
    }

    public void clientGroupChanged(ClientGroupEvent e) {
        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                remapClientList(null);
            }
        });
    }

    /**
     * Locates the specified client in the table
     *
     * @return the row index or -1 if not found
     */
    private int findRow(Object client) {
        return map.indexOf(client);
    }

    /**
     * Retrieves the client at the specified row index
     */
    public ClientInfo getClient(int i) {
        // On a group row the cast fails, and a bad index throws; both return null.
        try {
            return (ClientInfo) map.get(i);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Retrieves the group at the specified row index
     */
    public ClientGroup getGroup(int i) {
        try {
            Object row = map.get(i);

            if (row instanceof ClientGroup) {
                return (ClientGroup) row;
            } else if (!(row instanceof ClientInfo)) {
                return null;
            }

            ClientInfo ci = (ClientInfo) row;

            // A client row resolves to the group holding that client.
            return clients.getClientGroup(ci.getGroupID());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Retrieves either the ClientInfo or ClientGroup object for the specified row
     */
    public Object getClientOrGroup(int i) {
        try {
            return map.get(i);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Inserts the specified ClientInfo object in the map according to sort order
     *
     * @return the insertion position within the map or -1 if not added
     */
    private int add(ClientInfo insert) {
        final String name = insert.getDisplayName();
        int start = 0;
        Chair chair = ChairProtocol.getChair(clients);

        // Invisible clients are not inserted, and callers fire no events for them.
        if (!insert.isVisible()) {
            return -1;
        }
        int i;

        // Finds start, the index just after the leading run of rows whose address is in the chair.
        // Rows with no client use -32767 as their address.
        for (i = 0;
             i < map.size();
             i++) {
            ClientInfo ci = getClient(i);
            short addr = -32767;

            if (ci != null) {
                addr = ci.getAddress();
            }

            if (!chair.contains(addr)) {
                break;
            } else {
                start = i + 1;
            }
        }

        String lowerCaseName = name.toLowerCase();

        for (i = start;
             i < map.size();
             i++) {
            ClientInfo ci = getClient(i);

            // A row with no client, such as a group header, stops the scan, and the new client
            // goes in front of it.
            if (ci == null) {
                map.add(i, insert);

                return i;
            }

            String lowerCaseParticipant = ci.getDisplayName().toLowerCase();

            // Names are compared case-insensitively first, with ties broken case-sensitively. For
            // "Bob" and "bob", "Bob" comes first.
            if ((lowerCaseName.compareTo(lowerCaseParticipant) < 0)
                    || ((0 == lowerCaseName.compareTo(lowerCaseParticipant))
                    && (name.compareTo(ci.getDisplayName()) < 0))) {
                map.add(i, insert);

                return i;
            }
        }
        
        map.add(i, insert);

        return i;
    }

    /**
     * Sorts the participant list
     */
    public void sort() {
        remapClientList(null);
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // The checked exception is turned into an Error, so callers need no handler.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class stringClass;

    /**
     * Re-sorts the participant list when a sort order property changes.
     */
    private class SortOrderPropertyChangeListener implements PropertyChangeListener {
        /**
         * Any sort-order property change rebuilds the whole list, deferred through
         * Debug.swingInvokeLater; the event content is not used.
         */
        public void propertyChange(final PropertyChangeEvent e) {
            class PropertyChangeSort implements Runnable {
                SortOrderPropertyChangeListener l;
                PropertyChangeEvent e = null;

                public PropertyChangeSort(SortOrderPropertyChangeListener parent,
                        PropertyChangeEvent event) {
                    l = parent;
                    e = event;
                }

                public void run() {
                    remapClientList(null);
                }
            }

            Debug.swingInvokeLater(new PropertyChangeSort(this, e));
        }
    }
}
