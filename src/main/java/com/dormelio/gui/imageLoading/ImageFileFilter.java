package com.dormelio.gui.imageLoading;

import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.MimeUtils;
import com.dormelio.util.io.FileSysUtils;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

/**
 * This class 1) is a javax.swing.filechooser.Filefilter to filter out unwanted file types 2) contains an accessory for a JFileChooser in addition to an ImagePreview
 * 
 */
public class ImageFileFilter extends FileFilter implements PropertyChangeListener
{
   /** The internationalized strings */
   private static final I18n i18n = I18n.create(ImageFileFilter.class);

   /** The accepted mimetypes */
   private static final String[] mimeTypes = { "image/apf", "image/bmp", "image/cur", "image/gif", "image/ico", "image/jpeg",
         "image/jpeg", "image/pcx", "image/pict", "image/pict", "image/png", "image/psd", "image/targa", "image/tiff", "image/tiff",
         "image/x-pict", "image/x-pict" };

   /** The accepted extensions */
   private static final String[] extensions = { "apf", "bmp", "cur", "gif", "ico", "jpg", "jpeg", "pcx", "pict", "pct", "png", "psd", "tga",
         "tif", "tiff", "pct", "pict" };

   /** The description to show for the file chooser selection */
   private String description = null;

   /** The preview object */
   private ImagePreview preview = null;

   /** The panel containing the file ordering buttons */
   private JPanel orderingPanel = null;

   /** The panel containing the image preview and file ordering buttons */
   private JPanel previewPanel = new JPanel(new GridBagLayout());

   /** The border around the ordering buttons */
   private TitledBorder border = null;

   /** Radio button to indicate order is the order of selection */
   private JRadioButton selectedOrder = new JRadioButton();

   /** Radio button to indicate order is alphabetically */
   private JRadioButton alphaOrder = new JRadioButton();

   /** Radio button to indicate order is alphanumerically */
   private JRadioButton numericOrder = new JRadioButton();

   /** Button group for above radio buttons */
   private ButtonGroup buttonGroup = new ButtonGroup();

   /** The files in the order in which they are selected */
   private File[] files = new File[0];

   /**
    * Set of files selected at the previous property change
    */
   private HashSet oldFileSet = new HashSet();

   /** The selected files */
   private LinkedList fileList = new LinkedList();

   /** The accessory for the JFileChooser */
   private JComponent accessory = null;

   /** Whether multiple files may be chosen */
   private boolean multiMode = false;

   /**
    * Create a new ImageFileFilter that accepts images and directories, with ordering buttons for multiple files
    */
   public ImageFileFilter()
   {
      multiMode = true;

      // initialize the panels and other components
      description = i18n.getString(StringsProperties.IMAGEFILEFILTER_DESCRIPTION);
      border = new TitledBorder(i18n.getString(StringsProperties.IMAGEFILEFILTER_ORDERINGTITLE));
      selectedOrder.setText(i18n.getString(StringsProperties.IMAGEFILEFILTER_SELECTEDORDER));
      alphaOrder.setText(i18n.getString(StringsProperties.IMAGEFILEFILTER_ALPHAORDER));
      numericOrder.setText(i18n.getString(StringsProperties.IMAGEFILEFILTER_NUMERICORDER));

      // Grouping makes the three order choices mutually exclusive.
      buttonGroup.add(selectedOrder);
      buttonGroup.add(alphaOrder);
      buttonGroup.add(numericOrder);

      orderingPanel = new JPanel(new GridBagLayout());

      orderingPanel.setBorder(border);
      orderingPanel.add(selectedOrder, new GridBagConstraint(0, 0, 1, 1, 1.0f, 1.0f, GridBagConstraint.CENTER, GridBagConstraint.BOTH, new Insets(5,
            5, 5, 5), 0, 0));
      orderingPanel.add(alphaOrder, new GridBagConstraint(0, 1, 1, 1, 1.0f, 1.0f, GridBagConstraint.CENTER, GridBagConstraint.BOTH, new Insets(5,
            5, 5, 5), 0, 0));
      orderingPanel.add(numericOrder, new GridBagConstraint(0, 2, 1, 1, 1.0f, 1.0f, GridBagConstraint.CENTER, GridBagConstraint.BOTH, new Insets(
            5, 5, 5, 5), 0, 0));

      // Selection order is the default.
      buttonGroup.setSelected(selectedOrder.getModel(), true);

      previewPanel.add(orderingPanel, new GridBagConstraint(0, 0, 1, 1, 1.0f, 1.0f, GridBagConstraint.CENTER, GridBagConstraint.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));

      // Hidden until more than one file is selected.
      orderingPanel.setVisible(false);
   }

   /*
    * (non-Javadoc)
    * 
    * @see javax.swing.filechooser.FileFilter#accept(java.io.File)
    */
   public boolean accept(File f)
   {
      try
      {
         if (f == null)
         {
            return false;
         }

         // Traversable directories are always accepted so the user can move through them.
         if (Platform.isTraversableDirectory(f))
         {
            return true;
         }

         if (!MimeUtils.isValidFile(f))
         {
            return false;
         }

         // PICT files pass only when PICTImporter reports support.
         if (!PICTImporter.isPICT(f))
         {
            return true;
         }

         return PICTImporter.isSupported();
      }
      catch (Exception ex)
      {
         // Any exception rejects the file; an InterruptedException is dropped without logging.
         if (!(ex instanceof InterruptedException))
         {
            Debug.exception(this, "accept", ex, false);
         }
         return false;
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see javax.swing.filechooser.FileFilter#getDescription()
    */
   public String getDescription()
   {
      return description;
   }

   /**
    * Release the preview and the accessory
    */
   public void dispose()
   {
      // preview and accessory are set together, so preview is non-null here.
      if (accessory != null)
      {
         preview.dispose();

         preview = null;
         accessory = null;
      }
   }

   /**
    * Add this image filter to a JFileChooser
    * 
    * @param chooser
    *           the JFileChooser object to add this filter to
    * @param previewWidth
    *           the preview width for this JFileChooser
    * @param previewHeight
    *           the preview height for this JFileChooser
    * @return nothing
    */
   public void addChoosableFileFilter(JFileChooser chooser, int previewWidth, int previewHeight)
   {
      // add this image file filter to the given JFileChooser
      chooser.addChoosableFileFilter(this);
      // fileFilterChanged is not among the properties handled in propertyChange, so these events
      // only lead to a repaint.
      chooser.addPropertyChangeListener("fileFilterChanged", this);
      // Only the first chooser passed in gets the preview accessory; later calls just add the
      // filter and the listeners.
      if (accessory == null)
      {
         preview = new ImagePreview(chooser, previewWidth, previewHeight);
         previewPanel.add(preview, new GridBagConstraint(0, 0, 1, 1, 1.0f, 1.0f, GridBagConstraint.CENTER, GridBagConstraint.BOTH, new Insets(0,
               0, 0, 0), 0, 0));
         preview.setVisible(true);

         accessory = previewPanel;
         chooser.setAccessory(accessory);
      }
      chooser.addPropertyChangeListener(this);
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
    */
   public void propertyChange(PropertyChangeEvent e)
   {
      JFileChooser chooser = null;

      if (e.getSource() instanceof JFileChooser)
      {

         chooser = (JFileChooser) e.getSource();
         String prop = e.getPropertyName();

         if (prop.equals(JFileChooser.FILE_VIEW_CHANGED_PROPERTY) || prop.equals(JFileChooser.CHOOSABLE_FILE_FILTER_CHANGED_PROPERTY)
               || prop.equals(JFileChooser.DIRECTORY_CHANGED_PROPERTY) || prop.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)
               || prop.equals(JFileChooser.SELECTED_FILES_CHANGED_PROPERTY))
         {
            files = chooser.getSelectedFiles();

            // the files selected now by the user
            HashSet current = new HashSet(files.length);

            for (int i = 0; i < files.length; i++)
            {
               current.add(files[i]);
            }

            // work out which files were added and which were removed
            HashSet added = (HashSet) current.clone();
            // Diffing against the previous selection keeps fileList in the order the user picked
            // files. Files still selected keep their place, new ones are appended and deselected
            // ones are removed. Selecting A, then B, then C gives [A, B, C]; dropping A then gives
            // [B, C].
            HashSet removed = (HashSet) oldFileSet.clone();

            added.removeAll(oldFileSet);
            removed.removeAll(current);

            // now add and remove the same files as were added and removed
            // from the program's point of view

            // deselect the ones removed
            Iterator iter = removed.iterator();
            File file = null;

            while (iter.hasNext())
            {
               file = (File) iter.next();

               fileList.remove(file);
            }

            // append the newly added ones
            iter = added.iterator();
            // Files added in a single event come out of a HashSet, so their order among themselves
            // is unspecified.
            while (iter.hasNext())
            {
               file = (File) iter.next();

               fileList.add(file);
            }

            // This selection becomes the baseline for the next event.
            oldFileSet = current;

            // set the visibility of the preview or the ordering panel

            if (preview != null)
            {
               // The preview shows for zero or one selected file, and the ordering panel only for
               // two or more.
               preview.setVisible(files.length <= 1);
            }

            orderingPanel.setVisible(files.length > 1);
         }

         // Repaints on every chooser event, including ones not handled above.
         previewPanel.repaint();
      }
   }

   /**
    * Get the equivalent extension for the given file if known, otherwise the empty string.
    * 
    * @param f
    *           the file to find the extension for
    * @return the extension or "" if unknown
    */
   public static String getEquivalentExtension(File f)
   {
      String type = Platform.getMimeType(f);

      // mimeTypes and extensions are parallel arrays matched by index. The first match wins, so
      // "image/jpeg" gives "jpg", "image/tiff" gives "tif" and "image/x-pict" gives "pct".
      for (int ix = 0; ix < mimeTypes.length; ++ix)
      {
         if (mimeTypes[ix].equals(type))
            return (extensions[ix]);
      }

      return ("");
   }

   /**
    * Get the mime type for a filename by looking the extension up in the list of accepted mimetypes. Only the 'apf', 'bmp', 'cur', 'gif', 'ico',
    * 'jpg', 'jpeg', 'pcx', 'pict', 'pct', 'png', 'psd', 'tga', 'tif', 'tiff', and 'pct' extensions are accepted. application/x-octet-stream is
    * returned if the extension is invalid.
    */
   public static String getMimeType(String filename)
   {
      // The "a." prefix makes sure the string passed on contains a dot even when filename has
      // none.
      String localSuffix = FileSysUtils.getExtensionString("a." + filename);

      // lookup the extension in the list of extensions
      for (int ix = 0; ix < extensions.length; ix++)
      {
         // Matching ignores case, so "LOGO.PNG" gives "image/png". "pct" first matches at index 9,
         // so it always gives "image/pict".
         if (extensions[ix].equalsIgnoreCase(localSuffix))
         {
            return mimeTypes[ix];
         }
      }

      return "application/x-octet-stream";
   }

   /**
    * Tells if a given file is one of the supported import file formats.
    * 
    * @param f
    *           The file to check.
    * 
    * @return True if the file known to be valid, false otherwise.
    */
   public static boolean isValidFile(File f)
   {
      String type = null;

      try
      {
         type = Platform.getMimeType(f);
         return isValidMimeType(type);
      }
      catch (Exception ex)
      {
         return (false);
      }
   }

   /**
    * Tells if a mime-type is one of the supported import file formats.
    * 
    * @param type
    *           The mime-type.
    * 
    * @return True if the mime-type is supported, false otherwise.
    */
   public static boolean isValidMimeType(String type)
   {
      for (int ix = 0; ix < mimeTypes.length; ++ix)
         if (mimeTypes[ix].equals(type))
            return (true);

      return (false);
   }

   /**
    * Tells if the file extension string is a supported import file type.
    * 
    * @param filename
    *           The filename to check.
    * 
    * @return True if the filename has a valid file format extension, false otherwise.
    */
   public static boolean isValidExtension(String filename)
   {
      String localSuffix = FileSysUtils.getExtensionString("a." + filename);

      // lookup the extension in the list of extensions
      for (int ix = 0; ix < extensions.length; ++ix)
      {
         if (extensions[ix].equalsIgnoreCase(localSuffix))
         {
            return (true);
         }
      }

      return (false);
   }

   /**
    * Get the files selected for an operation from the file chooser
    * 
    * @return the list of files
    */
   public File[] getFiles()
   {

      Comparator comparator = null;
      // Sorting a copy leaves fileList in selection order, so switching back to selected order
      // restores it.
      LinkedList newFileList = (LinkedList) fileList.clone();

      if (!selectedOrder.isSelected())
      {
         if (alphaOrder.isSelected())
         {
            comparator = new AlphaFileComparator();
         }
         if (numericOrder.isSelected())
         {
            comparator = new AlphaNumericFileComparator();
         }
         if (comparator != null)
         {
            Collections.sort(newFileList, comparator);
         }
      }

      // toArray fills files in place when it has room, setting the slot after the last file to
      // null; otherwise it allocates a new array. Either way the result is also kept in files.
      files = (File[]) newFileList.toArray(files);

      return files;
   }

   /**
    * This class provides the comparator to use for alphabetical sorting
    */
   class AlphaFileComparator implements Comparator
   {
      /*
       * (non-Javadoc)
       * 
       * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
       */
      public int compare(Object o1, Object o2)
      {
         // Both of the objects to be compared are File objects
         File f1 = (File) o1;
         File f2 = (File) o2;

         // Ignore case in string comparison
         String file1 = f1.getName().toLowerCase();
         // Lower-casing makes "B.png" sort after "a.png".
         String file2 = f2.getName().toLowerCase();

         // Compare the file names
         return file1.compareTo(file2);
      }

      /*
       * (non-Javadoc)
       * 
       * @see java.util.Comparator#equals(java.lang.Object)
       */
      public boolean equals(Object obj)
      {
         // Throws on any call.
         throw new RuntimeException("attempt to use equals in AlphaFileComparator");
      }
   }

   /**
    * This class provides the comparator to use for alphanumeric sorting
    */
   class AlphaNumericFileComparator implements Comparator
   {
      /*
       * (non-Javadoc)
       * 
       * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
       */
      public int compare(Object o1, Object o2)
      {
         // (1) Convert the objects to File objects and get their filenames
         // Ignore case in string comparison
         String file1 = ((File) o1).getName().toLowerCase();
         String file2 = ((File) o2).getName().toLowerCase();

         int comparison = 0;
         long file1Int = 0;
         long file2Int = 0;
         boolean file1Digits = false;
         boolean file2Digits = false;
         StringBuffer file1Part = new StringBuffer();
         StringBuffer file2Part = new StringBuffer();
         int file1Index = 0;
         int file2Index = 0;

         // Each pass reads one part from each name: leading non-digits, then a digit run.
         // "img2.png" sorts before "img10.png" because the parts "img" match and 2 < 10, whereas
         // alphabetical order puts "img10.png" first. Names whose parts match until the shorter
         // runs out compare equal, so "a1" and "a1b" give 0.
         while (file1Index < file1.length() && file2Index < file2.length())
         {
            // (2a) While there are more characters in file1
            while (file1Index < file1.length())
            {
               // (3a) If the next character is a digit, add it to make an Integer
               if (Character.isDigit(file1.charAt(file1Index)))
               {
                  // Once a digit has been found, the rest of the part is a digit
                  // part
                  file1Digits = true;
                  // Consecutive digits build one number, so "img10" reads part "img" and value 10.
                  // The break on the next non-digit leaves it unread, so it starts the following
                  // part. Character.isDigit also accepts non-ASCII digits, which Character.digit
                  // converts.
                  file1Int = file1Int * 10 + Character.digit(file1.charAt(file1Index), 10);
               }
               // (3b) Otherwise, it's a letter
               else
               {
                  // If the previous character was a digit, finish here
                  if (file1Digits == true)
                     break;
                  // Otherwise there's no digit yet
                  else
                     file1Part.append(file1.charAt(file1Index));
               }

               // Move to the next character in the input string
               file1Index++;
            }

            // (2b) While there are more characters in file2
            while (file2Index < file2.length())
            {
               // (3a) If the next character is a digit, add it to make an Integer
               if (Character.isDigit(file2.charAt(file2Index)))
               {
                  // Once a digit has been found, the rest of the part is a digit
                  // part
                  file2Digits = true;
                  file2Int = file2Int * 10 + Character.digit(file2.charAt(file2Index), 10);
               }
               // (3b) Otherwise, it's a letter
               else
               {
                  // If the previous character was a digit, finish here
                  if (file2Digits == true)
                     break;
                  // Otherwise there's no digit yet
                  else
                     file2Part.append(file2.charAt(file2Index));
               }
               // Move to the next character in the input string
               file2Index++;
            }

            // (2c) Compare the nondigit parts of the filenames
            comparison = file1Part.toString().compareTo(file2Part.toString());
            // If they differ, return the appropriate result
            if (comparison != 0)
               return comparison;
            else
            {
               // Either there are no digits in both filenames or there are 
               // digits in both filenames
               // (4a) If the file1 part has a digit and file2 doesn't, file2 
               // is placed first.
               if (file1Digits && !file2Digits)
                  return 1;
               // (4b) If the file2 part has a digit and file1 doesn't, file1 
               // is placed first.
               else if (file2Digits && !file1Digits)
                  return -1;
               // (4c) Compare digit parts. If they're not equal, return the 
               // filename with first digit part being smaller than the second.
               else if (file1Int != file2Int)
                  return (file1Int < file2Int ? -1 : 1);
            }

            // Otherwise, the parts are equal
            // (5) reset the numbers and iterate until one filename does not have more parts left
            file1Int = 0;
            file2Int = 0;
            file1Digits = false;
            file2Digits = false;
            // Go to (2a) and repeat this process
         }
         // (*) After one of the filenames is out of parts, they are equal, 
         // return 0
         return 0;
      }

      /*
       * (non-Javadoc)
       * 
       * @see java.util.Comparator#equals(java.lang.Object)
       */
      public boolean equals(Object obj)
      {
         throw new RuntimeException("attempt to use equals in AlphaNumericFileComparator");
      }
   }

}
