/*
 * Runs a shared web tour inside a Swing panel. It builds an embedded browser pane and a set of
 * broker features: the browser view, back and forward, the address bar, publish to chat, the tour
 * guide checkbox, Goto URL and popup preferences. A client with web access who is tour guide
 * broadcasts its own navigations on a channel to address 0. Messages arriving in onChannelData are
 * recorded in tourReq and pushReq, and are applied through doOpen, doPush and doClose unless
 * nonlinear mode holds them back. tourNow tracks what this browser shows, and that record is what
 * keeps a navigation from being sent twice. Injection must finish and setupFeatures and setClient
 * must run before channel, navigation or mode events arrive.
 */
package com.dormelio.groupware.web.module;

import com.dormelio.browser.BrowserPane;
import com.dormelio.browser.NavigationEvent;
import com.dormelio.browser.NavigationListener;
import com.dormelio.browser.UIListener;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.ComponentProvider;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.feature.StringFeature;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.moduleloading.Module;
import com.dormelio.framework.session.CRPermissionFactory;
import com.dormelio.framework.session.CRPermissionScope;
import com.dormelio.framework.session.CRSession;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.imps.PublishUrlAPI;
import com.dormelio.groupware.imps.module.PresentationModeAPI;
import com.dormelio.groupware.module.JinxTerminal;
import com.dormelio.groupware.web.BrowserState;
import com.dormelio.groupware.web.BrowserStateListener;
import com.dormelio.groupware.web.WebDebug;
import com.dormelio.groupware.web.WebProtocol;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.ModeSwitchMessagePane;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.log.LogSupport;
import com.dormelio.util.log.Logger;
import com.dormelio.util.net.URLString;
import com.dormelio.util.net.VClassURI;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;

import javax.swing.JPanel;

/**
 * Bean that drives the shared web tour browser.
 */
@Singleton
public class WebBean extends JPanel implements ChannelListener,
  ChannelDataListener, NavigationListener, PropertyChangeListener
{
    private static final long serialVersionUID = 1L;

    /**
     * Results reported by getInitState. INIT_FAILED is returned when no browser pane could be
     * built; otherwise the pane's own value is passed through.
     */
    public static final byte INIT_FAILED = (byte) -1;

    /**
     * While getInitState reports this value, the tour thread in doOpen polls for up to ten seconds
     * for a final answer.
     */
    public static final byte INIT_UNKNOWN = (byte) 0;

    public static final byte INIT_OK = (byte) 1;

    /**
     * Property names fired by setTitle and setState through the JPanel's property change support.
     */
    public static final String TITLE_PROP = "title";

    public static final String STATE_PROP = "state";

    /**
     * Values held in state. CLOSED means no tour page is open, and in this state an address bar
     * entry starts a tour open through openURL().
     */
    public static final int STATE_CLOSED = 0;

    /**
     * Held by openURL() while it checks the address bar. Every early exit there sets CLOSED again.
     */
    public static final int STATE_GET_URL = 1;

    /**
     * Set once a page has been handed to the embedded pane. Address bar entries then go straight
     * to urlSpecified.
     */
    public static final int STATE_OPEN = 2;

    /**
     * Set when a page went to an external browser. The address listener treats it like OPEN.
     */
    public static final int STATE_EXTERN = 3;

    /**
     * Set just before goBack or goForward so that the address changes they cause are not reopened.
     * The next back or forward enablement callback from the pane returns the state to OPEN.
     */
    public static final int STATE_BACKFWD = 4;

    private static String SEPARATOR = "://";

    /**
     * checkURL accepts only these schemes, compared without regard to case. Index 0 is the default
     * scheme.
     */
    private static String[] PROTOCOLS = { "http", "https" };

    /**
     * Appended to the prefix given to loadPreferences to form the preference key, which is both
     * read and watched.
     */
    static String POPUP_SUPPRESS_PREF = ".popupSuppression";

    private I18n                         i18n = I18n.create(this);

    private Imps                         imps;

    private Logger                       logger;

    /**
     * Supplies the component that popupPrefsFeature hands out on request.
     */
    private Provider<PopupSuppressionPrefsPanel> popupPrefsPanelProvider;

    /**
     * Creates and publishes every feature. It must be injected before setupFeatures runs.
     */
    private FeatureBroker                broker;

    /**
     * Feature handles are created by setupFeatures and set to null by cleanupFeatures. Many
     * callbacks use them without a null check, so they must exist before events arrive.
     */
    private ComponentFeature             browserPaneFeature;

    private ActionFeature                browserBackFeature;

    private ActionFeature                browserFwdFeature;

    private StringFeature                browserAddressFeature;

    private ActionFeature                browserPublishToChatFeature;

    private BooleanFeature               browserTourGuideFeature;

    private ActionFeature                browserGotoURLFeature;

    private ComponentFeature             popupPrefsFeature;

    private DialogParentProvider         parentProv;

    /**
     * Carries the tour channel. setClient installs the protocol and channels on it, and
     * fireChannelData sends through it.
     */
    private JinxTerminal                 terminal = null;

    /**
     * The local client. Its address is compared against TOUR_GUIDE messages and is sent when
     * claiming the guide role. It changes only through changeClient.
     */
    private Client                       client = null;

    /**
     * Client list of the current client. It starts as a list built with no client and becomes null
     * when the client is cleared.
     */
    private ClientList                   clients = new ClientList((Client) null);

    /**
     * Mirrors this client's own webTourFloor property. It is the only input to
     * isWebModeratorCheck, so it gates opening, pushing, closing and publishing.
     */
    private boolean                      webAccess = false;

    /**
     * Embedded browser. It is null when construction failed, and pages then go to the system
     * browser.
     */
    private BrowserPane                  pane = null;

    /**
     * Container returned by the browser feature, built lazily by getBrowserPane. It holds the wait
     * message or the browser, and showWebPane swaps between them.
     */
    private JPanel                       featurePane = null;

    private Component                    webPane = null;

    private JPanel                       messagePane = null;

    private ModeSwitchMessagePane        waitMsgPane = null;

    /**
     * One of the STATE_ constants. It is written only through setState so that a property change
     * is fired.
     */
    private int                          state = STATE_CLOSED;

    private String                       title = "";

    /**
     * When true, tour messages from the server are only recorded, not applied. setNonLinear(false)
     * catches up on them.
     */
    private volatile boolean             nonlinear = false;

    /**
     * True while this client leads the tour. It is volatile because the tour thread reads and
     * clears it off the event thread.
     */
    private volatile boolean             amTourGuide = false;

    /**
     * Becomes false after this client navigates without broadcasting. If it then receives the
     * guide role, syncUp rebroadcasts its pages.
     */
    private volatile boolean             inSync = true;

    /**
     * Kept from the last handleModeSwitch only to choose the wording of the waiting message.
     */
    private volatile boolean             selfInitiated = false;

    /**
     * Cleared on the first entry into web mode, so the automatic guide takeover in
     * handleModeSwitch is tried at most once.
     */
    private boolean                      neverEnteredWeb = true;

    /**
     * Pages this browser currently shows, both top level and per frame. It is updated before a
     * move is broadcast or opened.
     */
    private BrowserState                 tourNow = new BrowserState();

    /**
     * Pages the server last asked for. setNonLinear(false) reconciles it against tourNow.
     */
    private BrowserState                 tourReq = new BrowserState();

    /**
     * Last URL launched in the system browser and last one requested by the server. A request
     * equal to pushNow is not launched again when leaving nonlinear mode.
     */
    private String                       pushNow = null;

    private String                       pushReq = null;

    /**
     * Looked up lazily in doPublishURL and kept once found.
     */
    private PublishUrlAPI                publishAPI = null;

    /**
     * Sends the launch, start and stop announcements that follow tour actions.
     */
    private WebPublisher                 msgPublisher;

    /**
     * Client Provider to be injected
     */
    private ClientProvider               clientProvider;

    /** CREnv session, provided by Guice */
    private CRSession                    session;

    /** Web Tour permission delegate, provided by Guice */
    private WebTourPermissionDelegate    webTourPermissionDelegate;

    /** Interlock boolean for proper address feature handling */
    private boolean                      browserAddressFeatureInterlock = false;

    /** Guards swapping of the message pane and the web pane. */
    private Object                       lock = new Object();


    /**
     * Guice-enabled constructor.
     */
    @Inject
    public WebBean(Logger aLogger)
    {
        // The logger is stored before the pane is built so that the failure path below can log.
        super();
        logger = aLogger;
        // Try to allocate the browser pane.
        // If successful, attach the navigation and UI listeners.
        try
        {
            // If BrowserPane construction throws, pane stays null and getInitState reports
            // INIT_FAILED. The bean then keeps working through the system browser.
            pane = new BrowserPane();
            pane.addNavigationListener(this);
            // Pane callbacks keep the title, the address bar and the back and forward buttons in
            // step with the page.
            pane.addUIListener(new UIListener() {
                public void setPageTitle(String t) {
                    WebBean.this.setTitle(t);

                    // A fresh page title means the address bar matches a real page, so publishing
                    // is allowed again, but only with web access. Editing the address text
                    // disables it again.
                    if(webAccess) {
                        browserPublishToChatFeature.setEnabled(true);
                    }
                }

                public void setCurrentURL(String u) {
                    if (WebDebug.TRACE.show())
                        logger.message(this, "setCurrentURL",
                          "change url from '" +
                          browserAddressFeature.getValue() +
                          "' to '" + u + "'" +
                          " state=" + getState());
                    // Once the tour is closed, URL reports from the pane only bring the waiting
                    // message back and leave the address bar alone.
                    if (getState() == STATE_CLOSED) {
                        showWebPane(false);
                        return;
                    }
                    // about: pages are never mirrored in the address bar and never tracked.
                    if (u.startsWith("about:")) {
                        if (WebDebug.TRACE.show())
                            logger.message(this, "setCurrentURL",
                              "Ignored '" + u + "'");
                        return;
                    }
                    
                    // The interlock makes the address value listener return at once, so showing
                    // the current URL is not taken as a user entry and reopened. It is reset right
                    // after, so it brackets only this one call.
                    browserAddressFeatureInterlock = true;
                    browserAddressFeature.setValue(u);
                    browserAddressFeatureInterlock = false;
                }

                public void setFwdEnabled(boolean enabled) {
                    // A closed tour keeps the button disabled whatever history the pane reports.
                    if (getState() == STATE_CLOSED)
                        enabled = false;
                    if (browserFwdFeature != null)
                        browserFwdFeature.setEnabled(enabled);
                    // A history report from the pane after a back or forward move marks the end of
                    // that move, so the state returns to OPEN.
                    if (getState() == STATE_BACKFWD)
                        setState(STATE_OPEN);
                }

                public void setBackEnabled(boolean enabled) {
                    if (getState() == STATE_CLOSED)
                        enabled = false;
                    if (browserFwdFeature != null)
                        browserBackFeature.setEnabled(enabled);
                    if (getState() == STATE_BACKFWD)
                        setState(STATE_OPEN);
                }
            });
        }
        catch (InstantiationException ex)
        {
            pane = null;
            logger.error(this, "<init>", "Pane construction failed - " + ex);
        }
    }


    /** This is where the FeatureBroker is injected. */
    @Inject
    protected void initFeatureBroker(FeatureBroker aBroker) {
        // Called by Guice after construction. The broker must be set before setupFeatures.
        broker = aBroker;
    }

    /** This is where the PopupSuppressionPrefsPanel provider is injected. */
    @Inject
    public void initPopupPrefsPanelProvider(Provider<PopupSuppressionPrefsPanel> popProv) {
        popupPrefsPanelProvider = popProv;
    }

    /** This is where the WebPublisher is injected. */
    @Inject
    public void initWebPublisher(WebPublisher pub) {
        msgPublisher = pub;
    }

    /** This is where the IMPS facility is injected. */
    @Inject
    public void initImps(Imps i) {
        imps = i;
    }

    /** This is where the DialogParentProvider facility is injected. */
    @Inject
    public void initParentProvider(DialogParentProvider prov) {
        parentProv = prov;
    }

    /** This is where the JinxTerminal is injected. */
    @Inject
    public void initJinxTerminal(JinxTerminal t) {
        // setClient uses the terminal right away, so it must be injected before setClient.
        terminal = t;
    }

    /** This is where the ClientProvider is injected. */
    @Inject
    protected void initClientProvider(ClientProvider cp) {
        clientProvider = cp;
    }

    /** This is where the CREnv Session is injected. */
    @Inject
    protected void initSession(CRSession session) {
        // Used by setClient for permission registration and by the annotation provider. It must be
        // injected before setClient.
        this.session = session;
    }

    /**
     * This is where the {@link WebTourPermissionDelegate} is injected.
     */
    @Inject
    protected void initWebTourPermissionDelegate(
      WebTourPermissionDelegate delegate) {
        webTourPermissionDelegate = delegate;
    }

    // PRIVATE CLASS  ------------------------------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------------------------------------------
    //
    //  Provides client annotations for web tour status.
    //

    private class WebTourAnnotationProvider implements PropertyChangeListener
    {
        /**
         * Runs for client properties registered in setClient. It finds the client that owns the
         * changed property and mirrors that client's webTourActive flag onto its
         * WebTourActivityAnnotation as 1 or 0.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            // clients becomes null when the client is cleared, and then nothing is annotated.
            if (clients == null)
                return;

            String propertyName = evt.getPropertyName();

            // The event source is a property holder. The list resolves which client owns it.
            short ownerId = clients.getPropertyOwner(evt.getSource());
            ClientInfo ci = clients.get(ownerId);

            // Events whose source no client owns are dropped.
            if (ci == null)
                return;

            if (propertyName.equals("webTourActive"))
            {
                // The value is read from the client rather than from the event, and it defaults to
                // false when unset.
                boolean active = ci.getProperty(
                  "webTourActive", false);
                if (active)
                    session.setAnnotationValue(ownerId,
                      "WebTourActivityAnnotation", 1);
                else
                    session.setAnnotationValue(ownerId,
                      "WebTourActivityAnnotation", 0);
            }
        }
    }


    // CLEANUP  ------------------------------------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------------------------------------------
    //
    //  These are the methods that may be called when a BeanModule is
    //  being disposed.

    /**
     * Completely dispose of member components.
     */
    public void dispose()
    {
        // Errors from the pane are logged rather than thrown, so disposal of the bean continues.
        try
        {
            // Dispose the browser pane if one was created.
            if (pane != null)
                pane.dispose();
        }
        catch (Throwable t)
        {
            LogSupport.exception(this, "dispose", t, true);
        }
    }


    // PREFERENCES  --------------------------------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------------------------------------------

    public void loadPreferences(String prefix, Preferences prefs) {
        // If popup suppression is supported then get the value and setup a
        // listener.
        if (isPopupSuppressionSupported()) {

            // Create a property change listener that will ensure the current
            // action state is updated automatically when the preferences change.

            PropertyChangeListener popupSettingListener = new PropertyChangeListener()
            {
                @Override
                public void propertyChange(PropertyChangeEvent ev) {
                    // Suppression is the default when the new value is null or of another type. A
                    // string value is parsed, so anything other than "true" in any case turns
                    // suppression off.
                    boolean suppress = true;
                    Object val = ev.getNewValue();
                    if (val instanceof Boolean)
                        suppress = (Boolean) val;
                    else if (val != null)
                        suppress = Boolean.parseBoolean(val.toString());
                    setPopupSuppression(suppress);
                }
            };

            boolean suppress = true;
            // The listener is registered before the current value is read, so a change made
            // between the two steps is still applied.
            prefs.addSettingChangeListener(prefix + POPUP_SUPPRESS_PREF,
              popupSettingListener);
            // A missing setting defaults to true, which keeps suppression on.
            suppress = prefs.getBooleanSetting(prefix + POPUP_SUPPRESS_PREF,
              true);

            // Now that the setting is in our grasp we can setup the current
            // state of the action.
            setPopupSuppression(suppress);
        }
    }

    // MODE SWITCHING  -----------------------------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------------------------------------------

    protected void handleModeSwitch(boolean modeIsWeb, boolean wasSelfInitiated) {
        // Leaving web mode sends a tour close only when this client caused the switch.
        // selfInitiated is stored first because getWaitingMessage reads it below.
        selfInitiated = wasSelfInitiated;    // for the wait msg

        if (WebDebug.TRACE.show())
            logger.message(this, "handleModeSwitch", "entered");

        if (!modeIsWeb) {
            if (wasSelfInitiated)
                tourClose();
        } else {
            // Disable the control features while we load the component
            browserBackFeature.setEnabled(false);
            browserFwdFeature.setEnabled(false);
            // After these calls the address bar is enabled exactly when webAccess is true. Back
            // and forward stay off until the pane reports history.
            browserAddressFeature.setEnabled(false);
            browserAddressFeature.setEnabled(webAccess);
            // The message is refreshed now because selfInitiated may have just changed.
            getModeSwitchMessagePane().setText(getWaitingMessage());

            // With web access there are three cases. On a first self-initiated entry with the
            // checkbox off, this client becomes guide. If it is already guide with the checkbox
            // on, it rebroadcasts its pages. Otherwise the tour counts as closed and the checkbox
            // becomes wasSelfInitiated, since webAccess is true here.
            if (isWebModeratorCheck()) {
                if (WebDebug.TRACE.show())
                    logger.message(this, "handleModeSwitch",
                      "FYI: we have web permissions");
                // get the flag from the feature value
                boolean tgVal = browserTourGuideFeature.getValue();
                if (WebDebug.TRACE.show())
                    logger.message(this, "handleModeSwitch", "state = "
                      + getState() + " tgVal = " + tgVal + " amTourGuide = "
                      + amTourGuide + " neverEnteredWeb = " + neverEnteredWeb);

                // First self-initiated entry into web mode: become tour guide.

                if (wasSelfInitiated && !tgVal && !amTourGuide && neverEnteredWeb) {
                    if (WebDebug.TRACE.show())
                        logger.message(this, "handleModeSwitch",
                          "Setting self as tourguide" +
                          " (first time here, and self-initiated)");
                    // handleTourGuideValue sets amTourGuide, updates the wait message and sends
                    // this client's address as TOUR_GUIDE.
                    handleTourGuideValue(true);

                } else if (tgVal && amTourGuide) {
                    if (WebDebug.TRACE.show())
                        logger.message(this, "handleModeSwitch",
                          "We're tour guide, so forcing sync");
                    // syncUp rebroadcasts every page this browser shows so that the others catch
                    // up.
                    syncUp();
                } else {
                    setState(STATE_CLOSED);

                    // make sure the tour guide checkbox represents
                    // the tour activity
                    browserTourGuideFeature.setValue(wasSelfInitiated
                      && webAccess);
                }
            } else if (amTourGuide) {
                // Lacking web access, any leftover guide role is given up, which sends the give-up
                // marker to the server.
                if (WebDebug.TRACE.show())
                    logger.message(this, "handleModeSwitch", "returned without"
                      + " web permissions. relinquishing tour guide");
                // if we have run out of perms we should relinquish tour guide
                handleTourGuideValue(false);
            }

            // After the first entry, the automatic guide takeover above is never tried again.
            if (modeIsWeb)
                neverEnteredWeb = false;
        }
    }

    // PRIVATE INITIALIZATION  ---------------------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------------------------------------------

    private Component getBrowserPane() {

        // Builds featurePane once, on the first request from the browser feature or from
        // getModeSwitchMessagePane. Later calls return the same panel.
        if (featurePane == null) {

            String msgText = getWaitingMessage();

            // The feature will contain the web component. We also use this
            // component to contain the message too.
            featurePane = new JPanel(new BorderLayout());
            featurePane.setOpaque(false);

            // Create the wait message pane.
            waitMsgPane = new ModeSwitchMessagePane(msgText);
            messagePane = waitMsgPane.createContainer();
            // The wait message takes the NORTH slot, and the browser goes into CENTER but hidden.
            // showWebPane later decides which of the two stays attached.
            featurePane.add(messagePane, BorderLayout.NORTH);

            // Without a browser pane there is no webPane, and featurePane holds only the message.
            if (pane != null) {
                webPane = pane.getComponent();
                webPane.setVisible(false);
                featurePane.add(webPane, BorderLayout.CENTER);
            }
        }

        return featurePane;
    }

    private ModeSwitchMessagePane getModeSwitchMessagePane() {
        // Build the panes lazily if they do not exist yet.
        if (waitMsgPane == null) {
            // Building the panes here guarantees that callers setting the message text get a
            // non-null pane.
            getBrowserPane();
        }
        return waitMsgPane;
    }

    private void setupBrowserFeature() {
        if (WebDebug.TRACE.show())
            logger.message(this, "setupBrowserFeature", "entered");

        // The component provider defers building the panes until the broker first asks for the
        // component.
        browserPaneFeature = broker.createComponentFeature(this, "/web/browser",
          new ComponentProvider()
          {
              public Component get(ComponentFeature componentFeature)
              {
                  return getBrowserPane();
              }
          }, "No name yet", "No description yet");

        // Disabled by default
        browserPaneFeature.setEnabled(false);
    }

    private void setupBackFwdFeatures() {
        if (WebDebug.TRACE.show())
            logger.message(this, "setupBackFwdFeatures", "entered");

        browserBackFeature = broker.createActionFeature(this, "/web/back", "",
          i18n.getString(StringsProperties.WEBBEAN_BACKTIP));

        // setup the browser back feature
        browserBackFeature.addActionFeatureListener(new ActionFeatureListener()
        {
            public void actionPerformed(ActionFeatureEvent olde)
            {
                if (WebDebug.TRACE.show())
                    logger.message(this, "actionPerformed", "back feature fired");
                // BACKFWD is set before the move so that the address change it causes is ignored
                // by the address listener.
                setState(STATE_BACKFWD);
                pane.goBack();
            }
        });

        browserFwdFeature = broker.createActionFeature(this, "/web/fwd", "",
          i18n.getString(StringsProperties.WEBBEAN_FWDTIP));

        // setup the browser forward feature
        browserFwdFeature.addActionFeatureListener(new ActionFeatureListener()
        {
            public void actionPerformed(ActionFeatureEvent olde)
            {
                if (WebDebug.TRACE.show())
                    logger.message(this, "actionPerformed", "fwd feature fired");
                // Same as back: the state is set first so the resulting address change is not
                // reopened.
                setState(STATE_BACKFWD);
                pane.goForward();
            }
        });

        // set the default button images
        browserBackFeature.setDefaultIcon(i18n.getImage(StringsProperties.WEBBEAN_BACKICON));

        browserBackFeature.setRolloverIcon(i18n.getImage(StringsProperties.WEBBEAN_BACKICON_ROLLOVER));

        browserBackFeature.setPressedIcon(i18n.getImage(StringsProperties.WEBBEAN_BACKICON_PRESSED));

        browserBackFeature.setDisabledIcon(i18n.getImage(StringsProperties.WEBBEAN_BACKICON_DISABLED));

        browserFwdFeature.setDefaultIcon(i18n.getImage(StringsProperties.WEBBEAN_FWDICON));

        browserFwdFeature.setRolloverIcon(i18n.getImage(StringsProperties.WEBBEAN_FWDICON_ROLLOVER));

        browserFwdFeature.setPressedIcon(i18n.getImage(StringsProperties.WEBBEAN_FWDICON_PRESSED));

        browserFwdFeature.setDisabledIcon(i18n.getImage(StringsProperties.WEBBEAN_FWDICON_DISABLED));

        // disabled by default
        browserBackFeature.setEnabled(false);
        browserFwdFeature.setEnabled(false);
    }

    private void setupAddressFeature() {
        if (WebDebug.TRACE.show())
            logger.message(this, "setupBackAddressFeature", "entered");

        // The address feature both shows the current page and accepts typed URLs. One listener
        // handles committed values, the other document metadata.
        browserAddressFeature = broker.createStringFeature(this, "/web/address",
          true, "", "", i18n.getString(StringsProperties.WEBBEAN_ADDRESSBARTIP));

        browserAddressFeature.setAccessibleDescription(
          i18n.getString(StringsProperties.WEBBEAN_ADDRESSBARNAME));

        browserAddressFeature.addValueChangeListener(new MetaDataListener()
        {
            public void metaDataChanged(MetaDataEvent me)
            {
                if( browserAddressFeatureInterlock )
                    // Ignore our own setValue() call
                    return;
                
                // Entering a URL while the waiting message is up brings the browser back into
                // view.
                if(messagePane != null && messagePane.isVisible())
                    showWebPane(true);
                
                String url = browserAddressFeature.getValue();
                if (WebDebug.TRACE.show()) {
                    logger.message( this, "metaDataChanged",
                      "address value changed to '" + url + "' (old = " +
                      me.getOldValue() + " )");
                }

                // Address changes caused by back or forward belong to the browser itself and must
                // not be reopened.
                if ( getState() == STATE_BACKFWD )
                    return;

                // With a page already open, urlSpecified opens the URL in this browser only.
                // Otherwise openURL() runs the presentation, access and guide checks before
                // anything opens.
                if ( getState() == STATE_OPEN || getState()==STATE_EXTERN )
                    urlSpecified(url);
                else
                    openURL();
            }
        });

        browserAddressFeature.addMetaDataListener(new MetaDataListener()
        {
            public void metaDataChanged(MetaDataEvent me)
            {
                // Only DocumentUpdated events are acted on, and other metadata IDs are ignored.
                if (me.getID().equals("DocumentUpdated")) {

                    if(WebDebug.TRACE.show())
                        logger.message(this, "metaDataChanged", "Disabling"
                          + " publish due to URL text modification.");

                    // after the text has been modified, the address bar no
                    // longer matches the page that is shown.
                    browserPublishToChatFeature.setEnabled(false);
                }
            }
        });

        // disabled by default
        browserAddressFeature.setEnabled(false);
    }

    private void setupPublishToChatFeature() {
        if (WebDebug.TRACE.show())
            logger.message(this, "setupPublishToChatFeature", "entered");

        // The publish action stays disabled until a page title arrives with web access, and it
        // goes off again when the address text is edited.
        browserPublishToChatFeature = broker.createActionFeature(this,
          "/web/publishToChat", i18n.getString(StringsProperties.WEBBEAN_PUBLISHURL),
          i18n.getString(StringsProperties.WEBBEAN_PUBLISHURLTIP));

        // setup the browser publish-to-chat feature
        browserPublishToChatFeature.addActionFeatureListener(new ActionFeatureListener()
        {
            public void actionPerformed(ActionFeatureEvent olde)
            {
                if (WebDebug.TRACE.show())
                    logger.message(this, "actionPerformed",
                      "publish to chat action fired");

                doPublishURL();
            }
        });

        // set the default button image
        browserPublishToChatFeature.setDefaultIcon(
          i18n.getImage(StringsProperties.WEBBEAN_PUBLISHURLICON));

        // disabled by default
        browserPublishToChatFeature.setEnabled(false);
    }

    private void setupTourGuideFeature() {
        if (WebDebug.TRACE.show())
            logger.message(this, "setupTourGuideFeature", "entered");

        // allow participant label text to be overridden
        String parts = LabelProps.get(clients, "Label.participants");

        // The checkbox tooltip names the participants with the label text from LabelProps, which
        // may be overridden.
        browserTourGuideFeature = broker.createBooleanFeature(this,
          "/web/tourGuide", true, false,
          i18n.getString(StringsProperties.WEBBEAN_STARTTOUR), i18n.getString(
          StringsProperties.WEBBEAN_STARTTOURTIP, parts));

        browserTourGuideFeature.addValueChangeListener(new MetaDataListener()
        {
            public void metaDataChanged(MetaDataEvent me)
            {
                // Every value change of the checkbox, whether from the user or from code, passes
                // through handleTourGuideValue. That method broadcasts only when the value differs
                // from amTourGuide.
                boolean tgVal = browserTourGuideFeature.getValue();
                handleTourGuideValue(tgVal);
            }
        });

        // disabled by default
        browserTourGuideFeature.setEnabled(false);
    }

    /**
     * @return whether this client is the tour guide
     */
    boolean amTourGuide() {
        return amTourGuide;
    }

    private void handleTourGuideValue(boolean tgVal) {
        // Comparing with amTourGuide prevents echoes. For example, onChannelData sets amTourGuide
        // before it sets the checkbox, so the listener call finds them equal and only logs.
        if (amTourGuide != tgVal) {
            if (WebDebug.TRACE.show())
                logger.message(this, "metaDataChanged",
                  "TourGuide set to " + tgVal + " in state " + getState()
                  + " by user");
            // The flag is set before the message text so that getWaitingMessage picks the tour
            // guide wording.
            amTourGuide = tgVal;

            // change message to "waiting for tour guide"
            getModeSwitchMessagePane().setText(getWaitingMessage());

            // tell the server about the tour guide change
            ChannelDataEvent cde = ChannelDataEvent.getInstance(this,
              (short) 0, WebProtocol.TOUR_GUIDE);
            try {
                DataOutputStream ostr = cde.write();
                // Claiming the role sends this client's address, so client must already be set by
                // setClient.
                if (!amTourGuide)
                    // address -32767 marks that we give up the tour guide
                    ostr.writeShort(-32767);
                else
                    ostr.writeShort(client.getAddress());
                ostr.close();
            } catch (IOException iox) {
                LogSupport.exception(this, "tourGuide actionPerformed", iox,
                  true);
                return;
            }

            // The message goes to the server address 0 through the terminal.
            fireChannelData(cde);

        } else {
            if (WebDebug.TRACE.show())
                logger.message(this, "metaDataChanged",
                  "TourGuide set to " + tgVal + " programmatically in state "
                  + getState());
        }
    }

    private void setupGotoURLFeature() {
        if (WebDebug.TRACE.show())
            logger.message(this, "setupGotoURLFeature", "entered");

        // Goto URL asks the user for a URL and sends it as PUSH_URL. When that message is
        // received, doPush opens it in the system browser.
        browserGotoURLFeature = broker.createActionFeature(this,
          "/web/gotoURL", i18n.getString(StringsProperties.WEBBEAN_SENDTOURL),
          i18n.getString(StringsProperties.WEBBEAN_SENDTOURLTIP));

        // setup the browser gotoURL feature
        browserGotoURLFeature.addActionFeatureListener(new ActionFeatureListener()
        {
            public void actionPerformed(ActionFeatureEvent olde)
            {
                if (WebDebug.TRACE.show())
                    logger.message(this, "actionPerformed", "goToURL action fired");

                pushURL();
            }
        });

        // disabled by default
        browserGotoURLFeature.setEnabled(false);
    }

    private void setupPopupPrefsFeature() {
        if (WebDebug.TRACE.show())
            logger.message(this, "setupPopupFeature", "entered");

        // The feature is always created but is published only when the pane supports the
        // browser.popups property.
        popupPrefsFeature = broker.createComponentFeature(this,
          "/web/popupPrefs", new ComponentProvider()
          {
              public Component get(ComponentFeature componentFeature)
              {
                  return popupPrefsPanelProvider.get();
              }
          }, "No name", "No description");

        if (isPopupSuppressionSupported())
            broker.setFeaturePublished(popupPrefsFeature, true);
    }

    /**
     * Drops the feature references. Only the popup prefs feature is unpublished here, so the
     * others stay published unless publishBrowserControlFeatures(false) ran first. Any later
     * callback that touches these fields needs setupFeatures to run again.
     */
    public void cleanupFeatures() {
        browserPaneFeature = null;
        browserBackFeature = null;
        browserFwdFeature = null;
        browserAddressFeature = null;
        browserPublishToChatFeature = null;
        browserTourGuideFeature = null;
        browserGotoURLFeature = null;
        broker.setFeaturePublished(popupPrefsFeature, false);
        popupPrefsFeature = null;
    }

    public void enableSomeBrowserControlFeatures(boolean enabled) {
        if (WebDebug.TRACE.show())
            logger.message(this, "enableSomeBrowserControlFeatures",
              "enable = " + enabled);
        // Typing addresses is refused during playback even with access. Goto URL follows the flag
        // alone.
        browserAddressFeature.setEnabled(enabled && !isPlayback());
        browserGotoURLFeature.setEnabled(enabled);
    }

    public void publishBrowserControlFeatures(boolean publish) {
        if (WebDebug.TRACE.show())
            logger.message(this, "publishBrowserControlFeatures",
              "publish = " + publish);
        // Without an embedded pane the browser view and its controls are never published.
        if (pane != null) {
            broker.setFeaturePublished(browserPaneFeature, publish);
            broker.setFeaturePublished(browserBackFeature, publish);
            broker.setFeaturePublished(browserFwdFeature, publish);
            broker.setFeaturePublished(browserAddressFeature, publish);
            broker.setFeaturePublished(browserPublishToChatFeature, publish);
            broker.setFeaturePublished(browserTourGuideFeature, publish);
        }
        // The Goto URL button is published even without a browser pane.
        broker.setFeaturePublished(browserGotoURLFeature, publish);
    }

    public void setupFeatures() {
        // Creates all seven features. Their listeners reach across one another at event time, for
        // example the address listener disables the publish feature, so all of them must exist
        // before events flow.
        setupBrowserFeature();
        setupBackFwdFeatures();
        setupAddressFeature();
        setupPublishToChatFeature();
        setupTourGuideFeature();
        setupGotoURLFeature();
        setupPopupPrefsFeature();
    }

    public void onNavigate(NavigationEvent me) {
        // Called by the pane for each navigation, and by the tour thread after a launch in the
        // system browser. A null or empty frame means top level.
        String tourNxt = me.getURL();
        String frm = me.getFrame();

        if (WebDebug.NAVIGATE.show()) {
            logger.message(this, "onNavigate",
              "navigate to '" + tourNxt +
              (frm == null ? "'" : "' in frame '" + frm + "'") +
              " state=" + getState());
        }
        // Navigations while closed are neither tracked nor broadcast.
        if (getState() == STATE_CLOSED)
            return;
        // about: pages are ignored, as in setCurrentURL.
        if (tourNxt.startsWith("about:"))
            return;
        if (frm == null)
            frm = "";
        if (frm.equals("")) {
            // Top-level navigation is broadcast only when the URL differs from tourNow. This
            // avoids re-sending a page that doOpen already recorded. tourNow records the page
            // before it is sent, so the server's echo of the guide's own move opens nothing.
            if (!tourNxt.equals(tourNow.get())) {
                tourNow.navigate(tourNxt);
                // Only a guide with web access broadcasts. Anyone else is marked out of sync, so
                // that becoming guide later triggers syncUp.
                if (webAccess && amTourGuide)
                    tourMove(tourNxt);
                else {
                    if (WebDebug.NAVIGATE.show())
                        logger.message(this, "onNavigate", "Now out of sync");
                    inSync = false;
                }
            }
        } else {
            // Frame navigations are broadcast without a duplicate check. tourNow always tracks
            // what this browser shows, whether or not the move is broadcast, and records it first
            // as above.
            tourNow.navigate(frm, tourNxt);
            if (webAccess && amTourGuide)
                pushFrame(frm, tourNxt);
            else {
                if (WebDebug.NAVIGATE.show())
                    logger.message(this, "onNavigate", "Now out of sync");
                inSync = false;
            }
        }
        
        // Any tracked navigation shows the browser and hides the message. This runs on the event
        // thread because it touches Swing components.
        Runnable r = new Runnable()
        {
            public void run()
            {
                if(webPane != null)
                    webPane.setVisible(true);
                messagePane.setVisible(false);
            }
        };
        SwingRunnerSupport.invokeOnEventThread(r);
    }

    public void onStop() {
        if (WebDebug.TRACE.show())
            logger.message(this, "onStop", "entered");
    }

    public void setTitle(String newTitle) {
        String oldTitle = title;
        title = newTitle;
        // firePropertyChange sends no event when the old and new titles are equal and non-null.
        firePropertyChange(TITLE_PROP, oldTitle, newTitle);
    }

    public String getTitle() {
        return title;
    }

    public void setNonLinear(boolean nl) {
        // Leaving nonlinear mode passes tourNow to tourReq.update with callbacks that open
        // requested pages through doOpen with saving. A stopped request closes the tour through
        // doClose(true), which also broadcasts the close for a client with web access.
        nonlinear = nl;
        if (!nonlinear) {
            tourReq.update(tourNow, new BrowserStateListener()
            {
                public void onNavigate(String url)
                {
                    doOpen(null, url, true);
                }

                public void onFrameNavigate(String frm, String url)
                {
                    doOpen(frm, url, true);
                }

                public void onStop()
                {
                    doClose(true);
                }
            });
            // A pending push is launched only when it differs from the last one launched. If
            // pushReq equals pushNow, nothing happens.
            if (pushReq != null && !pushReq.equals(pushNow))
                doPush(pushReq);
        }
    }

    public void setState(int newState) {
        int oldState = state;
        // Fires STATE_PROP with the old and new ints, and no event is sent when the value is
        // unchanged.
        state = newState;
        firePropertyChange(STATE_PROP, oldState, newState);
    }

    public int getState() {
        return state;
    }

    private void changeClient(Client c) {
        // The same client is a no-op, so the terminal is not re-pointed.
        if (client == c)
            return;
        client = c;
        // Clearing the client also clears clients, which the annotation provider checks.
        clients = client==null ? null : client.getClientList();
        terminal.setClient(c);
    }

    public void setClient(Client c) {
        // A new protocol, its property listeners and the channels are attached to the terminal
        // before the client is handed over.
        WebProtocol proto = new WebProtocol();
        terminal.setProtocol(proto);
        terminal.addProtocolPropertyListeners(this);
        terminal.createChannels(this, this);
        // The lines below use clients, which is null when c is null, so c must not be null here.
        changeClient(c);

        // Annotations for web tour activity
        clients.addPropertyChangeListener((byte) 0,
          new WebTourAnnotationProvider());

        // HACK WebTourPermission
        if (webTourPermissionDelegate != null) {
            // The delegate receives the provider and session before registration. It is then added
            // as a listener for its property both on current clients and as a default for client
            // properties.
            webTourPermissionDelegate.setClientProvider(clientProvider);
            webTourPermissionDelegate.setSession(session);

            // Register the permission with CREnv
            CRPermissionFactory permissionFactory = new CRPermissionFactory(
              "WebTourPermission",
              "WebTourPermission", CRPermissionScope.PARTICIPANT,
              webTourPermissionDelegate);
            session.registerPermission(permissionFactory);

            // Add the permission delegate as a property change listener
            clients.addPropertyChangeListener(webTourPermissionDelegate
              .getPropertyName(), (byte) 0,
              webTourPermissionDelegate);
            
            clients.addDefaultPropertyChangeListener(
              webTourPermissionDelegate.getPropertyName(),
              (byte) 0,
              webTourPermissionDelegate);
        }
        // END HACK WebTourPermission
    }

    public byte getInitState() {
        // Without a pane the result is always INIT_FAILED, and doOpen then launches the system
        // browser.
        if (pane == null)
            return INIT_FAILED;
        else
            return pane.getInitState();
    }

    public void channelStateChanged(ChannelEvent ce) {
        // Only state 2 is acted on, which the log message calls channel down. The tour, pending
        // pushes and the guide role are forgotten locally with no broadcast, and the browser
        // feature is disabled.
        switch (ce.getState()) {
            case 2:
                if (WebDebug.TRACE.show())
                    logger.message(this, "channelStateChanged", "Channel down");
                setState(STATE_CLOSED);
                tourNow.stop();
                tourReq.stop();
                pushNow = null;
                pushReq = null;
                // amTourGuide is cleared before the checkbox, so the checkbox's listener finds the
                // values equal and sends nothing.
                amTourGuide = false;
                browserTourGuideFeature.setValue(false);

                browserPaneFeature.setEnabled(false);
                break;

            default:
                break;
        }
    }

    public void onChannelData(ChannelDataEvent ce) {
        // Only messages from address 0, the same address this bean sends to, are accepted.
        if (ce.getSourceAddress() != 0) {
            logger.error(this, "onChannelData",
              "Web message from source other than server:"
              + ce.getSourceAddress());
            return;
        }
        if (WebDebug.TRACE.show())
            logger.message(this, "onChannelData",
              "getCommand = " + ce.getCommand());
        // Command bytes match the senders in this class. PUSH_URL is a push (pushURL), TOUR_MOVE is a
        // page open (openURL/tourMove), TOUR_CLOSE is a close (tourClose), TOUR_FRM_MOVE is a frame
        // navigation (pushFrame), and TOUR_GUIDE is a tour guide address (handleTourGuideValue).
        switch (ce.getCommand()) {
            case WebProtocol.PUSH_URL:
                try {
                    DataInputStream str = ce.read();
                    // The push is recorded in pushReq even in nonlinear mode, so
                    // setNonLinear(false) can launch it later.
                    pushReq = str.readUTF();
                    str.close();
                    if (!nonlinear)
                        doPush(pushReq);
                } catch (IOException ex) {
                    LogSupport.exception(this, "onChannelData", ex, true);
                }
                break;

            case WebProtocol.TOUR_MOVE:
                try {
                    DataInputStream str = ce.read();
                    String url = str.readUTF();
                    str.close();
                    // A page move clears any pending push and records the request before opening
                    // it.
                    doLocalOpen(url);
                } catch (IOException ex) {
                    LogSupport.exception(this, "onChannelData", ex, true);
                }
                break;

            case WebProtocol.TOUR_CLOSE:
                // tourReq is stopped even in nonlinear mode. doClose(false) closes locally without
                // sending TOUR_CLOSE again.
                tourReq.stop();
                if (!nonlinear)
                    doClose(false);
                break;

            case WebProtocol.TOUR_FRM_MOVE:
                try {
                    DataInputStream str = ce.read();
                    String frm = str.readUTF();
                    String url = str.readUTF();
                    str.close();
                    // The frame request is recorded before it is applied, as with top-level moves.
                    tourReq.navigate(frm, url);
                    if (!nonlinear)
                        doOpen(frm, url, true);
                } catch (Exception ex) {
                    LogSupport.exception(this, "onChannelData", ex, true);
                }
                break;

            case WebProtocol.TOUR_GUIDE:
                try {

                    DataInputStream str = ce.read();
                    short addr = str.readShort();
                    str.close();

                    // With this client at address 5, a message carrying 5 makes it guide. A
                    // message carrying -32767 or any other address clears the role.
                    amTourGuide = (addr == client.getAddress());
                    browserTourGuideFeature.setValue(amTourGuide);

                    // A new guide that had navigated on its own rebroadcasts its pages so that the
                    // tour follows it.
                    if (amTourGuide && !inSync)
                        syncUp();

                } catch (Exception ex) {
                    LogSupport.exception(this, "onChannelData", ex, true);
                }
                break;
        }
    }

    /**
     * Shared by TOUR_MOVE handling and by openURL(String) for a client that is not guide. It
     * clears pushReq, records the request and opens it at once unless nonlinear.
     */
    private void doLocalOpen(String url) {
        pushReq = null;
        tourReq.navigate(url);
        if (!nonlinear)
            doOpen(null, url, true);
    }

    private void syncUp() {
        // tourNow.update is given null and callbacks that broadcast pages: top-level pages through
        // tourMove and frames through pushFrame. A stopped state sends nothing.
        tourNow.update(null, new BrowserStateListener()
        {
            public void onStop()
            {
                return;
            }

            public void onFrameNavigate(String frm, String url)
            {
                if (WebDebug.TRACE.show())
                    logger.message(this, "onFrameNavigate",
                      "out of sync. pushFrame " + url);
                pushFrame(frm, url);
            }

            public void onNavigate(String url)
            {
                if (WebDebug.TRACE.show())
                    logger.message(this, "onFrameNavigate",
                      "out of sync. tourMove " + url);
                tourMove(url);
            }
        });
    }

    private void doPush(String url) {
        if (WebDebug.NAVIGATE.show())
            logger.message(this, " doPush", "push to URL '" + url + "'");

        // pushNow is set before the launch so that setNonLinear can compare later requests with
        // it.
        pushNow = url;

        // The launch runs on a worker thread so that starting the system browser does not block
        // the caller. Failures show a dialog.
        class PushThread extends WorkerThread
        {
            private String url;

            public PushThread(String aUrl)
            {
                super("WebTour PushThread");
                url = aUrl;
            }

            public void run()
            {
                try {
                    // checkURL may add the default scheme, or reject the URL, and a rejection
                    // lands in the dialog below.
                    url = checkURL(url);
                    BrowserUtil.gotoURL(url);
                    
                    // Announce that the website was launched.
                    msgPublisher.sendLaunchWebsiteMessage(url);                  
                }
                catch (Exception ex) {
                    ModalDialog.showMessageDialog(parentProv.getDialogParent(), i18n.getString(
                    StringsProperties.WEBBEAN_CANTLAUNCHBROWSERMSG, url, 
                    ex.getMessage()), i18n.getString(
                    StringsProperties.WEBBEAN_CANTLAUNCHBROWSERTITLE),
                    0);
                }
            }
        }

        new PushThread(pushNow).start();
    }

    /**
     * save controls whether the page is recorded in tourNow before it opens. Every caller in this
     * class passes true.
     */
    private void doOpen(String frm, String url, boolean save) {
        if (WebDebug.NAVIGATE.show())
            logger.message(this, "doOpen",
              "open '" + url + (frm == null ? "" : "' in frame '" + frm + "'"));
        // Nothing happens when the target equals what tourNow already shows for that frame, for
        // example a TOUR_FRM_MOVE naming a URL that frame already shows.
        if (!url.equals(tourNow.get(frm))) {
            // Opening a requested page counts as being back in sync.
            inSync = true;
            // Recording the page before the pane reports it means the resulting onNavigate finds
            // it in tourNow and does not rebroadcast it.
            if (save)
                tourNow.navigate(frm, url);

            class TourThread extends WorkerThread
            {
                String frm;

                String url;

                public TourThread(String aFrm, String aUrl)
                {
                    super("WebTour TourThread");
                    frm = aFrm;
                    url = aUrl;
                }

                public void run()
                {
                    try {
                        // The init state is sampled once before opening. The poll below reads it
                        // again.
                        byte initState = getInitState();
                        if (frm == null) {
                            // about: pages skip checkURL, which would reject their scheme.
                            if (!url.startsWith("about:"))
                                url = checkURL(url);
                            
                            if(webPane != null && !webPane.isVisible())
                                showWebPane(true);

                            // open externally if there is no embedded browser
                            if (initState != INIT_FAILED) {
                                // Any state other than FAILED, including UNKNOWN, tries the
                                // embedded pane first.
                                pane.openURL(url);
                                setState(STATE_OPEN);
                            } else {
                                BrowserUtil.gotoURL(url);
                                setState(STATE_EXTERN);
                                // an external launch gives no navigation
                                // callback, so issue a navigate event.
                                onNavigate( new NavigationEvent(this, url) );
                            }

                            // Announce that the tour page was opened.
                            msgPublisher.sendStartWebTourMessage(url);

                        } else {
                            // Frame opens need the embedded pane. When the pane failed they do
                            // nothing.
                            if (initState != INIT_FAILED)
                                pane.openURL(frm, url);
                        }

                        // While the browser init state is unknown, poll for up
                        // to ten seconds. If it then failed, the tour guide
                        // pushes the URL to everyone; others open it externally.

                        if (initState == INIT_UNKNOWN) {
                            // The thread sleeps at most 1000 ms at a time until 10000 ms have
                            // passed or the state leaves UNKNOWN, which makes at most about ten
                            // wakeups.
                            long limit = System.currentTimeMillis() + 
                              10000;
                            do {
                                long now = System.currentTimeMillis();
                                long delay = limit - now;
                                if (delay <= 0)
                                    break;

                                try {
                                    Thread.sleep(Math.min(1000, delay));
                                } catch (InterruptedException ex) {
                                    // keep polling
                                }
                            } while (getInitState() == INIT_UNKNOWN);

                            if (getInitState() == INIT_FAILED) {
                                if (amTourGuide) {

                                    // pushURL checks web access itself and shows a dialog instead
                                    // when access is gone.
                                    pushURL(url); // Let everyone else see the URL

                                    // Clearing amTourGuide before the checkbox keeps the
                                    // checkbox's listener from sending a give-up message.
                                    amTourGuide = false;
                                    browserTourGuideFeature.setValue(false);
                                } else {
                                    setState(STATE_EXTERN);
                                    BrowserUtil.gotoURL(url);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Any failure, including a URL rejected by checkURL, shows the
                        // cannot-launch dialog and sets the state to CLOSED.
                        ModalDialog.showMessageDialog(parentProv.getDialogParent(), i18n.getString(
                          StringsProperties.WEBBEAN_CANTLAUNCHBROWSERMSG, url, 
                          ex.getMessage()), i18n.getString(
                          StringsProperties.WEBBEAN_CANTLAUNCHBROWSERTITLE),
                          0);
                        setState(STATE_CLOSED);
                    }
                }
            }
            new TourThread(frm, url).start();
        }
    }

    /**
     * Tears down the tour locally. callTourClose also broadcasts TOUR_CLOSE, and TOUR_CLOSE
     * handling passes false so a received close is not sent back out.
     */
    private void doClose(boolean callTourClose) {
        if (WebDebug.TRACE.show())
            logger.message(this, "doClose", "entered");

        browserTourGuideFeature.setValue(false);

        // The pane is stopped only if a page was open.
        if (state != STATE_CLOSED) {

            if (pane != null)
                pane.stop();
        }
        amTourGuide = false;
        browserPaneFeature.setEnabled(true);
        tourReq.stop();
        tourNow.stop();
        pushReq = null;
        pushNow = null;
        if (callTourClose)
            tourClose();
        setState(STATE_CLOSED);

        // Uses the same interlock as setCurrentURL, so clearing the bar does not start openURL().
        browserAddressFeatureInterlock = true;
        browserAddressFeature.setValue("");
        browserAddressFeatureInterlock = false;
        browserFwdFeature.setEnabled(false);
        browserBackFeature.setEnabled(false);

        msgPublisher.sendStopWebTourMessage();
    }

    /**
     * Interactive Goto URL. It refuses while a module is being presented; otherwise it asks for a
     * URL and passes it to pushURL(String).
     */
    public void pushURL() {
        if (WebDebug.TRACE.show())
            logger.message(this, "pushURL", "entered");

        // find out if we're presenting
        PresentationModeAPI presentationAPI = imps.findBest(
          PresentationModeAPI.class);

        // If we are presenting a module, then we will tell the user that
        // they can't do a go to URL right now.
        if (presentationAPI != null && presentationAPI.isPresenting()) {

            Module pm = (Module) presentationAPI.getPresentedModule();

            if (pm != null) {
                // Show a dialog to tell the user that we cannot do a goto URL
                // while presenting any feature.

                String msg = i18n.getStringLegacy("WebBean.noGoToUrlWhilePresentingMsg", 
                  new Object[] {getPresentedModuleTitle(pm)});
                String title = i18n.getStringLegacy("WebBean.noGoToUrlWhilePresentingTitle");
                ModalDialog.showMessageDialogAsync(15,
                  parentProv.getDialogParent(), msg, title, 
                  0);

                // Bail out
                return;
            }
        }

        String url = ModalDialog.showInputDialog(parentProv.getDialogParent(),
          i18n.getString(StringsProperties.WEBBEAN_ENTERURLPLEASE),
          i18n.getString(StringsProperties.WEBBEAN_ENTERGOTOURLTITLE),
          3);

        // Cancel returns null and blank input is dropped, so no empty push is ever sent.
        if (url == null || url.trim().equals(""))
            // no push with an empty string
            return;

        pushURL(url);
    }

    /**
     * Retrieve the title of the given presented module using reflection.
     *
     * @param pm presented Module
     * @return String module title
     */
    private String getPresentedModuleTitle(Module pm) {
        // Reflection finds any public no-argument getTitle on the runtime class. A missing method,
        // a failing call or a null result gives "N/A".
        Object value = getMethodValue(pm, "getTitle", new Class<?>[] {}, new Object[] {});

        return value != null ? value.toString() : "N/A";
    }

    /**
     * Retrieve the result of the given method call using reflection
     *
     * @param owner Object owner of the method
     * @param methodName String method name
     * @param params Class<?>[] parameters for the method call
     * @param args Object[] arguments for the method call
     * @return Object result of the method call
     */
    private Object getMethodValue(Object owner, String methodName, Class<?>[] params, Object[] args) {
        if (owner != null) {
            Method method = getMethod(owner.getClass(), methodName, params);
            try {
                // When getMethod found nothing, invoking on null throws, and the catch turns that,
                // like any other failure, into null.
                return method.invoke(owner, args);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Get a method using reflection
     *
     * @param clazz Class<?> Class with the method
     * @param methodName String Name of the method to retrieve
     * @param params Class<?>[] The parameters of the desired method
     * @return Method
     */
    private Method getMethod(Class<?> clazz, String methodName, Class<?>[] params) {
        Method method = null;

        try {
            // Class.getMethod finds only public methods, inherited ones included.
            method = clazz.getMethod(methodName, params);
        } catch (NoSuchMethodException e) {
            method = null;
        }

        return method;
    }

    /**
     * Opens the address bar's URL as a tour page. Every early exit sets CLOSED. When
     * openURL(String) goes ahead, the state stays GET_URL until a later step changes it.
     */
    public void openURL() {
        if (WebDebug.TRACE.show())
            logger.message(this, "openURL", "entered");

        // find out if we're presenting
        PresentationModeAPI presentationAPI = imps.findBest(
          PresentationModeAPI.class);

        // If we are presenting a module, then we will tell the user that
        // they can't do a get URL right now.
        if (presentationAPI != null && presentationAPI.isPresenting()) {

            Module pm = (Module) presentationAPI.getPresentedModule();

            if (pm != null) {

                // Don't let multiple requests happen.
                setState(STATE_GET_URL);

                try {
                    // Show a dialog to tell the user that we cannot do
                    // a get URL while presenting any feature.
                    String msg = i18n.getString(
                      StringsProperties.WEBBEAN_NOTWHILEPRESENTINGMSG,
                      getPresentedModuleTitle(pm));
                    String title = i18n.getString(
                      StringsProperties.WEBBEAN_NOTWHILEPRESENTINGTITLE);

                    ModalDialog.showMessageDialogAsync(
                      15, parentProv.getDialogParent(), msg,
                      title, 0);
                } finally {
                    // Make sure that state is always reset.
                    setState(STATE_CLOSED);
                }

                // Bail out
                return;
            }
        }

        setState(STATE_GET_URL);

        String url = browserAddressFeature.getValue();
        if (url == null || url.trim().equals("")) {
            // no open with an empty string
            setState(STATE_CLOSED);
            return;
        }
        // Without a working embedded browser, the URL is sent as a push into system browsers
        // instead of a tour move.
        if (pane == null) {
            setState(STATE_CLOSED);
            pushURL(url);
        } else {
            if(pane.getInitState() == INIT_FAILED) {
                setState(STATE_CLOSED);
                pushURL(url);
            } else {
                openURL(url);
            }
        }
    }
    
    private void fireChannelData( ChannelDataEvent evt )
    {
        // Every message goes to address 0 with the same flags, and onChannelData accepts only
        // messages from address 0.
        terminal.fireChannelData( (short) 0, evt, true,
          (byte) 0);
    }


    // OPEN - TOURGUIDE ---------------------------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------------------------------------------

    void openURL(String url) {
        if (WebDebug.NAVIGATE.show())
            logger.message(this, "openURL", "open '" + url + "'");
        // Requires web access. Without it the user gets a dialog and the state returns to CLOSED.
        if (!isWebModeratorCheck()) {
            displayNotModerator();
            setState(STATE_CLOSED);
            return;
        }
        try {
            // A rejected URL shows its reason and ends the request with the state CLOSED.
            url = checkURL(url);
        } catch (MalformedURLException ex) {
            ModalDialog.showMessageDialog(parentProv.getDialogParent(), i18n.getString(
              StringsProperties.WEBBEAN_BADURLMSG, url, ex.getMessage()), i18n.getString(
              StringsProperties.WEBBEAN_BADURLTITLE), 0);
            setState(STATE_CLOSED);
            return;
        }
        // A client that is not guide opens the page only for itself, with no broadcast. A guide
        // sends TOUR_MOVE and opens nothing here, because pages open only through TOUR_MOVE
        // handling in onChannelData.
        if (!amTourGuide) {
            doLocalOpen(url);
        } else {
            amTourGuide = true;
            browserTourGuideFeature.setValue(true);
            ChannelDataEvent event = ChannelDataEvent.getInstance(this,
              (short) 0, WebProtocol.TOUR_MOVE);
            DataOutputStream str = event.write();
            try {
                str.writeUTF(url);
                str.close();
                fireChannelData(event);
            } catch (Exception ex) {
                LogSupport.exception(this, "openURL(String)", ex, true);
            }
        }

    }

    void goToURL(String url) {
        if (WebDebug.NAVIGATE.show())
            logger.message(this, "goToURL", "go to '" + url + "'");
        // Opens the page directly in the pane, bypassing checkURL, tourNow and the channel. The
        // pane's navigation callback does the tracking afterwards.
        if (pane != null)
            pane.openURL(url);
    }


    // PUSH ----------------------------------------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------------------------------------------

    public void pushURL(String url) {
        if (WebDebug.NAVIGATE.show())
            logger.message(this, "pushURL", "push '" + url + "'");
        // Requires web access, like openURL(String), but leaves the state untouched.
        if (!isWebModeratorCheck()) {
            displayNotModerator();
            return;
        }
        try {
            url = checkURL(url);
        } catch (MalformedURLException ex) {
            ModalDialog.showMessageDialog(parentProv.getDialogParent(), i18n.getString(
              StringsProperties.WEBBEAN_BADURLMSG, url, ex.getMessage()), i18n.getString(
              StringsProperties.WEBBEAN_BADURLTITLE), 0);
            return;
        }
        // PUSH_URL is handled by onChannelData as a push into an external browser.
        ChannelDataEvent event = ChannelDataEvent.getInstance(this,
          (short) 0, WebProtocol.PUSH_URL);
        DataOutputStream str = event.write();
        try {
            str.writeUTF(url);
            str.close();
            fireChannelData(event);
        } catch (Exception ex) {
            LogSupport.exception(this, "pushURL(String)", ex, true);
        }
    }


    // TOURGUIDE (moving) --------------------------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------------------------------------------

    private void tourMove(String url) {
        if (WebDebug.NAVIGATE.show())
            logger.message(this, "tourMove", "move to '" + url + "'");
        // TOUR_MOVE is read by onChannelData, which opens the URL through doLocalOpen.
        ChannelDataEvent event = ChannelDataEvent.getInstance(this,
          (short) 0, WebProtocol.TOUR_MOVE);
        // Unlike openURL(String), this has no access or guide check. onNavigate checks both, and
        // syncUp runs only after amTourGuide was found true.
        DataOutputStream str = event.write();

        try {
            str.writeUTF(url);
            str.close();
            fireChannelData(event);

            // Announce the new tour page.
            msgPublisher.sendStartWebTourMessage(url);
            
        } catch (Exception ex) {
            LogSupport.exception(this, "push", ex, true);
        }
    }


    // TOURGUIDE (frames) --------------------------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------------------------------------------

    private void pushFrame(String frm, String url) {
        if (WebDebug.NAVIGATE.show())
            logger.message(this, "pushFrame", "push '" + url +
              "' in frame '" + frm + "'");
        ChannelDataEvent event = ChannelDataEvent.getInstance(this,
          (short) 0, WebProtocol.TOUR_FRM_MOVE);
        DataOutputStream str = event.write();
        try {
            // The frame name is written before the URL, matching the read order in TOUR_FRM_MOVE
            // handling.
            str.writeUTF(frm);
            str.writeUTF(url);
            str.close();
        } catch (Exception ex) {
            LogSupport.exception(this, "pushFrame", ex, true);
        }
        fireChannelData(event);
    }


    // TOURGUIDE (close) ---------------------------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------------------------------------------

    public void tourClose() {
        if (WebDebug.TRACE.show())
            logger.message(this, "tourClose", "entered");
        // Only a client with web access sends the close. The message has no body; the command
        // alone carries the meaning.
        if (isWebModeratorCheck()) {
            ChannelDataEvent event = ChannelDataEvent.getInstance(this,
              (short) 0, WebProtocol.TOUR_CLOSE);
            fireChannelData(event);
        }
    }

    // PRIVATE UTILITY -----------------------------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------------------------------------------

    String checkURL(String str) throws MalformedURLException
    {
        // add default protocol if necessary
        // AND if it's not a known protocol then throw exception
        int sep = str.indexOf(SEPARATOR);
        if (sep < 0)
            str = PROTOCOLS[0] + SEPARATOR + str;
        URLString url = new URLString(str);
        // A missing or empty path is set to "/".
        if (url.getPath() == null || url.getPath().length() < 1)
            url.setPath("/");

        String protocol = url.getProtocol();
        // The scheme is compared without regard to case. Any scheme outside PROTOCOLS throws
        // MalformedURLException with a localized message.
        for (int i = 0; i < PROTOCOLS.length; i++) {
            if (protocol.equalsIgnoreCase(PROTOCOLS[i]))
                return url.toString();
        }

        throw new MalformedURLException(i18n.getString(
          StringsProperties.WEBBEAN_INVALIDPROTOCOL, protocol));
    }


    // CLIENT PROPERTY EVENT LISTENER --------------------------------------------------------------------------------------

    public void propertyChange(PropertyChangeEvent e)
    {
        // Property change events from client objects

        String prop = e.getPropertyName();

        // Only webTourFloor changes concern this bean, and a null new value is ignored.
        if (!prop.equals("webTourFloor"))
            return;
        if (e.getNewValue() == null)
            return;

        boolean newWebAccess = (Boolean) e.getNewValue();

        short myAddress = client.getAddress();
        ClientInfo srcClientInfo = ((ClientInfo) e.getSource());
        short srcAddress = srcClientInfo.getAddress();
        // Changes for other clients are ignored, because only this client's own floor sets
        // webAccess.
        if (myAddress != srcAddress)
            return;

        // A repeated event with the same value does nothing, so the features are not toggled
        // again.
        if (e.getOldValue() != null
          && (Boolean) e.getOldValue() == newWebAccess)
            return;

        webAccess = newWebAccess;
        enableSomeBrowserControlFeatures(webAccess);

        Runnable r = new Runnable()
        {
            public void run()
            {
                // Repaint the browser content after the access change.
                if(pane != null)
                    pane.repaintContent();
            }
        };
        // need a timer to repaint the pane
        LightweightTimer timer = new LightweightTimer(LightweightTimer.CONTEXT_SWING, r);
        // wait a while before firing off the repaint
        timer.scheduleIn(200);

        // update the tourguide checkbox for the new access
        if (!webAccess) {
            // Losing access drops the guide role and hides the checkbox. Because amTourGuide is
            // cleared first, the checkbox reset sends no message. Gaining access only shows and
            // enables the checkbox and leaves its value alone.
            amTourGuide = false;
            browserTourGuideFeature.setValue(false);
            browserTourGuideFeature.setEnabled(false);
            broker.setFeaturePublished(browserTourGuideFeature, false);
        } else {
            browserTourGuideFeature.setEnabled(true);
            broker.setFeaturePublished(browserTourGuideFeature, true);
        }
    }

    public void urlSpecified(String url)
    {
        try {
            // Used while a page is open. With a pane, the URL opens only in this browser, and the
            // resulting onNavigate decides whether to broadcast it. Without a pane,
            // openURL(String) applies its access and guide checks.
            String checkedURL = checkURL(url);
            if (pane != null) {
                pane.openURL(checkedURL); // local, non-channel open
                
            } else {
                openURL(checkedURL); // opens and sends over the channel
            }
        } catch (MalformedURLException ex) {
            String title = i18n.getString(
              StringsProperties.WEBBEAN_BADURLTITLE);
            String msg = i18n.getString(StringsProperties.WEBBEAN_BADURLMSG,
              url, ex.getMessage());
            // This error dialog is parented to the bean itself rather than to the dialog parent
            // provider.
            ModalDialog.showMessageDialogAsync(-1,
              this, msg, title, 0);
        }
    }

    protected boolean isWebModeratorCheck()
    {
        // Moderator rights here are exactly the webTourFloor flag. Being protected, the method may
        // be overridden.
        return webAccess;
    }

    private void displayNotModerator()
    {
        ModalDialog.showMessageDialogAsync(-1,
          parentProv.getDialogParent(),
          i18n.getString(StringsProperties.WEBBEAN_NOTMODERATORMESSAGE),
          i18n.getString(StringsProperties.WEBBEAN_NOTMODERATORTITLE),
          0);
    }

    public void doPublishURL()
    {
        // Without web access this function is disabled; tell the user
        // as much, and bail.
        if (!isWebModeratorCheck()) {
            displayNotModerator();
            return;
        }

        // Look up the publish API lazily.
        if (publishAPI == null)
            publishAPI = imps.findBest(PublishUrlAPI.class);

        // What gets published is the address bar text rather than the pane's page. It is
        // normalized by checkURL and must then parse as a VClassURI.
        String addressBarString = browserAddressFeature.getValue();
        if (publishAPI != null && addressBarString != null) {

            try {

                VClassURI uri;
                String urlText;

                // Only publish strings that form a valid URI.
                uri = new VClassURI(checkURL(addressBarString));
                urlText = uri.toString();

                if (WebDebug.TRACE.show())
                    logger.message(this, "doPublishURL",
                      "published '" + urlText + "' to chat");
                publishAPI.publishURL(urlText);
            } catch (Exception ex) {
                // Any failure, including a missing scheme or one outside PROTOCOLS, is only logged
                // and shows no dialog.
                LogSupport.log("Attempted to publish invalid URI: "
                  + addressBarString);
            }
        }
    }

    boolean isPopupSuppressionSupported()
    {
        // With no pane, suppression counts as unsupported, so loadPreferences installs no listener
        // and the prefs feature is not published.
        if (pane == null)
            return false;
        return pane.isPropertySupported("browser.popups");
    }

    private void setPopupSuppression(boolean suppress)
    {
        // Without a pane, or without support for the property, the call does nothing.
        if (pane == null)
            return;
        if (pane.isPropertySupported("browser.popups"))
            pane.setProperty("browser.popups", suppress);
    }

    /**
     * Show the web pane or the waiting message.
     *
     * @param showWebPane Whether to show the web browser.
     */
    private void showWebPane(final boolean showWebPane) {
        // The swap runs on the Swing thread through a 10 ms timer, under lock so that overlapping
        // swaps do not interleave.
        Runnable r = new Runnable()
        {
            public void run()
            {
                synchronized (lock) {
                    if (showWebPane) {
                        // The z-order test tells whether messagePane is still a child, and it is
                        // replaced only then, so repeated calls change nothing.
                        if (featurePane.getComponentZOrder(messagePane) > -1) {
                            featurePane.remove(messagePane);
                            featurePane.add(webPane, BorderLayout.CENTER);
                        }
                    } else {
                        if (featurePane.getComponentZOrder(webPane) > -1) {
                            featurePane.remove(webPane);
                            featurePane.add(messagePane, BorderLayout.NORTH);

                            // Set the controls here so that the address bar does not get
                            // disturbed when we start waiting.
                            enableSomeBrowserControlFeatures(webAccess);
                        }
                    }

                    // Visibility is set even when no swap took place, so a component stays in sync
                    // with the requested view.
                    messagePane.setVisible(! showWebPane);
                    webPane.setVisible(showWebPane);
                    
                    featurePane.revalidate();
                    featurePane.repaint();

                    if (WebDebug.TRACE.show())
                        logger.message(this, "showWebPane", showWebPane + " " +
                          webPane.isVisible() + " " + messagePane.isVisible());
                }
            }
        };
        // defer the pane swap briefly with a timer
        LightweightTimer timer = new LightweightTimer(LightweightTimer.CONTEXT_SWING, r);
        timer.scheduleIn(10);
    }

    /**
     * Picks the tour guide wording whenever selfInitiated or amTourGuide is set, and the general
     * wording otherwise. Callers fetch it again after either flag changes so that the text stays
     * current.
     */
    private String getWaitingMessage()
    {
        // Make a general waiting message.
        String waitingMessage = i18n.getString(StringsProperties.WEBBEAN_WAITMSG);

        // A self-initiated switch or an active tour guide gets the
        // tour guide version of the message.
        if (selfInitiated ||
            (!selfInitiated && amTourGuide)) {
            waitingMessage = i18n.getString(
              StringsProperties.WEBBEAN_WAITMSG_TOURGUIDE);
        }

        // Return the message.
        return waitingMessage;
    }
    
    public boolean isPlayback()
    {
        // Returns false when there is no provider or no current client. Otherwise it returns true
        // only for a playback connection.
        return (clientProvider != null && clientProvider.get() != null)
                ? clientProvider.get().getConnectionType().
                equals(Connection.Type.PLAYBACK_CLIENT)
                : false;
    }
}
