package com.dormelio.util.imageLoading;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.compatibility.Utils;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.ProgressSteps;
import com.dormelio.util.UtilDebug;
import com.dormelio.util.image.PngEncoder;
import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.options.JPGOptions;
import com.sun.jimi.core.options.OptionException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

public class ImageCapturePanel extends JPanel {
    I18n i18n = new I18n(this);
    
    ImageInputDialog parentDialog;

    private Frame appFrame;

    /** The cancel listener */
    ImageInputDialog cancelListener;

    /** Enables us to disable the Image Scale up option */
    private static final boolean ENABLE_SCALE_UP = false;

    /** The maximum width we can return an image */
    int maxWidth;

    /** The maximum height we can return an image */
    int maxHeight;

    /** The desktop snapshot used for cropping this image. */
    private Image desktop;

    // Instance variables used for saving state
    Rectangle selectRectangle;
    /**
     * Static, so the last selection's position and size carry over to the next panel.
     * checkPrevBounds clamps them or sets them to null.
     */
    private static Point lastSelectLocation = null;
    private static Dimension lastSelectSize = null;

    // Instance variables used for storing the image in various ways
    SelectFrame selectFrame;
    ByteArrayOutputStream imageOutputStream;

    /** Select the Type of image to LOAD IN panel. */
    private JPanel selectTypePanel = new JPanel();

    /** Title for the select types panel */
    private TitledBorder selectTypeTitle;

    private ButtonGroup selectButtonGroup = new ButtonGroup();
    private JRadioButton encodeAsPNG = new JRadioButton();
    private JRadioButton encodeAsJPEG = new JRadioButton();

    /** Variable used to identify the default state of the select buttons */
    private final static int ENCODE_AS_JPEG = 1;

    /** Variable used to identify the default state of the select buttons */
    private final static int ENCODE_AS_PNG = 2;

    /** What we want the default action of the image select button to do. */
    static int selectButtonDefault = ENCODE_AS_PNG; // Default Encode to PNG

    /** Panel used to select Image Encoding options */
    private JPanel ImageEncodePanel = new JPanel();

    private JPanel areaPanel = new JPanel();
    private ButtonGroup areaButtonGroup = new ButtonGroup();
    private JRadioButton selectedAreaButton = new JRadioButton();
    private JRadioButton entireButton = new JRadioButton();

    /** Variable used to identify the default state of the select area buttons */
    private final static int SELECT_AREA = 1;

    /** Variable used to identify the default state of the select area buttons */
    private final static int SELECT_ENTIRE = 2;

    /** What we want the default action of the area select button to do. */
    static int areaButtonDefault = SELECT_AREA; // Default Select area of the screen


    private JPanel jpegPanel = new JPanel();
    private TitledBorder jpegEncodeSettings;
    private ButtonGroup jpegButtonGroup = new ButtonGroup();
    private JRadioButton lowQualityButton = new JRadioButton();
    private JRadioButton mediumQualityButton = new JRadioButton();
    private JRadioButton highQualityButton = new JRadioButton();

    /** Variable used to identify the default state of the jpeg buttons */
    private final static int LOW_QUALITY_JPEG = 1;

    /** Variable used to identify the default state of the jpeg buttons */
    private final static int MEDIUM_QUALITY_JPEG = 2;

    /** Variable used to identify the default state of the jpeg buttons */
    private final static int HIGH_QUALITY_JPEG = 3;

    /** What we want the default action of the jpeg options to do. */
    static int jpegEncodeDefault = MEDIUM_QUALITY_JPEG; // Default encoding for JPEG

    private JPanel pngPanel = new JPanel();
    private TitledBorder pngPanelTitle;
    private ButtonGroup pngButtonGroup = new ButtonGroup();
    private JRadioButton pngDefaultCompression = new JRadioButton();
    private JRadioButton pngNoCompression = new JRadioButton();
    private JRadioButton pngFastCompression = new JRadioButton();
    private JRadioButton pngMaxCompression = new JRadioButton();

    /** Variable used to identify the default state of the png buttons */
    private final static int DEFAULT_COMP_PNG = 1;

    /** Variable used to identify the default state of the pmg buttons */
    private final static int NO_COMP_PNG = 2;

    /** Variable used to identify the default state of the pmg buttons */
    private final static int FAST_COMP_PNG = 3;

    /** Variable used to identify the default state of the pmg buttons */
    private final static int MAX_COMP_PNG = 4;

    /** What we want the default action of the png options to do. */
    static int pngEncodeDefault = MAX_COMP_PNG; // Default compression setting for PNG

    /** Panel for Action buttons (Snap Close etc.) */
    private JPanel actuatePanel = new JPanel();

    /** Button to take the snapshot of the image */
    private JButton snapImage = new JButton();

    /** Checkbox used to hide the application windows when making the snapshot */
    JCheckBox hideApplicationCheckbox = new JCheckBox();

    /** Checkbox used to indicate that images smaller than the maximum should be scaled up */
    JCheckBox scaleUpToFitCheckbox = new JCheckBox();

    /** Checkbox used to indicate that images bigger than the maximum should be scaled down */
    JCheckBox scaleDownToFitCheckbox = new JCheckBox();

    /** Used for the preference "default" -- this setting will be
     * remembered from one snapshot to the next.
     */
    static boolean hideDefault = true;

    /** Used for the preference "default" -- this setting will be
     * remembered from one snapshot to the next.
     */
    static boolean scaleUpDefault = ENABLE_SCALE_UP;

    /** Used for the preference "default" -- this setting will be
     * remembered from one snapshot to the next.
     */
    static boolean scaleDownDefault = true;

    private BorderLayout borderLayout2 = new BorderLayout();
    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    private GridBagLayout gridBagLayout2 = new GridBagLayout();
    private GridBagLayout gridBagLayout3 = new GridBagLayout();
    private GridBagLayout gridBagLayout4 = new GridBagLayout();
    private GridBagLayout gridBagLayout5 = new GridBagLayout();
    /**
     * Changed only by encodeJPEG, to ".jpg", or by encodePNG, to ".png". Until an image is
     * encoded, the name and suffix getters report this initial value.
     */
    private String suffix = ".jpeg";
    /**
     * Shared by all panels, so capture numbers keep increasing across dialogs.
     */
    private static int nextCaptureNumber = 0;
    private static boolean isSupported = false;
    private static boolean enableHideApp = true;

    final double imageQualityHigh = 0.75;
    final double imageQualityMedium = 0.55;
    final double imageQualityLow = 0.35;


    static {

        // Let's see if the image snap functionality works at all
        isSupported = SelectFrame.isAvailable();

        // Special exclusion for one platform running a specific JRE version.
        if (Platform.getOS() == Platform.OS_MAC_OS_X &&
            Platform.checkJREVersion("1.4.1_01-39")) {
            // canInstantiate then reports false for this platform and JRE combination.
            isSupported = false;
        }
        
        enableHideApp = true;
        
        // No hiding if not supported
        if (!enableHideApp) {
            hideDefault = false;
        }

    }

    /** Creates a new <code>ImageCapturePanel</code>
     * @param dialogParent The parent dialog
     * @param maxwidth  This maximum width of an image, used to maintain the aspect ratio
     * @param maxheight This maximum height of an image, used to maintain the aspect ratio
     */
    public ImageCapturePanel(ImageInputDialog dialogParent, int maxwidth, int maxheight) {
        super();


        // Saves these for the future (Used to check aspect ratio when returning the image)
        parentDialog = dialogParent;
        maxWidth = maxwidth;
        maxHeight = maxheight;

        try {
            // A failure is only logged, so the panel can be left partly built.
            jbInit();
        } catch (Exception ex) {
            Debug.exception(this, "<init>", ex, true);
        }

    }

    private TitledBorder areaTitle;

    /** Initialize the GUI */
    private void jbInit() throws Exception {
        // Titles for borders
        pngPanelTitle = new TitledBorder("");
        jpegEncodeSettings = new TitledBorder("");
        selectTypeTitle = new TitledBorder("");
        areaTitle = new TitledBorder("");

        /* GridBagLayout Managers */
        actuatePanel.setLayout( gridBagLayout1);
        setLayout( borderLayout2);

        /* Buttons and CheckBoxes and such */
        actuatePanel.setBorder( BorderFactory.createEtchedBorder());
        // Enabled when hiding is allowed, or when the debug flag for hiding is on.
        hideApplicationCheckbox.setEnabled(enableHideApp || UtilDebug.APP_SNAP_HIDE.isEnabled());
        hideApplicationCheckbox.setToolTipText(i18n.getString("ImageCapturePanel.hideApplicationCheckbox.ToolTipText"));
        hideApplicationCheckbox.setText(i18n.getString("ImageCapturePanel.hideApplicationCheckbox.Text"));
        hideApplicationCheckbox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Listeners write to the static defaults, so the next panel starts with the user's
                // last choices.
                hideDefault = hideApplicationCheckbox.isSelected();
            }
        });
        scaleUpToFitCheckbox.setToolTipText(i18n.getString("ImageCapturePanel.scaleUpToFit.ToolTipText"));
        scaleUpToFitCheckbox.setText(i18n.getString("ImageCapturePanel.scaleUpToFit.Text"));
        scaleUpToFitCheckbox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                scaleUpDefault = scaleUpToFitCheckbox.isSelected();
            }
        });
        // With scale-up off, the checkbox is hidden but still laid out in column 1 of the action
        // panel.
        if (!ENABLE_SCALE_UP) {
            scaleUpToFitCheckbox.setVisible(false);
        }
        scaleDownToFitCheckbox.setToolTipText(i18n.getString("ImageCapturePanel.scaleDownToFit.ToolTipText"));
        scaleDownToFitCheckbox.setText(i18n.getString("ImageCapturePanel.scaleDownToFit.Text"));
        scaleDownToFitCheckbox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                scaleDownDefault = scaleDownToFitCheckbox.isSelected();
            }
        });
        snapImage.setToolTipText(i18n.getString("ImageCapturePanel.snapImage.ToolTipText"));
        snapImage.setText(i18n.getString("ImageCapturePanel.snapImage.Text"));
        snapImage.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                snapImage_actionPerformed(e);
            }
        });
        encodeAsPNG.setText(i18n.getString("ImageCapturePanel.encodeAsPNG.Text"));
        encodeAsPNG.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectButtonDefault = ENCODE_AS_PNG;
                // false enables the PNG compression buttons and disables the JPEG quality buttons.
                enableEncodeButtons(false);
            }
        });

        /* Panels */
        ImageEncodePanel.setAlignmentX( (float) 0.0);
        ImageEncodePanel.setAlignmentY( (float) 0.0);
        ImageEncodePanel.setLayout( gridBagLayout2);
        encodeAsJPEG.setText(i18n.getString("ImageCapturePanel.encodeAsJPEG.Text"));
        encodeAsJPEG.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectButtonDefault = ENCODE_AS_JPEG;
                // true enables the JPEG quality buttons and disables the PNG compression buttons.
                enableEncodeButtons(true);
            }
        });
        pngPanel.setBorder(pngPanelTitle);
        pngPanel.setLayout( gridBagLayout3);
        jpegPanel.setBorder(jpegEncodeSettings);
        jpegPanel.setPreferredSize(new Dimension(131, 80));
        jpegPanel.setLayout( gridBagLayout4);
        selectTypePanel.setBorder(selectTypeTitle);
        selectTypePanel.setLayout( gridBagLayout5);

        /* Titles for borders */
        pngFastCompression.setText(i18n.getString("ImageCapturePanel.pngFastCompression.Text"));
        pngFastCompression.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                pngEncodeDefault = FAST_COMP_PNG;
            }
        });
        pngPanelTitle.setTitle(i18n.getString("ImageCapturePanel.pngPanelTitle.Title"));
        selectedAreaButton.setMnemonic('u');
        selectedAreaButton.setText(i18n.getString("ImageCapturePanel.selectedAreaButton.Text"));
        selectedAreaButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                areaButtonDefault = SELECT_AREA;
            }
        });
        highQualityButton.setMnemonic('h');
        highQualityButton.setText(i18n.getString("ImageCapturePanel.highQualityButton.Text"));
        highQualityButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jpegEncodeDefault = HIGH_QUALITY_JPEG;
            }
        });
        mediumQualityButton.setMnemonic('m');
        mediumQualityButton.setText(i18n.getString("ImageCapturePanel.mediumQualityButton.Text"));
        mediumQualityButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jpegEncodeDefault = MEDIUM_QUALITY_JPEG;
            }
        });
        lowQualityButton.setMnemonic('l');
        lowQualityButton.setText(i18n.getString("ImageCapturePanel.lowQualityButton.Text"));
        lowQualityButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jpegEncodeDefault = LOW_QUALITY_JPEG;
            }
        });
        entireButton.setMnemonic('e');
        entireButton.setText(i18n.getString("ImageCapturePanel.entireButton.Text"));
        entireButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                areaButtonDefault = SELECT_ENTIRE;
            }
        });
        jpegEncodeSettings.setTitle(i18n.getString("ImageCapturePanel.jpegEncodeSettings.Title"));
        selectTypeTitle.setTitle(i18n.getString("ImageCapturePanel.selectTypeTitle.Title"));
        setAlignmentX( (float) 0.0);
        setAlignmentY( (float) 0.0);
        areaPanel.setBorder(areaTitle);
        // gridBagLayout6 is declared near the end of the class, but all field initializers run
        // before the constructor body, so it already exists when jbInit runs. The same holds for
        // captureCancel and origWinState.
        areaPanel.setLayout( gridBagLayout6);
        areaTitle.setTitle(i18n.getString("ImageCapturePanel.areaTitle.Title"));
        pngMaxCompression.setText(i18n.getString("ImageCapturePanel.pngMaxCompression.Text"));
        pngMaxCompression.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                pngEncodeDefault = MAX_COMP_PNG;
            }
        });
        pngNoCompression.setText(i18n.getString("ImageCapturePanel.pngNoCompression.Text"));
        pngNoCompression.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                pngEncodeDefault = NO_COMP_PNG;
            }
        });
        pngDefaultCompression.setText(i18n.getString("ImageCapturePanel.pngDefaultCompression.Text"));
        pngDefaultCompression.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                pngEncodeDefault = DEFAULT_COMP_PNG;
            }
        });
        captureCancel.setText(i18n.getString("ImageCapturePanel.captureCancel.Text"));
        captureCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Marked cancelled before the listener is told, so a listener that checks
                // isCancelled sees true.
                cancelled = true;
                if (cancelListener != null) {
                    cancelListener.cancelDialog();
                }
            }
        });

        /* Add things to the panels */

        // Action panel
        actuatePanel.add(hideApplicationCheckbox,
                new GridBagConstraint(0,0,1,1,50,0,GridBagConstraints.WEST,
                GridBagConstraints.NONE,new Insets(0,10,0,5),0,0));
        actuatePanel.add(scaleUpToFitCheckbox,
                new GridBagConstraint(1,0,1,1,50,0,GridBagConstraints.WEST,
                GridBagConstraints.NONE,new Insets(0,10,0,5),0,0));
        actuatePanel.add(scaleDownToFitCheckbox,
                new GridBagConstraint(2,0,1,1,50,0,GridBagConstraints.WEST,
                GridBagConstraints.NONE,new Insets(0,10,0,5),0,0));
        actuatePanel.add(snapImage,
                new GridBagConstraint(3,0,1,1,50,0,GridBagConstraints.EAST,
                GridBagConstraints.NONE,new Insets(5,10,5,5),0,0));
        actuatePanel.add(  captureCancel,
                new GridBagConstraint(4,0,1,1,0,0,GridBagConstraints.CENTER,
                GridBagConstraints.NONE,new Insets(0,5,0,10),0,0));

        // Select type
        selectTypePanel.add(encodeAsJPEG,  new GridBagConstraint(0,0,1,1,50,0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(0,5,0,5),0,0));
        selectTypePanel.add(encodeAsPNG,
                new GridBagConstraint(1,0,1,1,50,0,GridBagConstraints.CENTER,
                GridBagConstraints.NONE,new Insets(0,5,0,5),0,0));
        // Rows are set by gridy, not by the order of the add calls: default, none, fast, then max
        // compression.
        pngPanel.add(pngMaxCompression,
                new GridBagConstraint(0,3,1,1,0,0,GridBagConstraints.WEST,
                GridBagConstraints.NONE,new Insets(0,0,0,0), 0, 0));
        pngPanel.add(pngFastCompression,
                new GridBagConstraint(0,2,1,1,0,0,GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0,0,0,0), 0,0));
        pngPanel.add(pngNoCompression,
                new GridBagConstraint(0,1,1,1,0,0,GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0,0,0,0), 0,0));
        pngPanel.add(pngDefaultCompression,
                new GridBagConstraint(0,0,1,1,0,0,GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0,0,0,0), 0,0));
        jpegPanel.add(lowQualityButton,
                new GridBagConstraint(0,0,1,1,0,0,GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0,5,0,5), 0,0));
        jpegPanel.add(mediumQualityButton,
                new GridBagConstraint(0,1,1,1,0,0,GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0,5,0,5), 0,0));
        jpegPanel.add(highQualityButton,
                new GridBagConstraint(0,2,1,1,0,0,GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0,5,0,5), 0,0));
        // ImageEncodePanel rows: area choice in row 0, format choice in row 1, then JPEG and PNG
        // options side by side in row 2.
        ImageEncodePanel.add(areaPanel,  new GridBagConstraint(0,0,2,1,100,0,
            GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL,
            new Insets(0,0,0,0),0,0));
        areaPanel.add(entireButton,   new GridBagConstraint(0,0,1,1,50,0,GridBagConstraints.CENTER,
                     GridBagConstraints.NONE,new Insets(0,5,0,5),0,0));
        areaPanel.add(selectedAreaButton,
                new GridBagConstraint(1,0,1,1,50,0,GridBagConstraints.CENTER,
                GridBagConstraints.NONE,new Insets(0,5,0,5),0,0));
        ImageEncodePanel.add(pngPanel,
                new GridBagConstraint(1,2,1,1,50,100,GridBagConstraints.WEST,
                GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
        ImageEncodePanel.add(jpegPanel,
                new GridBagConstraint(0,2,1,1,50,100,GridBagConstraints.EAST,
                GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
        ImageEncodePanel.add(selectTypePanel,
                new GridBagConstraint(0,1,2,1,100,0,GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
        add(actuatePanel, java.awt.BorderLayout.SOUTH);
        add(ImageEncodePanel, java.awt.BorderLayout.CENTER);

        // appFrame may be null. hideApplicationWindows then returns early if no window list is
        // available.
        appFrame = Utils.getFrame(parentDialog);

        // Fill the Button group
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

        // Set the defaults for the panel
        setDefaults();
    }
    /**
     * Determines if the image capture feature can be instantiated.
     *
     * @return  <code>true</code> if screen capture is available on this
     *          platform, as determined when the class was loaded.
     */
    public static boolean canInstantiate() {
        // Fixed when the class is loaded; later changes in capture support are not reflected.
        return isSupported;
    }


    /**
     * Hopefully this will inform the listener that we are cancelling the bit
     * and will have the listener dispose of the dialog.
     * @param myDialogParent  OUR parent dialog.
     */
    public void setCancelListener(ImageInputDialog myDialogParent) {
        cancelListener=myDialogParent;
    }

    /**
     * Vet the previously selected size and location.  If the upper left and upper
     * right corner are within an off-screen region that isn't surrounded by screens
     * (i.e. may touch on the top, right, or left but not bottom as our window is
     * taller than it is wide), discard the previous location and size.
     *
     * @param screenBounds the rectangular region including all screens.
     * @param screens the array of all screen rectangles.
     */
    private void checkPrevBounds(Rectangle screenBounds, Rectangle[] screens) {
        // Runs only when both size and location were saved. It edits the shared static Point and
        // Dimension in place, so the clamped values carry over to later snapshots.
        if (lastSelectSize != null && lastSelectLocation != null) {
            if (lastSelectSize.width > screenBounds.width) {
                lastSelectSize.width = screenBounds.width;
            }
            if (lastSelectSize.height > screenBounds.height) {
                lastSelectSize.height = screenBounds.height;
            }
            if (lastSelectLocation.x < screenBounds.x) {
                lastSelectLocation.x = screenBounds.x;
            }
            if (lastSelectLocation.y < screenBounds.y) {
                lastSelectLocation.y = screenBounds.y;
            }

            // Calculate upper bounds
            int screenEndX = screenBounds.x + screenBounds.width;
            int screenEndY = screenBounds.y + screenBounds.height;
            // Size is clamped before location, so screenEndX - width can never fall left of
            // screenBounds.x. Example: bounds x=0, width=1920, saved x=1800, width=400 gives x =
            // 1920 - 400 = 1520.
            if (lastSelectLocation.x + lastSelectSize.width > screenEndX) {
                lastSelectLocation.x = screenEndX - lastSelectSize.width;
            }
            if (lastSelectLocation.y + lastSelectSize.height > screenEndY) {
                lastSelectLocation.y = screenEndY - lastSelectSize.height;
            }

            if (UtilDebug.APP_SNAP.show()) {
                Debug.message(this,"checkPrevBounds", "Vetting window location vs. screens: loc=" +
                              lastSelectLocation + " dim= " + lastSelectSize);
            }
            // Find the top right and top left locations, and check for a screen
            // that completely (or nearly) contains the point.  If and only if
            // both top corners are off-screen, then discard the previous values.
            Point topLeft = new Point(lastSelectLocation);
            // The top right corner is the last pixel column inside the selection, x + width - 1,
            // not the first pixel past it.
            Point topRight =
                    new Point(lastSelectLocation.x + lastSelectSize.width - 1,
                              lastSelectLocation.y);
            boolean hasTopLeft=false;
            boolean hasTopRight=false;
            for (int sno=0; sno<screens.length; ++sno) {
                if (screens[sno].contains(topLeft)) {
                    // Distances from the top left corner to the last column and the bottom of this
                    // screen. Example: a screen at 0,0 of 1920x1080 with the corner at (1915,10)
                    // gives dEdgeX = 1919 - 1915 = 4. That is not more than 8, so the corner
                    // counts only if another screen continues to the right.
                    int dEdgeX=screens[sno].x + screens[sno].width-1 - topLeft.x;
                    int dEdgeY=screens[sno].y + screens[sno].height - topLeft.y;
                    if (UtilDebug.APP_SNAP.show()) {
                        Debug.message(this,"checkPrevBounds", "TopLeft found in "+screens[sno]+
                                      " dEdgeX="+dEdgeX+" dEdgeY="+dEdgeY);
                    }
                    // Check for another screen continuing this one to the
                    // right or below.
                    boolean extendX=false;  // Extension of the top edge
                    boolean extendY=false;  // Extension of the left edge
                    for (int ix=0; ix<screens.length; ++ix) {
                        if (ix == sno) {
                            continue;
                        }
                        // Probes a point two pixels past this screen's last column, on the
                        // corner's row, to see whether another screen extends it to the right.
                        if (screens[ix].contains(screens[sno].x+screens[sno].width+1, topLeft.y)) {
                            extendX = true;
                            if (UtilDebug.APP_SNAP.show()) {
                                Debug.message(this,"checkPrevBounds",
                                              "TopLeft X extension by "+screens[ix]);
                            }
                        }
                        // Probes below this screen's bottom edge, in the corner's column, to see
                        // whether another screen continues it downward.
                        if (screens[ix].contains(topLeft.x, screens[sno].y+screens[sno].height+1)) {
                            extendY = true;
                            if (UtilDebug.APP_SNAP.show()) {
                                Debug.message(this,"checkPrevBounds",
                                              "TopLeft Y extension by "+screens[ix]);
                            }
                        }
                    } // for ix
                    // This is an assignment, not an OR. If more than one screen contains the
                    // corner, the last one checked decides.
                    hasTopLeft = (dEdgeX > 8 || extendX) && (dEdgeY > 3 || extendY);  // very close, or borders another screen
                }
                if (screens[sno].contains(topRight)) {
                    int dEdgeX=screens[sno].x- topRight.x;
                    int dEdgeY=screens[sno].y + screens[sno].height - topRight.y;
                    if (UtilDebug.APP_SNAP.show()) {
                        Debug.message(this,"checkPrevBounds", "TopLeft found in "+screens[sno]+
                                      " dEdgeX="+dEdgeX+" dEdgeY="+dEdgeY);
                    }
                    // Check for another screen continuing this one to the
                    // left or below.
                    boolean extendX=false;  // Extension of the top edge
                    boolean extendY=false;  // Extension of the left edge
                    for (int ix=0; ix<screens.length; ++ix) {
                        if (ix == sno) {
                            continue;
                        }
                        if (screens[ix].contains(screens[sno].x-2, topLeft.y)) {
                            extendX = true;
                            if (UtilDebug.APP_SNAP.show()) {
                                Debug.message(this,"checkPrevBounds",
                                              "TopRight X extension by "+screens[ix]);
                            }
                        }
                        if (screens[ix].contains(topLeft.x, screens[sno].y+screens[sno].height+1)) {
                            extendY = true;
                            if (UtilDebug.APP_SNAP.show()) {
                                Debug.message(this,"checkPrevBounds",
                                              "TopRight Y extension by "+screens[ix]);
                            }
                        }
                    } // for ix
                    hasTopRight = (dEdgeX > 8 || extendX) && (dEdgeY > 3 || extendY);  // very close, or border another screen
                }
            } // for sno

            if (UtilDebug.APP_SNAP.show()) {
                Debug.message(this,"checkPrevBounds", "Top left: " +topLeft+" "+hasTopLeft);
                Debug.message(this,"checkPrevBounds", "Top right: "+topRight+" "+hasTopRight);
            }
            // The saved values are discarded only when neither top corner qualifies. The select
            // frame then opens at the first screen's origin with maxWidth x maxHeight.
            if (!hasTopLeft && !hasTopRight) {
                lastSelectLocation = null;
                lastSelectSize = null;
            }
        }
    }

    /**
     * Hide the showing application windows, saving the actions that restore
     * them in <code>origWinState</code> for <code>unhideApplicationWindows</code>.
     */
    private void hideApplicationWindows() {
        Window [] windows = Compatibility.getWindowList();
        // When no window list is available, this falls back to just the application frame and the
        // parent dialog. It does nothing if there is no frame.
        if (windows == null) {
            if (appFrame == null) {
                return;
            }
            windows = new Window[2];
            windows[0] = appFrame;
            windows[1] = parentDialog;
        }
        for (int ix=0; ix<windows.length; ++ix) {
            if (windows[ix] != null && windows[ix].isShowing()) {
                if (UtilDebug.APP_SNAP.show()) {
                    Debug.message(this,"hideApplicationWindows", "Hiding "+windows[ix]);
                }
                // A null result means there is nothing to undo for this window, so nothing is
                // recorded for it.
                Runnable undo = Compatibility.hideWindow(windows[ix]);
                if (undo != null) {
                    // The main frame goes to the end of the list and the other
                    // windows to the front, so the main frame is restored first.
                    if (windows[ix] == appFrame) {
                        origWinState.add(undo);
                    }
                    else {
                        origWinState.add(0, undo);
                    }
                }
            }
        }
    }

    /**
     * Un-Hide the application windows. This method is the counterpart to
     * <CODE>hideApplicationWindows</CODE>, and will undo the actions of that method.
     */
    final void unhideApplicationWindows() {
        // Walks the list from the end, so the main frame, which hideApplicationWindows appended
        // last, is restored first. A failing undo is logged and the rest still run. The list is
        // emptied afterwards so the undos cannot run twice.
        for (int ix=origWinState.size()-1; ix >= 0; --ix) {
            try {
                Runnable undo = (Runnable) origWinState.get(ix);
                if (undo != null) {
                    if (UtilDebug.APP_SNAP.show()) {
                        Debug.message(this,"unhideApplicationWindows", "Restoring "+undo);
                    }
                    undo.run();
                }
            } catch (Throwable t) {
                Debug.exception(this,"unhideApplicationWindows",t,true);
            }
        }
        origWinState.clear();
    }

    /** The main action when the image snap button is pressed. */
    final void snapImage_actionPerformed(ActionEvent e) {

        Runnable action = null;

        Rectangle screenBounds = new Rectangle();
        Rectangle[] screens = Compatibility.getScreenBounds(screenBounds);
        // With no screen information the saved selection cannot be vetted, so it is forgotten.
        // That also keeps checkPrevBounds from being called with a null array.
        if (screens == null || screens.length < 1) {
            lastSelectLocation = null;
            lastSelectSize = null;
        }

        // Starts empty so that only the undos recorded for this snapshot are replayed.
        origWinState.clear();
        try {
            int hideX = screenBounds.x+screenBounds.width+64;   // Hide off-screen
            int hideY = screenBounds.y+screenBounds.height+64;
            //  Make the snapshot image frame
            selectFrame = new SelectFrame(appFrame);

            // Check to see if the user wants to simply hide the selected application
            if (hideApplicationCheckbox.isSelected()) {
                hideApplicationWindows();
            }
            else {
                // Even when the application is not hidden, the parent dialog is hidden and its
                // undo recorded, so the finishing code can restore it.
                Runnable undo = Compatibility.hideWindow(parentDialog);
                if (undo != null) {
                    origWinState.add(undo);
                }
            }

            // Initialize the output stream for the image
            imageOutputStream = new ByteArrayOutputStream();
            try {
                // If desired, pop up the select image region next to the
                // last one, or in the upper left corner
                if (selectedAreaButton.isSelected()) {
                    if (lastSelectSize != null && lastSelectLocation != null) {
                        if (UtilDebug.APP_SNAP.show()) {
                            Debug.message ( this, "snapImage_actionPerformed",
                                            "Desktop bounds: " + screenBounds);
                            Debug.message ( this, "snapImage_actionPerformed",
                                            "Vetting window location vs. bounds: loc=" +
                                            lastSelectLocation + " dim=" + lastSelectSize);
                        }
                        // Reached only with a non-empty screens array, because a null or empty one
                        // cleared the saved values above. It may null the saved values, which the
                        // next test checks again.
                        checkPrevBounds(screenBounds, screens);
                    }


                    int x = 0;
                    int y = 0;
                    int w = maxWidth;
                    int h = maxHeight;

                    // Place it up against the last selection location
                    if (lastSelectSize != null && lastSelectLocation != null) {
                        x = lastSelectLocation.x;
                        y = lastSelectLocation.y;
                        w = lastSelectSize.width;
                        h = lastSelectSize.height;
                    }
                    else if (screens != null && screens.length > 0) {
                        x = screens[0].x;
                        y = screens[0].y;
                    }

                    if (UtilDebug.APP_SNAP.show()) {
                        Debug.message ( this, "snapImage_actionPerformed",
                                        "Placing select frame: "+x+","+y+" "+w+"x"+h);
                    }
                    selectFrame.setFrameLocation(x, y);
                    selectFrame.setFrameSize(w, h);

                    selectFrame.setWbBounds(maxWidth, maxHeight);

                    // Wait for the select dialog to finish
                    selectRectangle = selectFrame.showModal();

                    // Save the location for next time
                    lastSelectSize = selectFrame.getSelectRect().getSize();
                    lastSelectLocation = selectFrame.getLocation();

                    if (UtilDebug.APP_SNAP.show()) {
                        Debug.message (this,"snapImage_actionPerformed",
                                       "Saved position: " + lastSelectLocation + " " + lastSelectSize );
                    }
                }
                else {
                    selectFrame.setWbBounds(maxWidth, maxHeight);
                    selectRectangle = selectFrame.grabDesktop();
                }
                //If we are doing this too quickly sometimes irregularities happen
                // So here we put a slight pause to allow everything to finish.
                try {
                    // A short pause before reading the cancel state and starting the encode.
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                }

                cancelled = selectFrame.isCancelled();

                // We just do imaging processing if we are not cancelled, and if we actually captured something
                if (!cancelled && selectRectangle != null) {
                    // Encoding runs on a separate thread. The finally block makes sure hidden
                    // windows are restored and the parent dialog is hidden, even if encoding or
                    // disposal throws.
                    action = new Runnable() {
                        public void run() {

                            try {
                                // Processing imaging
                                try {
                                    // encodeImage also assigns imageOutputStream itself, so the
                                    // field holds this snapshot's bytes either way.
                                    imageOutputStream = encodeImage(selectRectangle.width,
                                                                    selectRectangle.height,
                                                                    maxWidth,
                                                                    maxHeight);
                                } catch (OutOfMemoryError oom) {
                                    // On out-of-memory the snapshot is treated as cancelled and
                                    // the stream is nulled, so getImageBytes returns an empty
                                    // array.
                                    cancelled = true;
                                    imageOutputStream = null;
                                    JOptionPane.showMessageDialog(null,
                                                                  i18n.getString("ImageCapturePanel.MemoryErrorMsg"),
                                                                  i18n.getString("ImageCapturePanel.ErrorTitle"),
                                                                  JOptionPane.ERROR_MESSAGE);
                                    try {
                                        Thread.sleep(50);
                                    } catch ( InterruptedException ie) {}
                                } catch (Throwable t) {
                                    Debug.exception(this, "run (for ImageCapturePanel.snapImage_actionPerformed)", t, true);
                                }

                                // If we need to, dispose of the image selector
                                if (selectFrame != null) {
                                    // Garbage Collect the selectFrame near as we can
                                    selectFrame.disposeImage();
                                    selectFrame.dispose();
                                }
                            }
                            finally {

                                // UnHide app
                                unhideApplicationWindows();

                                // Change the visibility
                                parentDialog.setVisible(false);
                                try {
                                    Thread.sleep(50);
                                } catch ( InterruptedException ie) {}
                            }
                        }
                    }; // end of defined action
                } // end of checking to reset the images
            } catch (Throwable t1) {
                Debug.exception(this, "snapImage_actionPerformed", t1, true);
                selectRectangle = null;
            }
        } catch (Throwable t2) {
            Debug.exception(this, "snapImage_actionPerformed", t2, true);
        }

        /* This is the second stage of finalizing the actions for the snap image event.
         * It usually diposes of the (possibly hidden) image capture tool afterwards.
         */
        boolean postActionRan = false;
        // postActionRan becomes true only once the thread has actually started. Otherwise the
        // cleanup below runs on this thread, so windows are never left hidden.
        if (action != null) {
            Thread doIt = new Thread(action, "AppSnap Image Encoder");
            try {
                doIt.start();      // Don't wait for the processing to finish, encode in a separate thread
                postActionRan = true;
            } catch (Throwable t) {
                action = null;
                Debug.exception ( this, "snapImage_actionPerformed", t, true);
            }
        }
        // Covers a cancelled selection, a null rectangle, an exception above, and a thread that
        // failed to start.
        if (!postActionRan) {
            if (selectFrame != null) {
                // Garbage Collect the selectFrame near as we can
                selectFrame.disposeImage();
                selectFrame.dispose();
            }

            // Show the hidden windows
            unhideApplicationWindows();

            parentDialog.setVisible(false);

            // Pause again for safety
            try {
                Thread.sleep(50);
            } catch ( InterruptedException ie) {}
        }
    }


    /**
     * Returns the filename of the imagefile
     * @return String The default name of the image in the File system
     */
    public String getCaptureName() {
        // Each call advances the shared counter, so two calls give two different names. The suffix
        // is whatever the most recent encode set.
        return (i18n.getString("ImageCapturePanel.Capture") + nextCaptureNumber++) + suffix;
    }

    /** Returns the default capture suffix for this panel ".png" or ".jpg" for now.
     *
     * @return This is the suffix we use for the panel
     */
    public String getCaptureSuffix() {
        return suffix;
    }


    /** Test to see that this cancellation occurred.
     *
     * @return boolean true/false. True if we cancelled the image in question.
     */
    public boolean isCancelled() {
        return cancelled;
    }


    /**
     * Scale the selected image to fit the maximum size if needed, and encode
     * it in the selected format.
     * @return the stream holding the encoded image bytes.
     */
    public ByteArrayOutputStream encodeImage(int encodeWidth, int encodeHeight, int maxWidth, int maxHeight) {
        /*
         * scale is used as a multiplier in resizing conversions.
         * Use: scale = 1.0 for no scaling
         * Use: 0.0 < scale < 1.0 for shrinking
         * Use: 1.0 < scale for enlarging.
         */
        double widthScale = 1.0;
        double heightScale = 1.0;
        double scale = 1.0;

        // Captured image is larger than the specified maximum size
        if ((encodeWidth > maxWidth) || (encodeHeight > maxHeight)) {
            if (scaleDownDefault) {
                // Scale down
                widthScale = (double) maxWidth / (double) encodeWidth;
                heightScale = (double) maxHeight / (double) encodeHeight;
                // Scale into the smaller multiplier
                scale = Math.min(widthScale, heightScale);
            }
        }
        // The encoded image fits within the size.
        // It might need to be resized though
        else {
            // scaleUpDefault starts from ENABLE_SCALE_UP, and its checkbox is hidden while that is
            // false.
            if (scaleUpDefault) {
                widthScale = (double) maxWidth / (double) encodeWidth;
                heightScale = (double) maxHeight / (double) encodeHeight;
                // Scale into the smaller multiplier
                scale = Math.min(widthScale, heightScale);
            }
        }

        // Initialize the image output stream
        imageOutputStream = new ByteArrayOutputStream();
        // prg stays null if the progress dialog could not be built. Every use below checks for
        // null, so encoding still proceeds.
        ProgressSteps prg = null;
        try {
             prg = new ProgressSteps(
            null,
            i18n.getString("ImageCapturePanel.EncodeProgress.Title"),
            new String[] {i18n.getString("ImageCapturePanel.EncodeProgress.Imaging"),
                          i18n.getString("ImageCapturePanel.EncodeProgress.Scaling"),
                          i18n.getString("ImageCapturePanel.EncodeProgress.Encoding")});
        } catch ( Throwable ex ) {
            Debug.exception(this,"encodeImage",ex,true);
        }

        // Here we'll encode the actual image into the output stream
        Image img;
        try {
            // The image comes from selectFrame, not from the parameters. The width and height
            // passed in only drive the scale factor.
            img = selectFrame.getSelectedImage();
            // Nothing to encode without an image
            if (img == null) {
                // Early returns hand back an empty stream, never null. The finally block still
                // closes the progress dialog.
                return imageOutputStream;
            }

            if (prg != null) {
                if (prg.isCanceled()) {
                    return imageOutputStream;
                }
                prg.nextStep();
            }

            // Need to resize the image, JIMI won't do it for us.
            if (scale != 1.0) {
                // The int casts truncate. Example: 1000 * 0.3333 gives 333 pixels.
                img = img.getScaledInstance((int) (encodeWidth * scale), (int) (encodeHeight * scale), Image.SCALE_SMOOTH);
            }

            if (prg != null) {
                if (prg.isCanceled()) {
                    return imageOutputStream;
                }
                prg.nextStep();
            }

            // Choose an encoding Type
            if (encodeAsJPEG.isSelected()) {


                // Encode the image as a jpeg
                encodeJPEG(img, imageOutputStream);

                // Encode the image as a png
            } else if (encodeAsPNG.isSelected()) {
                encodePNG(img, imageOutputStream);
            }
            if (prg != null) {
                if (prg.isCanceled()) {
                    // A cancel after encoding discards the bytes already written, leaving an empty
                    // stream.
                    imageOutputStream.reset();
                    return imageOutputStream;
                }
                prg.nextStep();
            }
        } finally {
            if (prg != null) {
                prg.close();
                try {
                    Thread.sleep(50);
                } catch ( InterruptedException ie) {}
            }
        }

        // Return the stream holding the encoded image
        return imageOutputStream;
    }

    /**
     * Encode the internal Image, in the JPEG format.
     * <B>Uses:</B> Jimi Write API
     * @param img The Image to encode
     * @param imageOutputStream The stream to put the image bytes into.
     */
    private void encodeJPEG(Image img, ByteArrayOutputStream imageOutputStream) {
        // Set the suffix
        suffix = ".jpg";

        // The suffix is set before this check, so it changes even when there is no image to
        // encode.
        if (img == null) {
            return;
        }

        // Return a JPEG Options object to be used in Jimi Encoding
        JPGOptions jopts = new JPGOptions();

        // Set the quality of the image according to what option has been selected.
        int quality = 55;
        if (highQualityButton.isSelected()) {
            quality = 75;
        } else if (lowQualityButton.isSelected()) {
            quality = 35;
        }

        // Try setting the quality to be what we want
        try {
            // If the quality is rejected, the error is logged and the writer still runs with the
            // options' own quality.
            jopts.setQuality(quality);
        } catch (OptionException ex) {
            Debug.exception(this, "encodeJPEG", ex, true);
        }

        try {
            // Init the default jimi writer
            JimiWriter jw = Jimi.createJimiWriter("image/jpeg", imageOutputStream);
            // Set the output of a JimiWriter
            jw.setOptions(jopts);
            jw.setSource(img);
            jw.putImage(imageOutputStream);

        } catch (Exception ex) { // This doesn't catch OutOfMemory Exceptions
            Debug.exception(this, "encode", ex, true);
        }
    }


    /**
     * Encode the image in PNG format. This uses PngEncoder.
     * @param img The image to encode
     * @param imageOutputStream The stream to put the image bytes into.
     */
    private void encodePNG(Image img, ByteArrayOutputStream imageOutputStream) {
        // Set the Type
        suffix = ".png";

        // If no compression button is selected, the level stays 0.
        int compressionLevel = 0;
        try {
            if (pngNoCompression.isSelected()) {
                compressionLevel = 0;
            } else if (pngFastCompression.isSelected()) {
                compressionLevel = 3;
            } else if (pngMaxCompression.isSelected()) {
                compressionLevel = 9;
            } else if (pngDefaultCompression.isSelected()) {
                compressionLevel = 5;
            }
            PngEncoder encoder = new PngEncoder(img, false, 0, compressionLevel);
            byte[] bytes = encoder.pngEncode(false);
            // A null result writes nothing, leaving the stream empty.
            if (bytes != null) {
                imageOutputStream.write(bytes, 0, bytes.length);
            }

        } catch (Exception e) {
            Debug.exception(this, "encodePNG", e, true);

        }

    }


    /**
     * The rectangle that we have made selection of.
     * @return Rectangle
     */
    public Rectangle getSelectRectangle() {
        return selectRectangle;
    }

    /**
     * Get the image bytes
     * @return byte[] The byte array for the image. Use ByteArrayOutputStream.toByteArray().
     */
    public byte[] getImageBytes() {
        // Returns an empty array, never null, when there is nothing to return. It clears and drops
        // the stream, so a second call for the same snapshot also returns an empty array.
        if (selectRectangle == null || selectFrame == null || imageOutputStream == null) {
            if (UtilDebug.APP_SNAP.show()) {
                Debug.message(this, "getImageBytes", "No image bytes to get.");
            }
            return new byte[0];
        } else {
            byte[] imageBytes = imageOutputStream.toByteArray();

            // Reset the outputstream so we don't get something silly like 2x the photo every time.
            imageOutputStream.reset();
            imageOutputStream = null;

            if (UtilDebug.APP_SNAP.show()) {
                Debug.message(this, "getImageBytes", "Returning " + imageBytes.length + " bytes of " + suffix + " image data.");
            }
            return imageBytes;
        }
    }

    /** Select the buttons and checkboxes according to the remembered defaults.
     */
    private void setDefaults() {
        // Unknown stored values fall back to PNG, selected area, medium JPEG and max compression.
        // The option buttons are enabled to match the chosen format.
        switch (selectButtonDefault) {
            case ENCODE_AS_JPEG:
                enableEncodeButtons(true);
                encodeAsJPEG.setSelected(true);
                break;
            case ENCODE_AS_PNG:
            default:
                enableEncodeButtons(false);
                encodeAsPNG.setSelected(true);
        }
        switch (areaButtonDefault) {
            case SELECT_AREA:
                selectedAreaButton.setSelected(true);
                break;
            case SELECT_ENTIRE:
                entireButton.setSelected(true);
                break;
            default:
                selectedAreaButton.setSelected(true);
        }
        switch (jpegEncodeDefault) {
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
        }
        switch (pngEncodeDefault) {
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
            default:
                pngMaxCompression.setSelected(true);
                break;
        }
        // Hide is preselected only if hiding is allowed, whatever the remembered default.
        hideApplicationCheckbox.setSelected(hideDefault && enableHideApp);
        scaleUpToFitCheckbox.setSelected(scaleUpDefault);
        scaleDownToFitCheckbox.setSelected(scaleDownDefault);
    }

    /** Method that will enable or disable the encoding option buttons
     * @param en <code>boolean</code> true/false. True if we want the button enabled else false
     */
    final void enableEncodeButtons(boolean en) {
        // Exactly one option set is enabled at a time: JPEG quality when en is true, PNG
        // compression when false.
        lowQualityButton.setEnabled(en);
        mediumQualityButton.setEnabled(en);
        highQualityButton.setEnabled(en);
        pngDefaultCompression.setEnabled(!en);
        pngNoCompression.setEnabled(!en);
        pngFastCompression.setEnabled(!en);
        pngMaxCompression.setEnabled(!en);
    }

    /** This cancel button will inform the image input dialog that it was pressed
     *
     */
    private JButton captureCancel = new JButton();

    /** Cancelled or not */
    boolean cancelled = true;
    /**
     * Declared after its use in jbInit. It is still initialized in time, because field
     * initializers run before the constructor calls jbInit.
     */
    private GridBagLayout gridBagLayout6 = new GridBagLayout();

    /** This arraylist holds the actions that restore the windows hidden during the Capture.
     */
    private ArrayList origWinState = new ArrayList(64);
}
