package com.dormelio.gui.imageLoading;

import com.dormelio.gui.ModalDialog;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * This class contains entries that contain both an image from PaletteEntry
 * objects and other text associated with those images.
 */
public class PropertyTableModel extends AbstractTableModel {

    /** Index for the key column. */
    static final int KEY_COLUMN = 0;

    /** Index for the text column. */
    static final int TEXT_COLUMN = 1;

    /** Number of columns in each row. */
    static final int NUMBER_OF_COLUMNS = 2;

    /**
     * Supplies the localized column names, dialog texts and error messages used below.
     */
    private I18n i18n = new I18n(this);

    /** The property table. */
    private ArrayList propertyList = new ArrayList();

    /** Title text. */
    private String title = "title";

    /**
     * Running total of image byte lengths for the entries held. addEntry adds to it and
     * deleteEntry subtracts from it. addEntry keeps it at or below 1048576 bytes only when a host
     * component is given.
     */
    private long memoryUsed = 0;


    /**
     * Retrieve the title of the properties.
     *
     * @return String property table title
     */
    public String getTitle() {
        return title;
    }


    /**
     * Set the title of the property table.
     *
     * @param title title text to use
     */
    public void setTitle(String title) {
        this.title = title;
    }


    // start AbstractTableModel methods

    /**
     * Get the number of rows.
     *
     * @return rows
     */
    public int getRowCount() {
        return propertyList.size();
    }


    /**
     * Get the number of columns.
     *
     * @return columns
     */
    public int getColumnCount() {
        return NUMBER_OF_COLUMNS;
    }


    /**
     * Get a value.
     *
     * @param row row index
     * @param column column index
     * @return the value of the key or text at the given row and column
     */
    public Object getValueAt(int row, int column) {
        Object retVal = null;

        // entries are indexed by file name
        if (row >= 0 && row < getRowCount()) {
            PropertyTableEntry entry = (PropertyTableEntry)propertyList.get(row);

            // Any column other than KEY_COLUMN or TEXT_COLUMN yields null, as does a row out of
            // range.
            switch (column) {
            case KEY_COLUMN:
                // show "/" characters of keys as spaces in the key column
                retVal = entry.getKey().replace('/', ' ');
                break;

            case TEXT_COLUMN:
                retVal = entry.getText();
                break;
            }
        }

        return retVal;
    }


    /**
     * The table displays a header row with the given column names.
     *
     * @param column column index
     * @return the title of the table's column
     */
    public String getColumnName(int column) {
        switch (column) {
        case KEY_COLUMN:
            return i18n.getString(StringsProperties.PROPERTYTABLEMODEL_FILE);

        case TEXT_COLUMN:
            return i18n.getString(StringsProperties.PROPERTYTABLEMODEL_TEXT);
        }

        return i18n.getString(StringsProperties.PROPERTYTABLEMODEL_UNKNOWN);
    }


    /**
     * All columns are Strings.
     *
     * @param columnIndex column index
     * @return Class type of the column
     */
    public Class getColumnClass(int columnIndex) {
        return String.class;
    }


    /**
     * The key column isn't editable, but everything else can be.
     *
     * @param rowIndex row index
     * @param columnIndex column index
     * @return boolean true if the given row and column are editable
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return (columnIndex == TEXT_COLUMN);
    }


    /**
     * Changes the appropriate field of the entry.
     *
     * @param aValue object containing a value
     * @param rowIndex row index
     * @param columnIndex column index
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (columnIndex == TEXT_COLUMN &&
                rowIndex >= 0 && rowIndex < getRowCount()) {

            PropertyTableEntry entry =
                    (PropertyTableEntry)propertyList.get(rowIndex);

            // Non-String values are ignored, so the entry keeps its previous text.
            if (aValue instanceof String) {
                String value = (String)aValue;
                entry.setText(value);
            }
        }
    }

    // end AbstractTableModel methods


    /**
     * Create properties so that this data can be stored in a
     * PaletteEntry.
     *
     * @return Properties created from this model
     */
    public Properties createProperties() {

        StringBuffer order = new StringBuffer();
        Properties properties = new Properties();

        properties.put("paletteTitle", getTitle());

        for (Iterator iter = propertyList.iterator(); iter.hasNext(); ) {
            PropertyTableEntry entry = (PropertyTableEntry)iter.next();

            properties.put(entry.getKey(), entry.getText());

            // paletteOrder lists suffixed file names in row order, separated by commas, such as
            // "a.png,b.png". An empty table gives an empty string.
            order.append(entry.getData().getSuffixedFileName());

            if (iter.hasNext()) {
                order.append(",");
            }
        }

        properties.put("paletteOrder", order.toString());

        return properties;
    }


    /**
     * Lookup an entry by file name.
     *
     * @param key text key of the desired entry
     * @return boolean true if the key already exists in the property table
     */
    public boolean contains(String key) {
        return getEntry(key) != null;
    }


    /**
     * Get an entry by index.
     *
     * @param row row index to get
     * @return PropertyTableEntry at the given row
     */
    public PropertyTableEntry getEntry(int row) {
        if (row >= 0 && row < propertyList.size()) {
            return (PropertyTableEntry)propertyList.get(row);
        }

        return null;
    }


    /**
     * Retrieve a table entry for the given file name.
     *
     * @param key file name of the entry to return
     * @return the PropertyTableEntry associated with the text
     */
    public PropertyTableEntry getEntry(String key) {
        for (int i = 0; i < propertyList.size(); i++) {
            PropertyTableEntry entry = (PropertyTableEntry)propertyList.get(i);
            // Compares against the stored key, which keeps '/', not the space form shown in the
            // key column.
            if (entry.getKey().equals(key)) {
                return entry;
            }
        }

        return null;
    }


    /**
     * Add an entry to the end of the property table.
     *
     * @param data object containing image data
     * @param hostComponent parent component for confirmation dialogs
     * @throws Exception if the user canceled
     * @return boolean true if the entry was added successfully
     * @see #contains
     */
    public boolean addEntry(ImageData data, Component hostComponent) throws Exception {
        // Appends at the end, so the row index equals the current row count.
        return addEntry(data, propertyList.size(), hostComponent);
    }


    /**
     * Add an entry to the the property table at a specific row.
     *
     * @param data object containing the image data to add
     * @param index index where the data should be added
     * @param hostComponent parent component for confirmation dialogs
     * @throws Exception if the user canceled
     * @return boolean true if the entry was added successfully
     * @see #contains
     */
    public boolean addEntry(ImageData data, int index, Component hostComponent) throws Exception {

        if (data.getImageBytes() != null) {
            // The 1048576-byte limit covers the running total plus this image. For example, 900000
            // used plus 200000 new gives 1100000, which triggers the prompt. With a null
            // hostComponent there is no check, and the image is always counted. Choosing OK skips
            // the image and returns false. Choosing Cancel throws.
            if ((memoryUsed + data.getImageBytes().length) > 1048576L && hostComponent != null) {
                if (ModalDialog.showConfirmDialog(hostComponent,
                        i18n.getString(StringsProperties.PALETTEENTRY_ADDIMAGEEXCEEDS, data.getPathname(), new Long(data.getImageBytes().length), new Long(1048576L)),
                        i18n.getString(StringsProperties.PALETTEENTRY_ADDIMAGEEXCEEDSTITLE),
                        JOptionPane.OK_CANCEL_OPTION) == JOptionPane.CANCEL_OPTION) {

                    throw new Exception("addEntry canceled by user");
                }

                return false;
            }

            // The bytes are counted before the duplicate check, so the duplicate path below must
            // subtract them again to keep the total accurate.
            memoryUsed += data.getImageBytes().length;
        }

        if (contains(data.getSuffixedFileName())) {
            if (data.getImageBytes() != null) {
                memoryUsed -= data.getImageBytes().length;
            }
            // A duplicate name is an error rather than a false return. The list and the total stay
            // unchanged.
            throw new RuntimeException(i18n.getString(StringsProperties.PROPERTYTABLEMODEL_DUPLICATE, data.getName()));
        }

        // add the entry into the container
        propertyList.add(index, new PropertyTableEntry(data));

        // A whole-table event is fired because the insertion index may fall anywhere in the list.
        fireTableChanged(new TableModelEvent(this));

        return true;
    }


    /**
     * Delete a property table entry specified by the given file name.
     *
     * @param key text filename of the entry to remove
     * @return the ImageData that was removed
     */
    public ImageData deleteEntry(String key) {
        for (Iterator iter = propertyList.iterator(); iter.hasNext(); ) {
            PropertyTableEntry entry = (PropertyTableEntry)iter.next();
            // Releases the entry's bytes from the total before removal, so later adds see the
            // freed space.
            if (entry.getKey().equals(key)) {
                if (entry.getData().getImageBytes() != null) {
                    memoryUsed -= entry.getData().getImageBytes().length;
                }
                iter.remove();

                fireTableChanged(new TableModelEvent(this));

                return entry.getData();
            }
        }

        // An unknown key throws instead of returning null.
        throw new RuntimeException(i18n.getString(StringsProperties.PROPERTYTABLEMODEL_NOENTRY, key));
    }

    public long getMemoryUsed() {
        return memoryUsed;
    }

    public void loadPaletteEntry(PaletteEntry palette, Component hostComponent) {
        setTitle(palette.getPackageTitle());
        Iterator iter = palette.imageDataIterator();
        boolean running = true;
        // Images refused with false are skipped and loading continues. Any Exception stops
        // loading, and that includes the RuntimeException for a duplicate name as well as a user
        // cancel. Entries added before the stop remain.
        while (running && iter.hasNext()) {
            ImageData imageData = (ImageData)iter.next();
            try {
                if (!addEntry(imageData, hostComponent))
                    imageData = null;
            }
            catch (Exception e) {
                running = false;
            }
        }

        // Fired once after the loop, even when nothing was added.
        fireTableChanged(new TableModelEvent(this));
    }


    /**
     * Iterates over all the PropertyTableEntry objects in this container.
     *
     * @return Iterator over the table model entry objects
     */
    public Iterator iterator() {
        return propertyList.iterator();
    }

} // class PropertyTableModel
