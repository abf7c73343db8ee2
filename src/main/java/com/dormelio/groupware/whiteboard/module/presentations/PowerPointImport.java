package com.dormelio.groupware.whiteboard.module.presentations;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.CFileChooser;
import com.dormelio.compatibility.CThread;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.whiteboard.ShutdownListener;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.WhiteboardDebug;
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
import javax.swing.filechooser.FileFilter;

/**
 * Encapsulates the import of a PowerPoint file.
 */
public class PowerPointImport extends PresentationInterface
   implements ActionListener, PropertyChangeListener, ShutdownListener
{
   //
   // class constants
   //

   /** The Windows PowerPoint loader class. */
   static final String WIN_LOADER =
      "com.dormelio.groupware.whiteboard.module.presentations." +
      "windows.WinPPTLoader";

   /** The Mac PowerPoint loader class. */
   static final String MAC_LOADER =
      "com.dormelio.groupware.whiteboard.module.presentations.macos." +
      "MacPPTLoader";

   //
   // class variables
   //

   /** The loader to use for the current platform. */
   private static PowerPointLoader loader = null;

   /** Whether the loader has been initialized. */
   private static boolean loaderInitialized = false;

   //
   // Failure status codes
   //

   /** Software failure status code. */
   static final int SOFTWARE_FAILURE = -1;

   /** Wrong version status code. */
   static final int VERSION_FAILURE = -2;

   /** Power Point in use status code. */
   static final int IN_USE_FAILURE = -3;

   /** Power Point not installed status code. */
   static final int NOT_INSTALLED_FAILURE = -4;

   /** User cancelled status code. */
   static final int CANCELLED_FAILURE = -5;

   /** Callback Failure status code. */
   static final int CALL_FAILURE = -6;

   /** Cancelled Failure 2 status code. */
   static final int CANCELLED_FAILURE2 = -9;

   /** Prefix for the temp directory names. */
   private static final String TEMP_FILE_BASE = "vcPowerPointTemp_";

   /** Sequence number used to build unique temp directory names. */
   private static int tempSequence = 0;

   /** The PowerPoint file extension. */
   private static final String POWER_POINT_EXTENTION = "ppt";

   /** The PowerPoint mime type. */
   private static final String POWER_POINT_MIME_TYPE = "application/x-ms-powerpoint";

   //
   // modes for the import type 
   //

   /** faster import method */
   public static final int FASTER_TYPE = 1;

   /** better quality import method */
   public static final int BETTER_TYPE = 2;

   //
   // defaults for the import type 
   //

   /** default for the desired type */
   private static final boolean DEFAULT_FASTER = true;
   
   /** default for the desired type */
   private static final boolean DEFAULT_BETTER = false;

   //
   // instance variables
   //

   I18n i18n = I18n.create( this );

   /** The last PowerPoint folder used to import. */
   private static File oldPowerPointFolder;

   /** The number of images in the slide presentation. */
   private int countOfScreens;

   /** The PowerPoint file being read. */
   protected File pptFile;

   /** The temp directory for the converted files. */
   private File tempPath;

     private JPanel qualitySelectorPanel;
     private JRadioButton fasterButton;
     private JRadioButton betterButton;
     private ButtonGroup buttonGroup;
     private JLabel title;
     private int desiredType = FASTER_TYPE;

     private WhiteboardContext context;
    /** The PowerPoint presentation */
    private PowerPointPresentation presentation = null;

    /** Desired slide width. */
    private int desiredWidth = 651;

    /** Desired slide height. */
    private int desiredHeight = 551;

    /** Cached PowerPointLoader class used for logging. */
    static Class powerPointLoaderClass;

   //
   // class methods
   //
/**
 * This is meant to be referenced before you attempt to import to see if the importer is useable.
 */
  public static boolean isAvailable( ){
    // makeLoader runs at most once. A null result is also remembered, so an unavailable loader is
    // never retried.
    if( !loaderInitialized ){
      loader = makeLoader();
      loaderInitialized = true;
    }

    if (loader == null) {
        return false;
    }

    return loader.isAvailable();
  }

    protected void finalize() throws Throwable {
	try {
            dispose();
        } finally {
            super.finalize();
        }
    }

    public void onShutdown() {
        dispose();
    }

  public boolean accept( File f ){
    try {
        // Directories are accepted so the chooser can navigate through them.
        if (Platform.isTraversableDirectory(f)) {
	    return( true );
        }

	// A null MIME type makes the comparison throw, and the catch then rejects the file.
	String type = Platform.getMimeType(f);
	if( !type.equalsIgnoreCase(POWER_POINT_MIME_TYPE) ){
	    return false;
	}

        /* It must be one or the other of .ppt or .pptx . . . 
         */
        if( !f.getName().endsWith(".pptx")) {
            /* Then assume .ppt format.
             */
            return true;
        }

        /* We have a pptx; can we handle it?  XML support is optional.
         */
        if( loader.isXMLSupported()) {
            /* We can handle it
             */
            return true;
        } else {
            /* We cannot handle it.
             */
            return false;
        }
        
    } catch (Throwable t) {
        return( false );
    }
  } // end - accept

  public PresentationInterface importFromFile( Component  parent,
                                               WhiteboardContext context,
                                               int width, int height)
  {
      this.context = context;
    JFileChooser fileChooser = new CFileChooser( oldPowerPointFolder );
    fileChooser.setDialogTitle( i18n.getString("PowerPointImport.loadDialogTitle" ));

    // Remove the default filters.
    FileFilter[] filters = fileChooser.getChoosableFileFilters();
    // The default filters are removed, so this filter is the only one the chooser offers.
    for( int i = 0; i < filters.length; i++ ){
      fileChooser.removeChoosableFileFilter( filters[i] );
      filters[i] = null;
    }

    fileChooser.addChoosableFileFilter(this);
    this.desiredWidth = width;
    this.desiredHeight = height;
    // pptFile is set only when the user approves. Otherwise it keeps its previous value.
    if( fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ){
      pptFile = fileChooser.getSelectedFile();
      return this;
    }
    return null;
  }

  public PresentationInterface importFromFile( String filename,
                                               WhiteboardContext context,
                                               int width,
                                               int height) {
      return importFromFile( new File(filename), context, width, height );
  }

  public PresentationInterface importFromFile( File file,
                                               WhiteboardContext context,
                                               int width, int height) {
      this.context = context;
      // A missing file yields null, and the earlier settings for size and file are kept.
      if( file.exists()){
          pptFile = file;
          this.desiredWidth = width;
          this.desiredHeight = height;
          return this;
      }
      return null;
  }

   /**
    * Creates a PowerPoint Import file filter.
    */
   public PowerPointImport(){
      super( POWER_POINT_EXTENTION );
      isAvailable();
      if( loader == null || !loader.isXMLSupported()) {
          setDescription(i18n.getString("PowerPointImport.descriptionNoXML"));
      }
      context = null;
      countOfScreens = 0;
      presentation = null;
      this.qualitySelectorPanel = new JPanel(new VerticalFlowLayout(1));
      this.fasterButton = new JRadioButton(i18n.getString("PowerPointImport.fasterButtonText"), true);
      this.betterButton = new JRadioButton(i18n.getString("PowerPointImport.betterButtonText"), false);
      this.title = new JLabel(i18n.getString("PowerPointImport.qualityTitle"), 0);
      this.qualitySelectorPanel.add(this.title, null);
      this.qualitySelectorPanel.add(this.fasterButton, null);
      this.qualitySelectorPanel.add(this.betterButton, null);
      this.fasterButton.addActionListener(this);
      this.fasterButton.setToolTipText(i18n.getString("PowerPointImport.fasterButtonTip"));
      this.betterButton.addActionListener(this);
      this.betterButton.setToolTipText(i18n.getString("PowerPointImport.betterButtonTip"));
      // The group makes the two quality choices mutually exclusive.
      this.buttonGroup = new ButtonGroup();
      this.buttonGroup.add(this.fasterButton);
      this.buttonGroup.add(this.betterButton);
      this.fasterButton.setSelected(DEFAULT_FASTER);
      this.betterButton.setSelected(DEFAULT_BETTER);
   }
 
  public void setContext( WhiteboardContext context ) {
      this.context = context;
  }

  public JComponent getAccessory( ) {
      return qualitySelectorPanel;
  }

  /**
   * Adds this filter and its quality selector to the given chooser.
   */
  public void addChoosableFileFilter( JFileChooser chooser ) {
    // If no usable loader exists, the chooser is left unchanged.
    if( !isAvailable() ){
      // Can't use this file type, so just do nothing. . .
      return;
    }
      chooser.addChoosableFileFilter(this);
	// The chooser notifies this object on filter changes so the quality selector is shown only
	// while this filter is active.
	chooser.addPropertyChangeListener("fileFilterChanged", this);
      chooser.setAccessory( getAccessory() );
  }

  public void propertyChange(PropertyChangeEvent evt) {    
    if (evt.getPropertyName().equals("fileFilterChanged")) {
        JFileChooser chooser = (JFileChooser)evt.getSource();
        
        // When this filter becomes current, any other accessory is hidden and replaced by this
        // one, and multi-selection is turned off. When the chooser switches away while this
        // accessory is installed, it is removed.
        if ( evt.getNewValue() == this &&
                chooser.getAccessory() != getAccessory()){
            if ( chooser.getAccessory() != null ){
                chooser.getAccessory().setVisible(false);
            }
            chooser.setAccessory( getAccessory() );
            if ( chooser.getAccessory() != null ){
                chooser.getAccessory().setVisible(true);
            }
            chooser.setMultiSelectionEnabled(false);
            chooser.invalidate();
        }
        else if (evt.getOldValue() == this && 
                chooser.getAccessory() == getAccessory()){
        chooser.getAccessory().setVisible(false);
            chooser.setAccessory(null);
        }
    }
}

   /** 
    * Return a count of screens in the source file (when converted.)
    * @param desiredType The type of slide imaging desired.
    * @return A count of the screens.
    * @throws Exception If the conversion cannot be done.
    */
   public int screenCount( int desiredType ) throws Exception {
      // Only FASTER_TYPE (1) and BETTER_TYPE (2) trigger a load. Any other value returns -1
      // without loading.
      if( 1 <= desiredType && desiredType <= 2  ){
	  loadPresentation(desiredType);
	  return countOfScreens;
      }
      return -1;
   }

   /**
    * Determine if the presentation is loaded.
    *
    * @return true if the file has been loaded.
    */
   public boolean isLoaded(){
      return presentation != null;
   }

   /**
    * Get the images of the specified slide (<u>1 based</u>.)
    *
    * @param screenId The slide number.
    * @param desiredType The type of slide imaging desired.
    *
    * @return The image of the specified slide.
    *
    * @exception Exception If the loading of the presentation fails.
    */
   public PresentationImage[] getScreenImages( int screenId, int desiredType ) throws Exception {
      PresentationImage[] image = null;

      // This may open the modal progress dialog and block until conversion finishes, then throw
      // for a failure status.
      loadPresentation(desiredType);

      if( (screenId < 1) && (screenId > countOfScreens) ){
	      throw new Exception( "getScreen: screenId ("+screenId+") not in range 1 <= screenid <= "+countOfScreens);
      }
      image = presentation.getImages( screenId );
     
      return image;
   }

   /**
    * Cleanup when finished.
    */
   public void dispose(){
      if( tempPath != null ){
	  // With PowerPoint debugging on, the converted files are left on disk for inspection. Only
	  // the reference is dropped.
	  if( !WhiteboardDebug.POWERPOINT.show() ){
              // purgeDirectory is not recursive and cannot delete a non-empty directory, so the BG
              // subdirectory has to be emptied and removed first.
              File bgPath = new File(tempPath, "BG");
	      if (bgPath.isDirectory()) {
		  purgeDirectory(bgPath);
	      }

	      purgeDirectory( tempPath );
          }
          tempPath = null;
      }
      // The fields are nulled after release, so dispose may run repeatedly, from shutdown and
      // again from finalize.
      if( presentation != null ){
	      presentation.dispose();
	      presentation = null;
      }
   }

   /** Purge the files from a directory and delete it. */
   private void purgeDirectory( File path ){
       // Only plain files one level down are deleted. Any remaining subdirectory makes the final
       // delete fail and leaves the directory in place.
       if( !path.isDirectory() ){
	   return;
       }
       String[] files = path.list();
       if( files.length > 0 ){
	   for( int i = 0; i < files.length; i++ ){
	       File file = new File( path, files[i] );
	       file.delete();
	   }
       }
       path.delete();
   }

  private void loadPresentation( int desiredType ) throws Exception {
      
      // Once a presentation is loaded, later calls do nothing, so a different desiredType on a
      // later call has no effect.
      if( !isLoaded() ){
          LoadPresentationRunnable loader = new LoadPresentationRunnable( desiredType );
          // run the load on a diffrent thread
          {
              // start (and modal - so we block here)
              PowerPointLoadDialog dialog = new PowerPointLoadDialog( this, context.getBean().getAppFrame(), loader );
              dialog.setVisible( true );
              // The dialog is modal, so this runs only after the loader thread's finally has
              // hidden it, and countOfScreens then holds that run's result. Known negative codes
              // become localized exceptions.
              switch( countOfScreens ){
                  case PowerPointImport.IN_USE_FAILURE:
                      throw new Exception( i18n.getString("PowerPointImport.inUseNarrative") );
                  case PowerPointImport.NOT_INSTALLED_FAILURE:
                      throw new Exception( i18n.getString("PowerPointImport.notInstalled") );
                  case PowerPointImport.CANCELLED_FAILURE:
                  case PowerPointImport.CANCELLED_FAILURE2:
                      throw new Exception( i18n.getString("PowerPointImport.userCancelledMsg") );
                  case PowerPointImport.CALL_FAILURE:
                      throw new Exception( i18n.getString("PowerPointImport.callFailure") );
                  case PowerPointImport.SOFTWARE_FAILURE:
                      throw new Exception( i18n.getString("PowerPointImport.softwareError") );
                  case PowerPointImport.VERSION_FAILURE:
                      throw new Exception( i18n.getString("PowerPointImport.wrongVersion") );
              }
              // Any other negative status, one with no named constant, is still reported as an
              // error and never treated as a slide count.
              if( countOfScreens < 0 ){
                  throw new Exception( "Unknown importer error status: "+countOfScreens);
              }
          }
          
      }
  }

   //
   // private class methods
   //
   
   /**
    * Get the correct loader for the current platform.
    *
    * @return The platform pecific loader.
    */
   private static PowerPointLoader makeLoader( ){
      PowerPointLoader result = null;
      try {
         // Platform code 1 selects WIN_LOADER and 2 selects MAC_LOADER. Any other platform leaves
         // the loader null.
         if( Platform.getPlatform() == Platform.PLATFORM_WINDOWS ){
            // The Windows loader is created only when checkJREVersion("1.1.8") returns false.
            // Otherwise no loader exists.
            if( !Platform.checkJREVersion( "1.1.8" )){
               result =
                  (PowerPointLoader)Class.forName( WIN_LOADER ).newInstance(  );
            } else {
               result = null;
            }
         } else if( Platform.getPlatform() == Platform.PLATFORM_MACINTOSH ){
            result = (PowerPointLoader)Class.forName( MAC_LOADER ).newInstance(  );
         }
      } catch( Throwable t ){
          // The class reference is looked up once and cached for later log calls.
          Debug.exception( (powerPointLoaderClass==null?(powerPointLoaderClass=classForName("com.dormelio.groupware.whiteboard.module.presentations.PowerPointLoader")):powerPointLoaderClass),"makeLoader",t, true );
          result = null;
      }
      return result;
   } // end makeLoader

   //
   // private instance methods
   //

   /**
    * Create a temp directory.
    */
   private void makeTempDir(){
       // A shutdown hook disposes this instance at exit, removing the temp directory even if the
       // VM exits without an explicit dispose.
       Runtime.getRuntime().addShutdownHook( new Thread() { public void run() { dispose(); } } );
       File tmpRoot = Platform.getTempDir();
       // tempSequence is static and shared by all instances. It advances until a name is unused;
       // for example, if vcPowerPointTemp_1 exists, vcPowerPointTemp_2 is tried.
       do {
           ++tempSequence;
           tempPath = new File( tmpRoot, TEMP_FILE_BASE + tempSequence );
       } while( tempPath.isFile() || tempPath.isDirectory() || tempPath.exists() );
       tempPath.mkdir();
   }

   //
   // Inner classes
   //

   /** Loads the PowerPoint presentation. */
   class LoadPresentationRunnable implements Runnable
   {
      int slideType;
      PowerPointLoadDialog progress;

      /**
       * Construct a loader for the presentation.
       */
      public LoadPresentationRunnable( int slideType ){
          // The progress dialog must be supplied through setProgress before run() executes.
          this.progress = null;
	      this.slideType = slideType;
      }
     
      public void setProgress( PowerPointLoadDialog progress ){
          this.progress = progress;
      }

      public void run(){
	      // The count is reset so that a status left over from an earlier attempt is never
	      // mistaken for this run's result.
	      countOfScreens = 0;
          
          makeTempDir();
          try {
              File metaData = new File( tempPath, "imageDat.tmp");

              loader.load( tempPath, pptFile, metaData, this.slideType,
                           PowerPointImport.this.desiredWidth,
                           PowerPointImport.this.desiredHeight);

              // If the native loader returns without writing the metadata file, the run is
              // reported as CALL_FAILURE.
              if( !metaData.exists() ){ /* Conversion failed; no metadata file was written. */
                  countOfScreens = CALL_FAILURE;
                  return;
              }
              PowerPointPresentation pptPres =
                new PowerPointPresentation( tempPath.getAbsolutePath(), 
                        this.slideType, this.progress, 
                        PowerPointImport.this.desiredWidth, 
                        PowerPointImport.this.desiredHeight );

              // The presentation is stored before the count is read, so isLoaded is already true
              // when a slide count is published.
              presentation = pptPres;
              countOfScreens = presentation.getSlideCount();

          } catch( CancelledException cex ){
              countOfScreens = CANCELLED_FAILURE;
          } catch( RuntimeException rx ){
             countOfScreens = CALL_FAILURE;

             // Log the stack trace unless PowerPoint debugging is on
             if( !WhiteboardDebug.POWERPOINT.show() ){
                 Debug.message(this,"run", Debug.getStackTrace(rx));
             }
             // Runtime failures are recorded and then rethrown out of the loader thread. Other
             // throwables are recorded and swallowed.
             throw rx;
	      } catch( Throwable ex ){
              countOfScreens = CALL_FAILURE;

              // Log the stack trace unless PowerPoint debugging is on
              if( !WhiteboardDebug.POWERPOINT.show() ){
                  Debug.message(this,"run", Debug.getStackTrace(ex));
              }
        } finally {
            // Hiding the dialog from the loader thread itself releases the modal setVisible(true)
            // in loadPresentation. The loader is the current thread here, so setVisible(false)
            // does not interrupt it or set the cancelled flag.
            this.progress.setVisible(false);
        }
      }
   }

   /**
    * Display progress while loading the PowerPoint graphs.
    */
   static class PowerPointLoadDialog extends CDialog
   {
      Thread presentationLoader;
      LoadPresentationRunnable loader;
      Frame owner;
      volatile boolean cancelledFlag;
      JLabel statusMsg;
      JButton cancelBtn;
      JProgressBar progressBar;
      Cursor waitCursor;
      Cursor prevCursor;
      final PowerPointImport importer;

      /**
       * Creates a new loading display.
       *
       * @param owner The parent frame.
       */
      public PowerPointLoadDialog( final PowerPointImport importer, final Frame owner, LoadPresentationRunnable loader )
      {
	      // The final argument makes the dialog modal, which is what blocks loadPresentation until
	      // the load ends.
	      super( owner, importer.i18n.getString("PowerPointImport.loaderTitle"), true );
          this.importer = importer;

          presentationLoader = null;
          this.loader = null;
          cancelledFlag = false;

          statusMsg = new JLabel(  );
          cancelBtn = new JButton( this.importer.i18n.getString("PowerPointImport.cancelBtn") );
          progressBar = new JProgressBar(  );
          waitCursor = Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR );
          prevCursor = null;

	      this.owner = owner;
          this.loader = loader;

          // Normalize the status message
          Font f = statusMsg.getFont(  );
          statusMsg.setFont( new Font( f.getName(), Font.BOLD, f.getSize(  ) ) );

          setString( importer.i18n.getString("PowerPointImport.converting") );

          progressBar.setBorderPainted( true );

          // The bar is the owner width less 128, clamped to the range 128 to 512. For example, an
          // 800-wide owner gives 672, clamped to 512, and a 200-wide owner gives 72, raised to
          // 128.
          Dimension barDim = new Dimension( owner.getSize(  ) );
          barDim.height = 16;
          barDim.width  -= 128;
          if( barDim.width < 128 ){
              barDim.width = 128;
          } else if( barDim.width > 512 ){
              barDim.width = 512;
          }
          progressBar.setPreferredSize( barDim );

          progressBar.setStringPainted( true );
          
          cancelBtn.addActionListener( new ActionListener(){
              public void actionPerformed( ActionEvent ev ){
                  // Cancelling only sets the flag and interrupts. The load stops when the loader
                  // polls checkCancelled, which throws CancelledException on the loader thread.
                  cancelledFlag = true;
                  setString( importer.i18n.getString("PowerPointImport.cancelMsg") );
                  cancelBtn.setEnabled( false );

                  if( presentationLoader != null &&
                      presentationLoader.isAlive(  ) ){
                      presentationLoader.interrupt(  );
                  }
                  if( WhiteboardDebug.POWERPOINT.show() ){
                      Debug.message( this, "actionPerformed", "User pressed cancel." );
                  }
              }
          } );

          Container content = getContentPane(  );
          content.setLayout( new GridBagLayout(  ) );
          content.add( statusMsg, new GridBagConstraint( 0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraint.WEST, GridBagConstraint.HORIZONTAL, new Insets( 16, 5, 5, 5 ), 0, 0 ) );
          content.add( progressBar, new GridBagConstraint( 0, 1, 1, 1, 1.0D, 0.0D, GridBagConstraint.CENTER, GridBagConstraint.HORIZONTAL, new Insets( 4, 12, 5, 5 ), 0, 0 ) );
          content.add( cancelBtn, new GridBagConstraint( 0, 2, 1, 1, 1.0D, 0.0D, GridBagConstraint.CENTER, GridBagConstraint.NONE, new Insets( 5, 5, 16, 5 ), 0, 0 ) );
          
          setResizable( false );

          pack(  );
          // The runnable needs this dialog for progress reporting, and its finally block
          // dereferences it to hide the dialog. This call must happen before the dialog is shown.
          loader.setProgress( this );
      } // PowerPointLoadDialog

      /**
       * Set the minimum progress value.
       *
       * @param min The minimum value.
       */
      public void setMinimum( final int min ){
          if( progressBar != null ){
              // The progress setters are called from the loader thread, so widget changes are
              // queued onto the Swing event thread.
              Debug.swingInvokeLater(
                  new Runnable(  ){
                      public void run(  ){
                          progressBar.setMinimum( min );
                      }
                  } );
          }
      } // setMinimum

      /**
       * Set the maximum progress value.
       *
       * @param max The maximum value.
       */
      public void setMaximum( final int max ){
          if( progressBar != null ){
              Debug.swingInvokeLater(
                  new Runnable(  ){
                      public void run(  ){
                          progressBar.setMaximum( max );
                      }
                  } );
          }
      } // setMaximum

      /**
       * Set the current progress value.
       *
       * @param val The current value.
       */
      public void setValue( final int val ){
          if( progressBar != null ){
              Debug.swingInvokeLater(
                  new Runnable(  ){
                      public void run(  ){
                          progressBar.setValue( val );
                      }
                  } );
          }
      } // setValue

      /**
       * Set the status message.
       *
       * @param text The message.
       */
      public void setString( final String text ){
          if( statusMsg != null ){
              Debug.swingInvokeLater(
                  new Runnable(  ){
                      public void run(  ){
                          statusMsg.setText( text );
                      }
                  } );
          }
      } // setString

      /**
       * Determine the loading should be cancelled.
       *
       * @return true if the load should be stopped.
       */
      public boolean isCancelled(  ){
          // The loader thread's interrupt status is also treated as a cancel. isInterrupted does
          // not clear it, so every call sees the same answer.
          if( !cancelledFlag &&
              presentationLoader != null &&
              presentationLoader.isInterrupted(  ) ){
              cancelledFlag = true;
              if( WhiteboardDebug.POWERPOINT.show() ){
                  Debug.message( this, "isCancelled", "Detected loader interrupt." );
              }
          }
          return cancelledFlag;
      } // isCancelled

      /**
       * Throw an exception if the user has cancelled the load.
       */
      public void checkCancelled(  ){
          if( isCancelled(  ) ){
              if( WhiteboardDebug.POWERPOINT.show() ){
                  Debug.message( this, "checkCancelled", "Reporting user cancel." );
              }
              throw new CancelledException(  );
          }
      } // checkCancelled

      /* (non-Javadoc)
       * @see java.awt.Component#setVisible(boolean)
       */
      public void setVisible( boolean vis ){
          if( vis ){
              presentationLoader = new CThread( loader, "PowerPoint Loader" );
              presentationLoader.setDaemon( true );
              presentationLoader.setPriority( Thread.NORM_PRIORITY );
              
              // The thread must start before super.setVisible(true), because a modal dialog blocks
              // the caller until it is hidden. It is a daemon so an unfinished conversion cannot
              // keep the VM alive.
              presentationLoader.start(  );

              Rectangle ownerBounds = owner.getBounds(  );
              Dimension dim = getSize(  );
              setLocation( ownerBounds.x +
                           ( ownerBounds.width - dim.width ) / 2,
                           ownerBounds.y +
                           ( ownerBounds.height - dim.height ) / 2 );

            // The owner's cursor is saved only on the first show, so a second show does not record
            // the wait cursor as the one to restore.
            if( prevCursor == null ){
                prevCursor = owner.getCursor(  );
            }
            owner.setCursor( waitCursor );
          } else {
              // Hiding from any other thread while the loader is still alive counts as a cancel:
              // the thread is interrupted and the flag is set so later checks stop the load.
              if( presentationLoader != null &&
                  presentationLoader != Thread.currentThread() &&
                  presentationLoader.isAlive(  )
                  ){
                  presentationLoader.interrupt(  );
                  cancelledFlag = true;
              }
              presentationLoader = null;
              // The cursor is restored only if it is still the wait cursor. A cursor changed by
              // someone else in the meantime is left alone.
              if( owner.getCursor(  ) == waitCursor ){
                  if( prevCursor != null ){
                      owner.setCursor( prevCursor );
                  } else {
                      owner.setCursor( Cursor.getDefaultCursor(  ) );
                  }
              }
              prevCursor = null;
          }
          super.setVisible( vis );
      } // setVisible
   } // PowerPointLoadDialog

   /** Exception to throw when we detected a user cancel during load. */
   public static class CancelledException extends RuntimeException
   {
      /**
       * Creates a new Cancelled Exception object.
       */
      public CancelledException( ){
          super("Cancelled by user.");
      } // CancelledException
   }

    /**
     * The chosen radio button determines the type returned by getDesiredSlideType.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == this.fasterButton){
            this.desiredType = FASTER_TYPE;
        }
        else if (e.getSource() == this.betterButton){
            this.desiredType = BETTER_TYPE;
        }
    }

    public String getFailReason() {
        String key;

        // This returns a fixed English label for the status. Any non-negative count, or an unnamed
        // code, falls through to "Unknown Failure".
        switch( countOfScreens ){
        case PowerPointImport.SOFTWARE_FAILURE:
            key = "Software Failure";
            break;
          case PowerPointImport.VERSION_FAILURE:
            key = "Version Failure";
            break;
          case PowerPointImport.IN_USE_FAILURE:
            key = "PPT in use";
            break;
          case PowerPointImport.NOT_INSTALLED_FAILURE:
            key = "PPT not installed";
            break;
          case PowerPointImport.CANCELLED_FAILURE:
            key = "PPT cancelled";
            break;
          case PowerPointImport.CANCELLED_FAILURE2:
            key = "PPT cancelled";
            break;
          case PowerPointImport.CALL_FAILURE:
            key = "PPT call failed";
            break;
          default:
            key = "Unknown Failure";
            break;
        }
        return key;
    }

    /**
     * Returns the desired modeof the slide rendering as defined by the slide 
     * types in this class. */
    public int getDesiredSlideType() {
        return this.desiredType;
    }

    public String getSlideTitle(int slide) {
	String ret=null;

	// This requires a loaded presentation.
	ret = this.presentation.getSlideTitle(slide);

	return ret;
    }



    //
    // static methods
    //



    /**
     * Loads a class by name, rethrowing a missing class as an error.
     */
        static Class classForName(String className )
        {
            try {
                return Class.forName( className );
            } catch( java.lang.ClassNotFoundException e) {
                // The exception is rethrown as an unchecked error, so the lookup can be used
                // inside an expression without a try block.
                throw new java.lang.NoClassDefFoundError(e.getMessage());
            }
        }
}
