package com.dormelio.gui.imageLoading;

import com.dormelio.gui.ModalDialog;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * This class represents the BUI Palette files.
 */
public class PropertyTableModel extends AbstractTableModel
{
   /** Key column */
   static final int KEY_COLUMN = 0;

   /** String representation */
   static final int TEXT_COLUMN = 1;

   /** Number of columns in the data table */
   static final int NUMBER_OF_COLUMNS = 2;

   static Class stringClass;
   private I18n i18n = new I18n(this);
   private ArrayList propertyList = new ArrayList();
   private String title = "title";
   /**
    * Byte total of image data counted by addEntry and reduced by deleteEntry.
    */
   private long memoryUsed = 0L;

   /**
    * Get the table title.
    *
    * @return the table title
    */
   public String getTitle()
   {
      return title;
   }

   /**
    * Sets the table title.
    *
    * @param title the table title
    */
   public void setTitle(String title)
   {
      this.title = title;
   }

   /**
    * Return the number of rwos in the table.
    *
    * @return row count
    */
   public int getRowCount()
   {
      return propertyList.size();
   }

   /**
    * Return the number of columns in the table.
    *
    * @return column count
    */
   public int getColumnCount()
   {
      return NUMBER_OF_COLUMNS;
   }

   /**
    * Return the value at (row, column).
    *
    * @param row row
    * @param column column
    *
    * @return value
    */
   public Object getValueAt(int row, int column)
   {
      if(row>=0 && row<getRowCount()) {
         PropertyTableEntry entry = (PropertyTableEntry)propertyList.get(row);
         switch (column) {
            case KEY_COLUMN:
               // Slashes in keys are shown as spaces. createProperties and lookups by key use
               // the stored form, not the displayed one.
               return entry.getKey().replace('/', ' ');
            case TEXT_COLUMN:
               return entry.getText();
            default:
               return null;
         }
      }
      return null;
   }

   /**
    * Return the column label.
    *
    * @param column column
    *
    * @return column label.
    */
   public String getColumnName(int column)
   {
      switch (column) {
         case KEY_COLUMN:
            return i18n.getString("PropertyTableModel.file");
         case TEXT_COLUMN:
            return i18n.getString("PropertyTableModel.text");
         default:
            return i18n.getString("PropertyTableModel.unknown");
      }
   }

   /**
    * Return the class for the column.
    *
    * @param column column
    *
    * @return column class.
    */
   public Class getColumnClass(int column)
   {
      // Every column holds Strings. The Class is looked up once and cached.
      return (stringClass == null) ? stringClass = classForName("java.lang.String") : stringClass;
   }

   /**
    * Is the cell editable.
    *
    * @param row row
    * @param column column
    *
    * @return yes if the cell is editable.
    */
   public boolean isCellEditable(int row, int column)
   {
      return (column == TEXT_COLUMN);
   }

   /**
    * Sets the value at (row, column).
    *
    * @param aValue value to set
    * @param row row
    * @param column column
    */
   public void setValueAt(Object aValue, int row, int column)
   {
      if(column == TEXT_COLUMN && row>=0 && row<getRowCount()) {
         PropertyTableEntry entry = (PropertyTableEntry)propertyList.get(row);
         // Only Strings are accepted. Null or other values leave the text unchanged.
         if((aValue != null) && (aValue instanceof String)) {
            String value = (String)aValue;
            entry.setText(value);
         }
      }
   }

   /**
    * Create a property object filled with table data.
    *
    * @return property object bundle.
    */
   public Properties createProperties()
   {
      StringBuffer order = new StringBuffer();
      Properties properties = new Properties();
      PropertyTableEntry entry;
      properties.put("paletteTitle", getTitle());
      for(Iterator iter = propertyList.iterator(); iter.hasNext(); ) {
         entry = (PropertyTableEntry)iter.next();
         properties.put(entry.getKey(), entry.getText());
         // paletteOrder lists the suffixed file names in row order, comma-separated with no
         // trailing comma. An empty table gives an empty string.
         order.append(entry.getData().getSuffixedFileName());
         if(iter.hasNext()) {
            order.append(",");
         }
      }
      properties.put("paletteOrder", order.toString());
      return properties;
   }

   /**
    * Does the table contain key.
    *
    * @param key key to check
    *
    * @return true if the table contains the key, otherwise false
    */
   public boolean contains(String key)
   {
      return getEntry(key) != null;
   }

   /**
    * Get the PropertyTableEntry at row index.
    *
    * @param row index
    *
    * @return PropertyTableEntry or null if row < 0, or >= getRowCount().
    */
   public PropertyTableEntry getEntry(int row)
   {
      if(row < 0 || row >= propertyList.size()) {
         return null;
      }
      else {
         return (PropertyTableEntry)propertyList.get(row);
      }
   }

   /**
    * gets the entry.
    *
    * @param key the key
    *
    * @return the entry with key, if any, else null.
    */
   public PropertyTableEntry getEntry(String key)
   {
      for(int i = 0; i < propertyList.size(); i++) {
         PropertyTableEntry entry = (PropertyTableEntry)propertyList.get(i);
         if(entry.getKey().equals(key)) {
            return entry;
         }
      }
      return null;
   }

   /**
    * adds a file.
    *
    * @param data image data
    *
    * @param hostComponent add event origination parent
    *
    * @return true if added, else false.
    *
    * @throws Exception operation was canceled by the user.
    */
   public boolean addEntry(ImageData data, Component hostComponent)
      throws Exception
   {
      return addEntry(data, propertyList.size(), hostComponent);
   }

   /**
    * adds a file.
    *
    * @param data image data
    *
    * @param index index to add at
    *
    * @param hostComponent add event origination parent
    *
    * @return true if added, else false.
    *
    * @throws Exception operation was canceled by the user.
    */
   public boolean addEntry(ImageData data, int index, Component hostComponent)
      throws Exception
   {
      if(data.getImageBytes() != null) {
         // With a host component, an image that would push the total past 1,048,576 bytes is
         // refused after a dialog. For example, 900,000 bytes used plus a 200,000-byte image gives
         // 1,100,000, which is refused. Without a host component the limit is not checked.
         if((memoryUsed + data.getImageBytes().length) > 1048576L && hostComponent!=null) {
            // A dialog result of 2 aborts the add with an exception. Any other result skips just
            // this image and returns false, leaving memoryUsed unchanged.
            if(ModalDialog.showConfirmDialog(hostComponent,
               i18n.getString("PaletteEntry.addImageExceeds",
                              data.getPathname(),
                              new Long(data.getImageBytes().length),
                              new Long(1048576L)),
               i18n.getString("PaletteEntry.addImageExceedsTitle"),
               2) == 2) {
               throw new Exception("addEntry canceled by user");
            }
            return false;
         }
         memoryUsed += data.getImageBytes().length;
      }

      // Keys must be unique. A repeated name throws instead of returning false, so
      // loadPaletteEntry stops just as it does on a cancel.
      if(contains(data.getSuffixedFileName())) {
         if(data.getImageBytes() != null) {
            memoryUsed -= data.getImageBytes().length;
         }
         throw new RuntimeException(i18n.getString("PropertyTableModel.duplicate", data.getName()));
      }

      propertyList.add(index, new PropertyTableEntry(data));

      fireTableChanged(new TableModelEvent(this));

      return true;
   }

   /**
    * Deletes the entry.
    *
    * @param key the key.
    *
    * @return the entry deleted with key.
    */
   public ImageData deleteEntry(String key)
   {
      for(Iterator iter = propertyList.iterator(); iter.hasNext(); ) {
         PropertyTableEntry entry = (PropertyTableEntry)iter.next();
         if(entry.getKey().equals(key)) {
            // Subtracts the byte count addEntry added, keeping memoryUsed in step with the stored
            // entries.
            if(entry.getData().getImageBytes() != null) {
               memoryUsed -= entry.getData().getImageBytes().length;
            }
            iter.remove();
            fireTableChanged(new TableModelEvent(this));
            return entry.getData();
         }
      }
      // An unknown key is an error rather than a null return.
      throw new RuntimeException(i18n.getString("PropertyTableModel.noEntry", key));
   }

   /**
    * Get the amount of memory used.
    *
    * @return memory used.
    */
   public long getMemoryUsed()
   {
      return memoryUsed;
   }

   /**
    * load table from palette entry.
    *
    * @param palette palette entry
    *
    * @param hostComponent add event origination parent
    */
   public void loadPaletteEntry(PaletteEntry palette, Component hostComponent)
   {
      setTitle(palette.getPackageTitle());
      boolean addedEm = true;
      // Loading stops at the first exception, whether a user cancel or a duplicate name. Images
      // skipped for size do not stop it.
      for(Iterator iter = palette.imageDataIterator(); addedEm && iter.hasNext(); ) {
         ImageData imageData = (ImageData)iter.next();

         try {
            if(!addEntry(imageData, hostComponent)) {
               imageData = null;
            }
         }
         catch (Exception exx) {
            addedEm = false;
         }
      }
      // Fires even when nothing was added, so views refresh after every load.
      fireTableChanged(new TableModelEvent(this));
   }

   /**
    * Iterates the live list. Changes must go through addEntry and deleteEntry so memoryUsed and
    * table listeners stay in step.
    */
   public Iterator iterator()
   {
      return propertyList.iterator();
   }


   static Class classForName(String className)
   {
      try {
         return Class.forName(className);
      }
      catch(ClassNotFoundException e) {
         // A missing class is reported as an unchecked error so callers need no catch.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
