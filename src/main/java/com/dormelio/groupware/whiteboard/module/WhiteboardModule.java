package com.dormelio.groupware.whiteboard.module;

import com.dormelio.compatibility.CThread;
import com.dormelio.compatibility.TempFile;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.module.ModuleAdapter;
import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.groupware.whiteboard.module.navigation.ScreenNavigator;
import com.dormelio.groupware.whiteboard.module.navigation.ExplorerEnabledClerk;
import com.google.inject.Inject;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.groupware.imps.PresentationModeAPI;
import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.groupware.whiteboard.compatibility.module.presentations.StarOfficeImport;
import com.dormelio.gui.Mnemonic;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.imageLoading.PaletteBuilderDialog;
import com.dormelio.util.imageLoading.PaletteOrganizeDialog;
import com.dormelio.util.imageLoading.Palettes;
import com.dormelio.util.imageLoading.PalettesFileListEntry;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.I18n;
import com.dormelio.util.Resource;
import com.dormelio.util.UtilDebug;
import com.dormelio.util.VersionManager;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;

/**
 * Whiteboard module.
 */
public class WhiteboardModule
        extends ModuleAdapter
        implements ActionListener, ItemListener, ParticipantSelectionListener,
        ModulePublisherInfo
{
    private static I18n i18n = I18n.create(new Object() {
    });
    java.util.ArrayList paletteArgumentURLS = null;
    /**
     * Static, so all instances share this list, which is also the lock held during palette
     * loading.
     */
    public static ArrayList addedPalettes = new ArrayList();
    /**
     * Volatile because the loader thread writes these while other threads read them.
     */
    static volatile boolean palettesLoaded = false;
    static volatile Thread paletteLoader = null;
    public static Palettes palettes = null;
    public static String addedPalettesKey = null;
    public static int menuLocation = 3;
    private ImageIcon hdr = i18n.getIcon("WhiteboardModule.headerIcon");
    private ImageIcon access = i18n.getIcon("WhiteboardModule.accessIcon");
    private ImageIcon active = i18n.getIcon("WhiteboardModule.activeIcon");
    private ImageIcon off = i18n.getIcon("WhiteboardModule.offIcon");
    private ImageIcon offActive = i18n.getIcon("WhiteboardModule.offActive");
    private ImageIcon tool = i18n.getIcon("WhiteboardModule.toolIcon");
    private JCheckBoxMenuItem menuBtn = new JCheckBoxMenuItem(i18n.getString(
            "WhiteboardModule.showMenu"));
    private JToggleButton toolBtn = new JToggleButton(tool);
    private JMenuItem paletteEditMenu = new JMenuItem();
    private JMenuItem paletteBuilderMenu = new JMenuItem();
    private PaletteOrganizeDialog paletteOrganizeDialog = null;
    private PaletteBuilderDialog paletteBuilderDialog = null;
    boolean enablePalettes = true;
    boolean palettesMenuConfigured = false;
    String paletteResource = i18n.getString("WhiteboardModule.paletteResource");
    private WhiteboardBean whiteboardBean = null;
    private Frame appFrame = null;
    private FeatureBroker featureBroker = null;
    private com.dormelio.framework.imps.Imps frameworkImps = null;
    private com.dormelio.util.event.ThrowableListener throwableListener = null;
    private com.dormelio.contentcapture.ContentCaptureProvider contentCaptureProvider = null;
    private com.dormelio.framework.session.CRSession session = null;
    private com.dormelio.jinx.provider.ClientProvider clientProvider = null;
    private com.dormelio.groupware.module.PermissionFeatureFactory permissionFeatureFactory = null;
    private WhiteboardPermissionDelegate permissionDelegate = null;
    private boolean permissionRegistered = false;
    private ScreenNavigator screenNavigator = null;

    /**
     * Constructs the module.
     */
    public WhiteboardModule()
    {
        super("Whiteboard");

        VersionManager.getInstance().registerComponent((this));

        // standard module registrations
        registerModuleType(4);
        registerTitleAndMnemonic(i18n.getString("WhiteboardModule.columnName"));
        registerSelectionListener(this);

        // register menu and tool bar items
        menuBtn.addItemListener(this);
        toolBtn.addItemListener(this);
        Mnemonic.setTextAndMnemonic(paletteEditMenu,
                i18n.getString("WhiteboardModule.paletteEditMenuText"));
        paletteEditMenu.addActionListener(this);
        // Kept disabled until the palette loader finishes successfully.
        paletteEditMenu.setEnabled(false);
        Mnemonic.setTextAndMnemonic(paletteBuilderMenu,
                i18n.getString("WhiteboardModule.paletteBuilderMenuText"));
        paletteBuilderMenu.addActionListener(this);

        registerIcon(tool);
        registerInterfaceItem(1, 1, menuBtn);
        registerInterfaceItem(2, 1,
                toolBtn);

        if (StarOfficeImport.isSupported())
            registerInterfaceItem(6,
                    3, new StarOfficePrefsPanel(this, i18n));
    }

    /**
     * Installs the hook into the main window.
     */
    public void installHook()
    {
        // appFrame is only set by configure(Client, Frame); if that has not run, a stack trace is
        // printed and the method carries on.
        if (appFrame == null)
            Thread.dumpStack();
        whiteboardBean.setAppFrame(appFrame);
        whiteboardBean.installHook(this);

        // The newer screen navigator publishes the previous/next/first/last screen, explorer and
        // follow features that the main window's stage places in its action bar.
        if (featureBroker != null && screenNavigator == null)
            screenNavigator = new ScreenNavigator(whiteboardBean.getContext(), featureBroker,
                    new ExplorerEnabledClerk(whiteboardBean.getContext()));
    }

    /**
     * Uninstalls the hook into the main window.
     */
    public void uninstallHook()
    {
        whiteboardBean.uninstallHook(this);
    }

    /**
     * Takes the program's feature broker, where the screen navigator publishes its features.
     */
    @Inject
    public void setFeatureBroker(FeatureBroker featureBroker)
    {
        this.featureBroker = featureBroker;
    }

    /**
     * Takes the program's services that the whiteboard hands to its context at configuration:
     * the framework's API registry (the presenter's notes reach the notes module through it),
     * the receiver of the controls' exceptions and the content capture (the canvas is one of its
     * feeds).
     */
    @Inject
    public void setServices(com.dormelio.framework.imps.Imps imps,
            com.dormelio.util.event.ThrowableListener throwableListener,
            com.dormelio.contentcapture.ContentCaptureProvider contentCaptureProvider)
    {
        this.frameworkImps = imps;
        this.throwableListener = throwableListener;
        this.contentCaptureProvider = contentCaptureProvider;
    }

    /**
     * Takes what the whiteboard permission needs: the session it is registered with, the client
     * whose property backs it, the factory of the participant list's permission items, and the
     * delegate that turns the clients' "whiteboardFloor" property into the permission.
     */
    @Inject
    public void setPermissionServices(com.dormelio.framework.session.CRSession session,
            com.dormelio.jinx.provider.ClientProvider clientProvider,
            com.dormelio.groupware.module.PermissionFeatureFactory permissionFeatureFactory,
            WhiteboardPermissionDelegate permissionDelegate)
    {
        this.session = session;
        this.clientProvider = clientProvider;
        this.permissionFeatureFactory = permissionFeatureFactory;
        this.permissionDelegate = permissionDelegate;
    }

    /**
     * Registers the whiteboard permission ("WhiteBoardPermission", a participant's
     * "whiteboardFloor" property) with the session, once, and makes its items for the
     * participant list's menus.
     */
    private void registerPermission(Client client)
    {
        if (permissionRegistered || session == null || permissionDelegate == null || client == null)
            return;
        permissionRegistered = true;
        permissionDelegate.setClientProvider(clientProvider);
        permissionDelegate.setSession(session);
        com.dormelio.jinx.ClientList clients = client.getClientList();
        clients.addPropertyChangeListener(permissionDelegate.getPropertyName(), (byte) 0,
                permissionDelegate);
        clients.addDefaultPropertyChangeListener(permissionDelegate.getPropertyName(), (byte) 0,
                permissionDelegate);
        session.registerPermission(new com.dormelio.framework.session.CRPermissionFactory(
                "WhiteBoardPermission", "WhiteBoardPermission",
                com.dormelio.framework.session.CRPermissionScope.PARTICIPANT, permissionDelegate));
        if (permissionFeatureFactory != null)
        {
            com.dormelio.framework.feature.BooleanFeature bf =
                    permissionFeatureFactory.createPermissionFeature(this, "WhiteBoardPermission",
                            "/whiteboard/whiteboardPermission",
                            i18n.getString("WhiteboardModule.columnName"), "Whiteboard", i18n);
            bf.setAccessibleName(i18n.getString("WhiteboardModule.permissionAccessibleName"));
        }
    }

    /**
     * Returns the module's bean, or <code>null</code> before the module is configured.
     */
    public WhiteboardBean getWhiteboardBean()
    {
        return whiteboardBean;
    }

    /**
     * Returns the screen navigator that publishes the navigation features, or
     * <code>null</code> before the module is installed.
     */
    public ScreenNavigator getScreenNavigator()
    {
        return screenNavigator;
    }

    public String getNameOfModule()
    {
        return getModuleName();
    }

    public String getDisplayNameOfModule()
    {
        return i18n.getString("WhiteboardModule.columnName");
    }

    public javax.swing.Icon getModuleIcon()
    {
        return tool;
    }

    /**
     * Shows the palette editing menu item if palettes are enabled.
     */
    public void enablePalettes()
    {
        // Reapplies the current flag; the menu item is added the first time it is true.
        enablePalettes(enablePalettes);
    }

    /**
     * Shows or hides an item from the graphical user interface.
     *
     * @param show a <code>true</code> value shows the item
     * @param where the menu on which to show or hide the item
     * @param kind the type of interface item
     * @param what the interface item to show or hide
     */
    public void showItem(boolean show, int where, int kind, Component what)
    {
        // Does nothing before the module is attached to an application; errors from the
        // application are logged, not rethrown.
        if (app == null)
            return;
        // The host places each item as a feature by the hints of its path; separators have no
        // feature and no place there.
        if (what instanceof javax.swing.JSeparator)
            return;
        try
        {
            if (show)
                app.addInterfaceItem(this, where, kind, what);
            else
                app.removeInterfaceItem(this, where, kind, what);
        }
        catch (Exception ex)
        {
            Debug.exception(
                    this, "showItem", ex, true, "showItem - app: " + app + ", " +
                    "this: " + this + ", where: " + where + ", kind: " + kind +
                    ", " + "what: " + what);
        }
    }

    /**
     * Returns the application for this module or <CODE>null</CODE>.
     *
     * @return the application for this module or <CODE>null</CODE>
     */
    @Override
    public ModularApp getApp()
    {
        return app;
    }

    /**
     * The whiteboard isn't suitable for standalone use.
     */
    @Override
    public void configure()
    {
        // Only configure(Client, Frame) is supported for this module.
        throw new RuntimeException("Not suitable for standalone invocation.");
    }

    /**
     * Uninstalls the whiteboard module.
     */
    @Override
    public void unconfigure()
    {
        super.unconfigure();
    }

    /**
     * Handles changes in participant selection.
     *
     * @param e the selection event
     */
    public void participantSelectionChanged(ParticipantSelectionEvent e)
    {
        // Type 1 installs the event's selector, type 2 clears it, type 3 forwards the event; other
        // types are ignored.
        switch (e.getType())
        {
            case 1:
                whiteboardBean.setParticipantSelector(e.getParticipantSelector());
                break;
            case 2:
                whiteboardBean.setParticipantSelector(null);
                break;
            case 3:
                whiteboardBean.selectionNotification(e);
                break;
            default:
                break;
        }
    }

    /**
     *
     * Initial configuration of the module.
     *
     * Module is configured and the application frame is cached for later,
     * during {@link #installHook()}, use.
     *  @param client the Jinx client
     * @param top the application's frame
     */
    @Override
    public void configure(Client client, Frame top)
    {

        // we need to cache the appFrame for later use during installHook()
        this.appFrame = top;
        // whiteboardBean is null until this runs, so installHook, checkArgument and start depend
        // on configure(Client, Frame) having been called first.
        this.whiteboardBean = new WhiteboardBean();
        setBean(this.whiteboardBean);


        this.whiteboardBean.setModule(this);
        if (contentCaptureProvider != null)
        {
            try
            {
                this.whiteboardBean.setContentCapture(contentCaptureProvider.get());
            }
            catch (RuntimeException ex)
            {
                // no content capture in this session: the canvas is not captured
                Debug.exception(this, "configure", ex, false, "content capture");
            }
        }
        this.whiteboardBean.setClient(client);
        registerPermission(client);

        // setClient creates the context
        if (whiteboardBean.getContext() != null)
        {
            whiteboardBean.getContext().setImps(frameworkImps);
            if (throwableListener != null)
                whiteboardBean.getContext().setThrowableListener(throwableListener);
        }

        WhiteboardInfoColumn col = new WhiteboardInfoColumn(i18n.getString(
                "WhiteboardModule.columnName"), hdr);
        col.setIcons(off, offActive, access, active, hdr);
        registerUserInfoColumn(col);
    }

    /**
     * Process action events.
     *
     * @param e the action event
     */
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == paletteEditMenu)
        {
            // The dialog is built once and reused, so it keeps the palettes instance present when
            // it was first created.
            if (paletteOrganizeDialog == null)
            {
                if (!isPaletteLoadComplete())
                {
                    ModalDialog.showMessageDialogAsync(
                            -1, whiteboardBean,
                            i18n.getString("WhiteboardModule.paletteLoadIncompleteMsg"),
                            i18n.getString("WhiteboardModule.paletteLoadIncompleteTitle"),
                            0);
                    return;
                }

                paletteOrganizeDialog = new PaletteOrganizeDialog(
                        getBean().getAppFrame(),
                        i18n.getString("WhiteboardModule.paletteOrganizeDialogTitle"),
                        addedPalettes,
                        palettes,
                        addedPalettesKey);
            }
            paletteOrganizeDialog.show(true);

        }
        else if (e.getSource() == paletteBuilderMenu)
        {
            // A new builder dialog is created for every selection.
            PaletteBuilderDialog paletteBuilderDialog = new PaletteBuilderDialog(
                    getBean().getAppFrame(),
                    i18n.getString("WhiteboardModule.paletteBuilderDialogTitle"),
                    false);

            paletteBuilderDialog.show(true);
        }
    }

    /**
     * Changes whether or not the board is visible when the visibility button is
     * switched.
     *
     * @param ev the event
     */
    public void itemStateChanged(ItemEvent ev)
    {
        visibilityItemStateChanged(ev);
    }

    /**
     * Special argument handling for this module.
     *
     * @param arg the argument being checked
     * @param argIter the iterator that generates subsequent arguments when
     *            required by the current argument
     *
     * @return <CODE>true</CODE> if the argument was recognized; <CODE>false</CODE>
     *         otherwise
     *
     * @throws IllegalArgumentException if the argument is recognized but its
     *                                  syntax is incorrect
     */
    public boolean checkArgument(String arg, java.util.Iterator argIter)
            throws IllegalArgumentException
    {
        boolean accepted = false;
        String paletteArgument = i18n.getString("WhiteboardModule.paletteArgument");

        if (arg.equals(paletteArgument))
        {
            // When the palette argument is last, nothing is consumed and the method returns false.
            if (argIter.hasNext())
            {
                String name = (String) argIter.next();

                // A following token that starts with "-" is taken as a missing value and rejected,
                // not consumed as a name.
                if (name.startsWith("-"))
                    throw new IllegalArgumentException("No arguments for " +
                            paletteArgument);

                // An empty name still counts as accepted but adds no palette.
                if (!name.equals(""))
                {
                    PalettesFileListEntry entry = new PalettesFileListEntry(name, name);

                    addPalette(entry);
                }

                accepted = true;
            }
        }
        else if (arg.equals(i18n.getString("WhiteboardModule.autoScaleArgument")))
        {
            whiteboardBean.setAutoScale(true);
            accepted = true;
        }
        else if (arg.equals(i18n.getString(
                "WhiteboardModule.notAutoScaleArgument")))
        {
            whiteboardBean.setAutoScale(false);
            accepted = true;
        }

        // This chain is separate from the one above, so each argument is tested against both;
        // accepted stays true if either matched.
        if (arg.equals(i18n.getString("WhiteboardModule.loadArgument")))
        {
            // If we have another argument and it's a filename
            if (argIter.hasNext())
            {
                accepted = true;

                String preloadFile = (String) argIter.next();

                // A failed preload stops argument handling with a RuntimeException naming the
                // file.
                if (!whiteboardBean.preload(preloadFile))
                {
                    throw new RuntimeException(i18n.getString(
                            "WhiteboardModule.badPreload",
                            preloadFile));
                }
            }
        }
        else if (arg.equals(i18n.getString(
                "WhiteboardModule.scaleButtonsArgument")))
        {
            accepted = true;
            whiteboardBean.setScaleButtons(true);
        }
        else if (arg.equals(i18n.getString("WhiteboardModule.notFollow")))
        {
            accepted = true;
            whiteboardBean.setFollowDefault(false);
        }
        else if (arg.equals(i18n.getString("WhiteboardModule.follow")))
        {
            accepted = true;
            whiteboardBean.setFollowDefault(true);
        }
        else if (arg.equals(i18n.getString(
                "WhiteboardModule.showScreenCounterArg")))
        {
            // With no following value nothing is consumed and the method returns false.
            if (argIter.hasNext())
            {
                accepted = true;

                String whoShouldSee = (String) argIter.next();

                try
                {
                    // Values outside -128 to 127 or not numeric throw NumberFormatException,
                    // reported with the argument name, not the value.
                    whiteboardBean.setScreenCounterDefault(Byte.parseByte(whoShouldSee));
                }
                catch (NumberFormatException e)
                {
                    throw new RuntimeException(i18n.getString(
                            "WhiteboardModule.badScreenCounterDefaultArg",
                            arg));
                }
            }
        }

        return (accepted);
    }

    /**
     * Adds a palette to the list of palettes to load.
     *
     * @param entry the entry for the paletteItem
     */
    private void addPalette(PalettesFileListEntry entry)
    {

        // Entries with an empty URL are ignored; the list is created on first use, so it stays
        // null when no palette was given.
        if (!entry.getURL().equals(""))
        {
            if (paletteArgumentURLS == null)
                paletteArgumentURLS = new java.util.ArrayList();

            paletteArgumentURLS.add(entry);
        }
    }

    /**
     * Records whether palettes are enabled and, the first time they are,
     * shows the palette editing menu item.
     *
     * @param enablePalettes a <code>true</code> value enables palettes
     */
    private void enablePalettes(boolean enablePalettes)
    {
        this.enablePalettes = enablePalettes;

        // The menu item is added only once; passing false later records the flag but does not
        // remove the item.
        if (enablePalettes && !palettesMenuConfigured)
        {
            WhiteboardModule.this.showItem(enablePalettes,
                    1,
                    menuLocation,
                    paletteEditMenu);
            palettesMenuConfigured = true;
        }
    }

    /**
     * Accessor for when the palette load complete is true.
     *
     * @return the palettesLoaded indicator.
     */
    public static boolean isPaletteLoadComplete()
    {
        boolean result = palettesLoaded;

        return result;
    }

    /**
     * Starts the module and loads the palettes on a background thread.
     */
    public void start()
    {
        // The program calls start once at loading, before attach configures the module; the
        // host starts it again once configured.
        if (!isConfigured())
            return;

        PresentationModeAPI presentMode =
                (PresentationModeAPI) Imps.findBest(PresentationModeAPI.class);

        if (presentMode != null && presentMode.isAvailable())
            presentMode.setPresentable(this, true);

        whiteboardBean.start();

        // Cleared before the loader is built, so isPaletteLoadComplete() reports false and the
        // organize dialog cannot be opened until this run's loader finishes.
        palettesLoaded = false;
        enablePalettes = true;
        paletteLoader = new CThread(new Runnable()
        {
            public void run()
            {
                Debug.lockEnter(this, "paletteLoadThread", "paletteLock",
                        addedPalettes);
                try
                {
                    // The whole palette build runs while holding addedPalettes as the lock, so
                    // other code reading or changing that list should synchronize on the same
                    // object.
                    synchronized (addedPalettes)
                    {
                        if (UtilDebug.PALETTE_LOAD.show())
                            Debug.message(
                                    this, "run",
                                    "pkg=com.dormelio.util.imageLoading.palette," +
                                    "urls=" + paletteArgumentURLS + ",added=" +
                                    addedPalettes);

                        // create the palettes from the collected palette entries
                        palettes =
                                Palettes.palettesFactory(
                                        "com.dormelio.util.imageLoading.palette",
                                        paletteArgumentURLS, false, null,
                                        getPreferences().getStore(), addedPalettesKey);

                        // load the palettes that the user has expressed an interest in
                        Iterator iter = addedPalettes.iterator();

                        // stop() clears enablePalettes, so the remaining files are skipped from
                        // then on; palettesLoaded is still set true when the loop ends this way.
                        while (iter.hasNext() && enablePalettes)
                        {
                            String path = (String) iter.next();

                            File file = new File(path);
                            // Paths that are not existing regular files are skipped and logged;
                            // they stay in addedPalettes.
                            if (file.isFile() && file.exists())
                            {
                                if (UtilDebug.PALETTE_LOAD.show())
                                    Debug.message(
                                            this, "run",
                                            "loading palette: " + file);

                                palettes.loadPaletteFile(file, true);
                            }
                            else
                            {
                                if (UtilDebug.PALETTE_LOAD.show())
                                    Debug.message(
                                            this, "run",
                                            "skipping palette: " + file);
                            }
                        }

                        palettesLoaded = true;
                    }
                }
                catch (Throwable t)
                {
                    // After a failure palettesLoaded stays false, so the edit menu stays disabled
                    // and actionPerformed keeps refusing to build the organize dialog.
                    palettesLoaded = false;
                    Debug.exception(this, "run", t, false, "attempting palette load");
                }
                finally
                {
                    Debug.lockLeave(this, "paletteLoadThread", "paletteLock",
                            addedPalettes);

                    Debug.lockEnter(this, "paletteLoadThread", "loaderThreadLock", this);
                    try
                    {
                        // Here this is the anonymous Runnable, not the module, so only threads
                        // waiting on that Runnable are woken.
                        synchronized (this)
                        {
                            paletteLoader = null;
                            notifyAll();
                        }
                    }
                    finally
                    {
                        Debug.lockLeave(this, "paletteLoadThread", "loaderThreadLock", this);
                    }

                    // Runs in finally, so the edit menu is updated on success and on failure; the
                    // change is made on the Swing event thread.
                    Debug.swingInvokeLater(
                            new Runnable()
                            {
                                public void run()
                                {
                                    paletteEditMenu.setEnabled(palettesLoaded);
                                }
                            });
                }

                if (UtilDebug.PALETTE_LOAD.show())
                    Debug.message(this, "run", "exiting...");
            }
        }, "Palette Loader");

        // The default palette must be added to paletteArgumentURLS here, before
        // paletteLoader.start() below, because the loader thread passes that list to
        // palettesFactory when it runs.
        if (paletteResource != null)
            try
            {
                // locate the default palette resource
                Resource libRes = new Resource(paletteResource);

                if (libRes != null && libRes.exists())
                {
                    File tempDir = Platform.getTempDir();
                    File palette = new File(tempDir.getAbsolutePath(),
                            "defaultPalettes.jar");
                    String pathName = palette.getAbsolutePath();

                    // Registered before the save, so the copy is scheduled for removal even if the
                    // save then fails.
                    TempFile.deleteOnExit(palette);

                    if (UtilDebug.PALETTE_LOAD.show())
                        Debug.message(
                                this, "start",
                                "Saving " + libRes.find() + " to " + pathName);

                    // save it as a temp file
                    libRes.save(pathName);
                    // This URL is only used for the debug output below.
                    URL fileURL = new URL("file", "", pathName);

                    PalettesFileListEntry entry = new PalettesFileListEntry(pathName,
                            libRes.getPath());

                    addPalette(entry);

                    if (UtilDebug.PALETTE_LOAD.show())
                    {
                        System.out.println("WhiteboardModule, palettesFileListEntry: " + entry +
                                "\n    fileURL: " + fileURL +
                                "\n    protocol: " + fileURL.getProtocol() +
                                "\n    file: " + fileURL.getFile());
                    }
                }
            }
            catch (IOException ex)
            {
                // do nothing, the default palette will be skipped
            }
        // Daemon, so a loader still running does not keep the JVM alive at exit.
        paletteLoader.setDaemon(true);
        paletteLoader.setPriority(Thread.NORM_PRIORITY);
        paletteLoader.start();

        // The listener is registered and the current flag state is applied at once; stop() removes
        // the listener again.
        WhiteboardDebug.MEMORY.addPropertyChangeListener(this);
        showMemStatus(WhiteboardDebug.MEMORY.show());
    }

    /**
     * Stops the module.
     */
    public void stop()
    {
        // The program calls stop again after detach has uninstalled the module (getApp() null).
        if (!isInstalled() || whiteboardBean == null)
            return;

        // Done first so a running loader stops after its current file.
        enablePalettes(false);

        whiteboardBean.stop();
        whiteboardBean.uninstall();

        showMemStatus(false);

        WhiteboardDebug.MEMORY.removePropertyChangeListener(this);
    }

    private void showMemStatus(boolean show)
    {
        WhiteboardBean wbb = ((WhiteboardBean) getBean());

        showItem(show, 4, 11,
                wbb.getMediaCacheMonitor());
    }

    public void propertyChange(PropertyChangeEvent e)
    {
        // Only DebugFlag changes toggle the memory monitor; other events go to the superclass.
        if (e.getSource() instanceof DebugFlag)
            showMemStatus(WhiteboardDebug.MEMORY.show());
        else
            super.propertyChange(e);
    }

    private static Class changeWhiteboardScreenCmdClass;  /* for com.dormelio.groupware.whiteboard.module.ChangeWhiteboardScreenCmd */
    private static Class goToNextWhiteboardScreenCmdClass;  /* for com.dormelio.groupware.whiteboard.module.GoToNextWhiteboardScreenCmd */
    private static Class goToPreviousWhiteboardScreenCmdClass;  /* for com.dormelio.groupware.whiteboard.module.GoToPreviousWhiteboardScreenCmd */
    private static Class loadWhiteboardCmdClass;  /* for com.dormelio.groupware.whiteboard.module.LoadWhiteboardCmd */

    /**
     * Returns the classes of all common commands supported by this module.
     * @return an array of command classes
     */
    public Class[] getCommandClasses() {
        // Each command class is looked up on first call and cached in its static field.
        return new Class[] {
                changeWhiteboardScreenCmdClass == null
                   ? (changeWhiteboardScreenCmdClass = classForName("com.dormelio.groupware.whiteboard.module.ChangeWhiteboardScreenCmd"))
                   : changeWhiteboardScreenCmdClass,
                goToNextWhiteboardScreenCmdClass == null
                   ? (goToNextWhiteboardScreenCmdClass = classForName("com.dormelio.groupware.whiteboard.module.GoToNextWhiteboardScreenCmd"))
                   : goToNextWhiteboardScreenCmdClass,
                goToPreviousWhiteboardScreenCmdClass == null
                   ? (goToPreviousWhiteboardScreenCmdClass = classForName("com.dormelio.groupware.whiteboard.module.GoToPreviousWhiteboardScreenCmd"))
                   : goToPreviousWhiteboardScreenCmdClass,
                loadWhiteboardCmdClass == null
                   ? (loadWhiteboardCmdClass = classForName("com.dormelio.groupware.whiteboard.module.LoadWhiteboardCmd"))
                   : loadWhiteboardCmdClass,
                ProtectWhiteboardCmd.class,
                UnprotectWhiteboardCmd.class,
        };
    };

    /**
     * Checked class loader for classes required by this module.  Thrown
     * exceptions are converted to Errors.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // The checked exception becomes an Error, so callers need not declare it and a missing
            // command class fails loudly.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    };

}
