/*
 * Plugs the activity display into the host application as a module, and is also the
 * ModulePublisherInfo from which ActivityPublisher reads its module name, title and icon. Guice
 * builds it as a singleton: it calls the constructor, then the @Inject init methods, which store
 * the shared type-config provider, the bean, the display-state model, the Imps registry and the
 * prefs panel. configure attaches the bean and, given a client, publishes an AccessibleCLI through
 * Imps; unconfigure revokes it. Showing and hiding go through the display-state model, whose
 * visibility callback keeps the menu item and the module in step.
 */
package com.dormelio.groupware.activity.module;

import com.dormelio.engine.ConferencingEngine;
import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.activity.accessibility.AccessibleCLI;
import com.dormelio.groupware.activity.module.listener.ActivityUIListener;
import com.dormelio.groupware.activity.module.model.ActivityDisplayStateModel;
import com.dormelio.groupware.activity.module.model.ActivityTypeConfig;
import com.dormelio.groupware.module.ModuleAdapter;
import com.dormelio.groupware.ModuleException;
import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.groupware.imps.AccessibilityCLIAPI;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.jinx.Client;
import com.dormelio.util.ComponentRegistrar;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;

/**
 * ActivityModule is the client module (or plugin) to display activity from the 
 * routing framework to the user. It displays both local and remote messages
 * from other modules.
 * 
 */
@Singleton   
public class ActivityModule extends ModuleAdapter implements ModulePublisherInfo
{
    private final static String MODULE_NAME = "Activity";
    private final I18n i18n;
    private ActivityBean bean;
    private ActivityTypeConfigProvider activityProvider;
    private ActivityDisplayStateModel activityModel;
    private CCheckBoxMenuItem showActivityItem;
    private Provider<Client> clientProvider;
    private MessageFilterPrefsPanel prefsPanel;
    private Imps imps;
    private AccessibleCLI cli;
    
    @Inject
    public ActivityModule(
    		ComponentRegistrar reg, 
    		I18n localization 
    ) {
        // Registers this instance with the component registrar and sets the module type, the
        // localized title and the icon; getDisplayNameOfModule and getModuleIcon later return what
        // is set here.
        super(MODULE_NAME);
        reg.registerComponent(this);
        i18n = localization;
        registerModuleType(6);
        registerTitleAndMnemonic(i18n.getString(StringsProperties.ACTIVITYMODULE_NAME));
        registerIcon(i18n.getIcon(StringsProperties.ACTIVITYMODULE_ICON));
    }
    
    @Inject
    public void initActivityTypeConfigProvider(ActivityTypeConfigProvider activityProvider) {
    	this.activityProvider = activityProvider;
    }
    
    @Inject
    public void initActivityBean(ActivityBean bean) {
    	this.bean = bean;
    }
    
    @Inject
    public void initActivityModel(ActivityDisplayStateModel model) {
        this.activityModel = model;
        // Visibility changes reported by the model come back through this listener, so the menu
        // item and the module's own visibility follow the model.
        activityModel.addUIListener(new ActivityUIListener() {
            public void visibilityChange(boolean change) {
                handleVisibilityChange(change);
            }    	
        });
    }

    @Inject
    public void initImps(Imps imps) {
    	this.imps = imps;
    }

    @Inject
    public void initClientProvider(Provider<Client> provider) {
    	this.clientProvider = provider;
    }

    @Inject
    public void initMessageFilterPrefsPanel(MessageFilterPrefsPanel panel) {
    	this.prefsPanel = panel;
    	// The menu item and the prefs panel registration are built once the panel is injected; the
    	// item's action reads activityModel only when it is clicked.
    	initUIItems();
    }
    
    private void initUIItems() {
        showActivityItem =
                new CCheckBoxMenuItem(i18n.getString(StringsProperties.ACTIVITYMODULE_SHOWACTIVITYITEM));
        showActivityItem.setAccelerator(ActivityBean.showActivityAccelerator);
        showActivityItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Selecting the item only asks the model to show; the check mark is set later, in
                // handleVisibilityChange.
                activityModel.setVisible(true);
            }
        });
        
        registerInterfaceItem(7, 3, prefsPanel);                                     
    }
    
    /**
     * These three getters answer ModulePublisherInfo with the name, title and icon that the
     * constructor registered.
     */
    public String getNameOfModule() {
        return super.getModuleName();
    }
    
    public String getDisplayNameOfModule() {
        return super.getTitle();
    }
    
    public Icon getModuleIcon() {
        return super.getIcon();
    }

    /**
     * Attaches the injected bean and provides the command line that its command field feeds, for
     * the live session or, with a playback client, for the playback. The frame is ignored.
     */
    public void configure(Client client, Frame topFrame)
            throws ModuleException 
    {
        // configure() runs first, so the bean is attached before the command line is made and
        // offered through Imps.
        configure();
        cli = new AccessibleCLI(client.isPlayback(), ConferencingEngine.getInstance());
        imps.provideAPI(AccessibilityCLIAPI.class, cli);
    }
    
    public void configure() throws ModuleException 
    {    	
        setBean(bean);
    }
    
    public void unconfigure()
    {
        // Revokes the same AccessibleCLI instance that configure provided.
        imps.revokeAPI(AccessibilityCLIAPI.class, cli);
        super.unconfigure();
    }    
    
    public void loadPreferences(String prefName, Preferences prefs)
    {
    	// Order matters here. The config is filled from the preferences, the base class loads its
    	// own, the config then starts listening for later changes, and only after that are the
    	// config-available listeners told, so none of them sees an unloaded config.
    	ActivityTypeConfig conf = activityProvider.get();
    	conf.initializeFromPreferences(prefName, prefs);
        super.loadPreferences(prefName, prefs);
        conf.listenToPreferences(prefName, prefs);
        activityProvider.configIsReady();
    }

    public void savePreferences(String prefName, Preferences prefs)
    {
    	ActivityTypeConfig conf = activityProvider.get();
    	conf.saveToPreferences(prefName, prefs);
        super.savePreferences(prefName, prefs);
    }

    public Object getLayoutHint(int type)
    {
    	// Two hint types are answered here; every other type goes to ModuleAdapter.
    	if (type == 5) {
    		return Boolean.FALSE;
    	}
    	
    	if (type == 7) {
    		return Boolean.TRUE;
    	}
    	
        return super.getLayoutHint(type);
    }
    
    public Preferences getPreferences() {
        return super.getPreferences();
    }
        
    private void handleVisibilityChange(boolean change) {
        showActivityItem.setSelected(change);
        setVisible(change);
    }
    
    /**
     * We never close; we just visibly disappear.
     */
    public boolean requestClose() 
    {
        // Hiding is requested from the model instead of calling setVisible here; returning true
        // reports the close request as handled.
        activityModel.setVisible(false);
        return true;
    }
    
    protected void installHook()
    {
        super.installHook();
        // The menu item is added here and removed with the same arguments in uninstallHook.
        app.addInterfaceItem(this, 1, 1, showActivityItem);
    }

    protected void uninstallHook()
    {
        super.uninstallHook();
        app.removeInterfaceItem(this, 1, 1, showActivityItem);
    }

	public void reset() {
		// Resetting only empties the display-state model's messages; the bean, the CLI and the
		// preferences are left as they are.
		activityModel.clearMessages();
	}
}
