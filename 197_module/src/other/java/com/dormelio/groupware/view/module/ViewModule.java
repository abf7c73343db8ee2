/*
 * Keeps the session's view mode in step across three places: the "view.mode" property of the local
 * client's group, the ViewAPIImpl, and an enumerated feature published through the broker. A user
 * request on the feature goes through requestValueChange to requestMode, which writes an encoded
 * mode to the group property if the switch policy allows it. Property change events for the local
 * group, and join, leave or group-switch events for the local client, pass the stored value to
 * api.changeMode. The API's mode listener then copies the new mode into the feature. attach must
 * run before requestMode or updateMode can act, and setupUI must run before the feature receives
 * any updates.
 */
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
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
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

/**
 * The View Module plugin, tells other modules about the current view mode and
 * listens for and responds to requests to change view modes.
 *
 */
public class ViewModule extends AbstractClientModule implements PropertyChangeListener, ClientGroupListener,
        ClientListener, ValueChangeRequestListener<String> {
    /** Our module name. */
    static final String MODULE_NAME = "View";

    /**
     * Path under which the enumerated mode feature is published to the broker.
     */
    private static final String MODE_PATH = "/view/mode";

    /**
     * Suffix appended to each mode name to form its description key, so WHITEBOARD looks up
     * "WHITEBOARD.desc".
     */
    private static final String DESCRIPTION = ".desc";

    /**
     * Suffix appended to each mode name to form its display-name key, so WHITEBOARD looks up
     * "WHITEBOARD.name".
     */
    private static final String NAME = ".name";

    /**
     * Bundle used in setupUI to look up the per-mode texts.
     */
    private I18n i18n = I18n.create(this);

    /** The service broker used to publish features. */
    private FeatureBroker broker = null;

    /**
     * Source of the local Client, which is read each time attach runs.
     */
    private ClientProvider clientProvider = null;

    /**
     * Local client, set in attach and cleared in detach, so it is null outside that window.
     */
    private Client client = null;

    /** The client list to look at for chair and mode state. */
    private ClientList clients = null;

    /** The logger instance used for logging events. */
    private Logger logger = null;

    /** The module service provider. */
    private Imps imps = null;

    /** Our implementation of the view API. */
    private ViewAPIImpl api = null;

    /**
     * Null until setupUI creates it; the API mode listener checks it so mode changes before then
     * are not mirrored.
     */
    private EnumeratedFeature<String> modeFeature = null;

    /**
     * Session whose local participant is used for permission listeners and policy checks.
     */
    private CRSession session;

    /**
     * Decides in requestMode whether a mode may be chosen, and is re-evaluated whenever a watched
     * permission changes.
     */
    private ViewSwitchPolicy viewSwitchPolicy;

    @Inject
    public ViewModule(
            ComponentRegistrar cr) {
        cr.registerComponent(this);
    }

    @Inject
    public void initViewSwitchPolicy(ViewSwitchPolicy policy) {
        viewSwitchPolicy = policy;
    }

    /**
     * Adds a listener so each mode change the API reports is written into the feature by enum
     * name, whichever path caused it.
     */
    @Inject
    public void intiViewAPI(ViewAPIImpl api) {
        this.api = api;
        // Keep the mode feature in step with the API's mode.
        api.addViewModeListener(new ViewModeListener() {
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
        // Switching rules are set up only once the local participant has been added, because
        // setUpViewSwitching needs session.getMe().
        session.addParticipantListener(new CRParticipantAdapter() {
            @Override
            public void onMeAdded(final CRParticipantEvent event) {
                setUpViewSwitching();
            }
        });

    }

    @Inject
    public void initFeatureBroker(FeatureBroker broker) {
        this.broker = broker;
    }

    @Inject
    public void initClientProvider(ClientProvider cp) {
        clientProvider = cp;
    }

    /**
     * Initialize the logger instance.
     */
    @Inject
    public void initLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Set the module service provider.
     *
     * @param imps the module service instance
     */
    @Inject
    public void initImps(Imps imps) {
        this.imps = imps;
    }

    /**
     * Callback from registered property change listener used to gather view
     * mode changes from the client list.
     *
     * @param event the event from which the new value may be obtained.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Events for the "chair" property also arrive here, but only "view.mode" is acted on.
        String name = event.getPropertyName();
        if ("view.mode".equals(name)) {
            // Only apply changes made to my own group.
            short gid = clients.getPropertyGroup(event.getSource());
            if (ViewDebug.TRACE.show()) {
                logger.message(this, "propertyChange", "GID = " + gid + ", myGroupID = " + clients.getMyGroupID());
            }

            if (gid == clients.getMyGroupID()) {
                String value = (String) event.getNewValue();
                if (ViewDebug.TRACE.show()) {
                    logger.message(this, "propertyChange", "View mode changed to '" + value + "' from server");
                }
                // The value is passed on still encoded, as it was stored in the group property.
                api.changeMode(value);
            }

        }
    }

    private boolean amChair() {
        Chair chair = ChairProtocol.getChair(clients);
        return chair.isMe();
    }

    /**
     * Callback from the feature broker when a change of a feature value is
     * requested.
     *
     * @param feature the feature whose value change is requested.
     * @param requestedValue the requested new feature value.
     */
    @Override
    public void requestValueChange(ValueFeature<String> feature, String requestedValue) {
        // The feature value is not changed here; it changes only through the API mode listener.
        if (ViewDebug.TRACE.show()) {
            logger.message(this, "requestValueChange", "View mode change requested to '" + requestedValue
                    + "' by user");
        }

        try {
            // valueOf accepts only exact ViewMode constant names and throws
            // IllegalArgumentException for any other string; that and any other failure is logged
            // and not passed back to the broker.
            ViewMode newMode = ViewMode.valueOf(requestedValue);
            requestMode(newMode);
        } catch (Throwable t) {
            logger.exception(this, "requestValueChange", t, true);
        }
    }

    /**
     * Returns true only when the property was written, and false when there is no client list, no
     * current group, or the policy refuses the mode.
     */
    boolean requestMode(ViewMode newMode) throws IllegalArgumentException {
        System.out.println("requesting " + newMode);
        if (clients == null) {
            logger.error(this, "requestMode", "Change to mode with no client list.");
            return false;
        }

        ClientGroup group = clients.getMyGroup();
        // The local client's address is encoded together with the mode, so the stored value
        // records which client made the request.
        short addr = client.getAddress();
        if (group != null) {
            if (this.viewSwitchPolicy.canSwitchTo(newMode, session.getMe())) {
                group.setProperty("view.mode", ViewProtocol.encode(newMode, addr));
                return true;
            } else {
                // disabled view switch request
                return false;
            }
        } else {
            logger.error(this, "requestMode", "Change to mode when not in a group!");
            return false;
        }
    }

    /**
     * Update the view mode from the view mode property of the current group.
     *
     * @param event the event that triggered the update.
     */
    private void updateMode(
            String event) {
        if (clients == null) {
            logger.error(this, "updateMode", "Change to mode with no client list.");
            return;
        }

        ClientGroup group = clients.getMyGroup();
        if (group != null) {
            // A group with no stored mode is treated as WHITEBOARD, encoded with address 0.
            String value = group.getProperty("view.mode", ViewProtocol.encode(ViewMode.WHITEBOARD, (short) 0));
            if (ViewDebug.TRACE.show()) {
                logger.message(this, "updateMode", "Updating mode to " + value + " on " + event);
            }
            api.changeMode(value);
        } else {
            logger.error(this, "updateMode", "Change to mode when not in a group!");
        }
    }

    /** @see com.dormelio.groupware.module.AbstractClientModule#cleanupUI() */
    @Override
    public void cleanupUI() {
        // Withdraws the feature published by setupUI and stops listening for group mode changes.
        if (modeFeature != null) {
            broker.removeFeature(modeFeature);
        }
        clients.removeGroupPropertyChangeListener("view.mode", this);
    }

    /** @see com.dormelio.groupware.module.AbstractClientModule#setupUI() */
    @Override
    public void setupUI() {
        // Setup the view feature
        ViewMode[] modes = ViewMode.values();
        // One value per ViewMode constant, in declaration order, using the constant names as the
        // feature values.
        String[] values = new String[modes.length];
        for (int i = 0; i < modes.length; i++) {
            values[i] = modes[i].name();
        }
        // The initial value is the API's mode at setup time.
        modeFeature = broker.createEnumeratedFeature(this, MODE_PATH, String.class, // Feature Type
                false,
                api.getMode().name(), // Default Value
                values, // Values
                "Mode",
                "The viewing mode of the session");
        // Routes user requests on the feature back to requestValueChange.
        modeFeature.setValueChangeRequestListener(this);

        // Setup the mapping descriptions
        for (String nm : values) {
            // Each mode gets a localized description and display text, keyed by its name plus the
            // suffix.
            modeFeature.setValueDescription(nm, i18n.getStringLegacy(nm + DESCRIPTION));
            modeFeature.setValueText(nm, i18n.getStringLegacy(nm + NAME));
        }
        // The feature is published in a disabled state.
        modeFeature.setEnabled(false);
        broker.addFeature(modeFeature);
    }

    /** @see com.dormelio.groupware.module.AbstractClientModule#attach() */
    @Override
    public void attach() {
        if (ViewDebug.TRACE.show()) {
            logger.message("Attaching view");
        }
        // A fresh client and client list are taken on each attach, and the listeners are
        // registered on them.
        client = clientProvider.get();
        clients = client.getClientList();
        client.addClientGroupListener(this);
        clients.addClientListener(this);
        // The group "view.mode" property and the client-list "chair" property both report to
        // propertyChange.
        clients.addGroupPropertyChangeListener("view.mode", this);
        clients.addPropertyChangeListener("chair", this);
    }

    /** @see com.dormelio.groupware.module.AbstractClientModule#detach() */
    @Override
    public void detach() {
        if (ViewDebug.TRACE.show()) {
            logger.message("Detaching view");
        }

        clients.removeClientPropertyChangeListener("view.mode", this);
        clients.removePropertyChangeListener("chair", this);
        clients.removeClientListener(this);
        client.removeClientGroupListener(this);

        // With these cleared, requestMode and updateMode log an error and return until the next
        // attach.
        clients = null;
        client = null;
    }

    /** Start the module. Register it as an API service. */
    @Override
    public void start() {
        // Provide our API for others to pick up.
        imps.provideAPI(ViewAPI.class, api);
    }

    /**
     * Each value change of the three watched permissions on the local participant re-evaluates the
     * policy, while changes to their defaults are ignored.
     */
    private void setUpViewSwitching() {
        CRPermissionChangeListener listener = new CRPermissionChangeListener() {
            @Override
            public void onPermissionValueChange(CRPermissionChangeEvent e) {
                evalEnabledSwitches();
            }

            @Override
            public void onPermissionDefaultChange(CRPermissionChangeEvent e) {
            }

        };

        String[] permisions = { "ChairPermission", "WebTourPermission", "AppSharePermission" };
        for (String p : permisions) {
            session.getMe().addPermissionChangeListener(p, listener);
        }

        // The API becomes the policy listener, so evaluation results are delivered to it.
        this.viewSwitchPolicy.setViewSwitchPolicyListener(this.api);
        // Each mode is tied to the permission names its rule checks, and the rules are evaluated
        // by the policy.
        this.viewSwitchPolicy.addRule(ViewMode.WHITEBOARD, new ViewSwitchEnabledRule(new String[] {
                "AppSharePermission", "WebTourPermission" }));
        this.viewSwitchPolicy.addRule(ViewMode.APPSHARE, new ViewSwitchEnabledRule(new String[] {
                "AppSharePermission" }));
        this.viewSwitchPolicy.addRule(ViewMode.WEBTOUR, new ViewSwitchEnabledRule(new String[] {
                "WebTourPermission" }));
        // Evaluated once right away so the switch state reflects the permissions held on joining,
        // without waiting for a change.
        evalEnabledSwitches();

    }

    public void evalEnabledSwitches() {
        // Evaluates every registered rule against the local participant.
        this.viewSwitchPolicy.evalPolicy(this.session.getMe());
    }

    /** Stop the module. Revoke the API service. */
    @Override
    public void stop() {
        // Revokes the same instance that start provided, before the reference is cleared.
        imps.revokeAPI(ViewAPI.class, api);
        api = null;
    }

    // Group event
    @Override
    public void clientGroupCreated(ClientGroupEvent event) {
    }

    @Override
    public void clientGroupDeleted(ClientGroupEvent event) {
    }

    @Override
    public void clientGroupChanged(ClientGroupEvent event) {

        // The local client switched groups
        if (event.getClient().isMe()) {
            if (ViewDebug.TRACE.show()) {
                ClientGroup grp = event.getGroup();
                // This read is for the trace message only; updateMode reads the property again.
                String value = grp.getProperty("view.mode", ViewMode.WHITEBOARD.name());
                logger.message(this, "clientGroupChanged", "Setting view mode to " + value
                        + " on entry to group '" + grp.getName() + "'");
            }
            updateMode("group change");
        }
    }

    @Override
    public void clientGroupRenamed(ClientGroupEvent event) {
    }

    @Override
    public void onAddClient(ClientEvent e) {
        // On joining, the mode is taken from the group the client is now in.
        if (e.isMe()) {
            updateMode("join");
        }
    }

    @Override
    public void onRemoveClient(ClientEvent e) {
        // On leaving, the mode is read from whatever group getMyGroup then reports, and an error
        // is logged if there is none.
        if (e.isMe()) {
            updateMode("leave");
        }
    }
}
