package com.dormelio.groupware.recorder.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.module.ModuleAdapter;
import com.dormelio.groupware.module.ModuleInapplicableException;
import com.dormelio.groupware.module.messaging.ModulePublisherInfo;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.VersionManager;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

/**
 * RecorderModule provides the user interface for starting, pausing and
 * indexing the session recording.
 */
@Singleton
public class RecorderModule extends ModuleAdapter implements
        ModulePublisherInfo {
    private static I18n i18n = I18n.create(RecorderModule.class);
    private RecorderBean rBean = null;
    private ClientList clients = null;
    /**
     * Kept as a field so the same separator instance that was added can later be removed in
     * updateUI.
     */
    private JSeparator addIndexSep = new JSeparator();

    /**
     * The name of the preference for whether or not to show the reminder to
     * record. This should appear in the preferences after the module prefix.
     */
    static final String PREF_SHOW_RECORD_REMINDER = ".showRecordReminder";

    /**
     * The default setting for whether or not to show the reminder to record.
     * True is default (meaning show the reminder).
     */
    static final boolean DEFAULT_SHOW_RECORD_REMINDER = true;

    /**
     * Reference to bean provider for the actual RecorderBean instance. THE
     * recorder bean instance comes from here.
     */
    private Provider<RecorderBean> beanProvider;

    public RecorderModule() {
        super("Recorder");
        VersionManager.getInstance().registerComponent(this);
        registerModuleType(2);
        registerTitleAndMnemonic(i18n
                .getString(StringsProperties.RECORDERMODULE_TITLE));

        // Add a preferences panel to contain the reminder checkbox for
        // recording.
        registerModuleType(2);
        registerTitle(i18n.getString(StringsProperties.RECORDERMODULE_PREFTITLE));
        registerIcon(i18n.getIcon("RecorderModule.moduleIcon"));
        // The panel casts this owner back to RecorderModule, so it must be passed this module.
        registerInterfaceItem(7, 3,
                new RecReminderPrefsPanel(this, i18n));
    }

    /**
     * Method injection runs after the constructor. configure(Client, Frame) calls
     * beanProvider.get(), so this injection must happen before configure.
     */
    @Inject
    public void initRecorderBeanProvider(Provider<RecorderBean> bp) {
        beanProvider = bp;
    }

    /**
     * These three getters let RecorderPublisher read the name, title and icon registered in the
     * constructor.
     */
    @Override
    public String getNameOfModule() {
        return super.getModuleName();
    }

    @Override
    public String getDisplayNameOfModule() {
        return super.getTitle();
    }

    @Override
    public Icon getModuleIcon() {
        return super.getIcon();
    }

    /**
     * Without a client the module always refuses to configure, so it only exists in online
     * sessions.
     */
    @Override
    public void configure() throws ModuleInapplicableException {
        throw new ModuleInapplicableException(
                "The "
                        + this.getClass().getName()
                        + " module is inapplicable offline.");
    }

    protected ClientList getClients() {
        return clients;
    }

    @Override
    public void configure(Client theClient, Frame top) {
        // The client list is stored before the listeners are added. The bean is handed to setBean
        // last, once it has its frame and client.
        clients = theClient.getClientList();
        rBean = beanProvider.get();
        rBean.setAppFrame(top);
        rBean.setClient(theClient);

        // Chair and forced-recording changes both affect which menu items updateUI shows.
        clients.addPropertyChangeListener("chair", this);
        clients.addPropertyChangeListener("recorder.forced", this);

        setBean(rBean);
    }

    @Override
    public void unconfigure() {
        // This guard keeps a second unconfigure from touching the client list after it has been
        // set to null.
        if (!isConfigured()) {
            return;
        }

        clients.removePropertyChangeListener("chair", this);
        clients.removePropertyChangeListener("recorder.forced", this);
        clients = null;
        setBean(null);
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        super.propertyChange(e);
        if (e.getPropertyName().equals("chair")
                || e.getPropertyName().equals("recorder.forced")) {
            updateUI();
        }
    }

    /**
     * Handles preference changes, in particular checking the preference that
     * was updated if this is the show record reminder preference. Sets the
     * appropriate boolean in the RecorderBean accordingly.
     * 
     * @param e
     *            the preference change event.
     */
    private void preferenceChange(PropertyChangeEvent e) {
        String prop = e.getPropertyName();
        // Compares against the full prefixed key, the same one loadPreferences registered the
        // listener for.
        if (prop.equals(getPrefix() + PREF_SHOW_RECORD_REMINDER)) {
            boolean showRecordReminderPreference =
                    Preferences.booleanValue(e.getNewValue(),
                            DEFAULT_SHOW_RECORD_REMINDER);
            rBean.setRecordReminderPreference(showRecordReminderPreference);
        }
    }

    /**
     * Sets the current state of the show record reminder checkbox in the
     * Recorder module preferences.
     * 
     * @param reminderCheckboxStatus
     *            is the new status of the checkbox.
     */
    protected void reminderCheckBoxChanged(boolean reminderCheckboxStatus) {
        Preferences prefs = getPreferences();
        String pName = getPrefix() + PREF_SHOW_RECORD_REMINDER;
        prefs.setSetting(pName, reminderCheckboxStatus);
    }

    /**
     * Override of loadPreferences that sets the preferences listener to listen
     * for the show record reminder preference. Reads that value from the
     * preferences and sets the remindToRecord property in the RecorderBean
     * accordingly.
     * 
     * @param prefix
     *            of the preferences
     * @param preferences
     *            for the recorder plugin.
     */
    @Override
    public void loadPreferences(String prefix, Preferences preferences) {
        String pName = prefix + PREF_SHOW_RECORD_REMINDER;

        // register change listener so the preference can be
        // updated appropriately
        registerPreferenceChangeListener(pName, new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                preferenceChange(e);
            }
        });

        // update the recorder bean with the current preference
        boolean showRecordReminderPreference =
            preferences.getBooleanSetting(pName,
                        DEFAULT_SHOW_RECORD_REMINDER);
        // rBean is assigned only in configure(Client, Frame), so preferences must load after
        // configure or this line throws a NullPointerException.
        rBean.setRecordReminderPreference(showRecordReminderPreference);

        // Super runs last, after the bean already holds the reminder setting.
        super.loadPreferences(prefix, preferences);
    }

    public Class[] getCommandClasses() {
        return new Class[] {PauseRecordingCmd.class,
                StartRecordingCmd.class,
                AddRecordingIndexEntryCmd.class
        };
    }

    @Override
    public void updateUI() {
        Chair chair = ChairProtocol.getChair(clients);
        // rBean is used without a null check, so updateUI must only run after configure(Client,
        // Frame).
        JMenuItem clear = rBean.getClearMenuItem();
        JMenuItem record = rBean.getRecordMenuItem();
        JMenuItem index = rBean.getAddIndexMenuItem();

        boolean wasVisible = false;
        boolean isVisible = false;
        // Forced defaults to true, so record and clear stay hidden when there is no client list or
        // the property is unset.
        boolean forced = true;
        boolean wasIndexable = false;
        boolean isIndexable = false;

        if (app != null) {
            wasVisible = app.isInterfaceItemVisible(this, record);
            wasIndexable = app.isInterfaceItemVisible(this, index);
        }
        if (clients != null) {
            forced = clients.getProperty("recorder.forced", true);
        }

        // The chair always sees the index item, but it is enabled only while recording.
        index.setEnabled(rBean.isRecording());

        // Record and clear show only for the chair, and only when recording is not forced. The
        // index item shows for the chair in either case.
        isVisible = chair.isMe() && !forced;
        isIndexable = chair.isMe();

        if (isVisible && !wasVisible && app != null) {
            // Remove the index items first so they are re-added after the
            // record and clear items.
            if (wasIndexable) {
                app.removeInterfaceItem(this, 1, 2, index);
                app.removeInterfaceItem(this, 1, 2,
                        addIndexSep);
                // Clearing this flag makes the block below add the separator and the index item
                // back.
                wasIndexable = false;
            }

            app.addInterfaceItem(this, 1, 2, record);
            app.addInterfaceItem(this, 1, 2, clear);

        } else if (!isVisible && wasVisible) {
            // Removed in the reverse of the order they were added.
            app.removeInterfaceItem(this, 1, 2, clear);
            app.removeInterfaceItem(this, 1, 2, record);

        }
        if (isIndexable && !wasIndexable && app != null) {

            // The separator is added before the index item; the removal branch below undoes them
            // in reverse.
            app.addInterfaceItem(this, 1, 2, addIndexSep);
            app.addInterfaceItem(this, 1, 2, index);
        } else if (!isIndexable && wasIndexable) {

            app.removeInterfaceItem(this, 1, 2, index);
            app.removeInterfaceItem(this, 1, 2, addIndexSep);
        }
    }
}
