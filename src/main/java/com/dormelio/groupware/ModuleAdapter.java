package com.dormelio.groupware;

import com.dormelio.gui.ManagedHotKey;
import com.dormelio.gui.Mnemonic;
import com.dormelio.jinx.Client;
import com.dormelio.util.Preferences;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * This is a default implementation of the Module interface that makes
 * creating a new module easier. It only needs to be subclassed to do it.
 * In most cases, with a few lines of initialization code in the
 * <code>configure</code> methods, the entire job is done. Sometimes it is
 * desirable to override other methods as well however.
 */
public abstract class ModuleAdapter implements Module, PropertyChangeListener
{
    /**
     * Null until install and again after uninstall. isInstalled and propertyChange rely on that.
     */
    protected ModularApp app = null;
    /**
     * This serves as both the component and the configured flag. Set it only through setBean so
     * the property listeners move with it.
     */
    private ApplicationBean bean = null;
    private String          modName = null;
    private Icon            icon = null;
    /**
     * Kept for the module's whole life so uninstall removes exactly the items that install added,
     * in registration order.
     */
    private ArrayList       interfaceItems = new ArrayList();
    /**
     * Each entry's hotKey field is filled in by install and stays null before then.
     */
    private ArrayList       hotKeys = new ArrayList();
    /**
     * Notifications registered before install, as { key, display name, enabled by default }.
     */
    private ArrayList       notifications = new ArrayList();
    private boolean         transientModule = false;
    private ParticipantInfoColumn column = null;
    /**
     * Tracked here so that setVisible can ignore a repeated request and never adds the column
     * twice.
     */
    private boolean         visible = false;
    /**
     * Set while visibilityItemStateChanged updates the toggle items, so the item events their
     * setSelected fires do not re-enter it.
     */
    private boolean         recursive = false;
    /**
     * Only types 2 to 5 are shown by install; any other type, including this default, starts
     * hidden.
     */
    private int             moduleType = 1;
    private ParticipantSelectionListener selectionListener = null;
    private boolean         nonlinear = false;
    private String          title = null;
    /**
     * The mnemonic given with the title by registerTitleAndMnemonic, or 0 for none.
     */
    private char            mnemonic = 0;
    private String          prefix = null;
    private boolean         seeking = false;
    private CopyOnWriteArrayList<ModuleUIStatusListener> statusListeners =
        new CopyOnWriteArrayList<ModuleUIStatusListener>();

    /**
     * Constructs a ModuleAdapter, which implements most functionality
     * required for an application module with the exception of the actual
     * application. To complete a module instance, only the configuration
     * methods must be implemented and registration of installation and
     * configuration resources should be done for the adapter.
     *
     * @param name    The name of the module.
     */
    public ModuleAdapter(String name)
    {
        modName = name;
    }

    /**
     * This method is called by subclasses to register interface items
     * that will be added to ModularApp on installation and removed on
     * uninstallation.
     *
     * @param loc     The location at which addInterfaceItem will be called
     *                    at installation.
     * @param type    The type of item.
     * @param item    The item.
     */
    protected void registerInterfaceItem(int loc, int type, Component item)
    {
        interfaceItems.add(new ModuleInterfaceItemInfo(loc, type, item));
    }

    /**
     * This method is called by subclasses to register a new hotkey that
     * will be registered by the ModularApp at installation.
     *
     * @param name       The name of the hotkey.
     *
     * @param desc       A short user-friendly string describing the hotkey.
     *
     * @param action     The action to take when the hotkey is triggered.
     *
     * @param key        The key to use by default.
     *
     * @param modifiers  The modifier key mask to use by default.
     */
    protected void registerHotKey(String name, String desc, Runnable action,
        int key, int modifiers)
    {
        hotKeys.add(new ModuleHotKeyInfo(name, desc, action, key, modifiers));
    }

    /**
     * This method is called by subclasses to register an info column
     * to be added to the ModularApp when the module is visible.
     *
     * @param c   The column to register.
     */
    protected void registerUserInfoColumn(ParticipantInfoColumn c)
    {
        column = c;
    }

    /**
     * This method is called by subclasses to register an icon to be
     * associated with the module.
     *
     * @param ic     The icon to register.
     */
    protected void registerIcon(Icon ic)
    {
        icon = ic;
    }

    /**
     * This method is called by subclasses to register the module type,
     * which decides whether the module is made visible at installation.
     *
     * @param type     The type to register.
     */
    protected void registerModuleType(int type)
    {
        moduleType = type;
    }

    /**
     * This method is called by subclasses to register a participant
     * selection listener to be notified when a participant is selected
     * while the module is on top.
     *
     * @param lst     The listener to register.
     */
    protected void registerSelectionListener(ParticipantSelectionListener lst)
    {
        selectionListener = lst;
    }

    /**
     * This method is called by subclasses to get the Hot Key registered
     * by the ModuleAdapter at installation time.
     *
     * @param name     The name of the hotkey to find.
     *
     * @return the HotKey instance created by the adapter at installation time
     */
    protected ManagedHotKey getHotKey(String name)
    {
        // Returns null before install, or if no hotkey has this name. If names repeat, the first
        // registered wins. The name must not be null.
        Iterator it = hotKeys.iterator();

        while (it.hasNext()) {
            ModuleHotKeyInfo info = (ModuleHotKeyInfo) it.next();

            if (name.equals(info.name)) {
                return info.hotKey;
            }
        }

        return null;
    }

    /**
     * This method is called by subclasses to register a title for the
     * module interface. This will be applied by the ModularApp at
     * installation time.
     *
     * @param title     The title of the module's interface.
     */
    protected void registerTitle(String title)
    {
        this.title = title;
    }

    /**
     * Registers a title that carries its mnemonic, e.g. "&amp;Whiteboard". The title is the text
     * without the mnemonic marker.
     *
     * @param mnemonicTitle     The title and mnemonic of the module's interface.
     */
    protected void registerTitleAndMnemonic(String mnemonicTitle)
    {
        title = Mnemonic.getText(mnemonicTitle);
        mnemonic = Mnemonic.getMnemonic(mnemonicTitle);
    }

    /**
     * Registers a notification that the user can enable or disable in the preferences. Before
     * install it is kept, and registered with the application at install.
     */
    protected void registerNotification(String key, String displayName, boolean enabledByDefault)
    {
        if (app != null) {
            app.registerNotification(key, displayName, enabledByDefault);
        } else {
            notifications.add(new Object[] { key, displayName, Boolean.valueOf(enabledByDefault) });
        }
    }

    /**
     * Posts a registered notification, if the module is installed.
     */
    protected void postNotification(String key, String message, int timeout)
    {
        if (app != null) {
            app.postNotification(key, message, timeout);
        }
    }

    /**
     * Shows or hides the registered info column.
     */
    protected void setColumnVisible(boolean visible)
    {
        if (app != null && column != null) {
            app.setColumnVisible(this, column, visible);
        }
    }

    /**
     * Returns the preferences of the application the module is installed in, or null.
     */
    public Preferences getPreferences()
    {
        return app == null ? null : app.getPreferences();
    }

    public String getTitle()
    {
        return title;
    }

    public String getModuleName()
    {
        return modName;
    }

    public Component getComponent()
    {
        return bean;
    }

    public Icon getIcon()
    {
        return icon;
    }

    public int getModuleType()
    {
        return moduleType;
    }

    public ModularApp getApplication()
    {
        return app;
    }

    public ModularApp getApp()
    {
        return app;
    }

    public void setApplication(ModularApp parent)
    {
        app = parent;
    }

    /**
     * Installs the module in the application set by setApplication.
     */
    public void install()
    {
        install(app);
    }

    public ParticipantSelectionListener getSelectionListener()
    {
        return selectionListener;
    }

    /**
     * Installs the module in the application so that it can be used
     * by the framework. After this method is called the module will
     * be in the registered ModularApp and its interface items will
     * have been added to the registered ModularApp at the registered
     * locations.
     *
     * This method also registers the module's hot keys.
     *
     * @param app    The ModularApp that the module is being installed in.
     */
    public void install(ModularApp app)
    {
        this.app = app;

        Iterator it = interfaceItems.iterator();

        while (it.hasNext()) {
            ModuleInterfaceItemInfo info = (ModuleInterfaceItemInfo) it.next();

            // toggle items are only added for transient modules
            if (isTransient() || info.type != 1) {
                app.addInterfaceItem(this, info.loc, info.type, info.item);
            }
        }

        Iterator hotKeyIt = hotKeys.iterator();

        while (hotKeyIt.hasNext()) {
            ModuleHotKeyInfo info = (ModuleHotKeyInfo) hotKeyIt.next();
            // Keep the returned HotKey so getHotKey can hand it to subclasses.
            info.hotKey = app.registerHotKey(this, info.name, info.desc,
                info.action, info.defaultKey, info.defaultMod);
        }

        // Type 3 is shown even for a transient module, while types 2, 4 and 5 are shown only for a
        // non-transient one. setVisible throws unless the module is configured, so these types
        // must be configured before install.
        switch (getModuleType()) {
          case 2 :
          case 4 :
          case 5 :
            if (!isTransient()) {
                setVisible(true);
            }

            break;

          case 3 :
            setVisible(true);

            break;
        }

        Iterator noteIt = notifications.iterator();

        while (noteIt.hasNext()) {
            Object[] note = (Object[]) noteIt.next();
            app.registerNotification((String) note[0], (String) note[1],
                ((Boolean) note[2]).booleanValue());
        }

        if (title != null && mnemonic != 0) {
            app.setModuleTitleAndMnemonic(this, title, mnemonic);
        } else if (title != null) {
            app.setModuleTitle(this, title);
        }

        // Runs after items, hotkeys and initial visibility are in place, so the hook sees a fully
        // installed module.
        installHook();
        updateUI();
    }

    /**
     * Removes the module from the application. After this method
     * is called, the module should not be used again. This causes
     * the module's interface to be hidden and its interface items
     * to be removed from the ModularApp.
     */
    public void uninstall()
    {
        // Runs first, while app is still set and the interface is still present.
        uninstallHook();

        Iterator it = interfaceItems.iterator();

        // Hide before removing items, so the column is removed through app while app is still set.
        if (app.isModuleVisible(this)) {
            setVisible(false);
        }

        while (it.hasNext()) {
            ModuleInterfaceItemInfo info = (ModuleInterfaceItemInfo) it.next();
            app.removeInterfaceItem(this, info.loc, info.type, info.item);
        }

        // From here on isInstalled is false and propertyChange stops forwarding.
        app = null;
    }

    /**
     * This method is called at installation by install.
     */
    protected void installHook()
    {
    }

    /**
     * This method is called at uninstallation by uninstall.
     */
    protected void uninstallHook()
    {
    }

    public boolean isInstalled()
    {
        return app != null;
    }

    public abstract void configure(Client client, Frame parentFrame)
        throws ModuleException;

    public abstract void configure() throws ModuleException;

    // Default implementation
    public void unconfigure()
    {
    }

    /**
     * Moves the three property listeners from the old bean to the new one. Passing null leaves the
     * module unconfigured.
     */
    protected void setBean(ApplicationBean newBean)
    {
        if (bean != null) {
            bean.removePropertyChangeListener("printable", this);
            bean.removePropertyChangeListener("saveable", this);
            bean.removePropertyChangeListener("loadable", this);
        }

        bean = newBean;

        if (bean != null) {
            bean.addPropertyChangeListener("printable", this);
            bean.addPropertyChangeListener("saveable", this);
            bean.addPropertyChangeListener("loadable", this);
        }
    }

    public ApplicationBean getBean()
    {
        return bean;
    }

    public boolean isConfigured()
    {
        return bean != null;
    }

    // Empty default implementation
    public void reset()
    {
    }

    /**
     * Changes the visibility if the module's interface.
     *
     * @param newVisibility    The new visibility state.
     */
    public boolean setVisible(boolean newVisibility)
    {
        // The configured state is checked before the installed state, so an unconfigured,
        // uninstalled module reports the first problem.
        if (!isConfigured()) {
            throw new IllegalStateException("Module " + getModuleName() +
                " cannot be made visible until it is configured.");
        }

        if (!isInstalled()) {
            throw
                new IllegalStateException("Module " + getModuleName() +
                " cannot be made visible until it is added to a ModularApp");
        }

        // Repeating the current state does nothing, which keeps the column add and remove calls
        // balanced.
        if (visible == newVisibility) {
            return true;
        }

        visible = newVisibility;

        // The column follows visibility and is updated before the app is told of the new state.
        if (visible) {
            if (column != null) {
                app.addColumn(this, column);
            }
        } else {
            if (column != null) {
                app.removeColumn(this, column);
            }
        }

        return app.setModuleVisible(this, visible);
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setNonLinear(boolean nlinear)
    {
        nonlinear = nlinear;
    }

    public boolean isNonLinear()
    {
        return nonlinear;
    }

    /**
     * Marks the module as being transient, meaning that its interface
     * is not made visible automatically at installation.
     */
    public void setTransient(boolean trans)
    {
        transientModule = trans;
    }

    public boolean isTransient()
    {
        return transientModule;
    }

    // Default implementation
    public boolean checkArgument(String arg, Iterator argIter)
    {
        return false;
    }

    // Empty default implementation
    public void start()
    {
    }

    // Empty default implementation
    public void stop()
    {
    }

    /**
     * Subclasses can use this item state listener method to listen to
     * a toggle button to change the visibility of the module via the
     * checkbox. This code performs no validation of the event source so
     * it is the responsibility of the subclass to verify the source.
     *
     * @param e        The state change event.
     */
    protected void visibilityItemStateChanged(ItemEvent e)
    {
        boolean  state;

        // Any other state change is ignored and visibility is left alone.
        switch (e.getStateChange()) {
          case ItemEvent.SELECTED :
            state = true;

            break;

          case ItemEvent.DESELECTED :
            state = false;

            break;

          default :
            return;
        }

        visibilityItemStateChanged(state);
    }

    /**
     * Semi-hidden worker called by visibilityItemStateChanged that
     * looks for toggle buttons and updates them also to the changed state.
     *
     * @param state        The new state.
     */
    protected void visibilityItemStateChanged(boolean state)
    {
        // bail if we are recursed into this method
        if (recursive) {
            return;
        }

        recursive = true;

        // Visibility is changed before the toggles are synced; the toggles' own callbacks then
        // return early because of the guard.
        setVisible(state);

        Iterator it = interfaceItems.iterator();

        while (it.hasNext()) {
            ModuleInterfaceItemInfo info = (ModuleInterfaceItemInfo) it.next();

            // Only type 1 items are synced. A type 1 item that is neither a JToggleButton nor a
            // JCheckBoxMenuItem is left as is.
            if (info.type != 1) {
                continue;
            }

            if (info.item instanceof JToggleButton) {
                JToggleButton  tb = (JToggleButton) info.item;

                tb.setSelected(state);
            } else if (info.item instanceof JCheckBoxMenuItem) {
                JCheckBoxMenuItem  cb = (JCheckBoxMenuItem) info.item;

                cb.setSelected(state);
            }
        }

        recursive = false;
    }

    /**
     * Optional method called with the top-level window. This default
     * implementation does nothing.
     *
     * @param window  The top-level window.
     */
    public void setWindowListener(Window window)
    {
    }

    /**
     * This method is called once the bean changes state because of the bean
     * firing a property change event in response to some change in property.
     *
     * This default implementation asks the application to update its UI.
     *
     * @param e    The PropertyChangeEvent being fired.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        // Bean events that arrive before install or after uninstall are dropped.
        if (app != null) {
            app.updateUI();
        }
    }

    /**
     * This method is called whenever a change to the module's state
     * that would affect the UI is made.
     */
    public void updateUI()
    {
    }

    /**
     * Saves the persistent properties of the module into the parameter
     * Preferences instance. The parameter source is a unique prefix used
     * to differentiate the properties belonging to the module in the
     * Preferences instance.
     *
     * By default, this method delegates to the module's ApplicationBean
     * instance.
     *
     * @param source     The unique prefix to differentiate the properties.
     *
     * @param props      The Preferences to store persistent settings.
     *
     * @see #loadPreferences(String, Preferences)
     */
    public void savePreferences(String source, Preferences props)
    {
        // With null props or no bean, nothing is saved.
        if (props == null) {
            return;
        }

        if (bean == null) {
            return;
        }

        bean.savePreferences(source, props);
    }

    /**
     * Restores the persistent properties of the module from the parameter
     * Preferences instance. The parameter source is a unique prefix used
     * to differentiate the properties belonging to the module in the
     * Preferences instance.
     *
     * By default, this method delegates to the module's ApplicationBean
     * instance.
     *
     * @param source     The unique prefix to differentiate the properties.
     *
     * @param props      The Preferences to load persistent settings from.
     *
     * @see #savePreferences(String, Preferences)
     */
    public void loadPreferences(String source, Preferences props)
    {
        // With null props or no bean, nothing is restored and current settings stay.
        if (props == null) {
            return;
        }

        if (bean == null) {
            return;
        }

        bean.loadPreferences(source, props);
    }

    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    public String getPrefix()
    {
        return prefix;
    }

    /**
     * No layout hints by default: subclasses return hints for the types they care about.
     */
    public Object getLayoutHint(int type)
    {
        return null;
    }

    /**
     * Returns the Boolean hint of the type, or d where the module gives none.
     */
    public boolean getLayoutHint(int type, boolean d)
    {
        Object hint = getLayoutHint(type);

        return hint instanceof Boolean ? ((Boolean) hint).booleanValue() : d;
    }

    /**
     * No commands by default.
     */
    public Class[] getCommandClasses()
    {
        return null;
    }

    public void addModuleUIStatusListener(ModuleUIStatusListener listener)
    {
        statusListeners.add(listener);
    }

    public void removeModuleUIStatusListener(ModuleUIStatusListener listener)
    {
        statusListeners.remove(listener);
    }

    public boolean hasModuleUIStatusListeners()
    {
        return !statusListeners.isEmpty();
    }

    /**
     * Tells the listeners of the change, through the method that the event's type names.
     */
    public void fireModuleUIStatusListener(ModuleUIStatusEvent evt)
    {
        for (ModuleUIStatusListener l : statusListeners) {
            switch (evt.getType()) {
              case 1 : l.moduleContainerChanged(evt); break;
              case 2 : l.moduleParentChanged(evt); break;
              case 3 : l.moduleColumnChanged(evt); break;
              case 4 : l.moduleMenuChanged(evt); break;
              case 5 : l.moduleParticipantMenuChanged(evt); break;
              case 6 : l.moduleToolbarChanged(evt); break;
              case 7 : l.moduleStatusBarChanged(evt); break;
              case 8 : l.moduleAuxControllerChanged(evt); break;
              case 9 : l.moduleAuxContentChanged(evt); break;
            }
        }
    }

    public boolean isContentVisible()
    {
        return isVisible();
    }

    /**
     * Hides the module, and its visibility items with it.
     */
    public boolean requestClose()
    {
        visibilityItemStateChanged(false);
        return true;
    }

    public void setSeeking(boolean state)
    {
        seeking = state;
    }

    public boolean isSeeking()
    {
        return seeking;
    }

    public boolean prepareToPresent()
    {
        return true;
    }

    public boolean mayQuit()
    {
        return true;
    }

    public void updateLookAndFeel()
    {
        if (bean != null) {
            SwingUtilities.updateComponentTreeUI(bean);
        }
    }
}
