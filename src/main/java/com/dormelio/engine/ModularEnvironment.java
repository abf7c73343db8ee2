/*
 * Acts as the host application for the engine's modules. It keeps module and participant-column
 * visibility in two in-memory sets, hands menu items and preference panels to the engine
 * singleton, and answers title, size, icon and edition requests mostly with no-ops, nulls or empty
 * results. Preferences, the main frame and the name are read from the engine on every call, never
 * cached. The print job and page format are created lazily under the object's lock and then
 * reused.
 */
package com.dormelio.engine;

import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModularAppSizeNegotiator;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.ModuleUIStatusEvent;
import com.dormelio.groupware.ParticipantInfoColumn;
import com.dormelio.gui.ManagedHotKey;
import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.event.ModalDialogAsyncRequest;
import com.dormelio.util.Preferences;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * The application that the engine's modules are installed in. Menu items and preference panels
 * that the modules add are handed to the engine, which offers them to the program through
 * {@link ConferencingModule} and its preference panel list; the engine itself shows no window
 * of its own beyond the main frame it is started with.
 */
class ModularEnvironment implements ModularApp
{
    /**
     * Listeners added here receive events with this environment as their source.
     */
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    /**
     * Visibility is only recorded; nothing on screen is shown or hidden. A module never marked
     * visible reads as hidden.
     */
    private Set<Module> visibleModules = new HashSet<Module>();
    /**
     * The source module is ignored, so if two modules add equal columns the set holds one entry,
     * and one removal hides it for both.
     */
    private Set<ParticipantInfoColumn> visibleColumns = new HashSet<ParticipantInfoColumn>();
    /**
     * Stays null until getPrintJob first runs. The page format is filled from this job's default
     * page unless setPageFormat set one first.
     */
    private PrinterJob printJob;
    private PageFormat pageFormat;
    /**
     * These two flags are only stored and returned; nothing in this class acts on them.
     */
    private boolean nonLinear;
    private boolean seeking;

    /**
     * The engine; looked up on use, as the environment is created while the engine is.
     */
    private ConferencingEngine engine()
    {
        // Looked up again on each call rather than stored in a field.
        return ConferencingEngine.getInstance();
    }

    public void addColumn(Module source, ParticipantInfoColumn column)
    {
        // Adding a column that is already present changes nothing.
        visibleColumns.add(column);
    }

    public void removeColumn(Module source, ParticipantInfoColumn column)
    {
        // Removing an absent column is a no-op.
        visibleColumns.remove(column);
    }

    public void setColumnVisible(Module source, ParticipantInfoColumn column, boolean visible)
    {
        if (visible)
            visibleColumns.add(column);
        else
            visibleColumns.remove(column);
    }

    public boolean isColumnVisible(Module source, ParticipantInfoColumn column)
    {
        return visibleColumns.contains(column);
    }

    /**
     * Menu items go to the engine by their type: new, open, save, save-as and print items become
     * the module's document actions, view items its window menu items, other menu items its
     * module menu items. Preference panels join the engine's global preference panels.
     */
    public void addInterfaceItem(Module module, int row, int column, Component item)
    {
        ConferencingEngine engine = engine();

        // Both the row and the component type must match. For example, a non-panel in the
        // preferences row, or a panel in the menu row, is silently dropped.
        if (row == UI_PREFERENCES && item instanceof AbstractPreferencesPanel)
        {
            engine.registerPreferencesPanel((AbstractPreferencesPanel) item);
        }
        else if (row == UI_MENU && item instanceof JMenuItem)
        {
            JMenuItem menuItem = (JMenuItem) item;

            // The column picks the registration: UI_SAVE_AS_ITEM goes to registerSaveAsMenuItem,
            // and any column not listed lands among the module menu items.
            switch (column)
            {
                case UI_NEW_ITEM:
                    engine.registerNewMenuItem(module, menuItem);
                    break;
                case UI_OPEN_ITEM:
                    engine.registerOpenMenuItem(module, menuItem);
                    break;
                case UI_SAVE_ITEM:
                    engine.registerSaveMenuItem(module, menuItem);
                    break;
                case UI_SAVE_AS_ITEM:
                    engine.registerSaveAsMenuItem(module, menuItem);
                    break;
                case UI_PRINT_ITEM:
                    engine.registerPrintMenuItem(module, menuItem);
                    break;
                case UI_VIEW_ITEM:
                    engine.registerWindowMenuItem(module, menuItem);
                    break;
                default:
                    engine.registerModuleMenuItem(module, menuItem);
                    break;
            }
        }
    }

    /**
     * The engine keeps what it was given for the life of the module.
     */
    public void removeInterfaceItem(Module module, int row, int column, Component item)
    {
    }

    public boolean isInterfaceItemVisible(Module module, Component item)
    {
        // Read live from the component, not from any recorded state.
        return item.isVisible();
    }

    public void setInterfaceItemVisible(Module module, int row, int column, Component item,
        boolean isVisible)
    {
        item.setVisible(isVisible);
    }

    public Preferences getPreferences()
    {
        return engine().preferences;
    }

    public File getPreferencesDir()
    {
        // With no backing file, or a file with no parent, the result is null.
        File file = engine().preferences.getFile();

        return file == null ? null : file.getParentFile();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * No module listens to the environment's own components.
     */
    public void fireModuleUIStatusListener(Object source, int oldState, int newState, int type,
        boolean available)
    {
    }

    public void fireModuleUIStatusListener(Module module, Object source, int oldState,
        int newState, int type, boolean available)
    {
        // The event is built only when the module has listeners to receive it.
        if (module.hasModuleUIStatusListeners())
            module.fireModuleUIStatusListener(
                new ModuleUIStatusEvent(source, oldState, newState, type, available));
    }

    public void updateUI()
    {
        // The frame may not exist yet, so each call checks for it first.
        if (engine().mainFrame != null)
            engine().mainFrame.repaint();
    }

    public String getAppName()
    {
        return engine().name;
    }

    public Icon getAppIcon()
    {
        // No icons are offered, so callers must handle null.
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
        // A fresh empty map is returned on every call, so anything a caller puts into it is not
        // kept.
        return new HashMap();
    }

    public void setAppTitle(String appTitle)
    {
        if (engine().mainFrame != null)
            engine().mainFrame.setTitle(appTitle);
    }

    /**
     * Titles, mnemonics and annotations sent to these methods are discarded.
     */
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

    public boolean setModuleVisible(Module module, boolean visible)
    {
        if (visible)
            visibleModules.add(module);
        else
            visibleModules.remove(module);

        // Always reports success, whatever the set held before.
        return true;
    }

    public boolean isModuleVisible(Module module)
    {
        return visibleModules.contains(module);
    }

    /**
     * Size requests are ignored, and the negotiator is never called back.
     */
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

    /**
     * Leaves the visibility sets and both flags as they are.
     */
    public void reset()
    {
    }

    /**
     * The engine registers no system-wide hot keys.
     */
    public ManagedHotKey registerHotKey(Module module, String id, String description,
        Runnable action, int keyCode, int modifiers)
    {
        return null;
    }

    /**
     * The engine has no notification area or preferences panel for notifications, so
     * notifications are neither listed nor shown.
     */
    public void registerNotification(String key, String displayName, boolean enabledByDefault)
    {
    }

    public ModalDialogAsyncRequest postNotification(String key, String message, int timeout)
    {
        // Callers get null rather than a request they can wait on.
        return null;
    }

    public synchronized PrinterJob getPrintJob()
    {
        // Synchronized, so concurrent first calls still create only one job.
        if (printJob == null)
            printJob = PrinterJob.getPrinterJob();

        return printJob;
    }

    public synchronized PageFormat getPageFormat()
    {
        // Calling getPrintJob while holding this lock is allowed because Java monitors are
        // reentrant.
        if (pageFormat == null)
            pageFormat = getPrintJob().defaultPage();

        return pageFormat;
    }

    synchronized void setPageFormat(PageFormat pageFormat)
    {
        // Setting null makes the next getPageFormat fall back to the job's default page again.
        this.pageFormat = pageFormat;
    }

    public Container getMainContainer()
    {
        // Null until the engine has a main frame.
        return engine().mainFrame == null ? null : engine().mainFrame.getContentPane();
    }
}
