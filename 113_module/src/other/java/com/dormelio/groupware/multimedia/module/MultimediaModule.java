package com.dormelio.groupware.multimedia.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.DisconnectQueryAPI;
import com.dormelio.groupware.imps.module.PresentationLayoutAPI;
import com.dormelio.groupware.imps.module.PresentationModeAPI;
import com.dormelio.groupware.module.Module;
import com.dormelio.groupware.module.ModuleAdapter;
import com.dormelio.groupware.module.ModuleException;
import com.dormelio.groupware.module.ModuleInapplicableException;
import com.dormelio.groupware.module.messaging.ModulePublisherInfo;
import com.dormelio.groupware.multimedia.MultimediaDebug;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.VersionManager;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An application module for multimedia.
 *
 * @see     MultimediaBean
 */
@Singleton
public class MultimediaModule extends ModuleAdapter
    implements ModulePublisherInfo
{
    /**
     * the unique name of the module; note the differences between this value
     * and the value returned by {@link #getTitle getTitle}
     */
    public static final String MODULE_NAME = "Multimedia";

    /**
     * Field initializers run in textual order and the menu fields below call i18n, so this field
     * must stay declared above them.
     */
    private I18n i18n = I18n.create( this );

    /**
     * the bean that implements multimedia services
     */
    private MultimediaBean mBean;

    /**
     * the menu that initiates URL loading
     */
    private JMenuItem loadUrlMenu = new CMenuItem(
                                       i18n.getString( StringsProperties.MULTIMEDIAMODULE_LOADURLLABEL ) );

    /**
     * the menu that initiates file loading
     */
    private JMenuItem loadFileMenu = new CMenuItem(
                                        i18n.getString( StringsProperties.MULTIMEDIAMODULE_LOADFILELABEL ) );

    /**
     * the menu that opens the Multimedia library
     */
    private JCheckBoxMenuItem mediaMenu = new CCheckBoxMenuItem(
                                             i18n.getString( StringsProperties.MULTIMEDIAMODULE_MEDIALABEL ) );

    /**
     * the button that opens the Multimedia library
     */
    private JToggleButton mediaBtn = new JToggleButton(
                                         i18n.getIcon( "MultimediaModule.mediaIcon" ) );

    /**
     * the client
     */
    private Client client = null;

    /**
     * the client list
     */
    private ClientList clients = null;

    /**
     * a listener for change events on the {@link PresentationLayoutAPI}
     * service
     */
    private ChangeListener presentListener = null;
    private boolean listenersAdded = false;

    /**
     * Garbage-collection safe queryable for whether or not a disconnect is
     * allowed at this time.
     */
    private DisconnectQueryAPI discQuery;

    /**
     * Set by method injection after the constructor; the bean itself is only created in configure.
     */
    private Provider<MultimediaBean> beanProvider;

    /**
     * Creates a new multimedia module.
     */
    public MultimediaModule()
    {
        super( MODULE_NAME );
        VersionManager.getInstance().registerComponent( this );
        registerTitleAndMnemonic(
            i18n.getString( StringsProperties.MULTIMEDIAMODULE_EMPTYTITLE ) );
        registerIcon( i18n.getIcon( "MultimediaModule.moduleIcon" ) );
        MultimediaDebug.UI.show();
        registerModuleType( 1 );
        // The query object lives for the whole module lifetime and is kept in a field, so it can
        // be registered before any bean exists.
        discQuery = new DisconnectQueryAPI()
        {
            public String getProvider()
            {
                return getModuleName();
            }

            public byte getTier()
            {
                return 32;
            }

            // With no bean (before configure or after unconfigure) this returns 0; otherwise the
            // bean decides.
            public byte mayDisconnect()
            {
                if ( mBean == null )
                {
                    return 0;
                }
                else
                {
                    return mBean.disconnectQuery();
                }
            }
        };
    }

    /**
     * Guice calls this after construction; configure relies on it, since beanProvider.get() would
     * fail if it never ran.
     */
    @Inject
    public void initMultimediaBeanProvider( Provider<MultimediaBean> bp )
    {
        beanProvider = bp;
    }

//IMPLEMENT ModulePublisherInfo
    /**
     * get the display name the module
     * @return  unique name
     */
    @Override
    public String getDisplayNameOfModule()
    {
        // This is the registered localized title, not MODULE_NAME.
        return super.getTitle();
    }

    /**
     * get the icon of the module
     * @return  the icon
     */
    @Override
    public Icon getModuleIcon()
    {
        return super.getIcon();
    }

    /**
     * Get the name of this module.
     * @return  module name
     */
    @Override
    public String getNameOfModule()
    {
        return super.getModuleName();
    }

    /**
     * Configure the module.
     *
     * @param   client  the core client
     * @param   top     the requesting application frame
     *
     * @see     #reset
     *
     * @throws  com.dormelio.groupware.module.ModuleException if this module
     *          cannot be configured for the specified client
     */
    @Override
    public void configure( Client client, Frame top )
        throws ModuleException
    {
        // Registered before the bean is created; mayDisconnect copes with a null bean, so the gap
        // is covered.
        Imps.provideAPI( DisconnectQueryAPI.class, discQuery );

        // Each configure gets a bean from the provider; unconfigure disposes it and clears the
        // field.
        mBean = beanProvider.get();
        mBean.setAppFrame( top );
        mBean.setClient( client );
        // Both properties are handled in propertyChange to keep the module and its controls in
        // step with the bean.
        mBean.addPropertyChangeListener( "moduleVisible",
                                         this );
        mBean.addPropertyChangeListener( "libraryVisible",
                                         this );

        // The module type is raised a second time only when the bean offers a component.
        if( mBean.getComponent() != null )
            registerModuleType( 5 );

        setBean( mBean );

        // The client is kept so propertyChange can build Chair objects from the old and new
        // values.
        this.client = client;
        clients = client.getClientList();
        // Chair changes decide whether the chair-only menus and button are shown.
        clients.addPropertyChangeListener( "chair", this );

        if( !listenersAdded )
        loadUrlMenu.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                mBean.load( mBean.getAppFrame() );
            }
        } );

        if( !listenersAdded )
        loadFileMenu.addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    mBean.open( mBean.getAppFrame() );
                }
            } );

        if( !listenersAdded )
        mediaMenu.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // The menu item always asks to show the library; changeState may refuse and clear
                // its tick again.
                changeState( true );
            }
        } );

        mediaBtn.setToolTipText( i18n.getString(StringsProperties.MULTIMEDIAMODULE_SHOWLIBTIP) );
        mediaBtn.setPreferredSize( new Dimension( 28, 28 ) );
        if( !listenersAdded )
        mediaBtn.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // The button has already toggled, so its new selection is the requested state.
                changeState( mediaBtn.isSelected() );
            }
        } );
        listenersAdded = true;

        // get notified about presentation state; when a presentation is
        // engaged, hide the Multimedia library dialog...
        PresentationLayoutAPI presentMode = ( PresentationLayoutAPI )
            Imps.findBest( PresentationLayoutAPI.class );

        if( presentMode != null )
        {
            // Created once and kept, so unconfigure can remove the same listener instance.
            if( presentListener == null )
            {
                presentListener = new ChangeListener()
                {
                    // Tracks the previous state so the library is hidden only on the move into a
                    // presentation, not on every later event.
                    boolean prevState = false;
                    public void stateChanged( ChangeEvent ev )
                    {
                        boolean isPresenting =
                            ( ( PresentationLayoutAPI )ev.getSource() ).
                            isPresentationEngaged();
                        if( isPresenting && !prevState &&
                            mBean != null )
                        {
                            // The hide is queued with SwingRunnerSupport.invokeLater rather than
                            // run inside the listener.
                            SwingRunnerSupport.invokeLater( new Runnable()
                            {
                                public void run()
                                {
                                    mBean.setLibraryVisible( false );
                                }
                            } );
                        }
                        prevState = isPresenting;
                    }
                };
            }

            presentMode.addPresentationStateListener( presentListener );
        }
    }

    /**
     * Changes the state of the library panel according to the given flag so that the button state,
     * toggle state and bean state are in sync.
     * @param sel The target state of the library, hidden or shown.
     */
    private void changeState( final boolean sel )
    {

        // sel is final for no shown reason, so this copy carries a refusal to the code below.
        boolean overriddenSel = sel; //Can't change formal parameters.

        // Only showing is checked; hiding is always allowed.
        if( sel )
        {
            PresentationModeAPI presentationAPI = (PresentationModeAPI)
                Imps.findBest( PresentationModeAPI.class );

            if( presentationAPI != null && presentationAPI.isPresenting() &&
                mBean != null )
            {
                Module pm = presentationAPI.getPresentedModule();

                // If a presentation is running but no presented module is reported, the library
                // still opens.
                if( pm != null )
                {
                    String msg = i18n.getString( StringsProperties.MULTIMEDIAMODULE_NOMULTIMEDIAACCESSWHILEPRESENTINGMSG,
                                                 new Object[]{pm.getTitle()} );
                    String title = i18n.getString( StringsProperties.MULTIMEDIAMODULE_NOMULTIMEDIAACCESSWHILEPRESENTINGTITLE );

                    // Async, so the user is told without blocking this handler.
                    ModalDialog.showMessageDialogAsync(
                        15,
                        mBean.getAppFrame(), msg, title,
                        0 );
                    // Forces the library, menu tick and button back to hidden, undoing the toggle
                    // the user just made.
                    overriddenSel = false;
                }
            }
        }

        String tip;

        if( overriddenSel )
        {
            tip = i18n.getString( StringsProperties.MULTIMEDIAMODULE_HIDELIBTIP );
        }
        else
        {
            tip = i18n.getString( StringsProperties.MULTIMEDIAMODULE_SHOWLIBTIP );
        }

        // Without a bean nothing is changed, not even the controls.
        if( mBean != null )
        {
            mBean.setLibraryVisible( overriddenSel );
            mediaBtn.setToolTipText( tip );
            mediaMenu.setSelected( overriddenSel );
            mediaBtn.setSelected( overriddenSel );
        }
    }

    /**
     * Set the composite multimedia title.
     * @param title The title to be added to the composite title.
     */
    public void setTitle( String title )
    {
        // A null title throws inside the try and is swallowed, as is any other failure, which
        // leaves the annotation unchanged.
        try
        {
            // An empty title or "about:blank" (in any case) clears the annotation instead of
            // showing a blank composite title.
            if( title.length() == 0 || title.equalsIgnoreCase( "about:blank" ) )
            {
                app.setModuleDisplayAnnotation( this, "" );
            }
            else
            {
                // The title is passed as the single argument of the composite title resource.
                app.setModuleDisplayAnnotation( this, i18n.getString(StringsProperties.MULTIMEDIAMODULE_COMPOSITETITLE, new Object[]{title}) );
            }
        }
        catch( Exception e )
        {
        }
    }

    /**
     * Gets an appropriateness flag or preferred minimum or maximum dimension
     * from this object indicating how it prefers to be integrated into the
     * application layout.
     *
     * @param   which   the property being requested
     *
     * @return  one of the following:
     *          <ul>
     *          <li><b>{@link #APPROPRIATE_IN_CONTENT APPROPRIATE_IN_CONTENT}:</b>
     *              a {@link Boolean} value indicating whether the module is
     *              appropriate for integration into the content area of a
     *              presentation</li>
     *          <li><b>{@link #APPROPRIATE_IN_TOOLBAR APPROPRIATE_IN_TOOLBAR}:</b>
     *              a {@link Boolean} value indicating whether the module is
     *              appropriate for being displayed in a <tt>JToolBar</tt></li>
     *          <li><b>{@link #PREFERRED_MINIMUM_SIZE PREFERRED_MINIMUM_SIZE}:</b>
     *              a {@link java.awt.Dimension} specifying the minimum
     *              preferred size of this module when <tt>PREFERRED_SIZE</tt>
     *              was not requested</li>
     *          <li><b>{@link #PREFERRED_MAXIMUM_SIZE PREFERRED_MAXIMUM_SIZE}:</b>
     *              a{@link java.awt.Dimension} specifying the maximum
     *              preferred size of this module when <tt>PREFERRED_SIZE</tt>
     *              was not requested</li>
     *          <li><b>{@link #PREFERRED_SIZE PREFERRED_SIZE}:</b>
     *              a {@link java.awt.Dimension} specifying the maximum
     *              preferred size of this module when <tt>PREFERRED_SIZE</tt>
     *              was not requested</li>
     *          </ul>
     *          Other property codes may have returned values from this method.
     *          <p>
     *          If this method returns a non-<b>null</b> value, the caller
     *          should attempt to honor the preference expressed by the
     *          returned value, but may ignore it if it is not relevant. This
     *          method will never override the caller's decision to honor or
     *          not honor the given preference.
     */
    @Override
    public Object getLayoutHint( int which )
    {
        Object obj;

        // Two hint codes always answer Boolean.FALSE; every other code goes to the superclass.
        switch( which )
        {
            case 5:
                obj = Boolean.FALSE;
                break;

            case 8:
                obj = Boolean.FALSE;
                break;

            default:
                obj = super.getLayoutHint( which );
        }

        return obj;
    }

    /**
     * Verify module can be closed.
     *
     * @return  true if it is OK for the module to close
     */
    @Override
    public boolean requestClose()
    {
        // Assumes configure has run; mBean is null otherwise.
        return mBean.stopPlaying( ( ( MultimediaBean )getBean() ).getComponent(),
                                  false );
    }

    /**
     * Unsupported variant of defined method.
     *
     * @throws  ModuleInapplicableException in all cases, since the module
     *          is only relevant within a conference
     */
    @Override
    public void configure() throws ModuleException
    {
        // Always throws: the module only works inside a conference, which needs a client.
        throw new ModuleInapplicableException( "The " + getClass().getName()
                                               + " module is irrelevant outside of a conference." );
    }

    /**
     * Unconfigure this module.
     *
     * @see     #configure
     */
    @Override
    public void unconfigure()
    {
        // The presentation listener is removed first so it cannot queue a hide after the bean is
        // cleared.
        PresentationLayoutAPI presentMode = ( PresentationLayoutAPI )
            Imps.findBest( PresentationLayoutAPI.class );

        if( presentMode != null )
            presentMode.removePresentationStateListener( presentListener );

        // The bean is disposed only after its listeners are removed, then cleared here and in the
        // superclass.
        mBean.removePropertyChangeListener( this );
        clients.removeClientPropertyChangeListener( this );
        mBean.dispose();
        mBean = null;
        setBean( null );
    }

    /**
     * Gets the single component to be used for the UI.
     *
     * @return  The UI component.
     */
    @Override
    public Component getComponent()
    {
        // Valid only between configure and unconfigure.
        return mBean.getComponent();
    }

    /**
     * Resets the module to a base state (e.g., when the client leaves a
     * meeting).
     */
    @Override
    public void reset()
    {
        // Only hides the module; the bean stays in place.
        if( mBean != null )
            mBean.setModuleVisible( false );
    }

    /**
     * Tests whether or not the module content is currently visible.
     *
     * @return  <b>true</b> if any content is visible; <b>false</b> if the
     *          module's primary UI does not contain any content
     */
    @Override
    public boolean isContentVisible()
    {
        // Content counts as visible only while the bean is playing.
        if( mBean == null )
            return false;
        else
            return mBean.isPlaying();
    }

    /**
     * Sets the non-linear presentation flag; non-linear modules remain "in
     * the bus" all of the time, regardless of the current state of the
     * main application presentation; linear modules are presented only when
     * subordinate to main presentation, and are suppressed when the main
     * application presentation is shared.
     *
     * @param   nl  <b>true</b> if the module is non-linear; <b>false</b> if
     *              the module participates linearly in the presentation
     */
    @Override
    public void setNonLinear( boolean nl )
    {
        super.setNonLinear( nl );
        // Requires a configured module, since mBean is used without a check.
        mBean.setNonLinear( nl );
    }

    /**
     * Prepares a module to be presented (e.g., stop playing a video clip).
     *
     * @return  true if the module is suitable for presentation
     */
    @Override
    public boolean prepareToPresent()
    {
        if( mBean == null )
            return false;

        if( mBean.isPlaying() )
        {
            // The second stopPlaying argument is true when the local user is not the chair.
            Chair chair = ChairProtocol.getChair( clients );
            boolean isChair = ( chair != null && chair.isMe() );
            // If playback will not stop, presenting is refused and the library is left as it is.
            if( !mBean.stopPlaying( ( ( MultimediaBean )getBean() ).getComponent(),
                                    !isChair ) )
                return false;
        }

        // The library is always hidden before the module is presented.
        changeState( false );

        return true;
    }

    /**
     * Invoked when a bound property is changed.
     *
     * @param   e   the event data
     */
    public void propertyChange( PropertyChangeEvent e )
    {
        String nm = e.getPropertyName();

        if( nm.equals( "chair" ) )
        {
            Chair now = new Chair( client, e.getNewValue() );
            Chair prev = new Chair( client, e.getOldValue() );

            // Items are added only when chair passes to this client, so repeated events with the
            // same chair never add them twice.
            if( now.isMe() && !prev.isMe() ) // I am the chair now; prepare
            {
                app.addInterfaceItem( this, 2, 1, mediaBtn );
                app.addInterfaceItem( this, 1,
                                      5, loadFileMenu );
                app.addInterfaceItem( this, 1,
                                      5, loadUrlMenu );
                app.addInterfaceItem( this, 1,
                                      1, mediaMenu );
            }
            else if( prev.isMe() && !now.isMe() ) // I am not the chair now; clean up
            {
                app.removeInterfaceItem( this, 2, 1, mediaBtn );
                app.removeInterfaceItem( this, 1,
                                         5, loadFileMenu );
                app.removeInterfaceItem( this, 1,
                                         5, loadUrlMenu );
                app.removeInterfaceItem( this, 1,
                                         1, mediaMenu );
                // Losing the chair also hides the library, since its controls are now gone.
                mBean.setLibraryVisible( false );
            }
        }
        else if( nm.equals( "moduleVisible" ) )
        {
            boolean visible = false;

            // The event may arrive while the bean or app is null; the module is then reported
            // hidden, or not reported at all.
            if( mBean != null )
                visible = mBean.isModuleVisible();

            if( app != null )
                app.setModuleVisible( this, visible );
        }
        else if( nm.equals( "libraryVisible" ) )
        {
            // Assumes a non-null Boolean; only hiding is handled here, because showing goes
            // through changeState, which already updates the controls.
            boolean isVisible = ( (Boolean )e.getNewValue() ).booleanValue();

            // Hiding that came from the bean itself (for example a presentation starting) still
            // brings the button, tip and menu tick back in step.
            if( !isVisible )
            {
                String tip = i18n.getString( StringsProperties.MULTIMEDIAMODULE_SHOWLIBTIP );
                mediaBtn.setToolTipText( tip );
                mediaBtn.setSelected( false );
                mediaMenu.setSelected( false );
            }
        }

        else
            super.propertyChange( e );
    }

    @Override
    public Class[] getCommandClasses()
    {
        // These command classes are each built with this module and read its bean through getBean.
        return new Class[]{LoadMultimediaCmd.class,
                           PlayMultimediaCmd.class,
                           StopMultimediaCmd.class};
    }
}
