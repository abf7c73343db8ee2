package com.dormelio.groupware.web.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.session.CRSession;
import com.dormelio.groupware.imps.PlaybackTimeListener;
import com.dormelio.groupware.imps.PresentationModeAPI;
import com.dormelio.groupware.imps.view.ViewAPI;
import com.dormelio.groupware.imps.view.ViewMode;
import com.dormelio.groupware.imps.view.ViewModeEvent;
import com.dormelio.groupware.imps.view.ViewModeListener;
import com.dormelio.groupware.module.AbstractClientModule;
import com.dormelio.groupware.module.PermissionFeatureFactory;
import com.dormelio.groupware.module.PresentableView;
import com.dormelio.groupware.web.WebDebug;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.VersionManager;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;

/**
 * <p>
 * Title: WebModule
 * </p>
 * 
 * <p>
 * Description: A core Module that carries out web-tour functions.
 * </p>
 */

@Singleton
public class WebModule extends AbstractClientModule implements PreferencesPanelOwner, ModulePublisherInfo,
PlaybackTimeListener, PropertyChangeListener, ViewModeListener
{
    /* Feature Broker instance */
    private FeatureBroker broker;
    private ClientProvider clientProvider;

    /**
     * The name comes from the runtime class, so a subclass gets its own preference keys, e.g.
     * "com.dormelio.groupware.web.module.WebModule" for this class.
     */
    private final String prefix = this.getClass().getName();

    I18n i18n = I18n.create(this);
    ClientList clients = null;

    WebBean webBean = null;

    private Provider<WebBean> beanProvider;

    private Imps imps;

    private ContentCapture contentCapture;

    private CRSession session;

    private Preferences preferences;

    private PermissionFeatureFactory permissionFeatureFactory;

    private ConferencingEngine confEngine;

    private Provider<StartWebTourCmd> startWebTourCmd;

    private Provider<StopWebTourCmd> stopWebTourCmd;

    private Provider<PublishWebTourURLToChatCmd> publishWebTourURLToChatCmd;

    private Provider<PushURLCmd> pushURLCmd;

    private WebPublisher msgPublisher;

    private Logger logger;

    /**
     * The web tour as a moderator presents it (View > Present...), and the presentation module's
     * API, which the older modules' registry holds.
     */
    private PresentableView tourView;

    private PresentationModeAPI presentation;

    private ClientListener clientListener;

    private ClientInfo floorClient;

    private PropertyChangeListener floorListener;


    public WebModule()
    {

    }

    @Inject
    public void initContentCaptureProvider(ContentCaptureProvider contentCaptureProvider)
    {
        contentCapture = contentCaptureProvider.get();
    }

    @Inject
    protected void initPermissionFeatureFactory(PermissionFeatureFactory permissionFeatureFactory)
    {
        this.permissionFeatureFactory = permissionFeatureFactory;
    }

    @Inject
    protected void initSession(CRSession session)
    {
        this.session = session;
    }

    @Inject
    protected void initPreferences(Preferences prefs)
    {
        this.preferences = prefs;
    }

    @Inject
    public void initConferencingEngine(ConferencingEngine ce)
    {
        confEngine = ce;
    }

    @Inject
    public void initStartWebTourCmd(Provider<StartWebTourCmd> cp)
    {
        startWebTourCmd = cp;
    }

    @Inject
    public void initStopWebTourCmd(Provider<StopWebTourCmd> cp)
    {
        stopWebTourCmd = cp;
    }

    @Inject
    public void initPublishWebTourURLToChatCmd(Provider<PublishWebTourURLToChatCmd> cp)
    {
        publishWebTourURLToChatCmd = cp;
    }

    @Inject
    public void initPushURLCmd(Provider<PushURLCmd> cp)
    {
        pushURLCmd = cp;
    }

    @Inject
    public void initWebPublisher(WebPublisher pub)
    {
        msgPublisher = pub;
    }

    @Inject
    public void initLogger(Logger logger)
    {
        this.logger = logger;
    }

    /**
     * The prefix to be used to build keys for the preferences.
     */
    public String getPrefix()
    {
        return prefix;
    }

    @Override
    public String getTitle()
    {
        return i18n.getString(StringsProperties.WEBMODULE_TITLE);
    }

    /**
     * The icon of this module.
     */
    public Icon getIcon()
    {
        return (i18n.getIcon(StringsProperties.WEBMODULE_ICON));
    }

    @Inject
    protected void initFeatureBroker(FeatureBroker broker)
    {
        this.broker = broker;
    }

    @Inject
    protected void initClientProvider(ClientProvider clientProvider)
    {
        this.clientProvider = clientProvider;
    }

    @Inject
    protected void initVersionManager(VersionManager versionManager)
    {
        // Registration with the version manager happens during injection, before start or attach.
        versionManager.registerComponent(this);
    }

    @Inject
    protected void initWebBeanProvider(Provider<WebBean> bp)
    {
        beanProvider = bp;
    }

    @Inject
    protected void initImps(Imps imps)
    {
        this.imps = imps;
    }

    public void setupUI()
    {
        // bind the Features to the corresponding Commands,
        // then make and publish the browser control features

        if (WebDebug.TRACE.show()) {
            logger.message(this, "setupUI", "entered");
        }
        // Features are bound before browser controls are published; cleanupUI undoes these steps
        // in reverse order.
        webBean.setupFeatures();
        webBean.publishBrowserControlFeatures(true);

        // supply the web tour permission feature.
        BooleanFeature bf = permissionFeatureFactory.createPermissionFeature(this, "WebTourPermission",
                "/web/webTourPermission", i18n.getString(StringsProperties.WEBMODULE_MENUTITLE), "WebTour", i18n);
        bf.setAccessibleName(i18n.getString(StringsProperties.WEBMODULE_MENUTITLE_ACCESSIBLENAME));

        // register the web tour annotations with the session.
        session.registerAnnotation("WebTourActivityAnnotation", 0);
        session.registerAnnotation("WebTourLagAnnotation", 0);

        // the web tour may be presented: it comes to the stage of those who follow
        tourView = new PresentableView(this, ViewMode.WEBTOUR.toString(), getTitle(), getIcon());
        presentation = (PresentationModeAPI) com.dormelio.imps.Imps.findBest(PresentationModeAPI.class);
        if (presentation != null)
            presentation.setPresentable(tourView, true);
    }


    public void cleanupUI()
    {
        if (WebDebug.TRACE.show()) {
            logger.message(this, "cleanupUI", "entered");
        }
        // Annotations are deregistered in the reverse order of their registration in setupUI.
        if (presentation != null)
            presentation.setPresentable(tourView, false);
        session.deRegisterAnnotation("WebTourLagAnnotation");
        session.deRegisterAnnotation("WebTourActivityAnnotation");

        webBean.publishBrowserControlFeatures(false); // remove browser controls
        webBean.cleanupFeatures(); // disconnect webbean from its features
    }

    public String getDisplayNameOfModule()
    {
        return (i18n.getString(StringsProperties.WEBMODULE_TITLE));
    }

    public Icon getModuleIcon()
    {
        return (getIcon());
    }

    public String getNameOfModule()
    {
        return (i18n.getString(StringsProperties.WEBMODULE_TITLE));
    }


    /**
     * Protected bean getter. This exists mainly to avoid propagating the use of the Provider class into
     * other classes nested in this class.
     * 
     * @return the bean, probably newly created.
     */
    protected WebBean getWebBean()
    {
        // This asks the provider on every call instead of returning the webBean field set in
        // attach.
        return (beanProvider.get());
    }



    public void start()
    {
        if (WebDebug.TRACE.show()) {
            logger.message(this, "start", "entered");
        }

        confEngine.registerCommand(startWebTourCmd);
        confEngine.registerCommand(stopWebTourCmd);
        confEngine.registerCommand(publishWebTourURLToChatCmd);
        confEngine.registerCommand(pushURLCmd);
    }

    public void stop()
    {
        if (WebDebug.TRACE.show()) {
            logger.message(this, "stop", "entered");
        }
    }

    /**
     * The attach method is where the module should do whatever "starts it up."
     */
    public void attach()
    {
        if (WebDebug.TRACE.show()) {
            logger.message(this, "attach", "entered");
        }

        // The bean is fetched here, so setupUI, cleanupUI and modeChanged, which use webBean
        // without a null check, must run after attach and before detach.
        webBean = beanProvider.get();
        webBean.loadPreferences(prefix, preferences);


        Client theClient = clientProvider.get();
        clients = theClient.getClientList();


        // Listen for bean state changes, and once our own client is added,
        // publish a message whenever its webTourFloor property changes.
        webBean.addPropertyChangeListener(this);
        // Listeners are registered before setClient at the end of attach, so any bean or
        // client-list change raised during setClient already reaches them.
        clientListener = new ClientListener()
        {
            public void onRemoveClient(ClientEvent e)
            {
            }

            public void onAddClient(ClientEvent e)
            {
                // Only this client's own webTourFloor changes are published; additions of other
                // clients are ignored.
                if (e.isMe()) {
                    floorClient = clients.getMyClient();
                    floorListener = new PropertyChangeListener()
                    {
                        public void propertyChange(PropertyChangeEvent evt)
                        {
                            // The property values are cast to Boolean, so a non-Boolean value here
                            // throws ClassCastException.
                            sendWebTourEnabledStatusUpdateMessage((Boolean) evt.getOldValue(), (Boolean) evt.getNewValue());
                        }
                    };
                    floorClient.addPropertyChangeListener("webTourFloor", floorListener);
                }
            }
        };
        clients.addClientListener(clientListener);

        webBean.setClient(theClient);

        // The view module provides its API when it starts; modules start side by side, so it is
        // looked up once all have started. Without a ViewAPI no view-mode listener is added, so
        // modeChanged is never called.
        ViewAPI api = imps.findBest(ViewAPI.class);
        if (api != null) {
            api.addViewModeListener(this);
        }
    }

    /**
     * Publishes a message as the webTourEnabled status changes.
     * 
     * @param oldValue the previous value of webTourEnabledStatus
     * @param newValue the new value for webTourEnabledStatus
     */
    protected void sendWebTourEnabledStatusUpdateMessage(Boolean oldValue, Boolean newValue)
    {
        // Nothing is published when the new value is null; a null old value still allows a send.
        if (oldValue != newValue && newValue != null) {
            msgPublisher.sendEnabledStatusChangeMessage(newValue.booleanValue());
        }
    }


    public void detach()
    {
        if (WebDebug.TRACE.show()) {
            logger.message(this, "detach", "entered");
        }
        // discard/clean up state and resources
        ViewAPI api = imps.findBest(ViewAPI.class);
        if (api != null) {
            api.removeViewModeListener(this);
        }
        if (webBean != null) {
            webBean.removePropertyChangeListener(this);
            webBean.dispose(); // free up all resources, etc.
            webBean = null;
        }
        clients.removeClientListener(clientListener);
        if (floorClient != null) {
            floorClient.removePropertyChangeListener("webTourFloor", floorListener);
            floorClient = null;
        }
    }

    public void propertyChange(PropertyChangeEvent e)
    {
        String prop = e.getPropertyName();

        if (prop.equals("state")) {
            if (WebDebug.TRACE.show()) {
                logger.message(this, "propertyChange", "state changed from " + e.getOldValue() + " to " + e.getNewValue());
            }

            // After detach the bean is null and state events are dropped.
            if (webBean == null) {
                return;
            }

            switch (webBean.getState()) {
            // Only state 2 has an effect; all other states do nothing.
            case 2:

                // All three conditions must hold; an init state of -1 blocks enabling the
                // controls.
                if (contentCapture.isEchoingData() && webBean.getInitState() != -1
                        && webBean.isWebModeratorCheck()) {
                    webBean.enableSomeBrowserControlFeatures(true);
                }
                break;
            }
        }
    }


    public void resetSession()
    {

    }

    /** Marks the bean as non-linear unless playback is in real time. */
    public void setLinearity(PlaybackTimeListener.Linearity linearity)
    {
        // A local copy is read once, so a detach that nulls the field between the check and the
        // call cannot cause a NullPointerException.
        WebBean wb = webBean;
        if (wb != null) {
            // Every linearity other than REALTIME marks the bean as non-linear.
            wb.setNonLinear(linearity != Linearity.REALTIME);
        }
    }

    /**
     * Called when the view mode changes; tells the bean whether web tour mode was entered or left.
     * 
     * @param event the view mode change.
     */
    public void modeChanged(ViewModeEvent event)
    {
        ViewMode to = event.getNewMode();
        ViewMode from = event.getOldMode();
        // The switch counts as self-initiated only when the initiator address equals this client's
        // address; clients is set in attach.
        short myAddr = clients.getMyClient().getAddress();
        boolean selfInitiated = myAddr == event.getInitiator();

        if (WebDebug.TRACE.show()) {
            logger.message(this, "modeChanged", "switch was self-initiated?" + selfInitiated);
        }

        // Entering WEBTOUR is tested first, so a leave is reported only when the new mode is
        // something else; switches between two other modes do nothing.
        if (to == ViewMode.WEBTOUR) {
            webBean.handleModeSwitch(true, selfInitiated);
        } else if (from == ViewMode.WEBTOUR) {
            webBean.handleModeSwitch(false, selfInitiated);
        }
    }

}
