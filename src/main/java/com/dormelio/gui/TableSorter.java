package com.dormelio.gui;

import com.dormelio.gui.swing.TableModelChain;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.StringUtils;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * The TableSorter class adapts a TableModel to sort the rows based on the
 * values in one of the columns, in either ascending or descending order.
 * TableSorter does the sorting lazily, when a row index has to be mapped,
 * and assumes that cells remain unchanged until it is notified of a change.
 *
 * @see com.dormelio.gui.swing.TableModelChain
 */
public class TableSorter extends TableModelChain {
    public static final String SORT_COLUMN = "sortColumn";
    public static final String SORT_ORDER = "sortOrder";

    public static final int NOT_SORTED = -1;

    private I18n i18n = I18n.create(this);

    private JTableHeader header = null;
    private GestureHandler gestureHandler = new GestureHandler(this);
    private DeferredNotify deferredNotifier = new DeferredNotify();

    private Icon ascendingIcon = i18n.getIcon("TableSorter.ascendingIcon");
    private Icon descendingIcon = i18n.getIcon("TableSorter.descendingIcon");
    private Dimension iconSize = null;

    private ArrayList disallowColumn = new ArrayList();
    private boolean ascending = true;
    private int sortColumn = NOT_SORTED;
    private int defaultSortColumn = NOT_SORTED;
    private boolean defaultSortAscending = true;

    private Comparator sortComparator = null;

    private Comparator[] columnComparator = null;
    private HashMap defaultComparator = new HashMap();
    private boolean sortInvalid = false;

    private Indirector[] indirection = null;
    private int[] reverse = null;

    private PropertyChangeSupport propSupport = new PropertyChangeSupport(this);

    /**
     * Deferred notifier for sorting changes.  The notifier is used to delay
     * a <code>fireTableDataChanged</code> call until AWT is quiescent.  This
     * decouples the TableSorter operations from the creation of table events.
     */
    private class DeferredNotify implements Runnable {
        /**
         * Cleared in run() before firing, so a schedule() made by a listener during that fire
         * queues a fresh notification instead of being dropped.
         */
        private volatile boolean pending = false;

        /** Perform the pending notification. */
        public void run() {
            pending = false;
            fireTableDataChanged();
        }

        /**
         * Schedule a notification to happen later.  Pending notifications that
         * haven't happened yet may be consolidated.
         */
        public void schedule() {
            // Several changes before the queued run coalesce into a single fireTableDataChanged.
            if (pending) {
                return;
            }

            pending = true;
            Debug.swingInvokeLater(this);
        }
    }

    /**
     * A Comparable class for doing an indirect sort.  Each instance of this
     * class represents a data row of the model that we are sorting, and the
     * indirection array gives the sorted ordering of these rows.
     */
    private class Indirector implements Comparable {
        /**
         * Model row this entry stands for; its position in the sorted indirection array is its
         * view row.
         */
        int index = -1;

        /**
         * Construct an instance.
         *
         * @param idx the row index of the represented data row
         */
        Indirector(int idx) {
            index = idx;
        }

        /**
         * Perform the comparison.
         *
         * @param obj an Indirector to compare
         */
        public int compareTo(Object obj) {
            int result = doCompare(obj);

            // Descending order is the ascending result negated, so comparators only ever define
            // ascending order.
            if (!ascending) {
                result = -result;
            }

            return result;
        }

        /**
         * Perform the comparison for Comparable objects in the sort column.
         *
         * @param obj the other Indirector to compare
         */
        private int doCompare(Object obj) {
            int otherIndex = ((Indirector)obj).index;

            // With no sort column, rows keep model order.
            if (sortColumn < 0) {
                if (index < otherIndex) {
                    return -1;
                } else if (index > otherIndex) {
                    return 1;
                } else {
                    return 0;
                }
            }

            // Get comparable values of the data to be compared
            Object val = model.getValueAt(index, sortColumn);
            Object otherVal = model.getValueAt(otherIndex, sortColumn);

            // Identical references, including two nulls, are equal; otherwise null sorts before
            // any value in ascending order.
            if (val == otherVal) {
                return 0;
            } else if (val == null) {
                return -1;
            } else if (otherVal == null) {
                return 1;
            }

            // Check for a specific comparator
            if (sortComparator != null) {
                return sortComparator.compare(val, otherVal);
            } else if (val instanceof Comparable) {
                return ((Comparable)val).compareTo(otherVal);
            }

            // Values that are neither covered by a comparator nor Comparable fall back to
            // comparing their toString text, using the String default comparator when one is
            // installed.
            Comparator cmp = getDefaultComparator(String.class);

            if (cmp != null) {
                return cmp.compare(val.toString(), otherVal.toString());
            } else {
                return val.toString().compareToIgnoreCase(otherVal.toString());
            }
        }
    }

    /**
     * A MouseListener for the header of a table.  This implements column
     * selection, toggling modes as needed.
     */
    private static class GestureHandler extends MouseAdapter {
        private final TableSorter sorter;

        /**
         * Construct an instance.
         *
         * @param sorter the TableSorter providing the model for the table
         *               whose header we are listening to
         */
        private GestureHandler(TableSorter sorter) {
            this.sorter = sorter;
        }

        /**
         * Handle a mouse click within the header.
         *
         * @param me the event
         */
        public void mouseReleased(MouseEvent me) {
            JTableHeader hdr = null;
            int colIdx = -1;

            try {
                hdr = (JTableHeader)me.getComponent();
                colIdx = hdr.columnAtPoint(me.getPoint());
            } catch (Throwable t) {
                colIdx = -1;
                hdr = null;
                t.printStackTrace();
            }

            // Clicks cycle a column through ascending, then descending, then back to the default
            // sort; a different column always starts ascending.
            if ((colIdx >= 0) && sorter.isColumnAllowed(colIdx)) {
                if (colIdx == sorter.getSortColumn()) {
                    if (sorter.ascending) {
                        sorter.setAscending(false);
                    } else {
                        sorter.setSortColumn(NOT_SORTED);
                    }
                } else {
                    // The column is changed before the order, so the order change invalidates the
                    // sort for the new column.
                    sorter.setSortColumn(colIdx);
                    sorter.setAscending(true);
                }

                // Sorts right away rather than lazily, so the header repaint and table refresh
                // show the new order.
                sorter.sortTableData();
                hdr.repaint();
            }
        }
    }

    /**
     * Return the TableSorter in the table model chain of a JTable.
     *
     * @param table the JTable to inspect
     * @return the nearest TableSorter found or null
     */
    public static TableSorter getSorter(JTable table) {
        TableModel mod = table.getModel();
        TableModel inner;

        if (mod instanceof TableSorter) {
            return (TableSorter)mod;
        }

        // Walks inward through TableModelChain links only; the first model that is not a chain
        // ends the search.
        for (; mod != null; mod = inner) {
            inner = null;

            if (mod instanceof TableModelChain) {
                inner = ((TableModelChain)mod).getTableModel();
            }

            if (inner == null) {
                break;
            } else if (inner instanceof TableSorter) {
                return (TableSorter)inner;
            }
        }

        return null;
    }

    /** Construct an instance. */
    public TableSorter() {
        // Installs the locale-insensitive String comparator that doCompare also uses for the
        // toString fallback; stringClass is loaded once and shared.
        setDefaultComparator(
            (stringClass == null)
                ? (stringClass = classForName("java.lang.String"))
                : stringClass, StringUtils.LOCAL_INSENSITIVE_COMPARATOR);
    }

    /**
     * Construct an instance.
     *
     * @param tm the model providing data to this table sorter
     */
    public TableSorter(TableModel tm) {
        super(tm);
        setDefaultComparator(
            (stringClass == null)
                ? (stringClass = classForName("java.lang.String"))
                : stringClass, StringUtils.LOCAL_INSENSITIVE_COMPARATOR);
    }

    /**
     * Get the header for a tracked table.
     *
     * @return the table header for which this sorter sorts
     */
    public JTableHeader getTableHeader() {
        return header;
    }

    /**
     * Set the header used to access a tracked table.
     *
     * @param hdr the table header for which this sorter sorts
     */
    public void setTableHeader(JTableHeader hdr) {
        // Moves the click listener from any previous header so only one header drives this sorter.
        if (header != null) {
            header.removeMouseListener(gestureHandler);
        }

        header = hdr;

        if (header != null) {
            header.addMouseListener(gestureHandler);
        }
    }

    /**
     * Return the size of header column icons.  This is provided for use with
     * an appropriately installed header renderer.
     *
     * @return size of the header column icons managed by this sorter
     */
    public Dimension getHeaderIconSize() {
        // Computed once; the larger of each dimension lets either icon fit the same space, so the
        // header doesn't resize on toggle. For example, 8x10 and 10x8 icons give 10x10.
        if (iconSize == null) {
            int ascWidth = ascendingIcon.getIconWidth();
            int ascHeight = ascendingIcon.getIconHeight();
            int descWidth = descendingIcon.getIconWidth();
            int descHeight = descendingIcon.getIconHeight();

            iconSize = new Dimension(Math.max(ascWidth, descWidth),
                    Math.max(ascHeight, descHeight));
        }

        return iconSize;
    }

    /**
     * Get the header column icon for a column.
     *
     * @param colIdx the column for which the icon is requested
     * @return the icon to show as part of the column header or null
     */
    public Icon getHeaderIcon(int colIdx) {
        if (sortColumn < 0) {
            return null;
        }

        if (colIdx != sortColumn) {
            return null;
        }

        if (ascending) {
            return ascendingIcon;
        } else {
            return descendingIcon;
        }
    }

    /**
     * See if a column can be used for sorting.
     *
     * @param colIdx the column index of interest
     * @return true if sorting by the column is allowed
     */
    public boolean isColumnAllowed(int colIdx) {
        // Disallowed columns are stored as Short keys, so indexes outside the Short range can
        // never be allowed.
        if ((colIdx < 0) || (colIdx > Short.MAX_VALUE)) {
            return false;
        }

        // Short.equals compares values, so a new instance matches the stored one.
        Short key = new Short((short)colIdx);

        return !disallowColumn.contains(key);
    }

    /**
     * Set the column allowed state.  The default is that all columns are
     * allowed.
     *
     * @param colIdx the column index
     * @param allowed true if the column may be used for sorting
     */
    public void setColumnAllowed(int colIdx, boolean allowed) {
        if ((colIdx < 0) || (colIdx > Math.min(Short.MAX_VALUE, getColumnCount()))) {
            throw new IllegalArgumentException("Invalid column index: " + colIdx);
        }

        Short key = new Short((short)colIdx);

        // Duplicates are never added, so a single remove fully re-allows the column.
        if (allowed) {
            disallowColumn.remove(key);
        } else if (!disallowColumn.contains(key)) {
            disallowColumn.add(key);
        }
    }

    /**
     * See if the table is currently being sorted.
     *
     * @return true if the table rows are being sorted
     */
    public boolean isSorting() {
        return sortColumn >= 0;
    }

    /**
     * Return the column currently being sorted.
     *
     * @return index of the current sort column, -1 if not sorted
     */
    public int getSortColumn() {
        return sortColumn;
    }

    /**
     * Set column by which to sort.
     *
     * @param colIdx index of the column by which to sort.  -1 for no sorting,
     *               or to use default sorting
     */
    public void setSortColumn(int colIdx) {
        int prevCol = sortColumn;

        // An out-of-range index is treated as NOT_SORTED, which restores the default column and
        // order rather than necessarily leaving the rows unsorted.
        if ((colIdx != NOT_SORTED) && ((colIdx < 0) || (colIdx >= getColumnCount()))) {
            colIdx = NOT_SORTED;
        }

        if (colIdx == NOT_SORTED) {
            // Already on the default sort, so there is nothing to invalidate or announce.
            if ((sortColumn == defaultSortColumn) && (ascending == defaultSortAscending)) {
                return;
            } else {
                sortColumn = defaultSortColumn;
                ascending = defaultSortAscending;
            }
        } else {
            if (!isColumnAllowed(colIdx)) {
                return;
            } else if (sortColumn == colIdx) {
                return;
            }

            sortColumn = colIdx;
        }

        // Only marks the sort stale; the actual sort happens on the next row mapping or sortTable
        // call.
        sortInvalid = true;
        sortComparator = getComparator(sortColumn);

        propSupport.firePropertyChange(SORT_COLUMN, prevCol, sortColumn);
    }

    /**
     * Return the sort order.
     *
     * @return true if ascending, false for descending
     */
    public boolean isAscending() {
        return ascending;
    }

    /**
     * Set the sort order.
     *
     * @param val true for ascending, false for descending
     */
    public void setAscending(boolean val) {
        if (ascending == val) {
            return;
        }

        boolean wasAscending = ascending;

        ascending = val;
        // Order only matters when a column is sorted; with no column the row mapping is the
        // identity.
        sortInvalid |= (sortColumn >= 0);

        propSupport.firePropertyChange(SORT_ORDER, wasAscending, ascending);
    }

    /**
     * Return the default sort column used when no specific column is active.
     *
     * @return the index of the column used when sort is inactive
     */
    public int getDefaultSortColumn() {
        return defaultSortColumn;
    }

    /**
     * Return the default sort mode.
     *
     * @return true for inactive sort ascending, false for descending
     */
    public boolean isDefaultSortAscending() {
        return defaultSortAscending;
    }

    /**
     * Set the default sort mode.  This mode is used when the table is in
     * no-sort mode (normal order).  If you wish the default to be in the
     * reverse of natural order, simply mark the sort as descending, even if
     * the underlying comparator would put those elements at the top if they
     * were sorted in ascending mode.
     *
     * @param colIdx the default sort column or -1 for no default
     * @param ascend default sort is ascending if true, descending if false
     */
    public void setDefaultSort(int colIdx, boolean ascend) {
        // Taken before the default changes, so a sorter showing the old default follows the new
        // one.
        boolean usingDefault = sortColumn == defaultSortColumn;

        if (((colIdx < 0) && (colIdx != NOT_SORTED)) || (colIdx >= getColumnCount())) {
            throw new IllegalArgumentException("Invalid column index: " + colIdx);
        } else if ((defaultSortColumn == colIdx) && (defaultSortAscending == ascend)) {
            return;
        }

        defaultSortColumn = colIdx;
        defaultSortAscending = ascend;

        if (usingDefault) {
            // With a default of -1, setSortColumn falls back to the new default, which leaves the
            // table unsorted.
            setSortColumn(defaultSortColumn);
            setAscending(defaultSortAscending);
        }
    }

    /**
     * Return a comparator for the given column.
     *
     * @param colIdx the column index
     * @return an appropriate comparator for the column or null
     */
    public Comparator getComparator(int colIdx) {
        if (colIdx == NOT_SORTED) {
            return null;
        }

        // A column-specific comparator wins over the class default. The class default is looked up
        // by exact class, so a superclass entry does not apply to subclasses.
        Comparator result = getColumnComparator(colIdx);

        if (result == null) {
            result = getDefaultComparator(getColumnClass(colIdx));
        }

        return result;
    }

    /**
     * Get the column-specific comparator for the given column.
     *
     * @param colIdx the column index
     * @return the comparator or null if there is no specific one for the column
     */
    public Comparator getColumnComparator(int colIdx) {
        if (columnComparator == null) {
            return null;
        }

        if ((colIdx >= 0) && (colIdx < columnComparator.length)) {
            return columnComparator[colIdx];
        }

        return null;
    }

    /**
     * Set the comparator for a given column.  This value takes precedence over
     * the default comparator installed for the column data type.
     *
     * @param colIdx the column being used for sorting
     * @param cmp the comparator to use
     */
    public void setColumnComparator(int colIdx, Comparator cmp) {
        if (((colIdx < 0) || (colIdx >= getColumnCount())) &&
                ((colIdx < 0) || (colIdx > getColumnCount()))) {
            throw new IllegalArgumentException("Invalid column index: " + colIdx);
        }

        if (columnComparator == null) {
            // Allocated lazily at the current column count, and regrown with the old entries
            // copied when columns have been added.
            columnComparator = new Comparator[getColumnCount()];
        } else if (colIdx >= columnComparator.length) {
            Comparator[] old = columnComparator;

            columnComparator = new Comparator[getColumnCount()];

            for (int ix = 0; ix < old.length; ++ix) {
                columnComparator[ix] = old[ix];
            }
        }

        columnComparator[colIdx] = cmp;
        sortInvalid = true;
    }

    /**
     * Get the default comparator for a given column class.
     *
     * @param cls the column class
     * @return the comparator used to compare values in that class
     */
    public Comparator getDefaultComparator(Class cls) {
        if (cls == null) {
            return null;
        }

        return (Comparator)defaultComparator.get(cls);
    }

    /**
     * Set the comparator for a class of objects.
     *
     * @param cls the class of objects used with this comparator
     * @param cmp the comparator to use
     */
    public void setDefaultComparator(Class cls, Comparator cmp) {
        defaultComparator.put(cls, cmp);
    }

    /**
     * Listen for property changes of type TableSorter.
     *
     * @param l the listener to add
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        propSupport.addPropertyChangeListener(l);
    }

    /**
     * Listen for a specific property change type of TableSorter.
     *
     * @param propName name of the property of interest
     * @param l the listener to add
     */
    public void addPropertyChangeListener(String propName, PropertyChangeListener l) {
        propSupport.addPropertyChangeListener(propName, l);
    }

    /**
     * Stop listening for property changes of type TableSorter.
     *
     * @param l the listener to remove
     */
    public void removePropertyChangeListener(PropertyChangeListener l) {
        propSupport.removePropertyChangeListener(l);
    }

    /**
     * Stop listening for a specific property change type of TableSorter.
     *
     * @param propName name of the property of interest
     * @param l the listener to remove
     */
    public void removePropertyChangeListener(String propName, PropertyChangeListener l) {
        propSupport.removePropertyChangeListener(propName, l);
    }

    /**
     * Sort the table now if the current sort is out of date.  You should call
     * this when you have just made a number of changes to the table data
     * manually and the model did not sort itself when an event came through.
     *
     * @return true if the table was sorted
     */
    public boolean sortTable() {
        if (sortInvalid) {
            sortTableData();
            return true;
        }

        return false;
    }

    /**
     * Convert a view row index to a model row index.
     *
     * @param rowIdx index of row in the sorted view
     * @return the corresponding row index in the model
     */
    public int getModelRow(int rowIdx) {
        // Mapping a row is the lazy point where a stale sort is redone.
        if (sortInvalid) {
            sortTableData();
        }

        // Without a sort the mapping is the identity, and indexes outside the sorted range pass
        // through unchanged.
        if (indirection == null) {
            return rowIdx;
        } else if ((rowIdx < 0) || (rowIdx >= indirection.length)) {
            return rowIdx;
        }

        return indirection[rowIdx].index;
    }

    /**
     * Convert a model row index to a view row index.
     *
     * @param rowIdx index of row in the model
     * @return the corresponding row index in the sorted view
     */
    public int getLocalRow(int rowIdx) {
        if (sortInvalid) {
            sortTableData();
        }

        // reverse is the inverse of indirection, kept in step by sortTableData.
        if (reverse == null) {
            return rowIdx;
        } else if ((rowIdx < 0) || (rowIdx >= reverse.length)) {
            return rowIdx;
        }

        return reverse[rowIdx];
    }

    /**
     * Handle a table change, forwarding it directly when it cannot affect the
     * sort order and otherwise deferring a notification of data changed.
     *
     * @param ev event describing the change to the model
     */
    public void tableChanged(TableModelEvent ev) {
        // A header-row event signals a structure change, so the sort returns to the default column
        // but is forced ascending.
        if (ev.getFirstRow() == TableModelEvent.HEADER_ROW) {
            setSortColumn(NOT_SORTED);
            setAscending(true);
        }

        // Unsorted view rows equal model rows, so the event can be forwarded as is.
        if (sortColumn < 0) {
            fireTableChanged(ev);

            return;
        }

        boolean singleRow = ev.getFirstRow() == ev.getLastRow();

        // A single-row change that leaves the sort column alone cannot move rows, so it is
        // forwarded with its row remapped. Checking sortInvalid first keeps getLocalRow from
        // sorting in the middle of event handling.
        if (!includesSortCol(ev.getColumn()) && singleRow && !sortInvalid) {
            int r = getLocalRow(ev.getFirstRow());

            fireTableChanged(
                new TableModelEvent(
                    this, r, r, ev.getColumn(), ev.getType()));
        } else {
            // Anything else may reorder rows, so the sort is redone lazily and listeners get one
            // deferred full data change.
            invalidateSort();
            deferredNotifier.schedule();
        }
    }

    /**
     * Defer any needed sorting until later.
     */
    private void invalidateSort() {
        sortInvalid = true;
    }

    /**
     * Sort the data based on the installed comparator and notify listeners
     * that the table data changed.
     */
    private void sortTableData() {
        // Cleared first so row lookups made by listeners during fireTableDataChanged do not start
        // another sort.
        sortInvalid = false;

        if (sortColumn < 0) {
            indirection = null;
            reverse = null;
        } else {
            // Entries are rebuilt only when the row count changes. Otherwise the previous order is
            // re-sorted, and because Arrays.sort on objects is stable, equal rows keep their
            // current view order.
            if ((indirection == null) ||
                    (indirection.length != getRowCount())) {
                indirection = new Indirector[getRowCount()];
                reverse = new int[indirection.length];

                for (int ix = 0; ix < indirection.length; ++ix) {
                    indirection[ix] = new Indirector(ix);
                }
            }

            Arrays.sort(indirection);

            // Builds the inverse mapping. For example, indirection holding model rows [2,0,1]
            // gives reverse [1,2,0].
            for (int ix = 0; ix < indirection.length; ++ix) {
                reverse[indirection[ix].index] = ix;
            }
        }

        fireTableDataChanged();
    }

    /**
     * See if an event will involve the sort column.
     *
     * @param col index of column in the change event
     * @return true if this impacts the current sort column
     */
    private boolean includesSortCol(int col) {
        if (sortColumn < 0) {
            return false;
        } else if (col == TableModelEvent.ALL_COLUMNS) {
            return true;
        }

        return col == sortColumn;
    }

    /**
     * Load a class by name, turning a missing class into an error.
     */
    static Class classForName(String name) {
        try {
            // A missing core class is unrecoverable, so the checked exception becomes an error.
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /** Cached Class instance to avoid extra calls to Class.forName(). */
    static Class stringClass;
}
