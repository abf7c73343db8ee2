package com.dormelio.groupware.whiteboard.module.presentations;

import com.dormelio.groupware.whiteboard.ShutdownListener;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.groupware.whiteboard.module.StarOfficeInformation;
import com.dormelio.groupware.whiteboard.module.StarOfficeLoaderInterface;
import com.dormelio.gui.swing.CDialog;
import com.dormelio.gui.swing.CFileChooser;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.io.FileSysUtils;
import com.dormelio.util.log.LogSupport;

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
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Importer that turns a StarOffice or PowerPoint presentation into slide images through a
 * StarOfficeLoaderInterface. The conversion runs on a worker thread behind a modal progress
 * dialog, and the class also acts as its own file filter.
 */
public class StarOfficeImport extends PresentationInterface implements PropertyChangeListener, ShutdownListener {
    /**
     * Negative status codes are stored in countOfScreens in place of a slide count. Any value
     * below zero means the load failed, and loadPresentation maps some of them to localized
     * messages.
     */
    static final int SOFTWARE_FAILURE = -1;
    static final int VERSION_FAILURE = -2;
    static final int IN_USE_FAILURE = -3;
    static final int NOT_INSTALLED_FAILURE = -4;
    static final int CANCELLED_FAILURE = -5;
    static final int CALL_FAILURE = -6;
    static final int CANNOT_START_FAILURE = -7;
    static final int CANCELLED_FAILURE2 = -9;

    private static final String TEMP_FILE_BASE = "vcStarOfficeTemp_";

    private static int tempSequence = 0;

    private static final String[] MIME_TYPES = { "application/x-ms-powerpoint",
        "application/vnd.sun.xml.impress" };

    /**
     * Faster output.
     */
    public static final int FASTER_TYPE = 1;

    /**
     * Better quality output.
     */
    public static final int BETTER_TYPE = 2;
    
    private I18n i18n = I18n.create(this);

    /**
     * Starting folder for the file chooser.
     */
    private static File oldStarOfficeFolder = null;
    
    /**
     * Holds the slide count after a successful conversion, or one of the negative failure codes.
     * It is zero before any load.
     */
    private int countOfScreens;

    protected File starOfficeFile;

    private File tempPath;

    private StarOfficeLoaderInterface loader = null;

    private boolean loaded = false;

    private boolean presentationLoaded = false;

    private WhiteboardContext context;
    
    private Preferences preferences;

    private int desiredWidth = 1014;

    private int desiredHeight = 835;
    
    private static boolean available = true;
    
    private String failReason = "Unknown";
    
    public static boolean isSupported( ) {
        return true; 
    }

    /**
     * Checks to see if this particular importer is available.
     * 
     */
    public static boolean isAvailable( ) {
        return StarOfficeInformation.instance( ).isValid( );
    }

    /**
     * Sets the availability flag for this module.
     * 
     * @param isAvailable
     *        the new value of the availability flag.
     */
    public static void setAvailable( boolean isAvailable ) {
        available = isAvailable;
    }

    /**
     * Accepts traversable directories and files that look like
     * StarOffice or PowerPoint presentations.
     * 
     * @param f
     *        the file to examine
     * @return true for directories and presentation files
     */
    public boolean accept( File f ) {
        try {
            if ( FileSysUtils.isTraversableDirectory( f ) )
                return true;
            // A null type makes the comparison below throw, which the catch turns into a
            // rejection.
            String type = Platform.getMimeType( f );
            // Keep pptx files out of here when they cannot be read.
            if ( !StarOfficeInformation.canReadPptxFormatFiles()
                 && f.getName( ).toLowerCase(Locale.ENGLISH ).endsWith( ".pptx" ) ) {
                return false;
            }
            for ( int i = 0; i < MIME_TYPES.length; ++i ) {
                if ( type.equalsIgnoreCase( MIME_TYPES[ i ] ) ) {
                    return true;
                }
            }
        } catch ( Throwable t ) {
            // Ignored and drop through to disallowing this file.
        }
        // Any lookup failure lands here, so a file that cannot be recognized is hidden rather than
        // breaking the chooser.
        return false;
    }

    /**
     * Lets the user choose a presentation file to load.
     * 
     * @param parent
     *        the AWT component that is to be seen as the parent of this dialog
     * @param context
     *        the context in which this import is occurring.
     * @return this PresentationInterface object.
     */
    public PresentationInterface importFromFile( Component parent,
                                                 WhiteboardContext context, int width, int height ) {
        this.context = context;
        
        JFileChooser chooser = new CFileChooser( oldStarOfficeFolder );
        chooser.setDialogTitle( i18n.getString( StringsProperties.STAROFFICEIMPORT_LOADDIALOGTITLE ));

        // clean up any filefilters in the chooser
        FileFilter[] filters = chooser.getChoosableFileFilters( );
        // Removes every existing filter, including accept-all, so only this importer's filter is
        // offered. Nulling the entries only clears the local array.
        for ( int i = 0; i < filters.length; i++ ) {
            chooser.removeChoosableFileFilter( filters[ i ] );
            filters[ i ] = null;
        }
        chooser.addChoosableFileFilter( this );
        desiredWidth = width;
        desiredHeight = height;
        // Cancelling leaves starOfficeFile unchanged and returns null.
        if ( chooser.showOpenDialog( parent ) == JFileChooser.APPROVE_OPTION ) {
            starOfficeFile = chooser.getSelectedFile( );
            return this;
        }
        return null;
    }

    /**
     * Import a file using a path to the file.
     * 
     * @param path
     *        the path to the presentation file.
     * @return a PresentationInterface object to track the currently
     *         loaded instance of this file if success, or null
     *         for failure.
     */
    public PresentationInterface importFromFile( String path, WhiteboardContext context, int width, int height ) {
        return importFromFile( new File( path ), context, width, height );
    }
    
    /**
     * Imports a presentation file from a File object to the file.
     * 
     * @param file
     *        the file reference to the presentation file to be imported.
     * @return a PresentationInterface object to track the currently
     *         loaded instance of this file. Null for failure.
     */
    public PresentationInterface importFromFile( File file, WhiteboardContext context, int width, int height ) {
        this.context = context;
        
        // A missing file returns null without touching countOfScreens or failReason.
        if ( !file.exists( ) )
            return null;
        starOfficeFile = file;
        
        if (!StarOfficeInformation.instance().isValid()) {
            countOfScreens =  NOT_INSTALLED_FAILURE;
            failReason = i18n.getString(StringsProperties.STAROFFICEIMPORT_NOTINSTALLED);
            return null;
        }
        desiredWidth = width;
        desiredHeight = height;
        
        return this;
    }

    /**
     * Constructs a new StarOfficeImport instance in a ready state.
     */
    public StarOfficeImport( ) {
        super( StarOfficeInformation.STAR_OFFICE_EXTENSIONS[ 0 ] );
        // Without pptx support, the no-pptx description is used so the listed types agree with
        // accept, which rejects .pptx files in that case.
        if (!StarOfficeInformation.canReadPptxFormatFiles( )) {
            setDescription( i18n.getString(StringsProperties.STAROFFICEIMPORT_NOPPTXDESCRIPTION));
        }
        context = null;
        countOfScreens = 0;
    }

    /**
     * This routine sets the WhiteboardContext that can be optionally be
     * configured to aid in execution.
     * 
     * @param context
     *        the whiteboard context for this importer operation.
     */
    public void setContext( WhiteboardContext context ) {
        this.context = context;
    }

    /**
     * This importer uses no accessory component.
     */
    public JComponent getAccessory( ) {
        return null;
    }
    
    /**
     * Returns the import failure reason.
     * 
     * @return the import failure reason.
     */
    public String getFailReason() {
        return failReason;
    }

    /**
     * Overriding default handler in parent class.
     * 
     * @param chooser
     *        the JFileChooser used for imports by this importer
     */
    public void addChoosableFileFilter( JFileChooser chooser ) {
        // Adds nothing when no valid installation is found.
        if ( !isAvailable( ) ) {
            return;
        }
        chooser.addChoosableFileFilter( this );
        chooser.addPropertyChangeListener( JFileChooser.FILE_FILTER_CHANGED_PROPERTY, this );
        chooser.setAccessory( getAccessory( ) );
    }

    /**
     * Handles file chooser filefilter changed events so that the accessory
     * component is hidden or shown.
     * 
     * @param evt
     *        the FILE_FILTER_CHANGED_PROPERTY event
     */
    public void propertyChange( PropertyChangeEvent evt ) {
        if ( evt.getPropertyName( ).equals( JFileChooser.FILE_FILTER_CHANGED_PROPERTY ) ) {
            JFileChooser chooser = (JFileChooser) evt.getSource( );
            // getAccessory here always returns null, so the swapping below only has an effect when
            // an accessory is supplied.
            if ( getAccessory( ) != null ) {
                // Installs this importer's accessory only when this filter becomes selected and
                // the accessory is not already shown. The previous accessory is hidden first.
                if ( ( evt.getNewValue( ) == this )
                     && ( chooser.getAccessory( ) != getAccessory( ) ) ) {
                    if ( chooser.getAccessory( ) != null ) {
                        chooser.getAccessory( ).setVisible( false );
                    }
                    chooser.setAccessory( getAccessory( ) );
                    if ( chooser.getAccessory( ) != null ) {
                        chooser.getAccessory( ).setVisible( true );
                    }
                    chooser.setMultiSelectionEnabled( false );
                    chooser.invalidate( );
                } else if ( ( evt.getOldValue( ) == this )
                            && ( chooser.getAccessory( ) == getAccessory( ) ) ) {
                    // Removes the accessory only when switching away from this filter while it is
                    // still ours.
                    chooser.getAccessory( ).setVisible( false );
                    chooser.setAccessory( null );
                }
            }
        }
    }

    /**
     * Returns the number of screens in the presentation.
     * 
     * @return the number of screens in the presentation.
     */
    public int screenCount( int type ) throws Exception {

        // We need to do the conversion to know how many screens there
        // are!
        if ( !presentationLoaded )
            loadPresentation( type );

        // The count is known only after the whole conversion has run. A failed load throws instead
        // of returning a negative code.
        return countOfScreens;
    }

    /**
     * Returns true if there is a loaded presentation.
     * 
     * @return true if there is a loaded presentation.
     */
    public boolean isLoaded( ) {
        return loaded;
    }

    /**
     * Returns an array of PresentationImage objects representing the image(s)
     * for a given screen in the presentation.
     * 
     * @param screenId
     *        the index of the screen in space of 1..countOfScreens.
     * @return the image object for the screen specified.
     */
    public PresentationImage[] getScreenImages( int screenId, int type )
        throws Exception {

        // If the loading of the file hasn't happened yet, do it now.
        if ( !presentationLoaded )
            loadPresentation( type );

        // Now we get the images from the importer.
        PresentationImage[] image = null;

        // screenId is 1-based for callers and the loader is 0-based, so screen 1 maps to image 0.
        if ( ( screenId < 1 ) || ( screenId > countOfScreens ) ) {
            throw new Exception( "getScreen: screenId (" + screenId
                                 + ") not in range 1 <= screenid <= "
                                 + countOfScreens );
        }
        
        image = loader.getImages( screenId - 1 );
        
        return image;
    }

    /**
     * This method cleans up any resources required by the module. This is an
     * optional method that is called at shutdown time to give the module a
     * chance to clean up any resources.
     */
    public void onShutdown( ) {
        dispose( );
    }

    /**
     * Cleans up all resources used by this object.
     */
    public void dispose( ) {

        // Dispose of the StarOfficeLoader
        StarOfficeInformation.instance( ).disposeLoader( );
        
        // Right now we just remove the temp directory.
        if ( tempPath != null && tempPath.isDirectory( ) ) {
            // With POWERPOINT debugging on, the converted images stay on disk. The path is dropped
            // either way.
            if ( !WhiteboardDebug.POWERPOINT.show( ) ) {
                FileSysUtils.deleteTree( tempPath );
            }
            tempPath = null;
        }

        // Clearing this makes the next screenCount or getScreenImages call convert again.
        presentationLoaded = false;
    }

    /**
     * This routine converts the selected StarOffice presentation file to a
     * set of image files.
     * 
     * @param type
     *        the slide type to produce.
     */
    private void loadPresentation( int type ) throws Exception {

        // Display a modal dialog with feedback as to what is happening.
        if ( !presentationLoaded ) {
            // The dialog is modal. setVisible(true) starts the worker and blocks until the worker
            // hides the dialog in its finally block, so countOfScreens is settled when the switch
            // below reads it.
            LoadPresentationRunnable loaderRunnable = 
                new LoadPresentationRunnable( type, StarOfficeInformation.instance( ) );
            StarOfficeLoadDialog dialog =
                new StarOfficeLoadDialog( context.getDialogParentFrame( ),
                                          loaderRunnable,
                                          StarOfficeInformation.instance( ) );
            dialog.setVisible( true );
            
            // Error processing
            String reason = null;
            // Only some codes have their own message. VERSION_FAILURE, IN_USE_FAILURE and
            // NOT_INSTALLED_FAILURE fall through to the generic check below.
            switch ( countOfScreens ) {
            case CANCELLED_FAILURE:
            case CANCELLED_FAILURE2:
                reason =
                    i18n.getString (StringsProperties.STAROFFICEIMPORT_USERCANCELLEDMSG);
                break;
            case CANNOT_START_FAILURE:
                reason =
                    i18n.getString (StringsProperties.STAROFFICEIMPORT_CANNOTSTART);
                break;
            case CALL_FAILURE:
                reason =
                    i18n.getString (StringsProperties.STAROFFICEIMPORT_CALLFAILURE);
                break;
            case SOFTWARE_FAILURE:
                reason =
                    i18n.getString (StringsProperties.STAROFFICEIMPORT_SOFTWAREERROR);
                break;
            default:
                break;
            }
            if ( reason != null )
                throw new Exception( reason );

            // Any remaining negative code, e.g. -2, ends up here with a generic message.
            if ( countOfScreens < 0 ) {
                throw new Exception( "Unknown importer error status: "
                                     + countOfScreens );
            }

            // This is set only on success, so a failed load is tried again on the next call.
            presentationLoaded = true;
        }
    }

    /**
     * Modal progress dialog that owns the worker thread. Showing it starts the conversion; hiding
     * it stops the thread and restores the owner's cursor.
     */
    class StarOfficeLoadDialog extends CDialog {
        Thread presentationLoader = null;

        LoadPresentationRunnable loader = null;

        Frame owner;

        /**
         * volatile because the Swing thread sets it and the worker thread reads it.
         */
        volatile boolean cancelledFlag = false;

        JLabel statusMsg = new JLabel( );

        JButton cancelBtn = new JButton( i18n.getString (StringsProperties.STAROFFICEIMPORT_CANCELBTN) );

        JProgressBar progressBar = new JProgressBar( );

        Cursor waitCursor = Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR );

        Cursor prevCursor = null;
        
        StarOfficeInformation starOfficeInformation;

        StarOfficeLoadDialog thisRef = this;

        public StarOfficeLoadDialog( Frame owner,
                                     LoadPresentationRunnable loader,
                                     StarOfficeInformation starOfficeInformation ) {
            super( owner, i18n.getString( StringsProperties.STAROFFICEIMPORT_LOADERTITLE ), true );
            this.owner = owner;
            this.loader = loader;
            this.starOfficeInformation = starOfficeInformation;
            getRootPane( ).putClientProperty( "Window.style", "small" );
            statusMsg.setFont( new Font("sansserif", Font.BOLD, 12) );
            setString( i18n.getString (StringsProperties.STAROFFICEIMPORT_CONVERTING) );
            progressBar.setBorderPainted( true );
            progressBar.setStringPainted( true );
            // The bar width is the owner's width less 128, clamped to 128..512. An 800 wide owner
            // gives 512; a 200 wide owner gives 128.
            Dimension barDim = new Dimension( owner.getSize( ) );
            barDim.height = 21;
            barDim.width -= 128;
            if ( barDim.width < 128 )
                barDim.width = 128;
            else if ( barDim.width > 512 )
                barDim.width = 512;
            progressBar.setPreferredSize( barDim );
            cancelBtn.addActionListener( new ActionListener( ) {
                public void actionPerformed( ActionEvent ev ) {
                    // Cancel sets the flag, asks StarOffice to stop and interrupts the worker. The
                    // worker picks this up through isCancelled or checkCancelled.
                    cancelledFlag = true;
                    // ask StarOffice to stop running.
                    thisRef.starOfficeInformation.setRunning( false );
                    setString( i18n.getString(StringsProperties.STAROFFICEIMPORT_CANCELMSG) );
                    cancelBtn.setEnabled( false );
                    if ( presentationLoader != null
                         && presentationLoader.isAlive( ) )
                        presentationLoader.interrupt( );
                }
            } );
            Container content = getContentPane( );
            content.setLayout( new GridBagLayout( ) );
            GridBagConstraints gbc = new GridBagConstraints( );
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets( 16, 12, 4, 12 );
            content.add( statusMsg, gbc );
            gbc.insets = new Insets( 4, 12, 4, 12 );
            content.add( progressBar, gbc );
            gbc.fill = GridBagConstraints.NONE;
            gbc.insets = new Insets( 12, 0, 8, 0 );
            content.add( cancelBtn, gbc );
            setResizable( false );
            pack( );
            // The dialog is registered with the runnable before it is shown, so progress is
            // non-null when the worker starts.
            loader.setProgress( this );
        }

        public void setMinimum( int min ) {
            progressBar.setMinimum( min );
        }

        public void setMaximum( int max ) {
            progressBar.setMaximum( max );
        }

        public void setValue( int val ) {
            progressBar.setValue( val );
        }

        public void setString( String text ) {
            statusMsg.setText( text );
        }

        public JProgressBar getProgressBar( ) {
            return progressBar;
        }

        public boolean isCancelled( ) {
            // An interrupted worker counts as cancelled even if the button was never pressed.
            if ( presentationLoader != null
                 && presentationLoader.isInterrupted( ) )
                cancelledFlag = true;
            return cancelledFlag;
        }

        public void checkCancelled( ) {
            if ( presentationLoader != null
                 && presentationLoader.isInterrupted( ) )
                cancelledFlag = true;
            if ( cancelledFlag )
                throw new PowerPointImport.CancelledException( );
        }

        public void setVisible( boolean vis ) {
            if ( vis ) {
                // A new worker starts on every show. It is a daemon, so it does not keep the VM
                // alive at exit. It starts from the event queue, once the modal show below runs,
                // so a worker that ends at once still finds the dialog shown when it hides it.
                presentationLoader = new WorkerThread( loader, "OpenOffice.org Loader" );
                presentationLoader.setDaemon( true );
                SwingUtilities.invokeLater( presentationLoader::start );
                Rectangle ownerBounds = owner.getBounds( );
                Dimension dim = getSize( );
                // Centres the dialog on the owner. An owner at x 100 with width 800 and a dialog
                // 300 wide gives x 350.
                setLocation( ownerBounds.x + ( ownerBounds.width - dim.width )
                             / 2, ownerBounds.y
                                  + ( ownerBounds.height - dim.height ) / 2 );
                // The owner's cursor is saved only once, so a second show does not save the wait
                // cursor.
                if ( prevCursor == null )
                    prevCursor = owner.getCursor( );
                owner.setCursor( waitCursor );
            } else {
                // The interrupt is skipped when the worker itself hides the dialog, which is the
                // normal end of a conversion. A hide from any other thread cancels a running
                // worker.
                if ( presentationLoader != null
                     && presentationLoader != Thread.currentThread( )
                     && presentationLoader.isAlive( ) ) {
                    presentationLoader.interrupt( );
                    cancelledFlag = true;
                }
                presentationLoader = null;
                // The cursor is restored only if it is still the wait cursor, so any cursor set in
                // the meantime is kept.
                if ( owner.getCursor( ) == waitCursor ) {
                    if ( prevCursor != null )
                        owner.setCursor( prevCursor );
                    else
                        owner.setCursor( Cursor.getDefaultCursor( ) );
                }
                prevCursor = null;
            }
            super.setVisible( vis );
        }
    }

    /**
     * Worker body. It reports its result only through countOfScreens, failReason and loaded on the
     * enclosing importer.
     */
    class LoadPresentationRunnable implements Runnable {
        int slideType;

        StarOfficeLoadDialog progress = null;

        StarOfficeInformation starOfficeInformation;

        public LoadPresentationRunnable( int slideType, StarOfficeInformation starOfficeInformation ) {
            this.slideType = slideType;
            this.starOfficeInformation = starOfficeInformation; 
        }

        public void setProgress( StarOfficeLoadDialog progress ) {
            this.progress = progress;
        }

        public void run( ) {
            // Prepare for the conversion.
            countOfScreens = 0;

            // Create the StarOfficeLoader
            try {
                onShutdown( );
                makeTempDir( );
                // A loader is created only when none exists. It connects to port 8100 on the local
                // host.
                if ( StarOfficeInformation.instance( ).getLoader( ) == null ) {
                    StarOfficeInformation.instance( ).createLoader( i18n, "127.0.0.1",
                                                                    "8100" );
                }
                loader = StarOfficeInformation.instance( ).getLoader( );
                starOfficeInformation.setRunning( true );
                // A failed connect is recorded as CANNOT_START_FAILURE rather than thrown.
                if ( loader.connect( starOfficeInformation,
                                     progress.getProgressBar( ) ) ) {
                    loader.convertFile( starOfficeInformation, starOfficeFile, tempPath,
                                        progress.getProgressBar( ),
                                        desiredWidth, desiredHeight, true,
                                        true, 0, 1, slideType );

                    countOfScreens = loader.getImageCount( );
                    loaded = true;
                } else {
                    countOfScreens = CANNOT_START_FAILURE;
                    failReason = i18n.getString (StringsProperties.STAROFFICEIMPORT_CANNOTSTART);
                }
            } catch ( CancelledException cex ) {
                // Cancellation is recorded as CANCELLED_FAILURE, and finally still hides the
                // dialog.
                countOfScreens = CANCELLED_FAILURE;
                failReason =
                    i18n.getString (StringsProperties.STAROFFICEIMPORT_USERCANCELLEDMSG);
                return;
            } catch ( RuntimeException rx ) {
                // Runtime errors are recorded and rethrown, ending the worker after finally has
                // hidden the dialog.
                countOfScreens = CALL_FAILURE;
                failReason =
                    i18n.getString (StringsProperties.STAROFFICEIMPORT_CALLFAILURE);
                throw rx;
            } catch ( Throwable ex ) {
                // Other errors are recorded, and logged only under STAROFFICE debugging.
                countOfScreens = CALL_FAILURE;
                failReason =
                    i18n.getString (StringsProperties.STAROFFICEIMPORT_CALLFAILURE);
                if ( WhiteboardDebug.STAROFFICE.show( ) )
                    LogSupport.message( this, "run",
                                        Debug.getStackTrace( ex ) );
            } finally {
                starOfficeInformation.setRunning( true );
                // Hiding the dialog from the worker releases the blocked setVisible(true) in
                // loadPresentation. This must run on every path, or the caller stays blocked.
                progress.setVisible( false );
            }
        }
    }

    /**
     * Unchecked, so it can unwind through loader callbacks.
     */
    public static class CancelledException extends RuntimeException {
        public CancelledException( ) {
            super( "Cancelled by user." );
        }
    }

    /**
     * Make temporary folder name for places where we store converted files.
     */
    private void makeTempDir( ) {
        // Loop till we find an unused file
        File tmpRoot = Platform.getTempDir( );
        // The counter is static and only grows, so names stay unique across instances within the
        // VM and a taken name is never retried.
        do {
            tempSequence++;
            tempPath = new File( tmpRoot, TEMP_FILE_BASE + tempSequence );
        } while ( tempPath.isFile( ) || tempPath.isDirectory( )
                  || tempPath.exists( ) );
        tempPath.mkdir( );
        // The folder is deleted at exit unless POWERPOINT debugging keeps it.
        if ( !WhiteboardDebug.POWERPOINT.show( ) ) {
            FileSysUtils.deleteTreeOnExit( tempPath );
        }
    }

    /**
     * Returns the type of slide image we want from the importer.
     * 
     * @return the type of slide image we want from the importer.
     */
    public int getDesiredSlideType( ) {
        return 3;
    }

    /**
     * Returns true if we want the presentation importer to include notes for the
     * slide image imported.
     * 
     * @return true if we want the presentation importer to include notes for the
     *         slide image imported.
     */
    public boolean isNotesIncluded( ) {
        // The key is per owner; prefix "x" gives "x.importQualityNotesImport". It defaults to
        // false.
        String name = getOwnerPrefix( ) + ".importQualityNotesImport";
        return getPreferences( ).getBooleanSetting( name, false );
    }

    /**
     * Slide accessors need a completed load. The index is passed to the loader unchanged.
     */
    public String getSlideTitle( int index ) {
        return loader.getTitle( index );
    }
    
    public List<String> getSlideNotes( int index ) {
        return loader.getSlideNotes( index );
    }
    
    public String getSlideAltText( int index ) {
        return loader.getSlideAltText( index );
    }

    /**
     * Find the StarOffice binary location, if the OS supports this operation.
     */
    public static void findStarOffice( ) {
        File execFile = findStarOfficeApplication( );
        if ( execFile != null )
            StarOfficeInformation.instance( ).setStarOfficeApplicationPath( execFile.getPath( ) );
    }

    /**
     * Find the File that has the StarOffice binary location. If the
     * StarOffice binary can not be found, null is returned.
     * 
     * @return File that has StarOffice binary location or null if not known.
     */
    public static File findStarOfficeApplication( ) {
        return StarOfficeInformation.getAppByExtensions( );
    }
    
    private Preferences getPreferences( ) {
        // Cached on first use. It needs a context set through importFromFile or setContext.
        if ( preferences == null ) {
            preferences = context.getBean( ).getPreferences( );
        }
        return preferences;
    }
    
    private String getOwnerPrefix( ) {
        return context.getBean( ).getOwnerPrefix( );
    }
}
