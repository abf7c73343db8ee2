package com.dormelio.groupware.transfer.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.ComponentProvider;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.LoadFeature;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.DisconnectQueryAPI;
import com.dormelio.groupware.imps.FileTransferClientAPI;
import com.dormelio.groupware.module.AbstractClientModule;
import com.dormelio.groupware.module.PermissionFeatureFactory;
import com.dormelio.groupware.transfer.TransferProtocol;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.JinxConnectionException;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.ComponentRegistrar;
import com.dormelio.util.I18n;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * This is the module which publishes the APIs for file transfer
 */
@Singleton
public class TransferModule extends AbstractClientModule 
	implements ConnectionListener, ModulePublisherInfo,
	PropertyChangeListener
{
	public static final I18n i18n = I18n.create(TransferModule.class);	// i18n
	
	public static final String MODULE_NAME = "Transfer"; // name of this module

	/** The icon used to view transfer window */
	private ImageIcon accessIcon = i18n.getIcon("TransferModule.accessIcon"); 
	private FileTransferClientAPI impl = null; // client api implementation
	private TransferBean bean = null; // transfer bean
	private DisconnectQueryAPI discQuery = null;

	private Provider<TransferBean> beanProvider;
	private ClientProvider clientProvider;
	private Imps imps;
	private FeatureBroker broker; 

	/** The local feature (for enable/disable) for the whole panel. */
	private ComponentFeature transferPanelFeature;

	/** The local feature for showing the transfer panel. */
	private BooleanFeature showMenuFeature;

	/** The private action feature (for load file popup). */
	private ActionFeature loadFileFeature;

	/** The private action feature (for load url popup). */
	private ActionFeature loadUrlFeature;

	private PermissionFeatureFactory permissionFeatureFactory;

	/** Provides the cmd for loading files */
	private Provider<LoadFileCmd> loadFileCmd;

	/** Provides access to the conferencing engine */
	private ConferencingEngine confEngine;

	/** Provides to save URL to disk dialog */
	private Provider<PromptToSaveFileCmd> promptToSaveFileCmd;

	/** Published to receive files to be loaded */
	private LoadFeature loadFiles;

	private ChairProtocol chairProtocol;
	private Client client;
	private ClientList clients;
	private TransferProtocol transferProtocol;

	/**
	 * Creates the transfer module.
	 */
	public TransferModule()
	{
		// ask the transfer bean whether disconnecting is allowed
		discQuery = new DisconnectQueryAPI() 
		{
			@Override
			public String getProvider()
			{
				return MODULE_NAME;
			}

			@Override
			public byte getTier()
			{
				return IMPS_TIER_FULL;
			}

			@Override
			public byte mayDisconnect()
			{
				// Before attach and after detach there is no bean, so the answer is 0 without
				// consulting it.
				if ( bean == null ) return 0;
				return bean.disconnectQuery();
			}
		};
	}

	/**
	 * Registers this module with the component registrar.
	 * 
	 * @param cr
	 *            Version manager
	 */
	@Inject
	protected void initVersionManager( ComponentRegistrar cr )
	{
		cr.registerComponent( this );
	}

	/**
	 * Transfer bean provider used for creating new instances.
	 * 
	 * @param bp
	 *            transfer-bean provider
	 */
	@Inject
	public void initTransferBeanProvider( Provider<TransferBean> bp )
	{
		beanProvider = bp;
	}

	/**
	 * Imps used for registering apis.
	 * 
	 * @param imps
	 *            IMP services
	 */
	@Inject
	public void initImps( Imps imps )
	{
		this.imps = imps;
	}

	/**
	 * Client provider used for querying the current client.
	 * 
	 * @param cp
	 *            Client provider
	 */
	@Inject
	public void initClientProvider( ClientProvider cp )
	{
		clientProvider = cp;
	}

	/**
	 * Feature broker used for registering the feature.
	 * 
	 * @param broker
	 *            Feature Broker
	 */
	@Inject
	public void initFeatureBroker( FeatureBroker broker )
	{
		this.broker = broker;
	}

	/**
	 * Initializes the require permission factory.
	 *
	 * @param permissionFeatureFactory
	 *            the permission factory.
	 */
	@Inject
	protected void initPermissionFeatureFactory( PermissionFeatureFactory permissionFeatureFactory )
	{
		this.permissionFeatureFactory = permissionFeatureFactory;
	}

	/**
	 * Sets the conferencing engine used for registering the cmds
	 * 
	 * @param ce
	 *            Engine access
	 */
	@Inject
	public void initConferencingEngine( ConferencingEngine ce )
	{
		confEngine = ce;
	}

	/**
	 * Provider for creating cmds
	 * 
	 * @param cp
	 *            cmd provider
	 */
	@Inject
	public void initLoadFileCmd( Provider<LoadFileCmd> cp )
	{
		loadFileCmd = cp;
	}

	/**
	 * Provider for creating cmd
	 * 
	 * @param cp
	 *            cmd provider
	 */
	@Inject
	public void initPromptToSaveFileCmd( Provider<PromptToSaveFileCmd> cp )
	{
		promptToSaveFileCmd = cp;
	}
	
	/**
	 * Provide access to the chair protocol.
	 * 
	 * @param chairProtocol the chair protocol.
	 */
	@Inject
	public void initChairProtocol( ChairProtocol chairProtocol )
	{
	    this.chairProtocol = chairProtocol;
	}
	
	/**
	 * Provide access to the file transfer protocol.
	 * 
	 * @param transferProtocol the transfer protocol.
	 */
	@Inject
	public void initTransferProtocol( TransferProtocol transferProtocol )
	{
	    this.transferProtocol = transferProtocol;
	}

	@Override
	public String getNameOfModule()
	{
		return MODULE_NAME;
	}

	/**
	 * @return String Display name of this module
	 */
	@Override
	public String getDisplayNameOfModule()
	{
		return i18n.getString( StringsProperties.TRANSFERMODULE_TITLE );
	}

	/**
	 * Get the visual representation of this module.
	 * 
	 * @return the icon used in menus to display this module.
	 */
	@Override
	public Icon getModuleIcon()
	{
		return accessIcon;
	}

	/**
	 * Update the module state based on the aggregated server state.
	 * 
	 * @param event
	 *            connection event
	 */
	public void connectionStatusChanged( ConnectionEvent event ) throws JinxConnectionException
	{
		updateFileMenu();
	}

	/**
	 * Updates the feature state based on local state.
	 */
	private void updateFileMenu()
	{
		boolean playback = false;
		boolean connected = false;

		// get the client
		Client client = clientProvider.get();
		if ( client != null )
		{
			playback = client.isPlayback();
			connected = client.isConnected();
		}

		// Client state is read first, but nothing changes until attach has created the bean; after
		// detach the bean is null again and this returns without touching the features.
		if ( bean == null ) return;

		// Both load items are published only for a live, non-playback connection; any other state,
		// including no client at all, removes them.
		if ( !playback && connected )
		{
			broker.addFeature( loadFileFeature );
			broker.addFeature( loadUrlFeature );
		}
		else
		{
			broker.removeFeature( loadFileFeature );
			broker.removeFeature( loadUrlFeature );
		}
	}

	public boolean requestClose()
	{
		// Returns false for every request, regardless of state.
		return false;
	}

	/**
	 * Publishes or removes the transfer panel according to the show menu feature and updates the bean's showing
	 * state.
	 * 
	 * @param state
	 *            the showing state passed to the bean
	 */
	private void changeState( boolean state ) // activate or de-activate
	{
		// The panel is published or removed by the show feature's current value, not by the state
		// argument, which only goes to the bean.
		if ( showMenuFeature.getValue() )
			broker.addFeature( transferPanelFeature );
		else
			broker.removeFeature( transferPanelFeature );

		String tip;

		if ( state )
			tip = i18n.getString( StringsProperties.TRANSFERMODULE_HIDETIP );
		else
			tip = i18n.getString( StringsProperties.TRANSFERMODULE_SHOWTIP );

		bean.setShowing( state );
	}

	public Class[] getCommandClasses()
	{
		// Must match the commands registered in start.
		return new Class[] { LoadFileCmd.class, PromptToSaveFileCmd.class };
	}

	/**
	 * This method creates the GUI features for this module.
	 */
	private void createFeatures()
	{
		// display transfer panel back
		showMenuFeature = broker
				.createBooleanFeature(
						this,
						"/transfer/showMenu",
						true,
						false,
						i18n.getString( StringsProperties.TRANSFERMODULE_SHOWMENU ),
						i18n.getString( StringsProperties.TRANSFERMODULE_SHOWTIP ) );
		showMenuFeature.setTrueText( i18n.getString( StringsProperties.TRANSFERMODULE_SHOWMENU ) );
		showMenuFeature.setFalseText( i18n.getString( StringsProperties.TRANSFERMODULE_SHOWMENU ) );
		showMenuFeature.setTrueIcon( i18n.getImage( "TransferModule.showIcon" ) );
		showMenuFeature.setFalseIcon( i18n.getImage( "TransferModule.showIcon" ) );
		showMenuFeature.addValueChangeListener( new MetaDataListener()
		{
			public void metaDataChanged( MetaDataEvent event )
			{
				// Every value change, whether to true or false, passes true here, so the bean is
				// always marked as showing.
				changeState( true );
			}
		} );
		broker.addFeature( showMenuFeature );

		// load file features
		loadFileFeature = broker.createActionFeature(
			this,
			"/transfer/loadFileMenu",
			i18n.getString( StringsProperties.TRANSFERBEAN_LOADFILEMENU ),
			null );
		loadFileFeature.setInteractive( true );
		// Starts disabled; propertyChange enables it only while this client holds the chair.
		loadFileFeature.setEnabled( false );
		loadFileFeature.addActionFeatureListener( new ActionFeatureListener() 
			{
				@Override
				public void actionPerformed( ActionFeatureEvent event )
				{
					bean.doLoadFile();
					// Setting the value fires the show listener, which publishes the panel and
					// marks the bean as showing.
					showMenuFeature.setValue( true );
				}
			} );

		loadUrlFeature = broker.createActionFeature(
			this,
			"/transfer/loadURLMenu",
			i18n.getString( StringsProperties.TRANSFERBEAN_LOADURLMENU ),
			null );
		loadUrlFeature.setInteractive( true );
		loadUrlFeature.addActionFeatureListener( new ActionFeatureListener() 
			{
				@Override
				public void actionPerformed( ActionFeatureEvent event )
				{
					bean.doLoadURL();
				}
			} );

		// create the feature
		transferPanelFeature = broker.createComponentFeature(
			this,
			"/transfer/transferPanel",
			new ComponentProvider() 
				{

					@Override
					public Component get( ComponentFeature feature )
					{
						// Returns whatever bean is current when the component is requested, which
						// is null before attach or after detach.
						return bean;
					}
				},
			i18n.getString( StringsProperties.TRANSFERMODULE_TITLE ),
			i18n.getString( StringsProperties.TRANSFERMODULE_TITLE ) );
		
		// publish the local feature used for students to receive messages to
		// load files
		loadFiles = broker.createLoadFeature( this, "/transfer/loadFiles", "Transfer File", null );
		loadFiles.setDefaultIcon( i18n.getImage( StringsProperties.TRANSFERMODULE_LOADFEATUREICON ) );
		loadFiles.addActionFeatureListener( new ActionFeatureListener() 
			{
				@Override
				public void actionPerformed( ActionFeatureEvent event )
				{
					// get the file
					ArrayList<File> files = (ArrayList<File>) event
							.getParameter( "files" );
					// A missing "files" parameter is ignored. An empty list still turns the show
					// feature on but loads nothing.
					if ( ( files != null ) )
					{
						// make sure the menu is available
						showMenuFeature.setValue( true );

						for ( File file : files )
						{
							bean.doLoadFile( file );
						}
					}
				}
			} );
	}

	/**
	 * Registers the cmds for this module.
	 */
	public void start()
	{
		// Registers the providers, not instances, so the engine can obtain a new command from each
		// one.
		confEngine.registerCommand( loadFileCmd );
		confEngine.registerCommand( promptToSaveFileCmd );
	}

	/**
	 * Attaches the module to the system.
	 */
	public void attach()
	{
		// create and attach implementation
		impl = new ClientAPIImpl( clientProvider.get(), transferProtocol );
		// The disconnect query is provided before the bean exists. That is acceptable because
		// mayDisconnect handles a null bean.
		imps.provideAPI( FileTransferClientAPI.class, impl );
		imps.provideAPI( DisconnectQueryAPI.class, discQuery );

		client = clientProvider.get();
		if ( client != null )
		{
			clients = client.getClientList();
			
			clients.addPropertyChangeListener( "chair", this );
		}

		// create the bean
		bean = beanProvider.get();
		// The bean gets the client before connection events are registered, so a listener callback
		// never finds a bean without its client.
		bean.setClient( client );

		// need connection events
		if ( client != null ) client.addConnectionListener( this );

	}

	/**
	 * Creates the UI features and updates the file menu state.
	 */
	public void setupUI()
	{
		// The features must exist before updateFileMenu adds or removes them.
		createFeatures();
		updateFileMenu();

	}

	public void cleanupUI()
	{
	}

	/**
	 * Shuts down the bean and revokes the provided APIs.
	 */
	public void detach()
	{
		bean.shutdown();
		// Cleared first, so the disconnect query, the panel provider and updateFileMenu treat the
		// module as detached from here on.
		bean = null;

		// remove implementation
		imps.revokeAPI( FileTransferClientAPI.class, impl );
		impl = null;
		imps.revokeAPI( DisconnectQueryAPI.class, discQuery );
	}

	public void stop()
	{
	}

	@Override
	public void propertyChange( PropertyChangeEvent propertyChangeEvent )
	{
		String nm = propertyChangeEvent.getPropertyName();
		// Only "chair" changes are acted on. The same Chair check sets both whether the load-files
		// feature is published and whether the load file item is enabled.
		if ( nm.equals( "chair" ) )
		{
			Chair now = new Chair( client, propertyChangeEvent.getNewValue() );
			broker.setFeaturePublished( loadFiles, now.isMe() );
			loadFileFeature.setEnabled( now.isMe() );
		}
	}
}
