package com.dormelio.util.imageLoading;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.compatibility.Utils;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.ProgressSteps;
import com.dormelio.util.UtilDebug;
import com.sun.java.util.collections.ArrayList;
import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.options.JPGOptions;
import com.sun.jimi.core.options.OptionException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * This class implements the GUI and underlying functionality for the
 * AppSnap image capture interface.
 *
 */
public class ImageCapturePanel
   extends JPanel
{
   I18n i18n = new I18n(this);

   /**
    * The dialog that is hidden during capture and given the exit code on cancel.
    */
   ImageInputDialog parentDialog;

   /** The parent frame if applicable */
   private Frame appFrame;

   /** Our input dialog as the cancel listener */
   ImageInputDialog cancelListener;

   /** Enable/disable scaling up of captured image to fit whiteboard. */
   private static final boolean ENABLE_SCALE_UP = false;

   /** Desired maximum width */
   int maxWidth;

   /** Desired maximum height */
   int maxHeight;

   /** The desktop image. */
   private Image desktop;

   /** Area selected by the user */
   Rectangle selectRectangle = null;

   /** Last selected window's location; currently static to live across dlgs */
   private static Point lastSelectLocation = null;

   /** Last selected window's size; currently static to live across dlgs */
   private static Dimension lastSelectSize = null;

   /** Select frame instance. */
   SelectFrame selectFrame;

   /** Used to store encoded image data. */
   ByteArrayOutputStream imageOutputStream;

   /** Panel for the select encode type options */
   private JPanel selectTypePanel = new JPanel();

   /**
    * Its text is set from i18n in jbInit.
    */
   private TitledBorder selectTypeTitle;

   /** Group for jpeg or png select */
   private ButtonGroup selectButtonGroup = new ButtonGroup();

   /** Button to select png encode */
   private JRadioButton encodeAsPNG = new JRadioButton();

   /** Button to select jpeg encode */
   private JRadioButton encodeAsJPEG = new JRadioButton();

   /** Indicates that the object should be jpeg encoded */
   private static final int ENCODE_AS_JPEG = 1;

   /** Indicates that the object should be png encoded */
   private static final int ENCODE_AS_PNG  = 2;

   /** Default select of png or jpeg */
   static int selectButtonDefault = ENCODE_AS_PNG;

   /** Panel to hold jpeg and png encoding options */
   private JPanel ImageEncodePanel = new JPanel();

   /** Panel for the select capture area options */
   private JPanel areaPanel = new JPanel();

   /** Group for the captured area */
   private ButtonGroup areaButtonGroup = new ButtonGroup();

   /** Button to select the capturing only a selected area */
   private JRadioButton selectedAreaButton = new JRadioButton();

   /** Button to select the capturing of a snap of the entire desktop */
   private JRadioButton entireButton = new JRadioButton();

   /** Parameter : the selected area */
   private static final int SELECT_AREA = 1;

   /** Parameter : the entire desktop */
   private static final int SELECT_ENTIRE = 2;

   /** Default selected whether a selected area capture or an entire screen */
   static int areaButtonDefault = SELECT_AREA;

   /** the panel to hold the jpeg encode quality options */
   private JPanel jpegPanel = new JPanel();

   private TitledBorder jpegEncodeSettings;

   /** The group to hold the quality button group */
   private ButtonGroup jpegButtonGroup = new ButtonGroup();

   /** Button for the jpeg encoding low quality option */
   private JRadioButton lowQualityButton = new JRadioButton();

   /** Button for the jpeg encoding medium quality option */
   private JRadioButton mediumQualityButton = new JRadioButton();

   /** Button for the jpeg encoding high quality option */
   private JRadioButton highQualityButton = new JRadioButton();

   /** Parameter : indicates the encoding to low quality */
   private static final int LOW_QUALITY_JPEG = 1;

   /** Parameter : indicates the encoding to medium quality */
   private static final int MEDIUM_QUALITY_JPEG = 2;

   /** Parameter : indicates the encoding to high quality */
   private static final int HIGH_QUALITY_JPEG = 3;

   /** Default selection for jpeg options */
   static int jpegEncodeDefault = MEDIUM_QUALITY_JPEG;

   /** The panel to hold all of the png compression options */
   private JPanel pngPanel = new JPanel();

   private TitledBorder pngPanelTitle;

   /** The group for the contents of the Compression panel */
   private ButtonGroup pngButtonGroup = new ButtonGroup();

   /** Button for the default compression option */
   private JRadioButton pngDefaultCompression = new JRadioButton();

   /** Button for the no compression option */
   private JRadioButton pngNoCompression = new JRadioButton();

   /** Button for the fast compression option */
   private JRadioButton pngFastCompression = new JRadioButton();

   /** Button for the maximum compression option */
   private JRadioButton pngMaxCompression = new JRadioButton();

   /** Parameter : indicates the encoding to default compression */
   private static final int DEFAULT_COMP_PNG = 1;

   /** Parameter : indicates the encoding to no compression */
   private static final int NO_COMP_PNG = 2;

   /** Parameter : indicates the encoding to fast compression */
   private static final int FAST_COMP_PNG = 3;

   /** Parameter : indicates the encoding to maximum compression */
   private static final int MAX_COMP_PNG = 4;

   /** Default selection for pngEncodeOptions */
   static int pngEncodeDefault = MAX_COMP_PNG;

   /** Panel to hold snap image button and hide application checkbox */
   private JPanel actuatePanel = new JPanel();

   /** Holds the button that is used to capture the screen bytes */
   private JButton snapImage = new JButton();

   /** Selects whether the application windows are hidden or not. */
   JCheckBox hideApplicationCheckbox = new JCheckBox();

   /**
    * Selects whether or not the captured image will be scaled up to the
    * default whiteboard size.
    */
   JCheckBox scaleUpToFitCheckbox = new JCheckBox();

   /**
    * Selects whether or not the captured image will be scaled down to the
    * default/max whiteboard size.
    */
   JCheckBox scaleDownToFitCheckbox = new JCheckBox();

   /** Default setting for the hide button */
   static boolean hideDefault = true;

   /** Default setting for the scale up button */
   static boolean scaleUpDefault = false;

   /** Default setting for the scale down button */
   static boolean scaleDownDefault = true;

   private BorderLayout borderLayout2 = new BorderLayout();

   private GridBagLayout gridBagLayout1 = new GridBagLayout();

   private GridBagLayout gridBagLayout2 = new GridBagLayout();

   private GridBagLayout gridBagLayout3 = new GridBagLayout();

   private GridBagLayout gridBagLayout4 = new GridBagLayout();

   private GridBagLayout gridBagLayout5 = new GridBagLayout();

   /** File suffix for the encoded image type */
   private String suffix = ".jpeg";

   /** Variable to keep track of the number of screen captures. */
   private static int nextCaptureNumber = 0;

   /** Indicates whether this is a supported OS. */
   private static boolean isSupported = false;

   /** Indicates whether the Hide Application checkbox is enabled. */
   private static boolean enableHideApp = true;

   /** Image Quality for high quality */
   final double imageQualityHigh = .75;

   /** Image Quality for medium quality */
   final double imageQualityMedium = .55;

   /** Image Quality for low quality */
   final double imageQualityLow = .35;

   private TitledBorder areaTitle;

   private GridBagLayout gridBagLayout6 = new GridBagLayout();

   /** Indicates whether the capture was cancelled. */
   boolean cancelled = true;

   /** The button that is used to cancel the image screen capture */
   private JButton captureCancel = new JButton();

   /**
    * This holds one restorer per hidden window. It is filled by snapImage_actionPerformed and
    * hideApplicationWindows, and emptied by unhideApplicationWindows.
    */
   private ArrayList origWinState = new ArrayList(64);

   /**
    * Create a new ImageCapturePanel with the specified maximum width and
    * height constraints.
    *
    * @param parentDialog the parent ImageInputDialog instance
    * @param maxWidth     the maximum width
    * @param maxHeight    the maximum height
    */
   public ImageCapturePanel(ImageInputDialog parentDialog, int maxWidth,
                            int maxHeight)
   {
      this.parentDialog = parentDialog;
      this.maxWidth = maxWidth;
      this.maxHeight = maxHeight;

      try
      {
         // A failure here is only logged, so the panel may be left partly built.
         jbInit();
      }
      catch (Exception ex)
      {
         Debug.exception(this, "<init>", ex, true);
      }
   }


   private void jbInit()
      throws Exception
   {
      pngPanelTitle = new TitledBorder("");
      jpegEncodeSettings = new TitledBorder("");
      selectTypeTitle = new TitledBorder("");
      areaTitle = new TitledBorder("");
      actuatePanel.setLayout(gridBagLayout1);
      this.setLayout(borderLayout2);
      actuatePanel.setBorder(BorderFactory.createEtchedBorder());
      hideApplicationCheckbox.setEnabled(enableHideApp ||
                                         UtilDebug.APP_SNAP_HIDE.isEnabled());
      hideApplicationCheckbox.setToolTipText(
            i18n.getString("ImageCapturePanel.hideApplicationCheckbox.ToolTipText"));
      hideApplicationCheckbox.setText(i18n.getString("ImageCapturePanel.hideApplicationCheckbox.Text"));
      hideApplicationCheckbox.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // The listeners write statics so the choices carry over to later panels through
            // setDefaults.
            hideDefault = hideApplicationCheckbox.isSelected();
         }
      });
      scaleUpToFitCheckbox.setToolTipText(i18n.getString("ImageCapturePanel.scaleUpToFit.ToolTipText"));
      scaleUpToFitCheckbox.setText(i18n.getString("ImageCapturePanel.scaleUpToFit.Text"));
      scaleUpToFitCheckbox.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            scaleUpDefault = scaleUpToFitCheckbox.isSelected();
         }
      });
      scaleUpToFitCheckbox.setVisible(false);
      scaleDownToFitCheckbox.setToolTipText(i18n.getString("ImageCapturePanel.scaleDownToFit.ToolTipText"));
      scaleDownToFitCheckbox.setText(i18n.getString("ImageCapturePanel.scaleDownToFit.Text"));
      scaleDownToFitCheckbox.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            scaleDownDefault = scaleDownToFitCheckbox.isSelected();
         }
      });
      snapImage.setToolTipText(i18n.getString("ImageCapturePanel.snapImage.ToolTipText"));
      snapImage.setText(i18n.getString("ImageCapturePanel.snapImage.Text"));
      snapImage.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            snapImage_actionPerformed(e);
         }
      });
      encodeAsPNG.setText(i18n.getString("ImageCapturePanel.encodeAsPNG.Text"));
      encodeAsPNG.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // Choosing a format also switches which option group is enabled.
            selectButtonDefault = ENCODE_AS_PNG;
            enableEncodeButtons(false);
         }
      });
      ImageEncodePanel.setAlignmentX((float) 0.0);
      ImageEncodePanel.setAlignmentY((float) 0.0);
      ImageEncodePanel.setLayout(gridBagLayout2);
      encodeAsJPEG.setText(i18n.getString("ImageCapturePanel.encodeAsJPEG.Text"));
      encodeAsJPEG.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            selectButtonDefault = ENCODE_AS_JPEG;
            enableEncodeButtons(true);
         }
      });
      pngPanel.setBorder(pngPanelTitle);
      pngPanel.setLayout(gridBagLayout3);
      jpegPanel.setBorder(jpegEncodeSettings);
      jpegPanel.setPreferredSize(new Dimension(131, 80));
      jpegPanel.setLayout(gridBagLayout4);
      selectTypePanel.setBorder(selectTypeTitle);
      selectTypePanel.setLayout(gridBagLayout5);
      pngFastCompression.setText(i18n.getString("ImageCapturePanel.pngFastCompression.Text"));
      pngFastCompression.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            pngEncodeDefault = FAST_COMP_PNG;
         }
      });
      pngPanelTitle.setTitle(i18n.getString("ImageCapturePanel.pngPanelTitle.Title"));
      selectedAreaButton.setMnemonic('u');
      selectedAreaButton.setText(i18n.getString("ImageCapturePanel.selectedAreaButton.Text"));
      selectedAreaButton.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            areaButtonDefault = SELECT_AREA;
         }
      });
      highQualityButton.setMnemonic('h');
      highQualityButton.setText(i18n.getString("ImageCapturePanel.highQualityButton.Text"));
      highQualityButton.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            jpegEncodeDefault = HIGH_QUALITY_JPEG;
         }
      });
      mediumQualityButton.setMnemonic('m');
      mediumQualityButton.setText(i18n.getString("ImageCapturePanel.mediumQualityButton.Text"));
      mediumQualityButton.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            jpegEncodeDefault = MEDIUM_QUALITY_JPEG;
         }
      });
      lowQualityButton.setMnemonic('l');
      lowQualityButton.setText(i18n.getString("ImageCapturePanel.lowQualityButton.Text"));
      lowQualityButton.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            jpegEncodeDefault = LOW_QUALITY_JPEG;
         }
      });
      entireButton.setMnemonic('e');
      entireButton.setText(i18n.getString("ImageCapturePanel.entireButton.Text"));
      entireButton.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            areaButtonDefault = SELECT_ENTIRE;
         }
      });
      jpegEncodeSettings.setTitle(i18n.getString("ImageCapturePanel.jpegEncodeSettings.Title"));
      selectTypeTitle.setTitle(i18n.getString("ImageCapturePanel.selectTypeTitle.Title"));
      this.setAlignmentX((float) 0.0);
      this.setAlignmentY((float) 0.0);
      areaPanel.setBorder(areaTitle);
      areaPanel.setLayout(gridBagLayout6);
      areaTitle.setTitle(i18n.getString("ImageCapturePanel.areaTitle.Title"));
      pngMaxCompression.setText(i18n.getString("ImageCapturePanel.pngMaxCompression.Text"));
      pngMaxCompression.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            pngEncodeDefault = MAX_COMP_PNG;
         }
      });
      pngNoCompression.setText(i18n.getString("ImageCapturePanel.pngNoCompression.Text"));
      pngNoCompression.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            pngEncodeDefault = NO_COMP_PNG;
         }
      });
      pngDefaultCompression.setText(i18n.getString("ImageCapturePanel.pngDefaultCompression.Text"));
      pngDefaultCompression.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            pngEncodeDefault = DEFAULT_COMP_PNG;
         }
      });
      captureCancel.setText(i18n.getString("ImageCapturePanel.captureCancel.Text"));
      captureCancel.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            if (selectFrame != null)
            {
               selectFrame.disposeImage();
               selectFrame.dispose();
               // restore checkbox settings so the application will not hide again
               hideDefault = false;
               scaleUpDefault = false;
               scaleDownDefault = false;
            }

            // The checkboxes are resynced from the statics whether or not a select frame existed,
            // so the next panel built by setDefaults shows the same state.
            hideApplicationCheckbox.setSelected(hideDefault);
            scaleUpToFitCheckbox.setSelected(scaleUpDefault);
            scaleDownToFitCheckbox.setSelected(scaleDownDefault);

            // set the return code to exit the dialog
            parentDialog.setSwingExitCode(ImageInputDialog.EXIT_CANCEL);
            parentDialog.setVisible(false);
         }
      });
      actuatePanel.add(hideApplicationCheckbox,
                       new GridBagConstraint(0, 0, 1, 1, 50, 0,
                                             GridBagConstraint.WEST,
                                             GridBagConstraint.NONE,
                                             new Insets(0, 10, 0, 5), 0, 0));
      actuatePanel.add(scaleUpToFitCheckbox,
                       new GridBagConstraint(1, 0, 1, 1, 50, 0,
                                             GridBagConstraint.WEST,
                                             GridBagConstraint.NONE,
                                             new Insets(0, 10, 0, 5), 0, 0));
      actuatePanel.add(scaleDownToFitCheckbox,
                       new GridBagConstraint(2, 0, 1, 1, 50, 0,
                                             GridBagConstraint.WEST,
                                             GridBagConstraint.NONE,
                                             new Insets(0, 10, 0, 5), 0, 0));
      actuatePanel.add(snapImage,
                       new GridBagConstraint(3, 0, 1, 1, 50, 0,
                                             GridBagConstraint.EAST,
                                             GridBagConstraint.NONE,
                                             new Insets(5, 10, 5, 5), 0, 0));
      actuatePanel.add(captureCancel,
                       new GridBagConstraint(4, 0, 1, 1, 0, 0,
                                             GridBagConstraint.CENTER,
                                             GridBagConstraint.NONE,
                                             new Insets(0, 5, 0, 10), 0, 0));
      selectTypePanel.add(encodeAsJPEG,
                          new GridBagConstraint(0, 0, 1, 1, 50, 0,
                                                GridBagConstraint.CENTER,
                                                GridBagConstraint.NONE,
                                                new Insets(0, 5, 0, 5), 0, 0));
      selectTypePanel.add(encodeAsPNG,
                          new GridBagConstraint(1, 0, 1, 1, 50, 0,
                                                GridBagConstraint.CENTER,
                                                GridBagConstraint.NONE,
                                                new Insets(0, 5, 0, 5), 0, 0));
      // The buttons are added out of order. gridy places them from top to bottom as default, none,
      // fast and maximum.
      pngPanel.add(pngMaxCompression,
                   new GridBagConstraint(0, 3, 1, 1, 0, 0,
                                         GridBagConstraint.WEST,
                                         GridBagConstraint.NONE,
                                         new Insets(0, 0, 0, 0), 0, 0));
      pngPanel.add(pngFastCompression,
                   new GridBagConstraint(0, 2, 1, 1, 0, 0,
                                         GridBagConstraint.WEST,
                                         GridBagConstraint.NONE,
                                         new Insets(0, 0, 0, 0), 0, 0));
      pngPanel.add(pngNoCompression,
                   new GridBagConstraint(0, 1, 1, 1, 0, 0,
                                         GridBagConstraint.WEST,
                                         GridBagConstraint.NONE,
                                         new Insets(0, 0, 0, 0), 0, 0));
      pngPanel.add(pngDefaultCompression,
                   new GridBagConstraint(0, 0, 1, 1, 0, 0,
                                         GridBagConstraint.WEST,
                                         GridBagConstraint.NONE,
                                         new Insets(0, 0, 0, 0), 0, 0));
      jpegPanel.add(lowQualityButton,
                    new GridBagConstraint(0, 0, 1, 1, 0, 0,
                                          GridBagConstraint.WEST,
                                          GridBagConstraint.NONE,
                                          new Insets(0, 5, 0, 5), 0, 0));
      jpegPanel.add(mediumQualityButton,
                    new GridBagConstraint(0, 1, 1, 1, 0, 0,
                                          GridBagConstraint.WEST,
                                          GridBagConstraint.NONE,
                                          new Insets(0, 5, 0, 5), 0, 0));
      jpegPanel.add(highQualityButton,
                    new GridBagConstraint(0, 2, 1, 1, 0, 0,
                                          GridBagConstraint.WEST,
                                          GridBagConstraint.NONE,
                                          new Insets(0, 5, 0, 5), 0, 0));
      // Rows in this panel: area choice at row 0 and format at row 1, both spanning two columns.
      // Row 2 has JPEG on the left and PNG on the right, and these take the extra vertical space.
      ImageEncodePanel.add(areaPanel,
                           new GridBagConstraint(0, 0, 2, 1, 100, 0,
                                                 GridBagConstraint.NORTH,
                                                 GridBagConstraint.HORIZONTAL,
                                                 new Insets(0, 0, 0, 0), 0,
                                                 0));
      areaPanel.add(entireButton,
                    new GridBagConstraint(0, 0, 1, 1, 50, 0,
                                          GridBagConstraint.CENTER,
                                          GridBagConstraint.NONE,
                                          new Insets(0, 5, 0, 5), 0, 0));
      areaPanel.add(selectedAreaButton,
                    new GridBagConstraint(1, 0, 1, 1, 50, 0,
                                          GridBagConstraint.CENTER,
                                          GridBagConstraint.NONE,
                                          new Insets(0, 5, 0, 5), 0, 0));
      ImageEncodePanel.add(pngPanel,
                           new GridBagConstraint(1, 2, 1, 1, 50, 100,
                                                 GridBagConstraint.WEST,
                                                 GridBagConstraint.BOTH,
                                                 new Insets(0, 0, 0, 0), 0,
                                                 0));
      ImageEncodePanel.add(jpegPanel,
                           new GridBagConstraint(0, 2, 1, 1, 50, 100,
                                                 GridBagConstraint.EAST,
                                                 GridBagConstraint.BOTH,
                                                 new Insets(0, 0, 0, 0), 0,
                                                 0));
      ImageEncodePanel.add(selectTypePanel,
                           new GridBagConstraint(0, 1, 2, 1, 100, 0,
                                                 GridBagConstraint.NORTH,
                                                 GridBagConstraint.HORIZONTAL,
                                                 new Insets(0, 0, 0, 0), 0,
                                                 0));
      this.add(actuatePanel, BorderLayout.SOUTH);
      this.add(ImageEncodePanel, BorderLayout.CENTER);

      // appFrame may be null, and hideApplicationWindows returns early in that case.
      appFrame = Utils.getFrame(parentDialog);

      selectButtonGroup.add(encodeAsJPEG);
      selectButtonGroup.add(encodeAsPNG);
      areaButtonGroup.add(selectedAreaButton);
      areaButtonGroup.add(entireButton);
      jpegButtonGroup.add(lowQualityButton);
      jpegButtonGroup.add(mediumQualityButton);
      jpegButtonGroup.add(highQualityButton);
      pngButtonGroup.add(pngDefaultCompression);
      pngButtonGroup.add(pngNoCompression);
      pngButtonGroup.add(pngFastCompression);
      pngButtonGroup.add(pngMaxCompression);

      // This runs after the buttons are grouped, so each setSelected call leaves only one button
      // selected per group.
      setDefaults();
   }

   /**
    * This reports the support flag computed once in the static initializer.
    */
   public static boolean canInstantiate()
   {
      return isSupported;
   }

   static
   {
      // capture is not supported on this OS / JRE combination
      isSupported = SelectFrame.isAvailable();
      // This runs once at class load. Capture requires SelectFrame to be available, and it is
      // turned off for one OS code when the JRE version check passes. canInstantiate reports the
      // result.
      if (Platform.getOS() == 202 &&
          Platform.checkJREVersion("1.4.1_01-39"))
         isSupported = false;

      enableHideApp = true;
      if (! enableHideApp)
         hideDefault = false;
   }

   public void setCancelListener(ImageInputDialog myDialogParent)
   {
      cancelListener = myDialogParent;
   }


   /**
    * Compare the previous selection bounds (globals) against the given
    * desktop bounds and screen areas.  The previous bounds are first
    * clamped to the desktop; then the top left and top right corners of
    * the selection are checked against each screen, allowing for
    * neighbouring screens that extend it.  If neither corner is plausibly
    * placed, the previous bounds are discarded.
    *
    * @param screenBounds the entire desktop image bounds from EDT view
    * @param screens      the list of actual screen bounds like ours
    */
   private void checkPrevBounds(Rectangle screenBounds, Rectangle[] screens)
   {
      // With no previous selection there is nothing to vet.
      if ((lastSelectSize == null) || (lastSelectLocation == null))
         return;

      int screenEndX, screenEndY;

      // Size is clamped before location so the shifts below cannot move the location left of or
      // above the desktop origin. For a desktop of 0,0,1600x1200 and a saved 1800x900 at x=100,
      // the width becomes 1600 and x is then shifted to 0.
      if (lastSelectSize.width > screenBounds.width)
         lastSelectSize.width = screenBounds.width;
      if (lastSelectSize.height > screenBounds.height)
         lastSelectSize.height = screenBounds.height;

      if (lastSelectLocation.x < screenBounds.x)
         lastSelectLocation.x = screenBounds.x;
      if (lastSelectLocation.y < screenBounds.y)
         lastSelectLocation.y = screenBounds.y;

      screenEndX = screenBounds.x + screenBounds.width;
      screenEndY = screenBounds.y + screenBounds.height;

      // This shifts the selection back so its far edge stays on the desktop. For example, x=1200
      // with width 640 on a 1600 wide desktop becomes x=960.
      if (lastSelectLocation.x + lastSelectSize.width > screenEndX)
         lastSelectLocation.x = screenEndX - lastSelectSize.width;
      if (lastSelectLocation.y + lastSelectSize.height > screenEndY)
         lastSelectLocation.y = screenEndY - lastSelectSize.height;

      if (UtilDebug.APP_SNAP.show())
         Debug.message(this, "checkPrevBounds",
                       "Vetting window location vs. screens: loc=" +
                       lastSelectLocation + " dim= " + lastSelectSize);

      Point topLeft = new Point(lastSelectLocation);
      // topRight is the last pixel column inside the selection, not one past it. For example,
      // x=100 and width=640 give 739.
      Point topRight = new Point((lastSelectLocation.x + lastSelectSize.width -
                                  1), lastSelectLocation.y);
      boolean hasTopLeft  = false;
      boolean hasTopRight = false;
      int dEdgeX, dEdgeY;
      boolean extendX, extendY;
      for (int sno = 0; sno < screens.length; sno++)
      {
         if (screens[sno].contains(topLeft))
         {
            // dEdgeX is the room from the corner to this screen's last column, and dEdgeY the room
            // to its bottom edge. The corner counts as placed only with more than 8 pixels across
            // and more than 3 down, unless a neighbouring screen continues past that edge.
            dEdgeX = (screens[sno].x + screens[sno].width - 1) - topLeft.x;
            dEdgeY = (screens[sno].y + screens[sno].height) - topLeft.y;
            if (UtilDebug.APP_SNAP.show())
               Debug.message(this, "checkPrevBounds",
                             "TopLeft found in " + screens[sno] + " dEdgeX=" +
                             dEdgeX + " dEdgeY=" + dEdgeY);

            extendX = false;
            extendY = false;
            for (int ix = 0; ix < screens.length; ix++)
            {
               if (ix != sno)
               {
                  // This probes a point just beyond this screen's right edge on the corner's row.
                  // Any other screen containing it extends the usable area to the right.
                  if (screens[ix].contains(screens[sno].x +
                     screens[sno].width + 1, topLeft.y))
                  {
                     extendX = true;
                     if (UtilDebug.APP_SNAP.show())
                        Debug.message(this, "checkPrevBounds",
                                      "TopLeft X extension by " + screens[ix]);
                  }
                  // This probes a point just below this screen's bottom edge at the corner's
                  // column. Any other screen containing it extends the usable area downward.
                  if (
                     screens[ix].contains(topLeft.x,
                                          screens[sno].y + screens[sno].height +
                                          1))
                  {
                     extendY = true;
                     if (UtilDebug.APP_SNAP.show())
                        Debug.message(this, "checkPrevBounds",
                                      "TopLeft Y extension by " + screens[ix]);
                  }
               }
            }
            // This is reassigned for every screen containing the corner, so with overlapping
            // screens the last matching screen decides.
            hasTopLeft = (((dEdgeX > 8) || extendX) &&
                          ((dEdgeY > 3) || extendY));
         }
         // This applies the same placement test to the top right corner. The X extension probes
         // two pixels left of this screen's left edge.
         if (screens[sno].contains(topRight))
         {
            dEdgeX = screens[sno].x - topRight.x;
            dEdgeY = (screens[sno].y + screens[sno].height) - topRight.y;
            if (UtilDebug.APP_SNAP.show())
               Debug.message(this, "checkPrevBounds",
                             "TopLeft found in " + screens[sno] + " dEdgeX=" +
                             dEdgeX + " dEdgeY=" + dEdgeY);

            extendX = false;
            extendY = false;
            for (int ix = 0; ix < screens.length; ix++)
            {
               if (ix != sno)
               {
                  if (screens[ix].contains(screens[sno].x - 2, topLeft.y))
                  {
                     extendX = true;
                     if (UtilDebug.APP_SNAP.show())
                        Debug.message(this, "checkPrevBounds",
                                      "TopRight X extension by " + screens[ix]);
                  }
                  if (
                     screens[ix].contains(topLeft.x,
                                          screens[sno].y + screens[sno].height +
                                          1))
                  {
                     extendY = true;
                     if (UtilDebug.APP_SNAP.show())
                        Debug.message(this, "checkPrevBounds",
                                      "TopRight Y extension by " + screens[ix]);
                  }
               }
            }
            hasTopRight = (((dEdgeX > 8) || extendX) &&
                           ((dEdgeY > 3) || extendY));
         }
      }

      if (UtilDebug.APP_SNAP.show())
      {
         Debug.message(this, "checkPrevBounds",
                       "Top left: " + topLeft + " " + hasTopLeft);
         Debug.message(this, "checkPrevBounds",
                       "Top right: " + topRight + " " + hasTopRight);
      }

      // If neither corner passes, both statics are cleared. The caller then rechecks them and
      // falls back to the first screen's origin and the whiteboard size.
      if (!(hasTopLeft || hasTopRight))
      {
         lastSelectLocation = null;
         lastSelectSize = null;
      }

      return;
   }


   /**
    * Hide the application's windows, recording how to restore each of them.
    */
   private void hideApplicationWindows()
   {
      // is the list of application windows unavailable?
      Window[] windows = Compatibility.getWindowList();
      // Without a window list, only appFrame and this dialog are hidden. Without appFrame nothing
      // is hidden at all.
      if (windows == null)
      {
         if (appFrame == null)
            return;
         windows = new Window[2];
         windows[0] = appFrame;
         windows[1] = parentDialog;
      }

      // appFrame's restorer goes last so it is restored first
      Runnable undo;
      for (int ix = 0; ix < windows.length; ix++)
      {
         if (windows[ix] == null)
            continue;
         if (windows[ix].isShowing())
         {
            if (UtilDebug.APP_SNAP.show())
               Debug.message(this, "hideApplicationWindows",
                             "Hiding " + windows[ix]);
            undo = Compatibility.hideWindow(windows[ix]);
            if (undo != null)
            {
               // The appFrame restorer is appended and every other one is inserted at the front.
               // unhideApplicationWindows walks the list from the end, so appFrame is restored
               // before the other windows. Only non-null restorers are recorded.
               if (windows[ix] == appFrame)
                  origWinState.add(undo);
               else
                  origWinState.add(0, undo);
            }
         }
      }

      return;
   }

   /**
    * Restore application windows
    */
   final void unhideApplicationWindows()
   {
      // Restorers run from last to first. One failing restorer is logged and does not stop the
      // rest, and the list is cleared afterwards so a second call does nothing.
      for (int ix = (origWinState.size() - 1); ix >= 0; ix--)
      {
         try
         {
            Runnable undo = (Runnable)origWinState.get(ix);
            if (undo != null)
            {
               if (UtilDebug.APP_SNAP.show())
               {
                  Debug.message(this, "unhideApplicationWindows",
                                "Restoring " + undo);
               }
               undo.run();
            }
         }
         catch (Throwable t)
         {
            Debug.exception(this, "unhideApplicationWindows", t, true);
         }
      }

      origWinState.clear();
   }

   /**
    * Action for the screen capture button.  Perform a snapshot /
    * screencapture of the desktop then invoke the encoding.
    *
    * @param e ActionEvent that has fired
    */
   final void snapImage_actionPerformed(ActionEvent e)
   {
      Runnable        action = null;
      Rectangle       screenBounds = new Rectangle();
      Rectangle[]     screens = Compatibility.getScreenBounds(screenBounds);

      // Without screen information the saved selection cannot be vetted, so it is forgotten.
      if ((screens == null) || (screens.length < 1))
      {
         lastSelectLocation = null;
         lastSelectSize = null;
      }

      // This discards restorers left over from an earlier capture before windows are hidden again.
      origWinState.clear();

      try
      {
         int hideX, hideY;

         // Coordinates 64 pixels beyond the lower right of the desktop.
         hideX = (screenBounds.x + screenBounds.width) + 64;
         hideY = (screenBounds.y + screenBounds.height) + 64;

         // The select frame is created before any window is hidden and is owned by appFrame.
         selectFrame = new SelectFrame(appFrame);
         if (hideApplicationCheckbox.isSelected())
            hideApplicationWindows();
         else
         {
            // hide only this dialog
            Runnable undo = Compatibility.hideWindow(parentDialog);
            if (undo != null)
               origWinState.add(undo);
         }

         imageOutputStream = new ByteArrayOutputStream();

         try
         {
            if (selectedAreaButton.isSelected())
            {
               if ((lastSelectSize != null) && (lastSelectLocation != null))
               {
                  if (UtilDebug.APP_SNAP.show())
                  {
                     Debug.message(this, "snapImage_actionPerformed",
                                   "Desktop bounds: " + screenBounds);
                     Debug.message(this, "snapImage_actionPerformed",
                                   "Vetting window location vs. bounds: loc=" +
                                   lastSelectLocation + " dim=" +
                                   lastSelectSize);
                  }
                  // checkPrevBounds may clear both statics, which is why they are tested again
                  // below.
                  checkPrevBounds(screenBounds, screens);
               }

               // reuse the previous selection, otherwise position on the
               // first screen's origin.
               int x = 0;
               int y = 0;
               // When no usable previous selection exists, the frame starts at the whiteboard's
               // maximum size.
               int w = maxWidth;
               int h = maxHeight;
               if ((lastSelectSize != null) && (lastSelectLocation != null))
               {
                  x = lastSelectLocation.x;
                  y = lastSelectLocation.y;
                  w = lastSelectSize.width;
                  h = lastSelectSize.height;
               }
               else if ((screens != null) && (screens.length > 0))
               {
                  x = screens[0].x;
                  y = screens[0].y;
               }
               if (UtilDebug.APP_SNAP.show())
                  Debug.message(this, "snapImage_actionPerformed",
                                "Placing select frame: " + x + "," + y + " " +
                                w + "x" + h);
               selectFrame.setFrameLocation(x, y);
               selectFrame.setFrameSize(w, h);
               selectFrame.setWbBounds(maxWidth, maxHeight);

               // The returned rectangle is what gets encoded. The selection's size and the frame's
               // location, not the rectangle's location, are saved in statics for the next
               // capture, including one from a new dialog.
               selectRectangle = selectFrame.showModal();
               lastSelectSize = selectFrame.getSelectRect().getSize();
               lastSelectLocation = selectFrame.getLocation();
               if (UtilDebug.APP_SNAP.show())
                  Debug.message(this, "snapImage_actionPerformed",
                                "Saved position: " + lastSelectLocation + " " +
                                lastSelectSize);
            }
            else
            {
               selectFrame.setWbBounds(maxWidth, maxHeight);
               selectRectangle = selectFrame.grabDesktop();
            }

            // give the selection frame and appFrame a moment to
            // disappear (we had no callback)
            try
            {
               Thread.sleep(50);
            }
            catch (InterruptedException ie)
            {}

            // cancelled starts true. Only a frame that was not cancelled and returned a rectangle
            // produces an encode action.
            cancelled = selectFrame.isCancelled();
            if (!cancelled && (selectRectangle != null))
            {
               // Encoding runs on its own thread. Its finally block restores the windows and hides
               // the dialog whatever the encoding outcome, so this cleanup happens exactly once on
               // that path.
               action = new Runnable()
               {
                  public void run()
                  {
                     try
                     {
                        try
                        {
                           // Only the selection's width and height are passed. The pixels come
                           // from selectFrame.getSelectedImage.
                           imageOutputStream = encodeImage(selectRectangle.width,
                              selectRectangle.height,
                              maxWidth, maxHeight);
                        }
                        catch (OutOfMemoryError oom)
                        {
                           // Out of memory: cancel the capture and notify.
                           cancelled = true;
                           // After running out of memory, the capture counts as cancelled and the
                           // stream is dropped, so getImageBytes returns an empty array.
                           imageOutputStream = null;
                           JOptionPane.showMessageDialog(null,
                              i18n.getString("ImageCapturePanel.MemoryErrorMsg"),
                              i18n.getString("ImageCapturePanel.ErrorTitle"),
                              JOptionPane.ERROR_MESSAGE
                              );
                           try
                           {
                              Thread.sleep(50);
                           }
                           catch (InterruptedException ie)
                           {}
                        }
                        catch (Throwable t)
                        {
                           // Any other failure is only logged. cancelled stays false and the field
                           // keeps the stream that encodeImage created.
                           Debug.exception(this,
                                           "run (for ImageCapturePanel.snapImage_actionPerformed)",
                                           t, true);
                        }

                        if (selectFrame != null)
                        {
                           selectFrame.disposeImage();
                           selectFrame.dispose();
                        }
                     }
                     finally
                     {
                        unhideApplicationWindows();

                        parentDialog.setVisible(false);

                        // give the selection frame, appFrame, and ImageInputDialog
                        // a little time to disappear (we had no callback)
                        try
                        {
                           Thread.sleep(50);
                        }
                        catch (InterruptedException ie)
                        {}
                     }
                  }
               };
            }
         }
         catch (Throwable t)
         {
            Debug.exception(this, "snapImage_actionPerformed", t, true);
            selectRectangle = null;
         }
      }
      catch (Throwable t)
      {
         Debug.exception(this, "snapImage_actionPerformed", t, true);
      }

      // If the encoder thread cannot start, action is nulled so the cleanup below runs here
      // instead. Exactly one of the two cleanup paths runs.
      if (action != null)
      {
         // The thread is started without waiting, so this method returns while encoding may still
         // be running.
         Thread doIt = new Thread(action, "AppSnap Image Encoder");
         try
         {
            doIt.start();
         }
         catch (Throwable t)
         {
            action = null;
            Debug.exception(this, "snapImage_actionPerformed", t, true);
         }
      }

      // This cleanup covers a cancelled selection, a null rectangle and any failure before the
      // encoder started. It mirrors the encoder's finally block.
      if (action == null)
      {
         if (selectFrame != null)
         {
            selectFrame.disposeImage();
            selectFrame.dispose();
         }

         unhideApplicationWindows();

         parentDialog.setVisible(false);

         // give the selection frame, appFrame, and ImageInputDialog
         // a little time to disappear (we had no callback)
         try
         {
            Thread.sleep(50);
         }
         catch (InterruptedException ie)
         {}
      }
   }


   /**
    * Get the name to use for the captured image.
    *
    * @return the capture name generated by this instance
    */
   public String getCaptureName()
   {
      // The counter is static, so numbers run on across all panels. It advances on every call. The
      // suffix reflects the most recent encode.
      return i18n.getString("ImageCapturePanel.Capture") +
             (nextCaptureNumber++) + suffix;
   }

   /**
    * Get the correct capture image suffix.
    *
    * @return the current correct suffix for the image type
    */
   public String getCaptureSuffix()
   {
      return suffix;
   }

   /**
    * Return the close state
    *
    * @return <code>true</code> if the capture was cancelled, or
    *         <code>false</code> if an image was captured
    */
   public boolean isCancelled()
   {
      // This stays true until a selection completes without cancelling. Running out of memory
      // while encoding sets it back to true.
      return cancelled;
   }

   /**
    * Do the image encoding and scaling as selected by the user
    *
    * @param encodeWidth  users screen selection width
    * @param encodeHeight users screen selection height
    * @param maxWidth     whiteboard maximum width bound
    * @param maxHeight    whiteboard maximum height bound
    */
   public ByteArrayOutputStream encodeImage(int encodeWidth, int encodeHeight,
                                            int maxWidth, int maxHeight)
   {
      double  widthScale  = 1.0;
      double  heightScale = 1.0;
      double  scale       = 1.0;
      Image   img;
      ProgressSteps prg = null;

      // The scale is the smaller of the two ratios so the aspect ratio is kept. A 2000x1000
      // selection into an 800x600 whiteboard gives 0.4 and 0.6, so the result is 800x400. A scale
      // of 1.0 means no scaling. These checks read the static flags, which the checkbox listeners
      // and the cancel handler keep in step with the checkboxes.
      if ((encodeWidth <= maxWidth) && (encodeHeight <= maxHeight))
      {
         // smaller than whiteboard: optionally scale up
         if (scaleUpDefault)
         {
            widthScale = ((double)maxWidth / (double)encodeWidth);
            heightScale = ((double)maxHeight / (double)encodeHeight);
            scale = Math.min(widthScale, heightScale);
         }
      }
      else
      {
         // larger than whiteboard: optionally scale down to fit
         if (scaleDownDefault)
         {
            widthScale = ((double)maxWidth / (double)encodeWidth);
            heightScale = ((double)maxHeight / (double)encodeHeight);
            scale = Math.min(widthScale, heightScale);
         }
      }

      // Every early return below hands back this fresh, empty stream.
      imageOutputStream = new ByteArrayOutputStream();

      try
      {
         try
         {
            // If the progress display cannot be created, the failure is logged and encoding
            // proceeds without progress steps or cancel checks.
            prg = new ProgressSteps(
               null,
               (i18n.getString(
                     "ImageCapturePanel.EncodeProgress.Title")),
               new String[]
               {
                  (i18n.getString(
                        "ImageCapturePanel.EncodeProgress.Imaging")),
                  (i18n.getString(
                        "ImageCapturePanel.EncodeProgress.Scaling")),
                  (i18n.getString(
                        "ImageCapturePanel.EncodeProgress.Encoding"))
               });
         }
         catch (Throwable ex)
         {
            Debug.exception(this, "encodeImage", ex, true);
         }

         // With no selected image, an empty stream is returned.
         img = selectFrame.getSelectedImage();
         if (img == null)
            return imageOutputStream;

         if (prg != null)
         {
            if (prg.isCanceled())
               return imageOutputStream;

            prg.nextStep();   // to Scaling
         }

         // The cast truncates, so a width of 1023 at scale 0.5 becomes 511.
         if (scale != 1.0)
            img = img.getScaledInstance((int)(encodeWidth * scale),
                                        (int)(encodeHeight * scale),
                                        Image.SCALE_SMOOTH);

         if (prg != null)
         {
            if (prg.isCanceled())
               return imageOutputStream;

            prg.nextStep();   // to Encoding
         }

         // If neither format is selected, nothing is written and the stream stays empty.
         if (encodeAsJPEG.isSelected())
            encodeJPEG(img, imageOutputStream);

         else if (encodeAsPNG.isSelected())
            encodePNG(img, imageOutputStream);

         if (prg != null)
         {
            // A cancel during encoding discards the bytes already written.
            if (prg.isCanceled())
            {
               imageOutputStream.reset();
               return imageOutputStream;
            }

            prg.nextStep();   // done
         }
      }
      finally
      {
         // The progress display is closed on every exit path, including early returns.
         if (prg != null)
         {
            prg.close();
            try
            {
               Thread.sleep(50);
            }
            catch (InterruptedException ie)
            {}
         }
      }

      return imageOutputStream;
   }

   /**
    * Method to jpeg encode the desired image
    *
    * @param img               image to encode
    * @param imageOutputStream where the bytes get stored.
    */
   private void encodeJPEG(Image img, ByteArrayOutputStream imageOutputStream)
   {
      // The suffix is set before the null check, so it changes even when nothing is encoded. It
      // differs from the initial ".jpeg".
      suffix = ".jpg";

      if (img == null)
         return;

      JPGOptions jopts = new JPGOptions();
      // Medium quality is the fallback when neither high nor low is selected. The cast truncates,
      // so 0.75 gives 75.
      int quality = (int)(imageQualityMedium * 100);

      if (highQualityButton.isSelected())
         quality = (int)(imageQualityHigh * 100);

      else if (lowQualityButton.isSelected())
         quality = (int)(imageQualityLow * 100);

      try
      {
         // A rejected quality is logged and encoding continues with jopts as it stands.
         jopts.setQuality(quality);
      }
      catch (OptionException ex)
      {
         Debug.exception(this, "encodeJPEG", ex, true);
      }

      try
      {
         // Writer failures are only logged. The caller gets whatever the stream holds.
         JimiWriter jw = Jimi.createJimiWriter("image/jpeg", imageOutputStream);

         jw.setOptions(jopts);
         jw.setSource(img);
         jw.putImage(imageOutputStream);
      }
      catch (Exception ex)
      {
         Debug.exception(this, "encode", ex, true);
      }
   }

   /**
    * Encodes the selected image the png way.
    *
    * @param img               the image to encode
    * @param imageOutputStream the OutputStream to put the encoded bytes in
    */
   private void encodePNG(Image img, ByteArrayOutputStream imageOutputStream)
   {
      suffix = ".png";

      // The levels used are 0 for none, 3 for fast, 9 for maximum and 5 for default. If no button
      // is selected, the level stays 0.
      int compressionLevel = 0;

      try
      {
         if (pngNoCompression.isSelected())
            compressionLevel = 0;
         else if (pngFastCompression.isSelected())
            compressionLevel = 3;
         else if (pngMaxCompression.isSelected())
            compressionLevel = 9;
         else if (pngDefaultCompression.isSelected())
            compressionLevel = 5;

         PngEncoder encoder = new PngEncoder(img,
                                             false,
                                             0,
                                             compressionLevel);

         byte[] bytes = encoder.pngEncode(false);

         // A null result writes nothing, so the stream stays empty.
         if (bytes != null)
            imageOutputStream.write(bytes, 0, bytes.length);
      }
      catch (Exception e)
      {
         Debug.exception(this, "encodePNG", e, true);
      }
   }

   /**
    * Get the last selected area
    */
   public Rectangle getSelectRectangle()
   {
      return selectRectangle;
   }

   /**
    * Get the image bytes and clear the stored output stream.
    */
   public byte[] getImageBytes()
   {
      byte[] imageBytes;

      // An empty array is returned when there was no selection or frame, or when the stream was
      // dropped after running out of memory or by an earlier call. A second call therefore returns
      // nothing.
      if ((selectRectangle == null) || (selectFrame == null) ||
          (imageOutputStream == null))
      {
         if (UtilDebug.APP_SNAP.show())
         {
            Debug.message(this, "getImageBytes", "No image bytes to get.");
         }
         imageBytes = new byte[0];
      }
      else
      {
         imageBytes = imageOutputStream.toByteArray();
         imageOutputStream.reset();
         imageOutputStream = null;

         if (UtilDebug.APP_SNAP.show())
         {
            Debug.message(this, "getImageBytes",
                          "Returning " + imageBytes.length +
                          " bytes of " + suffix + " image data.");
         }
      }

      return imageBytes;
   }


   /**
    * Call to restore previous defaults when instantiating the dialogs.
    */
   private void setDefaults()
   {
      // Each group falls back to a fixed choice for unknown values: PNG, selected area, medium
      // quality and default compression.
      switch (selectButtonDefault)
      {
         case ENCODE_AS_JPEG:
            enableEncodeButtons(true);
            encodeAsJPEG.setSelected(true);
            break;
         case ENCODE_AS_PNG:
         default:
            enableEncodeButtons(false);
            encodeAsPNG.setSelected(true);
            break;
      }

      switch (areaButtonDefault)
      {
         case SELECT_ENTIRE:
            entireButton.setSelected(true);
            break;
         case SELECT_AREA:
         default:
            selectedAreaButton.setSelected(true);
            break;
      }

      switch (jpegEncodeDefault)
      {
         case LOW_QUALITY_JPEG:
            lowQualityButton.setSelected(true);
            break;
         case MEDIUM_QUALITY_JPEG:
            mediumQualityButton.setSelected(true);
            break;
         case HIGH_QUALITY_JPEG:
            highQualityButton.setSelected(true);
            break;

         default:
            mediumQualityButton.setSelected(true);
            break;
      }

      switch (pngEncodeDefault)
      {
         case DEFAULT_COMP_PNG:
            pngDefaultCompression.setSelected(true);
            break;
         case NO_COMP_PNG:
            pngNoCompression.setSelected(true);
            break;
         case FAST_COMP_PNG:
            pngFastCompression.setSelected(true);
            break;
         case MAX_COMP_PNG:
            pngMaxCompression.setSelected(true);
            break;
         default:
            pngDefaultCompression.setSelected(true);
            break;
      }

      // The hide checkbox is only preselected when hiding is also enabled.
      hideApplicationCheckbox.setSelected(hideDefault && enableHideApp);
      scaleUpToFitCheckbox.setSelected(scaleUpDefault);
      scaleDownToFitCheckbox.setSelected(scaleDownDefault);
   }

   /**
    * Enable or disable the jpeg encoding buttons as requested.
    *
    * @param en indicates enabled or disabled
    */
   final void enableEncodeButtons(boolean en)
   {
      // The JPEG and PNG option groups are always enabled opposite to each other.
      lowQualityButton.setEnabled(en);
      mediumQualityButton.setEnabled(en);
      highQualityButton.setEnabled(en);

      // the png options are enabled whenever the jpeg options are not
      pngDefaultCompression.setEnabled(!en);
      pngNoCompression.setEnabled(!en);
      pngFastCompression.setEnabled(!en);
      pngMaxCompression.setEnabled(!en);
   }
}
