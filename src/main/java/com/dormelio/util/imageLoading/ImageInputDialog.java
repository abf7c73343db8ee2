package com.dormelio.util.imageLoading;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.compatibility.Utils;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.UtilDebug;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Iterator;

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
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

/**
 * Simple dialog for choosing image file. Upon return, getSelectedFile()
 * returns a File object for the chosen image file, getImageBytes()
 * returns a byte array with the binary image contents, and
 * getImageFileSuffix() returns the file extension of the file upon
 * which the image content is based.
 */
public class ImageInputDialog extends JDialog
{
  // public constants

  /** Max file size without a warning  */
  public static final long MAX_IMAGE_FILE_SIZE = 2 * 1024 * 1024;  // bytes

  /**
   * These are static, so they carry the last selected tab titles from one dialog to the next. An
   * empty title matches no tab, and showModal then falls back to index 0.
   */
  private static String selectedTabName = "";

  private static String selectedPaletteTabName = "";

  /**
   * the internationalization helper
   */
  private I18n i18n = new I18n(this);

  //private fields

  /*
   * widgets for the image selection panel
   */

  private JFileChooser jFileChooser;

  private ImageCapturePanel imageCapture;

  private JTabbedPane imageInputTabs = new JTabbedPane();

  private JPanel panel1 = new JPanel();

  private BorderLayout borderLayout1 = new BorderLayout();

  /**
   * Until a handler approves, the result is CANCEL_OPTION.
   */
  private int modalResult = JFileChooser.CANCEL_OPTION;

  /** selected image file name */
  private File selectedFile;

  /** selected image file buffer */
  private byte[] imageFileBuffer;

  /** selected image file suffix */
  private String imageFileSuffix;

  /** selected image file name */
  private String imageFileName;

  /** image file */
  private File imageFile = null;

  /** maximum width of the image */
  private int maxWidth;

  /** maximum height of the image */
  private int maxHeight;

  /** width of the preview image */
  private int previewWidth = 300;

  /** height of the preview image */
  private int previewHeight = 200;

  /*
   * widgets and classes for the palette panel
   */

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

  private MouseListener mouseListener = new MouseAdapter()
    {
      public void mouseReleased(MouseEvent me)
      {
        selectionListener(me);
      }
    };

  private Frame parentFrame;

  //public methods

  /** @param parent parent frame
      @param title dialog title
      @param imageFile image file for initial load and file chooser location
      @param palettes imagePalettes configuration, may be <code>null</code>
      @param query optional method that performs the query on the palettes
                   config to refresh the resources.  This method is called
                   in a manner that guaranttes construction of the dialog
                   will not be interrupted.
      @param maxWidth maximum allowed width of the image
      @param maxHeight maximum allowed height of the image
      @param previewWidth width of the (Preview) image
      @param previewHeight height of the (Preview) image
  */
  public ImageInputDialog(Frame parent, String title, File imageFile,
                          Palettes palettes, Runnable query,
                          int maxWidth, int maxHeight,
                          int previewWidth, int previewHeight)
  {
    super(parent, title, true);

    this.imageFile = imageFile;
    this.maxWidth = maxWidth;
    this.maxHeight = maxHeight;
    this.previewWidth = previewWidth;
    this.previewHeight = previewHeight;

    // If needed, perform the preperatory query of the palettes
    try
    {
      // refresh the resources in the palette
      if (query != null) query.run();
      // Palettes are kept only if the refresh query ran without throwing. Any Throwable leaves the
      // dialog with no palette tabs.
      this.palettes = palettes;
    }
    catch (Throwable t)
    {
      if (UtilDebug.PALETTE_LOAD.show())
        Debug.message(this, "<init>", "Palette query exception: " + Debug.getStackTrace(t));
      // no palettes
      this.palettes = null;
    }

    if (UtilDebug.PALETTE_LOAD.show())
      Debug.message(this, "<init>", "Got palettes: " + (palettes!=null));

    if (parent == null)
    {
      parent = parentFrame;  // use existing value
    }
    else
    {
      parentFrame = parent; // reset
      // The dialog opens at the parent's top-left corner.
      setLocation(parent.getLocation());
    }

    try
    {
      // Build errors are logged and construction goes on, so the dialog may be incomplete.
      jbInit();
    }
    catch (Exception exAny)
    {
      Debug.exception(this, "ImageInputDialog", exAny, true);
    }
  }

  /** Creates a dialog with default settings */
  public ImageInputDialog()
  {
    // The defaults are max 200x150 and preview 200x150. computeSize then gives max(600, 200+400) =
    // 600 wide and max(400, 150+250) = 400 high.
    this(null, "", null, null, null, 200, 150, 200, 150);
  }

  void jbInit() throws Exception
  {
    panel1.setLayout(borderLayout1);
    imagePalette.setBackground(SystemColor.control);

    // This must run after the constructor has stored the preview size.
    computeSize();
    cancelPalette.setText(i18n.getString("ImageInputDialog.cancelPalette"));
    cancelPalette.setToolTipText(i18n.getString("ImageInputDialog.cancelPaletteTip"));
    cancelPalette.addActionListener
    (
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e) { cancelPalette_actionPerformed(e); }
      }
    );

    blankImage.setText(i18n.getString("ImageInputDialog.blankImage"));
    blankImage.setToolTipText(i18n.getString("ImageInputDialog.blankImageTip"));
    blankImage.addActionListener
    (
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e) { blankImage_actionPerformed(e); }
      }
    );

    okButton.setText(i18n.getString("ImageInputDialog.okPalette"));
    okButton.setToolTipText(i18n.getString("ImageInputDialog.okPaletteTip"));
    okButton.addActionListener
    (
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e) { okButton_actionPerformed(e); }
      }
    );
    // OK stays disabled until a palette item is selected.
    okButton.setEnabled(false);

    jPanel1.setLayout(borderLayout2);
    paletteControls.setLayout(gridBagLayout1);

    // This creates jFileChooser, so it must come before the listener is added below.
    buildImageDialog(imageFile);

    jFileChooser.addActionListener
    (
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e) { jFileChooser_actionPerformed(e); }
      }
    );

    // The empty panel at column 0 takes all extra width (weightx 1.0), which pushes the buttons to
    // the right.
    paletteControls.add
    (
      new JPanel(),
      new GridBagConstraint
      (
        0, 0, 1, 1, 1.0, 0.0, GridBagConstraint.CENTER, GridBagConstraint.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0  // no insets
      )
    );

    paletteControls.add
    (
      blankImage,
      new GridBagConstraint
      (
        1, 0, 1, 1, 0.0, 0.0, GridBagConstraint.CENTER, GridBagConstraint.NONE,
        new Insets(5, 5, 5, 5), 0, 0
      )
    );

    paletteControls.add
    (
      okButton,
      new GridBagConstraint
      (
        2, 0, 1, 1, 0.0, 0.0, GridBagConstraint.CENTER, GridBagConstraint.NONE,
        new Insets(5, 5, 5, 5), 0, 0
      )
    );

    paletteControls.add
    (
      cancelPalette,
      new GridBagConstraint
      (
        3, 0, 1, 1, 0.0, 0.0, GridBagConstraint.CENTER, GridBagConstraint.NONE,
        new Insets(5, 5, 5, 5), 0, 0
      )
    );

    // Populate the imagePalette with images
    createPalettes(palettes);

    jPanel1.add(paletteControls, BorderLayout.SOUTH);
    jPanel1.add(imagePalette, BorderLayout.CENTER);
    imagePalette.setBorder(new EmptyBorder(0, 0, 0, 0));


    // The tab order matters: showModal removes index 1 to drop the palette tab, so the chooser
    // must stay first and the palette second.
    imageInputTabs.add(jFileChooser,
                       i18n.getString("ImageInputDialog.Image_File_Selection"));

    imageInputTabs.add(jPanel1,
                       i18n.getString("ImageInputDialog.Image_Pallette"));

    // only add this if its available
    if (ImageCapturePanel.canInstantiate())
    {
      // The capture tab exists only when the panel can be created, so imageCapture may stay null.
      imageCapture = new ImageCapturePanel(this, maxWidth, maxHeight);
      imageCapture.setCancelListener(this);
      imageInputTabs.add(imageCapture,
                         i18n.getString("ImageInputDialog.Screen_Image_Capture"));
    }

    panel1.add(imageInputTabs, BorderLayout.CENTER);
    imageInputTabs.setBorder(new EmptyBorder(0, 0, 0, 0));

    getContentPane().add(panel1);
  }

  private void computeSize()
  {
    // The dialog grows with the preview but never goes below 600x400. For example, a 300x200
    // preview gives 700x450.
    int ht = Math.max(400, previewHeight + 250);
    int wd = Math.max(600, previewWidth + 400);

    setSize(wd, ht);
  }

  private void buildImageDialog(File initialFile)
  {
    jFileChooser =  new CFileChooser(initialFile);

    if (initialFile != null)
    {
      if (initialFile.isFile()) setSelectedFile(initialFile);
    }

    jFileChooser.setDialogTitle(i18n.getString("ImageInputDialog.chooserDialogTitle"));
    jFileChooser.resetChoosableFileFilters();
    jFileChooser.removeChoosableFileFilter(jFileChooser.getAcceptAllFileFilter());
    jFileChooser.setFileFilter(new ImageFileFilter());


    ImagePreview preview =
      new ImagePreview(jFileChooser, previewWidth, previewHeight);
    jFileChooser.setAccessory(preview);
  }

  public void cancelDialog()
  {
    modalResult = JFileChooser.CANCEL_OPTION;
    hide();
    dispose();
  }

  public int showModal()
  {
    try
    {
      setModal(true);

      // make sure there is a valid tab selected
      int selIdx = imageInputTabs.indexOfTab(selectedTabName);
      // indexOfTab gives -1 for an unknown title, for example on first use or when a remembered
      // tab is absent this time.
      if ((selIdx<0) || (selIdx>=imageInputTabs.getTabCount()))
        selIdx = 0;
      imageInputTabs.setSelectedIndex(selIdx);

      if (imagePalette.getTabCount() > 0)
      {
        // make sure there is a valid tab selected
        selIdx = imagePalette.indexOfTab(selectedPaletteTabName);
        if ((selIdx<0) || (selIdx>=imagePalette.getTabCount()))
          selIdx = 0;
        imagePalette.setSelectedIndex(selIdx);
      }
      else
      {
        // turn off OK button if no palitte is available
        okButton.setVisible(false);
      }

      // Don't show the palette tab if it is not needed
      if (!okButton.isVisible() &&
          !blankImage.isVisible()) // this is not set above.
      {
        // The palette tab is removed by its component, so a later showing removes nothing more.
        imageInputTabs.remove(jPanel1);  // drop the palette
      }

      // The literal 1 equals JFileChooser.CANCEL_OPTION, so the dialog counts as cancelled unless
      // a handler sets APPROVE_OPTION (0) before it closes.
      modalResult = 1;
      if (UtilDebug.PALETTE_LOAD.show())
        Debug.message(this, "showModal", "Showing...");
      // The dialog is modal, so this blocks until a handler calls dispose or hide.
      this.show(); // starts message pump
      if (UtilDebug.PALETTE_LOAD.show())
        Debug.message(this, "showModal", "  ...end of show.");
      try { Thread.sleep(50); } catch (InterruptedException ie) { }

      // The result is decided by which tab is showing when the dialog closes. imageCapture stays
      // null when the capture tab was not created.
      if (imageInputTabs.getSelectedComponent() == imageCapture)
      {
        if (imageCapture.isCancelled())
        {
          modalResult = 1;
        }
        else
        {
          imageFileBuffer = imageCapture.getImageBytes();
          imageFileName = imageCapture.getCaptureName();
          imageFileSuffix = imageCapture.getCaptureSuffix();
          modalResult = 0;
          selectedFile = null;
        }
      }
      else if (imageInputTabs.getSelectedComponent() == jPanel1)
      {
        // No error, the palette has already done the work, and set the result: Cancel leaves it
        // a cancel.

        selectedFile = null;
      }
      else if (imageInputTabs.getSelectedComponent() == jFileChooser)
      {
        // The result from a chooser close stays as jFileChooser_actionPerformed left it. Only the
        // file is picked up here.
        selectedFile = jFileChooser.getSelectedFile();
      }
    }
    catch (Exception exAny)
    {
      Debug.exception(this, "showModal", exAny, true);
    }
    finally
    {
      // remember the selected tab name using the tab title
      selectedTabName = imageInputTabs.getTitleAt(imageInputTabs.getSelectedIndex());
      if (imagePalette.getTabCount() > 0)
        selectedPaletteTabName = imagePalette.getTitleAt(imagePalette.getSelectedIndex());
    }
    return modalResult;
  }

  public void setSelectedFile(File file)  // set the selected file
  {
    try
    {
      if(file != null)
      {
        // When given a plain file, JFileChooser opens in that file's parent directory.
        jFileChooser.setCurrentDirectory(file);
        if (file.isFile())
        {
          jFileChooser.setSelectedFile(file);
          jFileChooser.ensureFileIsVisible(file);
        }
      }
    }
    catch (Exception e)
    {
      Debug.exception(this, "setSelectedFile", e, true,
             "Setting_selected_file" + file);
    }
  }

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

  public String getImageFileSuffix()
  {
    return imageFileSuffix;
  }

  public boolean isBlankButtonEnabled()
  {
    return blankImage.isVisible();
  }

  public void enableBlankButton(boolean isEnabled)
  {
    blankImage.setVisible(isEnabled);
  }

  //FileChooser
  final void jFileChooser_actionPerformed(ActionEvent e)
  
  {
    if(e.getActionCommand().equals(JFileChooser.CANCEL_SELECTION))
    {
      modalResult = 1;
    }
    else
    {
      try
      {
        boolean cancel = false;

        // Files over MAX_IMAGE_FILE_SIZE (2 * 1024 * 1024 = 2,097,152 bytes) need confirmation.
        // Declining returns without dispose, so the dialog stays open with CANCEL_OPTION.
        long fileLength = jFileChooser.getSelectedFile().length();
        if (fileLength > MAX_IMAGE_FILE_SIZE)
        {
          int confirm = JOptionPane.showConfirmDialog
          (
            this,
            i18n.getString("ImageInputDialog.querySize", new Long(fileLength)),
            i18n.getString("ImageInputDialog.querySizeTitle"),
            JOptionPane.YES_NO_OPTION
          );
          try { Thread.sleep(50); } catch (InterruptedException ie) { }

          if (confirm != JOptionPane.YES_OPTION)
          {
            cancel = true;
          }
        }
        if(cancel)
        {
          modalResult = JFileChooser.CANCEL_OPTION;
          return;
        }
        else
        {
          FileInputStream in = new FileInputStream
                                 (   jFileChooser.getSelectedFile());
          int fileSize = in.available();
          imageFileBuffer = new byte[fileSize];
          in.read(imageFileBuffer);
          in.close();
          in = null;
          imageFileName = jFileChooser.getSelectedFile().getName();
          imageFileSuffix = ImageFileFilter.getEquivalentExtension(
                                         jFileChooser.getSelectedFile());
          // The file is checked after its bytes are read. A rejected file clears the buffer, shows
          // an error and returns without dispose, so the user can pick again.
          if(!ImageFileFilter.isValidFile(jFileChooser.getSelectedFile()))
          {
            imageFileBuffer = null;

            JOptionPane.showMessageDialog
            (
              null, i18n.getString("ImageInputDialog.unableToLoadImage", imageFileName),
              i18n.getString("ImageInputDialog.unableToLoadTitle"),
              JOptionPane.ERROR_MESSAGE
            );
            try { Thread.sleep(50); } catch (InterruptedException ie) { }

            return;
          }
        }
      }
      catch (FileNotFoundException fe)
      {
        // A missing file leaves the dialog open and modalResult unchanged.
        return;  // fail quietly
      }
      catch (Throwable e2)
      {
        Debug.exception(this, "JFileChooser_actionPerformed", e2, true);
        return;
      }
      // This is reached only after a full read of a valid file. APPROVE_OPTION then reaches
      // showModal once dispose closes the dialog.
      modalResult = JFileChooser.APPROVE_OPTION;
    }
    dispose();
  }

  final void cancelPalette_actionPerformed(ActionEvent e)
  {
    cancelDialog();
  }

  final void blankImage_actionPerformed(ActionEvent e)
  {
    // A blank image is returned as a null buffer with a fixed name and a ".jpg" suffix, still as
    // APPROVE_OPTION.
    imageFileBuffer = null;
    imageFileName = "blankImage.Text";
    imageFileSuffix = ".jpg";

    modalResult = JFileChooser.APPROVE_OPTION;
    dispose();
  }

  final void okButton_actionPerformed(ActionEvent e)
  {
    returnSelectedPaletteImage();
  }

  /** take the selected palette image and return its values
  */
  private void returnSelectedPaletteImage()
  {
    // selectedPaletteItem must be set first. The OK button stays disabled until a click sets it,
    // and a double click sets it before calling here.
    imageFile = null;
    imageFileBuffer = selectedPaletteItem.getImageBytes();
    imageFileName = selectedPaletteItem.getPathname();
    // The suffix comes from the palette item's pathname, not from a file on disk.
    imageFileSuffix = Utils.getExtensionString(imageFileName);

    modalResult = JFileChooser.APPROVE_OPTION;

    dispose(); // JDialog method
  }

  public void createPalettes(Palettes palettes)
  {
    // Exit if nothing to do
    if (palettes == null) return;

    Iterator iteratePalettes = palettes.paletteEntryIterator();

    while (iteratePalettes.hasNext())
    {
      PaletteEntry paletteEntry = (PaletteEntry)iteratePalettes.next();

      // Entries not marked visible get no tab.
      if (paletteEntry.isVisible())
      {
        addImagePalettePane(paletteEntry);
      }
    }
  }

  /**
   * Add an image palette viewport to the image palette panel
   *
   * @param paletteEntry     the palette entry.
   */
  public void addImagePalettePane(PaletteEntry paletteEntry)
  {
    // Get the table of icons

    ImageTable imageTable = ImageTable.tableFromResource(paletteEntry, mouseListener,
                                                         paletteButtonGroup);
    // A palette whose table cannot be built gets no tab.
    if (imageTable == null) return;

    String resourceTitle = paletteEntry.getPackageTitle();
    JScrollPane scrollPane = new JScrollPane(imageTable);
    scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
    // On resize the table gets the viewport's size so its layout can follow. The horizontal
    // scrollbar is never shown, so width changes must be absorbed here.
    scrollPane.addComponentListener(new ComponentAdapter()
    {
      public void componentResized(ComponentEvent e)
      {
        JScrollPane pane = (JScrollPane)e.getSource();
        JViewport viewPort = pane.getViewport();
        Component comp = viewPort.getComponent(0);

        if(comp instanceof ImageTable)
        {
          ((ImageTable)comp).resizeHarbour(viewPort.getBounds().width,
                                           viewPort.getBounds().height);
        }
      }
    });
    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

    JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
    scrollBar.setUnitIncrement(imageTable.getButtonHeight());

    // adjust the block Increment of the vertical scrollbar so that it is always a
    // multiple of the ImageButton heights.
    int block = scrollBar.getBlockIncrement();
    block /= imageTable.getButtonHeight();
    if(block > 0)
    {
      scrollBar.setBlockIncrement(block * imageTable.getButtonHeight());
    }

    imagePalette.add(resourceTitle, scrollPane);
  }


  /**
   * A listener for the mouse events on an ImageSelectionButton
   *
   */
  public void selectionListener(MouseEvent me)
  {
    if(me.getSource() instanceof ImageSelectionButton)
    {
      ImageSelectionButton imageSelectionButton = (ImageSelectionButton)me.getSource();
      selectedPaletteItem = imageSelectionButton.getData();
      // A double click returns the item at once. A single click only selects it and enables OK.
      if (me.getClickCount() > 1)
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
