package com.dormelio.gui.imageLoading;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.CFileChooser;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.compatibility.Utils;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.UtilDebug;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * File chooser dialog to select the loaded image. Render a preview of the image.
 * May also include a captured screen image.
 */
public class ImageInputDialog extends CDialog
{

	/**
	 * Maximum permissible image file size in bytes.
	 */
	public final static long MAX_IMAGE_FILE_SIZE = 1024 * 1024 * 2;

	/**
	 * These are shared by all dialogs and matched by tab title. A title that no longer exists
	 * falls back to the first tab.
	 */
	private static String selectedTabName = "";
	private static String selectedPaletteTabName = "";

	private I18n i18n = new I18n(this);

	private JPanel panel1 = new JPanel();
	private BorderLayout borderLayout1 = new BorderLayout();
	private JFileChooser jFileChooser;
	private ImagePreview previewAccessory = null;
	private ImageCapturePanel imageCapture;
	private JTabbedPane imageInputTabs = new JTabbedPane();
	private int modalResult = JFileChooser.CANCEL_OPTION;
	private byte[] imageFileBuffer;
	private String imageFileSuffix;
	private String imageFileName;
	private Frame parentFrame;
	private File imageFile = null;
	private File selectedFile = null;
	private int maxWidth;
	private int maxHeight;
	private int previewWidth = 300;
	private int previewHeight = 200;
	private JTabbedPane imagePalette = new JTabbedPane();
	private JPanel jPanel1 = new JPanel();
	private JPanel paletteControls = new JPanel();
	private JButton cancelPalette = new JButton();
	private JButton blankImage = new JButton();
	private JButton okButton = new JButton();
	private BorderLayout borderLayout2 = new BorderLayout();
	private GridBagLayout gridBagLayout1 = new GridBagLayout();
	private Palettes palettes = null;
	private ImageData selectedPaletteItem = null;
	private ButtonGroup paletteButtonGroup = new ButtonGroup();
	
	private MouseListener mouseListener;
	
	{
	    // Instance initializers run before the constructor body, so the listener exists when
	    // jbInit builds the palette buttons.
	    mouseListener = new MouseAdapter() {
	        public void mouseClicked(MouseEvent e) {
	           selectionListener(e);
	        }
	    };
	}

	/**
	 * Construct the dialog
	 * 
	 * @param frame Parent frame.
	 * @param title Dialog title.
	 */
	public ImageInputDialog(Frame frame, String title, File imageFile, 
	        Palettes palettes, Runnable query,
	        int maxWidth, int maxHeight, 
	        int previewWidth, int previewHeight)
	{
		super(frame, title, true);
		this.imageFile = imageFile;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.previewWidth = previewWidth;
		this.previewHeight = previewHeight;
		
		try {
            // The query runs before palettes is assigned, so if it throws, palettes stays null and
            // no palette panes are built.
            if (query != null) {
                query.run();    
            }
            this.palettes = palettes;
		}
		catch (Throwable t) {
		    if (UtilDebug.PALETTE_LOAD.show()) {
		        Debug.message(this, "<init>", 
		            "Palette query exception: " + Debug.getStackTrace(t));
		    }
		    this.palettes = null;
		}
		
		if (UtilDebug.PALETTE_LOAD.show()) {
		    Debug.message(this, "<init>", 
		        "Got palettes: " + (palettes != null));
	    }

		if (frame == null)
		{
			frame = parentFrame;
		}
		else
		{
			parentFrame = frame;
		}

		try
		{
			jbInit();
		}
		catch (Exception ex)
		{
			Debug.exception(this, "ImageInputDialog", ex, true);
		}
	}

	/**
	 * Construct the dialog with defaults.
	 */
	public ImageInputDialog()
	{
		this(null, "", null, null, null, 200, 150, 200, 150);
	}

	/**
	 * Build the dialog
	 * 
	 * @exception Exception
	 *                If the dialog components cannot be built.
	 */
	void jbInit() throws Exception
	{
		panel1.setLayout(borderLayout1);
		imagePalette.setBackground(SystemColor.control);

		// Compute the size of the chooser dialog based on
		//	a minimum size of 400 x 600.
		computeSize();
		
        cancelPalette
                .setText(i18n.getString("ImageInputDialog.cancelPalette")); //$NON-NLS-1$
		cancelPalette.setToolTipText(i18n.getString("ImageInputDialog.cancelPaletteTip")); //$NON-NLS-1$
		cancelPalette.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelPalette_actionPerformed(e);
			}
		});

        blankImage.setText(i18n.getString("ImageInputDialog.blankImage")); //$NON-NLS-1$
		blankImage.setToolTipText(i18n.getString("ImageInputDialog.blankImageTip")); //$NON-NLS-1$
		blankImage.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				blankImage_actionPerformed(e);
			}
		});

        okButton.setText(i18n.getString("ImageInputDialog.okPalette")); //$NON-NLS-1$
		okButton.setToolTipText(i18n.getString("ImageInputDialog.okPaletteTip")); //$NON-NLS-1$
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okButton_actionPerformed(e);
			}
		});
		okButton.setEnabled(false);
		jPanel1.setLayout(borderLayout2);
		paletteControls.setLayout(gridBagLayout1);

		// This creates jFileChooser, so it must run before the listener is attached below.
		buildImageDialog(imageFile);
		jFileChooser.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				jFileChooser_actionPerformed(e);
			}
		});

		/*
		 * Layout the buttons. An empty filler panel takes up the extra
		 * horizontal space to the left of the buttons.
		 */
		paletteControls.add(new JPanel(), new GridBagConstraint(0, 0, 1, 1, 1, 
		        0.0, GridBagConstraint.CENTER, GridBagConstraint.HORIZONTAL, 
		        new Insets(0, 0, 0, 0), 0, 0));
		paletteControls.add(blankImage, new GridBagConstraint(1, 0, 1, 1, 0.0, 
		        0.0, GridBagConstraint.CENTER, GridBagConstraint.NONE, 
		        new Insets(5, 5, 5, 5), 0, 0));
		paletteControls.add(okButton, new GridBagConstraint(2, 0, 1, 1, 0.0, 
		        0.0, GridBagConstraint.CENTER, GridBagConstraint.NONE, 
		        new Insets(5, 5, 5, 5), 0, 0));
		paletteControls.add(cancelPalette, new GridBagConstraint(3, 0, 1, 1, 
		        0.0, 0.0, GridBagConstraint.CENTER, GridBagConstraint.NONE, 
		        new Insets(5, 5, 5, 5), 0, 0));
		
		// This adds one tab per visible palette to imagePalette. The tab count later decides
		// whether OK and the palette tab appear.
		createPalettes(palettes);
		
		jPanel1.add(paletteControls, BorderLayout.SOUTH);
		jPanel1.add(imagePalette, BorderLayout.CENTER);
		imagePalette.setBorder(new EmptyBorder(0,0,0,0));
		imageInputTabs.add(jFileChooser, i18n.getString("ImageInputDialog.Image_File_Selection"));
		imageInputTabs.add(jPanel1, i18n.getString("ImageInputDialog.Image_Pallette"));
		// The capture tab is optional, so imageCapture may stay null. showModal only compares
		// against it.
		if (ImageCapturePanel.canInstantiate())
		{
			imageCapture = new ImageCapturePanel(this, maxWidth, maxHeight);
			imageCapture.setCancelListener(this);
			imageInputTabs.add(imageCapture, i18n.getString("ImageInputDialog.Screen_Image_Capture"));
		}
		panel1.add(imageInputTabs, BorderLayout.CENTER);
		imageInputTabs.setBorder(new EmptyBorder(0,0,0,0));
		getContentPane().add(panel1);
	}

	/**
	 * Compute the size of the chooser dialog based on the preview accessory
	 * size and a minimum size for the dialog of 600 x 400 pixels.
	 */
	private void computeSize()
	{
		// Example: a 300 x 200 preview gives max(600, 700) x max(400, 450) = 700 x 450. The
		// default 200 x 150 preview stays at the 600 x 400 minimum.
		int ht = Math.max(400, previewHeight + 250);
		int wd = Math.max(600, previewWidth + 400);
		setSize(wd, ht);
	}

	/**
	 * Build the file selection dialog.
	 */
	private void buildImageDialog(File imageFile)
	{
		jFileChooser = new CFileChooser(imageFile);
		// Don't set selected file if it's a directory.
		if (imageFile != null && imageFile.isFile()) setSelectedFile(imageFile);
		jFileChooser.setDialogTitle(i18n.getString("ImageInputDialog.chooserDialogTitle"));
		// Only the image filter is offered; the accept-all filter is removed.
		jFileChooser.resetChoosableFileFilters();
		jFileChooser.removeChoosableFileFilter(jFileChooser.getAcceptAllFileFilter());
		jFileChooser.setFileFilter(new ImageFileFilter());
	}

	/**
	 * Cancel the modal dialog.
	 */
	public void cancelDialog()
	{
		modalResult = JFileChooser.CANCEL_OPTION;
		hide();
		dispose();
	}
	
    /**
     * @see java.awt.Window#dispose()
     */
    public void dispose() {
        // Every exit path ends here: the chooser, blank, palette OK or double-click, and cancel.
        if (previewAccessory != null) {
            previewAccessory.dispose();
            previewAccessory = null;
        }
        
        // Release the images held by the palette buttons
        Enumeration buttonEnum = paletteButtonGroup.getElements();
        while (buttonEnum.hasMoreElements()) {
            Object obj = buttonEnum.nextElement();
            // Flushing the palette button images frees them before the window is disposed.
            if (obj instanceof ImageSelectionButton) {
                ((ImageSelectionButton) obj).flush();
            }
        }

        super.dispose();
    }

	/**
	 * Show the dialog.
	 * 
	 * @return int JFileChooser.APPROVE_OPTION or JFileChooser.CANCEL_OPTION.
	 */
	public int showModal()
	{
		try {

			// The preview is built lazily. dispose() releases it and nulls it, so a later
			// showModal builds a new one.
			if (previewAccessory == null)
			{
				previewAccessory = new ImagePreview(jFileChooser, previewWidth, previewHeight);
				jFileChooser.setAccessory(previewAccessory);
			}

			setModal(true);
			int tabIndex = imageInputTabs.indexOfTab(selectedTabName);
			if (tabIndex < 0 || tabIndex >= imageInputTabs.getTabCount())
			{
				tabIndex = 0;
			}
			imageInputTabs.setSelectedIndex(tabIndex);

			if (imagePalette.getTabCount() > 0)
			{
				tabIndex = imagePalette.indexOfTab(selectedPaletteTabName);
				if (tabIndex < 0 || tabIndex >= imagePalette.getTabCount())
				{
					tabIndex = 0;
				}
				imagePalette.setSelectedIndex(tabIndex);
			}
			else
			{
			    okButton.setVisible(false);
			}
			
			// Remove the palette tab if there are no palettes and no blank
			// button to show on it.
			if (!okButton.isVisible() && !blankImage.isVisible())
			{
			    // The palette tab is removed by its component, so a later call does nothing. The
			    // check relies on okButton having just been hidden when no palette
			    // panes exist.
			    imageInputTabs.remove(jPanel1);
			}


			// This is reset before showing, so closing the window without a button leaves the
			// result as cancel on the chooser tab.
			modalResult = JFileChooser.CANCEL_OPTION;
			if (UtilDebug.PALETTE_LOAD.show()) {
			    Debug.message(this, "showModal", "Showing...");
			}

			setLocationRelativeTo(parentFrame);
			// This blocks until a handler calls dispose(), because the dialog is modal.
			show();
			
			if (UtilDebug.PALETTE_LOAD.show()) {
			    Debug.message(this, "showModal", "  ...end of show.");
			}

			// Rest a tad, so any other components that have just gotten
			// the button click nofication have time to shut down.
			try {Thread.sleep(50);}catch(InterruptedException iex) {}
			
			// The outcome is decided by whichever tab was showing when the dialog closed, not by
			// which control closed it.
			if (imageInputTabs.getSelectedComponent() == imageCapture)
			{
				if (imageCapture.isCancelled())
                {
                    // The saved tab titles are still recorded by the finally block on this early
                    // return.
                    return JFileChooser.CANCEL_OPTION;
                }
				imageFileBuffer = imageCapture.getImageBytes();
				imageFileName = imageCapture.getCaptureName();
				imageFileSuffix = imageCapture.getCaptureSuffix();
				modalResult = JFileChooser.APPROVE_OPTION;
				selectedFile = null;
			}
			else if (imageInputTabs.getSelectedComponent() == jPanel1)
			{
				// The palette handlers have already filled in the bytes, name and suffix, and
				// the result: Cancel leaves it a cancel. selectedFile is cleared because the
				// result is a buffer.
				selectedFile = null;
			}
            else if (imageInputTabs.getSelectedComponent() == jFileChooser)
            {
                // The chooser tab keeps the modalResult set by jFileChooser_actionPerformed.
                selectedFile = jFileChooser.getSelectedFile();
            }

		}
		catch (Exception e)
		{
			Debug.exception(this, "showModal", e, true);
		}
		finally
		{
			// This runs even after an exception, so the next dialog reopens on the tab last shown.
			selectedTabName = imageInputTabs.getTitleAt(imageInputTabs.getSelectedIndex());
			if (imagePalette.getTabCount() > 0)
			{
				selectedPaletteTabName = imagePalette.getTitleAt(imagePalette.getSelectedIndex());
			}
		}
		return modalResult;
	}

	/**
	 * Set the chooser's current directory from the supplied image file, and
	 * select the file if it is a regular file.
	 * 
	 * @param imageFile
	 *                The image file.
	 */
	public void setSelectedFile(File imageFile)
	{
		try
		{
		    if (imageFile != null) {
	            jFileChooser.setCurrentDirectory(imageFile);
		        if (imageFile.isFile()) {
		            jFileChooser.setSelectedFile(imageFile);
		            jFileChooser.ensureFileIsVisible(imageFile);
		        }
		    }
		}
		catch (Exception e)
		{
			Debug.exception(this, "setSelectedFile", e, true, 
			    "Setting_selected_file" + imageFile);
		}
	}

	/**
	 * Get the selection file. May be null if this was a buffer image.
	 */
	public File getSelectedFile() {
	    return selectedFile;
	}
	
	/**
	 * Get the resultant image bytes.
	 * 
	 * @return byte[] The image bytes. May be null if this is a file image. Use
	 *              the getSelectedFile method in that case.
	 */
	public byte[] getImageBytes()
	{
		return imageFileBuffer;
	}

	/**
	 * Get the resultant image file name.
	 * 
	 * @return String
	 *                Image file name only, no path or directory name. May be
	 *                null if none was chosen.
	 */
	public String getImageFileName()
	{
		return imageFileName;
	}

	/**
	 * Get the image file suffix.
	 * 
	 * @return String
	 *                Suffix string including the preceding period. May be null if
	 *                no file name or suffix verifiable.
	 */
	public String getImageFileSuffix()
	{
		return imageFileSuffix;
	}

    /**
     * @return true if the blank button is visible (enabled).
     */
    public boolean isBlankButtonEnabled() {
        // Visibility stands in for enabled. It must be set before showModal, which removes the
        // palette tab when neither OK nor blank is visible.
        return blankImage.isVisible();
    }
        
    /**
     * Enable the button that permits blanking out the onscreen image.
     * 
     * @param b true if the button should be enabled; otherwise not.
     */
    public void enableBlankButton(boolean b) {
        blankImage.setVisible(b);
    }
    

	/**
	 * The chooser could have been cancelled or an image selected. Either way
	 * dismiss the dialog.
	 */
	private void jFileChooser_actionPerformed(ActionEvent e)
	{
		// Any command other than cancel is treated as an approve.
		if (e.getActionCommand().equals(JFileChooser.CANCEL_SELECTION))
		{
			modalResult = JFileChooser.CANCEL_OPTION;
		}
		else
		{
			FileInputStream in;

			try
			{
				int reply = JOptionPane.YES_OPTION;
				// With no file selected, the error shows asynchronously and the return skips
				// dispose(), so the chooser stays up.
				if (jFileChooser.getSelectedFile() == null)
				{
				    ModalDialog.showMessageDialogAsync(JOptionPane.DEFAULT_OPTION, 
				            this, i18n.getString("ImageInputDialog.noFile"), 
				            i18n.getString("ImageInputDialog.noFileTitle"), 
				            JOptionPane.ERROR_MESSAGE);
					return;
				}

				// The size comes from the File, before the stream is opened.
				long fileLength = jFileChooser.getSelectedFile().length();
				// Files over 2,097,152 bytes need confirmation. Declining returns before
				// dispose(), so the dialog stays open for another choice.
				if (fileLength > MAX_IMAGE_FILE_SIZE)
				{
					reply = ModalDialog.showConfirmDialog(this, 
					        i18n.getString("ImageInputDialog.querySize", 
					                new Long(fileLength)),
					        i18n.getString("ImageInputDialog.querySizeTitle"), 
					        JOptionPane.YES_NO_OPTION);
				}
				
				if (reply != JOptionPane.YES_OPTION)
				{
					modalResult = JFileChooser.CANCEL_OPTION;
					return;
				}
				in = new FileInputStream(jFileChooser.getSelectedFile());
				int length = in.available();
				imageFileBuffer = new byte[length];
				in.read(imageFileBuffer);
				in.close();
				imageFileName = jFileChooser.getSelectedFile().getName();
				imageFileSuffix = ImageFileFilter.getEquivalentExtension(jFileChooser.getSelectedFile());
				// Validity is checked after reading. A rejected file clears the buffer but keeps
				// its name and suffix, and the dialog stays open.
				if (!ImageFileFilter.isValidFile(jFileChooser.getSelectedFile()))
				{
					imageFileBuffer = null;
					ModalDialog.showMessageDialogAsync(JOptionPane.DEFAULT_OPTION, 
					        this, 
				            i18n.getString("ImageInputDialog.unableToLoadImage", imageFileName),
				            i18n.getString("ImageInputDialog.unableToLoadTitle"), 
				            JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			catch(FileNotFoundException fe)
			{
				// A vanished file is ignored silently and the dialog stays open.
				return;
			}
			catch(Throwable t)
			{
				Debug.exception(this, "JFileChooser_actionPerformed", t, true);
				return;
			}
			in = null;
			modalResult = JFileChooser.APPROVE_OPTION;
		}
		dispose();
	}

	private void cancelPalette_actionPerformed(ActionEvent e)
	{
		cancelDialog();
	}

	private void blankImage_actionPerformed(ActionEvent e)
	{
		imageFileBuffer = null;
		// Blank returns APPROVE with null bytes, a fixed name and a ".jpg" suffix. Callers must
		// accept a null buffer.
		imageFileName = "blankImage.Text"; //$NON-NLS-1$
		imageFileSuffix = ".jpg"; //$NON-NLS-1$
		modalResult = JFileChooser.APPROVE_OPTION;
		dispose();
	}

    private void okButton_actionPerformed(ActionEvent e)
    {
    	returnSelectedPaletteImage();
    }
	
	/**
	 * Handle the image button being double cliked. Return the image as the
	 * result of the dialog.
	 */
	private void returnSelectedPaletteImage()
	{
		// selectedPaletteItem must be non-null. OK is enabled only after a click sets it, and a
		// double click sets it before calling here.
		imageFile = null;
		imageFileBuffer = selectedPaletteItem.getImageBytes();
		imageFileName = selectedPaletteItem.getPathname();
		// The suffix is taken from the palette item's pathname.
		imageFileSuffix = Utils.getExtensionString(imageFileName);
		modalResult = JFileChooser.APPROVE_OPTION;
		dispose();
	}
	
	/**
	 * Create the palettes of images. These are hierarchical groups of images
	 * allowing the user to select from commonly used images.
	 */
	public void createPalettes(Palettes palettes)
	{
		if (palettes == null)
        {
            return;
        }
		Iterator iteratePalettes = palettes.paletteEntryIterator();
		while(iteratePalettes.hasNext())
		{
			PaletteEntry paletteEntry = (PaletteEntry)iteratePalettes.next();
			// Hidden entries get no tab.
			if (paletteEntry.isVisible())
            {
                addImagePalettePane(paletteEntry);
            }
		}
	}
	
	public void addImagePalettePane(PaletteEntry paletteEntry)
	{
		ImageTable imageTable = ImageTable.tableFromResource(paletteEntry,
		    mouseListener, paletteButtonGroup);
		// A palette whose table cannot be built is skipped without a tab.
		if (imageTable == null)
        {
            return;
        }
		String resourceTitle = paletteEntry.getPackageTitle();
		
		JScrollPane scrollPane = new JScrollPane(imageTable);
		scrollPane.setBorder(new EmptyBorder(0,0,0,0));
		scrollPane.addComponentListener(new ViewportResizeListener(this));
		// With no horizontal scrolling, the table width must follow the viewport (see
		// ViewportResizeListener).
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
		scrollBar.setUnitIncrement(imageTable.getButtonHeight());
		// The page step is rounded down to whole button rows. Example: a block of 100 with
		// 32-pixel buttons gives 3 rows, so 96. Below one row, the default is kept.
		int block = scrollBar.getBlockIncrement();
		block /= imageTable.getButtonHeight();
		if (block > 0)
        {
            scrollBar.setBlockIncrement(block * imageTable.getButtonHeight());
        }
		imagePalette.add(resourceTitle,  scrollPane);
	}
	
	public void selectionListener(MouseEvent e)
	{
		if (e.getSource() instanceof ImageSelectionButton)
		{
			ImageSelectionButton imageSelectionButton = (ImageSelectionButton)e.getSource();
			selectedPaletteItem = imageSelectionButton.getData();
			// A single click only selects and enables OK. A double click returns the image at
			// once.
			if (e.getClickCount() > 1)
			{
				returnSelectedPaletteImage();
			}
			else
			{
				okButton.setEnabled(true);
			}
		}
	}
}
