/*
 * Lets a Swing file chooser show only directories and image files, and adds a side panel that
 * previews one selected image or, when several files are selected, offers a choice of ordering.
 * addChoosableFileFilter registers the filter and installs the panel; the chooser then calls
 * propertyChange on each property change. propertyChange keeps a list of the selected files in the
 * order they joined the selection and switches the panel between preview and ordering buttons.
 * getFiles reads that list and sorts a copy to match the chosen radio button, using one of two
 * inner comparators.
 */
package com.dormelio.groupware.whiteboard.module.imageloading;

import com.dormelio.util.I18n;
import com.dormelio.util.image.ImageMimeUtilities;
import com.dormelio.util.image.PICTImporter;
import com.dormelio.util.io.FileSysUtils;
import com.dormelio.util.log.LogSupport;

import java.awt.GridBagConstraints;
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

/** <code>ImageFileFilter</code> is a file filter for finding image files.
 *  It supplies a preview accessory that can be added to a
 *  <code>JFileChooser</code>.
 */

public class ImageFileFilter extends FileFilter implements PropertyChangeListener
{
   private static final I18n i18n = I18n.create(ImageFileFilter.class);
   /**
    * Localized text set once in the constructor and returned unchanged by getDescription.
    */
   private String description = null;
   private ImagePreview preview = null;
   private JPanel orderingPanel = null;
   private JPanel previewPanel = new JPanel(new GridBagLayout());
   private TitledBorder border = null;
   private JRadioButton selectedOrder = new JRadioButton();
   private JRadioButton alphaOrder = new JRadioButton();
   private JRadioButton numericOrder = new JRadioButton();
   private ButtonGroup buttonGroup = new ButtonGroup();
   /**
    * Holds the chooser's latest selection after propertyChange, and the array passed to toArray
    * after getFiles.
    */
   private File[] files = new File[0];
   /**
    * The selection seen by the previous handled event; propertyChange diffs against it to find
    * added and removed files.
    */
   private HashSet oldFileSet = new HashSet();
   /**
    * Selected files in the order each one first joined the selection; a file that stays selected
    * keeps its place.
    */
   private LinkedList fileList = new LinkedList();
   /**
    * Stays null until addChoosableFileFilter installs the panel, so it also marks whether the
    * preview exists.
    */
   private JComponent accessory = null;



   /** Create a new ImageFileFilter.
    */

   public ImageFileFilter()
   {
      super();

      description = i18n.getString(StringsProperties.IMAGEFILEFILTER_DESCRIPTION);
      border = new TitledBorder(i18n.getString(StringsProperties.IMAGEFILEFILTER_ORDERINGTITLE));
      selectedOrder.setText(i18n.getString(StringsProperties.IMAGEFILEFILTER_SELECTEDORDER));
      alphaOrder.setText(i18n.getString(StringsProperties.IMAGEFILEFILTER_ALPHAORDER));
      numericOrder.setText(i18n.getString(StringsProperties.IMAGEFILEFILTER_NUMERICORDER));
      buttonGroup.add(selectedOrder);
      buttonGroup.add(alphaOrder);
      buttonGroup.add(numericOrder);
      orderingPanel = new JPanel(new GridBagLayout());
      orderingPanel.setBorder(border);
      orderingPanel.add(selectedOrder, new GridBagConstraints(0, 0, 1, 1, 1.0,
                                                              1.0, GridBagConstraints.CENTER,
                                                              GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
      orderingPanel.add(alphaOrder, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                                                           GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                           new Insets(5, 5, 5, 5), 0, 0));
      orderingPanel.add(numericOrder, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
                                                             GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                             new Insets(5, 5, 5, 5), 0, 0));
      // Selection order is the default, so getFiles returns files unsorted unless the user picks
      // another button.
      buttonGroup.setSelected(selectedOrder.getModel(), true);
      // The ordering panel and the preview later share cell (0,0); propertyChange makes exactly
      // one of them visible.
      previewPanel.add(orderingPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                                             GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                             new Insets(0, 0, 0, 0), 0, 0));
      orderingPanel.setVisible(false);
   }



   /** Return true if this file should be shown in the directory pane.
    *
    * @param f File
    * @return accept
    */

   public boolean accept(File f)
   {
      try
      {
         // A null file is rejected rather than passed on to the helper checks below.
         if (f == null)
         {
            return false;
         }

         // Directories must be accepted so the user can still navigate through them.
         if (FileSysUtils.isTraversableDirectory(f))
         {
            return true;
         }

         if (!ImageMimeUtilities.isValidImageMimeFile(f))
         {
            return false;
         }

         // A PICT file passes only when PICTImporter reports support; any other valid image file
         // is accepted.
         if (PICTImporter.isPICT(f))
         {
            return PICTImporter.isSupported();
         }

         return true;
      }
      catch (Exception ex)
      {
         // Any failure rejects the file; interruptions are dropped quietly and other exceptions
         // are logged.
         if (!(ex instanceof InterruptedException))
         {
            LogSupport.exception(this, "accept", ex, false);
         }

         return false;
      }
   }



   /** Return the description of this filter.
    *
    * @return description
    */

    public String getDescription()
    {
        return description;
    }



   /** Dispose of any resources used in the filter.
    */

   public void dispose()
   {
      // Checks accessory, not preview, because both are set together; calling this before
      // addChoosableFileFilter, or twice, does nothing.
      if (accessory != null)
      {
         preview.dispose();
         preview = null;
         accessory = null;
      }
   }



   /** Add this file filter to the list of choosable filters in the
    *  passed in <code>JFileChooser</code>.  All <code>ImageFileFilter</code>
    *  view elements will be associated with the given <code>JFileChooser</code>.
    *
    * @param chooser - To add this filter to
    * @param width - Of preview
    * @param height - Of preview
    */

    public void addChoosableFileFilter(JFileChooser chooser, int width,
                                       int height)
    {
        chooser.addChoosableFileFilter(this);
        // The chooser fires this property name when its active filter changes. None of the names
        // handled in propertyChange match it, so such an event only repaints the panel.
        chooser.addPropertyChangeListener("fileFilterChanged", this);

        // The preview is created only on the first call, so later calls with other choosers reuse
        // the panel and ignore width and height.
        if (accessory == null)
        {
           preview = new ImagePreview(chooser, width, height);
           previewPanel.add(preview, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                                            GridBagConstraints.CENTER,
                                                            GridBagConstraints.BOTH,
                                                            new Insets(0, 0, 0, 0), 0, 0));
           preview.setVisible(true);
           accessory = previewPanel;
           chooser.setAccessory(accessory);
       }

       // This general listener delivers the selection and directory events that propertyChange
       // handles.
       chooser.addPropertyChangeListener(this);
    }



   /** Called when a property of the file chooser changes; keeps track of
    *  the selected files in selection order.
    *
    * @param e
    */

   public void propertyChange(PropertyChangeEvent e)
   {
      JFileChooser chooser = null;
      String prop = null;

      if (e.getSource() instanceof JFileChooser)
      {
         chooser = (JFileChooser) e.getSource();
         prop = e.getPropertyName();

         // These strings are the values of JFileChooser's property constants for file view,
         // choosable filters, directory, single selection and multiple selection.
         if (prop.equals("fileViewChanged") || prop.equals("ChoosableFileFilterChangedProperty") ||
             prop.equals("directoryChanged") ||
             prop.equals("SelectedFileChangedProperty") ||
             prop.equals("SelectedFilesChangedProperty"))
         {
            files = chooser.getSelectedFiles();

            // Sized to the selection so the set doesn't grow while it is filled.
            HashSet current = new HashSet(files.length);

            for (int i = 0; i < files.length; i++)
            {
               current.add(files[i]);
            }

            // Diffs the new selection against the old one. Example: with old {a,b}, new {b,c} and
            // fileList [a,b], the removed set is {a} and the added set is {c}, so fileList becomes
            // [b,c].
            HashSet added = (HashSet) current.clone();
            HashSet removed = (HashSet) oldFileSet.clone();
            added.removeAll(oldFileSet);
            removed.removeAll(current);

            Iterator iter = removed.iterator();

            while (iter.hasNext())
            {
               File file = (File) iter.next();
               fileList.remove(file);
            }

            // New files go to the end. Files added by the same event follow HashSet order, which
            // is unspecified.
            iter = added.iterator();

            while (iter.hasNext())
            {
               File file = (File) iter.next();
               fileList.add(file);
            }

            // The set becomes the baseline for the next event's diff.
            oldFileSet = current;

            if (preview != null)
            {
               // With zero or one file the preview shows; with two or more the ordering buttons
               // replace it.
               preview.setVisible(files.length <= 1);
            }

            orderingPanel.setVisible(files.length > 1);
         }

         previewPanel.repaint();
      }
   }



   /** Used to get information about what file(s) were chosen.
    *
    * @return files
    */

   public File[] getFiles()
   {
      Comparator comparator = null;

      // Sorts a copy, so fileList keeps selection order and the user can switch buttons and call
      // this again.
      LinkedList newFileList = (LinkedList) fileList.clone();

      if (!selectedOrder.isSelected())
      {
         // If neither sort button is selected, comparator stays null and the list is returned in
         // selection order.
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

      // toArray fills the given array when it is large enough and otherwise allocates a new one;
      // the result is stored back in files.
      files = (File[]) newFileList.toArray(files);
      return files;
   }



  /** Implementation of <code>Comparator</code> interface to sort file names
   *  alphabetically.
   */

   class AlphaFileComparator implements Comparator
   {
      public int compare(Object o1, Object o2)
      {
         // Lowercasing both names makes the order ignore case, so "B.png" sorts after "a.png".
         String file1 = ((File) o1).getName().toLowerCase();
         String file2 = ((File) o2).getName().toLowerCase();
         return file1.compareTo(file2);
      }

      public boolean equals(Object obj)
      {
         // Any call to equals throws, so these comparators must not be compared or put in hashed
         // collections.
         throw new RuntimeException("attempt to use equals in AlphaFileComparator");
      }
   }



   /** Implementation of <code>Comparator</code> interface to sort file names
    *  alphabetically and numerically.
    */

   class AlphaNumericFileComparator implements Comparator
   {
      /**
       * Compares names segment by segment. Each pass gathers non-digit text up to and including
       * the first run of digits, then reads that run as a number.
       */
      public int compare(Object o1, Object o2)
      {
         int comparison = 0;
         long file1Int = 0;
         long file2Int = 0;
         boolean file1Digits = false;
         boolean file2Digits = false;
         StringBuffer file1Part = new StringBuffer();
         StringBuffer file2Part = new StringBuffer();
         int file1Index = 0;
         int file2Index = 0;

         String file1 = ((File) o1).getName().toLowerCase();
         String file2 = ((File) o2).getName().toLowerCase();

         // Stops once either name is used up. If no pass found a difference, the result is 0, so
         // "a1" and "a1b" compare equal.
         while ((file1Index < file1.length()) && (file2Index < file2.length()))
         {
            for (; file1Index < file1.length(); file1Index++)
            {
               // Example: for "img2.png" against "img10.png", the first pass gathers "img" and 2
               // from one name, and "img" and 10 from the other, stopping at each '.'.
               if (Character.isDigit(file1.charAt(file1Index)))
               {
                  file1Digits = true;
                  file1Int = (file1Int * 10) + Character.digit(file1.charAt(file1Index), 10);
               }
               else if (file1Digits)
               {
                  // Breaks at the first non-digit after a digit run and leaves the index there, so
                  // the next pass starts at that character.
                  break;
               }
               else
               {
                  file1Part.append(file1.charAt(file1Index));
               }
            }

            for (; file2Index < file2.length(); file2Index++)
            {
               if (Character.isDigit(file2.charAt(file2Index)))
               {
                  file2Digits = true;
                  file2Int = (file2Int * 10) + Character.digit(file2.charAt(file2Index), 10);
               }
               else if (file2Digits)
               {
                  break;
               }
               else
               {
                  file2Part.append(file2.charAt(file2Index));
               }
            }

            // The text buffers are never cleared, so each pass compares all non-digit text
            // gathered since the start of the names.
            comparison = file1Part.toString().compareTo(file2Part.toString());

            if (comparison != 0)
            {
               return comparison;
            }
            else if (file1Digits && !file2Digits)
            {
               return 1;
            }
            else if (file2Digits && !file1Digits)
            {
               return -1;
            }
            else if (file1Int != file2Int)
            {
               // Numbers compare by value, not as text, so 2 comes before 10 and "img2.png" sorts
               // first.
               return file1Int < file2Int ? -1 : 1;
            }

            // Resets only the number state for the next segment; the indices and text buffers
            // carry over.
            file1Int = 0;
            file2Int = 0;
            file1Digits = false;
            file2Digits = false;
         }

         return 0;
      }

      public boolean equals(Object obj)
      {
         throw new RuntimeException(
            "attempt to use equals in AlphaNumericFileComparator");
      }
   }
}
