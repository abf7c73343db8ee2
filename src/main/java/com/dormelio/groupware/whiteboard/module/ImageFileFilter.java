/*
 * Filters a JFileChooser's entries to traversable directories and valid files, and rejects PICT
 * files unless PICT import is available. It also supplies an accessory panel that shows an image
 * preview for a single selection, or ordering choices when several files are selected.
 * addChoosableFileFilter registers this object as both a choosable filter and a property listener,
 * and builds the preview once. propertyChange then keeps fileList in the order files were picked,
 * and swaps the accessory and multi-selection as this filter is chosen or left. getFiles returns
 * that list, sorted by name or by name with numeric runs when the user picks one of those orders.
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.whiteboard.AbstractWBFileFilter;
import com.dormelio.gui.imageLoading.ImagePreview;
import com.dormelio.gui.imageLoading.PICTImporter;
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
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * A <code>FileFilter</code> that also can provide an
 * image <code>FilePreview</code> for image files.<br>
 * <br>
 * It also allows for selection of multiple files - and some control for 
 * how those selected files are ordered.<br>
 * <br>
 * Non-image <code>File</code>s are filtered by file type.
 *
 */
public class ImageFileFilter extends AbstractWBFileFilter
        implements PropertyChangeListener
{
    private final static I18n i18n = I18n.create(new Object(){});
    
    /**
     * Localized text fetched once in the constructor and returned unchanged by getDescription.
     */
    private String description = null;

    private ImagePreview preview = null;
    private JPanel orderingPanel = null;
    /**
     * Holds both the ordering panel and the preview in the same grid cell. propertyChange shows
     * one or the other by toggling visibility, and this panel is what gets installed as the
     * chooser accessory.
     */
    private JPanel previewPanel = new JPanel(new GridBagLayout());
    private TitledBorder border = null;
    /**
     * The three buttons share buttonGroup, so at most one order is selected at a time; getFiles
     * reads them when it is called, not when they change.
     */
    private JRadioButton selectedOrder = new JRadioButton();
    private JRadioButton alphaOrder = new JRadioButton();
    private JRadioButton numericOrder = new JRadioButton();
    private ButtonGroup buttonGroup = new ButtonGroup();
    
    /**
     * Latest selection array written by propertyChange; getFiles also hands it to toArray as the
     * target array.
     */
    private File files[] = new File[0];
    /**
     * Selection seen at the previous chooser event; comparing the new selection against it shows
     * which files were added or removed since then.
     */
    private HashSet oldFileSet = new HashSet();
    /**
     * Currently selected files in the order they first showed up in a selection event; removed
     * files drop out and new ones are appended at the end.
     */
    private LinkedList fileList = new LinkedList();
    
	public ImageFileFilter()
    {
        super("wbd");

        // multiMode is inherited; propertyChange passes it to setMultiSelectionEnabled when this
        // filter becomes the active one.
        multiMode = true;
        
        /*
         * PLATFORM_REFERENCE: no multiple selection on platform 2
         * below Java 1.3.1
         */
		if (Platform.getPlatform() == Platform.PLATFORM_MACINTOSH
		        && !Platform.checkJavaVersion("1.3.1+"))
		{
		    multiMode = false;
		}
	    
		description = i18n.getString("ImageFileFilter.description");

		border = new TitledBorder(
            i18n.getString("ImageFileFilter.orderingTitle"));

        selectedOrder.setText(
            i18n.getString("ImageFileFilter.selectedOrder"));
        alphaOrder.setText(
            i18n.getString("ImageFileFilter.alphaOrder"));
        numericOrder.setText(
            i18n.getString("ImageFileFilter.numericOrder"));
            
        buttonGroup.add(selectedOrder);
        buttonGroup.add(alphaOrder);
        buttonGroup.add(numericOrder);
        
        // Each button gets its own row (gridy 0, 1, 2) in a single column.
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

        //
        // default to the order in which the files were selected
        //
        buttonGroup.setSelected(selectedOrder.getModel(), true);
        
        // The ordering panel takes cell 0,0; addChoosableFileFilter later puts the preview into
        // the same cell.
        previewPanel.add(
            orderingPanel,
            new GridBagConstraint(
                0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Stays hidden until propertyChange sees more than one selected file.
        orderingPanel.setVisible(false);
	}

	/**
	 * Allows all traversable directories and all valid files, except
	 * PICT files when PICT import is not supported.
	 * @param f File to filter
	 * @return boolean
	 */
	public boolean accept(File f)
	{
        try
        {
            // Checks run in order: null is rejected, traversable directories pass so the user can
            // navigate, invalid files fail, non-PICT files pass, and PICT files pass only if
            // PICTImporter reports support.
            if (f == null) return false; 
    
            if (Platform.isTraversableDirectory(f)) return true;
    
            if (!MimeUtils.isValidFile(f)) return false;
    
            if (!PICTImporter.isPICT(f)) return true;
            
            return PICTImporter.isSupported();
        }
        catch(Exception ex)
        {
            // Any exception rejects the file; only an InterruptedException goes unlogged.
            if (!(ex instanceof InterruptedException))
            {
                Debug.exception(this, "accept", ex, false);
            }

            return false; 
        }
	}

	/**
	 * The description of this filter
	 * @return String
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * {@inheritDoc}
	 */
	public void dispose()
	{
		// Acts only once an accessory has been built. Clearing accessory lets a later
		// addChoosableFileFilter build a fresh preview.
		if (accessory != null)
		{
            if (preview != null)
            {
                preview.dispose();
            }
            
            preview = null;
            accessory = null;
		}
	}

    public void addChoosableFileFilter(JFileChooser chooser)
    {
        chooser.addChoosableFileFilter(this);
        chooser.addPropertyChangeListener(this);
        
        // The preview is built on the first call, or after dispose; later calls only register the
        // filter and the listener.
        if (accessory == null)
        {
            preview = new ImagePreview(chooser, 200, 300);
            
            previewPanel.add(
                preview,
                new GridBagConstraint(
                    0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            preview.setVisible(true); 
            
            accessory = previewPanel;
            // Installs the accessory right away; propertyChange swaps it out again when another
            // filter is chosen.
            chooser.setAccessory(getAccessory());
        }
    }

    /**
     * Passes off the event to the <code>FilePreview</code> instance - which listens
     * for file selection events and will adjust the view accordingly.<br>
     * <br>
     * Also tracks the selected files and swaps the chooser's accessory
     * component when this filter is selected or deselected.<br>
     * <br>
     * If there is more than one file selected, the preview pane is hidden and
     * the ordering options are shown instead.
     * 
     * @param e PropertyChangeEvent
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        String prop = e.getPropertyName();
        JFileChooser chooser = null;

        super.propertyChange(e);

        // preview is null until addChoosableFileFilter has run, so earlier events skip it.
        if (preview != null)
        {
            preview.propertyChange(e);
        }

        if (e.getSource() instanceof JFileChooser)
        {
            chooser = (JFileChooser) e.getSource();

            /*
             * any of these changes could cause an added file or
             * changed directory state, and so require(?) an adjustment
             * of the preview state.
             */
            if (prop.equals(JFileChooser.FILE_VIEW_CHANGED_PROPERTY)
                || prop.equals(JFileChooser.CHOOSABLE_FILE_FILTER_CHANGED_PROPERTY)
                || prop.equals(JFileChooser.DIRECTORY_CHANGED_PROPERTY)
                || prop.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY) 
                || prop.equals(JFileChooser.SELECTED_FILES_CHANGED_PROPERTY) )
            {            
                // When no array of selected files is reported, the single selected file, if there
                // is one, is wrapped as a one-element array.
                files = chooser.getSelectedFiles();
                if (files == null || files.length == 0)
                {
                    File file = chooser.getSelectedFile();

                    if (file != null)
                    {
                        // there is a single file already selected
                        files = new File[1];
                        files[0] = file;
                    }
                }

                // Diffs the new selection against oldFileSet rather than rebuilding fileList, so
                // files that stay selected keep their position. Example: with fileList [a, b] and
                // a new selection {b, c}, a is removed and c appended, giving [b, c].
                HashSet current = new HashSet(files.length);
                for (int i = 0; i < files.length; i++) 
                {
                    current.add(files[i]);
                }
                
                HashSet added = (HashSet)current.clone();
                HashSet removed = (HashSet)oldFileSet.clone();

                added.removeAll(oldFileSet);
                removed.removeAll(current);
                
                Iterator iter = removed.iterator();
                
                while (iter.hasNext()) 
                {
                    File file = (File)iter.next();
                    // LinkedList.remove drops the first equal File and leaves the rest in order.
                    fileList.remove(file);
                }

                // Files added in the same event are appended in HashSet iteration order, which is
                // unspecified. Only files picked in separate events get a defined order relative
                // to each other.
                iter = added.iterator();
                
                while (iter.hasNext()) 
                {
                    File file = (File)iter.next();
                    fileList.add(file);
                }

                // Must be stored after the diff so the next event compares against this selection.
                oldFileSet = current;
                
                if (preview != null)
                {
                    // With zero or one file the preview shows; with two or more, the ordering
                    // panel takes its place in the shared cell.
                    preview.setVisible(files.length <= 1);
                }

                orderingPanel.setVisible(files.length > 1);
            }
            
            if (e.getPropertyName().equals(
                JFileChooser.FILE_FILTER_CHANGED_PROPERTY))
            {
                chooser = (JFileChooser)e.getSource();

                // On activation, hides whatever accessory the chooser had, installs this filter's
                // panel, and sets multi-selection from multiMode. On deactivation, acting only if
                // this panel is still installed, it removes the panel and turns multi-selection
                // off.
                if (e.getNewValue() == this 
                    && chooser.getAccessory() != getAccessory())
                {
                    if (chooser.getAccessory() != null)
                    {
                        chooser.getAccessory().setVisible(false);
                    }
                    
                    chooser.setAccessory(getAccessory());
                    
                    if (chooser.getAccessory() != null)
                    {
                        chooser.getAccessory().setVisible(true);
                    }
                    
                    // multiple selection follows multiMode when this filter
                    // becomes active
                    chooser.setMultiSelectionEnabled(multiMode);
                    chooser.invalidate();
                }
                else if (e.getOldValue() == this 
                         && chooser.getAccessory() == getAccessory())
                {
                    chooser.getAccessory().setVisible(false);
                    chooser.setAccessory(null);
                    chooser.setMultiSelectionEnabled(false);
                }
            }
            
            previewPanel.repaint();
        }
    }
    
    public File [] getFiles()
    {
        Comparator comparator = null;

        // Sorts a copy, so fileList keeps the selection order for later calls or for a switch back
        // to "selected order".
        LinkedList newFileList = (LinkedList)fileList.clone();
        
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

            // If neither sorting button is selected the comparator stays null and the list keeps
            // its selection order.
            if (comparator != null)
            {
                Collections.sort(newFileList, comparator);
            }
        }

        // toArray fills the files array if it is large enough, otherwise it allocates a new File
        // array; either way files then holds the returned result.
        files = (File [])newFileList.toArray(files);
        
        return files;
    }

    /**
     * Compares lowercased names character by character, so "B.png" follows "a.png", and "page10"
     * sorts before "page2" because '1' is less than '2'.
     */
    class AlphaFileComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            String file1 = ((File)o1).getName().toLowerCase();
            String file2 = ((File)o2).getName().toLowerCase();
            return file1.compareTo(file2);
        }
        
        public boolean equals(Object obj)
        {
            throw new RuntimeException(
                "attempt to use equals in AlphaFileComparator");
        }
    }
    
    /**
     * Compares names as alternating text and number runs, with numbers compared by value, so
     * "page2" sorts before "page10".
     */
    class AlphaNumericFileComparator implements Comparator
    {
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
            
            // Each round reads, from both names, the text up to and including the next run of
            // digits, then compares the two.
            while (file1Index < file1.length() && file2Index < file2.length())
            {
                // Non-digits are appended until the first digit. Once digits have been seen, the
                // next non-digit ends the round and is left for the next round. Digits build a
                // decimal value, e.g. "10" gives 1*10+0 = 10.
                for (;file1Index < file1.length(); file1Index++)
                {
                    if (!Character.isDigit(file1.charAt(file1Index)))
                    {
                        if (file1Digits)
                        {
                            break;
                        }
                        
                        file1Part.append(file1.charAt(file1Index));
                    }
                    else
                    {
                        file1Digits = true;                        
                        file1Int = file1Int * 10 + 
                            Character.digit(file1.charAt(file1Index), 10); 
                    }
                }

                for (;file2Index < file2.length(); file2Index++)
                {
                    if (!Character.isDigit(file2.charAt(file2Index)))
                    {
                        if (file2Digits)
                        {
                            break;
                        }
                        
                        file2Part.append(file2.charAt(file2Index));
                    }
                    else
                    {
                        file2Digits = true;                        
                        file2Int = file2Int * 10 + 
                            Character.digit(file2.charAt(file2Index), 10); 
                    }
                }
                

                // The text buffers are never cleared, so they hold all text read so far. Earlier
                // rounds already matched, so only the newest text can make this comparison differ.
                comparison = file1Part.toString().compareTo(file2Part.toString());
                
                if (comparison != 0)
                {
                    return comparison;
                }
                
                // When the text is equal, a name with a number sorts after one without, e.g. "a"
                // before "a1"; otherwise the smaller number comes first.
                if (file1Digits && !file2Digits)
                {
                    return 1;
                }
                else if (file2Digits && !file1Digits)
                {
                    return -1;
                }
                else if (file1Int != file2Int)
                {
                    return file1Int < file2Int ? -1 : 1;
                }
                
                // The number state resets for each round. The loop stops as soon as either name is
                // used up, and 0 is returned if no round differed.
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
