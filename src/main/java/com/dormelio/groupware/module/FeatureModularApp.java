/*
 * Hosts modules loaded through load, which configures each with the session's client and the
 * dialog parent, installs it, offers it the unread program arguments, registers its command
 * classes with the engine and joins it to the participant list. Interface items that modules add
 * are turned once into broker features by createFeature and published or unpublished afterwards,
 * while participant menu items are only collected for the list's context menu. Shared maps and
 * sets are read and changed under the object's lock, and Swing calls on the list or the
 * preferences dialog are passed to invokeLater outside the lock. A module's component feature is
 * enabled only once the main window is showing.
 */
package com.dormelio.groupware.module;

import com.dormelio.engine.ConferencingEngine;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.Command;
import com.dormelio.framework.feature.AbstractFeature;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.ValueChangeRequestListener;
import com.dormelio.framework.feature.ValueFeature;
import com.dormelio.groupware.ContextMenuListener;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModularAppSizeNegotiator;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.ModuleException;
import com.dormelio.groupware.ModuleUIStatusEvent;
import com.dormelio.groupware.ParticipantInfoColumn;
import com.dormelio.groupware.ParticipantInfoManager;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.gui.ManagedHotKey;
import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.component.PreferencesDialog;
import com.dormelio.gui.event.ModalDialogAsyncRequest;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.ApplicationProperties;
import com.dormelio.util.Preferences;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuListener;

/**
 * The application that the {@link ModuleAdapter} modules are installed in. Their interface items
 * become features that the main window's location handlers place by the hints of their paths,
 * <code>/&lt;module&gt;/&lt;location&gt;/&lt;type&gt;/&lt;n&gt;</code> (the module's package
 * name, e.g. <code>/profile/menu/action/1</code>): menu items and tool bar buttons become action
 * features, check boxes and toggle buttons boolean features, a menu of check boxes an enumerated
 * feature, and preference panels component features; a visible module's component is the
 * component feature <code>/&lt;module&gt;/component</code>. The participant menu items are shown
 * in the context menu of the participant list, the component of the first module that is a
 * {@link ParticipantInfoManager}, which also takes the modules' columns and selection listeners.
 */
@Singleton
public class FeatureModularApp implements ModularApp
{
    /**
     * Indexed by an item's row to name the location part of its feature path; a row outside the
     * array appears as its number.
     */
    private static final String[] LOCATIONS = { "none", "menu", "toolbar", "participantMenu",
        "statusBar", "auxConnection", "preferences", "playback", "presentation" };

    /**
     * Indexed by an item's column to name the type part of its feature path, the same way as
     * LOCATIONS.
     */
    private static final String[] TYPES = { "none", "visibility", "action", "configuration",
        "new", "open", "save", "saveAs", "print", "sessionAction", "sessionConfiguration",
        "monitor", "view", "help" };

    private FeatureBroker broker;
    private Preferences preferences;
    private ClientProvider clientProvider;
    private DialogParentProvider parentProvider;
    private PreferencesDialog preferencesDialog;

    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private List<Module> modules = new CopyOnWriteArrayList<Module>();
    /**
     * Each item keeps its one feature here, so removing and adding it again republishes the same
     * feature under the same path.
     */
    private Map<Component, AbstractFeature> itemFeatures = new HashMap<Component, AbstractFeature>();
    /**
     * Last number handed out per path without its number, so the items of one module, location and
     * type are numbered 1, 2, 3 in the order they are first added.
     */
    private Map<String, Integer> itemCounts = new HashMap<String, Integer>();
    /**
     * A module gets its component feature the first time it is made visible with a component, and
     * keeps it.
     */
    private Map<Module, ComponentFeature> components = new HashMap<Module, ComponentFeature>();
    /**
     * Modules currently meant to be visible; read when the main window appears, to enable their
     * component features.
     */
    private Set<Module> visibleModules = new HashSet<Module>();
    /**
     * True while a listener waits for the main window to show, so at most one such listener is
     * added.
     */
    private boolean waitingForMainWindow = false;
    /**
     * At most one column per module; it is added to the participant list when that list exists.
     */
    private Map<Module, ParticipantInfoColumn> columns = new HashMap<Module, ParticipantInfoColumn>();
    /**
     * Copy-on-write so the context menu can walk the items while modules add or remove them from
     * other threads.
     */
    private List<Component> participantMenuItems = new CopyOnWriteArrayList<Component>();
    private List<PopupMenuListener> popupListeners = new CopyOnWriteArrayList<PopupMenuListener>();
    /**
     * Component of the first loaded module that is a participant list; null until then and after
     * that module unloads.
     */
    private ParticipantInfoManager participantList;
    private final ApplicationProperties arguments;
    private PrinterJob printJob;
    private PageFormat pageFormat;
    private boolean nonLinear;
    private boolean seeking;

    /**
     * Built by Guice as a singleton; the arguments are kept so later-loaded modules can still
     * claim arguments nobody read.
     */
    @Inject
    public FeatureModularApp(FeatureBroker broker, Preferences preferences,
        ClientProvider clientProvider, DialogParentProvider parentProvider,
        PreferencesDialog preferencesDialog, ApplicationProperties arguments)
    {
        this.arguments = arguments;
        this.broker = broker;
        this.preferences = preferences;
        this.clientProvider = clientProvider;
        this.parentProvider = parentProvider;
        this.preferencesDialog = preferencesDialog;
        // The presentation layout is given the same list object that load and unload later add
        // modules to and remove them from.
        com.dormelio.imps.Imps.provideAPI(com.dormelio.groupware.imps.PresentationLayoutAPI.class,
            new FeaturePresentationLayout(modules));
    }

    /**
     * Configures the module with the session's client and the main frame, installs it, registers
     * its commands with the engine and joins it to the participant list. A module that fails to
     * configure is left out.
     */
    void load(ModuleAdapter module)
    {
        // A module that throws while configuring is logged and dropped before anything about it is
        // recorded.
        try
        {
            module.configure(clientProvider.get(), parentProvider.getDialogParent());
        }
        catch (ModuleException ex)
        {
            LogSupport.exception(this, "load", ex, true);
            return;
        }

        // Configuring may also return normally and still leave the module unconfigured; that
        // module is dropped as well.
        if (!module.isConfigured())
        {
            LogSupport.error(this, "load", "Module '" + module.getModuleName() + "' is not configured.");
            return;
        }

        // The prefix is the full class name; unload saves the preferences under the same prefix
        // they were loaded from.
        module.setPrefix(module.getClass().getName());
        module.setApplication(this);
        module.loadPreferences(module.getPrefix(), preferences);
        // The module is added before joinParticipantList so that, if its own component is the
        // list, it joins that list along with the earlier modules.
        modules.add(module);
        module.install();
        offerArguments(module);
        registerCommands(module);
        joinParticipantList(module);
    }

    /**
     * Offers the module each program argument that nobody has read yet ("-name" with its values),
     * as the module's checkArgument expects; one it accepts is marked read. A bad value is logged.
     */
    private void offerArguments(ModuleAdapter module)
    {
        // Values are only peeked at first, so a key a module declines stays unread and is offered
        // to modules loaded later.
        for (String key : arguments.getUnreadKeys())
        {
            try
            {
                if (module.checkArgument("-" + key, arguments.peek(key).iterator()))
                    arguments.get(key);
            }
            catch (IllegalArgumentException ex)
            {
                // A rejected value leaves its key unread; loading goes on with the next key.
                LogSupport.error(this, "offerArguments", "-" + key + ": " + ex.getMessage());
            }
        }
    }

    /**
     * Registers the module's commands with the engine: each is made with the module, as the
     * engine makes them, and given the session's client.
     */
    private void registerCommands(final Module module)
    {
        // A null array means the module has no commands and the loop does not run.
        Class[] commands = module.getCommandClasses();

        for (int i = 0; commands != null && i < commands.length; i++)
        {
            final Class command = commands[i];

            // The provider captures the module and the command class; every get builds a new
            // command through the class's constructor that takes a Module.
            ConferencingEngine.getInstance().registerCommand(new Provider<Command>()
            {
                public Command get()
                {
                    try
                    {
                        AbstractCommand cmd = (AbstractCommand) command.getConstructor(Module.class)
                            .newInstance(module);
                        cmd.initClientProvider(clientProvider);
                        return cmd;
                    }
                    catch (Exception ex)
                    {
                        // Any failure, including a missing Module constructor or a class that is
                        // not an AbstractCommand, becomes an IllegalStateException naming the
                        // class.
                        throw new IllegalStateException(command + " cannot be made", ex);
                    }
                }
            });
        }
    }

    /**
     * Uninstalls and unconfigures a module that {@link #load} installed.
     */
    void unload(ModuleAdapter module)
    {
        // A module that was never loaded, or is already unloaded, is not in the list, so nothing
        // else is done for it.
        if (!modules.remove(module))
            return;

        // Preferences are saved before uninstall, while the module still holds its settings.
        module.savePreferences(module.getPrefix(), preferences);
        module.uninstall();
        module.unconfigure();

        synchronized (this)
        {
            // When the unloading module owned the participant list, the list is forgotten; a
            // module loaded later whose component is a list can take its place.
            if (participantList != null && participantList == module.getComponent())
                participantList = null;
        }
    }

    /**
     * The first module whose component is a participant list becomes the list of every module:
     * it takes their selection listeners and columns, and its context menu shows their
     * participant menu items.
     */
    private void joinParticipantList(Module module)
    {
        // Modules whose listeners and columns must be added to the list, gathered under the lock
        // and handled after it is released.
        List<Module> joining = new ArrayList<Module>();
        ParticipantInfoManager list;

        synchronized (this)
        {
            // First case: this module brings the list, so every loaded module, this one included,
            // joins it.
            if (participantList == null && module.getComponent() instanceof ParticipantInfoManager)
            {
                participantList = (ParticipantInfoManager) module.getComponent();
                joining.addAll(modules);

                try
                {
                    participantList.addContextMenuListener(new ParticipantContextMenu());
                }
                catch (java.util.TooManyListenersException ex)
                {
                    // The list refused the context menu listener; the other modules still join,
                    // but the list shows no participant menu.
                    LogSupport.exception(this, "joinParticipantList", ex, true);
                }
            }
            else if (participantList != null)
            {
                // Second case: the list already exists and only this module joins. Otherwise
                // nothing joins now, and the module's column is added later by addColumn or by a
                // later list.
                joining.add(module);
            }
            // The list is copied to a local so the loop below uses it without the lock; it is null
            // only when joining is empty.
            list = participantList;
        }

        for (Module m : joining)
        {
            ParticipantSelectionListener l = m.getSelectionListener();

            if (l != null)
                list.addParticipantSelectionListener(l);

            ParticipantInfoColumn col = columns.get(m);

            if (col != null)
                addColumnUI(list, col);
        }
    }

    /**
     * Adds the column on the Swing thread with the width the column asks for.
     */
    private void addColumnUI(final ParticipantInfoManager list, final ParticipantInfoColumn col)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                list.addColumn(col, col.getColumnWidth());
            }
        });
    }

    public void addColumn(Module source, ParticipantInfoColumn column)
    {
        ParticipantInfoManager list;

        synchronized (this)
        {
            // Adding the column already registered for this module does nothing, so it is not put
            // in the list twice.
            if (columns.get(source) == column)
                return;
            // A different column replaces the module's earlier entry in the map.
            columns.put(source, column);
            list = participantList;
        }

        if (list != null)
            addColumnUI(list, column);
    }

    public void removeColumn(Module source, ParticipantInfoColumn column)
    {
        final ParticipantInfoManager list;

        synchronized (this)
        {
            // Only the column registered for this module is removed; any other column passed in is
            // ignored.
            if (columns.get(source) != column)
                return;
            columns.remove(source);
            list = participantList;
        }

        if (list != null)
        {
            final ParticipantInfoColumn col = column;

            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    list.removeColumn(col);
                }
            });
        }
    }

    /**
     * Visibility is simply membership in the list: showing adds the column and hiding removes it.
     */
    public void setColumnVisible(Module source, ParticipantInfoColumn column, boolean visible)
    {
        if (visible)
            addColumn(source, column);
        else
            removeColumn(source, column);
    }

    /**
     * False while no list exists, even if the column is registered.
     */
    public synchronized boolean isColumnVisible(Module source, ParticipantInfoColumn column)
    {
        return participantList != null && columns.get(source) == column;
    }

    /**
     * Publishes the item's feature, creating it the first time the item is added. Participant
     * menu items join the participant list's context menu.
     */
    public void addInterfaceItem(Module module, int row, int column, Component item)
    {
        // Participant menu items get no feature; they are kept once each for the context menu,
        // which shows them in the order they were added.
        if (row == UI_PARTICIPANT_MENU)
        {
            if (!participantMenuItems.contains(item))
                participantMenuItems.add(item);
            return;
        }

        AbstractFeature feature;

        synchronized (this)
        {
            feature = itemFeatures.get(item);

            if (feature == null)
            {
                // A null result leaves no entry, so adding the same item again tries to make the
                // feature again.
                feature = createFeature(module, row, column, item);

                if (feature == null)
                    return;
                itemFeatures.put(item, feature);
            }
        }

        // Publishing happens outside the lock, since the broker may call back into listeners.
        broker.setFeaturePublished(feature, true);
    }

    /**
     * Unpublishing keeps the feature, so the item can later be shown again with its path and
     * listeners unchanged.
     */
    public void removeInterfaceItem(Module module, int row, int column, Component item)
    {
        if (row == UI_PARTICIPANT_MENU)
        {
            participantMenuItems.remove(item);
            return;
        }

        AbstractFeature feature;

        synchronized (this)
        {
            feature = itemFeatures.get(item);
        }

        if (feature != null)
            broker.setFeaturePublished(feature, false);
    }

    /**
     * A participant menu item counts as visible as long as it is collected, without a feature.
     */
    public boolean isInterfaceItemVisible(Module module, Component item)
    {
        if (participantMenuItems.contains(item))
            return true;

        AbstractFeature feature;

        synchronized (this)
        {
            feature = itemFeatures.get(item);
        }

        return feature != null && feature.isPublished();
    }

    /**
     * Showing a preference panel that is already there opens the preferences at that panel.
     */
    public void setInterfaceItemVisible(Module module, int row, int column, Component item,
        boolean isVisible)
    {
        // An already published preference panel is not published again; instead the dialog opens
        // at it on the Swing thread.
        if (isVisible && row == UI_PREFERENCES && isInterfaceItemVisible(module, item))
        {
            final AbstractPreferencesPanel panel = (AbstractPreferencesPanel) item;

            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    preferencesDialog.showPanel(panel);
                    preferencesDialog.show();
                }
            });
        }
        else if (isVisible)
        {
            addInterfaceItem(module, row, column, item);
        }
        else
        {
            removeInterfaceItem(module, row, column, item);
        }
    }

    /**
     * Makes the feature for an item: preference panels, menus of check boxes, check boxes and
     * toggle buttons, other buttons and menu items, and labels, which stand as they are where the
     * hints of their paths put them. A separator's place is that of its siblings, which the menus
     * part from the items around them by their orders, so it needs no feature of its own. Other
     * items have no place here.
     */
    private AbstractFeature createFeature(Module module, int row, int column, Component item)
    {
        // For a module in package profile, a menu item of row menu and column action gives
        // /profile/menu/action; the first such item then becomes /profile/menu/action/1, the
        // second /2.
        String path = "/" + getModuleKey(module) + "/" + name(LOCATIONS, row) + "/" + name(TYPES, column);
        Integer count = itemCounts.get(path);

        // The number is taken before the item's kind is checked, so a separator or an item with no
        // place still uses up a number and the next item's number is one higher.
        count = count == null ? 1 : count + 1;
        itemCounts.put(path, count);
        path = path + "/" + count;

        // Preference panels are checked first because they may be any kind of component.
        if (item instanceof AbstractPreferencesPanel)
        {
            AbstractPreferencesPanel panel = (AbstractPreferencesPanel) item;

            return broker.createComponentFeature(module, path, item, panel.getTitle(), panel.getTitle());
        }
        else if (item instanceof JMenu)
        {
            return createEnumeratedFeature(module, path, (JMenu) item);
        }
        else if (item instanceof JCheckBoxMenuItem || item instanceof JToggleButton)
        {
            return createBooleanFeature(module, path, (AbstractButton) item);
        }
        else if (item instanceof AbstractButton)
        {
            return createActionFeature(module, path, (AbstractButton) item);
        }
        else if (item instanceof JLabel)
        {
            return broker.createComponentFeature(module, path, item, "", "");
        }
        else if (item instanceof JSeparator)
        {
            return null;
        }

        LogSupport.error(this, "createFeature", "No place for " + item.getClass().getName() + " at " + path);
        return null;
    }

    /**
     * Running the feature clicks the item, so the item's own action listeners do the work and the
     * item stays the place that decides what happens.
     */
    private ActionFeature createActionFeature(Module module, String path, final AbstractButton item)
    {
        final ActionFeature feature = broker.createActionFeature(module, path, item.getText(),
            item.getToolTipText());

        // Only an ImageIcon gives a default icon; any other icon leaves it null.
        feature.setDefaultIcon(getImage(item.getIcon()));
        feature.addActionFeatureListener(new ActionFeatureListener()
        {
            public void actionPerformed(ActionFeatureEvent event)
            {
                item.doClick();
            }
        });
        follow(feature, item);
        return feature;
    }

    private BooleanFeature createBooleanFeature(Module module, String path, final AbstractButton item)
    {
        // Starts with the item's current selection, so the feature and the item agree from the
        // start.
        final BooleanFeature feature = broker.createBooleanFeature(module, path, true,
            item.isSelected(), item.getText(), item.getToolTipText());

        feature.setFalseIcon(getImage(item.getIcon()));
        // Without a selected icon, the true state shows the same icon as the false state.
        feature.setTrueIcon(getImage(item.getSelectedIcon() == null ? item.getIcon() : item.getSelectedIcon()));
        feature.setValueChangeRequestListener(new ValueChangeRequestListener<Boolean>()
        {
            public void requestValueChange(ValueFeature<Boolean> f, Boolean value)
            {
                // Clicking toggles the item, so it is clicked only when its state differs from the
                // value asked for; otherwise a request for the current value would flip it.
                if (item.isSelected() != value.booleanValue())
                    item.doClick();
            }
        });
        item.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                // Changes made on the item itself, by clicks or code, are reported back as the
                // feature's value.
                feature.setValue(Boolean.valueOf(item.isSelected()));
            }
        });
        follow(feature, item);
        return feature;
    }

    /**
     * A menu of check boxes (one of which is chosen) becomes a choice of their indexes.
     */
    private EnumeratedFeature<Integer> createEnumeratedFeature(Module module, String path, final JMenu menu)
    {
        // The feature's values are the item indexes, so with items A, B, C where B is checked the
        // values are 0, 1, 2 and the first value is 1.
        final int count = menu.getItemCount();
        Integer[] values = new Integer[count];
        String[] texts = new String[count];
        int selected = 0;

        for (int i = 0; i < count; i++)
        {
            values[i] = i;
            texts[i] = menu.getItem(i).getText();
            // With none checked the value stays 0; with several checked the last one wins.
            if (menu.getItem(i).isSelected())
                selected = i;
        }

        final EnumeratedFeature<Integer> feature = broker.createEnumeratedFeature(module, path,
            Integer.class, true, selected, values, texts, menu.getText(), menu.getToolTipText());

        feature.setValueChangeRequestListener(new ValueChangeRequestListener<Integer>()
        {
            public void requestValueChange(ValueFeature<Integer> f, Integer value)
            {
                // Asking for the item already checked does nothing; otherwise its click checks it
                // and its item listener reports the value.
                if (!menu.getItem(value).isSelected())
                    menu.getItem(value).doClick();
            }
        });

        for (int i = 0; i < count; i++)
        {
            final int index = i;
            final AbstractButton item = menu.getItem(i);

            item.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    // Only a newly checked item reports, so the unchecking of the previous item
                    // does not set a value.
                    if (item.isSelected())
                        feature.setValue(index);
                }
            });
            item.addPropertyChangeListener("text", new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent e)
                {
                    // Renaming an item renames that value's text in the feature.
                    feature.setValueText(index, item.getText());
                }
            });
        }
        follow(feature, menu);
        return feature;
    }

    /**
     * The feature follows the item's enabled state and text.
     */
    private void follow(final AbstractFeature feature, final AbstractButton item)
    {
        // Starts from the item's current state; afterwards the listener keeps the enabled state
        // and the name in step with the item.
        feature.setEnabled(item.isEnabled());
        item.addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                if ("enabled".equals(e.getPropertyName()))
                    feature.setEnabled(item.isEnabled());
                else if ("text".equals(e.getPropertyName()))
                    feature.setName(item.getText());
            }
        });
    }

    /**
     * Features take images, so only an ImageIcon can be passed on; any other icon, or null, gives
     * null.
     */
    private static java.awt.Image getImage(Icon icon)
    {
        return icon instanceof ImageIcon ? ((ImageIcon) icon).getImage() : null;
    }

    private static String name(String[] names, int index)
    {
        // An index outside the array, for example row 12 with nine locations, gives its number as
        // text, here "12".
        return index >= 0 && index < names.length ? names[index] : String.valueOf(index);
    }

    /**
     * The name of the module's feature directory: its package below
     * <code>com.dormelio.groupware</code>, e.g. <code>profile</code>.
     */
    static String getModuleKey(Module module)
    {
        // Worked example: for com.dormelio.groupware.profile.module.ProfileModule the package is
        // com.dormelio.groupware.profile.module, the trailing .module is dropped, and the last
        // part left, profile, is the key.
        String pkg = module.getClass().getName();

        pkg = pkg.substring(0, pkg.lastIndexOf('.'));
        if (pkg.endsWith(".module"))
            pkg = pkg.substring(0, pkg.length() - ".module".length());
        return pkg.substring(pkg.lastIndexOf('.') + 1);
    }

    public Preferences getPreferences()
    {
        return preferences;
    }

    /**
     * The folder of the preferences file, made if it is not there yet (as the program makes it
     * when it saves the preferences).
     */
    public File getPreferencesDir()
    {
        // With no preferences file there is no folder, and null is returned.
        File file = preferences.getFile();
        File dir = file == null ? null : file.getParentFile();

        if (dir != null && !dir.exists())
            dir.mkdirs();
        return dir;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        changeSupport.removePropertyChangeListener(listener);
    }

    public void fireModuleUIStatusListener(Object source, int eventType, int oldVal, int newVal,
        boolean severanceHint)
    {
    }

    public void fireModuleUIStatusListener(Module module, Object source, int eventType,
        int oldVal, int newVal, boolean severanceHint)
    {
        // The event is only built when the module has listeners for it.
        if (module.hasModuleUIStatusListeners())
            module.fireModuleUIStatusListener(
                new ModuleUIStatusEvent(source, eventType, oldVal, newVal, severanceHint));
    }

    public void updateUI()
    {
    }

    public String getAppName()
    {
        // The title of the dialog parent frame; null when there is no frame.
        Frame frame = parentProvider.getDialogParent();

        return frame == null ? null : frame.getTitle();
    }

    public Icon getAppIcon()
    {
        return null;
    }

    public Icon getSysIcon()
    {
        return null;
    }

    public Object getEditionOption(String name)
    {
        return null;
    }

    public Map getEditionOptions(String prefix)
    {
        // A new empty map on each call, so callers may change it.
        return new HashMap();
    }

    public void setAppTitle(String appTitle)
    {
    }

    public void setModuleTitle(Module source, String title)
    {
    }

    public void setModuleMnemonic(Module source, char mnemonic)
    {
    }

    public void setModuleTitleAndMnemonic(Module source, String title, char mnemonic)
    {
    }

    public void setModuleTitleAndMnemonic(Module source, String title)
    {
    }

    public void setModuleDisplayAnnotation(Module source, String display)
    {
    }

    /**
     * The module's component is shown while the module is visible, once the main window is: the
     * main window opens when the licence has been accepted.
     */
    public boolean setModuleVisible(Module module, boolean visible)
    {
        ComponentFeature feature;
        boolean shown;
        boolean created = false;

        synchronized (this)
        {
            // Hiding a module that has never been shown, or showing one without a component,
            // creates nothing and returns at once.
            feature = components.get(module);

            if (feature == null)
            {
                if (!visible || module.getComponent() == null)
                    return true;
                feature = broker.createComponentFeature(module, "/" + getModuleKey(module) + "/component",
                    module.getComponent(), module.getTitle(), module.getTitle());
                components.put(module, feature);
                created = true;
            }
            // Visibility is recorded even when the main window is not showing yet, so the window's
            // shown listener enables the right features.
            if (visible)
                visibleModules.add(module);
            else
                visibleModules.remove(module);
            // Checked under the lock because isMainWindowShown reads and sets
            // waitingForMainWindow.
            shown = isMainWindowShown();
        }

        // The close action is published once, together with the component feature.
        if (created)
            publishCloseRequest(module);
        // The feature stays published; hiding the module or a hidden main window is expressed by
        // disabling it.
        feature.setEnabled(visible && shown);
        broker.setFeaturePublished(feature, true);
        return true;
    }

    /**
     * The action <code>/&lt;module&gt;/componentClose</code> asks the module to close its
     * component (Module.requestClose); a window that shows the component runs it when the user
     * closes the window (hint window.closeFor).
     */
    private void publishCloseRequest(final Module module)
    {
        // A path next to the module's component feature, named with the module's title and with no
        // tooltip.
        ActionFeature close = broker.createActionFeature(module,
            "/" + getModuleKey(module) + "/componentClose", module.getTitle(), null);

        close.addActionFeatureListener(new ActionFeatureListener()
        {
            public void actionPerformed(ActionFeatureEvent event)
            {
                module.requestClose();
            }
        });
        broker.setFeaturePublished(close, true);
    }

    public synchronized boolean isModuleVisible(Module module)
    {
        return visibleModules.contains(module);
    }

    /**
     * Whether the main window is showing; if not, the visible modules' components are shown
     * when it is.
     */
    private boolean isMainWindowShown()
    {
        final Frame frame = parentProvider.getDialogParent();

        // Without a frame there is nothing to wait for, so it counts as shown.
        if (frame == null || frame.isShowing())
            return true;
        if (!waitingForMainWindow)
        {
            waitingForMainWindow = true;
            frame.addComponentListener(new ComponentAdapter()
            {
                public void componentShown(ComponentEvent e)
                {
                    // The listener removes itself, so it runs only on the first showing after it
                    // was added.
                    frame.removeComponentListener(this);
                    List<ComponentFeature> shown = new ArrayList<ComponentFeature>();

                    synchronized (FeatureModularApp.this)
                    {
                        waitingForMainWindow = false;
                        // Features are gathered under the lock and enabled after it, for the
                        // modules visible at that moment.
                        for (Module m : visibleModules)
                            shown.add(components.get(m));
                    }
                    for (ComponentFeature f : shown)
                        f.setEnabled(true);
                }
            });
        }
        return false;
    }

    public void requestSize(Module source, Dimension size, boolean force,
        ModularAppSizeNegotiator negotiator)
    {
    }

    public void requestSize(Module source, Dimension size, boolean force)
    {
    }

    public void setNonLinear(boolean state)
    {
        nonLinear = state;
    }

    public boolean isNonLinear()
    {
        return nonLinear;
    }

    public void setSeeking(boolean seeking)
    {
        this.seeking = seeking;
    }

    public boolean isSeeking()
    {
        return seeking;
    }

    public void reset()
    {
    }

    /**
     * The main window keeps its hot keys as features; the modules' own are not registered.
     */
    public ManagedHotKey registerHotKey(Module module, String id, String description,
        Runnable action, int keyCode, int modifiers)
    {
        return null;
    }

    /**
     * The modules' notifications are not listed or shown: the main window shows the messages
     * the modules publish to the message router instead.
     */
    public void registerNotification(String key, String displayName, boolean enabledByDefault)
    {
    }

    public ModalDialogAsyncRequest postNotification(String key, String message, int timeout)
    {
        return null;
    }

    /**
     * One printer job is made on first use and shared by later calls.
     */
    public synchronized PrinterJob getPrintJob()
    {
        if (printJob == null)
            printJob = PrinterJob.getPrinterJob();

        return printJob;
    }

    /**
     * The page format is the shared job's default page, made on first use.
     */
    public synchronized PageFormat getPageFormat()
    {
        if (pageFormat == null)
            pageFormat = getPrintJob().defaultPage();

        return pageFormat;
    }

    public Container getMainContainer()
    {
        Frame frame = parentProvider.getDialogParent();

        // A JFrame gives its content pane; any other frame is returned itself, and no frame gives
        // null.
        return frame instanceof javax.swing.JFrame ? ((javax.swing.JFrame) frame).getContentPane() : frame;
    }

    /**
     * The participant list's context menu: the participant menu items that are shown.
     */
    private class ParticipantContextMenu implements ContextMenuListener
    {
        public void showContextMenu(Component sourceComponent, MouseEvent mouseEvent)
        {
            // With no participant menu items no menu is shown at all.
            if (participantMenuItems.isEmpty())
                return;

            // A new popup is built on each request; adding an item takes it out of any earlier
            // popup, since a Swing component has a single parent.
            JPopupMenu menu = new JPopupMenu();

            for (Component item : participantMenuItems)
                menu.add(item);
            // The popup listeners are added to every new menu, because each menu is used only
            // once.
            for (PopupMenuListener l : popupListeners)
                menu.addPopupMenuListener(l);
            menu.show(sourceComponent, mouseEvent.getX(), mouseEvent.getY());
        }

        public void addPopupMenuListener(PopupMenuListener listener)
        {
            popupListeners.add(listener);
        }

        public void removePopupMenuListener(PopupMenuListener listener)
        {
            popupListeners.remove(listener);
        }
    }
}
