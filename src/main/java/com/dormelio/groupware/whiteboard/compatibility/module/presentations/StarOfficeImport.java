/*
 * Imports presentation files into the whiteboard through an external office loader and turns each
 * slide into images. A file is chosen through a file chooser that uses this object as its filter
 * and quality selector, or passed in as a path. The first call to screenCount or getScreenImages
 * runs loadPresentation, which shows a modal progress dialog; the dialog starts a
 * LoadPresentationRunnable thread that connects the loader, converts the file into a fresh
 * temporary directory, and writes a slide count or a negative status into countOfScreens. When the
 * thread finishes it hides the dialog, and loadPresentation then turns that status into an
 * exception or marks the presentation loaded.
 */
package com.dormelio.groupware.whiteboard.compatibility.module.presentations;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.CFileChooser;
import com.dormelio.compatibility.CThread;
import com.dormelio.groupware.whiteboard.ShutdownListener;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.groupware.whiteboard.module.StarOfficeInformation;
import com.dormelio.groupware.whiteboard.module.StarOfficeLoaderInterface;
import com.dormelio.groupware.whiteboard.module.presentations.PowerPointImport;
import com.dormelio.groupware.whiteboard.module.presentations.PresentationImage;
import com.dormelio.groupware.whiteboard.module.presentations.PresentationInterface;
import com.dormelio.groupware.whiteboard.module.ui.VerticalFlowLayout;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Implements a StarOffice client for importing Powerpoint files into
 * the whiteboard.
 */
public class StarOfficeImport extends PresentationInterface implements ActionListener,
      PropertyChangeListener, ShutdownListener
{
   // failure results
   static final int SOFTWARE_FAILURE = -1;
   static final int VERSION_FAILURE = -2;
   static final int IN_USE_FAILURE = -3;
   static final int NOT_INSTALLED_FAILURE = -4;
   static final int CANCELLED_FAILURE = -5;
   static final int CALL_FAILURE = -6;
   static final int CANNOT_START_FAILURE = -7;
   static final int CANCELLED_FAILURE2 = -9;

   /**
    * Prefix used for naming temporary import working directories.
    */
   private static final String TEMP_FILE_BASE = "vcStarOfficeTemp_";
   /**
    * Last temporary import working directory sequence number used.
    */
   private static int tempSequence = 0;

   /**
    * List of supported MIME types.
    */
   private static final String[] MIME_TYPES = new String[]{"application/x-ms-powerpoint", // pre-pptx, ms-powerpoint
      "application/vnd.sun.xml.impress", // open office
   };

   /**
    * slide quality types
    */
   public static final int FASTER_TYPE = 1;
   public static final int BETTER_TYPE = 2;

   /**
    * default settings
    */
   private static final boolean DEFAULT_FASTER = true;
   private static final boolean DEFAULT_BETTER = !DEFAULT_FASTER;

   I18n i18n = I18n.create(this);

   /**
    * Starting folder for the StarOffice document chooser.
    */
   private static File oldStarOfficeFolder;
   /**
    * Holds either the slide count after a conversion or one of the negative failure codes above;
    * loadPresentation reads it after the dialog closes to decide success or failure.
    */
   private int countOfScreens;
   protected File starOfficeFile;
   /**
    * Working directory for the current conversion, created by makeTempDir and purged and cleared
    * by dispose.
    */
   private File tempPath;
   // Quality UI
   private JPanel qualitySelectorPanel;
   private JRadioButton fasterButton;
   private JRadioButton betterButton;
   private ButtonGroup buttonGroup;
   private JLabel title;
   /**
    * Slide quality picked with the radio buttons; callers read it through getDesiredSlideType and
    * pass it back as slideType.
    */
   private int desiredType = FASTER_TYPE;
   /**
    * Shared loader taken from StarOfficeInformation by the background thread; getScreenImages and
    * getSlideTitle read from it afterwards.
    */
   private StarOfficeLoaderInterface loader = null;
   private boolean loaded = false;
   /**
    * Set only after a load that produced a non-negative count; dispose resets it so the next
    * request converts again.
    */
   private boolean presentationLoaded = false;
   private WhiteboardContext context;
   /**
    * Defaults only; each importFromFile call replaces them with the requested image size.
    */
   private int desiredWidth = 651;
   private int desiredHeight = 551;
   private static boolean available = true;
   private String failReason = "Unknown";

   public static boolean isSupported() {
      return true;
   }

   /**
    * Reports whether StarOfficeInformation has valid installation data; addChoosableFileFilter
    * uses it to decide whether to register at all.
    */
   public static boolean isAvailable() {
      return StarOfficeInformation.instance().isValid();
   }

   public static void setAvailable(boolean isAvailable) {
      available = isAvailable;
   }

   /**
    * Runs dispose during finalization so the loader is released and temporary files are purged
    * even if the owner never disposes.
    */
   protected void finalize() throws Throwable {
      try {
         dispose();
      } finally {
         super.finalize();
      }
   }

   /**
    * Used as the chooser's file filter. Traversable directories always pass so the user can
    * browse; a name ending in ".pptx" is rejected whatever its MIME type, and any other file
    * passes only when its MIME type matches a MIME_TYPES entry, ignoring case. Any exception while
    * probing the file counts as rejection.
    */
   public boolean accept(File f) {
      try {
         if (Platform.isTraversableDirectory(f)) {
            return true;
         }
         String type = Platform.getMimeType(f);
         if (f.getName().toLowerCase().endsWith(".pptx")) {
            return false;
         }
         for (int i = 0; i < MIME_TYPES.length; ++i) {
            if (type.equalsIgnoreCase(MIME_TYPES[i])) {
               return true;
            }
         }
      } catch (Throwable t) {
      }
      return false;
   }

   /**
    * Shows an open dialog and returns this importer either way; on approval the chosen file
    * replaces starOfficeFile, while on cancel the previous file, possibly null, is kept and only
    * the requested size is stored.
    */
   public PresentationInterface importFromFile(Component parent, WhiteboardContext context, int width, int height) {
      this.context = context;
      JFileChooser chooser = new CFileChooser(oldStarOfficeFolder);
      chooser.setDialogTitle(i18n.getString("StarOfficeImport.loadDialogTitle"));

      // Get rid of standard file type filters
      FileFilter[] filters = chooser.getChoosableFileFilters();
      for (int i = 0; i < filters.length; ++i) {
         chooser.removeChoosableFileFilter(filters[i]);
         filters[i] = null;
      }

      chooser.addChoosableFileFilter(this);
      if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
         starOfficeFile = chooser.getSelectedFile();
         desiredWidth = width;
         desiredHeight = height;
         return this;
      }

      desiredWidth = width;
      desiredHeight = height;

      return this;
   }

   public PresentationInterface importFromFile(String path, WhiteboardContext context, int width, int height) {
      return importFromFile(new File(path), context, width, height);
   }

   /**
    * Returns null when the file does not exist, or when the office installation is not valid, in
    * which case countOfScreens gets NOT_INSTALLED_FAILURE and failReason is set; otherwise it
    * records the file and size and returns this.
    */
   public PresentationInterface importFromFile(File file, WhiteboardContext context, int width, int height) {
      this.context = context;
      if (!file.exists()) {
         return null;
      } else {
         starOfficeFile = file;
         if (!StarOfficeInformation.instance().isValid()) {
            countOfScreens = NOT_INSTALLED_FAILURE;
            failReason = i18n.getString("StarOfficeImport.notInstalled");
            return null;
         } else {
            desiredWidth = width;
            desiredHeight = height;
            return this;
         }
      }
   }

   /**
    * Passes the first StarOffice extension to the superclass and builds the quality panel that the
    * file chooser shows as its accessory.
    */
   public StarOfficeImport() {
      super(StarOfficeInformation.STAR_OFFICE_EXTENSIONS[0]);

      context = null;
      countOfScreens = 0;

      //--- UI Setup for StarOfficeImport Panel
      qualitySelectorPanel = new JPanel(new VerticalFlowLayout(1));
      fasterButton = new JRadioButton(i18n.getString("StarOfficeImport.fasterButtonText"), DEFAULT_FASTER);
      betterButton = new JRadioButton(i18n.getString("StarOfficeImport.betterButtonText"), DEFAULT_BETTER);
      title = new JLabel(i18n.getString("StarOfficeImport.qualityTitle"), JLabel.CENTER);

      // add panels and buttons in order
      qualitySelectorPanel.add(title, null);
      qualitySelectorPanel.add(fasterButton, null); // The default option for faster
      qualitySelectorPanel.add(betterButton, null);

      // setup listeners and use radio buttons
      fasterButton.addActionListener(this);
      fasterButton.setToolTipText(i18n.getString("StarOfficeImport.fasterButtonTip"));
      betterButton.addActionListener(this);
      betterButton.setToolTipText(i18n.getString("StarOfficeImport.betterButtonTip"));
      buttonGroup = new ButtonGroup();
      buttonGroup.add(fasterButton);
      buttonGroup.add(betterButton);

      // Set defaults - faster
      fasterButton.setSelected(true);
      betterButton.setSelected(false);
   }

   public void setContext(WhiteboardContext context) {
      this.context = context;
   }

   public JComponent getAccessory() {
      return qualitySelectorPanel;
   }

   public String getFailReason() {
      return failReason;
   }

   /**
    * Registers only when the installation is available; the property listener lets propertyChange
    * swap the accessory panel in and out as the user changes filters.
    */
   public void addChoosableFileFilter(JFileChooser chooser) {
      if (!isAvailable()) {
         return;
      }

      chooser.addChoosableFileFilter(this);
      chooser.addPropertyChangeListener(JFileChooser.FILE_FILTER_CHANGED_PROPERTY, this);
      chooser.setAccessory(getAccessory());
   }

   /**
    * When this filter becomes active, any other accessory is hidden and replaced by the quality
    * panel and multi-selection is turned off, since one presentation is loaded at a time. When the
    * user switches away from this filter while the panel is still shown, the panel is hidden and
    * removed.
    */
   public void propertyChange(PropertyChangeEvent evt) {
      if (evt.getPropertyName().equals(JFileChooser.FILE_FILTER_CHANGED_PROPERTY)) {
         JFileChooser chooser = (JFileChooser)evt.getSource();
         if (evt.getNewValue() == this && chooser.getAccessory() != getAccessory()) {
            if (chooser.getAccessory() != null) {
               chooser.getAccessory().setVisible(false);
            }
            chooser.setAccessory(getAccessory());
            if (chooser.getAccessory() != null) {
               chooser.getAccessory().setVisible(true);
            }
            chooser.setMultiSelectionEnabled(false);
            chooser.invalidate();
         } else if (evt.getOldValue() == this && chooser.getAccessory() == getAccessory()) {
            chooser.getAccessory().setVisible(false);
            chooser.setAccessory(null);
         }
      }
   }

   /**
    * Returns SOFTWARE_FAILURE for a slideType outside FASTER_TYPE..BETTER_TYPE, for example 0 or
    * 3, and NOT_INSTALLED_FAILURE when the installation is not valid. Otherwise it loads on first
    * use; since loadPresentation throws on any negative status, a normal return here is the slide
    * count.
    */
   public int screenCount(int slideType) throws Exception {
      if (slideType < FASTER_TYPE || slideType > BETTER_TYPE) {
         return SOFTWARE_FAILURE;
      }

      if (!StarOfficeInformation.instance().isValid()) {
         failReason = i18n.getString("StarOfficeImport.notInstalled");
         return NOT_INSTALLED_FAILURE;
      } else if (!presentationLoaded) {
         loadPresentation(slideType);
      }
      return countOfScreens;
   }

   public boolean isLoaded() {
      return loaded;
   }

   /**
    * @return a rendering of the specified page in the current presentation.
    * @throws Exception an unexpected error occurred
    */
   public PresentationImage[] getScreenImages(int screenId, int slideType) throws Exception {
      // Loads the presentation on first use; slideType matters only for that first conversion.
      if (!presentationLoaded) {
         loadPresentation(slideType);
      }

      if (screenId < 1 && screenId > countOfScreens) {
         throw new Exception("getScreen: screenId (" + screenId + ") not in range 1 <= screenid <= " + countOfScreens);
      }

      // screenId counts from 1 while the loader counts from 0, so screen 1 maps to image index 0.
      return loader.getImages(screenId - 1);
   }

   public void onShutdown() {
      dispose();
   }

   /**
    * Releases the shared loader, deletes the temporary directory and forces the next request to
    * convert again. With the POWERPOINT debug flag on, the files stay on disk but tempPath is
    * still forgotten.
    */
   public void dispose() {
      StarOfficeInformation.instance().disposeLoader();
      if (tempPath != null) {
         if (!WhiteboardDebug.POWERPOINT.show()) {
            // purgeDirectory deletes only plain files and then the directory itself, so the BG
            // subdirectory must be emptied first or the parent would still contain it.
            File bgDir = new File(tempPath, "BG");
            if (bgDir.isDirectory()) {
               purgeDirectory(bgDir);
            }
            purgeDirectory(tempPath);
         }
         tempPath = null;
      }
      presentationLoaded = false;
   }

   /**
    * Deletes each entry directly inside dir, then dir; File.delete fails silently on a non-empty
    * directory.
    */
   private void purgeDirectory(File dir) {
      if (!dir.isDirectory()) {
         return;
      }
      String[] files = dir.list();
      if (files.length > 0) {
         for (int i = 0; i < files.length; ++i) {
            File file = new File(dir, files[i]);
            file.delete();
         }
      }
      dir.delete();
   }

   /**
    * Blocks while the modal dialog is shown; the background thread fills countOfScreens and hides
    * the dialog, after which the status is checked here.
    */
   private void loadPresentation(int slideType) throws Exception {
      if (!presentationLoaded) {
         // Create dialog that starts conversion process
         LoadPresentationRunnable loaderRunnable = new LoadPresentationRunnable(slideType, StarOfficeInformation.instance());

         StarOfficeLoadDialog dialog = new StarOfficeLoadDialog(this, context.getBean().getAppFrame(), loaderRunnable, StarOfficeInformation.instance());
         dialog.setVisible(true);
         String reason = null;

         // Cancellation, start failure, call failure and software error get localized messages;
         // any other negative code, such as NOT_INSTALLED_FAILURE, falls through to the generic
         // error below, while zero or a positive count is accepted.
         switch (countOfScreens) {
            case CANCELLED_FAILURE:
            case CANCELLED_FAILURE2:
               reason = i18n.getString("StarOfficeImport.userCancelledMsg");
               break;

            case CANNOT_START_FAILURE:
               reason = i18n.getString("StarOfficeImport.cannotStart");
               break;

            case CALL_FAILURE:
               reason = i18n.getString("StarOfficeImport.callFailure");
               break;

            case SOFTWARE_FAILURE:
               reason = i18n.getString("StarOfficeImport.softwareError");
               break;

            default:
               break;
         }


         if (reason != null) {
            throw new Exception(reason); // done with dialog

         } else if (countOfScreens < 0) {
            throw new Exception("Unknown importer error status: " + countOfScreens);
         }

         presentationLoaded = true;
      }
   }

   /**
    * Modal progress dialog that runs the presentation loader on a
    * background thread and lets the user cancel the conversion.
    */
   static class StarOfficeLoadDialog extends CDialog {
      Thread presentationLoader;
      LoadPresentationRunnable loader;
      Frame owner;
      /**
       * Volatile because the cancel button sets it on the event thread while the loader thread
       * reads it through isCancelled and checkCancelled.
       */
      volatile boolean cancelledFlag;
      JLabel statusMsg;
      JButton cancelBtn;
      JProgressBar progressBar;
      Cursor waitCursor;
      Cursor prevCursor;
      StarOfficeInformation starOfficeInformation;
      /**
       * Lets the anonymous cancel listener reach the dialog's own StarOfficeInformation.
       */
      StarOfficeLoadDialog thisRef;
      final StarOfficeImport importer;

      public StarOfficeLoadDialog(StarOfficeImport importer, Frame owner, LoadPresentationRunnable loader, StarOfficeInformation starOfficeInformation) {
         super(owner, importer.i18n.getString("StarOfficeImport.loaderTitle"), true);
         this.importer = importer;
         presentationLoader = null;
         this.loader = null;
         cancelledFlag = false;
         statusMsg = new JLabel();
         cancelBtn = new JButton(this.importer.i18n.getString("StarOfficeImport.cancelBtn"));
         progressBar = new JProgressBar();
         waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
         prevCursor = null;
         thisRef = this;

         //------------------------------------------------- "Getting bigger" code...
         //--- This code uses the width of the parent and subtracts a little padding...
         this.owner = owner;
         this.loader = loader;
         this.starOfficeInformation = starOfficeInformation;
         statusMsg.setFont(new Font("sansserif", Font.BOLD, 12));
         setString(importer.i18n.getString("StarOfficeImport.converting"));
         progressBar.setBorderPainted(true);
         progressBar.setStringPainted(true);
         // Progress bar width is the owner width minus 128, clamped to 128..512: an 800 wide owner
         // gives 672, clamped to 512; a 200 wide owner gives 72, raised to 128. Height is fixed at
         // 21.
         Dimension barDim = new Dimension(owner.getSize());
         barDim.height = 21;
         barDim.width -= 128;
         if (barDim.width < 128) {
            barDim.width = 128;
         } else if (barDim.width > 512) {
            barDim.width = 512;
         }
         progressBar.setPreferredSize(barDim);
         //--------------------------------------- ...code "getting bigger".

         cancelBtn.addActionListener(new ActionListener() {
            // Cancelling flags the dialog, tells StarOfficeInformation the conversion is no longer
            // running, shows the cancel message and disables the button so it acts once;
            // interrupting the loader thread lets isInterrupted checks see the cancellation too.
            public void actionPerformed(ActionEvent ev) {
               cancelledFlag = true;
               thisRef.starOfficeInformation.setRunning(false);
               setString(importer.i18n.getString("StarOfficeImport.cancelMsg"));
               cancelBtn.setEnabled(false);
               if (presentationLoader != null && presentationLoader.isAlive()) {
                  presentationLoader.interrupt();
               }
            }
         });

         Container content = getContentPane();
         content.setLayout(new GridBagLayout());
         GridBagConstraints gbc = new GridBagConstraints();
         gbc.gridwidth = GridBagConstraints.REMAINDER;
         gbc.fill = GridBagConstraints.HORIZONTAL;
         gbc.insets = new Insets(16, 12, 4, 12);
         content.add(statusMsg, gbc);
         gbc.insets = new Insets(4, 12, 4, 12);
         content.add(progressBar, gbc);
         gbc.fill = GridBagConstraints.NONE;
         gbc.insets = new Insets(12, 0, 8, 0);
         content.add(cancelBtn, gbc);
         setResizable(false);
         // Packing here gives getSize a real value, which setVisible needs to center the dialog.
         pack(); // Get desired height
         // Links the runnable back to this dialog so it can reach the progress bar and hide the
         // dialog when done.
         loader.setProgress(this);
      }

      public void setMinimum(int min) {
         progressBar.setMinimum(min);
      }

      public void setMaximum(int max) {
         progressBar.setMaximum(max);
      }

      public void setValue(int val) {
         progressBar.setValue(val);
      }

      public void setString(String text) {
         statusMsg.setText(text);
      }

      public JProgressBar getProgressBar() {
         return progressBar;
      }

      /**
       * An interrupt of the loader thread is turned into the sticky cancelled flag, so a later
       * check still reports cancellation even after the interrupt status is cleared.
       */
      public boolean isCancelled() {
         if ((presentationLoader != null) && (presentationLoader.isInterrupted())) {
            cancelledFlag = true;
         }
         return cancelledFlag;
      }

      /**
       * Same check as isCancelled, but throws so loader code can abandon a conversion in one step.
       */
      public void checkCancelled() {
         if ((presentationLoader != null) && (presentationLoader.isInterrupted())) {
            cancelledFlag = true;
         }
         if (cancelledFlag) {
            throw new PowerPointImport.CancelledException();
         }
      }

      /**
       * The thread is started from the event queue, because super.setVisible(true) blocks while
       * the dialog is modal; it so starts once the dialog is shown, and a loader that ends at once
       * still finds the dialog shown when it hides it. Each show creates a new daemon thread.
       */
      public void setVisible(boolean vis) {
         if (vis) {
            presentationLoader = new CThread(loader, "StarOffice Loader");
            presentationLoader.setDaemon(true);
            presentationLoader.setPriority(Thread.NORM_PRIORITY);
            SwingUtilities.invokeLater(presentationLoader::start);

            // Position dialog at center of parent frame and set wait cursor
            Rectangle ownerBounds = owner.getBounds();
            Dimension dim = getSize();
            // Centers on the owner: an owner at x 100 with width 800 and a dialog 300 wide gives x
            // = 100 + (800 - 300) / 2 = 350.
            setLocation(ownerBounds.x + ((ownerBounds.width - dim.width) / 2),
                  ownerBounds.y + ((ownerBounds.height - dim.height) / 2));
            // The original cursor is saved only once, so showing the dialog again does not record
            // the wait cursor as the one to restore.
            if (prevCursor == null) {
               prevCursor = owner.getCursor();
            }
            owner.setCursor(waitCursor);
         } else {
            // When the loader thread hides the dialog itself it is not interrupted; a hide from
            // any other thread while it still runs interrupts it and counts as a cancellation.
            if (presentationLoader != null && presentationLoader != Thread.currentThread() && presentationLoader.isAlive()) {
               presentationLoader.interrupt();
               cancelledFlag = true;
            }
            presentationLoader = null;
            // The owner's cursor is restored only if it still shows the wait cursor, so a cursor
            // changed by other code in the meantime is kept.
            if (owner.getCursor() == waitCursor) {
               if (prevCursor != null) {
                  owner.setCursor(prevCursor);
               } else {
                  owner.setCursor(Cursor.getDefaultCursor());
               }
            }
            prevCursor = null;
         }

         super.setVisible(vis);
      }
   }

   /**
    * Inner class, so it writes the importer's countOfScreens, loaded, failReason and loader fields
    * directly, which loadPresentation reads after the dialog closes.
    */
   class LoadPresentationRunnable implements Runnable {
      int slideType;
      StarOfficeLoadDialog progress = null;
      StarOfficeInformation starOfficeInformation;

      public LoadPresentationRunnable(int slideType, StarOfficeInformation starOfficeInformation) {
         this.slideType = slideType;
         this.starOfficeInformation = starOfficeInformation;
      }

      public void setProgress(StarOfficeLoadDialog progress) {
         this.progress = progress;
      }

      public void run() {
         // Reset to zero so a status from an earlier run cannot leak into this one.
         countOfScreens = 0;

         try {
            // Disposes any previous loader and temporary directory before a new conversion starts.
            onShutdown();
            makeTempDir();

            if (StarOfficeInformation.instance().getLoader() == null) {
               // A loader is created only when none exists; it is given the local address and port
               // 8100.
               StarOfficeInformation.instance().createLoader(i18n, "127.0.0.1", "8100");
            }
            loader = StarOfficeInformation.instance().getLoader();

            starOfficeInformation.setRunning(true);

            if (loader.connect(starOfficeInformation, progress.getProgressBar())) {
               loader.convertFile(starOfficeInformation,
                     starOfficeFile,
                     tempPath,
                     progress.getProgressBar(),
                     desiredWidth,
                     desiredHeight,
                     true,
                     true,
                     0,
                     1,
                     slideType
               );
               // The number of converted images becomes the slide count that screenCount returns.
               countOfScreens = loader.getImageCount();
               loaded = true;
            } else {
               countOfScreens = CANNOT_START_FAILURE;
               failReason = i18n.getString("StarOfficeImport.cannotStart");
            }
         } catch (CancelledException cex) {
            countOfScreens = CANCELLED_FAILURE;
            failReason = i18n.getString("StarOfficeImport.userCancelledMsg");
         } catch (RuntimeException rx) {
            countOfScreens = CALL_FAILURE;
            failReason = i18n.getString("StarOfficeImport.callFailure");
            throw rx;
         } catch (Throwable ex) {
            countOfScreens = CALL_FAILURE;
            failReason = i18n.getString("StarOfficeImport.callFailure");
            if (WhiteboardDebug.STAROFFICE.show()) {
               Debug.message(this, "run", Debug.getStackTrace(ex));
            }
         } finally {
            starOfficeInformation.setRunning(true);
            // Hiding the dialog ends the modal wait in loadPresentation, so this must run on every
            // exit path.
            progress.setVisible(false);
         }
      }
   }

   /**
    * Unchecked so it can leave conversion code that does not declare it; run catches it as a user
    * cancel.
    */
   public static class CancelledException extends RuntimeException {
      public CancelledException() {
         super("Cancelled by user.");
      }
   }

   /**
    * Picks a new directory under the platform temp directory and creates it as tempPath.
    */
   private void makeTempDir() {
      // A shutdown hook disposes this instance at exit and so purges its temporary directory.
      Runtime.getRuntime().addShutdownHook(new Thread() { public void run() { dispose(); } });
      File tmpRoot = Platform.getTempDir();

      // Increments the shared sequence until the name is unused: if the counter is 0 and
      // vcStarOfficeTemp_1 already exists, _2 is tried next. Because tempSequence is static,
      // instances in one process never reuse a number.
      do {
         ++tempSequence;
         tempPath = new File(tmpRoot, TEMP_FILE_BASE + tempSequence);
      } while (tempPath.isFile() || tempPath.isDirectory() || tempPath.exists());

      tempPath.mkdir();
   }

   /**
    * Keeps desiredType in step with the quality radio buttons; events from other sources leave it
    * unchanged.
    */
   public void actionPerformed(ActionEvent e) {
      if (e.getSource() == fasterButton) {
         desiredType = FASTER_TYPE;
      } else if (e.getSource() == betterButton) {
         desiredType = BETTER_TYPE;
      }
   }

   public int getDesiredSlideType() {
      return desiredType;
   }

   /**
    * Reads a title from the loader set by the last conversion, so it is meaningful only after a
    * successful load.
    */
   public String getSlideTitle(int index) {
      return loader.getTitle(index);
   }

   /**
    * Stores the application path in StarOfficeInformation only when one is found; otherwise the
    * stored path stays as it was.
    */
   public static void findStarOffice() {
      File execFile = StarOfficeImport.findStarOfficeApplication();
      if (execFile != null) {
         StarOfficeInformation.instance().setStarOfficeApplicationPath(execFile.getPath());
      }
   }

   public static File findStarOfficeApplication() {
      return StarOfficeInformation.getAppByExtensions();
   }
}
