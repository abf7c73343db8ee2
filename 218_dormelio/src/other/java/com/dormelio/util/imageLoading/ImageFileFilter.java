package com.dormelio.util.imageLoading;

import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.compatibility.Utils;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.MimeUtils;
import com.sun.java.util.collections.Collections;
import com.sun.java.util.collections.Comparator;
import com.sun.java.util.collections.HashSet;
import com.sun.java.util.collections.Iterator;
import com.sun.java.util.collections.LinkedList;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

/**
 *
 *  Image file filter with preview and ordering ability.<br>
 *
 */
public class ImageFileFilter extends FileFilter
        implements PropertyChangeListener {
    private final static I18n i18n = new I18n(new Object() {});

    /**
     * Parallel to extensions: entry i here is the MIME type for extensions[i], so both arrays must
     * keep the same length and order. jpeg and tiff each appear twice so that both spellings of
     * their extensions map back to them.
     */
    private final static String[] mimeTypes = {
            "image/apf", "image/bmp", "image/cur", "image/gif", "image/ico",
            "image/jpeg", "image/jpeg", "image/pcx", "image/png",
            "image/psd", "image/targa", "image/tiff", "image/tiff"};
    private final static String[] extensions = {
            "apf", "bmp", "cur", "gif", "ico", "jpg", "jpeg", "pcx", "png",
            "psd", "tga", "tif", "tiff"};

    private String description = null;
    private ImagePreview preview = null;
    private JPanel orderingPanel = null;
    private JPanel previewPanel = new JPanel(new GridBagLayout());
    private TitledBorder border = null;
    private JRadioButton selectedOrder = new JRadioButton();
    private JRadioButton alphaOrder = new JRadioButton();
    private JRadioButton numericOrder = new JRadioButton();
    private ButtonGroup buttonGroup = new ButtonGroup();
    private File[] files = new File[]{};
    private HashSet oldFileSet = new HashSet();
    private LinkedList fileList = new LinkedList();
    private boolean multiMode = false;
    private JComponent accessory = null;


    /**
     *  Constructor for filter supporting multiple files selection with
     *  file ordering.
     *
     */
    public ImageFileFilter() {
        this.multiMode = true;
        description = i18n.getString("ImageFileFilter.description");
        this.border
                = new TitledBorder(i18n.getString("ImageFileFilter.orderingTitle"));
        this.selectedOrder.setText(i18n.getString("ImageFileFilter.selectedOrder"));
        this.alphaOrder.setText(i18n.getString("ImageFileFilter.alphaOrder"));
        this.numericOrder.setText(i18n.getString("ImageFileFilter.numericOrder"));
        this.buttonGroup.add(selectedOrder);
        this.buttonGroup.add(alphaOrder);
        this.buttonGroup.add(numericOrder);

        orderingPanel = new JPanel(new GridBagLayout());
        orderingPanel.setBorder(border);
        orderingPanel.add(selectedOrder, new GridBagConstraint(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        orderingPanel.add(alphaOrder, new GridBagConstraint(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        orderingPanel.add(numericOrder, new GridBagConstraint(0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        // Selection order is the default, so getFiles returns files in the order picked until the
        // user changes it.
        buttonGroup.setSelected(selectedOrder.getModel(), true);
        previewPanel.add(orderingPanel, new GridBagConstraint(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // Hidden until more than one file is selected.
        orderingPanel.setVisible(false);
    }

    /**
     *  Checks whether the file is a directory or a supported image file.
     *
     * @param  f  file to check
     * @return    true if a directory or a supported image file format
     */
    public boolean accept(File f) {
        try {
            if (f == null) {
                return false;
            } else if (f.isDirectory()) {
                return true;
            } else {
                return MimeUtils.isValidFile(f);
            }
        } catch (Exception ex) {
            // Any failure means the file is rejected. An InterruptedException is rejected without
            // being logged.
            if (!(ex instanceof InterruptedException)) {
                Debug.exception(this, "accept", ex, false);
            }
            return false;
        }
    }

    /**
     *  Gets the description of this filter.
     *
     * @return    The description value
     */
    public String getDescription() {
        return description;
    }

    /**
     *  Add image preview & ordering panes to the accessory of parent JFileChooser.<br>
     *  <br>
     *  If no accessory is defined then connect a new image preview pane for single file.<br>
     *  For multiple file selection toggle the visibility of the ordering panel.
     *
     * @param  chooser  JFileChooser to add filter and accessory(s) to.
     * @param imagePaneWidth the width of the image preview pane
     * @param imagePaneHeight the height of the image preview pane
     */
    public void addChoosableFileFilter(JFileChooser chooser,
                                       final int imagePaneWidth,
                                       final int imagePaneHeight) {
        chooser.addChoosableFileFilter(this);
        chooser.addPropertyChangeListener(JFileChooser.FILE_FILTER_CHANGED_PROPERTY, this);

        // Only the first call builds the preview and sets the accessory. Later calls only register
        // the filter and listeners.
        if (accessory == null) {
            preview = new ImagePreview(chooser, imagePaneWidth, imagePaneHeight);
            previewPanel.add(preview, new GridBagConstraint(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            preview.setVisible(true);
            accessory = previewPanel;
            chooser.setAccessory(accessory);
        }

        chooser.addPropertyChangeListener(this);
    }

    /**
     *  Handles PropertyChangeEvents
     *
     * @param  e  the PropertyChangeEvent object
     */
    public void propertyChange(PropertyChangeEvent e) {
        JFileChooser chooser = null;

        // preview is only assigned in addChoosableFileFilter, which is also where this listener is
        // registered.
        preview.propertyChange(e);

        if (e.getSource() instanceof JFileChooser) {
            chooser = (JFileChooser) e.getSource();
            String prop = e.getPropertyName();
            if (prop.equals(JFileChooser.FILE_VIEW_CHANGED_PROPERTY)
                    || prop.equals(JFileChooser.CHOOSABLE_FILE_FILTER_CHANGED_PROPERTY)
                    || prop.equals(JFileChooser.DIRECTORY_CHANGED_PROPERTY)
                    || prop.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)
                    || prop.equals(JFileChooser.SELECTED_FILES_CHANGED_PROPERTY)) {
                files = chooser.getSelectedFiles();
                HashSet current = new HashSet(files.length);
                for (int i = 0; i < files.length; i++) {
                    current.add(files[i]);
                }

                // The change is diffed against the previous selection rather than rebuilt. This
                // way files already chosen keep their position and new ones go to the end. Files
                // added in a single event are appended in HashSet iteration order.
                HashSet added = (HashSet) current.clone();
                HashSet removed = (HashSet) oldFileSet.clone();
                added.removeAll(oldFileSet);
                removed.removeAll(current);
                for (Iterator iter = removed.iterator(); iter.hasNext();) {
                    File file = (File) iter.next();
                    this.fileList.remove(file);
                }
                for (Iterator iter = added.iterator(); iter.hasNext();) {
                    File file = (File) iter.next();
                    this.fileList.add(file);
                }
                oldFileSet = current;
                // The preview and the ordering panel share grid cell 0,0, so only one is shown:
                // the preview for zero or one file, the ordering choice for more.
                preview.setVisible((files.length <= 1));
                orderingPanel.setVisible((files.length > 1));
            }
            //refresh the preview panel
            previewPanel.repaint();
        }
    }

    /**
     * Returns the extension of the first row whose MIME type matches, so image/jpeg gives "jpg"
     * and image/tiff gives "tif". Returns an empty string for an unknown or null type.
     */
    public static String getEquivalentExtension(File f) {
        String type = Platform.getMimeType(f);
        int ix;
        for (ix = 0; ix < mimeTypes.length; ix++) {
            if (mimeTypes[ix].equals(type)) {
                return extensions[ix];
            }
        }
        return "";
    }

    public static String getMimeType(String filename) {
        // The "a." prefix makes sure the string always contains a dot, so a bare extension such as
        // "png" is looked up as "a.png". Matching ignores case.
        String localSuffix = Utils.getExtensionString("a." + filename);
        int ix = 0;
        for (ix = 0; ix < extensions.length; ix++) {
            if (extensions[ix].equalsIgnoreCase(localSuffix)) {
                return mimeTypes[ix];
            }
        }

        // Any extension not in the table falls back to this generic binary type.
        return "application/x-octet-stream";
    }

    public static boolean isValidFile(File f) {
        String type = null;

        // Any exception while resolving the type counts as an unsupported file. A null type never
        // matches.
        try {
            type = Platform.getMimeType(f);
            return isValidMimeType(type);
        } catch (Exception ex) {
            return false;
        }
    }


    public static boolean isValidMimeType(String type) {
        int ix = 0;
        for (ix = 0; ix < mimeTypes.length; ix++) {
            if (mimeTypes[ix].equals(type)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if the filename has a supported extension
     * 
     * @param filename the filename to check
     * @return <code>true</code> if a supported extension is found
     */
    public static boolean isValidExtension(String filename) {
        // Same "a." prefix as getMimeType, so a bare extension is accepted as well as a full file
        // name.
        String localSuffix = Utils.getExtensionString("a." + filename);
        for (int ix = 0; ix < extensions.length; ix++) {
            if (extensions[ix].equalsIgnoreCase(localSuffix)) {
                return true;
            }
        }

        return false;
    }

    /**
     *  Gets the files attribute of the ImageFileFilter object
     *
     *  <br><br><b>Note:</b><br>
     *     An empty array is returned if no files have been selected
     *
     * @return    The files value
     */
    public File[] getFiles() {
        Comparator comparator = null;
        // Works on a copy so that sorting never disturbs fileList, which keeps the order in which
        // files were selected.
        LinkedList newFileList = (LinkedList) this.fileList.clone();

        // The ButtonGroup allows only one order at a time. With "selected order" chosen, the list
        // is returned unsorted.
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

        // The array is filled in place if it is large enough; otherwise a new one is allocated.
        // The result is also kept in the files field.
        this.files = (File[]) newFileList.toArray(this.files);

        return files;
    }

    /**
     *  File comparator for alphabetical ordering of file names.
     *
     */
    class AlphaFileComparator implements Comparator {
        /**
         *  Compares the lower-cased names of the files using String.compareTo().
         *
         * @param  o1  File to compare
         * @param  o2  File to compare to o1
         * @return     a negative value, zero, or a positive value if o1 is less than,
         *       equal to, or greater than o2.
         */
        public int compare(Object o1, Object o2) {
            // Names are lower-cased, so the order ignores case.
            String file1 = ((File) o1).getName().toLowerCase();
            String file2 = ((File) o2).getName().toLowerCase();

            return file1.compareTo(file2);
        }

        /**
         * These comparators do not support equals; calling it always throws.
         */
        public boolean equals(Object obj) {
            throw new RuntimeException("attempt to use equals in AlphaFileComparator");
        }
    }

    /**
     *  File comparator for alphanumeric ordering of file names.
     *
     */
    class AlphaNumericFileComparator implements Comparator {
        /**
         *  Compares two files as follows.<br><br>
         *  The lower-cased names are scanned in segments: the non-digit text is
         *  collected and compared as a string, then the contiguous digits that
         *  follow are parsed as a single number and compared numerically.<br><br>
         *
         * @param  o1  File to compare
         * @param  o2  File to compare to o1
         * @return     a negative value, zero, or a positive value if o1 is less than,
         *       equal to, or greater than o2.
         */
        public int compare(Object o1, Object o2) {
            int comparison = 0;
            long file1Int = 0;
            long file2Int = 0;
            boolean file1Digits = false;
            boolean file2Digits = false;

            // The text buffers are not cleared between segments, so each comparison covers all the
            // text read so far in that name.
            StringBuffer file1Part = new StringBuffer();
            StringBuffer file2Part = new StringBuffer();

            int file1Index = 0;
            int file2Index = 0;


            String file1 = ((File) o1).getName().toLowerCase();
            String file2 = ((File) o2).getName().toLowerCase();

            // Once either name runs out, the names compare equal. For example, "a1" and "a1b" tie.
            while (file1Index < file1.length()
                    && file2Index < file2.length()) {
                //more chars to compare
                for (; file1Index < file1.length(); file1Index++) {
                    // A digit run is read as one number, so "img2" sorts before "img10": the text
                    // "img" is equal, then 2 is compared with 10. Character.isDigit also accepts
                    // non-ASCII digits.
                    if (Character.isDigit(file1.charAt(file1Index))) {
                        file1Digits = true;
                        file1Int = file1Int * 10 + Character.digit(
                                file1.charAt(file1Index), 10);
                    } else {
                        // Text is collected only until a digit run starts. The first non-digit
                        // after the digits ends the segment and is read in the next pass.
                        if (!file1Digits) {
                            file1Part.append(file1.charAt(file1Index));
                        } else {
                            //end of digit sequence
                            break;
                        }
                    }
                }


                for (; file2Index < file2.length(); file2Index++) {
                    if (Character.isDigit(file2.charAt(file2Index))) {
                        file2Digits = true;
                        file2Int = file2Int * 10 + Character.digit(
                                file2.charAt(file2Index), 10);
                    } else {
                        if (!file2Digits) {
                            file2Part.append(file2.charAt(file2Index));
                        } else {
                            //end of digit sequence
                            break;
                        }
                    }
                }

                comparison = file1Part.toString().compareTo(file2Part.toString());
                //if the text parts differ return the difference
                if (comparison != 0) {
                    return comparison;
                } else {
                    //if just 1 file have number then it's bigger
                    if (file1Digits && !file2Digits) {
                        return 1;
                    } else {
                        if (file2Digits && !file1Digits) {
                            return -1;
                        } else if (file1Int != file2Int) {
                            return file1Int < file2Int ? -1 : 1;
                        }
                    }

                    // The numbers and flags are reset for the next segment, while the text buffers
                    // carry over.
                    file1Int = 0;
                    file2Int = 0;
                    file1Digits = false;
                    file2Digits = false;
                }
            }

            return 0;
        }

        public boolean equals(Object obj) {
            throw new RuntimeException("attempt to use equals in AlphaNumericFileComparator");
        }
    }
}
