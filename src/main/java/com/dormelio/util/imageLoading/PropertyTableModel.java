package com.dormelio.util.imageLoading;

import com.dormelio.util.I18n;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * Two-column table of palette images: a file key and editable tooltip text. It keeps a running
 * total of image bytes held, so additions beyond 1048576 bytes can be refused.
 */
public class PropertyTableModel extends AbstractTableModel {

  //
  // static variables
  //

  static final int KEY_COLUMN = 0;
  static final int TEXT_COLUMN = 1;
  static final int NUMBER_OF_COLUMNS = 2;

  //
  // instance variables
  //

  private I18n i18n = new I18n(this);
  private ArrayList propertyList;
  private String title;
  private long memoryUsed;

  /**
   * Default constructance.
   */

  public PropertyTableModel() {
    propertyList = new ArrayList();
    title = "title";
    memoryUsed = 0L;
  }

  /**
   * Returns the title.
   *
   * @return the title.
   */

  public String getTitle() {
    return title;
  }

  /**
   * Sets the title.
   *
   * @param title the title.
   */

  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * @see javax.swing.table.TableModel#getRowCount()
   */

  public int getRowCount() {
    return propertyList.size();
  }

  /**
   * @see javax.swing.table.TableModel#getColumnCount()
   */

  public int getColumnCount() {
    return NUMBER_OF_COLUMNS;
  }

  /**
   * @see javax.swing.table.TableModel#getValueAt(int, int)
   */

  public Object getValueAt(int rowIndex, int columnIndex) {
    if (rowIndex < 0 || rowIndex >= getRowCount()) {
      return null;
    }
    PropertyTableEntry entry = (PropertyTableEntry)propertyList.get(rowIndex);
    switch (columnIndex) {
      case KEY_COLUMN:
        // Slashes in keys are shown as spaces. createProperties stores the key itself.
        return entry.getKey().replace('/', ' ');
      case TEXT_COLUMN:
        return entry.getText();
        default:
      return null;
    }
  }

  /**
   * @see javax.swing.table.TableModel#getColumnName(int)
   */

  public String getColumnName(int column) {
    switch (column) {
      case KEY_COLUMN:
        return i18n.getString("PropertyTableModel.file");
      case TEXT_COLUMN:
        return i18n.getString("PropertyTableModel.text");
        default:
      return i18n.getString("PropertyTableModel.unknown");
    }
  }

  static Class stringClass;

  /**
   * @see javax.swing.table.TableModel#getColumnClass(int)
   */

  public Class getColumnClass(int column) {
    // Every column holds strings. The class is looked up on first use and cached.
    return stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
  }

  /**
   * @see javax.swing.table.TableModel#isCellEditable(int, int)
   */

  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return columnIndex == TEXT_COLUMN;
  }

  /**
   * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
   */

  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    // Only the text column is writable. Other columns, out-of-range rows and non-String values are
    // silently ignored.
    if (columnIndex != TEXT_COLUMN || rowIndex < 0 || rowIndex >= getRowCount()) {
      return;
    }

    PropertyTableEntry entry = (PropertyTableEntry)propertyList.get(rowIndex);
    String value;
    if (aValue instanceof String) {
      value = (String)aValue;
      entry.setText(value);
    }
  }

  /**
   * builds a Properties object from the data in the model
   *
   * @return Properties
   */

  public Properties createProperties() {
    // paletteOrder lists suffixed file names in row order, separated by commas with no trailing
    // comma. For example, rows "a" and "b" give "a,b", and an empty model gives "".
    StringBuffer order = new StringBuffer();
    Properties properties = new Properties();
    properties.put("paletteTitle", getTitle());

    Iterator iter = propertyList.iterator();
    while (iter.hasNext()) {
      PropertyTableEntry entry = (PropertyTableEntry)iter.next();
      // Properties is a Hashtable, so a null title or null tooltip text makes put throw
      // NullPointerException.
      properties.put(entry.getKey(), entry.getText());
      order.append(entry.getData().getSuffixedFileName());
      if (iter.hasNext()) {
        order.append(",");
      }
    }
    properties.put("paletteOrder", order.toString());
    return properties;
  }

  /**
   * determines if a file is already in the model
   *
   * @param path String
   * @return boolean
   */

  public boolean contains(String path) {
    return getEntry(path) != null;
  }

  /**
   * get entry at specified row
   *
   * @param row int
   * @return PropertyTableEntry
   */

  public PropertyTableEntry getEntry(int row) {
    if (row < 0 || row >= propertyList.size()) {
      return null;
    } else {
      return ((PropertyTableEntry)propertyList.get(row));
    }
  }

  /**
   * get entry with specified name
   *
   * @param name String
   * @return PropertyTableEntry
   */

  public PropertyTableEntry getEntry(String name) {
    // Linear search on the exact key. The first match wins, and null means no match.
    for (int i = 0; i < propertyList.size(); i++) {
      PropertyTableEntry entry = (PropertyTableEntry)propertyList.get(i);
      if (entry.getKey().equals(name)) {
        return entry;
      }
    }
    return null;
  }

  /**
   * adds an ImageData object to the model
   *
   * @param entry ImageData
   * @throws Exception
   */

  public boolean addEntry(ImageData entry, Component hostComponent) throws Exception {
    // Appends after the last row.
    return addEntry(entry, propertyList.size(), hostComponent);
  }

  /**
   * adds an ImageData object to the model
   *
   * @param entry ImageData
   * @throws Exception
   */

  public boolean addEntry(ImageData entry, int insertPos, Component hostComponent) throws Exception {
    if (entry.getImageBytes() != null) {
      // 1048576 bytes is the cap on the total image data. With no host component there is no
      // prompt and the cap is not applied.
      if (memoryUsed + entry.getImageBytes().length > 1048576L && hostComponent != null) {
        // cancelling aborts the whole operation; otherwise only this image is skipped
        if (JOptionPane.showConfirmDialog(hostComponent, i18n.getString(
                "PaletteEntry.addImageExceeds", entry.getPathname(),
                Long.valueOf(entry.getImageBytes().length), Long.valueOf(1048576L)),
                                              i18n.getString("PaletteEntry.addImageExceedsTitle"),
                                              JOptionPane.OK_CANCEL_OPTION) == JOptionPane.CANCEL_OPTION) {
          throw new Exception("addEntry canceled by user");
        }
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
        }
        // Declining skips only this image, and its bytes are not counted.
        return false;
      }
    }
    // A name already present throws. Otherwise the row is inserted at insertPos, which must be
    // between 0 and the row count inclusive.
    if (contains(entry.getSuffixedFileName())) {
      throw new RuntimeException(i18n.getString("PropertyTableModel.duplicate", entry.getName()));
    } else {
      propertyList.add(insertPos, new PropertyTableEntry(entry));
      if (entry.getImageBytes() != null) {
        memoryUsed += entry.getImageBytes().length;
      }
      fireTableChanged(new TableModelEvent(this));
      return true;
    }
  }

  /**
   * delete the entry with the specified path from the table
   *
   * @param path String
   * @return ImageData
   */

  public ImageData deleteEntry(String path) {
    // Removes the first row whose key equals path, releases its bytes from memoryUsed and returns
    // its data. If no row matches, a RuntimeException is thrown.
    Iterator iter = propertyList.iterator();
    while (iter.hasNext()) {
      PropertyTableEntry entry = (PropertyTableEntry)iter.next();
      if (entry.getKey().equals(path)) {
        if (entry.getData().getImageBytes() != null) {
          memoryUsed -= entry.getData().getImageBytes().length;
        }
        iter.remove();
        fireTableChanged(new TableModelEvent(this));
        return entry.getData();
      }
    }
    throw new RuntimeException(i18n.getString("PropertyTableModel.noEntry", path));
  }

  /**
   * just returns the number of bytes of memory used by the image data in the model
   *
   * @return long
   */

  public long getMemoryUsed() {
    return memoryUsed;
  }

  /**
   * load the image data associated with a PaletteEntry into the model
   *
   * @param palette PaletteEntry
   */

  public void loadPaletteEntry(PaletteEntry palette, Component hostComponent) {
    // Adds the palette's images in order. Images the user declines are left out. The first
    // exception, such as a cancel or a duplicate, stops the loop, but rows already added stay.
    setTitle(palette.getPackageTitle());
    boolean ok = true;
    Iterator iter = palette.imageDataIterator();
    while (ok && iter.hasNext()) {
      ImageData imageData = (ImageData)iter.next();
      try {
        if (!addEntry(imageData, hostComponent)) {
          imageData = null;
        }
      } catch (Exception e) {
        ok = false;
      }
    }
    fireTableChanged(new TableModelEvent(this));
  }

  public Iterator iterator() {
    return propertyList.iterator();
  }

  /**
   * Converts a missing class into the unchecked NoClassDefFoundError.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
