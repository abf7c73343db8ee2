package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.CThread;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.whiteboard.ShutdownListener;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.WBImage;
import com.dormelio.groupware.whiteboard.compatibility.module.ui.ImageUI;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WhiteboardModel;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.tools.BackgroundTool;
import com.dormelio.groupware.whiteboard.tools.ImageToolModel;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Progress dialog for importing image files into a new WhiteboardModel with one screen per image.
 * It is also the ProgressUpdate sink handed to ImageUI.loadImage, so read progress from that call
 * moves the same bar.
 */
public class IMGLoadDialog extends CDialog implements ProgressUpdate {
    @SuppressWarnings({"JavaDoc"})
    private static final I18n i18n = I18n.create(new Object() {
    });

    @SuppressWarnings({"JavaDoc"})
    private static final String NULL_IMAGE =
            i18n.getString("IMGDialog.nullImage");
    private WhiteboardContext context = null;

    private File[] filesToLoad = null;

    private WBImage[] images = null;

    private int modalReturn = 64;
    private Point origin = null;
    private JProgressBar progress = null;
    private WhiteboardModel modelRead = null;
    /**
     * One percent of the bar maximum, integer-divided. setValue skips any forward step smaller
     * than this, so a bar of 10 steps (delta 0) takes every update and one of 500 (delta 5) takes
     * every fifth.
     */
    private int delta = 0;
    private JPanel panel = new JPanel();
    private GridBagLayout progressLayout = new GridBagLayout();
    private JLabel fileName = new JLabel();
    private JProgressBar readProgress = new JProgressBar();
    private String progressName;
    private int nameWidth = 0;

    /**
     * Created by processFile. A modal dialog starts it from windowOpened; a non-modal one starts
     * it directly.
     */
    Thread imageLoader = null;


    /**
     * Set while run is working and cleared by onShutdown. Both the read loop and the screen loop
     * test it before each file, so a shutdown stops between files, not inside one.
     */
    private boolean runningFileProcessing = false;

    /**
     * Create a new IMGLoadDialog object that handles displaying status for the
     * image import process.
     *
     * @param context the whiteboard environment context
     * @param frame the parent frame to visually display over
     * @param title the title to use on the dialog
     * @param filesToLoad the image files to load
     * @param modal true if this window should be modal
     */
    public IMGLoadDialog(WhiteboardContext context, Frame frame, String title, File[] filesToLoad, boolean modal) {
        super(frame, title, modal);

        // getLocationOnScreen throws IllegalComponentStateException unless the frame is showing,
        // so the parent frame must already be on screen.
        origin = frame.getLocationOnScreen();
        this.context = context;
        this.filesToLoad = filesToLoad;

        // Slot i holds the image read from filesToLoad[i]. Slots for files never read stay null.
        images = new WBImage[filesToLoad.length];

        // Layout errors are only logged, so the dialog can still be built with an incomplete
        // layout.
        try {
            jbInit();
            pack();
        } catch (Exception ex) {
            Debug.exception(this, "constructor", ex, true);
        }
    }

    @SuppressWarnings({"JavaDoc", "ThrowableInstanceNeverThrown"})
    void jbInit() throws Exception {
        panel.setLayout(progressLayout);
        setLabelText(fileName, "");
        fileName.setHorizontalAlignment(JLabel.CENTER);
        readProgress.setMinimumSize(new Dimension(300, 16));
        readProgress.setPreferredSize(new Dimension(300, 16));
        fileName.setPreferredSize(new Dimension(250, 23));
        readProgress.setStringPainted(true);

        getContentPane().add(panel);
        panel.add(fileName, new GridBagConstraint(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(2, 2, 2, 2), 0, 0));
        panel.add(readProgress, new GridBagConstraint(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(2, 2, 2, 2), 0, 0));

        // start loading once the dialog is shown
        addWindowListener(new WindowAdapter() {
            // A modal setVisible blocks the thread that calls it, so the loader has to start here,
            // after the dialog is on screen. Starting it after setVisible would wait until the
            // dialog closed.
            public void windowOpened(WindowEvent e) {
                if (imageLoader != null)
                    imageLoader.start();
            }
        });

    }

    /**
     * Initiate the file processing either as a blocking dialog or as a
     * background process.
     *
     * @param modal true if this dialog should be modal
     */
    public void processFile(boolean modal) {
        // Call after the constructor has packed the dialog, because getSize must return the packed
        // size for centering. For example, a frame at (100,50) sized 800x600 and a 304x60 dialog
        // place the dialog at (348,320).
        ImageLoadRunnable loader = new ImageLoadRunnable();
        imageLoader = new CThread(loader, "Whiteboard Image Loader");
        imageLoader.setDaemon(true);
        imageLoader.setPriority(Thread.NORM_PRIORITY);
        // set up where the dialog should be presented
        Dimension paneSize = getSize();
        Frame appFrame = context.getBean().getAppFrame();
        // This local shadows the origin field and centers on the application frame, not on the
        // frame given to the constructor.
        Point origin = appFrame.getLocation();
        Dimension frameSize = appFrame.getSize();
        setLocation(origin.x + (frameSize.width - paneSize.width) / 2,
                origin.y + (frameSize.height - paneSize.height) / 2);
        // In the modal case this call blocks until run hides the dialog. In the non-modal case the
        // dialog is never shown from here.
        if (modal)
            setVisible(modal);
        else
            imageLoader.start();
    }

    /**
     * The runnable that reads the image files from disk and builds the
     * WhiteboardModel holding one screen per image.
     */
    private class ImageLoadRunnable implements Runnable, ShutdownListener {
        /**
         * Signals this thread that the data processing should stop.
         */
        public void onShutdown() {
            runningFileProcessing = false;
        }

        /**
         * runs the image loader
         */
        public void run() {
            runningFileProcessing = true;
            try {
                // The progress setters do nothing while progress is null, so they take effect only
                // once this line has run.
                progress = readProgress;
                modelRead = new WhiteboardModel(context);

                // file reads and screen creates
                setMaximum(filesToLoad.length * 2);
                // The maximum just set counts two steps per file, one read and one screen
                // creation. For example, 5 files give a maximum of 10 and a delta of 0.
                Integer max = new Integer(filesToLoad.length);

                for (int i = 0; i < filesToLoad.length && runningFileProcessing; i++) {
                    setString(i18n.getString("IMGDialog.fileReading", new Integer(i), max));
                    try {
                        setLabelText(fileName, filesToLoad[i].getName());
                        images[i] = ImageUI.loadImage(filesToLoad[i], context, null, null, IMGLoadDialog.this);
                        // One unreadable file ends the whole import. The dialog is hidden so the
                        // message is not hidden behind it, and run returns before importImages.
                        // modelRead then stays the empty model made above.
                        if (images[i] != null && images[i].getMediaData() != null)
                            setValue(i);
                        else {
                            setVisible(false);
                            ModalDialog.showMessageDialog(context.getBean(), i18n.getString("IMGDialog.errorReadingIMG", filesToLoad[i].getName()), i18n.getString("IMGDialog.errorTitle"), JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                    } catch (Exception e1) {
                        setVisible(false);
                        ModalDialog.showMessageDialog(context.getBean(), e1.getMessage(), i18n.getString("IMGDialog.errorReadingIMG", filesToLoad[i].getName()), JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
                // create the WhiteboardModel for this import
                modelRead = importImages(images);
            } finally {
                // This finally clears the flag on every exit path. importImages runs inside the
                // try, before this line, because its loop also tests the flag and would do nothing
                // once it is cleared.
                runningFileProcessing = false;
                // Hiding the dialog here is what releases a modal setVisible waiting in
                // processFile, also when an error escapes the import.
                setVisible(false);
            }
        }
    }

    @SuppressWarnings({"StringContatenationInLoop", "ErrorNotRethrown"})
    private WhiteboardModel importImages(WBImage[] wbImages) {
        Rectangle imageSize = new Rectangle();
        WhiteboardModel model = new WhiteboardModel(context);
        model.setTemplate(context);

        // bail if nothing found to load
        if (wbImages == null)
            return model;

        Integer max = new Integer(filesToLoad.length);
        // The loop runs over filesToLoad.length, so wbImages must be at least that long.
        for (int i = 0; i < filesToLoad.length && runningFileProcessing; i++) {
            setString(i18n.getString("IMGDialog.screenCreate", new Integer(i), max));

            if (wbImages[i] != null) {
                setLabelText(fileName, wbImages[i].getImageFilename());
                ScreenModel screen = new ScreenModel(ActionUtilities.nextScreenName
                        (null, context)
                        + " - " + wbImages[i].getImageFilename(), context);
                screen.setTemplate(context);
                screen.setOriginator();
                context.getObjectManager().setObjectInMap(screen);
                BackgroundTool background = new BackgroundTool(context);
                background.setTemplate(context);
                background.setOriginator();
                context.getObjectManager().setObjectInMap(background);
                model.add(screen);
                screen.add(background);

                if (wbImages[i] != null) {
                    String file = wbImages[i].getImageFilename();
                    int w = wbImages[i].getSize().width;
                    int h = wbImages[i].getSize().height;
                    // A 0x0 size only produces a warning. The screen is still created at the
                    // minimum size.
                    if (w == 0 && h == 0)
                        ModalDialog.showMessageDialog(this,
                                i18n.getString("IMGDialog.badSize", file),
                                i18n.getString("IMGDialog.badSizeTitle"),
                                JOptionPane.ERROR_MESSAGE);
                    // Screens are never smaller than 651x551. Larger images keep their own size.
                    if (w < 651)
                        w = 651;
                    if (h < 551)
                        h = 551;
                    screen.setScreenSize(w, h);

                    if (wbImages[i] != null) {
                        // center the image on the screen
                        imageSize.width = wbImages[i].getSize().width;
                        imageSize.height = wbImages[i].getSize().height;
                        int dx = screen.getScreenSize().width - imageSize.width;
                        int dy = screen.getScreenSize().height - imageSize.height;
                        // Offsets are derived from the screen size after the minimum is applied. A
                        // 400x300 image gets a 651x551 screen and is placed at (125,125). An image
                        // larger than the minimum gets offset 0.
                        imageSize.x = dx / 2;
                        imageSize.y = dy / 2;
                        ImageToolModel img = new ImageToolModel(context,
                                wbImages[i].getImageBytes(), wbImages[i].getImageFilename(),
                                imageSize);
                        context.getObjectManager().setObjectInMap(img);
                        img.setOriginator();
                        img.setFrameVisible(false);
                        background.add(img);
                        // The image bytes and filename are read into the ImageToolModel before
                        // delete is called.
                        wbImages[i].delete();
                    }
                }

                // Continues from the value reached during the read phase, adding one step per
                // screen.
                setValue(progress.getValue() + 1);
            }

        }

        return model;
    }

    /**
     * Returns the current model that represents the data that was loaded from
     * the file(s)
     *
     * @return WhiteboardModel
     */
    public WhiteboardModel getModel() {
        return modelRead;
    }

    /**
     * Sets the maximum value of the progress bar in a thread safe way
     *
     * @param value maximum value
     */
    public void setMaximum(final int value) {
        // Integer division, so any maximum under 100 gives a delta of 0 and every step counts.
        delta = value / 100;
        if (progress != null)
            Debug.swingInvokeLater(new Runnable() {
                public void run() {
                    progress.setMaximum(value);
                }
            });
    }

    /**
     * increase the maximum in a thread safe way
     *
     * @param value the amount to increase the max by
     */
    public void incrementMaximum(final int value) {
        if (progress != null)
            Debug.swingInvokeLater(new Runnable() {
                public void run() {
                    progress.setMaximum(progress.getMaximum() + value);
                }
            });
    }

    /**
     * Return the value of the progress bar we have currently reached.
     *
     * @return the progress value
     */
    public int getValue()
    {
        return progress != null ? progress.getValue() : 0;
    }

    /**
     * Set the progress bar to the value within a thread safe way.
     *
     * @param value progress bar value
     */
    public void setValue(final int value) {
        // A value is skipped when it is less than delta ahead of the current value, including any
        // backward value, unless it reaches the maximum. With current 40 and delta 2, 41 is
        // dropped, while 42 and the maximum are applied.
        if (progress == null
                || value - delta < progress.getValue() && value < progress.getMaximum())
            return;

        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                progress.setValue(value);
            }
        });
    }

    /**
     * Set the JLabel's text in a thread safe way.
     *
     * @param label the JLabel to set
     * @param text the value to set as the JLabels new text
     */
    public void setLabelText(JLabel label, final String text) {
        if (label == null)
            return;
        final JLabel placeholder = label;
        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                placeholder.setText(text);
            }
        });
    }

    /**
     * Set the JProgressBar's string in a thread safe way.
     *
     * @param text the text to set the progressbar's string
     */
    public void setString(final String text) {
        if (progress != null)
            Debug.swingInvokeLater(new Runnable() {
                public void run() {
                    progress.setString(text);
                }
            });
    }

    /**
     * {@inheritDoc}
     */
    public void setValue(WBElement wbElement) {
        // The element's instance count is used as the bar position.
        setValue(wbElement.getInstanceCount());
    }


    public void setFilename(String filename) {
        // The queued update reads the field, not its argument, so rapid calls all display the
        // latest name.
        progressName = filename;
        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                fileName.setText(progressName);
            }
        });
    }

}
