package com.dormelio.util.imageLoading;

import com.dormelio.util.I18n;
import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.Iterator;

import java.awt.Component;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * Each row wraps one ImageData, and row order is list order, which becomes paletteOrder on save.
 * memoryUsed is the summed length of the stored images whose byte array is not null.
 */
public class PropertyTableModel extends AbstractTableModel {
    // Indexes of the table columns. //////////////////////////////////////////
    /** Index to indicate the Key column. */
    static final int KEY_COLUMN = 0;

    /** Index to indicate the Text column. */
    static final int TEXT_COLUMN = 1;

    /** The number of columns in this table model. */
    static final int NUMBER_OF_COLUMNS = 2;

    /** Reference to the Internationalization object for this model. */
    private I18n i18n = new I18n(this);

    /** The properties stored in this table model; each entry is one row. */
    private ArrayList propertyList = new ArrayList();

    /** The palette title of the stored palette. */
    private String title = "title";

    /**
     * This is the memory used to store the image bytes associated with the
     * properties.
     */
    private long memoryUsed = 0;


    /**
     * Creates a new table model for the properties.  This model has
     * two columns: one for the key and one for the text string associated
     * with that key.
     */
    public PropertyTableModel() {}


    /**
     * Returns the title of the palette that this table is managing.
     *
     * @return returns the title of this palette
     * @see #setTitle(String)
     */
    public String getTitle() {
        return(title);
    }

    /**
     * Sets the title of the palette that this table is managing.
     *
     * @param value the new title value
     * @see #getTitle
     */
    public void setTitle(String value) {
        title = value;
    }

    /**
     * Returns the number of rows that are in this table.
     *
     * @return the total number of rows in this table
     */
    public int getRowCount() {
        return(propertyList.size());
    }

    /**
     * Returns the number of colmns in this table model (this is a constant
     * after implementational reasons).
     *
     * @return the number of columns in this table
     */
    public int getColumnCount() {
        return(NUMBER_OF_COLUMNS);
    }

    /**
     * Returns the value at a given row and column.  If the row is not
     * valid then a NULL is returned.  If the row is valid then a String
     * object is returned.
     *
     * @param row the row to be queried
     * @param column the column to be queried
     * @return the value at the specified row and column
     */
    public Object getValueAt(
        int row,
        int column) {
        if ((row >= 0) && (row < getRowCount())) {
            // Get the entry at the specified row.
            PropertyTableEntry e = (PropertyTableEntry)propertyList.get(row);

            // Return the appropriate value.
            switch (column) {
                // The displayed key shows '/' as ' '. createProperties, getEntry(String) and
                // deleteEntry use the stored key, not the displayed one.
                case KEY_COLUMN:
                    // Clean up the key by converting '/' to ' ' for GUI.
                    return(e.getKey().replace('/', ' '));

                case TEXT_COLUMN:
                    return(e.getText());

                // Only columns 0 and 1 exist; any other index yields null.
                default:
                    return(null);
            }
        } else {
            // We were giving a bad row, return null.
            return(null);
        }
    }

    /**
     * Returns the name of the column that is at the specified index.
     *
     * @param column the column to be queried
     */
    public String getColumnName(int column) {
        switch (column) {
            case KEY_COLUMN:
                return(i18n.getString("PropertyTableModel.file"));

            case TEXT_COLUMN:
                return(i18n.getString("PropertyTableModel.text"));

            default:
                return(i18n.getString("PropertyTableModel.unknown"));
        }
    }

    /**
     * Returns the type of values that are contained in the column
     * The type of the column is the same as all the values in that
     * column.
     *
     * @param column the column to be queried
     * @return the type of values contained in the column
     */
    public Class getColumnClass(int column) {
        return(String.class);
    }

    /**
     * Returns true if the cell is editable.  This model only makes the
     * Text column editable.
     *
     * @param row the row to check
     * @param column the column to check
     * @return true if the row/column is editable
     */
    public boolean isCellEditable(
        int row,
        int column) {
        return(column == TEXT_COLUMN);
    }

    /**
     * Changes the value of the specified row and column.  If the column is
     * anything other than the Text column, or the row is invalid, then
     * nothing is done.
     *
     * @param aValue the object to assign to the specified cell
     * @param row the row of the cell to edit
     * @param column the column of the cell to edit
     */
    public void setValueAt(
        Object aValue,
        int row,
        int column) {
        // Only the Text column is written, matching isCellEditable; edits aimed at the Key column
        // are dropped without notice.
        if ((column != TEXT_COLUMN)) {
            return;
        }

        // Out-of-range rows and values that are not Strings, including null, leave the entry
        // unchanged.
        if ((row >= 0) && (row < getRowCount())) {
            // Get the specified entry.
            PropertyTableEntry e = (PropertyTableEntry)propertyList.get(row);

            // Only the Text is editable so update the cell.
            if (aValue instanceof String) {
                String value = (String)aValue;
                e.setText(value);
            }
        }
    }

    /**
     * Creates a Properties object (List) from this model.
     *
     * @return the generated Properties object
     */
    public Properties createProperties() {
        StringBuffer order = new StringBuffer();

        // Copy the newly entered properties into a Properties list object.
        Properties p = new Properties();
        // The title is stored under paletteTitle in the same Properties object as the one key per
        // row.
        p.put("paletteTitle", getTitle());

        // Loop through all of the rows.
        Iterator iter = propertyList.iterator();

        while (iter.hasNext()) {
            // Get the next entry.
            PropertyTableEntry e = (PropertyTableEntry)iter.next();

            p.put(e.getKey(), e.getText());
            // paletteOrder lists each entry's suffixed file name in row order, comma-separated
            // with no trailing comma. Rows a.gif and b.gif give "a.gif,b.gif"; an empty table
            // gives an empty string.
            order.append(e.getData().getSuffixedFileName());

            if (iter.hasNext()) {
                order.append(",");
            }
        }

        p.put("paletteOrder", order.toString());

        return(p);
    }

    /**
     * Returns true if the specified key is already in the table.
     *
     * @param key the key to be checked for existence
     * @return true if the key is already in the table
     */
    public boolean contains(String key) {
        return(getEntry(key) != null);
    }

    /**
     * Returns the object associated with a row.
     *
     * @param row the row to be queried
     * @return the PropertyTableEntry object from the row
     */
    public PropertyTableEntry getEntry(int row) {
        if (row >= 0 && row < propertyList.size()) {
            return((PropertyTableEntry)propertyList.get(row));
        } else {
            return(null);
        }
    }

    /**
     * Returns the PropertyTableEntry object associated with the given key
     * or returns null if there is no such object.
     *
     * @param key the key to search for
     * @return the PropertyTableEntry object
     */
    public PropertyTableEntry getEntry(String key) {
        for (int i = 0; i < propertyList.size(); i++) {
            PropertyTableEntry e = (PropertyTableEntry)propertyList.get(i);

            // Keys are matched exactly and the first match wins; a null key finds nothing.
            if (e.getKey().equals(key)) {
                return(e);
            }
        }

        return(null);
    }

    /**
     * Adds a single PropertyTableEntry to the end of the list.
     *
     * @param data the image data to be added to the palette
     * @throws Exception if the operator cancels adding the entry
     * @return true if the entry was added
     */
    public boolean addEntry(
        ImageData data,
        Component hostComponent) throws Exception {
        return(addEntry(data, propertyList.size(), hostComponent));
    }

    /**
     * Adds the specified PropertyTableModelEntry to the list.  If the key
     * is already in the list then a RuntimeException is thrown.
     *
     * @param data the image data to be added to the palette
     * @param index the index where the data should be inserted
     * @param hostComponent used for displaying a message to the operator
     *    if the image is overly large
     * @throws RuntimeException thrown if the key is already in the list
     * @throws Exception when the operator cancels adding the entry
     * @return true if the entry was added
     */
    public boolean addEntry(
        ImageData data,
        int index,
        Component hostComponent) throws Exception {
        // If there is too much memory used, then bring up a dialog to ask
        // the operator whether to continue, and throw an exception if they
        // cancel.

        // Add the image data size to the total memory used by this palette.
        if (data.getImageBytes() != null) {
            // The 1048576-byte (1 MiB) limit applies to the running total including this image,
            // and only when a hostComponent is given; with null there is no limit. For example,
            // 900000 bytes stored plus a 200000-byte image gives 1100000, which triggers the
            // prompt.
            if ((memoryUsed + data.getImageBytes().length) >
                1048576L &&
                hostComponent != null) {
                // Cancel aborts by throwing. Any other answer skips this image and returns false,
                // leaving the list and the byte total unchanged.
                if (JOptionPane.showConfirmDialog(hostComponent,
                    i18n.getString("PaletteEntry.addImageExceeds",
                        data.getPathname(),
                        new Long(data.getImageBytes().length),
                        new Long(1048576L)),
                    i18n.getString("PaletteEntry.addImageExceedsTitle"),
                    JOptionPane.OK_CANCEL_OPTION) ==
                    JOptionPane.CANCEL_OPTION) {
                    throw new Exception("addEntry canceled by user");
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        ;
                    }

                    return(false);
                }
            }

            // The bytes are counted before the duplicate check, so that branch must subtract them
            // again to keep memoryUsed equal to the bytes of stored entries.
            memoryUsed += data.getImageBytes().length;
        }

        // Check for duplicate keys.
        if (contains(data.getSuffixedFileName())) {
            // The entry is not stored, so its bytes are not counted.
            if (data.getImageBytes() != null) {
                memoryUsed -= data.getImageBytes().length;
            }

            // Duplicates are found by comparing data.getSuffixedFileName() exactly with each
            // entry's key through getEntry(String).
            throw new RuntimeException(
                i18n.getString(
                    "PropertyTableModel.duplicate",
                    data.getName()));
        }

        // Add the entry.
        propertyList.add(index, new PropertyTableEntry(data));

        // Fire a TableChanged event.
        fireTableChanged(new TableModelEvent(this));

        return(true);
    }

    /**
     * Deletes an entry based upon its key.  If the key does not exist then
     * a RuntimeException is thrown.
     *
     * @param key the key to be deleted from the data store
     * @throws RuntimeException thrown if the key is not in the list
     * @return the ImageData for the entry which was deleted
     */
    public ImageData deleteEntry(String key) {
        // Get the list iterator. We do this so we can do the delete.
        Iterator iter = propertyList.iterator();

        while (iter.hasNext()) {
            // Get the next entry.
            PropertyTableEntry e = (PropertyTableEntry)iter.next();

            // Only the first entry with an equal key is removed; a missing key throws instead of
            // returning null.
            if (e.getKey().equals(key)) {
                // Modify the amount of memory used.
                if (e.getData().getImageBytes() != null) {
                    memoryUsed -= e.getData().getImageBytes().length;
                }

                // Delete the entry.
                iter.remove();

                // Fire a TableChanged event.
                fireTableChanged(new TableModelEvent(this));

                return(e.getData());
            }
        }

        // If we didn't have the entry in the list then that is a problem.
        throw new RuntimeException(
            i18n.getString("PropertyTableModel.noEntry", key));
    }

    /**
     * Returns the current memory used by images in bytes.
     *
     * @return the memory used, in bytes, by the images associated with the
     *    properties
     */
    public long getMemoryUsed() {
        // Images whose byte array is null are never counted here.
        return(memoryUsed);
    }

    /**
     * Loads the specified PaletteEntry into the data model.  The title is
     * replaced and the palette's images are added to the model.
     *
     * @param palette The PaletteEntry to be loaded into the data model.
     * @param hostComponent used to display a message if the palette is too
     *    large
     */
    public void loadPaletteEntry(
        PaletteEntry palette,
        Component hostComponent) {
        // The title is replaced first. Existing rows are not cleared, so the palette's images are
        // inserted after the current entries.
        setTitle(palette.getPackageTitle());

        Iterator iter = palette.imageDataIterator();
        boolean OK = true;

        // Loading stops at the first exception, either an operator cancel or a duplicate name, and
        // entries added before it stay in the model. Images refused with false are skipped and
        // loading goes on.
        while (OK && iter.hasNext()) {
            ImageData e = (ImageData)iter.next();

            try {
                // Check to see if this worked or not.
                if (!addEntry(e, hostComponent)) {
                    e = null;
                }
            } catch (Exception ex) {
                // There was an exception adding this entry.
                OK = false;
            }
        }

        // Fire a table changed event.
        fireTableChanged(new TableModelEvent(this));
    }

    /**
     * Returns an iterator for navigating through the entries in this table
     * model.
     *
     * @return A starting iterator for this model.
     */
    public Iterator iterator() {
        // Removals made through this iterator do not update memoryUsed or fire a table event.
        return(propertyList.iterator());
    }
}
