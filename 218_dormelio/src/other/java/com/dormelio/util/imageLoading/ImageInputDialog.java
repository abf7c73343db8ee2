/*
 * Shows a modal dialog in which the user picks one image from up to three tabs: a file chooser,
 * palettes of ready-made images and, where it can be built, a screen capture panel. The
 * constructor builds every tab through jbInit, and the caller then calls showModal, which blocks
 * until a handler or the dialog closes. Each path leaves its bytes, name and suffix in shared
 * fields for the getters, and sets modalResult to OK_OPTION or NO_OPTION. The titles of the last
 * chosen tab and palette tab are kept in static fields, so the next dialog opens on the same tabs.
 */
package com.dormelio.util.imageLoading;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.compatibility.Utils;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.UtilDebug;
import com.sun.java.util.collections.Iterator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.border.EmptyBorder;

public class ImageInputDialog extends JDialog
{
	/**
	 * Size limit of 2048*1024 = 2,097,152 bytes; a chosen file larger than this makes the user
	 * confirm before it is read.
	 */
	public  static final long MAX_IMAGE_FILE_SIZE = 2048*1024;	// in bytes

	/**
	 * Static, so it is shared by every dialog in the process; showModal writes it in its finally
	 * block and reads it when the dialog is next shown.
	 */
	private static String selectedTabName = "";                 /** currently selected tab */
    private static String selectedPaletteTabName = "";          /** currently selected Palette tab */

	private I18n            i18n = new I18n(this);

    private JPanel          panel1 = new JPanel();
	private BorderLayout    borderLayout1 = new BorderLayout();
    private JFileChooser    jFileChooser;
    private ImageCapturePanel imageCapture;
    private JTabbedPane     imageInputTabs = new JTabbedPane ();
    /**
     * Starts as NO_OPTION, so a dialog closed without any handler setting OK reports a cancel.
     */
    private int             modalResult = JOptionPane.NO_OPTION;
    /**
     * Stays null after the blank-image button, even though the result is OK_OPTION.
     */
    private byte[]          imageFileBuffer;            // any image contained in the file
    private String          imageFileSuffix;            // gif, jpg, or null
    private String          imageFileName;              // name of file to correspond to buffer
    private Frame           parentFrame;                // parent frame for this dialog
    private File            imageFile = null;           // Of the initially given image file, if any
    private File            selectedFile = null;        // Of the image file chosen in the file chooser, if any

    // items related to palette support

    private Palettes        palettes = null;                        // AblePalette posible images
    /**
     * Set by a click on a palette button; returnSelectedPaletteImage reads it, and it can only run
     * after such a click.
     */
    private ImageData       selectedPaletteItem = null;             // image data for palette item selected or chosen
    private JTabbedPane     imagePalette = new JTabbedPane();       // all the palette options
    private JPanel          jPanel1 = new JPanel();                 // panel for palette items and control
    private JPanel          paletteControls = new JPanel();         // panel to hold OK and cancel buttons
    private JButton         cancelPalette = new JButton();
	private JButton	        blankImage = new JButton();
	private JButton         okButton = new JButton();               // Transfer image to panel and exit
	private BorderLayout    borderLayout2 = new BorderLayout();
	private GridBagLayout   gridBagLayout1 = new GridBagLayout();
    private ButtonGroup     paletteButtonGroup = new ButtonGroup();         // group of palette toggle buttons

    private int             maxWidth;                   // of loaded image file or screen capture
    private int             maxHeight;                  // of loaded image file or screen capture
	private int             previewWidth = 300;	        // Preview width and height sizes
	private int             previewHeight = 200;

	// This is the inner class that creates the image selection listener
	private MouseListener mouseListener = new MouseListener()
	{
		public void mouseClicked(MouseEvent e)
		{
			selectionListener (e);
		}
		public void mouseEntered(MouseEvent e){}
		public void mouseExited(MouseEvent e){}
		public void mousePressed(MouseEvent e){}
		public void mouseReleased(MouseEvent e){}
	};


    /**
     * Uses no frame, an empty title, no file, palettes or query, a 200x150 maximum and a 200x150
     * preview.
     */
    public ImageInputDialog()
	{
        this(null,"",null,null,null,200,150,200,150);
	}

	public ImageInputDialog(Frame frame, String title, File imageFile, Palettes palettes, Runnable query,
            int maxWidth, int maxHeight, int previewWidth, int previewHeight)
	{
		// The true flag makes the dialog modal, so show() in showModal blocks until the dialog is
		// hidden or disposed.
		super(frame, title, true);

		this.imageFile = imageFile;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;

		// Leave data that may have come from a preferences structure
        // independent of palettes and blank buttons.

        try
        {
            // The query runs before the palettes are stored. Any Throwable it throws leaves the
            // palettes null, so no palette tabs are built, but the rest of the dialog still works.
            if (query != null)
                query.run();
            this.palettes = palettes;
        } catch (Throwable t)
        {
            if (UtilDebug.PALETTE_LOAD.show())
                Debug.message(this, "<init>", "Palette query exception: " + Debug.getStackTrace(t));
            this.palettes = null;
        }

        if (UtilDebug.PALETTE_LOAD.show())
            Debug.message(this, "<init>", "Got palettes: " + (palettes != null));

		// With a frame, the dialog opens at the frame's top-left corner.
		if (frame == null)
			parentFrame = parentFrame;
		else
		{
			parentFrame = frame;
			setLocation(frame.getLocation());
		}

        try
		{
			// A failure while building the components is only reported, so the constructor still
			// returns a dialog, which may be only partly built.
			jbInit();
		}
		catch(Exception ex)
		{
			Debug.exception(this, "ImageInputDialog", ex, true);
		}
	}

	/**
	 * The order matters: buildImageDialog creates jFileChooser, so the chooser's listener can only
	 * be added after it. Palette tabs are created before the palette panel is added as a tab.
	 */
	void jbInit() throws Exception
	{
		panel1.setLayout(borderLayout1);
		imagePalette.setBackground(SystemColor.control);

        computeSize();

		cancelPalette.setText(i18n.getString("ImageInputDialog.cancelPalette"));
		cancelPalette.setToolTipText(i18n.getString("ImageInputDialog.cancelPaletteTip"));
		cancelPalette.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				cancelPalette_actionPerformed(e);
			}
		});

		blankImage.setText(i18n.getString("ImageInputDialog.blankImage"));
		blankImage.setToolTipText(i18n.getString("ImageInputDialog.blankImageTip"));
        blankImage.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                blankImage_actionPerformed(e);
            }
        });

		okButton.setText(i18n.getString("ImageInputDialog.okPalette"));
		okButton.setToolTipText(i18n.getString("ImageInputDialog.okPaletteTip"));
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				okButton_actionPerformed(e);
			}
		});
		// Stays disabled until a single click on a palette item enables it in selectionListener,
		// so returnSelectedPaletteImage is never reached with no item chosen.
		okButton.setEnabled(false);

		jPanel1.setLayout(borderLayout2);
		paletteControls.setLayout(gridBagLayout1);

		buildImageDialog(imageFile);

		jFileChooser.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jFileChooser_actionPerformed(e);
			}
		});


        // The empty panel in column 0 has horizontal weight 1.0 and fills the spare width, which
        // pushes the three buttons to the right edge.
        paletteControls.add(new JPanel(),new GridBagConstraint(0, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		paletteControls.add(blankImage,new GridBagConstraint(1, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		paletteControls.add(okButton, new GridBagConstraint(2, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		paletteControls.add(cancelPalette, new GridBagConstraint(3, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        createPalettes(palettes);
        jPanel1.add(paletteControls,BorderLayout.SOUTH);


		jPanel1.add(imagePalette,BorderLayout.CENTER);
        imagePalette.setBorder(new EmptyBorder(0, 0, 0, 0));

		imageInputTabs.add(jFileChooser, i18n.getString("ImageInputDialog.Image_File_Selection"));
		imageInputTabs.add(jPanel1, i18n.getString("ImageInputDialog.Image_Pallette"));

        // The capture tab is added only when ImageCapturePanel allows it, so imageCapture stays
        // null otherwise, and the capture branch in showModal then never matches.
        if (ImageCapturePanel.canInstantiate())
        {
            imageCapture = new ImageCapturePanel(this,maxWidth,maxHeight);
            imageCapture.setCancelListener(this);
            imageInputTabs.add(imageCapture, i18n.getString("ImageInputDialog.Screen_Image_Capture"));
        }

		panel1.add(imageInputTabs, BorderLayout.CENTER);
        imageInputTabs.setBorder(new EmptyBorder(0, 0, 0, 0));
		getContentPane().add(panel1);

	}

    /**
     * Sizes the dialog to leave room around the preview, with a floor of 600x400. For example, a
     * 300x200 preview gives max(600, 700) = 700 wide and max(400, 450) = 450 high, while the
     * default 200x150 gives exactly 600x400.
     */
    private void computeSize()
	{
		int ht = Math.max(400, previewHeight + 250);
		int wd = Math.max(600, previewWidth + 400);
		setSize(wd, ht);
	}

	private void buildImageDialog(File imageFile)
	{
		// Build a File Chooser for selecting an image file:

		jFileChooser = new CFileChooser(imageFile);
		// Only an existing regular file is pre-selected; a directory or a missing path just opens
		// the chooser.
		if (imageFile != null && imageFile.isFile())
			setSelectedFile(imageFile);

		jFileChooser.setDialogTitle(i18n.getString("ImageInputDialog.chooserDialogTitle"));
		jFileChooser.resetChoosableFileFilters();
		// Dropping the accept-all filter leaves ImageFileFilter as the only choice, so the list
		// shows only files that filter accepts.
		jFileChooser.removeChoosableFileFilter(jFileChooser.getAcceptAllFileFilter());
		jFileChooser.setFileFilter(new ImageFileFilter());
		jFileChooser.setAccessory(new ImagePreview(jFileChooser, previewWidth, previewHeight));
	}


	/**
	 * Sets the cancel result before closing, so showModal returns NO_OPTION unless a later step
	 * changes it.
	 */
	public void cancelDialog ()
	{
		modalResult = JOptionPane.NO_OPTION;
		hide ();
		dispose();
	}

	/**
	 * Call this after construction and before reading the getters. It returns OK_OPTION only when
	 * a handler or a capture supplied an image.
	 */
	public int showModal()
	{
		try
		{
			setModal (true);

            // set the same tab as last time
            int tabIndex = imageInputTabs.indexOfTab(selectedTabName);
            // indexOfTab gives -1 for a title that is absent, for instance on first use when the
            // stored name is empty, so the first tab is used instead.
            if (tabIndex < 0 || tabIndex >= imageInputTabs.getTabCount())
                tabIndex = 0;
            imageInputTabs.setSelectedIndex(tabIndex);

             if (imagePalette.getTabCount() > 0)
             {
            // set the same tab as last time
                tabIndex = imagePalette.indexOfTab(selectedPaletteTabName);
                if (tabIndex < 0 || tabIndex >= imagePalette.getTabCount())
                    tabIndex = 0;
                imagePalette.setSelectedIndex(tabIndex);
            } else
                okButton.setVisible(false);

            // The palette tab is removed by its component, so a later showing removes nothing more.
            if (!okButton.isVisible() && !blankImage.isVisible())    // no palette and no blank image
                imageInputTabs.remove(jPanel1);

			modalResult = JOptionPane.NO_OPTION;

            if (UtilDebug.PALETTE_LOAD.show())
                Debug.message(this, "showModal", "Showing...");

            // Blocks until a button handler or the file chooser disposes the dialog.
            show();

            if (UtilDebug.PALETTE_LOAD.show())
                Debug.message(this, "showModal", "  ...end of show.");

            try
            {
                // Pauses 50 ms after the dialog closes and before reading results; an interruption
                // is ignored.
                Thread.sleep(50);
            }
            catch (InterruptedException ee)
            {
            }

            // The tab selected when the dialog closed decides where the result comes from. A
            // cancelled capture returns NO_OPTION at once, and the finally block still records the
            // tab names.
            if (imageInputTabs.getSelectedComponent() == imageCapture)
			{
                if (imageCapture.isCancelled())
                    return JOptionPane.NO_OPTION;

                imageFileBuffer = imageCapture.getImageBytes();
                imageFileName = imageCapture.getCaptureName();
                imageFileSuffix = imageCapture.getCaptureSuffix();
                modalResult = JOptionPane.OK_OPTION;
                selectedFile = null;
			} else if (imageInputTabs.getSelectedComponent() == jPanel1)
            {
                // The palette handlers have set the result: Cancel leaves it a cancel.
                selectedFile = null;
            } else if (imageInputTabs.getSelectedComponent() == jFileChooser)
            {
                // Only the file chooser path leaves a selected file; the capture and palette paths
                // reset it to null.
                selectedFile = jFileChooser.getSelectedFile();
            }
		}
		catch (Exception e)
		{
			Debug.exception(this, "showModal", e, true);
		}

		// remember the selected tab for next time

        finally
        {
            // Stores the titles, not the indexes, so the selection is restored by name even when a
            // later dialog has different tabs.
            selectedTabName = imageInputTabs.getTitleAt(imageInputTabs.getSelectedIndex());
            if (imagePalette.getTabCount() > 0)
                selectedPaletteTabName = imagePalette.getTitleAt(imagePalette.getSelectedIndex());
        }

        return modalResult;
	}


	//Set the current file.  If this file exists, it will be the current file in the JFileChooser
	public void setSelectedFile(File imageFile)
	{
		try
		{
			if (imageFile != null)
			{
				jFileChooser.setCurrentDirectory(imageFile);
				if (imageFile.isFile())
				{
					jFileChooser.setSelectedFile(imageFile);
					jFileChooser.ensureFileIsVisible(imageFile);
				}
			}
		}
		catch (Exception e)
		{
			Debug.exception(this, "setSelectedFile", e, true, "Setting_selected_file" + imageFile);
		}
	}

	/**
	 * Null unless the dialog last closed on the file chooser tab.
	 */
	public File getSelectedFile()
	{
		return selectedFile;
	}

	public byte[] getImageBytes()
	{
		return imageFileBuffer;
	}

	public String getImageFileName()
	{
		return imageFileName;
	}

	public String  getImageFileSuffix()
	{
		return imageFileSuffix;
	}

	/**
	 * Reports whether the blank button is visible, not whether it is enabled.
	 */
	public boolean isBlankButtonEnabled()
	{
		return blankImage.isVisible();
	}

	public void enableBlankButton(boolean b)
	{
		blankImage.setVisible(b);
	}

	/**
	 * Handles both chooser buttons. A cancel, or a successful read, disposes the dialog. A refused
	 * size, an invalid image or a read error returns without disposing, so the dialog stays open
	 * for another choice.
	 */
	final void jFileChooser_actionPerformed(ActionEvent e)
	{
		// The chooser sends the command "CancelSelection" for its cancel button; every other
		// command is treated as an approval.
		if (e.getActionCommand().equals(
			"CancelSelection"))
			modalResult = JOptionPane.NO_OPTION;
		else
		{
			FileInputStream in = null;

            try
			{
                // sanity check the file size

                long fileLength = jFileChooser.getSelectedFile().length();              // file size in bytes

                int reply = JOptionPane.YES_OPTION;

                // For example, a 3,000,000-byte file is over the 2,097,152-byte limit, so the user
                // is asked before it is read. Any answer but Yes keeps the dialog open with a
                // cancel result.
                if (fileLength > MAX_IMAGE_FILE_SIZE)                                   // over 2 megabytes query user!
                {
                    reply = JOptionPane.showConfirmDialog (this,
                            i18n.getString ("ImageInputDialog.querySize", new Long(fileLength)),
                            i18n.getString("ImageInputDialog.querySizeTitle"),
                            JOptionPane.YES_NO_OPTION);
                    try
                    {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException e1)
                    {
                    }
                }

                if (reply != JOptionPane.YES_OPTION)
                {
                    modalResult = JOptionPane.NO_OPTION;
                    return;                                         // default to user just mistakenly selecting a large file
                }
				in = new FileInputStream(jFileChooser.getSelectedFile());
				// The buffer is sized from available() and filled by one read call.
				int length = in.available();
				imageFileBuffer  = new byte[length];
				in.read(imageFileBuffer);
				in.close();
				imageFileName = jFileChooser.getSelectedFile().getName();
                imageFileSuffix = ImageFileFilter.getEquivalentExtension(jFileChooser.getSelectedFile());

                // The bytes are read before validity is checked. An invalid file then has its
                // buffer cleared and gets an error message, and modalResult is left as it was.
                if (!ImageFileFilter.isValidFile(jFileChooser.getSelectedFile()))
                {
                    imageFileBuffer = null;
                    JOptionPane.showMessageDialog(null, i18n.getString("ImageInputDialog.unableToLoadImage", imageFileName),
                        i18n.getString("ImageInputDialog.unableToLoadTitle"), JOptionPane.ERROR_MESSAGE);
                     try
                    {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException e1)
                    {
                    }

                    return;
                }
			}
			catch (FileNotFoundException fe)
			{
				// A missing file is ignored without a message, and the dialog stays open.
				return;
			}
			catch (Throwable t)
			{
				Debug.exception(this, "JFileChooser_actionPerformed", t, true);
				return;
			}

			modalResult = JOptionPane.OK_OPTION;
		}

		dispose();
	}


	final void cancelPalette_actionPerformed(ActionEvent e)
	{
		cancelDialog();
	}

	/**
	 * Reports OK with a null buffer, a fixed name and a ".jpg" suffix, so null bytes together with
	 * OK mark a blank image.
	 */
	final void blankImage_actionPerformed(ActionEvent e)
	{
		imageFileBuffer = null;
		imageFileName = "blankImage.Text";
		imageFileSuffix = ".jpg";
		modalResult = JOptionPane.OK_OPTION;
		dispose();
	}

	final void okButton_actionPerformed(ActionEvent e)
	{
        returnSelectedPaletteImage();
    }

    /**
     * Shared by the OK button and a double click. It needs selectedPaletteItem to be set, and it
     * takes the suffix from the item's path name.
     */
    private void returnSelectedPaletteImage()
	{
        imageFile = null;                                               // no Image index into file chooser
        imageFileBuffer = selectedPaletteItem.getImageBytes();          // buffer that would be selected by fileChooser
        imageFileName = selectedPaletteItem.getPathname();              // set by palette member data
        imageFileSuffix = Utils.getExtensionString(imageFileName);
        modalResult = JOptionPane.OK_OPTION;
        dispose();
    }

    /**
     * A null argument adds no tabs. Entries that are not visible are skipped, and the rest become
     * tabs in the iterator's order.
     */
    public void createPalettes (Palettes palettes)
    {
        if (palettes == null)
            return;

        Iterator iteratePalettes = palettes.paletteEntryIterator ();
        while (iteratePalettes.hasNext ())
        {
            PaletteEntry paletteEntry = (PaletteEntry)iteratePalettes.next ();
            if (paletteEntry.isVisible ())
            {
                addImagePalettePane (paletteEntry);
            }
        }
    }

    public void addImagePalettePane (PaletteEntry paletteEntry)
    {
        // If no table can be built for the entry, no tab is added for it.
        ImageTable imageTable = ImageTable.tableFromResource(paletteEntry,mouseListener,paletteButtonGroup);
        if (imageTable == null)
            return;

        String resourceTitle = paletteEntry.getPackageTitle ();

        JScrollPane scrollPane = new JScrollPane (imageTable);
        scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        scrollPane.addComponentListener(new ComponentAdapter()
        {
            // Passes the viewport's new width and height to the table on each resize, so the table
            // can lay out its buttons for the visible area.
            public void componentResized(ComponentEvent e)
            {
                JScrollPane pane = (JScrollPane)e.getSource();
                JViewport viewport = pane.getViewport();
                Component comp = viewport.getComponent(0); //assume only 1 in viewport

                if (comp instanceof ImageTable)
                {
                    ((ImageTable)comp).resizeHarbour (((Rectangle)viewport.getBounds ()).width,(((Rectangle)viewport.getBounds()).height));
                }
            }
        });
        // With no horizontal scrolling, the table has to fit the viewport width; the vertical bar
        // is always shown.
        scrollPane.setHorizontalScrollBarPolicy (JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy (JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        JScrollBar scrollBar = scrollPane.getVerticalScrollBar ();
        scrollBar.setUnitIncrement (imageTable.getButtonHeight ());
        // Rounds the page step down to whole button rows. For example, a 100-pixel block with
        // 32-pixel buttons gives 100 / 32 = 3, so the step is 96. A block smaller than one button
        // gives 0 and leaves the default step in place.
        int block = scrollBar.getBlockIncrement ();
        block /= imageTable.getButtonHeight ();
        if (block > 0)
            scrollBar.setBlockIncrement (block * imageTable.getButtonHeight ());

        imagePalette.add (resourceTitle, scrollPane);
    }

    /**
     * A single click selects an item and enables OK; a double click (click count above 1) returns
     * the item at once. Events from anything other than an ImageSelectionButton are ignored.
     */
    public void selectionListener(MouseEvent e)
    {
        if (e.getSource() instanceof ImageSelectionButton)
        {
            ImageSelectionButton imageSelectionButton = (ImageSelectionButton) e.getSource();
            selectedPaletteItem = imageSelectionButton.getData();
            if (e.getClickCount() > 1)
                returnSelectedPaletteImage();
            else
                okButton.setEnabled(true);
        }
    }

}
