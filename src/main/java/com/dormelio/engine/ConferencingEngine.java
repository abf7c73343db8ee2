package com.dormelio.engine;

import com.dormelio.classroom.client.messaging.MessageRouterGuiceBindings;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.Command;
import com.dormelio.engine.event.EngineEvent;
import com.dormelio.engine.event.EngineListener;
import com.dormelio.engine.event.ModuleEvent;
import com.dormelio.engine.event.ModuleListener;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleException;
import com.dormelio.groupware.SessionModule;
import com.dormelio.groupware.imps.DocumentHandlingAPI;
import com.dormelio.groupware.imps.OpenDocumentAPI;
import com.dormelio.groupware.module.AppFrameProvider;
import com.dormelio.groupware.module.ClientProvider;
import com.dormelio.groupware.module.ModularAppProvider;
import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.jinx.TransmitStatusEvent;
import com.dormelio.util.Preferences;
import com.dormelio.util.VersionManager;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.ProvidedBy;
import com.google.inject.Provider;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.event.EventListenerList;
import javax.swing.undo.UndoableEditSupport;

/**
 * The engine provides the framework and foundation for applications, implemented as modules.
 *
 */
@ProvidedBy(ConferencingEngine.InstanceProvider.class)
public class ConferencingEngine {
    //~ Static fields/initializers ---------------------------------------------

    private static ConferencingEngine instance;

    //~ Instance fields --------------------------------------------------------

    private ModularEnvironment env = new ModularEnvironment();
    /**
     * Default title; setName replaces it, and nothing here reads it back.
     */
    String name = "Dormelio Engine";
    Preferences preferences = new Preferences();
    /**
     * Defaults to the engine itself. It is registered with VersionManager only when the first
     * module class is looked up and no product has been registered yet.
     */
    private Object versioningContext = this;
    JFrame mainFrame;
    private UndoableEditSupport undoSupport;

    /**
     * Load order. Every lifecycle phase in start and stop walks the modules in this order.
     */
    private ArrayList<ConferencingModule> modules = new ArrayList<ConferencingModule>();
    /**
     * Keyed by the name given to loadModule, for example "Foo". Loading the same name twice adds
     * two list entries, but this map keeps only the latest.
     */
    private HashMap<String, ConferencingModule> modulesByClassName = new HashMap<String, ConferencingModule>();
    /**
     * Keyed by module.getModuleName(). The register*MenuItem methods look modules up here.
     */
    private HashMap<String, ConferencingModule> modulesByModuleName = new HashMap<String, ConferencingModule>();
    /**
     * Maps a command interface Class to its CommandBinding. A later registration of the same
     * interface replaces the earlier one.
     */
    private HashMap commandMap = new HashMap();
    /**
     * Global preference panels, held in registration order.
     */
    private ArrayList preferencePanels = new ArrayList();
    private EventListenerList listenerList = new EventListenerList();

    // Guice stuff
    private final Injector parentInjector;

    private EngineGuiceBindings engineGuiceBindings = new EngineGuiceBindings();
    /**
     * Handed to engineGuiceBindings in the constructor before the parent injector is built.
     */
    private ClientProvider clientProvider = new ClientProvider(null);
    private AppFrameProvider appFrameProvider = new AppFrameProvider(null);
    private ModularAppProvider modularAppProvider = new ModularAppProvider();

    //~ Constructors -----------------------------------------------------------

    /**
     * Returns a singleton instance of the ConferencingEngine.
     *
     * @return The instance.
     */
    public static ConferencingEngine getInstance() {
        // The class lock ensures that concurrent first calls create one engine. This means the
        // Imps registration and injector creation in the constructor happen only once.
        synchronized (ConferencingEngine.class) {
            if (ConferencingEngine.instance == null) {
                ConferencingEngine.instance = new ConferencingEngine();
            }

            return ConferencingEngine.instance;
        }
    }

    /**
     * Creates a new ConferencingEngine object.
     */
    private ConferencingEngine() {
        // Engine listeners only hear about document opens that arrive through this OpenDocumentAPI
        // handler.
        Imps.provideAPI(OpenDocumentAPI.class, new DocumentHandler());

        // The providers must be set before createInjector, because Guice runs each module's
        // configure() while building the injector.
        engineGuiceBindings.setClientProvider(clientProvider);
        engineGuiceBindings.setAppFrameProvider(appFrameProvider);
        engineGuiceBindings.setModularAppProvider(modularAppProvider);
        parentInjector = Guice.createInjector(getMasterBindings());
    }

    /**
     * Get the set of top-level guice modules needed to bootstrap the app.
     *
     * @return The set of guice modules.
     */
    private Module[] getMasterBindings() {
        // Bindings placed in the parent injector are inherited by every module's child injector.
        Module[] bindings = { new MessageRouterGuiceBindings(), engineGuiceBindings };

        return bindings;
    }

    /**
     * Sets the human-friendly name for the engine.
     *
     * @param  name  The name, that should be used for title bars, etc.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the preferences instance.
     *
     * @param  preferences  The preferences to set.
     */
    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Sets the versioning context, which is the top-level product passed to the Version Manager.
     *
     * @param  versioningContext  The context object. If not set, then the engine registers itself with the Version Manager.
     */
    public void setVersioningContext(Object versioningContext) {
        this.versioningContext = versioningContext;
    }

    /**
     * Sets the UndoableEditSupport object to be used by command edits for undoable actions.
     *
     * @param  undoSupport  The object to use for undoable actions.
     */
    public void setUndoSupport(UndoableEditSupport undoSupport) {
        this.undoSupport = undoSupport;
    }

    /**
     * Ensure that the Version Manager is set up with *something*.
     */
    private void ensureProductRegistered() {
        VersionManager mgr = VersionManager.getInstance();

        // If a product is already registered, versioningContext is ignored.
        if (!mgr.hasVersions()) {
            mgr.registerProduct(versioningContext);
        }
    }

    /**
     * Loads a plug-in module by name. The module is instantiated, and the classes are associated for later commands.
     *
     * @param  moduleName  The name of the module.
     *
     * @return  new instance of the module
     *
     * @throws  ModuleInstantiationException  If there is a problem instantiating the module.
     * @throws  ModuleNotFoundException       If the module cannot be found on the classpath.
     */
    public ConferencingModule loadModule(String moduleName)
                                  throws ModuleException {
        try {
            // A bindings class is optional. A null here just means the module gets an empty child
            // injector.
            Class clsBinding = loadBindingsClass(moduleName);
            // This lookup also registers the product with VersionManager, so that happens before
            // any module is instantiated.
            Class clsModule = loadModuleClass(moduleName);

            // A bindings class on its own is not enough; the module class must exist.
            if (clsModule == null) {
                throw new ModuleNotFoundException("Module not found: " + moduleName);
            }

            com.dormelio.groupware.Module moduleInstance =
                loadFromGuice(clsBinding, clsModule);

            // The module is recorded only after Guice has built it, so a failed load leaves no
            // trace in the lists or maps.
            ConferencingModuleImpl m = new ConferencingModuleImpl(moduleInstance);
            modules.add(m);
            modulesByClassName.put(moduleName, m);
            modulesByModuleName.put(m.getName(), m);

            return m;
        } catch (InstantiationException ex) {
            throw new ModuleInstantiationException("Module could not be instantiated: " + moduleName);
        } catch (IllegalAccessException ex) {
            throw new ModuleInstantiationException("Module could not be instantiated: " + moduleName);
        }
    }

    /**
     * Load and instantiate the given module implementation from a new child of the parent Guice injector.
     *
     * @param  clsBinding  The bindings to use, if any.
     * @param  clsModule   The module class to get an instance of.
     *
     * @return  The instance.
     *
     * @throws  InstantiationException  Upon error.
     * @throws  IllegalAccessException  Upon error.
     */
    private com.dormelio.groupware.Module loadFromGuice(Class clsBinding,
                                                                 Class clsModule)
                          throws InstantiationException,
                                 IllegalAccessException {
        Injector childInjector =  null;
        AbstractModule guiceModule = null;

        if (clsBinding != null) {
            // Needs an accessible no-arg constructor. It must also extend AbstractModule, or the
            // cast throws ClassCastException.
            guiceModule = (AbstractModule) clsBinding.newInstance();
        }

        if (guiceModule != null) {
            childInjector = parentInjector.createChildInjector(guiceModule);
        } else {
            childInjector = parentInjector.createChildInjector();
        }

        // Guice constructs the class itself, so the module can take injected constructor
        // parameters bound in either injector.
        return (com.dormelio.groupware.Module) childInjector.getInstance(clsModule);
    }

    /**
     * Load the module class by looking up some generic locations on the classpath.
     *
     * @param  moduleName  The module name.
     *
     * @return  the class, or null if none found.
     */
    private Class loadModuleClass(String moduleName) {
        ensureProductRegistered();

        // For "Foo" the candidates are com.dormelio.groupware.foo.module.FooModule, then
        // com.dormelio.groupware.foo.FooModule, then com.dormelio.groupware.FooModule. The
        // first one found wins.
        String pkg = moduleName.toLowerCase();
        String cls = moduleName + "Module";

        String poss[] = new String[]{
                "com.dormelio.groupware." + pkg + ".module." + cls,
                "com.dormelio.groupware." + pkg + "." + cls, "com.dormelio.groupware." + cls
            };

        for (int i = 0; i < poss.length; i++) {
            try {
                // Class.forName also initializes the class, so static initializers run during
                // lookup.
                return Class.forName(poss[i]);
            } catch (ClassNotFoundException ex) {
            }
        }

        return null;
    }

    /**
     * Load the bindings class by looking up some generic locations on the classpath.
     *
     * @param  moduleName  The module name.
     *
     * @return  the class, or null if none found.
     */
    private Class loadBindingsClass(String moduleName) {
        String pkg = moduleName.toLowerCase();
        // Same three locations as loadModuleClass, using the suffix "GuiceBindings", for example
        // com.dormelio.groupware.foo.module.FooGuiceBindings.
        String cls = moduleName + "GuiceBindings";

        String poss[] = new String[]{
                "com.dormelio.groupware." + pkg + ".module." + cls,
                "com.dormelio.groupware." + pkg + "." + cls, "com.dormelio.groupware." + cls
            };

        for (int i = 0; i < poss.length; i++) {
            try {
                return Class.forName(poss[i]);
            } catch (ClassNotFoundException ex) {
            }
        }

        return null;
    }

    /**
     * Finds a module that was previously loaded into this engine via {@link #loadModule}.
     *
     * @param  moduleName  The module name as passed to {@link #loadModule}.
     *
     * @return  The {@link ConferencingModule} instance.
     */
    public ConferencingModule getModule(String moduleName) {
        // Returns null for a name that was never loaded. The key is the loadModule argument, not
        // getModuleName().
        return modulesByClassName.get(moduleName);
    }

    public void start(JFrame mainFrame) {
        // With no arguments, the argument-processing phase is skipped.
        start(mainFrame, null);
    }

    /**
     * Starts all modules within the engine.
     *
     * @param  mainFrame  The application's main frame.
     * @param  args       The command-line arguments (optional).
     */
    public void start(JFrame mainFrame,
                      String[]  args) {
        // Stored before configure so modules receive the same frame that the register methods work
        // with.
        this.mainFrame = mainFrame;

        // First, find a session module so that we can configure things with a client.
        SessionModule sessMod = null;

        // The first SessionModule in load order supplies the client. Any later ones are not
        // consulted for it.
        Iterator itr = modules.iterator();

        while (itr.hasNext()) {
            ConferencingModuleImpl m = (ConferencingModuleImpl) itr.next();

            if (m.module instanceof SessionModule) {
                sessMod = (SessionModule) m.module;

                break;
            }
        }

        if (sessMod == null) {
            // Used only to obtain a client. It is never added to modules, so it is not configured,
            // started or stopped.
            sessMod = new OfflineModule();
        }

        Client client = sessMod.getSessionClient();

        // Configure modules
        for (itr = modules.iterator(); itr.hasNext();) {
            try {
                ConferencingModuleImpl m = (ConferencingModuleImpl) itr.next();
                // For example, class a.b.FooModule gets the prefix "a.b.FooModule.1". The same
                // prefix keys both loadPreferences and savePreferences.
                m.module.setPrefix(m.module.getClass().getName() + ".1");
                m.module.configure(client, mainFrame);
            } catch (com.dormelio.groupware.ModuleException ex) {
                itr.remove();
            }
        }

        // Register commands
        for (itr = modules.iterator(); itr.hasNext();) {
            ConferencingModuleImpl m = (ConferencingModuleImpl) itr.next();
            registerCommands(m.module);
        }

        // Load preferences
        for (itr = modules.iterator(); itr.hasNext();) {
            ConferencingModuleImpl m = (ConferencingModuleImpl) itr.next();
            m.module.loadPreferences(m.module.getPrefix(), preferences);
        }

        // Initialize modules
        for (itr = modules.iterator(); itr.hasNext();) {
            ConferencingModuleImpl m = (ConferencingModuleImpl) itr.next();
            // The environment must be set before install, which may rely on it.
            m.module.setApplication(env);
            m.module.install();
        }

        // Process arguments
        if (args != null) {
            // The arguments are copied into a list so that every module shares one iterator. A
            // module can advance argItr to take the values that follow its option.
            ArrayList argList = new ArrayList();

            for (int i = 0; i < args.length; i++) {
                argList.add(args[i]);
            }

            for (Iterator argItr = argList.iterator(); argItr.hasNext();) {
                String arg = (String) argItr.next();

                for (itr = modules.iterator(); itr.hasNext();) {
                    ConferencingModuleImpl m = (ConferencingModuleImpl) itr.next();

                    // The first module that returns true claims the argument, and later modules
                    // are not asked. An argument no module claims is ignored.
                    if (m.module.checkArgument(arg, argItr)) {
                        break;
                    }
                }
            }
        }

        // Start modules
        for (itr = modules.iterator(); itr.hasNext();) {
            ConferencingModuleImpl m = (ConferencingModuleImpl) itr.next();
            m.module.start();
        }

        // Make modules visible
        for (itr = modules.iterator(); itr.hasNext();) {
            ConferencingModuleImpl m = (ConferencingModuleImpl) itr.next();
            m.module.setVisible(true);
        }
    }

    /**
     * Stops all modules within the engine.
     */
    public void stop() {
        // Stop modules
        for (Iterator itr = modules.iterator(); itr.hasNext();) {
            ConferencingModuleImpl m = (ConferencingModuleImpl) itr.next();
            m.module.stop();
        }

        // Uninstall modules
        for (Iterator itr = modules.iterator(); itr.hasNext();) {
            ConferencingModuleImpl m = (ConferencingModuleImpl) itr.next();
            m.module.uninstall();
        }

        // Save preferences
        for (Iterator itr = modules.iterator(); itr.hasNext();) {
            ConferencingModuleImpl m = (ConferencingModuleImpl) itr.next();
            // Saved under the prefix assigned in start, which stop relies on having run.
            m.module.savePreferences(m.module.getPrefix(), preferences);
        }

        // Unconfigure modules
        for (Iterator itr = modules.iterator(); itr.hasNext();) {
            ConferencingModuleImpl m = (ConferencingModuleImpl) itr.next();
            m.module.unconfigure();
        }
    }

    /**
     * Associate commands from module with specific command classes.
     *
     * @param  module  The module whose commands to register.
     */
    public void registerCommands(com.dormelio.groupware.Module module) {
        // A null array means the module contributes no commands.
        Class[] clss = module.getCommandClasses();

        if (clss != null) {
            for (int i = 0; i < clss.length; i++) {
                Class cls = clss[i];
                // getInterfaces lists only the interfaces the class declares directly. An
                // implementation must therefore name its command interface in its own implements
                // clause.
                Class[] intfs = cls.getInterfaces();

                for (int j = 0; j < intfs.length; j++) {
                    Class intf = intfs[j];

                    // Every directly declared interface that is Command or extends it maps to this
                    // class.
                    if (Command.class.isAssignableFrom(intf)) { // it's a command

                        CommandBinding b = new CommandBinding();
                        b.implementationClass = cls;
                        b.module = module;
                        commandMap.put(intf, b);
                    }
                }
            }
        }
    }

    /**
     * Associates the command interfaces that the provider's commands implement with the provider,
     * so that {@link #newCommand} takes its instances from it. As with {@link #registerCommands},
     * only the interfaces the command class names in its own implements clause count.
     *
     * @param  provider  The provider of the command implementation.
     */
    public void registerCommand(Provider<? extends Command> provider) {
        Class cls = provider.get().getClass();
        Class[] intfs = cls.getInterfaces();

        for (int j = 0; j < intfs.length; j++) {
            if (Command.class.isAssignableFrom(intfs[j])) {
                CommandBinding b = new CommandBinding();
                b.implementationClass = cls;
                b.provider = provider;
                commandMap.put(intfs[j], b);
            }
        }
    }

    /**
     * Create a new command instance from a command interface class.
     *
     * @param  commandInterface  The command interface class.
     *
     * @return  The new command instance.
     *
     * @throws  CommandNotFoundException      If the command interface class is not associated with an implementation.
     * @throws  CommandInstantiationException If there is a problem creating a command instance.
     */
    public Command newCommand(Class commandInterface)
                       throws CommandNotFoundException,
                              CommandInstantiationException {
        // Lookup uses the exact interface Class that was registered, not a subtype or supertype.
        CommandBinding b = (CommandBinding) commandMap.get(commandInterface);

        if (b == null) {
            throw new CommandNotFoundException("No command implementation found for interface " +
                                               commandInterface.getName());
        }

        try {
            Command cmd;

            if (b.provider != null) {
                cmd = b.provider.get();
            } else {
                // The implementation needs a public constructor taking exactly one groupware Module
                // parameter, which receives the registering module.
                Constructor c = b.implementationClass.getConstructor(new Class[]{ com.dormelio.groupware
                                                                                                          .Module
                                                                                                          .class });
                cmd = (Command) c.newInstance(new Object[]{ b.module });
            }

            // Only AbstractCommand subclasses get undo support. It stays null if setUndoSupport
            // was never called.
            if (cmd instanceof AbstractCommand) {
                ((AbstractCommand) cmd).setUndoSupport(undoSupport);
            }

            return cmd;
        } catch (Exception ex) {
            // Any reflection or constructor failure becomes CommandInstantiationException,
            // carrying only the original message.
            throw new CommandInstantiationException(ex.getMessage());
        }
    }

    /**
     * Adds an <code>EngineListener</code>.
     *
     * @param  l  the listener to be added
     */
    public void addEngineListener(EngineListener l) {
        listenerList.add(EngineListener.class, l);
    }

    /**
     * Removes an <code>EngineListener</code>.
     *
     * @param  l  the listener to be removed
     */
    public void removeEngineListener(EngineListener l) {
        listenerList.remove(EngineListener.class, l);
    }

    /**
     * Fires an event to the normal listeners.
     *
     * @param  eventID               The ID of the event.
     * @param  document              The document associated with the event.
     */
    private void fireEngineEvent(int eventID, File document) {
        EngineEvent e = new EngineEvent(this, eventID, document);

        Object[] ls = listenerList.getListenerList();

        // The listener array holds (class, listener) pairs, so walking backwards by two notifies
        // the most recently added listener first.
        for (int i = ls.length - 2; i >= 0; i -= 2) {
            if (ls[i] == EngineListener.class) {
                EngineListener l = (EngineListener) ls[i + 1];

                // ID 1 means openDocument and ID 2 means documentOpened. Any other ID reaches no
                // listener.
                switch (eventID) {
                    case EngineEvent.OPEN_DOCUMENT:
                        l.openDocument(e);

                        break;

                    case EngineEvent.DOCUMENT_OPENED:
                        l.documentOpened(e);

                        break;
                }
            }
        }
    }

    /**
     * Returns a <code>PrinterJob</code> for printing.
     *
     * @return  the retrieved <code>PrinterJob</code>
     */
    public PrinterJob getPrinterJob() {
        return env.getPrintJob();
    }

    /**
     * Returns the current <code>PageFormat</code> that is to be used for printing.
     *
     * @return  the <code>PageFormat</code>
     *
     * @see  #setPageFormat
     */
    public PageFormat getPageFormat() {
        return env.getPageFormat();
    }

    /**
     * Sets the <code>PageFormat</code> that describes the orientation, margins, and size of
     * paper to be printed.
     *
     * @param  pageFormat  the <code>PageFormat</code> to set
     *
     * @see  #getPageFormat
     */
    public void setPageFormat(PageFormat pageFormat) {
        env.setPageFormat(pageFormat);
    }

    void registerNewMenuItem(com.dormelio.groupware.Module module,
                             JMenuItem                              menuItem) {
        // Precondition: the module was loaded through loadModule and still reports the same
        // getModuleName(). Otherwise m is null.
        ConferencingModuleImpl m = (ConferencingModuleImpl) modulesByModuleName.get(module.getModuleName());
        // The wrapper follows the menu item's enabled state. Actions added after the first are
        // stored, but the getter never returns them.
        m.addNewAction(new MenuItemAction(menuItem));
    }

    void registerOpenMenuItem(com.dormelio.groupware.Module module,
                              JMenuItem                              menuItem) {
        ConferencingModuleImpl m = (ConferencingModuleImpl) modulesByModuleName.get(module.getModuleName());
        m.addOpenAction(new MenuItemAction(menuItem));
    }

    void registerSaveMenuItem(com.dormelio.groupware.Module module,
                              JMenuItem                              menuItem) {
        ConferencingModuleImpl m = (ConferencingModuleImpl) modulesByModuleName.get(module.getModuleName());
        m.addSaveAction(new MenuItemAction(menuItem));
    }

    void registerSaveAsMenuItem(com.dormelio.groupware.Module module,
                                JMenuItem                              menuItem) {
        ConferencingModuleImpl m = (ConferencingModuleImpl) modulesByModuleName.get(module.getModuleName());
        m.addSaveAsAction(new MenuItemAction(menuItem));
    }

    void registerPrintMenuItem(com.dormelio.groupware.Module module,
                               JMenuItem                              menuItem) {
        ConferencingModuleImpl m = (ConferencingModuleImpl) modulesByModuleName.get(module.getModuleName());
        m.addPrintAction(new MenuItemAction(menuItem));
    }

    /**
     * Unlike the action registrations, this notifies the module's listeners through
     * moduleItemShown.
     */
    void registerModuleMenuItem(com.dormelio.groupware.Module module,
                                JComponent                             item) {
        ConferencingModuleImpl m = (ConferencingModuleImpl) modulesByModuleName.get(module.getModuleName());
        m.addModuleMenuItem(item);
    }

    void registerWindowMenuItem(com.dormelio.groupware.Module module,
                                JComponent                             item) {
        ConferencingModuleImpl m = (ConferencingModuleImpl) modulesByModuleName.get(module.getModuleName());
        m.addWindowMenuItem(item);
    }

    void registerPreferencesPanel(AbstractPreferencesPanel panel) {
        preferencePanels.add(panel);
    }

    public int getPreferencesPanelCount() {
        return preferencePanels.size();
    }

    public AbstractPreferencesPanel getPreferencesPanel(int index) {
        // The index must be below getPreferencesPanelCount(); otherwise ArrayList throws.
        return (AbstractPreferencesPanel) preferencePanels.get(index);
    }

    //~ Inner Classes ----------------------------------------------------------

    /**
     * Action that mirrors a menu item's text and enabled state, and clicks the item when performed.
     *
     */
    private static class MenuItemAction extends AbstractAction implements PropertyChangeListener {
        //~ Instance fields ----------------------------------------------------

        private JMenuItem menuItem;

        //~ Constructors -------------------------------------------------------

        public MenuItemAction(JMenuItem menuItem) {
            // The text is copied once. Only the enabled state is kept in sync afterwards.
            super(menuItem.getText());
            setEnabled(menuItem.isEnabled());
            this.menuItem = menuItem;
            // The listener is never removed, so the menu item keeps this action reachable.
            menuItem.addPropertyChangeListener(this);
        }

        //~ Methods ------------------------------------------------------------

        public void actionPerformed(ActionEvent e) {
            // Clicking the real item runs its own listeners, so the behaviour lives in one place.
            menuItem.doClick();
        }

        public void propertyChange(PropertyChangeEvent e) {
            String prop = e.getPropertyName();

            // All other property changes, including text, are ignored.
            if (prop.equals("enabled")) {
                setEnabled(((Boolean) e.getNewValue()).booleanValue());
            }
        }
    }

    /**
     * Forwards document open notifications from the open document API to the engine listeners.
     *
     */
    private class DocumentHandler implements OpenDocumentAPI {
        //~ Methods ------------------------------------------------------------

        public String getProvider() {
            return "ConferencinEngine";
        }

        public byte getTier() {
            return IMPS_TIER_FULL;
        }

        public void openDocument(File file) {
            // 1 and 2 must match the cases in fireEngineEvent.
            fireEngineEvent(EngineEvent.OPEN_DOCUMENT, file);
        }

        public void documentOpened(File file) {
            fireEngineEvent(EngineEvent.DOCUMENT_OPENED, file);
        }
    }

    /**
     * Pairs a command implementation with the module that is passed to its constructor.
     */
    private static class CommandBinding {
        //~ Instance fields ----------------------------------------------------

        public Class implementationClass;
        public com.dormelio.groupware.Module module;
        /**
         * Set for commands registered by provider; the module is then null.
         */
        public Provider<? extends Command> provider;
    }

    /**
     * Hands the singleton engine to the modules that Guice builds.
     */
    public static class InstanceProvider implements Provider<ConferencingEngine> {
        public ConferencingEngine get() {
            return getInstance();
        }
    }

    /**
     * An internal implementation of a ConferencingModule.
     *
     */
    private static class ConferencingModuleImpl implements ConferencingModule {
        //~ Instance fields ----------------------------------------------------

        com.dormelio.groupware.Module module;
        /**
         * Each list is created on first add. Until then the getters return null, or zero for
         * counts.
         */
        ArrayList newActions;
        ArrayList openActions;
        ArrayList saveActions;
        ArrayList saveAsActions;
        ArrayList printActions;
        ArrayList moduleItems;
        ArrayList windowItems;
        /**
         * Each module has its own listener list, separate from the engine's.
         */
        private EventListenerList listenerList = new EventListenerList();

        //~ Constructors -------------------------------------------------------

        /**
         * Creates a new ConferencingModuleImpl object.
         */
        public ConferencingModuleImpl(com.dormelio.groupware.Module module) {
            this.module = module;
        }

        //~ Methods ------------------------------------------------------------

        public String getName() {
            return module.getModuleName();
        }

        public String getDisplayName() {
            return module.getTitle();
        }

        public void newDocument() {
            try {
                // A null result or IllegalArgumentException both mean the module has no document
                // handler, and nothing happens.
                DocumentHandlingAPI api =
                    (DocumentHandlingAPI) Imps.findBest(DocumentHandlingAPI.class,
                                                        module.getModuleName());

                if (api != null) {
                    api.newDocument();
                }
            } catch (IllegalArgumentException ex) {
            }
        }

        public boolean openDocument(File file) {
            try {
                DocumentHandlingAPI api =
                    (DocumentHandlingAPI) Imps.findBest(DocumentHandlingAPI.class,
                                                        module.getModuleName());

                // Without a handler the file is reported as not opened.
                if (api == null) {
                    return false;
                }

                return api.openDocument(file);
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        public boolean closeDocuments() {
            try {
                DocumentHandlingAPI api =
                    (DocumentHandlingAPI) Imps.findBest(DocumentHandlingAPI.class,
                                                        module.getModuleName());

                // Without a handler there is nothing open, so closing counts as successful.
                if (api == null) {
                    return true;
                }

                return api.closeDocuments();
            } catch (IllegalArgumentException ex) {
                return true;
            }
        }

        public Component getComponent() {
            return module.getComponent();
        }

        synchronized void addNewAction(Action action) {
            if (newActions == null) {
                newActions = new ArrayList();
            }

            newActions.add(action);
        }

        public synchronized Action getNewAction() {
            if (newActions != null) {
                // Only the first registered action is returned.
                return (Action) (newActions.get(0));
            }

            return null;
        }

        synchronized void addOpenAction(Action action) {
            if (openActions == null) {
                openActions = new ArrayList();
            }

            openActions.add(action);
        }

        public synchronized Action getOpenAction() {
            if (openActions != null) {
                return (Action) (openActions.get(0));
            }

            return null;
        }

        synchronized void addSaveAction(Action action) {
            if (saveActions == null) {
                saveActions = new ArrayList();
            }

            saveActions.add(action);
        }

        public synchronized Action getSaveAction() {
            if (saveActions != null) {
                return (Action) (saveActions.get(0));
            }

            return null;
        }

        synchronized void addSaveAsAction(Action action) {
            if (saveAsActions == null) {
                saveAsActions = new ArrayList();
            }

            saveAsActions.add(action);
        }

        public synchronized Action getSaveAsAction() {
            if (saveAsActions != null) {
                return (Action) (saveAsActions.get(0));
            }

            return null;
        }

        synchronized void addPrintAction(Action action) {
            if (printActions == null) {
                printActions = new ArrayList();
            }

            printActions.add(action);
        }

        public synchronized Action getPrintAction() {
            if (printActions != null) {
                return (Action) (printActions.get(0));
            }

            return null;
        }

        synchronized void addModuleMenuItem(JComponent item) {
            if (moduleItems == null) {
                moduleItems = new ArrayList();
            }

            moduleItems.add(item);
            // The event fires while this lock is held, after the add, so listeners see the count
            // including the new item.
            fireModuleEvent(ModuleEvent.MODULE_ITEM_SHOWN, item);
        }

        public synchronized int getModuleMenuItemCount() {
            if (moduleItems != null) {
                return moduleItems.size();
            }

            return 0;
        }

        public synchronized JComponent getModuleMenuItem(int index) {
            if (moduleItems != null) {
                // Returns null only when nothing was ever added. Once items exist, a bad index
                // throws IndexOutOfBoundsException.
                return (JComponent) (moduleItems.get(index));
            }

            return null;
        }

        synchronized void addWindowMenuItem(JComponent item) {
            if (windowItems == null) {
                windowItems = new ArrayList();
            }

            windowItems.add(item);
            // ID 2 is delivered as windowItemShown.
            fireModuleEvent(ModuleEvent.WINDOW_ITEM_SHOWN, item);
        }

        public synchronized int getWindowMenuItemCount() {
            if (windowItems != null) {
                return windowItems.size();
            }

            return 0;
        }

        public synchronized JComponent getWindowMenuItem(int index) {
            if (windowItems != null) {
                return (JComponent) (windowItems.get(index));
            }

            return null;
        }

        /**
         * Adds a ModuleListener to the module.
         *
         * @param  l  the ModuleListener
         */
        public void addModuleListener(ModuleListener l) {
            listenerList.add(ModuleListener.class, l);
        }

        /**
         * Removes a ModuleListener from the module.
         *
         * @param  l  the ModuleListener
         */
        public void removeModuleListener(ModuleListener l) {
            listenerList.remove(ModuleListener.class, l);
        }

        /**
         * Fires a ModuleEvent of the given type to all registered listeners.
         *
         * @param  ID    The event type.
         * @param  item  The associated JComponent, may be <code>null</code>.
         */
        protected void fireModuleEvent(int        ID,
                                       JComponent item) {
            ModuleEvent e = new ModuleEvent(this, ID, item);

            Object[] ls = listenerList.getListenerList();

            // Walks (class, listener) pairs backwards, so the newest listener is notified first.
            for (int i = ls.length - 2; i >= 0; i -= 2) {
                if (ls[i] == ModuleListener.class) {
                    ModuleListener l = (ModuleListener) ls[i + 1];

                    // IDs other than 1 and 2 reach no listener.
                    switch (ID) {
                        case ModuleEvent.MODULE_ITEM_SHOWN:
                            l.moduleItemShown(e);

                            break;

                        case ModuleEvent.WINDOW_ITEM_SHOWN:
                            l.windowItemShown(e);

                            break;
                    }
                }
            }
        }
    }

    /**
     * An offline module that provides our client.
     *
     */
    private static class OfflineModule extends ModuleAdapter
                                       implements SessionModule {
        //~ Constructors -------------------------------------------------------

        /**
         * Creates a new OfflineModule object.
         */
        public OfflineModule() {
            // "offline" is this module's name.
            super("offline");
        }

        //~ Methods ------------------------------------------------------------

        public Client getSessionClient() {
            // Returns a new client on every call.
            return new OfflineClient();
        }

        @Override
        public void configure()
                       throws com.dormelio.groupware.ModuleException {
        }

        /**
         * This is a no-op, so it never throws ModuleException.
         */
        @Override
        public void configure(Client client,
                              Frame  top)
                       throws com.dormelio.groupware.ModuleException {
        }

        //~ Inner Classes ------------------------------------------------------

        /**
         * A client that does nothing, used when no session module is loaded.
         *
         */
        private class OfflineClient extends Client {
            //~ Methods --------------------------------------------------------

            @Override
            public void connectionStatusChanged(ConnectionEvent event) {
            }

            @Override
            public void onMessage(MessageEvent msg) {
            }

            @Override
            public void onTransmitStatus(TransmitStatusEvent event) {
            }

            @Override
            protected void activateChannel(Channel chnl) {
            }

            @Override
            protected void deactivateChannel(Channel chnl) {
            }

            @Override
            protected void fireOnMessage(short          to,
                                         byte           cmd,
                                         ProtocolBuffer b) {
            }

            @Override
            protected void fireOnMessage(short to,
                                         byte  cmd) {
            }

            @Override
            protected void setNewChannelNotify(boolean on) {
            }

            @Override
            protected boolean defaultMessageHandler(MessageEvent msg) {
                // Reports every message as unhandled.
                return false;
            }
        }
    }
}
