package com.dormelio.gui.swing;

import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.ShortList;
import com.dormelio.util.StringUtils;
import com.dormelio.util.SwingRunnerSupport;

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

public class TableSorter extends TableModelChain
{
    /** The property name used to identify the sort column number. */
    public static final String SORT_COLUMN = "sortColumn";

    /**
     * The property name used to identify the sort order.  Value is the boolean
     * value <CODE>true</CODE> if the sort order is ascending, and
     * <CODE>false</CODE> if the sort order is descending.
     */
    public static final String SORT_ORDER = "sortOrder";

    /** The value used to indicate that the sort results in an unsorted column order. */
    public static final int NOT_SORTED = -1;

    /** True if the platform draws the sort indicator from header client properties. */
    private static final boolean HAS_MAC_CLIENT_PROPS = Platform.checkOSVersion(202, "10.5+");

    /**
     * This follows the chain of TableModelChain wrappers inward from the table's model and returns
     * the first TableSorter found. It returns null if the chain ends at a model that is not a
     * chain, or at a null model, before a sorter is found.
     */
    public static TableSorter getSorter(JTable table)
    {
        TableModel mod   = table.getModel();

        // The table's own model is checked first, since it is the most common place for the
        // sorter.
        if (mod instanceof TableSorter) {
            return (TableSorter) mod;
        }

        TableModel mod2;
        while (mod != null) {
            mod2 = null;

            if (mod instanceof TableModelChain) {
                mod2 = ((TableModelChain) mod).getTableModel();
            }

            if (mod2 == null) {
                break;
            } else {
                if (mod2 instanceof TableSorter) {
                    return (TableSorter) mod2;
                }
            }

            mod = mod2;
        }

        return null;
    }

    /** The I18n interface for this object. */
    private I18n i18n = I18n.create(TableSorter.this);

    /** The JTableHeader that will be manipulated. */
    private JTableHeader header = null;

    /** The object that responds to a mouse gesture on the header. */
    private GestureHandler gestureHandler = new GestureHandler();

    /** This object is used to schedule a delayed notification of data changes. */
    private DeferredNotify deferredNotifier = new DeferredNotify();

    /** The icon used to indicate an ascending sort order. */
    private Icon ascendingIcon = i18n.getIcon(StringsProperties.TABLESORTER_ASCENDINGICON);

    /** The icon used to indicate a descending sort order. */
    private Icon descendingIcon = i18n.getIcon(StringsProperties.TABLESORTER_DESCENDINGICON);

    /** This is the calculated size necessary to make the icons work. */
    private Dimension iconSize = null;

    /** The list of columns that aren't allowed to be used for sorting */
    private ArrayList disallowColumn = new ArrayList();

    /** The sort order: false means descending, true means ascending. */
    private boolean ascending = true;

    /** The current sort column, or NOT_SORTED to indicate no sort. */
    private int sortColumn = NOT_SORTED;

    /** The default sort column. */
    private int defaultSortColumn = NOT_SORTED;

    /** The default sort order: false means descending, true means ascending. */
    private boolean defaultSortAscending = true;

    /** The comparator to be used to sort the current column. */
    private Comparator sortComparator = null;

    /** Per-column sort comparators, taking precedence over the per-class defaults. */
    private Comparator[] columnComparator = null;

    /** The default sort comparators by column class, used if no column comparator is set. */
    private HashMap defaultComparator = new HashMap();

    /** If true, then the current sort is invalid and must be recalculated. */
    private boolean sortInvalid = false;

    /** This is the row number translations.  If null, the rows aren't sorted. */
    private Indirector[] indirection = null;

    /** This is the reverse row number translations. If null, the rows aren't sorted. */
    private int[] reverse = null;

    /** This object manages the property change listener list. */
    private PropertyChangeSupport propSupport = new PropertyChangeSupport(this);

    /**
     * Create the TableSorter object with no TableModel.  To set the table the
     * sorter will process, a TableModel must be set the {@link #setTableModel(TableModel)}.
     * Once the model has been set appropriately, {@link #setTableHeader(JTableHeader)}
     * must be called to establish which table header to manage.
     */
    public TableSorter()
    {
        super();
        // Registering a String default comparator here also affects values that are not
        // Comparable, because doCompare compares their toString text with it.
        setDefaultComparator(String.class, StringUtils.LOCAL_INSENSITIVE_COMPARATOR);
    }

    /**
     * Create the TableSorter object with the given model to sort.  Besides the
     * model, the {@link #setTableHeader(JTableHeader)} must be called to
     * establish the header object that should be managed.
     *
     * @param   tm  The TableModel to be sorted.
     */
    public TableSorter(TableModel tm)
    {
        super(tm);
        setDefaultComparator(String.class, StringUtils.LOCAL_INSENSITIVE_COMPARATOR);
    }

    /**
     * Return the header object previously set by a call to {@link
     * #setTableHeader(JTableHeader)}.
     *
     * @return  The managed JTableHeader.
     */
    public JTableHeader getTableHeader()
    {
        return header;
    }

    /**
     * Sets a new JTableHeader object to manage.  This TableSorter will attach
     * a mouse listener to the given table header so the user can click the
     * header to control the sort order.
     *
     * @param   hdr The new JTableHeader to manage.
     */
    public void setTableHeader(JTableHeader hdr)
    {
        // The listener is moved from the old header to the new one, so clicks on a previously
        // managed header no longer change the sort.
        if (header != null) {
            header.removeMouseListener(gestureHandler);
        }

        header = hdr;

        if (header != null) {
            header.addMouseListener(gestureHandler);
        }
    }

    /**
     * Return the dimensions of the icon used to label a header.
     *
     * @return  A Dimension object, with its width and height fields
     *          initialized to the size of the largest icon required.
     */
    public Dimension getHeaderIconSize()
    {
        // The size is computed once and cached. For example, icons of 8x10 and 10x8 give a size of
        // 10x10.
        if (iconSize == null) {
            int w1 = ascendingIcon.getIconWidth();
            int h1 = ascendingIcon.getIconHeight();
            int w2 = descendingIcon.getIconWidth();
            int h2 = descendingIcon.getIconHeight();

            iconSize = new Dimension(Math.max(w1, w2), Math.max(h1, h2));
        }

        return iconSize;
    }

    /**
     * Return an icon to be put in the header's renderer to indicate
     * whether this column is the sort column and if so, whether ascending
     * or descending.
     *
     * @param   colIdx  The column number.
     *
     * @return  The icon to display, or null.
     */
    public Icon getHeaderIcon(int colIdx)
    {
        // The platform draws its own sort indicator from the header client properties
        if (HAS_MAC_CLIENT_PROPS) {
            return null;
        }

        if (sortColumn < 0) {
            return null;
        }

        // colIdx is compared directly against the sort column index.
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
     * Return whether the given column is allowed to be used as a sort column. If
     * the column index is not in range, then false is returned.
     *
     * @param   colIdx  The column index to test.
     *
     * @return  True if the column can be used as a sort column; false otherwise.
     */
    public boolean isColumnAllowed(int colIdx)
    {
        // Column keys are stored as Short values. Larger indexes would wrap when cast, so they are
        // reported as not allowed.
        if (colIdx < 0 || colIdx > Short.MAX_VALUE) {
            return false;
        }

        Short key = ShortList.get((short) colIdx);

        // Membership is tested with equals, so the Short instances from ShortList match by value.
        return !disallowColumn.contains(key);
    }

    /**
     * Set whether the column is allowed to be sorted.  By default, all columns
     * are allowed.  If they aren't allowed, then clicking on the column header
     * does nothing.
     *
     * @param   colIdx      The column index to test.
     * @param   allowed     True if the column can be used as a sort column; false otherwise.
     *
     * @throws  IllegalArgumentException    If the column index is out-of-range.
     */
    public void setColumnAllowed(int colIdx, boolean allowed)
    {
        if (colIdx < 0 || colIdx > Math.min(Short.MAX_VALUE, getColumnCount())) {
            throw new IllegalArgumentException("Invalid column index: " + colIdx);
        }

        Short key = ShortList.get((short) colIdx);

        if (allowed) {
            disallowColumn.remove(key);
        } else if (!disallowColumn.contains(key)) {
            disallowColumn.add(key);
        }
    }

    /**
     * Determine if table model currently sorted. If it is, then we want to map a
     * row index back to the index of the model's data. Otherwise row index is
     * already correct.
     *
     * @return  True if sorting must map the local row to a table model row.
     *          False if the local row is an index to the table model.
     */
    public boolean isSorting()
    {
        // Only sortColumn decides this. The ascending flag is meaningful only when a sort column
        // is set.
        return sortColumn >= 0;
    }

    /**
     * Return the column number that the sorter uses to sort the row data.
     *
     * @return  The column number, or {@link #NOT_SORTED} if the entries are not
     *          sorted.
     */
    public int getSortColumn()
    {
        return sortColumn;
    }

    /**
     * Set the column number used to determine the order of the rows.  When the
     * sort column is changed, the sort is invalidated and PropertyChangeEvents
     * are fired.
     *
     * @param   colIdx  The new column number.  A value of {@link #NOT_SORTED}
     *                  reverts to the default sort column and order.
     */
    public void setSortColumn(int colIdx)
    {
        int prevCol = sortColumn;

        // An out-of-range index is treated like NOT_SORTED. That means it reverts to the default
        // column and order, which is not necessarily unsorted.
        if (colIdx != NOT_SORTED && (colIdx < 0 || colIdx >= getColumnCount())) {
            colIdx = NOT_SORTED;
        }

        if (colIdx == NOT_SORTED) {
            // Even when nothing changes, the platform client properties are refreshed.
            if (sortColumn == defaultSortColumn && ascending == defaultSortAscending) {
                updatePLAF();
                return;
            }

            sortColumn = defaultSortColumn;
            ascending = defaultSortAscending;
        } else {
            if (!isColumnAllowed(colIdx)) {
                return;
            }

            if (sortColumn == colIdx) {
                return;
            }

            // The order is left as it was. Callers that want ascending order after a column switch
            // must call setAscending themselves, as the header click handler does.
            sortColumn = colIdx;
        }

        updatePLAF();
        // The sort is only marked invalid here, and the comparator is cached from the new column.
        sortInvalid = true;
        sortComparator = getComparator(sortColumn);
        propSupport.firePropertyChange(SORT_COLUMN, prevCol, sortColumn);
    }

    /**
     * Return true if the sort order is ascending, false if descending.  Regardless
     * of the value returned, if the <CODE>isSorting</CODE> method returns false,
     * then the sort is actually not in use.
     *
     * @return  A boolean indicating the sort order.  A value of <CODE>true</CODE>
     *          indicates an ascending sort order.
     */
    public boolean isAscending()
    {
        return ascending;
    }

    /**
     * Set the new sort order.  A value of <CODE>true</CODE> means ascending
     * sort order; a value of <CODE>false</CODE> means descending sort order.
     *
     * @param   val The sort order: <CODE>true</CODE> means ascending, <CODE>false</CODE>
     *              means descending.
     */
    public void setAscending(boolean val)
    {
        if (ascending == val) {
            return;
        }

        boolean wasAscending = ascending;

        ascending = val;
        updatePLAF();
        // A change of order only invalidates the sort when a sort column is in use.
        sortInvalid |= (sortColumn >= 0);
        propSupport.firePropertyChange(SORT_ORDER, wasAscending, ascending);
    }

    /**
     * Update the current sort column and sort order in a client property
     * so the Mac PLAF draws the wedge/arrow appropriately
     */
    private void updatePLAF()
    {
        if (HAS_MAC_CLIENT_PROPS) {
            Object colProp = null;
            Object ascProp = null;

            if (sortColumn != TableSorter.NOT_SORTED) {
                colProp = new Integer(sortColumn);
                ascProp = ascending ? "ascending" : "decending";
            }

            // Setting a null value removes the client property, which clears the indicator when
            // nothing is sorted. On this platform the header must already have been set, because
            // it is dereferenced here.
            header.putClientProperty("JTableHeader.selectedColumn", colProp);
            header.putClientProperty("JTableHeader.sortDirection", ascProp);
        }
    }

    /**
     * Return the default column used to order the rows.
     *
     * @return  The column number.
     */
    public int getDefaultSortColumn()
    {
        return defaultSortColumn;
    }

    /**
     * Return the default sort order.  A value of <CODE>true</CODE> means
     * ascending sort order; a value of <CODE>false</CODE> means descending
     * sort order.
     *
     * @return  The default sort order: <CODE>true</CODE> means ascending,
     *          <CODE>false</CODE> means descending.
     */
    public boolean isDefaultSortAscending()
    {
        return defaultSortAscending;
    }

    /**
     * Sets the default sort column and order.  The default sort column and
     * order are used to determine the order for table entries when not otherwise
     * restricted by a specific column sort.
     *
     * @param   colIdx  The column used to determine order.
     * @param   ascend  Whether the default order should be in ascending order.
     *
     * @throws  IllegalArgumentException    If the column number is invalid.
     */
    public void setDefaultSort(int colIdx, boolean ascend)
    {
        // This is captured before the default changes, so a sorter that was following the old
        // default also follows the new one.
        boolean usingDefault = sortColumn == defaultSortColumn;

        if ((colIdx < 0 && colIdx != NOT_SORTED) || colIdx >= getColumnCount()) {
            throw new IllegalArgumentException("Invalid column index: " + colIdx);
        }

        if (defaultSortColumn != colIdx || defaultSortAscending != ascend) {
            defaultSortColumn = colIdx;
            defaultSortAscending = ascend;

            // If the new default column is disallowed, setSortColumn leaves the current column
            // unchanged, but the order is still updated.
            if (usingDefault) {
                setSortColumn(defaultSortColumn);
                setAscending(defaultSortAscending);
            }
        }
    }

    /**
     * Return the comparator currently associated with the column.  The comparator
     * is the object used to sort the rows of this model.
     *
     * @param   colIdx  The column number.
     *
     * @return  The column's comparator, or null if the column has not been set.
     */
    public Comparator getComparator(int colIdx)
    {
        // The column comparator is checked first, then the default for the column's class. A null
        // result makes the sort fall back to the values' natural ordering or to their text.
        if (colIdx == TableSorter.NOT_SORTED) {
            return null;
        }

        Comparator result = getColumnComparator(colIdx);

        if (result == null) {
            result = getDefaultComparator(getColumnClass(colIdx));
        }

        return result;
    }

    /**
     * Returns the column sort comparator.
     *
     * @param   colIdx  The column number.
     *
     * @return  The column's comparator, or null if the column has not been set.
     */
    public Comparator getColumnComparator(int colIdx)
    {
        if (columnComparator == null) {
            return null;
        }

        // The array can be shorter than the current column count. A missing entry means no column
        // comparator is set.
        if (colIdx >= 0 && colIdx < columnComparator.length) {
            return columnComparator[colIdx];
        } else {
            return null;
        }
    }

    /**
     * Set a custom row comparator for a column.
     *
     * @param   colIdx  The column number.
     * @param   cmp     The row comparator to be used to order the rows.
     */
    public void setColumnComparator(int colIdx, Comparator cmp)
    {
        if (colIdx < 0 || colIdx >= getColumnCount()) {
            if (colIdx < 0 || colIdx > getColumnCount()) {
                throw new IllegalArgumentException("Invalid column index: " + colIdx);
            }
        }

        // The array is sized to the current column count, and existing entries are copied when it
        // has to grow.
        if (columnComparator == null) {
            columnComparator = new Comparator[getColumnCount()];
        } else if (colIdx >= columnComparator.length) {
            Comparator[] old = columnComparator;

            columnComparator = new Comparator[getColumnCount()];

            for (int ix = 0; ix < old.length; ix++) {
                columnComparator[ix] = old[ix];
            }
        }

        columnComparator[colIdx] = cmp;
        // The sort is invalidated even when the column is not the sort column. The cached
        // sortComparator is refreshed only by setSortColumn.
        sortInvalid = true;
    }

    /**
     * Return the comparator of last resort for the given column class.
     *
     * @param   cls The column Class.
     *
     * @return  The class comparator representing the default sort order.
     */
    public Comparator getDefaultComparator(Class cls)
    {
        // A null class has no entry in the map.
        if (cls == null) {
            return null;
        }

        return (Comparator) defaultComparator.get(cls);
    }

    /**
     * Set the comparator of last resort for the given column class, used when
     * no column comparator has been set.
     *
     * @param   cls The column Class.
     * @param   cmp The class comparator to use when all else fails.
     */
    public void setDefaultComparator(Class cls, Comparator cmp)
    {
        defaultComparator.put(cls, cmp);
    }

    /**
     * Adds an unspecified property change listener.  When any of the properties
     * maintained by this class are modified, the listener will be notified.  The
     * property name and values are determined by the property change events
     * generated within the individual property setters.
     *
     * @param   l   The PropertyChangeListener to add.
     */
    public void addPropertyChangeListener(PropertyChangeListener l)
    {
        propSupport.addPropertyChangeListener(l);
    }

    /**
     * Adds a named property listener.  When the named property identified by
     * name is modified, the listener will be notified.  The property name and values
     * are determined by the property change events generated within the individual
     * property setters.
     *
     * @param   propName    The name of the property to listen to.
     * @param   l           The PropertyChangeListener to add.
     */
    public void addPropertyChangeListener(String propName, PropertyChangeListener l)
    {
        propSupport.addPropertyChangeListener(propName, l);
    }

    /**
     * Removes an unspecified property change listener.
     *
     * @param   l   The PropertyChangeListener to remove.
     */
    public void removePropertyChangeListener(PropertyChangeListener l)
    {
        propSupport.removePropertyChangeListener(l);
    }

    /**
     * Removes a named property listener.
     *
     * @param   propName    The name of the property to listen to.
     * @param   l           The PropertyChangeListener to remove.
     */
    public void removePropertyChangeListener(String propName, PropertyChangeListener l)
    {
        propSupport.removePropertyChangeListener(propName, l);
    }

    /**
     * Force the sorted order to calculate immediately.  If the current sort is
     * still valid when this routine is called, nothing happens and false
     * is returned.  If the sort is invalid, the order is re-calculated
     * and true is returned.
     *
     * This method might be useful to processes that do not respond to table
     * change events, but rather rely on the row order to determine an output.
     *
     * @return  A boolean indicating whether the sorted order was immediately
     *          re-calculated.  Returns true if the order was recalculated.
     */
    public boolean sortTable()
    {
        boolean result = false;

        // Nothing is recalculated or fired while the current order is still valid.
        if (sortInvalid) {
            sortTableData();
            result = true;
        }

        return result;
    }

    /**
     * Return the row number corresponding to the view's notion of the row
     * number. In other words, map a row index back to the index of the
     * underling table model's data order. If the table isn't currently sorted,
     * then it is already correct.
     *
     * Be careful how this is used: it re-sorts the data if the sort is
     * invalid.
     *
     * @param   rowIdx  The local row number.
     *
     * @return  The model row number. This is rowIdx if the sort is out-of-range.
     */
    public int getModelRow(int rowIdx)
    {
        if (sortInvalid) {
            sortTableData();
        }

        // The indirection is null when there is no sort column, and then local and model row
        // numbers are the same.
        if (indirection == null) {
            return rowIdx;
        }

        if (rowIdx < 0 || rowIdx >= indirection.length) {
            return rowIdx;
        }

        return indirection[rowIdx].index;
    }

    /**
     * Return the row number corresponding to the table model's notion of the row
     * number. In other words, map a row index back to the index of the (local)
     * table model data order. If the table isn't currently sorted, then it is already
     * correct.
     *
     * This re-sorts the data if the sort is invalid.
     *
     * @param   rowIdx  The underling model row number.
     *
     * @return  The local row number. This is rowIdx if the sort is out-of-range.
     */
    public int getLocalRow(int rowIdx)
    {
        if (sortInvalid) {
            sortTableData();
        }

        if (reverse == null) {
            return rowIdx;
        }

        if (rowIdx < 0 || rowIdx >= reverse.length) {
            return rowIdx;
        }

        return reverse[rowIdx];
    }

    /**
     * Called whenever the model has changed its data.
     * This method first resets the sort column and order if the table has been
     * re-structured. Then this method checks if the change is relevant to the
     * current sort order.  For the case when no sort column is set, the event
     * is passed on unchanged. If a single row changed outside the sort column
     * and the sort is still valid, only that row change is passed on.
     * Otherwise the sort is invalidated and a table data change is scheduled
     * to be delivered later.
     *
     * @param   ev      The TableModelEvent object describing the change.
     */
    public void tableChanged(TableModelEvent ev)
    {
        // A HEADER_ROW event means the table structure changed, so the column indexes may no
        // longer mean the same thing. The sort falls back to the default column and to ascending
        // order.
        if (ev.getFirstRow() == TableModelEvent.HEADER_ROW) {
            setSortColumn(NOT_SORTED);
            setAscending(true);
        }

        // With no sort column the local rows are the model rows, so the event can be passed on
        // unchanged.
        if (sortColumn < 0) {
            fireTableChanged(ev);
            return;
        }

        // If there's a change to only one row, then only advertise that row change.
        boolean singleRow = ev.getFirstRow() == ev.getLastRow();
        // A change to one row outside the sort column cannot move any row, so the order stays
        // valid and only that row's change is forwarded. A change covering ALL_COLUMNS counts as
        // touching the sort column.
        if (!includesSortCol(ev.getColumn()) && singleRow && !sortInvalid) {
            int r = getLocalRow(ev.getFirstRow());
            fireTableChanged(new TableModelEvent(TableSorter.this, r, r, ev.getColumn(), ev.getType()));

            return;
        }

        // The sort itself is lazy. It is recalculated on the next call to getModelRow, getLocalRow
        // or sortTable, not here.
        invalidateSort();

        // Schedule an event notify so that we don't block just for this
        deferredNotifier.schedule();
    }

    /**
     * Marks the current sort as invalid so that it is recalculated the next
     * time the row order is needed.
     */
    private void invalidateSort()
    {
        sortInvalid = true;
    }

    /**
     * This is the method that performs the sorting of the local model. If the
     * row count has changed, the row indirection array is initialised. After
     * that, the sort is performed and the reverse row map is built. Finally,
     * a table data changed event is delivered so all the views are updated.
     */
    private void sortTableData()
    {
        // The flag is cleared before any work so that listeners reacting to the event fired at the
        // end can call getModelRow or getLocalRow without starting another sort.
        sortInvalid = false;

        if (sortColumn < 0) {
            indirection = null;
            reverse = null;
        } else {
            // A new identity mapping is built only when the row count differs. With an unchanged
            // count the previous order is kept and re-sorted, and because Arrays.sort on objects
            // is stable, rows that compare equal keep their previous relative order.
            if ((indirection == null) || (indirection.length != getRowCount())) {
                indirection = new Indirector[getRowCount()];
                reverse = new int[indirection.length];

                for (int ix = 0; ix < indirection.length; ix++) {
                    indirection[ix] = new Indirector(ix);
                }
            }

            // Each entry's compareTo reads the wrapped model's values in the sort column, so the
            // model must not change while this sort runs.
            Arrays.sort(indirection);

            // The reverse map is the inverse of the indirection. For example, if the sorted
            // entries hold model rows 2, 0, 1, then reverse[2] = 0, reverse[0] = 1 and reverse[1]
            // = 2.
            for (int ix = 0; ix < indirection.length; ix++) {
                reverse[indirection[ix].index] = ix;
            }
        }

        fireTableDataChanged();
    }

    /**
     * This method recognises whether the sort column is part of the modified
     * column range.
     *
     * @param   col     The changed column, or ALL_COLUMNS.
     *
     * @return  True if the changed column is or includes the sort column.
     */
    private boolean includesSortCol(int col)
    {
        if (sortColumn < 0) {
            return false;
        }

        if (col == TableModelEvent.ALL_COLUMNS) {
            return true;
        }

        return col == sortColumn;
    }

    /**
     * This is a local class that manages the sorting of rows of a table model.
     * Each entry holds the model row number it represents.
     */
    private class Indirector implements Comparable
    {
        /** This is the row number in the model. */
        int index = -1;

        /**
         * Initialise the sort entry with the row number it represents.
         *
         * @param   idx     The row number.
         */
        Indirector(int idx)
        {
            index = idx;
        }

        /**
         * This method returns an integer less than, equal to, or greater than
         * zero if the object's element is less than, equal to, or greater than
         * the one passed in to be compared with.  The entry is compared and
         * then negated if the direction of the sort is descending.
         *
         * @param   obj  The object to be compared with. Note that it is assumed
         *               obj is an Indirector.
         *
         * @return  An integer that represents the ordering the two elements
         *          to sort.
         */
        public int compareTo(Object obj)
        {
            int result = doCompare(obj);

            // Negating the result in descending order also moves null values, which doCompare
            // places first, to the end.
            if (!ascending) {
                result = -result;
            }

            return result;
        }

        /**
         * This method returns an integer less than, equal to, or greater than
         * zero if the object's element is less than, equal to, or greater than
         * the one passed in to be compared with.  The comparison attempts to
         * make sense for the data in question.
         *
         * This method can be passed null values, these are sorted earlier.
         *
         * @param   obj  The object to be compared with. Note that it is assumed
         *               obj is an Indirector.
         *
         * @return  An integer that represents the ordering the two elements
         *          to sort.
         */
        private int doCompare(Object obj)
        {
            int index2 = ((Indirector) obj).index;

            // With no sort column, entries keep the model's own row order.
            if (sortColumn < 0) {
                if (index < index2) {
                    return -1;
                } else if (index > index2) {
                    return 1;
                } else {
                    return 0;
                }
            }

            Object val  = model.getValueAt(index, sortColumn);
            Object val2 = model.getValueAt(index2, sortColumn);

            // This test also covers the case where both values are null, so those rows compare as
            // equal.
            if (val == val2) {
                return 0;
            }

            if (val == null) {
                return -1;
            }

            if (val2 == null) {
                return 1;
            }

            // The comparator is looked up from the column once, when the sort column is set. It
            // takes precedence over the values' own natural ordering.
            if (sortComparator != null) {
                return sortComparator.compare(val, val2);
            }

            if (val instanceof Comparable) {
                return ((Comparable) val).compareTo(val2);
            }

            // Values that are neither handled by a comparator nor Comparable are compared by their
            // toString text. The String default comparator is used when one is registered, and a
            // case-insensitive comparison otherwise.
            Comparator cmp = getDefaultComparator(String.class);

            if (cmp != null) {
                return cmp.compare(val.toString(), val2.toString());
            } else {
                return val.toString().compareToIgnoreCase(val2.toString());
            }
        }
    }

    /**
     * When the user clicks on the table header, sort options are changed as follows:
     *
     * <OL>
     *    <LI>
     *    Clicking a column that is not the sort column selects it with
     *    ascending order.
     *    </LI>
     *    <LI>
     *    Clicking the sort column while ascending switches it to descending
     *    order.
     *    </LI>
     *    <LI>
     *    Clicking the sort column while descending removes that column sort,
     *    and the order reverts to the order setup with {@link #setDefaultSort}.
     *    </LI>
     * </OL>
     */
    private class GestureHandler extends MouseAdapter
    {
        /**
         * Handle any mouse-released events in the table header area.
         *
         * @param   me  The MouseEvent object describing the mouse gesture.
         */
        public void mouseReleased(MouseEvent me)
        {
            JTableHeader hdr    = null;
            int          colIdx = NOT_SORTED;

            // Any failure here leaves colIdx as NOT_SORTED, so the block that uses hdr is skipped.
            try {
                hdr = (JTableHeader) me.getComponent();
                colIdx = hdr.columnAtPoint(me.getPoint());
            } catch (Throwable t) {
                // The event source is expected to be a JTableHeader; ignore the click otherwise
                colIdx = NOT_SORTED;
                hdr = null;
                t.printStackTrace();
            }

            if ((colIdx >= 0) && isColumnAllowed(colIdx)) {
                if (colIdx == getSortColumn()) {
                    if (ascending) {
                        setAscending(false);
                    } else {
                        // Clicking a column that is already descending reverts to the default
                        // sort, rather than to an unsorted state.
                        setSortColumn(NOT_SORTED);
                    }
                } else {
                    setSortColumn(colIdx);
                    setAscending(true);
                }

                // The order is recalculated right away, so the view reflects the click without
                // waiting for a deferred notification.
                sortTableData();
                hdr.repaint();
            }
        }
    }

    /**
     * This is a convenience class that will delay the firing of table data changes.
     */
    private class DeferredNotify implements Runnable
    {
        /** If true then the schedule has been made and not cleared. */
        private volatile boolean pending = false;

        /**
         * Fires the delayed table data changed event.
         * This method clears the pending flag and fires the event.
         */
        public void run()
        {
            // The flag is cleared before firing, so a change that arrives while listeners handle
            // this event schedules a new notification instead of being dropped.
            pending = false;
            fireTableDataChanged();
        }

        /**
         * Call this method to schedule this Runnable on the Swing event thread.
         * If the pending flag has been set, then nothing happens. Otherwise,
         * the pending flag is set and the Runnable is scheduled.
         */
        public void schedule()
        {
            if (pending) {
                return;
            }

            pending = true;
            SwingRunnerSupport.invokeLater(this);
        }
    }
}
