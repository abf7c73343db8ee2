/*
 * Plugs file transfer into a conferencing client. Dependencies arrive by method injection, and
 * start registers the two command providers with the conferencing engine. attach registers the
 * file transfer and disconnect query APIs with Imps, gets a TransferBean, and listens to the
 * client for connection changes and to its client list for chair changes. setupUI builds the
 * broker features, whose listeners call into the bean; connection changes show or hide the load
 * menus, and chair changes enable loading only for the chair holder. detach shuts the bean down
 * and revokes both APIs.
 */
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
 * Guice makes one instance per injector, so the feature fields and the listener registrations
 * below belong to that single instance.
 */
@Singleton
public class TransferModule extends AbstractClientModule implements ConnectionListener, ModulePublisherInfo,
        PropertyChangeListener
{
	public static final I18n i18n = I18n.create(TransferModule.class);

	public static final String MODULE_NAME = "Transfer";
	private ImageIcon accessIcon = i18n.getIcon("TransferModule.accessIcon");
	/**
	 * Set in attach and cleared in detach; it is only non-null while the module is attached.
	 */
	private FileTransferClientAPI impl = null;
	/**
	 * Read by the disconnect query, the feature listeners and the panel provider, which all see
	 * whatever bean is current when they run.
	 */
	private TransferBean bean = null;
	private DisconnectQueryAPI discQuery = null;
	private Provider<TransferBean> beanProvider;
	private ClientProvider clientProvider;
	private Imps imps;
	private FeatureBroker broker;
	private ComponentFeature transferPanelFeature;
	private BooleanFeature showMenuFeature;
	private ActionFeature loadFileFeature;
	private ActionFeature loadUrlFeature;
	private PermissionFeatureFactory permissionFeatureFactory;

	private Provider<LoadFileCmd> loadFileCmd;
	private ConferencingEngine confEngine;
	private Provider<PromptToSaveFileCmd> promptToSaveFileCmd;
	private LoadFeature loadFiles;

	private ChairProtocol chairProtocol;
	private Client client;
	private ClientList clients;
	private TransferProtocol transferProtocol;

	/**
	 * The disconnect query is built once here and reused across attach and detach cycles, because
	 * it reads the bean field on each call rather than capturing a bean.
	 */
	public TransferModule()
	{
		// Create the disconnect query
		this.discQuery = new DisconnectQueryAPI()
		{
			// Return the name of the API provider
			@Override
			public String getProvider()
			{
				return MODULE_NAME;
			}

			// Return the call tier for the API
			@Override
			public byte getTier()
			{
				return 32;
			}

			// Return the query result
			@Override
			public byte mayDisconnect()
			{
				// With no bean, before attach or after detach, the answer is 0; otherwise the bean
				// decides.
				return (bean == null ? 0 : bean.disconnectQuery());
			}
		};
	}

	/**
	 * Guice calls injected methods after the constructor, so the instance is registered with the
	 * ComponentRegistrar as soon as it has been built.
	 */
	@Inject
	protected void initVersionManager(ComponentRegistrar cr)
	{
		cr.registerComponent(this);
	}

	@Inject
	public void initTransferBeanProvider(Provider<TransferBean> bp)
	{
		beanProvider = bp;
	}

	@Inject
	public void initImps(Imps imps)
	{
		this.imps = imps;
	}

	@Inject
	public void initClientProvider(ClientProvider cp)
	{
		this.clientProvider = cp;
	}

	@Inject
	public void initFeatureBroker(FeatureBroker broker)
	{
		this.broker = broker;
	}

	@Inject
	protected void initPermissionFeatureFactory(PermissionFeatureFactory permissionFeatureFactory)
	{
		this.permissionFeatureFactory = permissionFeatureFactory;
	}

	@Inject
	public void initConferencingEngine(ConferencingEngine ce)
	{
		this.confEngine = ce;
	}

	@Inject
	public void initLoadFileCmd(Provider<LoadFileCmd> cp)
	{
		this.loadFileCmd = cp;
	}

	@Inject
	public void initPromptToSaveFileCmd(Provider<PromptToSaveFileCmd> cp)
	{
		promptToSaveFileCmd = cp;
	}

	@Inject
	public void initChairProtocol(ChairProtocol chairProtocol)
	{
		this.chairProtocol = chairProtocol;
	}

	@Inject
	public void initTransferProtocol(TransferProtocol transferProtocol)
	{
		this.transferProtocol = transferProtocol;
	}

	@Override
	public String getNameOfModule()
	{
		return MODULE_NAME;
	}

	@Override
	public String getDisplayNameOfModule()
	{
		return i18n.getString(StringsProperties.TRANSFERMODULE_TITLE);
	}

	@Override
	public Icon getModuleIcon()
	{
		return accessIcon;
	}

	@Override
	public void connectionStatusChanged(ConnectionEvent event) throws JinxConnectionException
	{
		updateFileMenu();
	}

	/**
	 * Adds both load menu features only when the client is live and not in playback. A null client
	 * counts as not connected, so the menus are removed.
	 */
	private void updateFileMenu()
	{
		boolean playback = false;
		boolean connected = false;
		Client client = clientProvider.get();
		// The field is read once, so the null check and the broker calls below act on the same
		// bean value.
		TransferBean bean = this.bean;

		if (client != null)
		{
			playback = client.isPlayback();
			connected = client.isConnected();
		}

		// Before attach or after detach, nothing changes. This keeps whatever features are
		// currently registered.
		if (bean == null)
		{
			return;
		}

		// For example, a playback client that is connected still loses both menus, because either
		// condition alone is enough to remove them.
		if (playback || !connected)
		{
			broker.removeFeature(loadFileFeature);
			broker.removeFeature(loadUrlFeature);
		}
		else
		{
			broker.addFeature(loadFileFeature);
			broker.addFeature(loadUrlFeature);
		}
	}

	/**
	 * Checks the module for any activity where it should ask the user for confirmation before
	 * shutting down.
	 * 
	 * @return always <code>false</code> for this module.
	 */
	@Override
	public boolean requestClose()
	{
		return false;
	}

	/**
	 * Adds or removes the transfer panel feature according to the show menu feature, and sets the
	 * bean's showing state.
	 * 
	 * @param state true or false
	 */
	private void changeState(boolean state)
	{
		// Whether the panel is registered follows the show toggle's current value, not the state
		// argument; state only sets the bean's showing flag.
		if ((Boolean) showMenuFeature.getValue())
		{
			broker.addFeature(transferPanelFeature);
		}
		else
		{
			broker.removeFeature(transferPanelFeature);
		}

		String tip;

		if (state)
		{
			tip = i18n.getString(StringsProperties.TRANSFERMODULE_HIDETIP);
		}
		else
		{
			tip = i18n.getString(StringsProperties.TRANSFERMODULE_SHOWTIP);
		}

		// Set the state
		bean.setShowing(state);
	}

	/**
	 * Retrieve the command classes used by this module.
	 * 
	 * @return an array of the command classes of this module.
	 */
	@Override
	public Class[] getCommandClasses()
	{
		return new Class[] { LoadFileCmd.class, PromptToSaveFileCmd.class };
	}

	private void createFeatures()
	{
		this.showMenuFeature = broker.createBooleanFeature(this, "/transfer/showMenu", true, false,
				i18n.getString(StringsProperties.TRANSFERMODULE_SHOWMENU),
				i18n.getString(StringsProperties.TRANSFERMODULE_SHOWTIP));
		showMenuFeature.setTrueText(i18n.getString(StringsProperties.TRANSFERMODULE_SHOWMENU));
		showMenuFeature.setFalseText(i18n.getString(StringsProperties.TRANSFERMODULE_SHOWMENU));
		showMenuFeature.setTrueIcon(i18n.getImage("TransferModule.showIcon"));
		showMenuFeature.setFalseIcon(i18n.getImage("TransferModule.showIcon"));
		// Every value change calls changeState(true), so the bean is marked as showing whichever
		// way the toggle moves. Only the panel's registration follows the new value.
		showMenuFeature.addValueChangeListener(new MetaDataListener()
		{
			@Override
			public void metaDataChanged(MetaDataEvent event)
			{
				changeState(true);
			}
		});
		broker.addFeature(showMenuFeature);

		loadFileFeature = broker.createActionFeature(this, "/transfer/loadFileMenu", //$NON-NLS-1$
				i18n.getString(StringsProperties.TRANSFERBEAN_LOADFILEMENU), null);
		loadFileFeature.setInteractive(true);
		// Starts disabled; only a chair change in propertyChange can enable it, so a user who
		// never becomes chair cannot use it.
		loadFileFeature.setEnabled(false);
		loadFileFeature.addActionFeatureListener(new ActionFeatureListener()
		{
			@Override
			public void actionPerformed(ActionFeatureEvent e)
			{
				bean.doLoadFile();
			}
		});

		loadUrlFeature = broker.createActionFeature(this, "/transfer/loadURLMenu", //$NON-NLS-1$
				i18n.getString(StringsProperties.TRANSFERBEAN_LOADURLMENU), null);
		// Unlike load file, this feature is never disabled here, and chair changes do not touch
		// it.
		loadUrlFeature.setInteractive(true);
		loadUrlFeature.addActionFeatureListener(new ActionFeatureListener()
		{
			@Override
			public void actionPerformed(ActionFeatureEvent e)
			{
				bean.doLoadURL();
			}
		});

		// The provider hands back the bean field at the time it is asked, so the panel is whatever
		// bean attach created.
		transferPanelFeature = broker.createComponentFeature(this, "/transfer/transferPanel", //$NON-NLS-1$
				new ComponentProvider()
				{
					@Override
					public Component get(ComponentFeature feature)
					{
						return bean;
					}
				}, i18n.getString(StringsProperties.TRANSFERMODULE_TITLE),
				i18n.getString(StringsProperties.TRANSFERMODULE_TITLE));

		loadFiles = broker.createLoadFeature(this, "/transfer/loadFiles", "Transfer File", null);

		loadFiles.setDefaultIcon(i18n.getImage(StringsProperties.TRANSFERMODULE_LOADFEATUREICON));
		loadFiles.addActionFeatureListener(new ActionFeatureListener()
		{
			@Override
			public void actionPerformed(ActionFeatureEvent e)
			{
				@SuppressWarnings("unchecked")
				ArrayList<File> files = (ArrayList<File>) e.getParameter("files");
				if (files != null)
				{
					// Turning the toggle on first fires the value listener, which registers the
					// panel before the files are queued into it.
					showMenuFeature.setValue(true);
					for (File file : files)
					{
						// Files are passed to the bean one at a time, in list order.
						bean.doLoadFile(file);
					}
				}
			}
		});
	}

	@Override
	public void start()
	{
		// Providers are registered rather than instances, so the engine can get a new command
		// object for each use.
		confEngine.registerCommand(loadFileCmd);
		confEngine.registerCommand(promptToSaveFileCmd);
	}

	@Override
	public void attach()
	{
		// Create API support for file transfer
		impl = new ClientAPIImpl(clientProvider.get(), transferProtocol);

		// Register the file transfer API
		imps.provideAPI(FileTransferClientAPI.class, impl);

		// Register the disconnect query API.
		imps.provideAPI(DisconnectQueryAPI.class, discQuery);

		// Get the client reference
		client = clientProvider.get();
		// With a null client, neither the chair listener nor the connection listener is added, so
		// the menus and the chair gating stay as setupUI left them.
		if (client != null)
		{
			clients = client.getClientList();
			clients.addPropertyChangeListener("chair", this);
		}

		// A bean is fetched on each attach, and it is given the client even when that client is
		// null.
		bean = beanProvider.get();
		bean.setClient(client);
		// Add this module as a connection listener to the client
		if (client != null)
			client.addConnectionListener(this);
	}

	@Override
	public void setupUI()
	{
		// The features must exist before updateFileMenu and propertyChange hand them to the
		// broker, so creation comes first.
		createFeatures();
		updateFileMenu();
	}

	@Override
	public void cleanupUI()
	{
	}

	@Override
	public void detach()
	{
		// Shutdown the bean to release any resources it may hold
		bean.shutdown();
		bean = null;

		// Unregister the file transfer API
		imps.revokeAPI(FileTransferClientAPI.class, this.impl);
		// Cleared after revoking, because revokeAPI is passed the same instance that was provided
		// in attach.
		impl = null;

		// Unregister the disconnect query API
		imps.revokeAPI(DisconnectQueryAPI.class, discQuery);
	}

	@Override
	public void stop()
	{
	}

	@Override
	public void propertyChange(PropertyChangeEvent propertyChangeEvent)
	{
		String nm = propertyChangeEvent.getPropertyName();
		// For example, when the chair passes to this user, isMe is true, so loadFiles is published
		// and load file is enabled; when it passes away, both are withdrawn.
		if (nm.equals("chair"))
		{
			Chair now = new Chair(client, propertyChangeEvent.getNewValue());
			broker.setFeaturePublished(loadFiles, now.isMe());
			loadFileFeature.setEnabled(now.isMe());
		}
	}
}
