package com.dormelio.groupware.view.module;

import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.ValueChangeRequestListener;
import com.dormelio.framework.feature.ValueFeature;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.session.CRSession;
import com.dormelio.framework.session.listener.CRParticipantAdapter;
import com.dormelio.framework.session.listener.CRPermissionChangeListener;
import com.dormelio.framework.session.listener.event.CRParticipantEvent;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEvent;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.imps.PresentationModeAPI;
import com.dormelio.groupware.imps.view.ViewAPI;
import com.dormelio.groupware.imps.view.ViewMode;
import com.dormelio.groupware.imps.view.ViewModeEvent;
import com.dormelio.groupware.imps.view.ViewModeListener;
import com.dormelio.groupware.module.AbstractClientModule;
import com.dormelio.groupware.view.ViewDebug;
import com.dormelio.groupware.view.ViewProtocol;
import com.dormelio.groupware.view.ViewSwitchEnabledRule;
import com.dormelio.groupware.view.ViewSwitchPolicy;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.ComponentRegistrar;
import com.dormelio.util.I18n;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Client module that tracks the view mode of the current group, publishes it
 * as a feature and the View API, and handles requests to switch it.
 * 
 */
public class ViewModule extends AbstractClientModule
	implements
		PropertyChangeListener,
		ClientGroupListener,
		ClientListener,
		ValueChangeRequestListener<String>
{
	/**
     * This is the name of this module
     */
    final static String MODULE_NAME = "View";

    /**
     * Feature path of the view mode
     */
    private final static String MODE_PATH = "/view/mode";

    /**
     * I18n key suffixes
     */
    private final static String DESCRIPTION = ".desc";
    private final static String NAME = ".name";


    /**
     * The i18n Object used for this Class
     */
    private I18n i18n = I18n.create(this);


	/**
	 * Reference to the feature broker
	 */
	private FeatureBroker broker = null;

	/**
	 * Reference to the client provider object
	 */
	private ClientProvider clientProvider = null;

	/**
	 * Reference to the client object
	 */
	private Client client = null;

	/**
	 * Reference to the client list object
	 */
	private ClientList clients = null;

	/**
	 * Reference to the logger object
	 */
	private Logger logger = null;

	/**
	 * Reference to the Imps registry
	 */
	private Imps imps = null;

	/**
	 * Implementation of the View API
	 */
	private ViewAPIImpl api = null;


	/**
	 * Feature object for displaying view mode.
	 */
	private EnumeratedFeature<String> modeFeature = null;


	private CRSession session;

	private ViewSwitchPolicy viewSwitchPolicy;

	/**
	 * The presentation module's API, which the older modules' registry holds.
	 */
	private PresentationModeAPI presentation = null;

	/**
	 * The view of the presentation this member follows, null while it follows none: the stage
	 * shows it in place of the room's view.
	 */
	private volatile ViewMode followed = null;

	private ChangeListener presentationListener = new ChangeListener() {

		@Override
		public void stateChanged(ChangeEvent e) {
			ViewMode now = getPresentedMode();

			if (now != followed) {
				followed = now;
				updateMode("presentation");
			}
		}
	};

	/**
	 * Create the object
	 */
	@Inject
	public ViewModule(ComponentRegistrar cr) {
		cr.registerComponent(this);
	}

	@Inject
	public void initViewSwitchPolicy(ViewSwitchPolicy policy) {
		this.viewSwitchPolicy = policy;
	}

	@Inject
	public void intiViewAPI(ViewAPIImpl api) {
		this.api = api;
		// Keeps the published feature in step with the API mode. The null check covers changes
		// that arrive before setupUI has created the feature.
		this.api.addViewModeListener(new ViewModeListener() {

			@Override
			public void modeChanged(ViewModeEvent event) {
				if (modeFeature != null) {
					modeFeature.setValue(event.getNewMode().name());
				}
			}
		});
	}

	@Inject
	public void initCrSession(CRSession session) {
		this.session = session;

		// The rules and permission listeners are installed only once this participant is added,
		// because they need session.getMe().
		session.addParticipantListener(new CRParticipantAdapter() {

			/* (non-Javadoc)
			 * @see com.dormelio.framework.session.listener.CRParticipantAdapter#onMeAdded(com.dormelio.framework.session.listener.event.CRParticipantEvent)
			 */
			@Override
			public void onMeAdded(CRParticipantEvent event) {
				setUpViewSwitching();
			}
		});
	}

	@Inject
	public void initFeatureBroker(FeatureBroker broker)
	{
		this.broker = broker;
	}

	@Inject
	public void initClientProvider(ClientProvider cp)
	{
		this.clientProvider = cp;
	}

	@Inject
	public void initLogger(Logger logger)
	{
		this.logger = logger;
	}

	@Inject
	public void initImps(Imps imps)
	{
		this.imps = imps;
	}

	/* (non-Javadoc)
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		String name = event.getPropertyName();

		if ("view.mode".equals(name))
		{
			// Every group's view.mode change reaches this listener. Only my own group's change is
			// applied.
			short gid = clients.getPropertyGroup(event.getSource());

			if (ViewDebug.TRACE.show())
				logger.message(this, "propertyChange", "GID = " + gid + ", myGroupID = " + clients.getMyGroupID());

			if (gid == clients.getMyGroupID())
			{
				String value = (String) event.getNewValue();

				if (ViewDebug.TRACE.show())
					logger.message(this, "propertyChange", "View mode changed to '" + value + "' from server");

				// A null value resets to whiteboard. A value that cannot be decoded throws
				// IllegalArgumentException out of this listener. A followed presentation keeps its
				// view; the room's comes back when it ends.
				if (followed == null)
					api.changeMode(value);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.dormelio.framework.feature.ValueChangeRequestListener#requestValueChange(com.dormelio.framework.feature.ValueFeature, java.lang.Object)
	 */
	@Override
	public void requestValueChange(ValueFeature<String> feature, String requestedValue)
	{
		if (ViewDebug.TRACE.show())
			logger.message(this, "requestValueChange", "View mode change requested to '" + requestedValue + "' by user");

		try {
			// valueOf throws on null or on a name that is not a mode. The exception is caught and
			// logged, so a bad request leaves the mode unchanged.
			ViewMode newMode = ViewMode.valueOf(requestedValue);
			requestMode(newMode);
		}
		catch (Throwable t) {
			logger.exception(this, "requestValueChange", t, true);
		}
	}



	/**
	 * Called to change the mode of this application suite.
	 * 
	 * @param newMode
	 *            New mode to select
	 */
	boolean requestMode(ViewMode newMode)
			throws IllegalArgumentException
	{
System.out.println("requesting " + newMode);
		// clients is null before attach and after detach. The group is left untouched and false is
		// returned.
		if (clients == null)
		{
			logger.error(this, "requestMode", "Change to mode with no client list.");
			return false;
		}

		ClientGroup group = clients.getMyGroup();
		// client is non-null whenever clients is, because attach and detach set both together.
		short addr = client.getAddress();

		if (group != null)
		{
			// The policy judges the local participant. A denied switch sends nothing and returns
			// false.
			if (viewSwitchPolicy.canSwitchTo(newMode, session.getMe())) {
				// This writes only the group property. The mode held by api changes when
				// propertyChange delivers the view.mode update. The encoding carries this client's
				// address as the initiator.
				group.setProperty("view.mode", ViewProtocol.encode(newMode, addr));
				return true;
			}
			else
				return false;


		}
		else
			logger.error(this, "requestMode", "Change to mode when not in a group!");
			// Reached only when group is null, because both policy branches return above.
			return false;
	}

	/**
	 * Called when any event occurs that may require a mode or presentation
	 * update.
	 * 
	 * @param event
	 *            String describing the event
	 */
	private void updateMode(String event)
	{
		if (clients == null)
		{
			logger.error(this, "updateMode", "Change to mode with no client list.");
			return;
		}

		ClientGroup group = clients.getMyGroup();

		if (group != null)
		{
			// A group without the property counts as whiteboard started by address 0, matching the
			// API defaults.
			String value = group.getProperty("view.mode", ViewProtocol.encode(ViewMode.WHITEBOARD, (short) 0));

			// The view of a followed presentation takes the room's place, as started by address 0:
			// no member takes the switch for its own.
			if (followed != null)
				value = ViewProtocol.encode(followed, (short) 0);

			if (ViewDebug.TRACE.show())
				logger.message(this, "updateMode", "Updating mode to " + value + " on " + event);

			api.changeMode(value);
		}
		else
		{
			logger.error(this, "updateMode", "Change to mode when not in a group!");
		}
	}

	/* (non-Javadoc)
	 * @see com.dormelio.groupware.module.AbstractClientModule#cleanupUI()
	 */
	@Override
	public void cleanupUI() {
		if (modeFeature != null)
			broker.removeFeature(modeFeature);
	}

	/* (non-Javadoc)
	 * @see com.dormelio.groupware.module.AbstractClientModule#setupUI()
	 */
	@Override
	public void setupUI() {

        ViewMode[] modes = ViewMode.values();
        String[] values = new String[modes.length];
        // Feature values are the enum names, which is what requestValueChange passes to
        // ViewMode.valueOf. The i18n keys are each name plus ".desc" or ".name".
        for (int i = 0; i < modes.length; i++) {
        	values[i] = modes[i].name();
        }

        modeFeature = broker.createEnumeratedFeature(this, MODE_PATH, String.class, false, api.getMode().name(),
        	values, "Mode", "The viewing mode of the session");

        modeFeature.setValueChangeRequestListener(this);

        for(String nm : values)
        {
        	modeFeature.setValueDescription(nm, i18n.getStringLegacy(nm + DESCRIPTION));
        	modeFeature.setValueText(nm, i18n.getStringLegacy(nm + NAME));
        }

        modeFeature.setEnabled(false);

        broker.addFeature(modeFeature);
	}


	/* (non-Javadoc)
	 * @see com.dormelio.groupware.module.AbstractClientModule#attach()
	 */
	@Override
	public void attach() {
		if (ViewDebug.TRACE.show())
			logger.message("Attaching view");

		// Until attach runs, requestMode and updateMode log an error and do nothing.
		client = clientProvider.get();
		clients = client.getClientList();

		client.addClientGroupListener(this);
		clients.addClientListener(this);
		clients.addGroupPropertyChangeListener("view.mode", this);
		// Chair changes also reach propertyChange, but it acts only on "view.mode".
		clients.addPropertyChangeListener("chair", this);

		presentation = (PresentationModeAPI) com.dormelio.imps.Imps.findBest(PresentationModeAPI.class);
		if (presentation != null)
			presentation.addPresentationStateListener(presentationListener);
	}

	/* (non-Javadoc)
	 * @see com.dormelio.groupware.module.AbstractClientModule#detach()
	 */
	@Override
	public void detach() {
		if (ViewDebug.TRACE.show())
			logger.message("Detaching view");

		if (presentation != null)
			presentation.removePresentationStateListener(presentationListener);
		clients.removeGroupPropertyChangeListener("view.mode", this);
		clients.removePropertyChangeListener("chair", this);
		clients.removeClientListener(this);
		client.removeClientGroupListener(this);

		// Nulling marks the detached state that requestMode and updateMode check for.
		clients = null;
		client = null;
	}

	/* (non-Javadoc)
	 * @see com.dormelio.groupware.module.AbstractClientModule#start()
	 */
	@Override
	public void start() {
		imps.provideAPI(ViewAPI.class, api);
	}

	/**
	 * The view mode of the presented module while this member follows the presentation, the one
	 * whose name the module has (Whiteboard, ApplicationSharing, WebTour); null otherwise.
	 */
	private ViewMode getPresentedMode()
	{
		Module presented = presentation.isPresentationEngaged() ? presentation.getPresentedModule() : null;

		for (ViewMode mode : ViewMode.values())
		{
			if (presented != null && mode.toString().equals(presented.getModuleName()))
				return mode;
		}
		return null;
	}

	private void setUpViewSwitching() {
		CRPermissionChangeListener listener = new CRPermissionChangeListener() {

			@Override
			public void onPermissionValueChange(CRPermissionChangeEvent event)
			{
				evalEnabledSwitches();
			}

			@Override
			public void onPermissionDefaultChange(CRPermissionChangeEvent event) {
			}
		};

		// A change to any of these permissions re-evaluates the switch rules. Changes to default
		// values are ignored.
		final String[] permisions = {"ChairPermission", "WebTourPermission", "AppSharePermission"};
		for (String p : permisions) {
			session.getMe().addPermissionChangeListener(p, listener);
		}


		// api receives the policy's results as its ViewSwitchPolicyListener.
		viewSwitchPolicy.setViewSwitchPolicyListener(api);
		viewSwitchPolicy.addRule(ViewMode.WHITEBOARD, new ViewSwitchEnabledRule(new String[] {"AppSharePermission", "WebTourPermission"}));
		viewSwitchPolicy.addRule(ViewMode.APPSHARE, new ViewSwitchEnabledRule(new String[] {"AppSharePermission"}));
		viewSwitchPolicy.addRule(ViewMode.WEBTOUR, new ViewSwitchEnabledRule(new String[] {"WebTourPermission"}));
		evalEnabledSwitches();

	}


	public void evalEnabledSwitches()
	{
		viewSwitchPolicy.evalPolicy(session.getMe());
	}

	/* (non-Javadoc)
	 * @see com.dormelio.groupware.module.AbstractClientModule#stop()
	 */
	@Override
	public void stop() {
		imps.revokeAPI(ViewAPI.class, api);
		api = null;
	}

	/* (non-Javadoc)
	 * @see com.dormelio.jinx.ClientGroupListener#clientGroupCreated(com.dormelio.jinx.ClientGroupEvent)
	 */
	@Override
	public void clientGroupCreated(ClientGroupEvent event)
	{
	}

	/* (non-Javadoc)
	 * @see com.dormelio.jinx.ClientGroupListener#clientGroupDeleted(com.dormelio.jinx.ClientGroupEvent)
	 */
	@Override
	public void clientGroupDeleted(ClientGroupEvent event)
	{
	}

	/* (non-Javadoc)
	 * @see com.dormelio.jinx.ClientGroupListener#clientGroupChanged(com.dormelio.jinx.ClientGroupEvent)
	 */
	@Override
	public void clientGroupChanged(ClientGroupEvent event)
	{
		// Only this client's own group moves trigger an update. The default read below affects
		// only the log text.
		if (event.getClient().isMe())
		{
			if (ViewDebug.TRACE.show())
			{
				ClientGroup grp = event.getGroup();
				String value = grp.getProperty("view.mode", ViewMode.WHITEBOARD.name());

				logger.message(this, "clientGroupChanged", "Setting view mode to " + value + " on entry to group '" + grp.getName() + "'");
			}

			updateMode("group change");
		}
	}

	/* (non-Javadoc)
	 * @see com.dormelio.jinx.ClientGroupListener#clientGroupRenamed(com.dormelio.jinx.ClientGroupEvent)
	 */
	@Override
	public void clientGroupRenamed(ClientGroupEvent event)
	{
	}

	/* (non-Javadoc)
	 * @see com.dormelio.jinx.ClientListener#onAddClient(com.dormelio.jinx.ClientEvent)
	 */
	@Override
	public void onAddClient(ClientEvent e)
	{
		if (e.isMe())
		{
			updateMode("join");
		}
	}

	/* (non-Javadoc)
	 * @see com.dormelio.jinx.ClientListener#onRemoveClient(com.dormelio.jinx.ClientEvent)
	 */
	@Override
	public void onRemoveClient(ClientEvent e)
	{
		// On leave the group is read again. With no group, updateMode logs an error and the
		// current mode is kept.
		if (e.isMe())
		{
			updateMode("leave");
		}
	}
}
