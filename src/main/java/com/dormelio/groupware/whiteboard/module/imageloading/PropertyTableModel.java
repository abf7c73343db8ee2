package com.dormelio.groupware.whiteboard.module.imageloading;

import com.dormelio.groupware.whiteboard.attributes.WBImage;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

class PropertyTableModel extends AbstractTableModel
{
    final static int KEY_COLUMN = 0;

    final static int TEXT_COLUMN = 1;

    final static int NUMBER_OF_COLUMNS = TEXT_COLUMN + 1;

    private I18n i18n = I18n.create(this);

    private ArrayList propertyList = new ArrayList();
    private String title = "title";
    private WBImage.PaletteType paletteType = WBImage.PaletteType.CLIPART;
    private long memoryUsed = 0;

    public PropertyTableModel()
    {
    }

    /** Get the title of the palette. */
    public String getTitle()
    {
        return title;
    }

    /** Set the title of the palette. */
    public void setTitle(String title)
    {
        this.title = title;
    }

    /** Get the palette type of the palette. */
    public WBImage.PaletteType getPaletteType()
    {
        return paletteType;
    }

    /** Set the palette type of the palette. */
    public void setPaletteType(WBImage.PaletteType paletteType)
    {
        this.paletteType = paletteType;
    }

    /** Number of rows in TABLE model */
    public int getRowCount()
    {
        return propertyList.size();
    }

    /** Number of columns in TABLE model. */
    public int getColumnCount()
    {
        return NUMBER_OF_COLUMNS;
    }

    /** Value in TABLE model at specified row and column. */
    public Object getValueAt(int row, int column)
    {
        if (row >= 0 && row < getRowCount())
        {
            PropertyTableEntry entry = (PropertyTableEntry) propertyList.get(row);
            switch (column)
            {
                case KEY_COLUMN:
                    // The '/' to ' ' change is for display only; the stored key keeps its slashes.
                    return entry.getKey().replace('/', ' ');
                case TEXT_COLUMN:
                    return entry.getText();
                default:
                    break;
            }
        }
        return null;
    }

    /** Name of TABLE column at specified row. */
    public String getColumnName(int column)
    {
        switch (column)
        {
            case KEY_COLUMN:
                return i18n.getString(StringsProperties.PROPERTYTABLEMODEL_FILE);
            case TEXT_COLUMN:
                return i18n.getString(StringsProperties.PROPERTYTABLEMODEL_TEXT);
            default:
                return i18n.getString(StringsProperties.PROPERTYTABLEMODEL_UNKNOWN);
        }
    }

    /** Class of values in TABLE column specified. */
    public Class getColumnClass(int column)
    {
        return String.class;
    }

    /** Are TABLE cell editable? Only the text field is. */
    public boolean isCellEditable(int row, int column)
    {
        return column == TEXT_COLUMN;
    }

    /** Set value at specified row and column to specified value. */
    public void setValueAt(Object aValue, int row, int column)
    {
        // Edits outside the text column, out-of-range rows and non-String values are ignored
        // without notice.
        if (column != TEXT_COLUMN || row < 0 || row >= getRowCount())
        {
            return;
        }
        PropertyTableEntry entry = (PropertyTableEntry) propertyList.get(row);
        // Only string values are set
        if (aValue instanceof String)
        {
            String value = (String) aValue;
            entry.setText(value);
        }
    }

    /** Set or create properties based on current table model. */
    public Properties createProperties()
    {
        // The fixed keys paletteTitle, paletteType and paletteOrder are written, plus one key per
        // entry. paletteOrder lists the suffixed file names in row order, for example
        // "a.png,b.png".
        StringBuffer order = new StringBuffer();
        Properties properties = new Properties();

        properties.put("paletteTitle", getTitle());
        properties.put("paletteType", getPaletteType().toString());

        for (Iterator iter = propertyList.iterator(); iter.hasNext();)
        {
            PropertyTableEntry entry = (PropertyTableEntry) iter.next();
            // Properties rejects null values, so every entry's text must be non-null here.
            properties.put(entry.getKey(), entry.getText());
            order.append(entry.getData().getSuffixedFileName());
            if (iter.hasNext())
            {
                order.append(",");
            }
        }
        properties.put("paletteOrder", order.toString());

        return properties;
    }

    /** Return true if TABLE contains requested key. */
    public boolean contains(String key)
    {
        return getEntry(key) != null;
    }

    /** Returns PropertyTableEntry at specified row. */
    public PropertyTableEntry getEntry(int row)
    {
        return row >= 0 && row < propertyList.size()
                ? (PropertyTableEntry) propertyList.get(row) : null;
    }

    /** Return PropertyTableEntry for requested key. */
    public PropertyTableEntry getEntry(String key)
    {
        // Linear search: the first entry whose key matches is returned.
        for (int i = 0; i < propertyList.size(); i++)
        {
            PropertyTableEntry entry = (PropertyTableEntry) propertyList.get(i);
            if (entry.getKey().equals(key))
            {
                return entry;
            }
        }
        return null;
    }

    /**
     * Add PropertyTableEntry for requested key.
     * @return false if image wouldn't fit in palette
     */
    public boolean addEntry(ImageData data, Component hostComponent) throws Exception
    {
        return addEntry(data, propertyList.size(), hostComponent);
    }

    /**
     * Add PropertyTableEntry for requested key.
     * @return false if image wouldn't fit in palette
     */
    public boolean addEntry(ImageData data, int index,
            Component hostComponent) throws Exception
    {
        // Only entries that carry image bytes count toward the 1048576-byte palette budget.
        if (data.getImageBytes() != null)
        {
            // With no host component the limit is not enforced: the bytes are counted and the
            // image is added.
            if (memoryUsed + data.getImageBytes().length > 1048576L
                    && hostComponent != null)
            {
                // Cancel throws, which ends a bulk load. Any other answer returns false, so the
                // caller skips only this image.
                if (ModalDialog.showConfirmDialog(hostComponent,
                                                  i18n.getString(StringsProperties.PALETTEENTRY_ADDIMAGEEXCEEDS,
                                new Object[]{data.getPathname(),
                                             new Long(data.
                            getImageBytes().length),
                                             new Long(1048576L)}),
                                                  i18n.getString(StringsProperties.PALETTEENTRY_ADDIMAGEEXCEEDSTITLE),
                        JOptionPane.OK_CANCEL_OPTION) == JOptionPane.CANCEL_OPTION)
                {
                    throw new Exception("addEntry canceled by user");
                }
                else
                {
                    return false;
                }
            }
            else
            {
                memoryUsed += data.getImageBytes().length;
            }
        }

        // This exception also stops loadPaletteEntry, because that method catches every Exception.
        if (contains(data.getSuffixedFileName()))
        {
            if (data.getImageBytes() != null)
            {
                memoryUsed -= data.getImageBytes().length;
            }
            throw new RuntimeException(i18n.getString(StringsProperties.PROPERTYTABLEMODEL_DUPLICATE, new Object[]{data.getName()}));
        }
        // index must be between 0 and the current size, or ArrayList throws.
        propertyList.add(index, new PropertyTableEntry(data));
        fireTableChanged(new TableModelEvent(this));
        return true;
    }

    /** Delete the PropertyTableEntry with the requested key. */
    public ImageData deleteEntry(String key)
    {
        // Removing an entry takes its bytes back out of memoryUsed. A key that is not present
        // throws.
        for (Iterator iter = propertyList.iterator(); iter.hasNext();)
        {
            PropertyTableEntry entry = (PropertyTableEntry) iter.next();
            if (entry.getKey().equals(key))
            {
                if (entry.getData().getImageBytes() != null)
                {
                    memoryUsed -= entry.getData().getImageBytes().length;
                }
                iter.remove();
                fireTableChanged(new TableModelEvent(this));
                return entry.getData();
            }
        }
        throw new RuntimeException(i18n.getString(StringsProperties.PROPERTYTABLEMODEL_NOENTRY, new Object[]{key}));
    }

    /**
     * Return amount of memory used to store the images in the palette.
     */
    public long getMemoryUsed()
    {
        return memoryUsed;
    }

    /**
     * Load the content of the PaletteEntry into the properties table model.
     * Loading stops when the user cancels.
     * @param palette PaletteEntry to extract properties and images from
     */
    public void loadPaletteEntry(PaletteEntry palette, Component hostComponent)
    {
        setTitle(palette.getLocalizedPaletteTitle());
        setPaletteType(palette.getLocalizedType());
        Iterator iter = palette.imageDataIterator();
        // Images that do not fit are skipped and loading goes on. The first exception (a cancel or
        // a duplicate) ends the loop and keeps the entries added so far.
        for (boolean running = true; running && iter.hasNext();)
        {
            ImageData imageData = (ImageData) iter.next();
            try
            {
                if (!addEntry(imageData, hostComponent))
                {
                    imageData = null;
                }
            }
            catch (Exception e)
            {
                running = false;
            }
        }

        // Fired even when nothing was added, so the table always refreshes after a load.
        fireTableChanged(new TableModelEvent(this));

    }

    /** Iterator over the ordered list. */
    public Iterator iterator()
    {
        return propertyList.iterator();
    }

}
