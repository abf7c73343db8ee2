/*
 * Imports PowerPoint or OpenOffice.org Impress files, recognised by MIME type, into the whiteboard
 * by driving an external office installation through a loader class loaded at runtime. A chooser
 * uses accept and importFromFile to pick the file, and the quality panel sets desiredType. The
 * first call to screenCount or getScreenImages runs loadPresentation, which shows a modal progress
 * dialog. Showing the dialog starts a LoadPresentationRunnable thread, which converts the slides
 * into a temporary directory, stores the image count or a negative status in countOfScreens, and
 * then hides the dialog. loadPresentation reads that shared field once the modal dialog returns,
 * and dispose later purges the directory.
 */
package com.dormelio.compatibility.whiteboard.module.presentations;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.groupware.whiteboard.ShutdownListener;
import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.groupware.whiteboard.module.StarOfficeInformation;
import com.dormelio.groupware.whiteboard.module.WhiteboardBean;
import com.dormelio.groupware.whiteboard.module.presentations.PowerPointImport;
import com.dormelio.groupware.whiteboard.module.presentations.PresentationImage;
import com.dormelio.groupware.whiteboard.module.presentations.PresentationInterface;
import com.dormelio.groupware.whiteboard.module.presentations.StarOfficeLoaderInterface;
import com.dormelio.groupware.whiteboard.module.ui.VerticalFlowLayout;
import com.dormelio.platform.Platform;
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
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class StarOfficeImport extends PresentationInterface implements ActionListener, PropertyChangeListener, ShutdownListener
{
   /**
    * Slide image size, in pixels, passed to convertFile for every conversion.
    */
   private static final int WB_DFT_WIDTH = 550;
   private static final int WB_DFT_HEIGHT = 398;
   
   /**
    * Status codes kept in countOfScreens, so that one int holds either a slide count of zero or
    * more or one of these negative failure reasons.
    */
   static final int SOFTWARE_FAILURE = -1;
   static final int VERSION_FAILURE = -2;
   static final int IN_USE_FAILURE = -3;
   static final int NOT_INSTALLED_FAILURE = -4;
   static final int CANCELLED_FAILURE  = -5;
   static final int CALL_FAILURE  = -6;
   static final int CANNOT_START_FAILURE  = -7;
   static final int CANCELLED_FAILURE2  = -9;
   
   private static final String TEMP_FILE_BASE = "vcStarOfficeTemp_";
   /**
    * Static, so every instance draws from the same counter and no two temp directory names are
    * tried twice in one process.
    */
   private static int tempSequence = 0;
   
   private static final String STAR_OFFICE_EXTENSION = "sxi";
   private static final String[] MIME_TYPES = new String[] {
      "application/x-ms-powerpoint"                     , //PowerPoint
      "application/vnd.sun.xml.impress"                   //OpenOffice.org
   };
   
   // Quality Controled Browser Panel alternatives.
   //
   public static final int FASTER_TYPE = 1;
   public static final int BETTER_TYPE = 2;
   
   /**
    * Initial selection of the quality radio buttons; DEFAULT_FASTER matches the FASTER_TYPE start
    * value of desiredType.
    */
   private static final boolean DEFAULT_FASTER = true;
   private static final boolean DEFAULT_BETTER = false;
   
   I18n i18n = 
   I18n.create(this);
   
   /**
    * Starting folder of the chooser opened by importFromFile(Component, ...).
    */
   private static File oldStarOfficeFolder;
   
   /**
    * Written by the loader thread and read by loadPresentation after the modal dialog closes; a
    * negative value is one of the failure codes above.
    */
   private int countOfScreens;
   protected File starOfficeFile;
   private File tempPath;
   private JPanel qualitySelectorPanel;
   private JRadioButton fasterButton;
   private JRadioButton betterButton;
   private ButtonGroup buttonGroup;
   private JLabel title;
   /**
    * Set from the radio buttons by actionPerformed and read through getDesiredSlideType.
    */
   private int desiredType = FASTER_TYPE;
   /**
    * Created lazily by LoadPresentationRunnable.run and kept across loads; onShutdown sets it back
    * to null so the next load builds a new one.
    */
   private StarOfficeLoaderInterface loader = null;
   
   private boolean loaded = false;
   private boolean presentationLoaded = false;
   private WhiteboardContext context;
   /**
    * Static and shared by all instances; importFromFile(File, ...) replaces it with the bean's own
    * object.
    */
   private static StarOfficeInformation starOfficeInformation = new StarOfficeInformation();
   private StarOfficeClassLoader classLoader = null;
   /**
    * When false, addChoosableFileFilter leaves the chooser untouched.
    */
   private static boolean available = true;
   
   //======================================================================
   // Utility Methods
   //======================================================================
   
   public static boolean isSupported() 
   { 
      return true;
   }

   public static boolean isAvailable()
   {
      return available; 
   }                                                                                            
   
   public static void setAvailable(boolean isAvailable)
   {
      available = isAvailable;
   }
   
   @Override
   protected void finalize() throws Throwable
   {
      try
      {
         // Purges any temporary directory that is still recorded when the object is collected.
         dispose();
      }
      finally
      {
         super.finalize();
      }
   }
   
   // ------------------------------------------------------------------------
   //
   //                       Whiteboard Importer Related Methods
   //
   // ------------------------------------------------------------------------
   
   public boolean accept(File f)
   {
      try
      {
         // Directories are accepted so the user can navigate through them in the chooser.
         if (f.isDirectory())
         {
            return true;
         }
         
         // The comparison ignores case; if the lookup throws, or returns null so that
         // equalsIgnoreCase throws, the catch below reports the file as not accepted.
         String type = Platform.getMimeType(f);
         for (int i = 0; i < MIME_TYPES.length; i++)
         {
            if (type.equalsIgnoreCase(MIME_TYPES[i]))
            {
               return true;
            }
         }
         return false;
      }
      catch (Throwable e)
      {
         return false;
      }
   }

   @Override
  public PresentationInterface importFromFile(Component parent, WhiteboardContext context)
   {
      this.context = context;
      JFileChooser chooser = new CFileChooser(oldStarOfficeFolder);
      chooser.setDialogTitle(i18n.getString("StarOfficeImport.loadDialogTitle"));
      FileFilter[] filters = chooser.getChoosableFileFilters();
      // Removes every existing filter, including the accept-all one, so that this importer is the
      // only filter offered.
      for (int i = 0; i < filters.length; i++)
      {
         chooser.removeChoosableFileFilter(filters[i]);
         filters[i] = null;
      }
      chooser.addChoosableFileFilter(this);
      if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
      {
         // Only the file is remembered here; nothing is converted until screenCount or
         // getScreenImages triggers loadPresentation.
         starOfficeFile = chooser.getSelectedFile();
         return this;
      }
      return null;
   }
   
   @Override
  public PresentationInterface importFromFile(String path, WhiteboardContext context)
   {
      return importFromFile(new File(path), context);
   }
   
   public PresentationInterface importFromFile(File file,
      WhiteboardContext context)
   {
      this.context = context;
      if (!file.exists())
      {
         return null;
      }
      starOfficeFile = file;
      
      // If the office information is invalid, the bean's dialog is posted and the information is
      // checked again. If it is still invalid, NOT_INSTALLED_FAILURE is recorded and null tells
      // the caller the import is refused.
      starOfficeInformation = ((WhiteboardBean)context.getBean()).getStarOfficeInformation();
      if(!starOfficeInformation.isValid())
      {
      ((WhiteboardBean)context.getBean()).postStarOfficeInfoDialog();
      
      if(!starOfficeInformation.isValid())
      {
         countOfScreens = NOT_INSTALLED_FAILURE;
         return null;
      }
      }
      
      return this;
   
   }
   
   public StarOfficeImport()
   {
      super(STAR_OFFICE_EXTENSION);
      context = null;
      countOfScreens = 0;
      qualitySelectorPanel = new JPanel(new VerticalFlowLayout(1));
      fasterButton = new JRadioButton(i18n.getString("StarOfficeImport.fasterButtonText"), DEFAULT_FASTER);
      betterButton = new JRadioButton(i18n.getString("StarOfficeImport.betterButtonText"), DEFAULT_BETTER);
      title = new JLabel(i18n.getString("StarOfficeImport.qualityTitle"), SwingConstants.CENTER);
      qualitySelectorPanel.add(title, null);
      qualitySelectorPanel.add(fasterButton, null);
      qualitySelectorPanel.add(betterButton, null);
      fasterButton.addActionListener(this);
      fasterButton.setToolTipText(i18n.getString("StarOfficeImport.fasterButtonTip"));
      betterButton.addActionListener(this);
      betterButton.setToolTipText(i18n.getString("StarOfficeImport.betterButtonTip"));
      buttonGroup = new ButtonGroup();
      // The group keeps exactly one of the two buttons selected; faster starts selected, matching
      // desiredType.
      buttonGroup.add(fasterButton);
      buttonGroup.add(betterButton);
      fasterButton.setSelected(true);
      betterButton.setSelected(false);
   }
   
   public void setContext(WhiteboardContext context)
   {
      this.context = context;
   }
   
   public JComponent getAccessory()
   {
      return qualitySelectorPanel;
   }
   
   @Override
  public void addChoosableFileFilter(JFileChooser chooser)
   {
      // Adds this importer as a filter and listens for filter changes, so that propertyChange can
      // swap the quality panel in when the user picks this filter.
      if (!isAvailable())
      {
         return;
      }
      chooser.addChoosableFileFilter(this);
      chooser.addPropertyChangeListener("fileFilterChanged", this);
      chooser.setAccessory(getAccessory());
   }
   
   public void propertyChange(PropertyChangeEvent evt)
   {
      WBUtils.validateSwing();

      if (evt.getPropertyName().equals("fileFilterChanged"))
      {
         JFileChooser chooser = (JFileChooser)evt.getSource();
         // Acts only when the newly chosen filter is this importer and its panel is not already
         // installed. The old accessory is hidden, the quality panel is shown, and multi-selection
         // is turned off so that one file is imported.
         if (evt.getNewValue() == this && chooser.getAccessory() != getAccessory())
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
            chooser.setMultiSelectionEnabled(false);
            chooser.invalidate();
         }
      }
   }
   
   @Override
  public int screenCount(int slideType)
   throws Exception
   {
      // Only slideType 1 (FASTER_TYPE) or 2 (BETTER_TYPE) is accepted; any other value, e.g. 3,
      // returns SOFTWARE_FAILURE (-1) without loading.
      if (FASTER_TYPE <= slideType && slideType <= BETTER_TYPE)
      {
         if(!starOfficeInformation.isValid())
         {
            return NOT_INSTALLED_FAILURE;
         }

         if (!presentationLoaded)
         {
            // Runs the conversion on the first call only; it throws instead of returning when the
            // loader thread recorded a failure.
            loadPresentation(slideType);
         }
         return countOfScreens;
      }
      return SOFTWARE_FAILURE;
   }
   
   public boolean isLoaded() 
   {
      return loaded;
   }
   
   @Override
  public PresentationImage[] getScreenImages(int screenId, int slideType)
   throws Exception
   {
      if (!presentationLoaded)
      {
         loadPresentation(slideType);
      }
      if ((screenId >= 1) || (screenId <= countOfScreens))
      {
         // Screen ids are 1-based for callers, while the loader indexes images from 0, so screen 1
         // asks the loader for image 0.
         PresentationImage[] image = loader.getImages(screenId - 1);
         return image;
      }
      throw new Exception("getScreen: screenId (" + screenId +
         ") not in range 1 <= screenid <= " + countOfScreens);
   }
   
   public void onShutdown()
   {
      // shutdown StarOffice as it appears this has not happened yet
      if(loader != null)
      { 
         // Stops the external office process through the loader; clearing loader makes the next
         // run create and initialize a new one.
         loader.stopStarOffice();
         
         loader = null;
      }

      dispose();
   }
   
   @Override
  public void dispose()
   {
      if (tempPath != null)
      {
         // When the POWERPOINT debug flag shows, the converted files are left on disk and only the
         // reference is dropped.
         if (!WhiteboardDebug.POWERPOINT.show())
         {
            File bgDir = new File(tempPath, "BG");
            if (bgDir.isDirectory())
            {
               // purgeDirectory deletes only plain files one level deep, so BG is emptied and
               // removed first; otherwise tempPath would still hold a directory and its own delete
               // would fail.
               purgeDirectory(bgDir);
            }
            purgeDirectory(tempPath);
         }
         tempPath = null;
      }
      // Cleared so the next screenCount or getScreenImages call converts the file again.
      presentationLoaded = false;
   }
   
   private void purgeDirectory(File dir)
   {
      if (!dir.isDirectory())
      {
         return;
      }
      // Deletes each entry without recursing; an entry that is a non-empty directory stays, and
      // then so does dir.
      String[] files = dir.list();
      if (files.length > 0)
      {
         for (int i = 0; i < files.length; i++)
         {
            File file = new File(dir, files[i]);
            file.delete();
         }
      }
      dir.delete();
   }
   
   private void loadPresentation(int slideType)
   throws Exception
   {
      if (!presentationLoaded)
      {
         // The dialog links itself to the runnable in its constructor. Because the dialog is
         // modal, setVisible(true) blocks here until the runnable's finally block hides it, and
         // only then is countOfScreens final.
         LoadPresentationRunnable loaderRunnable = new LoadPresentationRunnable(slideType, ((WhiteboardBean)context.getBean()).getStarOfficeInformation());
         StarOfficeLoadDialog dialog =
         new StarOfficeLoadDialog(this, context.getBean().getAppFrame(), loaderRunnable, starOfficeInformation);
         dialog.setVisible(true);
         // Maps the status to a message: -9 or -5 mean the user cancelled, -7 means the office
         // could not start, -6 a call failed, and -1 a software error. Any other negative, e.g.
         // -4, gives "Unknown importer error status: -4". Zero or more marks the presentation as
         // loaded.
         switch (countOfScreens)
         {
         case CANCELLED_FAILURE2:
         case CANCELLED_FAILURE:
            throw new Exception(i18n.getString("StarOfficeImport.userCancelledMsg"));
         case CANNOT_START_FAILURE:
            throw new Exception(i18n.getString("StarOfficeImport.cannotStart"));
         case CALL_FAILURE:
            throw new Exception(i18n.getString("StarOfficeImport.callFailure"));
         case SOFTWARE_FAILURE:
            throw new Exception(i18n.getString("StarOfficeImport.softwareError"));
         default:
            if (countOfScreens < 0)
            {
               throw new Exception("Unknown importer error status: " + countOfScreens);
            }
            presentationLoaded = true;
         }
      }
   }
   
   // ------------------------------------------------------------------------
   //
   //                       Progress Dialog
   //
   // ------------------------------------------------------------------------
   
   /**
    * Dialog for display and manipulation of file loading status.
    * Handles showing the loader status to the user as well as allow
    * the user to cancel the load.
    */
   static class StarOfficeLoadDialog extends JDialog
   {
      Thread presentationLoader;
      LoadPresentationRunnable loader;
      Frame owner;
      /**
       * Volatile so that a value set on the event thread by the cancel button is seen by other
       * threads that read it through isCancelled or checkCancelled.
       */
      volatile boolean cancelledFlag;
      JLabel statusMsg;
      JButton cancelBtn;
      JProgressBar progressBar;
      
      Cursor waitCursor;
      Cursor prevCursor;
      
      StarOfficeInformation starOfficeInformation; 
   
      /**
       * Reference to the dialog used inside the anonymous cancel listener.
       */
      StarOfficeLoadDialog thisRef;
      final StarOfficeImport importer;
      
      public StarOfficeLoadDialog(StarOfficeImport importer, Frame owner,
         LoadPresentationRunnable loader, StarOfficeInformation starOfficeInformation)
      {
         // The true argument makes the dialog modal, which is what lets loadPresentation wait on
         // setVisible.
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
         
         this.owner = owner;
         this.loader = loader;
         this.starOfficeInformation = starOfficeInformation;
         
         statusMsg.setFont(new Font("sansserif", Font.BOLD, 12));
         setString(importer.i18n.getString("StarOfficeImport.converting"));
         progressBar.setBorderPainted(true);
         
         // The bar is 21 pixels high and 128 narrower than the owner, clamped to 128..512. An
         // owner 800 wide gives 672, cut to 512; one 200 wide gives 72, raised to 128.
         Dimension barDim = new Dimension(owner.getSize());
         barDim.height = 21;
         barDim.width -= 128;
         
         if (barDim.width < 128)
         {
            barDim.width = 128;
         }
         else if (barDim.width > 512)
         {
            barDim.width = 512;
         }
         progressBar.setPreferredSize(barDim);
         
         cancelBtn.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent ev)
            {
               // Marks the load cancelled, updates the message and disables the button so a second
               // click does nothing. It then interrupts the loader thread, which isCancelled and
               // checkCancelled also treat as a cancel.
               cancelledFlag = true;
               thisRef.starOfficeInformation.setRunning(false);
               setString(importer.i18n.getString("StarOfficeImport.cancelMsg"));
               cancelBtn.setEnabled(false);
               
               if (presentationLoader != null && presentationLoader.isAlive())
               {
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
         
         pack();
         
         // Gives the runnable this dialog before setVisible starts its thread; run uses it for the
         // progress bar and to hide the dialog in its finally block.
         loader.setProgress(this);
      }
      
      public void setMinimum(int min)
      {
         progressBar.setMinimum(min);
      }
      
      public void setMaximum(int max)
      {
         progressBar.setMaximum(max);
      }
      
      public void setValue(int val)
      {
         progressBar.setValue(val);
      }
      
      public void setString(String text)
      {
         statusMsg.setText(text);
      }
      
      public JProgressBar getProgressBar()
      {
         return progressBar;
      }
      
      public boolean isCancelled()
      {
         // A pending interrupt on the loader thread is folded into the flag, so the cancel stays
         // recorded once the flag is set.
         if ((presentationLoader != null) && (presentationLoader.isInterrupted()))
         {
            cancelledFlag = true;
         }
         return cancelledFlag;
      }
      
      public void checkCancelled()
      {
         if ((presentationLoader != null) && presentationLoader.isInterrupted())
         {
            cancelledFlag = true;
         }
         if (cancelledFlag)
         {
            // Throws the PowerPointImport exception type as an unchecked signal that unwinds the
            // caller's work.
            throw new PowerPointImport.CancelledException();
         }
      }
      
      @Override
    public void setVisible(boolean vis)
      {
         if (vis)
         {
            // A new thread is created on every show, from the loader given to the constructor.
            presentationLoader = new Thread(loader, "StarOffice Loader");
            // Started from the event queue, once the modal show below runs, so a loader that ends
            // at once still finds the dialog shown when it hides it.
            SwingUtilities.invokeLater(presentationLoader::start);
            Rectangle ownerBounds = owner.getBounds();
            Dimension dim = getSize();
            // Centres the dialog on its owner: owner x 100 and width 800 with a dialog 300 wide
            // gives x = 100 + 250 = 350.
            setLocation(ownerBounds.x + ((ownerBounds.width - dim.width) / 2),
            ownerBounds.y + ((ownerBounds.height - dim.height) / 2));
            // The owner's cursor is saved only when none is stored yet, so a repeated show does
            // not save the wait cursor as the one to restore.
            if (prevCursor == null)
            {
               prevCursor = owner.getCursor();
            }
            owner.setCursor(waitCursor);
         }
         else
         {
            if (presentationLoader != null)
            {
               // Hiding from another thread while the loader is still alive counts as a cancel.
               // When the loader hides the dialog itself from run's finally block, it is not
               // interrupted.
               if (presentationLoader != Thread.currentThread())
               {
                  if (presentationLoader.isAlive())
                  {
                     presentationLoader.interrupt();
                     cancelledFlag = true;
                  }
               }
            }
            presentationLoader = null;
            // The saved cursor is restored only if the owner still shows the wait cursor, so a
            // cursor set elsewhere meanwhile is kept.
            if (owner.getCursor() == waitCursor)
            {
               if (prevCursor != null)
               {
                  owner.setCursor(prevCursor);
               }
               else
               {
                  owner.setCursor(Cursor.getDefaultCursor());
               }
            }
            prevCursor = null;
         }
         super.setVisible(vis);
      }
   }
   
   // ------------------------------------------------------------------------
   //
   //                       Presentation Loading Runnable
   //
   // ------------------------------------------------------------------------
   
   /**
    * Loads StarOffice presentations
    */ 
   class LoadPresentationRunnable implements Runnable
   {
      /**
       * An inner class, so run writes the importer's countOfScreens, loader, classLoader, loaded
       * and tempPath directly.
       */
      int slideType;
      StarOfficeLoadDialog progress = null;
      StarOfficeInformation starOfficeInformation;
      
      
      public LoadPresentationRunnable(int slideType, StarOfficeInformation starOfficeInformation)
      {
         this.slideType = slideType;
         
         this.starOfficeInformation = starOfficeInformation;
      }
      
      public void setProgress(StarOfficeLoadDialog progress)
      {
         this.progress = progress;
      }
      
      public void run()
      {
         // Resets the status and makes a new temp directory on every run, before any loader work.
         countOfScreens = 0;
         makeTempDir();
         try
         {
            // Reuses the existing loader unless there is none or the bean's program path differs
            // from the one this runnable holds, in which case the bean's information is taken. The
            // class loader is created once, and its program path is set only at that moment.
            if (loader == null || 
            !((WhiteboardBean)context.getBean()).getStarOfficeInformation().getStarOfficeProgramPath().equals(
            starOfficeInformation.getStarOfficeProgramPath())) 
            {
                  starOfficeInformation = 
                  ((WhiteboardBean)context.getBean()).getStarOfficeInformation();
                  if (classLoader == null)
                  {
                    classLoader = 
                    StarOfficeClassLoader.StarOfficeClassLoaderFactory(this.getClass().getClassLoader());
                    classLoader.setStarOfficeProgramPath(starOfficeInformation.getStarOfficeProgramPath());
                  }
               try 
               {
                  Class loaderClass = classLoader.loadClass("StarOfficeLoader", true);
                  loader = (StarOfficeLoaderInterface)loaderClass.newInstance();
                  // Connects to the office process on the loopback address; the i18n object is
                  // passed on to the loader.
                  loader.initialize("127.0.0.1", "8100", starOfficeInformation.getStarOfficeProgramPath(), i18n); 
                      }
               catch(Exception e)
               {
                  e.printStackTrace();
                  // Recorded as CALL_FAILURE, so loadPresentation refuses the load. The finally
                  // block still hides the dialog.
                  countOfScreens = CALL_FAILURE;
                  return ;
               }
            }
            starOfficeInformation.setRunning(true);
            // A false return from connect records CANNOT_START_FAILURE (-7) without converting; on
            // success the count is the number of images written by convertFile.
            if(loader.connect(starOfficeInformation, progress.getProgressBar()))
               {
                  loader.convertFile(starOfficeInformation, starOfficeFile, tempPath, progress.getProgressBar(), WB_DFT_WIDTH,
                             WB_DFT_HEIGHT, true, true, 0, 1, slideType);
                  countOfScreens = loader.getImageCount();
                  loaded = true;
               }
               else
               {
                  countOfScreens = CANNOT_START_FAILURE;
               }
         }
         catch (CancelledException cancelledException)
         {
            countOfScreens = CANCELLED_FAILURE;
         }
         catch (RuntimeException e)
         {
            // The status is recorded before rethrowing, and the finally block still hides the
            // dialog, so loadPresentation is released and reports the failure.
            countOfScreens = CALL_FAILURE;
            throw e;
         }
         catch (Throwable thr)
         {
            // Any other Throwable is absorbed and reported to loadPresentation only as
            // CALL_FAILURE (-6).
            countOfScreens = CALL_FAILURE;
         }
         finally
         {
            starOfficeInformation.setRunning(true);
            // Hiding the modal dialog is what returns control to loadPresentation; it runs on
            // every path, including the early return.
            progress.setVisible(false);
         }
      }
   }
   
   /**
    * Unchecked, so it can leave methods that declare no exceptions; run maps it to
    * CANCELLED_FAILURE (-5).
    */
   public static class CancelledException extends RuntimeException
   {
      public CancelledException()
      {
         super("Cancelled by user.");
      }
   }
   
   // ------------------------------------------------------------------------
   //
   //                       Temp Directory
   //
   // ------------------------------------------------------------------------
   
   private void makeTempDir()
   {
      // Makes dispose run at exit, so temp directories left by unfinished imports are purged.
      Runtime.getRuntime().addShutdownHook(new Thread() { public void run() { dispose(); } });
      // Probes vcStarOfficeTemp_1, _2 and so on from the shared counter until a name is free; if
      // _1 exists, _2 is created.
      File tmpRoot = Platform.getTempDir();
      do
      {
         tempSequence++;
         tempPath = new File(tmpRoot, TEMP_FILE_BASE + tempSequence);
      }
      while (tempPath.isFile() || tempPath.isDirectory() || tempPath.exists());
      tempPath.mkdir();
}
   
   // ------------------------------------------------------------------------
   //
   //                   Screen Selector Related Methods
   //
   // ------------------------------------------------------------------------
   
   /*
    * ActionListener Interface implementation
    */
   public void actionPerformed(ActionEvent e)
   {
      if (e.getSource() == fasterButton)
      {
         // Only the choice is stored; callers pass getDesiredSlideType to screenCount or
         // getScreenImages as slideType.
         desiredType = FASTER_TYPE;
      }
      else if (e.getSource() == betterButton)
      {
         desiredType = BETTER_TYPE;
      }
   }
   
   public int getDesiredSlideType()
   {
      return desiredType;
   }
   
   public String getSlideTitle(int index)
   {
      // Needs a loader created by an earlier load; before that loader is null.
      return loader.getTitle(index);
   }
   
   // ------------------------------------------------------------------------
   //
   //                   StarOffice Software Resolution methods
   //
   // ------------------------------------------------------------------------

   
   public static StarOfficeInformation findStarOffice()
   {
      StarOfficeInformation starOfficeInformation = new StarOfficeInformation();
      
      // Asks the platform for the application registered for the sxi extension; if none is found,
      // the information is returned without an application path.
      File exec = Platform.findAppByExtension(STAR_OFFICE_EXTENSION);
      if (exec != null)
      {
         starOfficeInformation.setStarOfficeApplicationPath(exec.getPath());
      }

      return starOfficeInformation;
   }
} // end StarOfficeImport class
