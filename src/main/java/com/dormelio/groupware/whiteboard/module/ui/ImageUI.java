package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.WBImage;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.module.WhiteboardModule;
import com.dormelio.groupware.whiteboard.module.imageloading.ImageData;
import com.dormelio.groupware.whiteboard.module.imageloading.ImageFileFilter;
import com.dormelio.groupware.whiteboard.module.imageloading.ImagePreview;
import com.dormelio.groupware.whiteboard.module.imageloading.ImageSelectionButton;
import com.dormelio.groupware.whiteboard.module.imageloading.ImageTable;
import com.dormelio.groupware.whiteboard.module.imageloading.PaletteEntry;
import com.dormelio.groupware.whiteboard.module.imageloading.SelectFrame;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.AbstractUI;
import com.dormelio.groupware.whiteboard.tools.AppSnapListener;
import com.dormelio.groupware.whiteboard.tools.ImageToolModel;
import com.dormelio.groupware.whiteboard.tools.ImageUIInterface;
import com.dormelio.groupware.whiteboard.tools.PaletteListener;
import com.dormelio.gui.GUIDebug;
import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.component.ProgressSteps;
import com.dormelio.gui.swing.CFileChooser;
import com.dormelio.gui.swing.CTabbedPane;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.image.ImageMimeUtilities;
import com.dormelio.util.image.ImageSupport;
import com.dormelio.util.image.PICTImporter;
import com.dormelio.util.io.FileSysUtils;
import com.dormelio.util.log.LogSupport;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

/**
 * User interface class for bitmap <em>images</em> in the data presentation
 * whiteboard, replays images.
 *
 */
public class ImageUI extends AbstractUI implements ImageUIInterface {
    /** I18N instance */
    static I18n i18n = null;
    /** Static initializer that inits the I18N instance */
    static {
        i18n = I18n.create(new Object() {});
    }

    /** Last directory used for image import operations. */
    private static File lastDirectory = Platform.getDefaultDir();

    /** Last tab that was selected in the last palette dialog variation. */
    private static String lastClipArtTab = "";

    /** Counter used for snapshot default image names. */
    private static int captureCounter = 0;

    /** Instance that provides the AppSnap capture functionality. */
    private AppSnap appSnap = null;

    /** Whether there is a known bug in z-ordering for the platform. */
    private static final boolean HAS_ZORDER_BUG =
            Platform.checkOSVersion(202, "10.5*")
                    && Platform.checkJavaVersion("1.5*");

    /**
     * Draw an image on this whiteboard. Both the bounding rectangle and a
     * bitmap must be specified (ideally).
     *
     * @param g
     *            The Java graphics object in use
     * @param tool
     *            The tool model object with drawing information
     */
    public void draw(Graphics g, AbstractToolModel tool) {

        Rectangle2D offBounds;
        // The tool's UI data caches the border rectangle between paints. It stays null until a
        // visible border needs one.
        offBounds = (Rectangle2D) tool.getUIData();


        ImageToolModel imagetool = (ImageToolModel) tool;
        WBImage image = imagetool.getImage();

        // Create the bounding rectangle?
        if (offBounds == null && imagetool.visibleBorder()) {
            offBounds = new Rectangle2D.Double();
            tool.setUIData(offBounds);
        }

        // No image?  Nothing to draw.
        if (!imagetool.hasImage()) {
            return;
        }

        // Set the bounding coordinates from the normalized tool bounds.
        //
        if (tool.isUIInvalid()) {
            // With no cached rectangle, a local one receives the normalized bounds so the invalid
            // flag can still be cleared.
            if (offBounds == null) {
                offBounds = new Rectangle();
            }
            Rectangle norm = tool.getBounds();
            // A negative extent is normalized; for example, x 100 with width -40 becomes x 60 with
            // width 40.
            int x = norm.width < 0 ? norm.x + norm.width : norm.x;
            int y = norm.height < 0 ? norm.y + norm.height : norm.y;
            int w = norm.width < 0 ? -norm.width : norm.width;
            int h = norm.height < 0 ? -norm.height : norm.height;
            offBounds.setFrame(x, y, w, h);
            tool.setUIInvalid(false);
        }

        // Paint it ...
        Graphics2D g2 = (Graphics2D)g;

        Composite origComposite = null;
        Composite newComposite = null;

        // check the alpha
        if ((tool.getColor().getAlpha() < 255) && (tool.getColor().getAlpha() > 0)) {
            origComposite = g2.getComposite();
            newComposite =
                    AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                            (float) tool.getColor().getAlpha() / 255.0f);
            g2.setComposite(newComposite);
        }

        if (image != null && image.getImageObject() != null) {
            Image bwImage = image.getImage();
            if (bwImage != null) {
                try {
                    // Zero alpha means the tool color's RGB becomes transparent in the image. A
                    // new filtered image is built on every paint.
                    if (tool.getColor().getAlpha() == 0) {
                        Color transparentColor = (Color)tool.getColor().getColor();
                        bwImage = makeColorTransparent(bwImage, transparentColor);
                    }
                    // The image is drawn at the raw tool bounds, while the border uses the
                    // normalized rectangle.
                    g2.drawImage(bwImage, tool.getBounds().x,
                                 tool.getBounds().y, tool.getBounds().width,
                                 tool.getBounds().height, null);
                }
                catch (Throwable e) {
                    LogSupport.exception(this, "draw", e, true);
                }
            }
        }

        // The composite is restored before the border, so the border is drawn without
        // translucency.
        if (origComposite != null) { //reset the alpha
            g2.setComposite(origComposite);
        }

        if (imagetool.visibleBorder()) {
            try {
                // Any failure while drawing the border, including a stroke or color of another
                // type, is ignored and no border is drawn.
                g2.setStroke((BasicStroke)tool.getStroke().getStroke());
                g2.setColor((Color)tool.getColor().getColor());
                g2.draw(offBounds);
            }
            catch (Throwable ex) {}
        }
    }

    /**
     * Displays a Swing file dialog and returns the image the user selected
     * (or null is ESC was pressed). Shows a preview of the image in the file
     * dialog (if available).
     *
     * @param title
     *            The title shown in the file dialog
     * @param buttonName
     *            The text for the confirm button in the dialog.
     * @param screen
     *            The whiteboard screen model for whom this image will be
     *            controlled.
     *
     * @return the image selected by user or null
     */
    public WBImage postFileDialog(String title, String buttonName, ScreenModel screen) {
        WBImage image = null;
        File file;
        CFileChooser dialog = new CFileChooser();
        if (lastDirectory != null) {
            dialog.setCurrentDirectory(lastDirectory); // remember last directory
        }

        dialog.setDialogTitle(title);
        dialog.setApproveButtonText(buttonName);
        // Removing the accept-all filter leaves only the image filter, so only image files are
        // offered.
        dialog.removeChoosableFileFilter(dialog.getAcceptAllFileFilter()); // no other files
        dialog.setFileFilter(new ImageFileFilter());
        // The preview is a third of the whiteboard screen size; for example, 1014x835 gives
        // 338x278.
        ImagePreview preview =
                new ImagePreview(dialog, screen.getScreenSize().width / 3, screen.getScreenSize().height / 3);
        dialog.setAccessory(preview);

        WhiteboardContext context = screen.getContext();
        Frame parentFrame = context.getDialogParentFrame();

        if (dialog.showOpenDialog(parentFrame) == CFileChooser.APPROVE_OPTION) {
            file = dialog.getSelectedFile();

            image = loadImage(context, file);
            // The directory is remembered only on approval. The field is static, so every ImageUI
            // opens in the last directory used.
            lastDirectory = file.getParentFile(); // remember last directory
        }
        // The preview is disposed whether or not a file was chosen.
        preview.dispose();
        return image;
    }

    /**
     * Keeps the palette window above the application while the application
     * has keyboard focus, by toggling its always-on-top state.
     */
    private class PaletteFocuser implements PropertyChangeListener {
        //~ Instance fields ----------------------------------------------------

        Window window;

        //~ Constructors -------------------------------------------------------

        /**
         * Creates a new PaletteFocuser object.
         *
         * @param window The palette reference corresponding to this
         *               listener.
         */
        PaletteFocuser(Window window) {
            this.window = window;
        }

        //~ Methods ------------------------------------------------------------

        /**
         * Toggles always-on-top when the focus owner enters or leaves the
         * application.
         *
         * @param e The event.
         */
        public void propertyChange(PropertyChangeEvent e) {

            boolean toUs = false;
            boolean fromUs = false;

            // Only focus-owner changes matter. A null owner on one side is treated as focus
            // outside the application. Moves within the application (both sides non-null) leave
            // the state unchanged.
            if ("focusOwner".equals(e.getPropertyName())) {
                Component newFocus = (Component) e.getNewValue();

                if (newFocus != null) {

                    toUs = true;
                } else {
                    toUs = false;
                }

                Component oldFocus = (Component) e.getOldValue();

                if (oldFocus != null) {
                    fromUs = true;
                } else {
                    fromUs = false;
                }

                if (toUs && !fromUs) {
                    // Focus has entered the application, so keep the palette above its windows.
                    window.setAlwaysOnTop(true);
                }
                // Focus has left the application.
                else if (!toUs && fromUs) {
                    window.setAlwaysOnTop(false);
                    // Dropping always-on-top stops the palette from covering other applications,
                    // and toFront keeps it above this application's windows.
                    window.toFront();
                }
            }
        }
    }

    /**
     * Adds the standard cleanup and disposal of the clip art imagery upon
     * closing to a palette dialog. Also handles the palette provider
     * callback.
     */
    private class ClipArtWindowListener implements WindowListener {
        //~ Instance fields ----------------------------------------------------

        PaletteListener paletteListener;
        CTabbedPane tabbedPane;
        ButtonGroup buttonGroup;
        Window window;

        KeyboardFocusManager focusManager;
        PaletteFocuser focuser;

        //~ Constructors -------------------------------------------------------

        /**
         * Creates a new listener instance for a clip art palette.
         *
         * @param paletteListener The callback provider.
         * @param tabbedPane      The tabbed pane hosting contents.
         * @param buttonGroup     A single selection reference for all
         *                        items.
         * @param window          A reference to the palette window.
         */
        ClipArtWindowListener(
                PaletteListener paletteListener,
                CTabbedPane tabbedPane,
                ButtonGroup buttonGroup,
                Window window) {
            this.paletteListener = paletteListener;
            this.tabbedPane = tabbedPane;
            this.buttonGroup = buttonGroup;
            this.window = window;
            this.focusManager =
                    KeyboardFocusManager.getCurrentKeyboardFocusManager();
            this.focuser = new PaletteFocuser(window);
        }

        //~ Methods ------------------------------------------------------------

        /**
         * Window event processing. Not used.
         *
         * @param event The event to process.
         */
        public void windowClosing(WindowEvent event) {
        }

        /**
         * Window event processing. When the palette is opened, it needs to
         * set itself up to bridge a gap in z-ordering. It listens to focus
         * changes and toggles alwaysOnTop appropriately.
         *
         * @param event The event to process.
         */
        public void windowOpened(WindowEvent event) {
            // Registration here and removal in windowClosed test the same flag, so each add is
            // paired with a remove.
            if (HAS_ZORDER_BUG) {
                focusManager.addPropertyChangeListener(focuser);
            }
        }

        /**
         * Window event processing. When the palette is closed, it does its
         * finalization by hiding the window, removing the property-change
         * listener to the keyboard manager, forwarding the closing
         * logic, and notifying the callback provider to do the same.
         *
         * @param event The event to process.
         */
        public void windowClosed(WindowEvent event) {
            window.hide();

            if (HAS_ZORDER_BUG) {
                focusManager.removePropertyChangeListener(focuser);
            }

            // The last tab is recorded and the button images are flushed before the callback hears
            // of the close.
            handleClipArtPaletteClosed(tabbedPane, buttonGroup);
            paletteListener.paletteClosed();
        }

        /**
         * Window event processing. Not used.
         *
         * @param event The event to process.
         */
        public void windowIconified(WindowEvent event) {
        }

        /**
         * Window event processing. Not used.
         *
         * @param event The event to process.
         */
        public void windowDeiconified(WindowEvent event) {
        }

        /**
         * Window event processing. Not used.
         *
         * @param event The event to process.
         */
        public void windowActivated(WindowEvent event) {
        }

        /**
         * Window event processing. Not used.
         *
         * @param event The event to process.
         */
        public void windowDeactivated(WindowEvent event) {
        }
    }

    /**
     * Displays the clip art palette dialog. Selections are reported to the
     * listener.
     *
     * @param listener    The listener for clip art palette events
     * @param title       The display title for the palette window.
     * @param screen The whiteboard screen model for whom this image will be
     *                    controlled.
     *
     * @return Null (the selected value comes back via the listener in a
     *         different time frame than this method call returns at).
     */
    public WBImage postClipArtPalette(
            PaletteListener listener,
            String title,
            ScreenModel screen) {
        final PaletteListener paletteListener = listener;

        final WhiteboardContext context = screen.getContext();
        final ButtonGroup buttonGroup = new ButtonGroup();

        Frame parentFrame = context.getDialogParentFrame();
        EasyDialog dialog = new EasyDialog(parentFrame, title, false);
        int prefWidth = 800;
        dialog.setResizable(true);

        // Being used in Mac OSX.
        dialog.getRootPane().putClientProperty("Window.style", "small");

        MouseInputListener mouseListener = new MouseInputAdapter() {
            public void mouseReleased(MouseEvent e) {
                if (e.getSource() instanceof ImageSelectionButton) {
                    // More than one click also asks the listener to run the primary action.
                    handleClipArtSelection(paletteListener, context, buttonGroup, e.getClickCount() > 1);
                }
            }

            public void mouseDragged(MouseEvent e) {
                if (e.getSource() instanceof ImageSelectionButton) {
                    ImageSelectionButton b = (ImageSelectionButton) e.getSource();

                    // Clicking first makes the dragged button the group's selection before its
                    // transfer handler exports it as a copy.
                    b.doClick();
                    paletteListener.paletteItemDragged();

                    TransferHandler handler = b.getTransferHandler();

                    handler.exportAsDrag(b, e, TransferHandler.COPY);
                }
            }
        };

        boolean usingButtonAquaTabs = Platform.getLAF() == Platform.LAF_AQUA &&
                Platform.checkOSVersion(202, "10.3+") &&
                Platform.checkJavaVersion("1.4+");

        CTabbedPane tabbedPane = new CTabbedPane(1, 1) {

            protected void paintComponent(Graphics g) {
                super.paintComponent(g);

                // With no tabs, the empty pane shows a centered message. Using a baseline of
                // (height - ascent - descent) / 2 + ascent centers the text box vertically.
                if (getTabCount() == 0) {
                    String txt = i18n.getString(StringsProperties.IMAGEUI_NOACTIVECLIPARTPALETTE);
                    FontMetrics fm = g.getFontMetrics();
                    g.drawString(txt,
                            (getWidth() - fm.stringWidth(txt)) / 2,
                            (getHeight() - fm.getAscent() - fm.getDescent()) / 2 + fm.getAscent());
                }
            }
        };
        Font font = tabbedPane.getFont();
        // The arithmetic is integer before the cast: size 12 gives 11, and size 13 gives 143 / 12
        // = 11.
        tabbedPane.setFont(font.deriveFont((float)(font.getSize() * 11 / 12)));

        dialog.setContent(tabbedPane);

        // Derive the best insets for the dialog
        JScrollPane bogusTab = new JScrollPane();
        tabbedPane.addTab(null, bogusTab);
        dialog.setInsets(null);
        dialog.pack();

        Rectangle tabBounds = bogusTab.getBounds();
        Container parent = tabbedPane.getParent();
        tabBounds = SwingUtilities.convertRectangle(tabbedPane, tabBounds,
                parent);
        Rectangle parentBounds = parent.getBounds();

        // Example: a content area 3 pixels right of the parent's left edge gives a left inset of
        // -3.
        Insets insets = new Insets(6, -(tabBounds.x - parentBounds.x),
                -(parentBounds.y + parentBounds.height - tabBounds.y -
                        tabBounds.height),
                -(parentBounds.x + parentBounds.width - tabBounds.x -
                        tabBounds.width));
        dialog.setInsets(insets);
        tabbedPane.remove(bogusTab);

        // Force the preferred size since we can't know in advance necessarily.
        dialog.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent event) {
                Dimension preferredSize = dialog.getPreferredSize();
                Dimension size = dialog.getSize();

                if (size.height != preferredSize.height) {
                    dialog.setSize(size.width, preferredSize.height);
                }
            }
        });
        dialog.addWindowListener(new ClipArtWindowListener(paletteListener,
                tabbedPane, buttonGroup, dialog));

        // Returns before any tab is added or the dialog is shown. The caller gets null, just as on
        // success.
        if (WhiteboardModule.palettes == null) {
            LogSupport.message(
                    this, "postClipArtPalette",
                    "Null whiteboard palettes. Aborting");
            return null;
        }

        Iterator itr = WhiteboardModule.palettes.paletteEntryIterator();

        while (itr.hasNext()) {
            PaletteEntry entry = (PaletteEntry) itr.next();

            // Which palettes appear depends on whether the user is the chair.
            if (WhiteboardModule.palettes.canShow(entry, context.isChair())) {
                ImageTable imageTable =
                        ImageTable.draggableTableFromResource(
                                entry, mouseListener, buttonGroup);

                // Skip palettes whose table could not be built.
                if (imageTable == null) {
                    continue;
                }
                imageTable.setBorder(BorderFactory.createEmptyBorder(2, 4, 6, 4));

                String resourceTitle = entry.getLocalizedPaletteTitle();
                JScrollPane scrollPane = new JScrollPane(imageTable);
                scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
                scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
                scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

                JScrollBar scrollBar =
                        scrollPane.getHorizontalScrollBar();
                // Scrolling moves by whole buttons. The unit increment is one button, and the
                // block increment is rounded down to a multiple of the button width; for example,
                // 100 with 32-pixel buttons becomes 96. A block smaller than one button is left
                // unchanged.
                scrollBar.setUnitIncrement(imageTable.getButtonWidth());

                int block = scrollBar.getBlockIncrement();
                block /= imageTable.getButtonWidth();

                if (block > 0) {
                    scrollBar.setBlockIncrement(block * imageTable.getButtonWidth());
                }

                if (usingButtonAquaTabs) {
                    scrollPane.setOpaque(false);
                    scrollPane.getViewport().setOpaque(false);
                    imageTable.setOpaque(false);
                }
                tabbedPane.addTab(resourceTitle, scrollPane);
            }
        }

        if (tabbedPane.getTabCount() > 0) {
            // A title that matches no tab, or an out-of-range index, falls back to the first tab.
            int index = tabbedPane.indexOfTab(lastClipArtTab);

            if ((index < 0) || (index >= tabbedPane.getTabCount())) {
                index = 0;
            }
            tabbedPane.setSelectedIndex(index);
        }
        dialog.pack();

        Dimension size = dialog.getSize();

        // pack sets the height, and the width is then forced to 800.
        if (size.width != prefWidth) {
            dialog.setSize(prefWidth, size.height);
        }
        // The palette never takes keyboard focus, so typing stays with the whiteboard.
        dialog.setFocusable(false);
        dialog.setFocusableWindowState(false);

        // This is a bug workaround for MacOSX 10.5 and Java v1.5.
        if (HAS_ZORDER_BUG) {
            dialog.setAlwaysOnTop(true);
        } else {
            dialog.toFront();
        }
        dialog.show();

        return null;
    }

    /**
     * Handles the closing of a clip art palette dialog. This remembers the
     * currently selected tab and flushes the images of all buttons in the
     * button group.
     *
     * @param tabbedPane  The tabbed display maintaining the tabs.
     * @param buttonGroup The modal state for the item display dialog.
     */
    private void handleClipArtPaletteClosed(
            CTabbedPane tabbedPane,
            ButtonGroup buttonGroup) {
        // With no tabs, the previously remembered title is kept.
        if (tabbedPane.getTabCount() > 0) {
            lastClipArtTab =
                    tabbedPane.getTitleAt(tabbedPane.getSelectedIndex());
        }

        Enumeration elements = buttonGroup.getElements();

        while (elements.hasMoreElements()) {
            Object obj = elements.nextElement();

            if (obj instanceof ImageSelectionButton) {
                ((ImageSelectionButton) obj).flush();
            }
        }
    }

    /**
     * Performs the work of using a selected clip art item. Finds what
     * button is selected, loads its image and passes it to the listener.
     *
     * @param paletteListener The callback provider.
     * @param context         The whiteboard context from which to load
     *                        the image through.
     * @param buttonGroup     The modal state for all images in the
     *                        displayed exterior.
     * @param doubleClick     Whether or not the primary action associated
     *                        with doubleclick should also be invoked.
     */
    private void handleClipArtSelection(
            PaletteListener paletteListener,
            WhiteboardContext context,
            ButtonGroup buttonGroup,
            boolean doubleClick) {
        WBImage image = null;
        ImageData selectedPaletteItem = null;
        Enumeration elements = buttonGroup.getElements();

        while (elements.hasMoreElements()) {
            Object obj = elements.nextElement();

            if (obj instanceof ImageSelectionButton) {
                ImageSelectionButton button = (ImageSelectionButton) obj;

                // A ButtonGroup has at most one selected button. The loop stops at it even when it
                // carries no data.
                if (button.isSelected()) {
                    selectedPaletteItem = button.getData();

                    if (selectedPaletteItem != null) {
                        // If the byte array or path is null, no image is built, loadImage returns
                        // null, and the listener is not called.
                        image =
                                loadImage(
                                        null, context,
                                        selectedPaletteItem.getImageBytes(),
                                        selectedPaletteItem.getPathname(),
                                        selectedPaletteItem.getToolTipString(),
                                        null);

                        // Loading fails (with a dialog) when the image is missing or the cache is full.
                        if (image != null) {
                            image.setPaletteType(
                                    selectedPaletteItem.getPaletteType());
                            paletteListener.paletteItemSelected(image, doubleClick, button);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Starts an interactive screen capture, if screen selection is
     * available.
     *
     * @param listener The listener/consumer of screen capture information,
     * affording the opportunity to capture a dependable title.
     * @param screen The whiteboard screen model for whom this image will be
     *                      controlled.
     *
     * @return Null (the captured image comes back via the listener in a
     *         different time frame than this method call returns at).
     */
    public WBImage postScreenCaptureDialog(AppSnapListener listener,
                                           ScreenModel screen) {
        if (SelectFrame.isAvailable()) {
            // One AppSnap is created lazily and reused, which lets the previous selection
            // rectangle carry over between captures.
            if (appSnap == null) {
                appSnap = new AppSnap(screen);
            }
            appSnap.reset(screen);
            appSnap.snapImage(listener, screen);
        }
        return null;
    }

    /**
     * Utility class that provides the <code>AppSnap</code> capture ability
     * for the Whiteboard.
     */
    private class AppSnap {
        private final WhiteboardContext context;

        private Frame appFrame = null;
        private final ArrayList<Runnable> origWinState = new ArrayList<Runnable>();

        /**
         * Canvas size used when no screen size is available. reset replaces both values with the
         * whiteboard screen size.
         */
        private int canvasWidth = 1014;
        private int canvasHeight = 835;
        private boolean cancelled = false;
        private SelectFrame selectFrame = null;
        private Rectangle selectRectangle = null;
        private byte[] imageBytes = null;

        private Dimension lastSelectSize = null;
        private Point lastSelectLocation = null;

        AppSnap(ScreenModel screen) {
            context = screen.getContext();
        }

        /**
         * Clears per-capture state and disposes any earlier selection frame. The last selection
         * size and location are not cleared, so the next capture opens where the previous one
         * ended.
         */
        public synchronized void reset(ScreenModel screen) {
            appFrame = context.getDialogParentFrame();
            origWinState.clear();
            Dimension dim =
                    screen == null ? null : screen.getScreenSize();
            canvasWidth = dim == null ? 1014 : dim.width;
            canvasHeight = dim == null ? 835 : dim.height;
            cancelled = false;
            selectRectangle = null;
            imageBytes = null;

            if (selectFrame != null) {
                selectFrame.disposeImage();
                selectFrame.dispose();
                selectFrame = null;
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** The capture bytes. */
        public byte[] getImageBytes() {
            return imageBytes;
        }

        /**
         * Performs the window-level snapping operation on a worker thread.
         * This call returns once the worker thread has started.
         *
         * @param listener The consumer of created images.
         * @param screen   The screen model.
         */
        public synchronized void snapImage(
                final AppSnapListener listener,
                final ScreenModel screen) {
            Runnable mainAction = new Runnable() {
                public void run() {
                    // Inside run, "this" is the anonymous Runnable, not the AppSnap, so this wakes
                    // the thread waiting on mainAction in snapImage.
                    synchronized (this) {
                        notifyAll();
                    }
                    // performSnap is synchronized on the AppSnap, so it starts only after
                    // snapImage has returned and released that lock.
                    performSnap(listener, screen);
                }
            };
            Thread doIt = new WorkerThread(mainAction, "AppSnap Image Capture");
            doIt.setDaemon(true);

            try {
                // The caller holds mainAction's monitor from before start() until wait() releases
                // it. The worker must take that same monitor before it can call notifyAll, so the
                // wake-up cannot arrive before the caller is waiting. This call therefore returns
                // only once the worker is running.
                synchronized (mainAction) {
                    doIt.start();
                    mainAction.wait();
                }
            }
            catch (Throwable t) {
                LogSupport.exception(this, "snapImage", t, true);
                // If the thread cannot be started or the wait fails, the listener is still told
                // that the capture has ended.
                listener.terminateCapture();
            }
        }

        /**
         * Where the selection is performed, encoding is done, and
         * ultimately, the callback is performed.
         *
         * @param listener The consumer of created images.
         * @param screen   The screen model.
         */
        private synchronized void performSnap(
                final AppSnapListener listener,
                final ScreenModel screen) {
            Runnable startAction =
                    new Runnable() {
                        public void run() {
                            startSnap();
                        }
                    };
            Runnable cleanupAction =
                    new Runnable() {
                        public void run() {
                            unhideApplicationWindows(origWinState);
                            // reset(null) puts the canvas size back to its defaults. The
                            // remembered selection size and location are kept for the next
                            // capture.
                            reset(null);
                        }
                    };
            try {
                try {
                    // startSnap must run on the event thread. invokeAndWait blocks this worker
                    // until the selection frame's modal loop returns. An interrupt is treated as a
                    // cancellation.
                    SwingRunnerSupport.invokeAndWait(startAction);
                }
                catch (InterruptedException ex) {
                    cancelled = true;
                }

                if (!cancelled) {
                    try {
                        imageBytes =
                                encodeImage(
                                        selectFrame.getSelectedImage(),
                                        selectRectangle.width,
                                        selectRectangle.height,
                                        canvasWidth, canvasHeight);
                    }
                    catch (OutOfMemoryError e) {
                        // Setting cancelled stops the delivery step below from building an image
                        // out of the lost bytes.
                        cancelled = true;
                        imageBytes = null;

                        String msg = i18n.getString(
                                StringsProperties.IMAGEUI_MEMORYERRORMSG);
                        String title = i18n.getString(
                                StringsProperties.IMAGEUI_ERRORTITLE);
                        ModalDialog.showMessageDialog(null, msg, title,
                                JOptionPane.ERROR_MESSAGE);
                    }
                    catch (Throwable t) {
                        LogSupport.exception(this, "performSnap", t, true);
                    }
                }

                // The counter is static and advances only for delivered captures, so default names
                // run 1, 2, 3 across all instances in the process. The "jpg" extension matches the
                // JPEG encoding above.
                if (!cancelled) {
                    String name = i18n.getString(
                            StringsProperties.IMAGEUI_CAPTUREIMAGENAME,
                            new Object[]{++captureCounter, "jpg"});
                    WBImage wbImage = loadImage(null, context, imageBytes, name, name, null);
                    listener.captureImageProvided(wbImage, screen);
                }
            }
            finally {
                SwingRunnerSupport.invokeLater(cleanupAction);
                listener.terminateCapture();
            }
        }

        /**
         * This method vets the contents of the previous bounding box such
         * that it won't be totally offscreen. The size is clipped to the
         * overall bounds and the location is moved inside them; if neither
         * top corner lies usefully on a screen, the previous bounds are
         * discarded.
         *
         * @param screenBounds The overall bounds of area.
         * @param screens      The bounds of physical screens in a
         *                     multi-monitor setup, if that is the case.
         */
        private void checkPrevBounds(Rectangle screenBounds,
                                     Rectangle[] screens) {
            // first, make sure the previous dimensions don't exceed the
            // available area.
            if ((lastSelectSize == null) || (lastSelectLocation == null)) {
                // Nothing has been remembered yet, so there is nothing to vet.
                return;
            }

            // The size is clipped first so the location clamps below always have room to pull the
            // rectangle back inside the bounds.
            if (lastSelectSize.width > screenBounds.width) {
                lastSelectSize.width = screenBounds.width;
            }

            if (lastSelectSize.height > screenBounds.height) {
                lastSelectSize.height = screenBounds.height;
            }

            // Second, ensure the window regions don't start wholly
            // out-of-bounds and make sure the bottom/right doesn't get
            // cramped too tight.
            if (lastSelectLocation.x < screenBounds.x) {
                lastSelectLocation.x = screenBounds.x;
            }

            if (lastSelectLocation.y < screenBounds.y) {
                lastSelectLocation.y = screenBounds.y;
            }

            int screenEndX = screenBounds.x + screenBounds.width;
            int screenEndY = screenBounds.y + screenBounds.height;

            // Example: bounds spanning x 0 to 1920, location x 1800 and width 600 give x 1320, so
            // the right edge lands on 1920.
            if ((lastSelectLocation.x + lastSelectSize.width) > screenEndX) {
                lastSelectLocation.x = screenEndX - lastSelectSize.width;
            }

            if ((lastSelectLocation.y + lastSelectSize.height) > screenEndY) {
                lastSelectLocation.y = screenEndY - lastSelectSize.height;
            }

            if (GUIDebug.APP_SNAP.show()) {
                LogSupport.message(this, "checkPrevBounds",
                        "Vetting window location vs. screens: loc=" +
                                lastSelectLocation + " dim= " + lastSelectSize);
            }

            Point topLeft = new Point(lastSelectLocation);
            // The minus one makes this the rectangle's last pixel column, which Rectangle.contains
            // can report as lying inside a screen.
            Point topRight = new Point(lastSelectLocation.x +
                    lastSelectSize.width - 1, lastSelectLocation.y);
            boolean hasTopLeft = false;
            boolean hasTopRight = false;

            int dEdgeX;
            int dEdgeY;

            for (int i = 0; i < screens.length; i++) {
                if (screens[i].contains(topLeft)) {
                    // Distance from the corner to the screen's last column and to its bottom edge.
                    // The corner counts as usable only if more than 8 pixels remain horizontally
                    // and more than 3 vertically, unless another screen continues just past that
                    // edge.
                    dEdgeX = (screens[i].x + screens[i].width - 1) - topLeft.x;
                    dEdgeY = (screens[i].y + screens[i].height) - topLeft.y;

                    if (GUIDebug.APP_SNAP.show()) {
                        LogSupport.message(this, "checkPrevBounds",
                                "TopLeft found in " + screens[i] +
                                        " dEdgeX=" + dEdgeX + " dEdgeY=" +
                                        dEdgeY);
                    }

                    boolean extendX = false;
                    boolean extendY = false;

                    for (int j = 0; j < screens.length; j++) {
                        if (j != i) {
                            if (screens[j].contains((screens[i].x +
                                    screens[i].width) + 1, topLeft.y)) {
                                extendX = true;
                                if (GUIDebug.APP_SNAP.show()) {
                                    LogSupport.message(this, "checkPrevBounds",
                                            "TopLeft X extension by " +
                                                    screens[j]);
                                }
                            }

                            if (screens[j].contains(topLeft.x,
                                    (screens[i].y +
                                            screens[i].height) + 1)) {
                                extendY = true;
                                if (GUIDebug.APP_SNAP.show()) {
                                    LogSupport.message(this, "checkPrevBounds",
                                            "TopLeft Y extension by " +
                                                    screens[j]);
                                }
                            }
                        }
                    }
                    hasTopLeft = (dEdgeX > 8 || extendX) &&
                            (dEdgeY > 3 || extendY);
                }

                if (screens[i].contains(topRight)) {
                    dEdgeX = screens[i].x - topRight.x;
                    dEdgeY = (screens[i].y + screens[i].height) - topRight.y;

                    if (GUIDebug.APP_SNAP.show()) {
                        LogSupport.message(this, "checkPrevBounds",
                                "TopLeft found in " + screens[i] +
                                        " dEdgeX=" + dEdgeX + " dEdgeY=" +
                                        dEdgeY);
                    }

                    boolean extendX = false;
                    boolean extendY = false;

                    for (int j = 0; j < screens.length; j++) {
                        if (j != i) {
                            if (screens[j].contains(screens[i].x - 2, topLeft.y)) {
                                extendX = true;
                                if (GUIDebug.APP_SNAP.show()) {
                                    LogSupport.message(this, "checkPrevBounds",
                                            "TopRight X extension by " +
                                                    screens[j]);
                                }
                            }

                            if (screens[j].contains(topLeft.x,
                                    (screens[i].y +
                                            screens[i].height) + 1)) {
                                extendY = true;
                                if (GUIDebug.APP_SNAP.show()) {
                                    LogSupport.message(this, "checkPrevBounds",
                                            "TopRight Y extension by " +
                                                    screens[j]);
                                }
                            }
                        }
                    }
                    hasTopRight = (dEdgeX > 8 || extendX) &&
                            (dEdgeY > 3 || extendY);
                }
            }

            if (GUIDebug.APP_SNAP.show()) {
                LogSupport.message(this, "checkPrevBounds",
                        "Top left: " + topLeft + " " + hasTopLeft);
                LogSupport.message(this, "checkPrevBounds",
                        "Top right: " + topRight + " " + hasTopRight);
            }

            // Only when neither top corner is usable is the memory dropped. startSnap then falls
            // back to the first screen's origin with the canvas size.
            if (!hasTopLeft && !hasTopRight) {
                lastSelectLocation = null;
                lastSelectSize = null;
            }
        }

        /**
         * This method hides the viewable application's windows and
         * iconifies them.
         *
         * @param origWinState A list that receives the actions restoring
         *                     each iconified window's original state.
         */
        private void hideApplicationWindows(ArrayList<Runnable> origWinState) {
            Frame[] list = Frame.getFrames();

            for (final Frame f : list) {
                final Frame frm = f;
                final int origState = frm.getExtendedState();

                // Only frames that are not already iconified are iconified and recorded, so
                // restoring never un-minimizes a frame the user had minimized.
                if ((origState & Frame.ICONIFIED) == 0) {
                    Runnable undo =
                            new Runnable() {
                                public void run() {
                                    frm.setExtendedState(origState);
                                }
                            };

                    // ICONIFIED is added to the existing state bits, so the undo action restores
                    // the exact original state, such as maximized.
                    frm.setExtendedState(origState | Frame.ICONIFIED);
                    origWinState.add(undo);
                }
            }
        }

        /**
         * This method restores the viewable application's windows.
         *
         * @param origWinState A reference to the list of restoration
         *                     objects used by the hideApplicationWindows
         *                     method. All objects are invoked and the
         *                     list is cleared.
         */
        private void unhideApplicationWindows(ArrayList<Runnable> origWinState) {
            if (origWinState.isEmpty()) {
                return;
            }
            // Frames are restored in reverse order of hiding. Each failure is logged and the
            // remaining frames are still restored.
            for (int i = origWinState.size() - 1; i >= 0; i--) {
                try {
                    Runnable undo = origWinState.get(i);

                    if (undo != null) {
                        if (GUIDebug.APP_SNAP.show()) {
                            LogSupport.message(
                                    this, "unhideApplicationWindows",
                                    "Restoring " + undo);
                        }
                        undo.run();
                    }
                }
                catch (Throwable t) {
                    LogSupport.exception(
                            this, "unhideApplicationWindows", t, true);
                }
            }
            origWinState.clear();
        }

        /**
         * Hides the application windows, shows the selection frame at the
         * previous (vetted) position and records the selected area.
         */
        private void startSnap() {
            Runnable action = null;

            // Use the bounds as obtained and fix out-of-bounds conditions
            // to make sure it doesn't end up totally out-of-bounds.
            //
            Rectangle screenBounds = new Rectangle();
            Rectangle[] screens = GuiUtils.getScreenBounds(screenBounds);

            // Without screen bounds the previous rectangle cannot be vetted, so it is forgotten.
            // This also keeps checkPrevBounds from ever receiving a null array.
            if ((screens == null) || (screens.length < 1)) {
                lastSelectLocation = null;
                lastSelectSize = null;
            }
            // The selection frame is created with the application frame as its owner before the
            // application's frames are iconified.
            selectFrame = new SelectFrame(appFrame);
            hideApplicationWindows(origWinState);

            try {
                // Get the screen bounds and vet the previous state it size
                // and location if possible.
                //
                if ((lastSelectSize != null) && (lastSelectLocation != null)) {
                    if (GUIDebug.APP_SNAP.show()) {
                        LogSupport.message(this, "startSnap",
                                "Desktop bounds: " + screenBounds);
                        LogSupport.message(this, "startSnap",
                                "Vetting window location vs. " +
                                        "bounds: loc=" + lastSelectLocation +
                                        " dim=" + lastSelectSize);
                    }
                    checkPrevBounds(screenBounds, screens);
                }

                int x = 0;
                int y = 0;
                int w = canvasWidth;
                int h = canvasHeight;

                if ((lastSelectSize != null) && (lastSelectLocation != null)) {
                    if ((lastSelectSize.width > 0) &&
                            (lastSelectSize.height > 0) &&
                            (screens != null)) {
                        Rectangle isect = null;
                        Rectangle rect =
                                new Rectangle(lastSelectLocation, lastSelectSize);
                        int area = -1;

                        for (int i = 0; i < screens.length; i++) {
                            area = -1;
                            isect = screens[i].intersection(rect);

                            if (!isect.isEmpty()) {
                                area = isect.width * isect.height;
                            }

                            // The remembered rectangle is reused only if it overlaps some screen
                            // by more than 4 pixels each way and by more than 256 square pixels.
                            // For example, a 10x30 overlap (300) qualifies, but 100x3 does not.
                            if (isect.width > 4 &&
                                    isect.height > 4 &&
                                    area > 16 * 16) {
                                x = lastSelectLocation.x;
                                y = lastSelectLocation.y;
                                w = lastSelectSize.width;
                                h = lastSelectSize.height;
                                break;
                            }
                        }

                    }
                } else if (screens != null && screens.length > 0) {
                    x = screens[0].x;
                    y = screens[0].y;
                }

                if (GUIDebug.APP_SNAP.show()) {
                    LogSupport.message(this, "startSnap",
                            "Placing select frame: " + x + "," + y + " " +
                                    w + "x" + h);
                }
                selectFrame.setFrameLocation(x, y);
                selectFrame.setFrameSize(w, h);
                selectFrame.setWbBounds(canvasWidth, canvasHeight);

                // Blocks until the user confirms or cancels. The resulting rectangle is remembered
                // for the next capture either way.
                selectRectangle = selectFrame.showModal();

                lastSelectSize = selectRectangle.getSize();
                lastSelectLocation = selectRectangle.getLocation();

                if (GUIDebug.APP_SNAP.show()) {
                    LogSupport.message(this, "startSnap",
                            "Saved position: " + lastSelectLocation + " " +
                                    lastSelectSize);
                }
                cancelled = selectFrame.isCancelled();
            }
            catch (Throwable t) {
                LogSupport.exception(this, "startSnap", t, true);
            }
        }

        /**
         * Encodes an image into a JPEG byte array, scaling it down to fit
         * the maximum size if needed, while showing progress.
         *
         * @param img          The image to be transformed.
         * @param encodeWidth  The width of the image.
         * @param encodeHeight The height of the image.
         * @param maxWidth     The max width to allow.
         * @param maxHeight    The max height to allow.
         *
         * @return The encoded image, or null if cancelled.
         */
        private byte[] encodeImage(Image img, int encodeWidth,
                                   int encodeHeight,
                                   int maxWidth,
                                   int maxHeight) {
            double widthScale = 1.0;
            double heightScale = 1.0;
            double scale = 1.0;

            // Images are only scaled down, never up, and the aspect ratio is kept by taking the
            // smaller factor. Example: a 2028x835 selection with a 1014x835 limit gives factors
            // 0.5 and 1.0, so the scale is 0.5 and the result is 1014x417.
            if ((encodeWidth > maxWidth) || (encodeHeight > maxHeight)) {
                widthScale = (double)maxWidth / encodeWidth;
                heightScale = (double)maxHeight / encodeHeight;
                scale = Math.min(widthScale, heightScale);
            }

            byte[] imageBytes = null;
            ProgressSteps progress = null;

            try {
                // If the progress dialog cannot be created, the failure is logged and encoding
                // continues without progress display or cancellation checks.
                try {
                    String title = i18n.getString(StringsProperties.IMAGEUI_ENCODEPROGRESS_TITLE);
                    String[] steps = {
                            i18n.getString(StringsProperties.IMAGEUI_ENCODEPROGRESS_IMAGING),
                            i18n.getString(StringsProperties.IMAGEUI_ENCODEPROGRESS_SCALING),
                            i18n.getString(StringsProperties.IMAGEUI_ENCODEPROGRESS_ENCODING)};
                    progress = new ProgressSteps(null, title, null, steps);
                } catch (Throwable ex) {
                    LogSupport.exception(this, "encodeImage", ex, true);
                }

                if (img == null) {
                    return null;
                }

                if (progress != null) {

                    // Each cancellation check returns null, and the finally block still closes the
                    // progress dialog.
                    if (progress.isCanceled()) {
                        return null;
                    }
                    progress.nextStep(); // advance to scaler step
                }

                // Scale.
                if (scale != 1.0) {
                    // The cast truncates, so 417.5 becomes 417.
                    img = img.getScaledInstance((int)(encodeWidth * scale),
                            (int)(encodeHeight * scale),
                            Image.SCALE_SMOOTH);
                }

                if (progress != null) {

                    if (progress.isCanceled()) {
                        return null;
                    }
                    progress.nextStep(); // advance to writer step
                }
                // Null when the encoder threw; encodeJPEG logs that case.
                imageBytes = encodeJPEG(img); // encode as jpeg
                if (progress != null) {

                    if (progress.isCanceled()) {
                        return null;
                    }
                    progress.nextStep(); // advance forward and dispose
                }
            } finally {
                if (progress != null) {
                    progress.close();
                }
            }
            return imageBytes;
        }

        /**
         * Encodes the image as a JPEG image.
         *
         * @param img The image to be encoded.
         *
         * @return The encoded image, or null if img is null.
         */
        private byte[] encodeJPEG(Image img) {
            if (img == null) {
                return null;
            }

            int quality = 85; // qty from 0-100, from worst to best
            byte[] bytes = null;

            try {
                bytes = ImageSupport.encodeAsJPEG(img, quality);
            }
            catch (Exception ex) {
                LogSupport.exception(this, "encodeJPEG", ex, true);
            }

            return bytes;
        }

        /**
         * Encodes the image as a PNG image.
         *
         * @param img The image to be encoded.  Can't be null.
         *
         * @return The encoded image.
         */
        private byte[] encodePNG(Image img) {
            int compressionLevel = 9;  // compression level from 0-9.
            byte[] bytes = null;

            try { // encode it as a png
                bytes = ImageSupport.encodeAsPNG(img, compressionLevel);
            }
            catch (Exception e) {
                LogSupport.exception(this, "encodePNG", e, true);
            }

            return bytes;
        }
    }


    /**
     * Support methods for creating WBImage objects.
     *
     * @param file                 the Java File from which to load the WBImage object.
     * @param context context for obtaining initial location of the modal dialog
     *                             that will appear if there are problems.
     * @param imageBytes           the bitmap data from which to load the WBImage object.
     * @param imageName            the image filename from which to load the WBImage object.
     * @param imageDisplayName     displayed name of the bitmap image
     * @param exceptionDialogOwner parent of exception error dialogs.
     *
     * @return The new WBImage object
     */
    public static WBImage loadImage(
            File file,
            WhiteboardContext context,
            byte[] imageBytes,
            String imageName,
            String imageDisplayName,
            Component exceptionDialogOwner) {
        WBImage image = null;

        if (file != null) {
            // Formats outside the common set are decoded and re-encoded as PNG at compression
            // level 9. Both names become the original name with a .png extension, so "scan.tif"
            // becomes "scan.png". Common formats are read from the file directly.
            if (!ImageMimeUtilities.isCommonImageFile(file)) {
                try {

                    Image origImage = ImageSupport.loadImage(file, true);
                    // will replace file extension with .png;
                    String pngName =
                            FileSysUtils.replaceExtension(file.getName(), "png");

                    byte[] pngBytes = null;

                    pngBytes = ImageSupport.encodeAsPNG(origImage, 9);

                    image = new WBImage(context, pngBytes, pngName, pngName);
                }
                catch (Throwable t) {
                    // The conversion failure is reported here. image stays null, so validateImage
                    // returns null without showing a second dialog.
                    Component component = exceptionDialogOwner;
                    if (component == null) {
                        component = context.getDialogParentFrame();
                    }
                    ModalDialog.showMessageDialog(
                            component,
                            i18n.getString(StringsProperties.IMAGEUI_CANNOTLOAD, new Object[]{file.getName()}),
                            i18n.getString(StringsProperties.IMAGEUI_CANNOTLOADTITLE),
                            JOptionPane.ERROR_MESSAGE);
                }
            } else {
                image = new WBImage(context, file);
            }
        } else if (imageBytes != null && imageName != null) {
            // The byte path needs both bytes and a name; otherwise image stays null.
            image = new WBImage(context, imageBytes, imageName,imageDisplayName);
            image.getSize();
        }

        // Every path is checked for a missing image and for cache space before returning.
        return validateImage(image, context, exceptionDialogOwner);
    }

    /**
     * Shows the standard error dialog when an image cannot be loaded.
     *
     * @param dialogParent parent component for the dialog
     * @param  fileName name of the file that cannot be loaded
     * @param reason reason why we cannot load the file
     */
    public static void showLoadImageErrorDialog(Component dialogParent, String fileName, String reason) {
        ModalDialog.showMessageDialog(
                dialogParent,
                i18n.getString(StringsProperties.IMAGEUI_CANNOTLOAD, new Object[]{fileName, reason}),
                i18n.getString(StringsProperties.IMAGEUI_CANNOTLOADTITLE),
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Creates the WBImage object.
     *
     * @param context context for obtaining initial location of the modal dialog
     *                that will appear if there are problems.
     * @param file    the Java File from which to load the WBImage object.
     *
     * @return The new WBImage object
     */
    public WBImage loadImage(WhiteboardContext context, File file) {
        // file must not be null, because its name is used as both the stored and the displayed
        // name.
        return loadImage(file, context, null, file.getName(), file.getName(), null);
    }

    /**
     * Creates the WBImage object.
     *
     * @param context context for obtaining initial location of the modal dialog
     *                that will appear if there are problems.
     * @param image   the Java image from which to load the WBImage object.
     *
     * @return The new WBImage object
     */

    public WBImage loadImage(WhiteboardContext context, Image image) {
        // Encoded as PNG at the highest compression level, 9.
        byte[] imageBytes = ImageSupport.encodeAsPNG(image, 9);

        // The image has no file, so placeholder names are used.
        WBImage wbImage = new WBImage(
                context, imageBytes, "unknown.png", "Dropped Image.png");

        return validateImage(wbImage, context, null);
    }

    /**
     * Creates the WBImage object.
     *
     * @param context context for obtaining initial location of the modal dialog
     *                that will appear if there are problems.
     * @param is      the PICT data stream from which to load the WBImage object.
     *
     * @return The new WBImage object, or null on failure
     */

    public WBImage loadImage(WhiteboardContext context, InputStream is) {
        try {
            Image image;

            // A PICT stream that cannot be converted is logged and yields null, with no dialog.
            image = PICTImporter.convertPICT(is, true);

            return loadImage(context, image);
        }
        catch (Exception ex) {
            LogSupport.exception(this, "loadImage", ex, true);

            return null;
        }
    }

    /**
     * This method performs safety checks on the created WBImage object.
     * It reports a missing image or a full media cache and returns null
     * in those cases.
     *
     * @param  image     the image to verify exists
     * @param  context   whiteboard context for this image
     * @param  exceptionDialogOwner a popup dialog may need to have an Component owner as a parent
     */

    private static WBImage validateImage(
            WBImage image,
            WhiteboardContext context,
            Component exceptionDialogOwner) {
        if (image != null) {
            String imageFileName = image.getImageFilename();

            if (!image.imageExists()) {
                String reason = image.getErrorMessage();

                // A missing reason becomes empty so the message does not show the word null.
                if (reason == null) {
                    reason = "";
                }

                ModalDialog.showMessageDialog(
                        getComponent(context, exceptionDialogOwner),
                        i18n.getString(
                                StringsProperties.IMAGEUI_CANNOTLOAD,
                                new Object[]{imageFileName, reason}),
                        i18n.getString(
                                StringsProperties.IMAGEUI_CANNOTLOADTITLE),
                        JOptionPane.ERROR_MESSAGE);
                image = null;

                return null;

            }

            // When the cache is full, the new image is deleted and null is returned. The overage
            // is the cache size minus the limit; for example, 1200 against 1000 reports 200.
            if (context.getMediaCache().isCacheFull()) {

                long overSize =
                        context.getMediaCache().getCacheSize() -
                                context.getMediaCache().getMaxImageCache();

                image.delete();
                image = null;

                ModalDialog.showMessageDialog(
                        getComponent(context, exceptionDialogOwner),
                        i18n.getString(
                                StringsProperties.IMAGEUI_TOOBIG,
                                new Object[]{overSize}),
                        i18n.getString(
                                StringsProperties.IMAGEUI_TOOBIGTITLE),
                        JOptionPane.ERROR_MESSAGE);
            }
        }

        return image;
    }

    /**
     * Returns the parent component for dialogs: the host if given,
     * otherwise the context's dialog parent frame.
     *
     * @param  context the context in which the image is shown
     * @param  host component that wants to be dialog parent
     */

    private static Component getComponent(WhiteboardContext context, Component host) {
        if (host == null) {
            return context.getDialogParentFrame();
        } else {
            return host;
        }
    }


    /**
     * Translates all pixels of this color to transparent pixels.
     *
     * @param im    Image to add transparency to.
     * @param color The color to render transparent.
     *
     * @return The new Image expressing the transparent color.
     */
    private Image makeColorTransparent(Image im, final Color color) {
        ImageFilter filter = new RGBImageFilter() {
            /**
             * the color we are looking for... Alpha bits are set
             * to opaque
             */
            public int markerRGB = color.getRGB() | 0xFF000000;

            public final int filterRGB(int x, int y, int rgb) {
                if ((rgb | 0xFF000000) == markerRGB) {
                    // Mark the alpha bits as zero - transparent
                    return 0xFFFFFF & rgb;
                } else {
                    // nothing to do
                    return rgb;
                }
            }
        };

        // create an image that does masking on the fly
        ImageProducer ip = new FilteredImageSource(im.getSource(), filter);

        // Filtering happens lazily, as the returned image is produced.
        return Toolkit.getDefaultToolkit().createImage(ip);
    }
}
