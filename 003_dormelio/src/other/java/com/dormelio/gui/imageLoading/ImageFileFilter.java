package com.dormelio.gui.imageLoading;

import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.compatibility.Utils;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.MimeUtils;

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

/**
 * FileFilter for image files.
 */
public class ImageFileFilter extends FileFilter implements PropertyChangeListener 
{
    /** Localized text accessor. */
    private static final I18n i18n = new I18n(ImageFileFilter.class);

    /** The mime types of all supported images. */
    private static final String[] mimeTypes = {
        "image/apf", "image/bmp", "image/cur", "image/gif", "image/ico",
        "image/jpeg", "image/jpeg", "image/pcx", "image/png", "image/psd", 
        "image/targa", "image/tiff", "image/tiff"
    };

    /** The extensions of supported images. */
    private static final String[] extensions = {
        "apf", "bmp", "cur", "gif", "ico",
        "jpg", "jpeg", "pcx", "png", "psd", 
        "tga", "tif", "tiff"
    };

    /** The description used in the filter pull down list. */
    private String description = null;

    /** The image preview shown for a single file. */
    private ImagePreview preview = null;

    /** The ordering widget for multiple files. */
    private JPanel orderingPanel = null;

    /** The main panel for the preview and ordering. */
    private JPanel previewPanel = new JPanel(new GridBagLayout());

    /** The border used around the ordering widget. */
    private TitledBorder border = null;

    /** Use the order in which files were selected with ctrl / shift */
    private JRadioButton selectedOrder = new JRadioButton();

    /** Order the files alphabetically */
    private JRadioButton alphaOrder = new JRadioButton();

    /** Order the files alpha numerically */
    private JRadioButton numericOrder = new JRadioButton();

    /** For grouping the buttons together */
    private ButtonGroup buttonGroup = new ButtonGroup();

    /** The list of files a user has selected */
    private File[] files = new File[0];

    /** Used to detect the difference between the previous set and the current */
    private HashSet oldFileSet = new HashSet();

    /** The list of files a user has selected that can be changed as the user selects */
    private LinkedList fileList = new LinkedList();

    /** The entire accessory. */
    private JComponent accessory = null;

    /** Set when the filter runs in multi mode */
    private boolean multiMode = false;

    /**
     * Creates an ImageFileFilter that will run in multi mode, offering
     * ordering options when multiple files are selected.
     */
    public ImageFileFilter()
    {
        // The ordering panel is built here but shown only while more than one file is selected.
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
        orderingPanel.add(
                selectedOrder,
                new GridBagConstraint(
                0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        orderingPanel.add(
                alphaOrder,
                new GridBagConstraint(
                0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        orderingPanel.add(
                numericOrder,
                new GridBagConstraint(
                0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        // Selection order is the default, so getFiles returns files in the order picked unless the
        // user changes it.
        buttonGroup.setSelected(selectedOrder.getModel(), true);

        // The ordering panel and the preview share grid cell 0,0; propertyChange makes only one of
        // them visible at a time.
        previewPanel.add(
                orderingPanel,
                new GridBagConstraint(
                0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        orderingPanel.setVisible(false);
    }

    /**
     * Whether the given file is accepted by this filter.
     * @param f the file to be tested.
     * @return true if the file is to be accepted.
     */
    public boolean accept(File f)
    {
        try {
            if (f == null) {
                return false;
            }

            // Directories are always accepted so the chooser can still navigate into them.
            if (f.isDirectory()) {
                return true;
            }

            return MimeUtils.isValidFile(f);
        } catch (Exception e) {
            // InterruptedException is dropped without logging; any exception rejects the file.
            if (!(e instanceof InterruptedException)) {
                Debug.exception(this, "accept", e, false);
            }
        }
        return false;
    }

    /**
     * Returns a description of this filter.
     * @return a description of this filter.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Cleans up any resources used by this filter.
     */
    public void dispose()
    {
        if (accessory != null) {
            // accessory and preview are set together in addChoosableFileFilter, so preview is
            // non-null here.
            preview.dispose();
            preview = null;
            accessory = null;
        }
    }

    /**
     * Installs this filter as a choosable filter for a file chooser.
     * Sets up the chooser to work properly with this filter.
     * @param chooser the file chooser to work with.
     * @param width the preview image's width.
     * @param height the preview image's height.
     */
    public void addChoosableFileFilter(JFileChooser chooser, int width, int height)
    {
        chooser.addChoosableFileFilter(this);
        chooser.addPropertyChangeListener("fileFilterChanged", this);

        // The preview is created once per filter, so only the first chooser gets the accessory;
        // later calls only register the filter and listeners.
        if (accessory == null) {
            preview = new ImagePreview(chooser, width, height);
            previewPanel.add(
                    preview,
                    new GridBagConstraint(
                    0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            preview.setVisible(true);
            accessory = previewPanel;
            chooser.setAccessory(accessory);
        }
        // Registered for all properties too; names outside the list in propertyChange only cause a
        // repaint.
        chooser.addPropertyChangeListener(this);
    }

    /**
     * Monitor the property change event to receive notification about
     * any changes in user selection.
     * @param e Object describing the property change event
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        JFileChooser chooser = null;
        if (e.getSource() instanceof JFileChooser) {
            chooser = (JFileChooser)e.getSource();
            String prop = e.getPropertyName();
            // These strings are JFileChooser property names; fileFilterChanged is not among them
            // and only triggers the repaint below.
            if (prop.equals("fileViewChanged") ||
                    prop.equals("ChoosableFileFilterChangedProperty") ||
                    prop.equals("directoryChanged") ||
                    prop.equals("SelectedFileChangedProperty") ||
                    prop.equals("SelectedFilesChangedProperty")) {
                files = chooser.getSelectedFiles();

                // A set difference against the previous selection keeps fileList in picking order:
                // dropped files are removed, new ones appended. Files added in a single event come
                // from a HashSet, so their relative order is arbitrary. Example: old {a,b}, now
                // {b,c}: a is removed, c appended, giving [b,c].
                HashSet current = new HashSet(files.length);
                for (int i = 0; i < files.length; i++) {
                    current.add(files[i]);
                }
                HashSet added = ((HashSet)current.clone());
                HashSet removed = ((HashSet)oldFileSet.clone());

                added.removeAll(oldFileSet);
                removed.removeAll(current);

                Iterator iter = removed.iterator();
                while (iter.hasNext()) {
                    File file = (File)iter.next();
                    fileList.remove(file);
                }

                iter = added.iterator();
                while (iter.hasNext()) {
                    File file = (File)iter.next();
                    fileList.add(file);
                }

                oldFileSet = current;

                if (preview != null) {
                    // Zero or one file shows the preview, two or more the ordering choices.
                    preview.setVisible(files.length <= 1);
                }
                orderingPanel.setVisible(files.length > 1);
            }
            previewPanel.repaint();
        }
    }

    /**
     * Determine the file extension for the given file, based on the
     * file's mime type.
     * @param f the file to check
     * @return the file extension, or an empty string if one could not be found.
     */
    public static String getEquivalentExtension(File f)
    {
        // mimeTypes and extensions are parallel arrays. A type listed twice maps to its first
        // extension, so image/jpeg gives jpg and image/tiff gives tif. Unknown or null types give
        // an empty string.
        String type = Platform.getMimeType(f);
        for (int ix = 0; ix < mimeTypes.length; ix++) {
            if (mimeTypes[ix].equals(type)) {
                return extensions[ix];
            }
        }
        return "";
    }

    /**
     * Determine the mime type for the given file, based on the
     * file's name and extension.  We don't reopen the file or consult
     * file magic cookies.
     * @param filename the name of the file to check, without the directory
     * @return the file's mime type, or the default type if one could not be determined.
     */
    public static String getMimeType(String filename)
    {
        // The prefix guarantees the string always contains a dot; the extension is then matched
        // ignoring case.
        String localSuffix = com.dormelio.compatibility.Utils.getExtensionString("a." + filename);

        for (int ix = 0; ix < extensions.length; ix++) {
            if (extensions[ix].equalsIgnoreCase(localSuffix)) {
                return mimeTypes[ix];
            }
        }

        // Fallback for an extension not in the table.
        return "application/x-octet-stream";
    }

    /**
     * Determine if the given file is a supported image, according to its
     * mime type.
     * @param f the file to check, including the directory
     * @return true when the file is a supported image.
     */
    public static boolean isValidFile(File f)
    {
        String type = null;
        try {
            // Any exception from the platform lookup counts as not an image.
            type = Platform.getMimeType(f);
            return isValidMimeType(type);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Determine whether the given mime type is a valid image type.
     * @param type the mime type to check
     * @return true when the type represents a valid image.
     */
    public static boolean isValidMimeType(String type)
    {
        for (int ix = 0; ix < mimeTypes.length; ix++) {
            if (mimeTypes[ix].equals(type)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Determine whether the given file has a supported extension.
     * Ignores the file contents altogether.
     * @param filename the name of the file to check, without the directory
     * @return true when the file has a valid extension.
     */
    public static boolean isValidExtension(String filename)
    {
        String localSuffix = com.dormelio.compatibility.Utils.getExtensionString("a." + filename);

        for (int ix = 0; ix < extensions.length; ix++) {
            if (extensions[ix].equalsIgnoreCase(localSuffix)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the equivalent files after the ordering has been applied
     * @return the equivalent files
     */
    public File[] getFiles()
    {
        Comparator comparator = null;
        // Sorting works on a copy, so fileList keeps the picking order for later calls.
        LinkedList newFileList = (LinkedList)fileList.clone();

        // The buttons share a ButtonGroup, so at most one comparator is chosen; with selection
        // order, or nothing selected, the list stays unsorted.
        if (!selectedOrder.isSelected()) {
            if (alphaOrder.isSelected()) {
                comparator = new AlphaFileComparator();
            }
            if (numericOrder.isSelected()) {
                comparator = new AlphaNumericFileComparator();
            }

            if (comparator != null) {
                Collections.sort(newFileList, comparator);
            }
        }

        // toArray fills files when it is large enough, otherwise it allocates an array sized to
        // the list.
        files = (File[])newFileList.toArray(files);
        return files;
    }

    /**
     * Compares file names, ignoring case.
     */
    class AlphaFileComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            String file1 = ((File)o1).getName().toLowerCase();
            String file2 = ((File)o2).getName().toLowerCase();

            return file1.compareTo(file2);
        }

        /**
         * These comparators are not meant to be compared with each other; equals throws.
         */
        public boolean equals(Object obj)
        {
            throw new RuntimeException("attempt to use equals in AlphaFileComparator");
        }
    }

    /**
     * Compares strings, attempting to group digits as numbers. For example,
     * ABC10 normally would appear before ABC8 in an alpha sort 'cause 1 comes before 8.
     * This code will actually parse out the digit sequences and compare them as numbers
     * on a per sequence basis.
     */
    class AlphaNumericFileComparator implements Comparator
    {
        /**
         * Example: img8 and img10 have equal text parts, then 8 and 10 compare as numbers, so img8
         * sorts first.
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
            String file1 = ((File)o1).getName().toLowerCase();
            String file2 = ((File)o2).getName().toLowerCase();

            // Each round reads one run of text and then one run of digits from each name. Text
            // parts are not cleared between rounds, but earlier text already matched, so the
            // comparison is decided by the new text.
            while (file1Index < file1.length() && file2Index < file2.length()) {
                for (; file1Index < file1.length(); file1Index++) {
                    if (!Character.isDigit(file1.charAt(file1Index))) {
                        if (file1Digits) {
                            break;
                        }
                        file1Part.append(file1.charAt(file1Index));
                    } else {
                        file1Digits = true;
                        file1Int = file1Int * 10 + Character.digit(file1.charAt(file1Index), 10);
                    }
                }

                for (; file2Index < file2.length(); file2Index++) {
                    if (!Character.isDigit(file2.charAt(file2Index))) {
                        if (file2Digits) {
                            break;
                        }
                        file2Part.append(file2.charAt(file2Index));
                    } else {
                        file2Digits = true;
                        file2Int = file2Int * 10 + Character.digit(file2.charAt(file2Index), 10);
                    }
                }

                comparison = file1Part.toString().compareTo(file2Part.toString());
                if (comparison != 0) {
                    return comparison;
                }

                // First but not the second has digits is considered bigger
                if (file1Digits && !file2Digits) {
                    return 1;
                }

                // Second but not the first has digits is considered smaller
                if (file2Digits && !file1Digits) {
                    return -1;
                }

                // Compare the digits if there were some
                if (file1Int != file2Int) {
                    return file1Int < file2Int ? -1 : 1;
                }

                // Number state is reset for the next round; indices continue where the digit runs
                // ended.
                file1Int = 0;
                file2Int = 0;
                file1Digits = false;
                file2Digits = false;
            }

            return 0;
        }

        public boolean equals(Object obj)
        {
            throw new RuntimeException("attempt to use equals in AlphaNumericFileComparator");
        }
    }
}
