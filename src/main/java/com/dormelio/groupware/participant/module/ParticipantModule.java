/*
 * Connects the participant info bean, the away toggle (toolbar button and menu item), the save and
 * print menu items and an exit-redirect shutdown hook to the host application. The constructor
 * builds the Swing controls. Guice then fills the collaborators through the @Inject init methods.
 * configure(Client, Frame) must run before any method that reads the client list: it sets client
 * and clients, installs the steppedAway listener and provides the SteppedAwayAPI and
 * ParticipantMotionAPI. A change to any client's participant.steppedAway property passes through
 * awayListener to the session's away annotation, then to the local away controls and API, then to
 * the message publisher; unconfigure removes the listeners and nulls client and clients again.
 */
package com.dormelio.groupware.participant.module;

import com.dormelio.engine.ConferencingEngine;
import com.dormelio.framework.session.CRSession;
import com.dormelio.groupware.imps.SteppedAwayAPI;
import com.dormelio.groupware.imps.ParticipantMotionAPI;
import com.dormelio.groupware.module.CommonGuiceAnnotations;
import com.dormelio.groupware.module.ModuleAdapter;
import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxServerProps;
import com.dormelio.util.ComponentRegistrar;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunner;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;

/**
 * Participant Information module
 */
@Singleton
public class ParticipantModule extends ModuleAdapter implements PropertyChangeListener,
    ModulePublisherInfo
{
    private JToggleButton showTool = null;
    private JCheckBoxMenuItem showMenu = null;

    private JToggleButton awayTool = null;
    private JCheckBoxMenuItem awayMenu = null;
    private JMenuItem saveMenu = null;
    private JMenuItem printMenu = null;
    /**
     * Set while the away controls are changed by code, so that the item events this fires reach
     * updateAway and return at its guard instead of writing the property again.
     */
    private boolean recursive = false;
    private I18n i18n = null;
    private Provider<Client> clientProvider = null;
    private Provider<Frame> appFrameProvider = null;
    /**
     * Set by configure and cleared by unconfigure; updateUI checks it for null before asking
     * whether the client is connected.
     */
    private Client client = null;
    /**
     * Source of my own ClientInfo, property owners and addresses for every away-related method; it
     * is null before configure and after unconfigure.
     */
    private ClientList clients = null;
    private SaveClerk saveClerk = null;
    private PrintClerk printClerk = null;
    private SwingRunner swingRunner;
    private Provider<Runtime> runtimeProvider;
    private Provider<SetStatusCmd> setStatusCmdProvider;

    /**
     * Injected bean that configure fills with the frame and client and then installs as the
     * module's bean.
     */
    private ParticipantInfoBean piBean = null;
    private ParticipantPublisher msgPublisher;

    /**
     * Key for the notification that configure registers and postUserJoined posts to.
     */
    private final static String USER_JOINED_NOTIFICATION = "userJoinedNotification";

    /**
     * Created in configure; handleAwayChange sets it up when my own steppedAway property first
     * appears and shuts it down when the property is removed.
     */
    private AwayAPIImpl api;

    // Listener for stepped-away changes, kept so it can be removed again
    private PropertyChangeListener awayListener = null;

    // The session whose away annotation mirrors each client's steppedAway property
    private CRSession session = null;

    //
    // Inner class to open the exit redirect URL when the application exits
    //

    private static class ShutdownHook extends WorkerThread
    {
        /**
         * Last redirect URL passed by propertyChange; the registered hook object is kept and only
         * this value is replaced.
         */
        private String target = null;

        private void setTarget(String targetUrl)
        {
            target = targetUrl;
        }

        private static boolean isWebURL(String url)
        {
            String u = url.trim();
            return u.regionMatches(true, 0, "http://", 0, 7)  ||
                   u.regionMatches(true, 0, "https://", 0, 8);
        }

        /**
         * Runs when the JVM shuts down. A null, blank or non-web target is skipped without a
         * message, and any Throwable from BrowserUtil is logged with the target instead of
         * propagating.
         */
        public void run()
        {
            if (target != null  &&  target.trim().length() > 0  &&  isWebURL(target))
            {
                try {BrowserUtil.gotoURL(target);}
                catch (Throwable t)
                {
                    LogSupport.exception(this, "run", t, true, "target=" +
                                                               "'" + target + "'");
                }
            }
        }
    };

    /**
     * Null while no hook is registered with the Runtime; propertyChange creates it, retargets it
     * or removes it.
     */
    private ShutdownHook hook = null;

    /**
     * Guice injects through the init methods only after this constructor returns, so
     * setupModuleComponents runs with i18n as the only injected collaborator set.
     */
    @Inject
    public ParticipantModule(ComponentRegistrar registrar, I18n i18n)
    {
        super("Participant Info");
        registrar.registerComponent(this);
        this.i18n = i18n;
        setupModuleComponents();
    }

    @Inject
    public void initSwingRunner(SwingRunner swingRunner)
    {
        this.swingRunner = swingRunner;
    }

    @Inject
    public void initRuntimeProvider(Provider<Runtime> runtimeProvider)
    {
        this.runtimeProvider = runtimeProvider;
    }

    @Inject
    public void initSetStatusCmdProvider(Provider<SetStatusCmd> setStatusCmdProvider)
    {
        this.setStatusCmdProvider = setStatusCmdProvider;
    }

    @Inject
    public void initClientProvider(Provider<Client> clientProvider)
    {
        this.clientProvider = clientProvider;
    }

    @Inject
    public void initAppFrameProvider(@CommonGuiceAnnotations.AppFrame Provider<Frame> appFrameProvider)
    {
        this.appFrameProvider = appFrameProvider;
    }

    @Inject
    public void initParticipantInfoBean(ParticipantInfoBean piBean)
    {
        this.piBean = piBean;
    }

    @Inject
    public void initSaveClerk(SaveClerk saveClerk)
    {
        this.saveClerk = saveClerk;
    }

    @Inject
    public void initPrintClerk(PrintClerk printClerk)
    {
        this.printClerk = printClerk;
    }

    @Inject
    public void initParticipantPublisher(ParticipantPublisher publisher)
    {
        this.msgPublisher = publisher;
    }

    /**
     * The session receives the AwayAnnotation registration and its values from configure's
     * listener.
     */
    @Inject
    public void initCRSession(CRSession session)
    {
        this.session = session;
    }

    /**
     * Implementations of ModulePublisherInfo that return the adapter's name, title and icon;
     * ParticipantPublisher reads all three in its constructor.
     */
    @Override
    public String getNameOfModule()
    {
        return super.getModuleName();
    }

    @Override
    public String getDisplayNameOfModule()
    {
        return super.getTitle();
    }

    @Override
    public Icon getModuleIcon()
    {
        return super.getIcon();
    }

    /**
     * Each control gets its own listener instance from the factory methods. Save and print start
     * disabled until updateUI sees a connected client. The away controls are not registered here;
     * show() adds them to the application when the AwayUIVisibility callbacks request it.
     */
    private void setupModuleComponents()
    {
        showTool = new JToggleButton(i18n.getIcon("ParticipantModule.showToolIcon"));
        showTool.addItemListener(createVisiblityItemListener());
        showTool.setPreferredSize(new Dimension(28, 28));
        registerInterfaceItem(2, 1, showTool);

        showMenu = new CCheckBoxMenuItem(
            i18n.getString(StringsProperties.PARTICIPANTMODULE_MENULABEL));
        showMenu.addItemListener(createVisiblityItemListener());
        registerInterfaceItem(1, 1, showMenu);

        String awayTip = i18n.getString(StringsProperties.PARTICIPANTMODULE_AWAYTIP,
                new Object[]{JinxServerProps.get(clients, "Label.session")});

        awayTool = new JToggleButton(i18n.getIcon("ParticipantModule.awayToolIcon"));
        awayTool.setSelectedIcon(i18n.getIcon("ParticipantModule.backToolIcon"));
        awayTool.setPreferredSize(new Dimension(28, 28));
        awayTool.addItemListener(createAwayItemListener());
        awayTool.setToolTipText(awayTip);

        awayMenu = new CCheckBoxMenuItem(i18n.getString(
            StringsProperties.PARTICIPANTMODULE_AWAYLABEL));
        awayMenu.addItemListener(createAwayItemListener());
        awayMenu.setToolTipText(awayTip);

        saveMenu =
            new CMenuItem(i18n.getString(StringsProperties.PARTICIPANTMODULE_SAVEMENUITEM));
        saveMenu.addActionListener(createSaveActionListener());
        saveMenu.setEnabled(false);

        printMenu =
            new CMenuItem(i18n.getString(StringsProperties.PARTICIPANTMODULE_PRINTMENUITEM));
        printMenu.addActionListener(createPrintActionListner());
        printMenu.setEnabled(false);

        registerModuleType(4);
        registerTitleAndMnemonic(i18n.getString(StringsProperties.PARTICIPANTMODULE_TITLE));
        registerIcon(i18n.getIcon("ParticipantModule.moduleIcon"));

        registerInterfaceItem(1, 6, saveMenu);
        registerInterfaceItem(1, 8, printMenu);
    }

    private ActionListener createPrintActionListner()
    {
        return new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                doPrint();
            }
        };
    }

    private ActionListener createSaveActionListener()
    {
        return new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                doSaveAs();
            }
        };
    }

    /**
     * Maps SELECTED to true and DESELECTED to false; events fired by updateAwayUI are swallowed by
     * the recursive guard in updateAway.
     */
    private ItemListener createAwayItemListener()
    {
        return new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                updateAway(e.getStateChange() == ItemEvent.SELECTED);
            }
        };
    }

    private ItemListener createVisiblityItemListener()
    {
        return new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                visibilityItemStateChanged(e);
            }
        };
    }

    /**
     * Set the value of the steppedAway property in myself client.
     */
    public void updateAway(boolean away)
    {
        if (recursive) return;

        recursive = true;

        // Keeps the other away control in step with the one clicked: clicking awayTool also
        // selects awayMenu, and that second item event stops at the guard.
        updateAwayUI(away);

        ClientInfo ci = clients.getMyClient();

        // The property is written only when it already exists on my client; without it the click
        // changes only the controls.
        if (ci != null  &&  ci.getProperty("participant.steppedAway") != null)
        {
            ci.setProperty("participant.steppedAway", away);
        }

        recursive = false;
    }

    /**
     * Installs a new participant info bean for this module.
     */
    public void configure()
    {
        // Installs a freshly built bean with a null third argument, without the client, frame or
        // listeners that configure(Client, Frame) sets up.
        setBean(new ParticipantInfoBean(this, i18n, null));
    }

    /**
     * Configure the module: hooks up the client list, the participant info
     * bean and the listeners, and provides the module's APIs.
     */
    public void configure(Client clientNotUsed, Frame frameNotUsed)
    {
        // The parameters are ignored. The client comes from the injected provider, and clients is
        // set here for every later method that reads the list.
        client = clientProvider.get();
        clients = client.getClientList();
        piBean.setAppFrame(appFrameProvider.get());
        piBean.setClient(client);
        setBean(piBean);
        // Handles every client's steppedAway change in this order: it writes the annotation for
        // the owner (TRUE gives 1; false or a removed property gives 0), then updates my own
        // controls or API, then publishes an away or returned message.
        awayListener = new PropertyChangeListener()
            {
                @Override
                public void propertyChange(PropertyChangeEvent evt)
                {
                    session.setAnnotationValue(clients.getPropertyOwner(evt.getSource()),
                        "AwayAnnotation", Boolean.TRUE.equals(evt.getNewValue()) ? 1 : 0);
                    handleAwayChange(evt);
                    sendAwayChangeMessage(evt);
                }
            };
        // Registers the annotation with a default of 0 before the listener that writes to it is
        // added.
        session.registerAnnotation("AwayAnnotation", 0);
        clients.addClientPropertyChangeListener("participant.steppedAway", awayListener);

        // The exit-redirect property is watched only in a live session; during playback no
        // shutdown hook is installed.
        if (!client.isPlayback())
        {
            clients.addPropertyChangeListener("participant.onExitRedirectURL", this);
        }

        // The API receives callbacks that add or remove the away controls, because show and hide
        // are private to this class.
        api = new AwayAPIImpl(clients, createAwayUIVisibility(), i18n);
        Imps.provideAPI(SteppedAwayAPI.class, api);

        registerNotification(USER_JOINED_NOTIFICATION, i18n.getString(
            StringsProperties.PARTICIPANTMODULE_USERJOINEDNOTIFICATION), true);

        Imps.provideAPI(ParticipantMotionAPI.class,
            piBean.getParticipantMotionAPI());

        ConferencingEngine.getInstance().registerCommand(setStatusCmdProvider);
    }

    private AwayUIVisibility createAwayUIVisibility()
    {
        return new AwayUIVisibility()
        {
            @Override
            public void hide()
            {
                ParticipantModule.this.hide();
            }

            @Override
            public void show()
            {
                ParticipantModule.this.show();
            }
        };
    }

    /**
     * Unconfigure the module (remove listeners).
     */
    public void unconfigure()
    {
        // After this, client and clients are null. updateUI then disables save and print, and
        // methods that dereference clients must wait for configure to run again.
        clients.removeClientPropertyChangeListener("participant.steppedAway", awayListener);
        session.deRegisterAnnotation("AwayAnnotation");
        clients.removePropertyChangeListener("participant.onExitRedirectURL", this);
        clients = null;
        client = null;
    }

    /**
     * Start the module.
     */
    public void start()
    {
        // Does nothing until the adapter reports that the module is configured.
        if (!isConfigured()) return;

        // The cast relies on both configure overloads having installed a ParticipantInfoBean.
        ParticipantInfoBean pi = (ParticipantInfoBean)getBean();
        pi.start();
    }

    /**
     * Stop the module.
     */
    public void stop()
    {
        ParticipantInfoBean pi = (ParticipantInfoBean)getBean();
        pi.stop();
    }

    /**
     * Update the module's UI components; the save and print menu items are
     * only enabled while connected.
     */
    public void updateUI()
    {
        super.updateUI();

        ParticipantInfoBean pi = (ParticipantInfoBean)getBean();

        // Both items need a bean and a connected client; for example, after unconfigure client is
        // null and both items turn off.
        saveMenu.setEnabled(pi != null  &&  client != null  &&  client.isConnected());
        printMenu.setEnabled(pi != null  &&  client != null  &&  client.isConnected());
    }

    /**
     * Called after changes to the LookAndFeel have been installed by the
     * application.
     */
    public void updateLookAndFeel()
    {
        ParticipantInfoBean pi = (ParticipantInfoBean)getBean();
        pi.updateLookAndFeel();
    }

    /**
     * Sorts the event by its old and new values. The property appearing on my own client sets up
     * the away API; the property disappearing from mine shuts the API down and clears the
     * controls. Any other change, including those on other clients, re-reads my own steppedAway
     * value (false if absent) and shows it. For example, another client going away leaves my
     * controls as they were.
     */
    private void handleAwayChange(PropertyChangeEvent event)
    {
        short owner = clients.getPropertyOwner(event.getSource());
        short me    = clients.getMyAddress();

        if (event.getOldValue() == null  &&  me == owner)
        {
            api.setup();
        }
        else if (event.getNewValue() == null  &&  me == owner)
        {
            api.shutdown();
            // The UI update is queued through swingRunner instead of changing Swing components
            // directly inside the property listener.
            requestUpdateAwayUI(false);
        }
        else
        {
            ClientInfo ci = clients.getMyClient();

            if (ci != null)
            {
                requestUpdateAwayUI(
                    ci.getProperty("participant.steppedAway", false));
            }
        }
    }

    /**
     * Only real transitions are announced; an event whose old or new value is null, meaning the
     * property was added or removed, sends nothing. The text uses the owner's current value read
     * from the list, and owner == me tells the publisher whether the change was my own.
     */
    private void sendAwayChangeMessage(PropertyChangeEvent event)
    {
        short owner = clients.getPropertyOwner(event.getSource());
        short me    = clients.getMyAddress();

        if (event.getOldValue() != null  &&  event.getNewValue() != null)
        {
            boolean isAway = clients.get(owner)
                .getProperty("participant.steppedAway", false);
            String sessionLabel = JinxServerProps.get(clients, "Label.session");

            if (isAway)
            {
                msgPublisher.sendUserAwayMessage(i18n.getString(
                    StringsProperties.PARTICIPANTMODULE_AWAYMSG,
                    new Object[]{clients.get(owner).getDisplayName(),
                                 sessionLabel}),
                    owner == me);
            }
            else
            {
                msgPublisher.sendUserReturnedMessage(i18n.getString(
                        StringsProperties.PARTICIPANTMODULE_RETURNMSG, new Object[]{
                            clients.get(owner).getDisplayName(), sessionLabel}),
                    owner == me);
            }
        }
    }

    /**
     * Keeps at most one shutdown hook. A non-blank URL registers the hook on first use and
     * retargets it afterwards, a blank URL unregisters it, and a null URL leaves everything
     * unchanged. If addShutdownHook throws, hook goes back to null so that the next change tries
     * again.
     */
    @Override
    public void propertyChange(PropertyChangeEvent e)
    {
        String name = e.getPropertyName();
        if (name.equals("participant.onExitRedirectURL"))
        {
            String redirectURL = clients.getProperty(name, (String)null);
            if (redirectURL != null)
            {
                if (redirectURL.trim().length() > 0)
                {
                    if (hook == null)
                    {
                        hook = new ShutdownHook();
                        try {runtimeProvider.get().addShutdownHook(hook);}
                        catch (Throwable t) {hook = null;}
                    }
                    if (hook != null) {hook.setTarget(redirectURL);}
                }
                else if (hook != null)
                {
                    try {runtimeProvider.get().removeShutdownHook(hook);}
                    catch (Throwable t) {}
                    hook = null;
                }
            }
        }
    }

    /**
     * away is final so the anonymous Runnable can capture it for the later run.
     */
    public void requestUpdateAwayUI(final boolean away)
    {
        swingRunner.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                updateAwayUI(away);
            }
        });
    }

    /**
     * Sets both controls and both tooltips: the rejoin tip while away, the away tip otherwise.
     * recursive is raised around setSelected so the item events this fires return at updateAway's
     * guard.
     */
    public void updateAwayUI(boolean away)
    {
        recursive = true;
        awayMenu.setSelected(away);
        awayTool.setSelected(away);

        String sessionLabel = JinxServerProps.get(clients, "Label.session");

        if (away)
        {
            awayTool.setToolTipText(i18n.getString(
                    StringsProperties.PARTICIPANTMODULE_REJOINTIP, new Object[]{
                        sessionLabel}
            ));
            awayMenu.setToolTipText(i18n.getString(
                    StringsProperties.PARTICIPANTMODULE_REJOINTIP, new Object[]
                {sessionLabel}
            ));
        }
        else
        {
            awayTool.setToolTipText(i18n.getString(
                StringsProperties.PARTICIPANTMODULE_AWAYTIP,
                new Object[]{sessionLabel}));
            awayMenu.setToolTipText(i18n.getString(
                StringsProperties.PARTICIPANTMODULE_AWAYTIP,
                new Object[]{sessionLabel}));
        }
        recursive = false;
    }

    /**
     * Handles the command-line argument for hiding the Participant Info module.
     * The arguments are provided as localized strings.
     *
     * @param arg     argument being checked
     * @param argIter iterator for any further arguments
     * @return true if this module has performed actions for the argument
     * @throws IllegalArgumentException
     */
    public boolean checkArgument(String arg, Iterator argIter)
        throws IllegalArgumentException
    {
        // Compares arg with the localized hide argument exactly, with no trimming and with case
        // counting. A match hides the module and consumes only arg; argIter is never read.
        boolean accepted = false;
        String hideParticipant = i18n.getString(
            StringsProperties.PARTICIPANTMODULE_HIDEARGUMENT);
        if (arg.equals(hideParticipant))
        {
            setVisible(false);
            accepted = true;
        }
        return accepted;
    }

    public void doSaveAs()
    {
        saveClerk.doSaveAs();
    }

    public void doPrint()
    {
        printClerk.print();
    }

    /**
     * Posts to the notification key that configure registered.
     */
    void postUserJoined(String message)
    {
        postNotification(USER_JOINED_NOTIFICATION, message, 5);
    }

    /**
     * Does nothing when no application is attached; it adds the away controls at the same
     * positions hide removes them from.
     */
    private void show()
    {
        if (app == null) return;
        app.addInterfaceItem(this, 1, 9, awayMenu);
        app.addInterfaceItem(this, 2, 9, awayTool);
    }

    private void hide()
    {
        if (app == null) return;
        app.removeInterfaceItem(this, 1, 9, awayMenu);
        app.removeInterfaceItem(this, 2, 9, awayTool);
    }
}
