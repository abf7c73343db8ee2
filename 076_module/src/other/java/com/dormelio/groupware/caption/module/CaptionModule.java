/*
 * Runs the client side of captioning: it creates the view menu, moderator send menu, caption
 * button, caption panel and participant permission features, and moves between three modes (0 off,
 * 1 viewing, 2 sending). Each mode is mirrored into the caption bean, the own client's caption
 * properties and the published features. Feature value changes and permission grants or revokes
 * all pass through modifyCaptioningState into changeMode. attach must run before setupUI, because
 * createFeatures registers listeners on clients and loadPreferences uses captionBean, and attach
 * assigns both. cleanupUI saves the show setting, and detach removes listeners and clears clients.
 * mode is guarded by modeLock, and re-entry into state handling by eventHandlingLock.
 */
package com.dormelio.groupware.caption.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.ComponentProvider;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRPermission;
import com.dormelio.framework.session.CRPermissionFactory;
import com.dormelio.framework.session.CRPermissionScope;
import com.dormelio.framework.session.CRSession;
import com.dormelio.framework.session.listener.CRPermissionChangeListener;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEvent;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEventType;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.PlaybackTimeAPI;
import com.dormelio.groupware.imps.PlaybackTimeListener;
import com.dormelio.groupware.module.AbstractClientModule;
import com.dormelio.groupware.module.PermissionFeatureFactory;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class CaptionModule extends AbstractClientModule implements ModulePublisherInfo, PropertyChangeListener, PlaybackTimeListener
{
    /**
     * Read and written only under eventHandlingLock; a nested call from the same thread sees it
     * true and returns at once.
     */
    private Boolean           isHandlingEvent  = false;
    private final Object      eventHandlingLock = new Object();

    /**
     * Returned by getNameOfModule; the localized display name comes from CAPTIONMODULE_EMPTYTITLE
     * instead.
     */
    public static final String  MODULE_NAME          = "Captioning";

    /**
     * Suffix added to the runtime class name to form the preference key of the show setting.
     */
    public static final String SHOW_PROP             = ".showCaptions";

    /**
     * F8 combined with the platform's menu shortcut modifier, which is read from the default AWT
     * toolkit when the class loads.
     */
    public static final KeyStroke  showCaptionAccelerator = KeyStroke.getKeyStroke(KeyEvent.VK_F8, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());

    private I18n i18n;

    private Imps              imps;


    private ItemListener showListener  = null;

    /**
     * Guards mode and makes each transition in changeMode happen as one step.
     */
    private Object            modeLock         = new Object();

    /**
     * Current caption mode: 0 off, 1 viewing (caption.viewing set on the own client), 2 sending
     * (caption.sending set).
     */
    private int               mode             = 0;

    /**
     * Assigned in attach and set to null in detach; handlers test it for null so they ignore
     * events outside that window.
     */
    private ClientList        clients          = null;
    /** The client listener added at attach, removed again at detach */
    private ClientListener    clientListener;

    /**
     * Cleared the first time mode becomes nonzero.
     */
    private boolean           firstShow        = true;

    private Provider<CaptionBean> beanProvider;

    private CaptionBean captionBean;

    private Preferences prefs;

    private BooleanFeature showMenuFeature;

    private FeatureBroker broker;

    private ClientProvider clientProvider;
    private ComponentFeature captionPanelFeature;
    private BooleanFeature showBtnFeature;
    private PermissionFeatureFactory permissionFeatureFactory;
    private CaptionPermissionDelegate captionPermissionDelegate;
    /**
     * Looks the bean up on each request, so the panel gets whichever bean attach last fetched.
     */
    private ComponentProvider captionComponentProvider = new ComponentProvider() {
        @Override
        public Component get( ComponentFeature feature ) {
            return captionBean;
        }
    };
    private BooleanFeature activateCloseCaptionFeature;
    private CRSession session;
    private BooleanFeature captionPermissionFeature;
    private BooleanFeature showMenuModeratorFeature;
    /**
     * Refreshed on each chair property change; it decides whether the view menu sends or views,
     * and whether the moderator menu follows mode changes.
     */
    private boolean isChair;
    /**
     * Count of grants minus the revokes that arrive while the button is published; at 0 the
     * caption button is hidden.
     */
    private int permissionCounter;

    @Inject
    public CaptionModule() {
        super();
    }

    @Inject
    public void initFeatureBroker( FeatureBroker broker ) {
        this.broker = broker;
    }

    @Inject
    public void initClientProvider( ClientProvider clientProvider ) {
        this.clientProvider = clientProvider;
    }

    @Inject
    public void initCalculatorBeanProvider( Provider<CaptionBean> provider ) {
        this.beanProvider = provider;
    }
    
    @Inject
    public void initI18n(I18n i18n)
    {
    	this.i18n = i18n;
    }
    
    @Inject
    public void initImps(Imps imps)
    {
    	this.imps = imps;
    }
    
    @Inject
    public void initPrefs(Preferences prefs)
    {
    	this.prefs = prefs;
    }
    
	@Inject
	protected void initPermissionFeatureFactory(PermissionFeatureFactory permissionFeatureFactory) {
		this.permissionFeatureFactory = permissionFeatureFactory;
	}

	@Inject
	protected void initCaptionPermissionDelegate(
			CaptionPermissionDelegate captionPermissionDelegate)
	{
		this.captionPermissionDelegate = captionPermissionDelegate;
	}

	@Inject
    protected void initSession(CRSession session)
	{
		this.session = session;
	}

    public String getNameOfModule() {
        return MODULE_NAME;
    }


    public String getDisplayNameOfModule() {
        return i18n.getString(StringsProperties.CAPTIONMODULE_EMPTYTITLE);
    }

    public Icon getModuleIcon() {
    	return i18n.getIcon("CaptionColumn.accessIcon");
    }

    /**
     * Called to handle a change in the state of the caption enabled status.
     * 
     * @param captioningSelected
     *            the new caption enabled status
     * @param isInputWindow
     *            true if this is the input window, false if interaction window
     */
    private void modifyCaptioningState( boolean captioningSelected, boolean isInputWindow ) {
        // changeMode sets the button and menu values, and their listeners from createFeatures call
        // back in here on the same thread; the synchronized lock is reentrant, so the flag is what
        // makes those nested calls return.
        synchronized (eventHandlingLock) {
            if (isHandlingEvent) {
                return;
            }
            try {
                isHandlingEvent = true;
                // The input window asks for mode 2 and the interaction window for mode 1; an
                // unselected state or a disconnected client drops to 0.
                if (isInputWindow) {
                    if (captioningSelected && clientProvider.get().isConnected()) {
                        changeMode(mode, 2);
                    } else {
                        changeMode(mode, 0);
                    }
                } else {
                    if (captioningSelected && clientProvider.get().isConnected()) {
                        changeMode(mode, 1);
                    } else {
                        changeMode(mode, 0);
                    }
                }
                                
                // The view menu value is read after changeMode, which may just have set it: true
                // picks the hide tip, false the show tip.
                String showTip = null;
                if (((Boolean) showMenuFeature.getValue()).booleanValue()) {
                    showTip = i18n.getString(StringsProperties.CAPTIONMODULE_HIDETIP);
                } else {
                    showTip = i18n.getString(StringsProperties.CAPTIONMODULE_SHOWTIP);
                }           
                showMenuFeature.setDescription(showTip);
            } finally {
                // Reset in finally so that an exception in changeMode does not leave every later
                // call ignored.
                isHandlingEvent = false;
            }
        }
    }

    public void propertyChange( java.beans.PropertyChangeEvent pce ) {
        // Events that arrive before attach or after detach are dropped.
        if (clients == null) {
            return;
        }
        clients.getMyAddress();
        clients.getMyClient();

        String pName = pce.getPropertyName();
        if (pName.equals("chair")) {
            // Chair status is recomputed from the client list on each chair change, and later mode
            // changes use the result.
            Chair chair = ChairProtocol.getChair(clients);
            isChair = chair.isMe();
        } else if (pName.equals("available")) {

        } else if (pName.equals("size")) {
            // Makes the bean lay out again after its size changes.
            captionBean.invalidate();
            captionBean.validate();
        } else if (pName.equals("caption.access")) {

        }
    }

    public boolean requestClose() {
        return true;
    }

    /**
     * Callers read mode as from outside modeLock; if mode changes before the lock is taken,
     * neither test below matches and the request has no effect.
     */
    private void changeMode( int from, int to ) {
        synchronized (modeLock) {
            // is this a change from the given mode to *to*
            if (mode == to) {
                // Already in the target mode, so only the panel's published state is refreshed; no
                // properties or values change.
                broker.setFeaturePublished(captionPanelFeature, to != 0);
                return;
            }
            if (mode == from) {
                captionBean.setMode(to);
                // Example: going from 0 to 2 sets caption.viewing false and caption.sending true,
                // going to 1 swaps the two, and going to 0 clears both; this is skipped while the
                // own client is unknown.
                ClientInfo ci = clients.getMyClient();
                if (ci != null) {
                    if (to == 2) {
                        ci.setProperty("caption.viewing", false);
                        ci.setProperty("caption.sending", true);
                    } else if (to == 1) {
                        ci.setProperty("caption.sending", false);
                        ci.setProperty("caption.viewing", true);
                    } else {
                        ci.setProperty("caption.viewing", false);
                        ci.setProperty("caption.sending", false);
                    }
                }
                broker.setFeaturePublished(captionPanelFeature, to != 0);
                showBtnFeature.setValue(to != 0);
                // The view menu is on in viewing mode, and in sending mode only for a non-chair; a
                // chair entering mode 2 sees the view menu off and the moderator menu on.
                showMenuFeature.setValue(to == 2 && !isChair ||  to == 1);

                if (isChair) {
                    showMenuModeratorFeature.setValue(to == 2);
                }

                // mode is written after all side effects and while modeLock is still held.
                mode = to;
                if ((mode != 0) && firstShow) {
                    firstShow = false;
                }

            }
        }
    }

    /**
     * The key is the runtime class name plus SHOW_PROP, for example
     * "com.dormelio.groupware.caption.module.CaptionModule.showCaptions".
     */
    public void savePreferences() {
        String prefix = getClass().getName();
        // Stores the view menu value as the show setting; the bean writes its own settings under
        // the same prefix.
        prefs.setSetting(prefix + SHOW_PROP, ((Boolean)showMenuFeature.getValue()).booleanValue());
        captionBean.savePreferences(prefix, prefs);
    }

    public void loadPreferences() {
        String prefix = getClass().getName();
        captionBean.loadPreferences(prefix, prefs);
        // With no stored setting this is false; the view menu and the button both take the loaded
        // value, and that may fire their listeners.
        boolean show = prefs.getBooleanSetting(prefix + SHOW_PROP, false);
        showMenuFeature.setValue(show);
        showBtnFeature.setValue(show);
    }
    
	@Override
	public void start()
	{
		
	}
	
	/**
	 * Must run after attach, because it registers listeners on clients directly.
	 */
	private void createFeatures()
	{
		  // View captioning menu
	    showMenuFeature = broker.createBooleanFeature(this, "/caption/show", true, false,
	            "caption_show", null);
	    showMenuFeature.setTrueText(i18n.getString(StringsProperties.CAPTIONMODULE_SHOWMENU));
	    showMenuFeature.setFalseText(i18n.getString(StringsProperties.CAPTIONMODULE_SHOWMENU));
	    
	    showMenuFeature.addValueChangeListener( new MetaDataListener(){

			@Override
			public void metaDataChanged( MetaDataEvent event )
			{
				// Boolean.parseBoolean turns any string other than "true", ignoring case, into
				// false.
				boolean value = Boolean.parseBoolean(event.getNewValue().toString());
				// Only a non-chair with caption.access takes the sending path, so a chair's view
				// menu always asks for viewing mode.
				modifyCaptioningState(value, (Boolean) (clients.getMyClient().getProperty("caption.access"))
                        && !isChair);
			}
	    });

	    //  Send captioning menu
	    showMenuModeratorFeature = broker.createBooleanFeature(this, "/caption/showModerator", true, false,
	            "caption_showModerator", null);
	    showMenuModeratorFeature.setTrueText(i18n.getString(StringsProperties.CAPTIONMODULE_SENDMENU));
	    showMenuModeratorFeature.setFalseText(i18n.getString(StringsProperties.CAPTIONMODULE_SENDMENU));
	    showMenuModeratorFeature.addValueChangeListener( new MetaDataListener() {

			@Override
			public void metaDataChanged( MetaDataEvent event )
			{
				boolean value = Boolean.parseBoolean(event.getNewValue().toString());
				// The moderator menu always takes the input-window path, so it asks for mode 2 or
				// 0.
				modifyCaptioningState(value,
                    true);
				
			}
		});

	    // Toggle captioning
	  
	    showBtnFeature = broker.createBooleanFeature(this, "/caption/showBtn", true, false, "caption_showBtn", null);
	    showBtnFeature.setTrueText(i18n.getString(StringsProperties.CAPTIONMODULE_SHOWMENU));
	    showBtnFeature.setFalseText(i18n.getString(StringsProperties.CAPTIONMODULE_SHOWMENU));
	    showBtnFeature.setTrueIcon(i18n.getImage("CaptionModule.showBtn"));
	    showBtnFeature.setFalseIcon(i18n.getImage("CaptionModule.showBtn"));
	    showBtnFeature.setPressedIcon(i18n.getImage("CaptionModule.showPressedBtn"));
	    showBtnFeature.setRolloverTrueIcon(i18n.getImage("CaptionModule.showRolloverBtn"));
	    showBtnFeature.setRolloverFalseIcon(i18n.getImage("CaptionModule.showRolloverBtn"));

	    showBtnFeature.addValueChangeListener(new MetaDataListener() {
	        @Override
	        public void metaDataChanged( MetaDataEvent ev ) {
	            // The button can fire before attach or after detach, while clients is null.
	            if (clients != null) {
	                // caption.access chooses sending over viewing; it is unboxed here, so the own
	                // client must carry that property.
	                boolean value = Boolean.parseBoolean(ev.getNewValue().toString());
	                modifyCaptioningState(value,
	                        (Boolean) clients.getMyClient().getProperty("caption.access"));
	            }
	        }
	    });
	    captionPanelFeature = broker.createComponentFeature(
				this, "/caption/captionPanel", captionComponentProvider, i18n.getString(StringsProperties.CAPTIONMODULE_EMPTYTITLE), null);
	    
	    // Allow moderator to set participant permission.
	    captionPermissionFeature = permissionFeatureFactory.createParticipantPermissionFeature(this, "CaptionPermission", "/caption/captionPermission",
	        	i18n.getString(StringsProperties.CAPTIONCOLUMN_DESC),
	        	"Caption", i18n);
	    captionPermissionFeature.setAccessibleName(
	    		i18n.getString(StringsProperties.CAPTIONCOLUMN_DESC_ACCESSIBLENAME));
	    
	    // The participant permission is registered, and wired to client property changes, only
	    // when a delegate was injected.
	    if (captionPermissionDelegate != null)
	    {
	    	captionPermissionDelegate.setClientProvider(clientProvider);
			captionPermissionDelegate.setSession(session);
			
			// Participant-scoped permission named CaptionPermission, whose values the delegate
			// answers for.
			CRPermissionFactory permissionFactory = new CRPermissionFactory("CaptionPermission",
					"CaptionPermission", CRPermissionScope.PARTICIPANT, captionPermissionDelegate);
			
	    	session.registerPermission(permissionFactory);
	    	// The delegate listens both to per-client values and to the default value of its
	    	// property.
	    	clients.addPropertyChangeListener(captionPermissionDelegate.getPropertyName(), 
	        		(byte) 0, captionPermissionDelegate);
	    	clients.addDefaultPropertyChangeListener(captionPermissionDelegate.getPropertyName(),
	        		(byte) 0, captionPermissionDelegate);
	    }

	    // Grant and revoke events for CaptionPermission control the button's visibility and, for
	    // the own participant, the caption mode.
	    session.addPermissionChangeListener("CaptionPermission", new CRPermissionChangeListener(){
			@Override
			public void onPermissionValueChange(
					CRPermissionChangeEvent event) {
                boolean captioningSelected = true;
                CRPermission permission = (CRPermission) event.getSource();
                CRParticipant p = session.getParticipantById(permission.getID());
                // A grant publishes the caption button; a chair that is granted the permission
                // itself also gets the moderator menu.
                if (event.getValueChange() == CRPermissionChangeEventType.FALSE_TO_TRUE) {
                    permissionCounter += 1;
                    broker.setFeaturePublished(showBtnFeature, true);

                    if ( isChair && p != null && p.isMe()) {
                        broker.setFeaturePublished(showMenuModeratorFeature, true);
                    }

                } else if (event.getValueChange() == CRPermissionChangeEventType.TRUE_TO_FALSE) {
                    //  get the user ID and look up permission. Make sure that this user is me.
                    if (p != null && p.isMe()) {
                        captioningSelected = false;
                    }

                    // Only revokes that arrive while the button is visible lower the count.
                    // Example: two grants make 2, and one revoke leaves 1 with the button kept;
                    // the second revoke makes 0, hides the button and turns captioning off.
                    if (showBtnFeature.isPublished()) {
                        permissionCounter -= 1;
                    }

                    if (permissionCounter == 0) {
                        broker.setFeaturePublished(showBtnFeature, false);
                        captioningSelected = false;
                    }

                    if ( isChair && p != null && p.isMe()) {
                        broker.setFeaturePublished(showMenuModeratorFeature, false);
                    }

                }

                //  A change in the permission value must be represented graphically as a change
                //  of the caption mode.
                if (captionPanelFeature.isPublished()) {
                    // Acts only while the panel is published; a missing caption.access counts as
                    // false here and chooses viewing.
                    modifyCaptioningState(captioningSelected, Boolean.TRUE.equals(clients.getMyClient().getProperty("caption.access")));
                }
            }

			@Override
			public void onPermissionDefaultChange(
					CRPermissionChangeEvent event) {
			}
	    });
		
		// Add methods to update captain annotation
        clients.addPropertyChangeListener((byte) 0, new CaptainAnnotationProvider());

	    // Register caption active annotation
        final int CaptionActivityAnnotation = 0;
        // Registers the annotation name that CaptainAnnotationProvider later sets for each
        // participant.
        session.registerAnnotation("CaptionActivityAnnotation", CaptionActivityAnnotation);
	}

	@Override
	public void attach()
	{
		// Each attach takes a new bean from the provider, and the panel's component provider
		// returns it.
		captionBean = (CaptionBean) beanProvider.get();
	    captionBean.addItemListener(showListener);
	    // Every listener registration below, and createFeatures later, depends on this list.
	    clients = clientProvider.get().getClientList();
        clients.addClientPropertyChangeListener("caption.access", this);
        
        clients.addPropertyChangeListener("chair", this);
        // Kept in a field so detach can remove this same listener instance.
        clients.addClientListener(clientListener = new ClientListener() {
            @Override
            public void onAddClient( ClientEvent e ) {
                // Only the own client joining matters: the view menu is added, and viewing mode is
                // entered if the button is already on.
                if (e.getAddress() == clientProvider.get().getAddress()) {
                    broker.addFeature(showMenuFeature);
                    if ((Boolean) showBtnFeature.getValue()) {
                        changeMode(mode, 1);
                    }
                }
            }

            @Override
            public void onRemoveClient( ClientEvent e ) {
                // When the own client leaves, the view menu is withdrawn and captioning turns off.
                if (e.getAddress() == clientProvider.get().getAddress()) {
                    broker.removeFeature(showMenuFeature);
                    changeMode(mode, 0);
                }
            }
        });
	    captionBean.setClient();
	    captionBean.addPropertyChangeListener("available", this);
	    captionBean.addPropertyChangeListener("size", this);
	    
        // The playback time service is optional; when none is found, no listener is added.
        PlaybackTimeAPI playbackTimeApi = (PlaybackTimeAPI) imps.findBest(PlaybackTimeAPI.class);
        if (playbackTimeApi != null) {
            playbackTimeApi.addPlaybackTimeListener(this);
        }
	}

	@Override
	public void detach()
	{
	    // Mirrors attach, removing the listener only when a service is found.
	    PlaybackTimeAPI playbackTimeApi = (PlaybackTimeAPI) imps.findBest(PlaybackTimeAPI.class);
        if (playbackTimeApi != null) {
            playbackTimeApi.removePlaybackTimeListener(this);
        }

        clients.removeClientPropertyChangeListener("caption.access", this);
	    clients.removeClientPropertyChangeListener("caption.sending", this);
	    clients.removePropertyChangeListener("chair", this);
	    clients.removeClientListener(clientListener);
	    // Cleared last, so propertyChange, the button listener and CaptainAnnotationProvider
	    // ignore later events.
	    clients = null;		
	}

	@Override
	public void stop()
	{
		
	}

	@Override
	public void setupUI()
	{
		// Features must exist before preferences load, since loadPreferences sets their values.
		createFeatures();
	    loadPreferences();
	}

	@Override
	public void cleanupUI()
	{
		// savePreferences reads showMenuFeature and captionBean, so it relies on setupUI and
		// attach having run.
		savePreferences();		
	}

	@Override
	public void setLinearity( PlaybackTimeListener.Linearity spd ) {
        
	}

	@Override
	public void resetSession()
	{
		// Only the bean is put in mode 1; the mode field, the client caption properties and the
		// features stay as they are.
		captionBean.setMode(1);		
	}
	
    /**
     * Turns caption.active changes on any client into that participant's CaptionActivityAnnotation
     * value.
     */
    private class CaptainAnnotationProvider implements PropertyChangeListener 
    {
        public void propertyChange(PropertyChangeEvent evt) 
        {
            if (clients == null) {
                return;
            }
            String propertyName = evt.getPropertyName();
            // The event source is mapped to the id of the client that owns it; unknown owners are
            // ignored.
            short ownerId = clients.getPropertyOwner(evt.getSource());
            ClientInfo ci = clients.get(ownerId);
            if (ci == null) {
                return;
            }
            if (propertyName.equals("caption.active")) {
                final boolean access = ci.getProperty("caption.access", false);
                final boolean active = ci.getProperty("caption.active", false);
                // Example: access true and active true give 1, access false with active true gives
                // 0, and missing properties count as false.
                if (access && active) {
                    session.setAnnotationValue(ownerId, "CaptionActivityAnnotation", 1);
                } else {
                    session.setAnnotationValue(ownerId, "CaptionActivityAnnotation", 0);
                }
            }
        }
    }
}
