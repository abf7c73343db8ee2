/*
 * Drives the recorder's GUI: it builds broker features for starting recording, showing recording
 * status, clearing the recording, adding index entries and a preferences panel, and keeps them in
 * line with a RecorderBean and the client list. Guice fills the collaborators through the @Inject
 * methods. start and stop add and remove the preference listener. attach and detach create and
 * drop the bean and the client list listeners. setupUI creates the features. Chair, forced-flag,
 * group and preference changes all lead to updateFeatures, which enables and publishes features by
 * chair status, recording state, the forced flag and whether the group ID is 0.
 */
package com.dormelio.groupware.recorder.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.engine.ConferencingEngine;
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
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.module.AbstractClientModule;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.ComponentRegistrar;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;

/**
 * A module that provides the GUI features for the recorder.
 */
@Singleton
public class RecorderModule extends AbstractClientModule
    implements ModulePublisherInfo, PropertyChangeListener, PreferencesPanelOwner
{
    /** The name of this module */
    private static final String MODULE_NAME = "Recorder";
    
    /**
     * Suffix appended to the class-name prefix to form prefName. The default is the fallback used
     * both when attach reads the stored setting and when preferenceChange reads a changed value.
     */
    static final String PREF_SHOW_RECORD_REMINDER = ".showRecordReminder";
    static final boolean DEFAULT_SHOW_RECORD_REMINDER = true;

    /** The Recorder bean used to perform the actual recording work */
    private RecorderBean rBean = null;

    /**
     * Each attach takes a new bean from this provider, and detach disposes of it.
     */
    private Provider<RecorderBean> beanProvider;

    private Provider<StartRecordingCmd> startCmdProvider;

    private Provider<PauseRecordingCmd> pauseCmdProvider;

    private Provider<AddRecordingIndexEntryCmd> indexCmdProvider;

    private Preferences preferences;

    private ClientProvider clientProvider;

    private ConferencingEngine confEngine;

    private Provider<RecReminderPrefsPanel> prefsProvider;

    private I18n i18n;

    /**
     * client and clients are set in attach and cleared in detach. The feature listeners and
     * updateFeatures dereference clients, so they depend on attach having run.
     */
    private Client client = null;

    private ClientList clients = null;

    private ClientGroupListener groupListener;

    private String prefix;
    private String prefName;

    private ActionFeature indexFeature;
    private BooleanFeature startFeature;
    private StringFeature statusFeature;
    private ActionFeature clearFeature;
    private ComponentFeature prefsFeature;

    private FeatureBroker broker;

    /**
     * Set for the length of an updateFeatures pass. Feature listeners check it so that values
     * updateFeatures sets itself, such as startFeature.setValue, are not taken as user actions.
     */
    private boolean updating = false;

    private ChairProtocol chairProtocol;

    /**
     * Create an instance of this module.
     */
    @Inject
    public RecorderModule()
    {
        prefix = getClass().getName();
        // The key is the class name plus the suffix, e.g.
        // "com.dormelio.groupware.recorder.module.RecorderModule.showRecordReminder". The
        // listener in start, the read in attach and the write in reminderCheckBoxChanged must all
        // use this same key.
        prefName = prefix + PREF_SHOW_RECORD_REMINDER;

        // Only a group change triggers work. It can change getMyGroupID, which decides whether the
        // start feature is enabled.
        groupListener = new ClientGroupListener()
        {
            public void clientGroupCreated(ClientGroupEvent e)
            {
            }

            public void clientGroupChanged(ClientGroupEvent e)
            {
                updateFeatures();
            }

            public void clientGroupDeleted(ClientGroupEvent e)
            {
            }

            public void clientGroupRenamed(ClientGroupEvent e)
            {
            }
        };
    }
    
    /** PropertyChangeListener for change in preferences */
    private PropertyChangeListener prefsListener = new PropertyChangeListener() {
        // Kept apart from this module's own propertyChange, which handles client list events. This
        // one sees only the preference key registered in start.
        public void propertyChange(PropertyChangeEvent e) {
            preferenceChange(e);
        }
    };

    @Inject
    public void initFeatureBroker(FeatureBroker broker)
    {
        this.broker = broker;
    }

    @Inject
    public void initComponentRegistrar(ComponentRegistrar registrar)
    {
        registrar.registerComponent(this);
    }

    @Inject
    public void initRecorderBeanProvider(Provider<RecorderBean> bp)
    {
        this.beanProvider = bp;
    }

    @Inject
    public void initStartCmdProvider(Provider<StartRecordingCmd> cp)
    {
        startCmdProvider = cp;
    }

    @Inject
    public void initPauseCmdProvider(Provider<PauseRecordingCmd> cp)
    {
        pauseCmdProvider = cp;
    }

    @Inject
    public void initIndexCmdProvider(Provider<AddRecordingIndexEntryCmd> cp)
    {
        indexCmdProvider = cp;
    }

    @Inject
    public void initPreferences(Preferences prefs)
    {
        preferences = prefs;
    }


    @Inject
    public void initClientProvider(ClientProvider cp)
    {
        clientProvider = cp;
    }

    @Inject
    public void initConferencingEngine(ConferencingEngine ce)
    {
        confEngine = ce;
    }


    @Inject
    public void initPrefsPanel(Provider<RecReminderPrefsPanel> prefsProv)
    {
        prefsProvider = prefsProv;
    }

    @Inject
    public void initI18n(I18n i18n)
    {
        this.i18n = i18n;
    }

    @Inject
    public void initChairProtocol(ChairProtocol cp)
    {
        chairProtocol = cp;
    }

    // ModulePublisherInfo members

    /* (non-Javadoc)
    * @see com.dormelio.classroom.client.messaging.ModulePublisherInfo#getNameOfModule()
    */
    public String getNameOfModule()
    {
        // A fixed internal name, unlike getDisplayNameOfModule, which is looked up through i18n.
        return MODULE_NAME;
    }

    /* (non-Javadoc)
     * @see com.dormelio.classroom.client.messaging.ModulePublisherInfo#getDisplayNameOfModule()
     */
    public String getDisplayNameOfModule()
    {
        return i18n.getString(StringsProperties.RECORDERMODULE_PREFTITLE);
    }

    /* (non-Javadoc)
     * @see com.dormelio.classroom.client.messaging.ModulePublisherInfo#getModuleIcon()
     */
    public Icon getModuleIcon()
    {
        return i18n.getIcon("RecorderModule.moduleIcon");
    }

    /**
     * Get the Recorder bean used by this module.
     *
     * @return the Recorder bean or <code>null</code> if not attached
     */
    protected RecorderBean getRecorderBean()
    {
        return rBean;
    }

    public void propertyChange(PropertyChangeEvent e)
    {
        // Only these two property names are registered in attach. Both simply lead to a refresh,
        // since each affects whether the start feature is enabled.
        if (e.getPropertyName().equals("recorder.forced")) {
            updateFeatures();
        } else if (e.getPropertyName().equals("chair")) {
            updateFeatures();
        }
    }

    /**
     * Handle a change in the preferences
     * 
     * @param e a preference value changed event
     */
    private void preferenceChange(PropertyChangeEvent e)
    {
      String prop = e.getPropertyName();
        
      // Check if the show recording reminder preference changed...
      if (prop.equals(prefName))
      {
        // Converts the event's new value to a boolean, falling back to
        // DEFAULT_SHOW_RECORD_REMINDER (true).
        boolean showRecordReminderPreference = Preferences.booleanValue(
            e.getNewValue(), DEFAULT_SHOW_RECORD_REMINDER);        
        // rBean is null before attach and after detach. A change then only updates the stored
        // setting, which attach reads into the next bean.
        if (rBean != null)
          rBean.setRecordReminderPreference(showRecordReminderPreference);
      }
    }   
    /**
     * Update the preference if recording reminder checkbox changes     
     */
    protected void reminderCheckBoxChanged(boolean reminderCheckboxStatus)
    {
        // Writes the store instead of the bean. The bean picks up the value through
        // preferenceChange when the store notifies listeners for prefName.
        preferences.setSetting(prefName, reminderCheckboxStatus);
    }    

    /**
     * Update the feature states to match current recorder bean states.
     */
    public void updateFeatures()
    {
        // Returning here means no feature changes before attach or after detach.
        if (rBean == null) {
            return;
        }

        boolean isChair = chairProtocol.fetchChair(clients).isMe();
        boolean isForced = rBean.isForced();
        boolean isRecording = rBean.isRecording();
        // Group ID 0 counts as the main room, and recording can only be started from there.
        final boolean isInMainRoom = clients.getMyGroupID() == 0;

        // prevent recursive updates
        synchronized (this) {
            // A re-entrant or concurrent call made while a pass is running returns at once and
            // leaves the features as the running pass sets them.
            if (updating) {
                return;
            }

            updating = true;
        }

        // Example: a chair who is recording, not forced and in group 0 gets all three enabled. A
        // chair with forced recording gets start disabled while index still follows isRecording. A
        // non-chair gets all three disabled.
        indexFeature.setEnabled(isChair && isRecording);
        startFeature.setEnabled(isChair && !isForced && isInMainRoom);
        clearFeature.setEnabled(isChair);

        // Changing the value fires the start feature's listener. Because updating is true, that
        // listener does not call back into the bean.
        startFeature.setValue(isRecording);
        startFeature.setDescription(isRecording ? i18n.getString(StringsProperties.RECORDERBEAN_RECORDONTIP) : i18n.getString(StringsProperties.RECORDERBEAN_RECORDOFFTIP));

        // publish features as needed
        broker.setFeaturePublished(startFeature, isChair);
        broker.setFeaturePublished(statusFeature, !isChair && isRecording);
        broker.setFeaturePublished(clearFeature, isChair);
        broker.setFeaturePublished(indexFeature, isChair);

        // allow other updates
        synchronized (this) {
            updating = false;
        }
    }

    /**
     * Create and configure the feature objects used by this module if they have not already been created.
     *
     * @return <code>true</code> if the features were created
     */
    private boolean createFeatures()
    {
        // indexFeature is created first, so it acts as the marker for all five features. A second
        // setupUI reuses the existing objects, and setupUI ignores the result.
        if (indexFeature != null) {
            return false;
        }

        indexFeature = broker.createActionFeature(this, "/recorder/index", i18n.getString(StringsProperties.RECORDERBEAN_ADDINDEXMENUITEM),
                                                  i18n.getString(StringsProperties.RECORDERBEAN_ADDINDEXMENUITEM));
        indexFeature.setInteractive(true);
        indexFeature.addActionFeatureListener(new ActionFeatureListener()
        {
            public void actionPerformed(ActionFeatureEvent event)
            {
                // Chair status is checked again when the action fires, because the feature's
                // enabled state may be stale by then.
                if (chairProtocol.fetchChair(clients).isMe() && !updating) {
                    rBean.addCustomIndexEntry();
                }
            }
        });

        startFeature = broker.createBooleanFeature(this, "/recorder/start", true, false,
                                                   i18n.getString(StringsProperties.RECORDERBEAN_RECORD), i18n.getString(StringsProperties.RECORDERBEAN_RECORDOFFTIP));
        startFeature.setTrueText(i18n.getString(StringsProperties.RECORDERBEAN_RECORDING));
        startFeature.addValueChangeListener(new MetaDataListener()
        {
            public void metaDataChanged(MetaDataEvent ev)
            {
                if (chairProtocol.fetchChair(clients).isMe() && !updating) {
                    // Hands the feature's new value to the bean, then refreshes so the
                    // description, index enablement and status publication follow the new
                    // recording state.
                    rBean.setEnabledRecorder(startFeature.getValue(), true);
                    updateFeatures();
                }
            }
        });
        startFeature.setTrueIcon(i18n.getImage(StringsProperties.RECORDERBEAN_RECORDICON));

        // Display-only, with no listener attached. updateFeatures publishes it for non-chairs
        // while recording.
        statusFeature = broker.createStringFeature(this, "/recorder/status", false, i18n.getString(StringsProperties.RECORDERBEAN_RECORDING),
                                                   null, null);
        statusFeature.setIcon(i18n.getImage(StringsProperties.RECORDERBEAN_RECORDICON));
        statusFeature.setEnabled(true);

        clearFeature = broker.createActionFeature(this, "/recorder/clear", i18n.getString(StringsProperties.RECORDERBEAN_CLEARMENU),
                                                  i18n.getString(StringsProperties.RECORDERBEAN_CLEARMENU));
        clearFeature.setInteractive(true);
        clearFeature.addActionFeatureListener(new ActionFeatureListener()
        {
            public void actionPerformed(ActionFeatureEvent event)
            {
                // Same chair and updating guard as the other features, followed by a refresh so
                // the features reflect the cleared state.
                if (chairProtocol.fetchChair(clients).isMe() && !updating) {
                    rBean.clearRecording();
                    updateFeatures();
                }
            }
        });
        clearFeature.setEnabled(true);

        prefsFeature = broker.createComponentFeature(this, "/recorder/prefs", new ComponentProvider()
        {
            public Component get(ComponentFeature feature)
            {
                // The panel is only obtained from the provider when the broker asks for the
                // component.
                return prefsProvider.get();
            }
        }, i18n.getString(StringsProperties.RECORDERMODULE_PREFTITLE), i18n.getString(StringsProperties.RECORDERMODULE_PREFTITLE));
        prefsFeature.setEnabled(true);

        return true;
    }

    /**
     * Start this module.  Setup all required configuration.
     */
    public void start()
    {
        // Registered before any bean exists. Changes made before attach are ignored by
        // preferenceChange and read from the store in attach.
        preferences.addSettingChangeListener(prefName, prefsListener);

        // command registration
        confEngine.registerCommand(startCmdProvider);
        confEngine.registerCommand(pauseCmdProvider);
        confEngine.registerCommand(indexCmdProvider);
    }

    /**
     * Attach to the conference.  Get a new bean and register with the facilities needed.
     */
    public void attach()
    {
        rBean = beanProvider.get();
        // preferenceChange only sees later changes, so the current value is copied into the new
        // bean here.
        boolean showRecordReminderPreference = preferences.getBooleanSetting(prefName, DEFAULT_SHOW_RECORD_REMINDER); 
        rBean.setRecordReminderPreference(showRecordReminderPreference); 
               
        client = clientProvider.get();
        client.addClientGroupListener(groupListener);
        clients = client.getClientList();
        // Listens for exactly the two property names that propertyChange handles. detach removes
        // both.
        clients.addPropertyChangeListener("recorder.forced", this);
        clients.addPropertyChangeListener("chair", this);
    }

    /**
     * Setup the UI aspects of this module.  This includes configuration of the component features.
     */
    public void setupUI()
    {
        // Only the preferences feature is added here. The other four are published and withdrawn
        // by updateFeatures.
        createFeatures();
        broker.addFeature(prefsFeature);
    }

    /**
     * Cleanup the UI aspects of this module.
     */
    public void cleanupUI()
    {
        // The feature objects are kept, so a later setupUI reuses them through the check in
        // createFeatures.
        broker.removeFeature(prefsFeature);
    }

    /**
     * Detach from the conference.  Shutdown and dispose of all items needed by this module.
     */
    public void detach()
    {
        // Reverses attach by removing the same listener and the same two property listeners before
        // the references are cleared.
        client.removeClientGroupListener(groupListener);
        client = null;
        clients.removePropertyChangeListener("recorder.forced", this);
        clients.removePropertyChangeListener("chair", this);
        clients = null;

        rBean.dispose();
        // With rBean null, updateFeatures and preferenceChange leave the features and the bean
        // alone until the next attach.
        rBean = null;

    }

    /**
     * Stop this module.  Undo any configuration changes made by the start code.
     */
    public void stop()
    {
        // Reverses the preference listener added in start, using the same key and listener object.
        preferences.removeSettingChangeListener(prefName, prefsListener);
    }
    // PreferencesPanelOwner

    /* (non-Javadoc)
     * @see com.dormelio.gui.component.PreferencesPanelOwner#getPrefix()
     */
    public String getPrefix()
    {
        // The same class-name prefix that prefName is built from.
        return prefix;
    }

    /* (non-Javadoc)
     * @see com.dormelio.gui.component.PreferencesPanelOwner#getTitle()
     */
    public String getTitle()
    {
        return i18n.getString(StringsProperties.RECORDERMODULE_PREFTITLE);
    }

    /* (non-Javadoc)
     * @see com.dormelio.gui.component.PreferencesPanelOwner#getIcon()
     */
    public Icon getIcon()
    {
        // Uses the same icon key as getModuleIcon, so the preferences panel and the module share
        // one icon.
        return i18n.getIcon("RecorderModule.moduleIcon");
    }
}
