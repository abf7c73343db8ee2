/*
 * Connects the client to an online session and manages joining, leaving, reconnecting and the
 * related preferences and UI features. The injector calls the init methods to set up collaborators
 * and read the session URL and credentials. After that, start() creates the OnlineClient and
 * registers listeners, attach() loads preferences and starts the monitor and signal-strength
 * timer, and setupUI() builds the broker features; setupUI reads the client, monitor and labels
 * those two methods set, so it relies on their having run first. sessionStart() leads to join(),
 * which resolves the session URL, shows a CallStatus dialog and calls on a worker thread.
 * Connection events then return through connectionStatusChanged(). The worker threads write url,
 * lastSessionUrl, reconnectCaller and reconnectAuth, which rejoin() and connectionFailed() read
 * later.
 */
package com.dormelio.groupware.online.module;

import com.dormelio.classroom.client.app.Application;
import com.dormelio.classroom.moduleloading.LoadingStatus;
import com.dormelio.classroom.moduleloading.LoadingStatusListener;
import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.ActionFeatureStatus;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.ComponentProvider;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.StringFeature;
import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.imps.DisconnectQueryAPI;
import com.dormelio.groupware.imps.QuitQueryAPI;
import com.dormelio.groupware.module.ClientModule;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.gui.net.DlgProxyAuthDataProvider;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ConferenceName;
import com.dormelio.jinx.ConnectionClass;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.Transceiver;
import com.dormelio.jinx.client.CallStatusEvent;
import com.dormelio.jinx.client.Caller;
import com.dormelio.jinx.client.ClientAuthenticator;
import com.dormelio.jinx.client.OnlineClient;
import com.dormelio.jinx.client.SimpleClientAuthenticator;
import com.dormelio.jinx.provider.ConnectionProviderImpl;
import com.dormelio.net.EndpointCaller;
import com.dormelio.net.SSLTargetQuery;
import com.dormelio.util.ApplicationProperties;
import com.dormelio.util.ComponentRegistrar;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.log.Logger;
import com.dormelio.util.net.ProxyUtils;
import com.dormelio.util.net.URLString;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * ClientModule for the Online Featureset
 * 
 */
@Singleton
public class OnlineModule implements ClientModule, ConnectionListener, PreferencesPanelOwner
{
	/**
	 * Every preference key is prefixed with the class name, for example
	 * "com.dormelio.groupware.online.module.OnlineModule.confirmLeaving".
	 */
	private String prefix = this.getClass().getName();
	/**
	 * Broker paths for the features built in setupUI; the join and leave features are only added
	 * to the broker when a session URL was configured.
	 */
	private static final String JOIN_PATH = "/online/join";
	private static final String LEAVE_PATH = "/online/leave";
	private static final String SECURE_PATH = "/online/secure";
	private static final String CONNECTION_TYPE_PATH = "/online/connectionType";
	private static final String MONITOR_PATH = "/online/monitor";
	private static final String SIGNAL_STRENGTH_PATH = "/online/signalStrength";
	private static final String CONNECTION_PREFS_PATH = "/online/connectionPrefs";
	private static final String LEAVING_PREFS_PATH = "/online/leavingPrefs";
	private static final String PROXY_PREFS_PATH = "/online/proxyPrefs";

	/**
	 * Key suffixes appended to the class-name prefix, so the full keys look like the example above
	 * with the suffix replaced.
	 */
	static final String PREF_CONNECTION_CLASS = ".connectionClass";
	static final String PREF_CONFIRM_LEAVING = ".confirmLeaving";
	static final String PREF_SPEED_PROMPT = ".speedPrompt";
	private static final String PREF_LAST_IP = ".lastIP";
	/**
	 * Values stored under the speed-prompt key: checkSpeed asks on "always" or when nothing is
	 * stored, on "IP" only when the local address changed, and never for any other value such as
	 * "never".
	 */
	static final String ALWAYS_CMD = "always";
	static final String NEVER_CMD = "never";
	static final String IP_CMD = "IP";
	/**
	 * Used when no stored connection class resolves; loadPreferences then stores its base
	 * bandwidth as the preference value.
	 */
	static final ConnectionClass DEFAULT_SPEED = ConnectionClass.BROADBAND;
	static final String DEFAULT_PROMPT = IP_CMD;
	static final boolean DEFAULT_CONFIRM_LEAVING = true;

	/**
	 * The two timeouts handed to client.call, one for the best caller and one for any caller;
	 * WARN_TIMEOUT is how long getSessionUrl's warning dialog stays up.
	 */
	private static final long BEST_CALL_TIMEOUT = 10000;
	private static final long ANY_CALL_TIMEOUT = 30000;
	private static final int WARN_TIMEOUT = 5000;

	private I18n i18n = I18n.create(this);

	private Application application;

	/**
	 * Created and started in attach, then published as a component feature in setupUI.
	 */
	ConnectionMonitor monitor;
	LightweightTimer signalStrengthTimer;

	/**
	 * Adapts a Guice Provider to the broker's ComponentProvider, so a preferences panel is taken
	 * from the provider each time get is called rather than when setupUI runs.
	 */
	class CompProv<T extends Component> implements ComponentProvider
	{
		Provider<T> provider;
		public CompProv(Provider<T> prov)
		{
			provider = prov;
		}

		public Component get(ComponentFeature f)
		{
			return provider.get();
		}
	}

	volatile boolean recursive = false;
	boolean firstConnection = true;
	/**
	 * Local address bytes from the last run or the last check; checkSpeed compares the current
	 * address against it in "IP" mode and then updates it.
	 */
	byte[] lastIP = null;
	ConferenceName conf = null;
	URLString url = null;
	/**
	 * Set by CallWorker after a successful call; rejoin compares it with a freshly fetched URL,
	 * and getSessionUrl falls back to it when the fetch fails.
	 */
	URLString lastSessionUrl = null;
	OnlineClient client;
	ClientList clients = null;
	Logger logger;
	/**
	 * Returned by a successful client.call and cloned by rejoin for redialling; connectionFailed
	 * clears it when the user cancels, which stops later automatic rejoins while capturing.
	 */
	Caller reconnectCaller = null;
	ClientAuthenticator reconnectAuth = null;
	DlgProxyAuthDataProvider proxyAuthDlg;
	/**
	 * Cleared by the bandwidth panel's cancel button so that neither sessionStart nor the ready
	 * listener starts a join.
	 */
	private volatile boolean okToJoin = true;

	/**
	 * Both come from the "user" application property; getAuthenticator uses them only when both
	 * are non-null.
	 */
	private String user = null;
	private String auth = null;

	private Callers callerProvider;

	private FeatureBroker broker;
	private ActionFeature joinFeature;
	private ActionFeature leaveFeature;
	private BooleanFeature secureFeature;
	private StringFeature connectionTypeFeature;
	private ComponentFeature monitorFeature;
	private StringFeature signalStrengthFeature;
	private ComponentFeature connectionPrefsFeature;
	private ComponentFeature leavingPrefsFeature;
	private ComponentFeature proxyPrefsFeature;
	private ComponentFeature bandwidthSplashFeature;
	private CompProv<ConnectionPrefsPanel> connectionPrefsProvider;
	private CompProv<LeavingPrefsPanel> leavingPrefsProvider;
	private CompProv<ProxyPrefsPanel> proxyPrefsProvider;
	private String sessionDesc;
	private String sessionTitle;
	private String moderatorLabel;

	/**
	 * Always the inverse of the confirmLeaving preference: true means leave without asking.
	 */
	private boolean dontAskStatus = false;

	private ConnectionProviderImpl connectionProvider;
	private ConferencingEngine confEngine;
	private Provider<ConnectToSessionCmd> connectCmdProvider;
	private Provider<DisconnectFromSessionCmd> disconnectCmdProvider;
	private Preferences preferences;
	private ContentCapture contentCapture;
	private DialogParentProvider parentProv;
	private Imps imps;

	@Inject
	public OnlineModule()
	{
		// empty constructor
	}

	/**
	 * Registers this module with the registrar as soon as it is injected.
	 */
	@Inject
	protected void initVersionManager(final ComponentRegistrar cr)
	{
		cr.registerComponent(this);
	}

	@Inject
	public void initContentCapture(ContentCaptureProvider contentCaptureProvider)
	{
		this.contentCapture = contentCaptureProvider.get();
	}
	
	@Inject
	public void initPreferences(Preferences prefs)
	{
		this.preferences = prefs;
	}

	@Inject
	public void initConferencingEngine(ConferencingEngine ce)
	{
		this.confEngine = ce;
	}
	
	@Inject
	public void initConnectCmdProvider(Provider<ConnectToSessionCmd> cp)
	{
		this.connectCmdProvider = cp;
	}
	
	@Inject
	public void initDisconnectCmdProvider(Provider<DisconnectFromSessionCmd> cp)
	{
		this.disconnectCmdProvider = cp;
	}

	@Inject
	public void initDialogParent(DialogParentProvider prov)
	{
		this.parentProv = prov;
	}
	
	@Inject
	public void initFeatureBroker(FeatureBroker broker)
	{
		this.broker = broker;
	}

	@Inject
	public void initLogger(Logger logger)
	{
		this.logger = logger;
	}
	
	@Inject
	public void initLoadingStatus(LoadingStatus loadingStatus)
	{
		this.loadingStatus = loadingStatus;
	}
	
	@Inject
	public void initApplication(Application application)
	{
		this.application = application;
	}
	

	/**
	 * Wraps each panel provider so setupUI can pass it to the broker as a component feature.
	 */
	@Inject
	public void initPrefsPanels(Provider<ConnectionPrefsPanel> connectionPrefs, Provider<LeavingPrefsPanel> leavingPrefs, Provider<ProxyPrefsPanel> proxyPrefs)
	{
		this.connectionPrefsProvider = new CompProv<ConnectionPrefsPanel>(connectionPrefs);
		this.leavingPrefsProvider = new CompProv<LeavingPrefsPanel>(leavingPrefs);
		this.proxyPrefsProvider = new CompProv<ProxyPrefsPanel>(proxyPrefs);
	}

	@Inject
	public void initConnectionProvider(ConnectionProviderImpl cp)
	{
		this.connectionProvider = cp;
	}
	
	/**
	 * The first element of the "url" property becomes the session or management URL; a value
	 * URLString rejects stops injection with a RuntimeException. When a "user" property exists,
	 * its list must hold at least two elements, or get(1) throws.
	 */
	@Inject
	public void initApplicationProperties(ApplicationProperties props)
	{
		if (hasUlr(props))
		{
			try
			{
				url = new URLString((String) props.get("url").get(0));
			}
			catch (Exception e)
			{
				throw new RuntimeException("bad url:" + props.get("URL"), e);
			}
		}
		
		if (props.get("user") != null)
		{
			user = (String) props.get("user").get(0);
			auth = (String) props.get("user").get(1);
		}	
	}
	
	/**
	 * True only when the "url" property has a first element that is a non-null, non-empty string;
	 * otherwise url stays null and setupUI does not publish the join and leave features.
	 */
	private boolean hasUlr(ApplicationProperties props)
	{
		return props.get("url") != null &&
			   props.get("url").size() > 0 &&
			   props.get("url").get(0) != null &&
			   ((String) props.get("url").get(0)).length() > 0;
	}
	
	@Inject
	public void initCallers(Callers callers)
	{
		this.callerProvider = callers;
	}

	@Inject
	public void initIMPS(Imps imps)
	{
		this.imps = imps;
	}
	
	/**
	 * Polls every DisconnectQueryAPI found through imps. A -1 refuses at once, a 1 asks to leave
	 * without confirmation, and anything else counts as no opinion. For example, answers 0, 1 give
	 * 1, and answers 1, 0, -1 give -1 at the third stakeholder. A null list gives 0.
	 */
	private byte doDisconnectQuery()
	{
		byte result = 0;
		
		List<DisconnectQueryAPI> stakeholders = imps.findAll(DisconnectQueryAPI.class);
	
		if (stakeholders == null)
		{
			// No Disconnect Query API in the application... just return.
			return result;
		}
		
		for (DisconnectQueryAPI query : stakeholders)
		{
			byte current = query.mayDisconnect();
			switch (current)
			{
				case -1:
				{
					// a refusal wins immediately
					return current;
				}
				// A 1 is only remembered; later stakeholders are still asked, so any later -1
				// overrides it.
				case 1:
				{
					result = current;
					break;
				}
				// other results are ignored.
			}
		}
		
		return result;
		
	}
	
	/* (non-Javadoc)
	 * @see com.dormelio.jinx.ConnectionListener#connectionStatusChanged(com.dormelio.jinx.ConnectionEvent)
	 */
	@Override
	public void connectionStatusChanged(ConnectionEvent e)
	{
		// action 3: disconnected
		if (e.getAction() == 3)
		{
			logger.message("Online Module: Disconnected.");
			// Reason 3 always triggers a rejoin. Any other reason triggers one only while content
			// capture is running, the client can redial and an earlier call produced a caller.
			if (e.getReason() == 3 || (contentCapture.isCapturingData() && client.canRedial() && reconnectCaller != null))
			{
				rejoin();
			}
			else
			{
				recursive = true;
				switch (e.getReason())
				{
					// Reason 1 shows no dialog, reason 2 shows the removed-from-session message
					// with the session and moderator labels, and every other reason shows the
					// connection-lost message.
					case 1:
					{
						break;
					}
					case 2:
					{
						ModalDialog.showMessageDialogAsync(-1, parentProv.getDialogParent(), i18n
								.getString(StringsProperties.ONLINEMODULE_REMOVEDMSG, new Object[] { sessionDesc, moderatorLabel }), i18n
								.getString(StringsProperties.ONLINEMODULE_REMOVEDTITLE), JOptionPane.ERROR_MESSAGE);
						System.err.println("Remote connection hung up");
						break;
					}
					default:
					{
						ModalDialog.showMessageDialogAsync(-1, parentProv.getDialogParent(), i18n.getString(
								StringsProperties.ONLINEMODULE_CONNECTIONLOSTMSG, new Object[] { sessionDesc }), i18n
								.getString(StringsProperties.ONLINEMODULE_CONNECTIONLOSTTITLE), JOptionPane.ERROR_MESSAGE);
						break;
					}
				}
				// After a disconnect that is not retried, the user may join again but can no
				// longer leave.
				joinFeature.setEnabled(true);
				leaveFeature.setEnabled(false);
			}
		}
		// action 2: connected
		else if (e.getAction() == 2)
		{
			joinFeature.setEnabled(false);
			leaveFeature.setEnabled(true);

			// The secure feature mirrors the transceiver of the new connection, with its cipher as
			// the description; it is cleared for plain connections.
			Transceiver tx = e.getTransceiver();
			if (tx.isSecure())
			{
				secureFeature.setValue(true);
				secureFeature.setDescription(tx.getCipher());
			}
			else
			{
				secureFeature.setValue(false);
				secureFeature.setDescription(null);
			}
		}

	}

	/**
	 * Must run before attach and setupUI, which use the client it creates. Both "Label.session"
	 * and "Label.Session" are watched because labelChange treats the two names as different
	 * labels.
	 */
	@Override
	public void start()
	{
		client = new OnlineClient();
		clients = client.getClientList();
		
		connectionProvider.initConnection(client);
		
		preferences.addSettingChangeListener(prefix + PREF_CONNECTION_CLASS, prefsListener);
		preferences.addSettingChangeListener(prefix + PREF_CONFIRM_LEAVING, prefsListener);		
		
		confEngine.registerCommand(connectCmdProvider);
		confEngine.registerCommand(disconnectCmdProvider);
		
		clients.addPropertyChangeListener("Label.session", labelsListener);
		clients.addPropertyChangeListener("Label.Session", labelsListener);
		clients.addPropertyChangeListener("Label.moderator", labelsListener);
	}

	/**
	 * Removes only the preference listeners; the label listeners and the registered commands stay
	 * in place.
	 */
	@Override
	public void stop()
	{
		preferences.removeSettingChangeListener(prefix + PREF_CONNECTION_CLASS, prefsListener);
		preferences.removeSettingChangeListener(prefix + PREF_CONFIRM_LEAVING, prefsListener);
	}

	/**
	 * Preferences are loaded first so the client has its connection class before the monitor and
	 * the UI read it.
	 */
	@Override
	public void attach()
	{
		loadPreferences(prefix, preferences);

		sessionDesc = LabelProps.get(null, "Label.session");
		sessionTitle = LabelProps.get(null, "Label.Session");
		moderatorLabel = LabelProps.get(null, "Label.moderator");

		monitor = new ConnectionMonitor(client);
		monitor.setToolTipText(i18n.getString(StringsProperties.ONLINEMODULE_STATUSTOOLTIP));
		monitor.start();

		// The task maps the client's last message interval to one of four signal texts, or to the
		// disconnected text when the client is not connected.
		signalStrengthTimer = new LightweightTimer((byte) 2, new Runnable()
		{
			// TODO: these parameters need some work
			private final long TIMEOUT = 45 * 1000;
			// With TIMEOUT at 45000 the thresholds are 22500, 33750 and 42750; for example, an
			// interval of 30000 shows "good" and 43000 shows "low".
			private final long EXCELLENT = TIMEOUT * 1 / 2;
			private final long GOOD = TIMEOUT * 3 / 4;
			private final long FAIR = TIMEOUT * 19 / 20;
			private final long LOW = TIMEOUT;

			@Override
			public void run()
			{
				// The feature is only created in setupUI, so ticks before that do nothing.
				if (signalStrengthFeature == null)
				{
					return;
				}
				long delta = client.getLastMessageInterval();
				if (!client.isConnected())
				{
					signalStrengthFeature.setValue(i18n.getString(StringsProperties.ONLINEMODULE_SIGNALDISCONNECTED));
				}
				else if (delta < EXCELLENT)
				{
					signalStrengthFeature.setValue(i18n.getString(StringsProperties.ONLINEMODULE_SIGNALEXCELLENT));
				}
				else if (delta < GOOD)
				{
					signalStrengthFeature.setValue(i18n.getString(StringsProperties.ONLINEMODULE_SIGNALGOOD));
				}
				else if (delta < FAIR)
				{
					signalStrengthFeature.setValue(i18n.getString(StringsProperties.ONLINEMODULE_SIGNALFAIR));
				}
				else
				{
					signalStrengthFeature.setValue(i18n.getString(StringsProperties.ONLINEMODULE_SIGNALLOW));
				}
			}
		});
		// Repeats the check until detach cancels the timer.
		signalStrengthTimer.scheduleEvery(2 * 1000);
		
		// Lets application quit requests consult this module's connection state.
		setQuitQueryAPI();
	
	}

	@Override
	public void detach()
	{
		savePreferences(prefix, preferences);
		signalStrengthTimer.cancel();
	}

	@Override
	public void setupUI()
	{
		// The proxy credentials dialog becomes the global source for EndpointCaller; join and
		// rejoin later re-parent it to their status dialog.
		proxyAuthDlg = new DlgProxyAuthDataProvider(parentProv.getDialogParent());
		EndpointCaller.setProxyAuthDataSource(proxyAuthDlg);

		joinFeature = broker.createActionFeature(this, JOIN_PATH, i18n.getString(StringsProperties.ONLINEMODULE_JOINMENU, new Object[] { sessionTitle }), i18n
				.getString(StringsProperties.ONLINEMODULE_JOINBTNTIP, new Object[] { sessionDesc }));

		// Joining needs user interaction only when user and auth were not both supplied by the
		// application properties.
		joinFeature.setInteractive(user == null || auth == null);

		joinFeature.addActionFeatureListener(new ActionFeatureListener()
		{
			@Override
			public void actionPerformed(ActionFeatureEvent event)
			{
				checkSpeedAndJoin();
			}
		});

		leaveFeature = broker.createActionFeature(this, LEAVE_PATH, i18n.getString(StringsProperties.ONLINEMODULE_LEAVEMENU, new Object[] { sessionTitle }),
				i18n.getString(StringsProperties.ONLINEMODULE_LEAVEBTNTIP, new Object[] { sessionDesc }));
		leaveFeature.addActionFeatureListener(new ActionFeatureListener()
		{
			@Override
			public void actionPerformed(ActionFeatureEvent event)
			{
				// The event is marked complete only when leave returns true, so a refusal or a
				// cancelled confirmation leaves it incomplete.
				if (leave(true))
				{
					event.setComplete(true);
				}
			}
		});

		secureFeature = broker.createBooleanFeature(this, SECURE_PATH, false, false, "Secure", null);
		secureFeature.setFalseIcon(i18n.getImage("OnlineModule.nonSecureIcon"));
		secureFeature.setTrueIcon(i18n.getImage("OnlineModule.secureIcon"));
		secureFeature.setFalseText(i18n.getString(StringsProperties.ONLINEMODULE_NOTSECURE));
		secureFeature.setTrueText(i18n.getString(StringsProperties.ONLINEMODULE_SECURE));

		// Reads the client's current connection class, so start must already have created the
		// client.
		connectionTypeFeature = broker.createStringFeature(this, CONNECTION_TYPE_PATH, false, i18n.getString(StringsProperties.ONLINEMODULE_CONNECTIONTYPE,
				new Object[] { removeAmpersands(client.getConnectionClass().getMenuText()) }), null, null);

		monitorFeature = broker.createComponentFeature(this, MONITOR_PATH, monitor, "", "");
		signalStrengthFeature = broker.createStringFeature(this, SIGNAL_STRENGTH_PATH, false, i18n.getString(StringsProperties.ONLINEMODULE_SIGNALDISCONNECTED), null, null);

		connectionPrefsFeature = broker.createComponentFeature(this, CONNECTION_PREFS_PATH, connectionPrefsProvider, "", "");
		leavingPrefsFeature = broker.createComponentFeature(this, LEAVING_PREFS_PATH, leavingPrefsProvider, "", "");
		proxyPrefsFeature = broker.createComponentFeature(this, PROXY_PREFS_PATH, proxyPrefsProvider, "", "");

		// Created here but not added; checkSpeed publishes it when a prompt is needed and the
		// panel's buttons unpublish it.
		BandwidthPanel bandwithPanel = new BandwidthPanel();
		bandwidthSplashFeature = broker.createComponentFeature(this, "/online/bandwithPanel", bandwithPanel, "", "");

		if (url != null)
		{
			// create join and leave buttons only if a connection will be attempted
			broker.addFeature(joinFeature);
			broker.addFeature(leaveFeature);
		}
		broker.addFeature(secureFeature);
		broker.addFeature(connectionTypeFeature);
		broker.addFeature(monitorFeature);
		broker.addFeature(signalStrengthFeature);
		broker.addFeature(connectionPrefsFeature);
		broker.addFeature(leavingPrefsFeature);
		broker.addFeature(proxyPrefsFeature);
	}

	/**
	 * Strips every '&', for example "&Broadband" becomes "Broadband".
	 */
	private String removeAmpersands(String text)
	{
		return text.replaceAll("&", "");
	}

	@Override
	public void cleanupUI()
	{
		broker.removeFeature(joinFeature);
		broker.removeFeature(leaveFeature);
		broker.removeFeature(secureFeature);

		broker.removeFeature(connectionTypeFeature);
		broker.removeFeature(monitorFeature);

		broker.removeFeature(signalStrengthFeature);
		broker.removeFeature(connectionPrefsFeature);
		broker.removeFeature(leavingPrefsFeature);
		broker.removeFeature(proxyPrefsFeature);
	}
	
	/**
	 * Registered by sessionStart when loading is not yet ready; it removes itself on the first
	 * status change.
	 */
	LoadingStatusListener readyStateListener = new OnlineLoadingStatusListener();
	

	private class OnlineLoadingStatusListener implements LoadingStatusListener
	{

		/** 
		 * When the status changes to ready, do whatever this module needs to do with the results
		 */
		@Override
		public void onStatusChange(LoadingStatus statusSource, String entityName)
		{
			// Removing the listener first makes it fire only once, even if the status changes
			// again.
			loadingStatus.removeListener(this);
			joinFeature.setEnabled(true);
			if (okToJoin && url != null)
			{
				join();
			}
		}
	}

	/**
	 * When loading is already ready, the join starts at once with no speed check. Otherwise
	 * checkSpeed may publish the bandwidth panel and raise the loading count, and the join waits
	 * for the listener's status change.
	 */
	@Override
	public void sessionStart()
	{
		if(loadingStatus.isReady())
		{
			joinFeature.setEnabled(true);
			if (okToJoin && url != null)
			{
				join();
			}
		}
		else
		{
			checkSpeed();
			loadingStatus.addListener(readyStateListener);
		}
	}
	/**
	 * Set by initLoadingStatus; it gates the automatic join and counts the open bandwidth prompt.
	 */
	private LoadingStatus loadingStatus;

	@Override
	public void sessionStop()
	{
		// Returns early because the client only exists once start has run.
		if (client == null)
		{
			return;
		}
		if (client.isConnected())
		{
			// The listener is removed before hanging up so this module does not show dialogs or
			// rejoin for the disconnect it causes itself.
			client.removeConnectionListener(this);
			client.hangup();
		}
	}

	/**
	 * For http and https URLs the management URL is fetched again. If no URL comes back, a full
	 * join is started. If a different session URL comes back, conf is updated and the new session
	 * is joined. If the same URL comes back, or for other protocols, a clone of reconnectCaller is
	 * redialled. rejoin relies on url being set.
	 */
	private void rejoin()
	{
		CallStatus status = null;
		final Caller[] callers = new Caller[1];
		String proto = url.getProtocol();
		if (proto.equals("http") || proto.equals("https"))
		{
			URLString sessionUrl = getSessionUrl(url);
			if (sessionUrl == null)
			{
				join(reconnectAuth, null, true);
				return;
			}
			else if (!sessionUrl.equals(lastSessionUrl))
			{
				conf = new ConferenceName(sessionUrl.getName());
				join(reconnectAuth, sessionUrl, true);
				return;
			}
		}
		if (url != null)
		{
			ProxyUtils.setDestination(url.getHost(), url.getPort());
		}
		callers[0] = (Caller) reconnectCaller.clone();
		status = CallStatus.showStatus(parentProv.getDialogParent(), i18n.getString(StringsProperties.ONLINEMODULE_RECONNECTTITLE), lastSessionUrl, callers, client);
		proxyAuthDlg.setParent(status);
		// Redials off the calling thread; a failure reaches connectionFailed as a reconnect, which
		// may call rejoin again.
		class RedialWorker implements Runnable
		{
			CallStatus status;

			public RedialWorker(CallStatus status)
			{
				this.status = status;
			}

			public void run()
			{
				logger.message("Online Module: Attempting Reconnect.");
				try
				{
					client.redial(status, callers);
					logger.message("Online Module: Reconnected.");
				}
				catch (Exception ex)
				{
					logger.message("Online Module: Reconnect Failed.");
					connectionFailed(ex, status, true);
				}
			}
		}
		;
		Thread worker = new WorkerThread(new RedialWorker(status));
		worker.start();
	}

	private void join()
	{
		join(null, null, true);
	}

	/**
	 * Does nothing while connected. Both features stay disabled during the attempt, and a non-null
	 * authenticator marks it as a reconnect. With no session URL given, http and https URLs are
	 * resolved through getSessionUrl and other protocols are used directly; when url itself is
	 * null, the given session URL becomes url. The call runs on a WorkerThread, and failures go to
	 * connectionFailed.
	 */
	void join(ClientAuthenticator authenticator, URLString sessionUrl, boolean querySpeed)
	{
		// if we are already connected...nothing to do here
		if (client.isConnected())
		{
			return;
		}

		boolean reconnect = authenticator != null;
		joinFeature.setEnabled(false);
		leaveFeature.setEnabled(false);

		final Caller[] callers;

		if (authenticator == null)
		{
			// an authenticator has not been setup (by
			// the login dialog), so we, will setup
			// a default method of operation
			authenticator = getAuthenticator();
		}

		// add a connection listener so the menu bars can update
		client.addConnectionListener(this);

		// get the session url if we have not been provided with one
		if (sessionUrl == null && url != null)
		{
			String proto = url.getProtocol();
			if (proto.equals("http") || proto.equals("https"))
			{
				sessionUrl = getSessionUrl(url);
				if (sessionUrl == null)
				{
					// failed to get a default url, we should
					// turn on the buttons
					joinFeature.setEnabled(true);
					// Only join is re-enabled here; leave stays disabled because no connection
					// exists.
					return;
				}
				conf = new ConferenceName(sessionUrl.getName());
			}
			else
			{
				sessionUrl = url;
			}
		}
		else if (url == null)
		{
			url = sessionUrl;
		}

		// The proxy destination is always the configured host and port, even when the session URL
		// came from the management server.
		ProxyUtils.setDestination(url.getHost(), url.getPort());
		CallStatus status = new CallStatus();
		status.setClient(client);

		// setup callers
		callers = callerProvider.getCallers();
		status = CallStatus.showStatus(parentProv.getDialogParent(), i18n.getString(StringsProperties.ONLINEMODULE_CONNECTTITLE), sessionUrl, callers, client);
		proxyAuthDlg.setParent(status);
		class CallWorker implements Runnable
		{
			URLString url;
			Caller[] callers;
			CallStatus status;
			ClientAuthenticator auth;
			SSLTargetQuery query;
			boolean reconnect;

			public CallWorker(URLString url, Caller[] callers, CallStatus status, ClientAuthenticator auth, SSLTargetQuery query, boolean reconnect)
			{
				this.url = url;
				this.callers = callers;
				this.status = status;
				this.auth = auth;
				this.query = query;
				this.reconnect = reconnect;
			}

			public void run()
			{
				try
				{
					// On success these shared fields feed later rejoin and reconnect decisions;
					// they are written on this worker thread and read on other threads.
					reconnectCaller = client.call(url, callers, BEST_CALL_TIMEOUT, ANY_CALL_TIMEOUT, status, auth, query);
					lastSessionUrl = url;
					reconnectAuth = auth;
				}
				catch (Exception ex)
				{
					connectionFailed(ex, status, reconnect);
				}
			}
		}
		;
		// No SSLTargetQuery is supplied to the call.
		Thread worker = new WorkerThread(new CallWorker(sessionUrl, callers, status, authenticator, null, reconnect));
		worker.start();
	}

	/**
	 * Returns the default authenticator provided by this module
	 * 
	 * @return (ClientAuthenticator) authenticator
	 */
	private ClientAuthenticator getAuthenticator()
	{
		if (user != null && auth != null)
		{
			return new SimpleClientAuthenticator(user, auth);
		}
		return new SimpleClientAuthenticator("Gemini", "test");
	}

	/**
	 * Handles connection failures
	 * 
	 * @param ex
	 *            Exception (message describes the failure cause)
	 * @param status
	 *            CallStatus (dialog displaying connection progress)
	 */
	void connectionFailed(Exception ex, CallStatus status)
	{
		// This form always treats the failure as a reconnect, so an OK answer leads to rejoin.
		connectionFailed(ex, status, true);
	}

	/**
	 * Handles connection failures
	 * 
	 * @param ex
	 *            Exception (message describes the failure cause)
	 * @param status
	 *            CallStatus (dialog displaying connection progress)
	 * @param reconnect
	 *            boolean (true if this was a reconnection attempt)
	 */
	void connectionFailed(Exception ex, CallStatus status, boolean reconnect)
	{
		int answer;
		String query = i18n.getString(StringsProperties.ONLINEMODULE_CONNECTIONFAILEDQUERY, new Object[] { ex.getMessage() });

		// Cancels any pending proxy credential prompt that belonged to the failed attempt.
		proxyAuthDlg.abort();
		if (!contentCapture.isCapturingData())
		{
			String title;
			if (reconnect)
			{
				title = i18n.getString(StringsProperties.ONLINEMODULE_RECONNECTIONFAILEDTITLE);
			}
			else
			{
				title = i18n.getString(StringsProperties.ONLINEMODULE_CONNECTIONFAILEDTITLE);
			}

			status.callStatusChanged(new CallStatusEvent(this, -1));
			answer = ModalDialog.showConfirmDialog(parentProv.getDialogParent(), query, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
			status.hide();
		}
		else
		{
			// no user intervention allowed
			answer = JOptionPane.OK_OPTION;
		}

		if (answer == JOptionPane.OK_OPTION)
		{
			if (reconnect)
			{
				rejoin();
			}
			else
			{
				join();
			}
		}
		else
		{
			// Clearing the caller stops automatic rejoins on later disconnects, since that path
			// requires a non-null reconnectCaller.
			reconnectCaller = null;
			joinFeature.setEnabled(true);
			leaveFeature.setEnabled(false);
		}
	}

	/**
	 * Returns the current state of the OnlineClient
	 * 
	 * @return boolean true if the OnlineClient is connected
	 */
	boolean isConnected()
	{
		return client != null && client.isConnected();
	}

	/**
	 * Leaves the current session (hang up)
	 * 
	 * @param confirmWithUser
	 *            true if the user should be asked for confirmation before
	 *            leaving
	 * @return boolean (true if the session was left, false if leaving was refused)
	 */
	boolean leave(boolean confirmWithUser)
	{
		if (client.isConnected())
		{
			if (confirmWithUser)
			{
				switch (doDisconnectQuery())
				{
					case -1:
					{
						return false;
					}
					case 0:
					{
						// nobody insisted on leaving, so confirm with the user
						if (!userOkaysLeavingConnection())
						{
							return false;
						}
						break;
					}
					default:
					{
						break;
					}
				}
			}

			client.removeConnectionListener(this);
			client.hangup();
		}

		joinFeature.setEnabled(true);
		leaveFeature.setEnabled(false);
		secureFeature.setValue(false);
		secureFeature.setDescription(null);
		return true;
	}

	/**
	 * Check with the user that they want to leave the session. Offers a checkbox that if
	 * checked, sets a preference so the user won't be asked again. 
	 * 
	 * @return false if the user cancels the dialog, true if they click OK. 
	 */
	private boolean userOkaysLeavingConnection()
	{
		if (dontAskStatus)
		{
			// The User has checked the "don't-ask-again box already
			return true;
		}

		// don't ask again is unchecked, and we are going to ask.
		BorderLayout layout = new BorderLayout();
		JPanel panel = new JPanel(layout);

		JCheckBox dontAskAgainCheckBox = new JCheckBox(i18n.getString(StringsProperties.ONLINEMODULE_DONTASKMETHISAGAIN));

		// sync with current status
		dontAskAgainCheckBox.setSelected(dontAskStatus);
		panel.add(dontAskAgainCheckBox, BorderLayout.SOUTH);

		dontAskAgainCheckBox.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				boolean selected = e.getStateChange() == ItemEvent.SELECTED;
				dontAskStatus = selected;
				String pName = getPrefix() + PREF_CONFIRM_LEAVING;
				// confirm leaving only while the box is unchecked
				preferences.setSetting(pName, !selected);
			}
		});

		// title label (active but not focusable)
		JLabel content = new JLabel();
		content.setText(i18n.getString(StringsProperties.ONLINEMODULE_LEAVECONFIRMQUERY, new Object[] { sessionDesc }));
		content.setBackground(UIManager.getColor("Label.background"));
		content.setFocusable(false);
		// The wide right inset keeps the question text clear of the dialog's right edge.
		content.setBorder(BorderFactory.createEmptyBorder(12, 6, 12, 64));
		panel.add(content, BorderLayout.CENTER);

		int answer = ModalDialog.showConfirmDialog(parentProv.getDialogParent(), panel, i18n.getString(StringsProperties.ONLINEMODULE_LEAVECONFIRMTITLE),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

		// if the user clicks ok, we return true.
		return answer == JOptionPane.OK_OPTION;
	}

	/**
	 * Monitor for listener settings in connection preferences, and display.
	 */
	private PropertyChangeListener prefsListener = new PreferenceChangeListener();

	private class PreferenceChangeListener implements PropertyChangeListener
	{

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
		 */
		@Override
		public void propertyChange(PropertyChangeEvent e)
		{

			preferenceChange(e);
		}
	}

	/**
	 * Handles changes to the module's preferences
	 * 
	 * @param e
	 *            PropertyChangeEvent
	 */
	private void preferenceChange(PropertyChangeEvent e)
	{
		String prop = e.getPropertyName();

		if (prop.equals(getPrefix() + PREF_CONNECTION_CLASS))
		{
			String which = Preferences.stringValue(e.getNewValue(), null);

			if (which != null)
			{
				ConnectionClass cls = ConnectionClass.getConnectionClass(which);

				if (cls == null)
				{
					try
					{
						int bandwidth = Integer.parseInt(which);
						cls = ConnectionClass.getConnectionClass(bandwidth);
					}
					catch (Exception ex)
					{
						// ignore
					}
				}

				if (cls != null && client != null && cls != client.getConnectionClass())
				{
					client.setConnectionClass(cls);
					if (connectionTypeFeature != null)
					{
						connectionTypeFeature.setValue(i18n.getString(StringsProperties.ONLINEMODULE_CONNECTIONTYPE, new Object[] { removeAmpersands(cls
								.getMenuText()) }));
					}
				}
			}
		}

		// Look for changes to Confirm Leaving Prefs setting
		if (prop.equals(getPrefix() + PREF_CONFIRM_LEAVING))
		{
			boolean confirmLeavingPreference = Preferences.booleanValue(e.getNewValue(), DEFAULT_CONFIRM_LEAVING);
			dontAskStatus = !confirmLeavingPreference;

		}
	}

	/**
	 * Monitor for changes to labels (session, Session, moderator)
	 */
	private PropertyChangeListener labelsListener = new LabelChangeListener();

	private class LabelChangeListener implements PropertyChangeListener
	{
		/*
		 * (non-Javadoc)
		 * 
		 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
		 */
		@Override
		public void propertyChange(PropertyChangeEvent e)
		{
			labelChange(e);
		}
	}

	/**
	 * Handles changes to labels (session, Session, moderator)
	 * 
	 * @param e
	 *            PropertyChangeEvent
	 */
	private void labelChange(PropertyChangeEvent e)
	{
		String prop = e.getPropertyName();

		if (prop.equals("Label.session"))
		{
			Object value = e.getNewValue();

			if (value != null)
			{
				sessionDesc = (String) value;
				joinFeature.setDescription(i18n.getString(StringsProperties.ONLINEMODULE_JOINBTNTIP, new Object[] { sessionDesc }));
				leaveFeature.setDescription(i18n.getString(StringsProperties.ONLINEMODULE_LEAVEBTNTIP, new Object[] { sessionDesc }));
			}
		}
		else if (prop.equals("Label.Session"))
		{
			Object value = e.getNewValue();

			if (value != null)
			{
				sessionTitle = (String) value;
				joinFeature.setName(i18n.getString(StringsProperties.ONLINEMODULE_JOINMENU, new Object[] { sessionTitle }));
				leaveFeature.setName(i18n.getString(StringsProperties.ONLINEMODULE_LEAVEMENU, new Object[] { sessionTitle }));
			}
		}
		else if (prop.equals("Label.moderator"))
		{
			Object value = e.getNewValue();

			if (value != null)
			{
				moderatorLabel = (String) value;
			}
		}
	}

	/**
	 * Saves persistent module settings using the specified preference source
	 * 
	 * @param prefix
	 *            String (module prefix)
	 * @param preferences
	 *            Preferences
	 */
	private void savePreferences(String prefix, Preferences preferences)
	{
		String pName = prefix + PREF_LAST_IP;

		try
		{
			InetAddress ip = InetAddress.getLocalHost();
			byte[] addr = ip.getAddress();
			StringBuffer buf = new StringBuffer();

			for (int i = 0; i < addr.length; i++)
			{
				int comp = addr[i];

				if (buf.length() > 0)
				{
					buf.append('.');
				}
				comp &= 0xFF;
				buf.append(comp);
			}

			preferences.setSetting(pName, buf.toString());
		}
		catch (java.io.IOException ex)
		{
			;
		}

		// Write the state of the Confirm Leaving Prefs setting
		pName = getPrefix() + PREF_CONFIRM_LEAVING;
		// Stored inverted, so an unticked "don't ask" box saves confirmLeaving=true.
		preferences.setSetting(pName, !dontAskStatus);

	}

	/**
	 * Loads persistent module settings using the specified preference source
	 * 
	 * @param prefix
	 *            String (module prefix)
	 * @param preferences
	 *            Preferences
	 */
	private void loadPreferences(String prefix, Preferences preferences)
	{
		String pName = prefix + PREF_CONNECTION_CLASS;
		String which = preferences.getSetting(pName);
		ConnectionClass cls = null;
		boolean hasConnectionClass = false;

		if (which == null)
		{
			String pName2 = "vclass" + PREF_CONNECTION_CLASS;
			which = preferences.getSetting(pName2);

			if (which != null)
			{
				preferences.clearSetting(pName2);
			}
		}

		if (which != null)
		{
			hasConnectionClass = true;
			firstConnection = false;
			cls = ConnectionClass.getConnectionClass(which);

			if (cls == null)
			{
				try
				{
					int bandwidth = Integer.parseInt(which);
					cls = ConnectionClass.getConnectionClass(bandwidth);
				}
				catch (Exception ex)
				{
					// ignore
				}
			}
		}

		if (cls == null)
		{
			cls = DEFAULT_SPEED;
			preferences.setSetting(pName, cls.getBaseBandwidth());
		}

		client.setConnectionClass(cls);

		// connection speed prompt

		pName = prefix + PREF_SPEED_PROMPT;
		// A missing speed-prompt setting is initialised to "IP".
		which = preferences.getSetting(pName);

		if (which == null)
		{
			preferences.setSetting(pName, DEFAULT_PROMPT);
		}

		// last IP address

		pName = prefix + PREF_LAST_IP;
		which = preferences.getSetting(pName);

		if (which != null)
		{
			StringTokenizer parser = new StringTokenizer(which, ".");
			byte[] addr = new byte[4];
			int len = 0;

			while (parser.hasMoreTokens())
			{
				String token = parser.nextToken();
				int value = Integer.parseInt(token);

				if (len == addr.length)
				{
					byte[] newAddr = new byte[len * 2];

					for (int i = 0; i < len; i++)
					{
						newAddr[i] = addr[i];
					}

					addr = newAddr;
				}

				addr[len++] = (byte) value;
			}

			if (len != addr.length)
			{
				byte[] newAddr = new byte[len];

				for (int i = 0; i < len; i++)
				{
					newAddr[i] = addr[i];
				}

				addr = newAddr;
			}

			lastIP = addr;
		}
		else if (hasConnectionClass)
		{
			try
			{
				InetAddress ip = InetAddress.getLocalHost();

				lastIP = ip.getAddress();
			}
			catch (java.io.IOException ex)
			{
				lastIP = null;
			}
		}

		// Read the state of the Confirm Leaving Prefs setting (note
		// that in Preferences ask is represented by confirmLeaving=true,
		// thus need !confirmLeaving as the value of dontAsk in the
		// checkbox in the leaving dialog.
		pName = prefix + PREF_CONFIRM_LEAVING;
		boolean confirmLeavingPreference = preferences.getBooleanSetting(pName, DEFAULT_CONFIRM_LEAVING);
		dontAskStatus = !confirmLeavingPreference;

		// Load and process proxy settings
		String proxyOverride = preferences.getSetting("classroom.proxy");
		if (proxyOverride != null)
		{
			try
			{
				URLString proxyUrl = new URLString(proxyOverride);
				ProxyUtils.applyProxy(proxyUrl);
			}
			catch (Throwable t)
			{
				logger.error(this, "loadPreferences", "Invalid proxy preference: '" + proxyOverride + "' - " + t);
			}
		}
		else
		{
			ProxyUtils.applyProxy(null);
		}
	}

	/**
	 * Handles pre-join connection speed checks
	 */
	private void checkSpeedAndJoin()
	{
		// Joins right away only when checkSpeed decides not to show the bandwidth panel.
		if (!checkSpeed())
		{
			// the user need not be bothered
			join();
		}
	}

	/**
	 * Performs pre-connection speed checks.
	 * 
	 * @return boolean (true if the bandwidth panel SHOULD be shown)
	 */
	private boolean checkSpeed()
	{
		String cmd = null;

		// check the connection speed

		cmd = preferences.getSetting(getPrefix() + PREF_SPEED_PROMPT);

		boolean ask = false;

		if (cmd == null)
		{
			ask = true;
		}
		else if (cmd.equals(ALWAYS_CMD))
		{
			ask = true;
		}
		else if (cmd.equals(IP_CMD))
		{
			try
			{
				InetAddress ip = InetAddress.getLocalHost();
				byte[] curIP = ip.getAddress();

				if (!Arrays.equals(lastIP, curIP))
				{
					lastIP = curIP;
					ask = true;
				}
			}
			catch (UnknownHostException ex)
			{
				ask = true;
			}
		}

		if (ask)
		{
			// Each prompt raises the loading count once; the panel's OK and cancel buttons each
			// lower it once.
			loadingStatus.increment();
			broker.setFeaturePublished(bandwidthSplashFeature, true);
		}

		return ask;
	}

	/**
	 * Returns the actual URL of the session given an ADN managment URL It is the
	 * job of the session management server to provide this URL. It is synchronous
	 * (mucho bad!) and should be made asynchronous someday.
	 * 
	 * @param mgrUrlStr
	 *            URLString
	 * @return URLString
	 */
	private URLString getSessionUrl(URLString mgrUrlStr)
	{
		URLString sessionUrl = null;
		URL mgrUrl;

		InputStream istr;
		String fail;
		String warn;
		String line;

		try
		{
			mgrUrl = new URL(mgrUrlStr.toString());
			istr = null;
			fail = null;
			warn = null;
			line = null;
		}
		catch (MalformedURLException mux)
		{
			logger.exception(this, "getSessionUrl", mux, true);
			return null;
		}

		try
		{
			URLConnection connection = mgrUrl.openConnection();
			String enc = connection.getContentEncoding();
			int code = HttpURLConnection.HTTP_OK;
			String msg = null;

			if (connection instanceof HttpURLConnection)
			{
				HttpURLConnection httpConnection = (HttpURLConnection) connection;
				code = httpConnection.getResponseCode();
				msg = httpConnection.getResponseMessage();
			}

			if (code == HttpURLConnection.HTTP_OK)
			{
				istr = connection.getInputStream();
				InputStreamReader reader;

				try
				{
					if (enc != null)
					{
						reader = new InputStreamReader(istr, enc);
					}
					else
					{
						reader = new InputStreamReader(istr);
					}
				}
				catch (UnsupportedEncodingException uex)
				{
					reader = new InputStreamReader(istr);
				}

				BufferedReader buf = new BufferedReader(reader);

				line = buf.readLine();
				sessionUrl = new URLString(line);
			}
			else
			{
				String response = code + " " + msg;
				warn = i18n.getString(StringsProperties.ONLINEMODULE_INDIRECTGETFAILEDWARN, new Object[] { response });
				fail = i18n.getString(StringsProperties.ONLINEMODULE_INDIRECTGETFAILEDFAIL, new Object[] { response });
			}
		}
		catch (MalformedURLException mux)
		{
			// Here line holds the response text that could not be turned into a URL.
			warn = i18n.getString(StringsProperties.ONLINEMODULE_INDIRECTRESPONSEBADURLWARN, new Object[] { line });
			fail = i18n.getString(StringsProperties.ONLINEMODULE_INDIRECTRESPONSEBADURLFAIL, new Object[] { line });
		}
		catch (IOException iox)
		{
			warn = i18n.getString(StringsProperties.ONLINEMODULE_INDIRECTGETFAILEDWARN, new Object[] { iox.toString() });
			fail = i18n.getString(StringsProperties.ONLINEMODULE_INDIRECTGETFAILEDFAIL, new Object[] { iox.toString() });
		}
		finally
		{
			// The stream is closed on every path, and errors from close are swallowed.
			if (istr != null)
			{
				try
				{
					istr.close();
				}
				catch (Throwable t)
				{
					// ignore
				}
			}
		}

		if (sessionUrl == null)
		{
			String msg;
			String title;

			// A previously used session URL turns a failure into a warning and lets the caller
			// reconnect to the old session.
			if (lastSessionUrl != null)
			{
				sessionUrl = lastSessionUrl;
				msg = warn;
				title = i18n.getString(StringsProperties.ONLINEMODULE_INDIRECTFALLBACKTITLE);
			}
			else
			{
				msg = fail;
				title = i18n.getString(StringsProperties.ONLINEMODULE_INDIRECTERRORTITLE);
			}

			ModalDialog.showMessageDialogTimeout(WARN_TIMEOUT, parentProv.getDialogParent(), msg, title, JOptionPane.WARNING_MESSAGE);
		}

		return sessionUrl;
	}

	@Override
	public String getPrefix()
	{
		// The class name, used as the prefix for every preference key of this module.
		return prefix;
	}

	@Override
	public String getTitle()
	{
		return i18n.getString(StringsProperties.ONLINEMODULE_TITLE);
	}

	@Override
	public Icon getIcon()
	{
		return i18n.getIcon(StringsProperties.ONLINEMODULE_ICON);
	}

	/**
	 * Banner panel for pre-join bandwidth checks
	 * 
	 */
	private class BandwidthPanel extends JPanel
	{
		/**
		 * The combo box lists every ConnectionClass by its toString text and preselects the
		 * client's current class. OK maps the chosen text back with getConnectionClass(String) and
		 * stores its base bandwidth only when the class changed.
		 */
		public BandwidthPanel()
		{
			setLayout(new GridBagLayout());

			setOpaque(false);
			setPreferredSize(new Dimension(150, 150));
			setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
			setAlignmentX(0.0f);

			String prompt = i18n.getString(StringsProperties.ONLINEMODULE_SPEEDPROMPT);

			JLabel label = new JLabel(prompt);

			label.setOpaque(false);
			label.setFont(UIManager.getFont("Splash.fontLabel"));
			label.setForeground(UIManager.getColor("Splash.fontLabel_color"));

			final JComboBox spd = new JComboBox();

			for (int i = 0; i < ConnectionClass.values.length; i++)
			{
				ConnectionClass cls = ConnectionClass.values[i];
				String nm = cls.toString();

				spd.addItem(nm);

				if (cls == client.getConnectionClass())
				{
					spd.setSelectedItem(nm);
				}
			}

			final JCheckBox dontAsk = new JCheckBox();

			dontAsk.setText(i18n.getString(StringsProperties.ONLINEMODULE_DONTASK));
			dontAsk.setSelected(false);
			dontAsk.setOpaque(false);

			dontAsk.setFont(UIManager.getFont("Splash.fontLabel"));
			dontAsk.setForeground(UIManager.getColor("Splash.fontLabel_color"));

			JPanel buttonPanel = new JPanel();
			buttonPanel.setOpaque(false);

			JButton ok = new JButton(i18n.getString(StringsProperties.ONLINEMODULE_BANDWIDTHPANEL_OKBUTTON));
			JButton cancel = new JButton(i18n.getString(StringsProperties.ONLINEMODULE_BANDWIDTHPANEL_CANCELBUTTON));

			ok.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent actionEvent)
				{
					String sel = (String) spd.getSelectedItem();
					ConnectionClass cls = ConnectionClass.getConnectionClass(sel);

					if (cls != client.getConnectionClass())
					{
						preferences.setSetting(getPrefix() + PREF_CONNECTION_CLASS, Integer.toString(cls.getBaseBandwidth()));
						client.setConnectionClass(cls);
					}

					// Writing "never" makes checkSpeed skip the prompt from then on.
					if (dontAsk.isSelected())
					{
						preferences.setSetting(getPrefix() + PREF_SPEED_PROMPT, NEVER_CMD);
					}
					broker.setFeaturePublished(bandwidthSplashFeature, false);
					loadingStatus.decrement();
				}
			});

			cancel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent actionEvent)
				{
					// Clearing okToJoin before lowering the loading count keeps the ready listener
					// from joining while the application shuts down.
					okToJoin = false;
					broker.setFeaturePublished(bandwidthSplashFeature, false);
					loadingStatus.decrement();
					application.doShutdown();
				}
			});

			buttonPanel.add(cancel);
			buttonPanel.add(ok);

			// One column, four rows: prompt, speed list, checkbox, then the buttons.
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;

			c.gridx = 0;
			c.gridy = 0;
			this.add(label, c);

			c.gridx = 0;
			c.gridy = 1;
			this.add(spd, c);

			c.gridx = 0;
			c.gridy = 2;
			this.add(dontAsk, c);

			c.gridx = 0;
			c.gridy = 3;
			this.add(buttonPanel, c);

		}
	}

	/**
	 * Quitting is allowed when the client is not connected. While leave is enabled, quitting runs
	 * the leave listeners, including any confirmation, and proceeds only if they succeed.
	 * Otherwise the join feature's enabled state decides, so an attempt in progress, with both
	 * features disabled, blocks quitting.
	 */
	private void setQuitQueryAPI()
	{
		QuitQueryAPI quitQueryAPI = new QuitQueryAPI(){

			public String getProvider()
			{
				return getTitle();
			}

			public byte getTier()
			{
				return 32;
			}

			public boolean canQuit()
			{
				if (!isConnected())
				{
					return true;
				}

				if (leaveFeature != null && leaveFeature.isEnabled())
				{
					ActionFeatureStatus status = leaveFeature.fireActionFeatureListeners();
					return status.isSuccessful();
				}

				if (joinFeature != null)
				{
					return joinFeature.isEnabled();
				}

				return false;
			}

		};
		// Registers the query with imps so application quit requests reach canQuit.
		imps.provideAPI(QuitQueryAPI.class, quitQueryAPI);
	}


}
