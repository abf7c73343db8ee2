package com.dormelio.util.imageLoading;

import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.compatibility.Utils;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.MimeUtils;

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
 * A FileFilter for image files, with static helpers for mapping between
 * image mime types and file extensions.
 *
 * In addition to the abilities of FileFilter, this filter adds a preview
 * panel for use in the JFileChooser accessory that makes it easy to visually
 * find the desired image, and an ordering panel when several files are
 * selected.
 */
public class ImageFileFilter
        extends FileFilter
        implements PropertyChangeListener
{
    /**
     * Creates a filter for image file types.
     */
    public ImageFileFilter()
    {
        // The ordering panel starts hidden and selected order is the default; the button group
        // keeps only one ordering selected.
        multiMode = true;
        description = i18n.getString("ImageFileFilter.description");
        border = new TitledBorder(
                i18n.getString("ImageFileFilter.orderingTitle"));
        selectedOrder.setText(i18n.getString("ImageFileFilter.selectedOrder"));
        alphaOrder.setText(i18n.getString("ImageFileFilter.alphaOrder"));
        numericOrder.setText(i18n.getString("ImageFileFilter.numericOrder"));
        buttonGroup.add(selectedOrder);
        buttonGroup.add(alphaOrder);
        buttonGroup.add(numericOrder);
        orderingPanel = new JPanel(new GridBagLayout());
        orderingPanel.setBorder(border);
        orderingPanel.add(selectedOrder, new GridBagConstraint(
                0, 0, 1, 1, 1.0, 1.0,
                10, 1, new Insets(5, 5, 5, 5), 0, 0));
        orderingPanel.add(alphaOrder, new GridBagConstraint(0, 1, 1, 1, 1.0,
                1.0,
                10, 1, new Insets(5, 5, 5, 5), 0, 0));
        orderingPanel.add(numericOrder, new GridBagConstraint(0, 2, 1, 1, 1.0,
                1.0,
                10, 1, new Insets(5, 5, 5, 5), 0, 0));
        buttonGroup.setSelected(selectedOrder.getModel(), true);
        // The ordering panel and the preview share cell 0,0 of previewPanel; propertyChange shows
        // just one of them at a time.
        previewPanel.add(orderingPanel, new GridBagConstraint(0, 0, 1, 1, 1.0,
                1.0,
                10, 1, new Insets(0, 0, 0, 0), 0, 0));
        orderingPanel.setVisible(false);
    }

    /**
     * Return true if this file should be shown in the directory pane,
     * false if it shouldn't.
     */
    public boolean accept(File f)
    {
        try
        {
            if (f == null)
                return false;
            // Directories are always accepted so the user can still navigate into them.
            if (f.isDirectory())
                return true;
            return MimeUtils.isValidFile(f);
        } catch (Exception ex)
        {
            // ignore Thread.interrupt() termination
            if (!(ex instanceof InterruptedException))
                Debug.exception(this, "accept", ex, false);
            return false;
        }
    }
    
    /**
     * Return the description of this filter.  This description is shown in
     * the file chooser dialog.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Adds this filter to the JFileChooser <code>chooser</code> and installs
     * the preview accessory.  The width and height are the maximum size of
     * the preview image.
     */
    public void addChoosableFileFilter(JFileChooser chooser, int width,
            int height)
    {
        chooser.addChoosableFileFilter(this);
        chooser.addPropertyChangeListener("fileFilterChanged", this);
        // The accessory is built only on the first call; a later call adds the filter and
        // listeners, but the preview stays tied to the first chooser.
        if (accessory == null)
        {
            preview = new ImagePreview(chooser, width, height);
            previewPanel.add(preview, new GridBagConstraint(0, 0, 1, 1, 1.0,
                    1.0,
                    10, 1, new Insets(0, 0, 0, 0), 0, 0));
            preview.setVisible(true);
            accessory = previewPanel;
            chooser.setAccessory(accessory);
        }
        chooser.addPropertyChangeListener(this);
    }

    /**
     * This method is called when the various properties associated with the
     * JFileChooser need to be updated.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        HashSet current;
        JFileChooser chooser = null;

        // preview is created in addChoosableFileFilter, which must run before any event reaches
        // this listener.
        preview.propertyChange(e);
        if (e.getSource() instanceof JFileChooser)
        {
            chooser = (JFileChooser) e.getSource();
            String prop = e.getPropertyName();
            // These names match the JFileChooser property constants for view, filter, directory
            // and selection changes.
            if (prop.equals("fileViewChanged") ||
                    prop.equals("ChoosableFileFilterChangedProperty") ||
                    prop.equals("directoryChanged") ||
                    prop.equals("SelectedFileChangedProperty") ||
                    prop.equals("SelectedFilesChangedProperty"))
            {
                // Only the difference from the previous selection is applied, so files already in
                // fileList keep their place and newly chosen ones go to the end. Several files
                // added in one event follow HashSet order.
                files = chooser.getSelectedFiles();
                current = new HashSet(files.length);
                for (int i = 0; i < files.length; i++)
                    current.add(files[i]);
                HashSet added = (HashSet) current.clone();
                HashSet removed = (HashSet) oldFileSet.clone();

                added.removeAll(oldFileSet);
                removed.removeAll(current);
                Iterator iter = removed.iterator();
                File f;

                while (iter.hasNext())
                {
                    f = (File) iter.next();
                    fileList.remove(f);
                }
                iter = added.iterator();
                while (iter.hasNext())
                {
                    f = (File) iter.next();
                    fileList.add(f);
                }
                oldFileSet = current;
                // One file shows the image preview; two or more swap it for the ordering panel.
                preview.setVisible(files.length <= 1);
                orderingPanel.setVisible(files.length > 1);
            }
            previewPanel.repaint();
        }
    }

    /**
     * Determines the equivalent extension for the mimetype. Returns "" if
     * none is known.
     */
    public static String getEquivalentExtension(File f)
    {
        // Returns the first matching extension, so image/jpeg gives jpg and image/tiff gives tif.
        String type = Platform.getMimeType(f);

        for (int ix = 0; ix < mimeTypes.length; ix++)
        {
            if (mimeTypes[ix].equals(type))
                return extensions[ix];
        }
        return "";
    }

    /**
     * Static method for determining the mime type from a filename.
     */
    public static String getMimeType(String filename)
    {
        // The "a." prefix ensures even a bare suffix such as png has a dot before it. Matching
        // ignores case; an unknown suffix maps to application/x-octet-stream.
        String localSuffix = Utils.getExtensionString("a." + filename);

        for (int ix = 0; ix < extensions.length; ix++)
        {
            if (extensions[ix].equalsIgnoreCase(localSuffix))
            {
                return mimeTypes[ix];
            }
        }
        return "application/x-octet-stream";
    }

    /**
     * Determines if the mime type of a file is a valid image type and
     * returns true if it is. The method to get the mime type of the file is
     * environment dependent.
     */
    public static boolean isValidFile(File f)
    {
        String type = null;
        boolean valid;

        try
        {
            type = Platform.getMimeType(f);
        } catch (Exception ex)
        {
            // Any failure reading the mime type counts as not an image.
            return false;
        }
        valid = isValidMimeType(type);
        return valid;
    }

    /**
     * Determines if an image mime type is a valid type and returns true if it
     * is.
     */
    public static boolean isValidMimeType(String type)
    {
        // The match is case-sensitive; a null type returns false.
        for (int ix = 0; ix < mimeTypes.length; ix++)
        {
            if (mimeTypes[ix].equals(type))
                return true;
        }
        return false;
    }

    /**
     * Static method for determining whether a filename has a known image
     * extension.
     */
    public static boolean isValidExtension(String filename)
    {
        // Same suffix lookup as getMimeType(), so the two agree on which names are images.
        String localSuffix = Utils.getExtensionString("a." + filename);

        for (int ix = 0; ix < extensions.length; ix++)
        {
            if (extensions[ix].equalsIgnoreCase(localSuffix))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the files which have been selected so far, in the chosen order.
     *
     * @return     The array of selected files.
     */
    public File[] getFiles()
    {
        // Sorts a copy so fileList keeps the selection order, which selected order returns
        // unchanged.
        LinkedList newFileList = (LinkedList) fileList.clone();
        Comparator comparator = null;

        if (!selectedOrder.isSelected())
        {
            if (alphaOrder.isSelected())
                comparator = new AlphaFileComparator();
            if (numericOrder.isSelected())
                comparator = new AlphaNumericFileComparator();
            if (comparator != null)
                Collections.sort(newFileList, comparator);
        }
        // toArray() fills the previous array when the list fits in it, otherwise it allocates a
        // new one.
        files = (File[]) newFileList.toArray(files);
        return files;
    }

    class AlphaFileComparator
            implements Comparator
    {
        /**
         * Compare two chosen files by name.
         *
         * @param  o1  Object to be compared
         * @param  o2  Object to be compared
         *
         * @return     negative, zero or positive indicating less than, equal,
         *             or greater than.
         */
        public int compare(Object o1, Object o2)
        {
            // Names are lower-cased, so B.png and b.png compare equal and case never affects
            // order.
            String file1 = ((File) o1).getName().toLowerCase();
            String file2 = ((File) o2).getName().toLowerCase();

            return (file1.compareTo(file2));
        }

        public boolean equals(Object obj)
        {
            throw new RuntimeException(
                    "attempt to use equals in AlphaFileComparator");
        }
    }

    class AlphaNumericFileComparator
            implements Comparator
    {
        /**
         * Compare two chosen files by name, comparing runs of digits as
         * numbers.
         *
         * @param  o1  Object to be compared
         * @param  o2  Object to be compared
         *
         * @return     negative, zero or positive indicating less than, equal,
         *             or greater than.
         */
        public int compare(Object o1, Object o2)
        {
            // Names are split into text chunks, each followed by a digit run; text compares as
            // strings and digits as a number. Example: img2.png sorts before img10.png, where
            // AlphaFileComparator puts img10.png first.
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

            while (file1Index < file1.length() && file2Index < file2.length())
            {
                // parse initial alpha part of name
                for (; file1Index < file1.length(); file1Index++)
                {
                    if (!Character.isDigit(file1.charAt(file1Index)))
                    {
                        if (file1Digits)
                            break;
                        file1Part.append(file1.charAt(file1Index));
                    } else
                    {
                        file1Digits = true;
                        file1Int *= 10;
                        file1Int += Character.digit(file1.charAt(file1Index), 10);
                    }
                }
                for (; file2Index < file2.length(); file2Index++)
                {
                    if (!Character.isDigit(file2.charAt(file2Index)))
                    {
                        if (file2Digits)
                            break;
                        file2Part.append(file2.charAt(file2Index));
                    } else
                    {
                        file2Digits = true;
                        file2Int *= 10;
                        file2Int += Character.digit(file2.charAt(file2Index), 10);
                    }
                }
                // do alpha comparison
                comparison = file1Part.toString().compareTo(
                        file2Part.toString());
                if (comparison != 0)
                    return (comparison);
                // do numeric comparison
                if (file1Digits && !file2Digits)
                    return (1);
                if (file2Digits && !file1Digits)
                    return (-1);
                if (file1Int != file2Int)
                    return (file1Int < file2Int ? -1 : 1);
                // reset and start again
                file1Int = 0;
                file2Int = 0;
                file1Digits = false;
                file2Digits = false;
            }
            // Reached when either name runs out after equal chunks.
            return (0);
        }

        public boolean equals(Object obj)
        {
            throw new RuntimeException(
                    "attempt to use equals in AlphaNumericFileComparator");
        }
    }
    // Parallel arrays: mimeTypes[ix] is the mime type for extensions[ix].
    private static final String[] mimeTypes = new String[]
            {
                "image/apf", "image/bmp", "image/cur", "image/gif", "image/ico",
                "image/jpeg", "image/jpeg",
                "image/pcx", "image/png", "image/psd", "image/targa",
                "image/tiff", "image/tiff"
            };
    /**
     * Must keep the same length and order as mimeTypes; jpeg and tiff each appear twice so both
     * suffixes are accepted.
     */
    private static final String[] extensions = new String[]
            {"apf", "bmp", "cur", "gif", "ico", "jpg", "jpeg",
                "pcx", "png", "psd", "tga", "tif", "tiff"
            };
    private static final I18n i18n = new I18n(new Object()
    {
    });
    private String description = null;
    private ImagePreview preview = null;
    private JPanel orderingPanel = null;
    private JPanel previewPanel = new JPanel(new GridBagLayout());
    private TitledBorder border = null;
    private JRadioButton selectedOrder = new JRadioButton();
    private JRadioButton alphaOrder = new JRadioButton();
    private JRadioButton numericOrder = new JRadioButton();
    private ButtonGroup buttonGroup = new ButtonGroup();
    private File[] files = new File[0];
    private HashSet oldFileSet = new HashSet();
    private LinkedList fileList = new LinkedList();
    private JComponent accessory = null;
    private boolean multiMode = false;
}
