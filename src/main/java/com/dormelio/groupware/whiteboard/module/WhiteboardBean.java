package com.dormelio.groupware.whiteboard.module;

import com.dormelio.compatibility.CompatibleUIUtilities;
import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.imps.DocumentHandlingAPI;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.ScalableComponent;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.imps.StreamingMediaListener;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.groupware.imps.WhiteboardModelAPI;
import com.dormelio.groupware.imps.whiteboard.WhiteboardScreenNode;
import com.dormelio.groupware.whiteboard.GroupListener;
import com.dormelio.groupware.whiteboard.InitializeWhiteboard;
import com.dormelio.groupware.whiteboard.WhiteboardBeanInterface;
import com.dormelio.groupware.whiteboard.WhiteboardChairListener;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.groupware.whiteboard.WhiteboardProtocol;
import com.dormelio.groupware.whiteboard.compatibility.module.presentations.StarOfficeImport;
import com.dormelio.groupware.whiteboard.conference.ClientIdentification;
import com.dormelio.groupware.whiteboard.conference.ClientSendsScreenSynch;
import com.dormelio.groupware.whiteboard.conference.WhiteboardDataProcessor;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ActivityDisplay;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.MediaCache;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.Validator;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.dataModel.WhiteboardModel;
import com.dormelio.groupware.whiteboard.interfaces.ControllerPaneInterface;
import com.dormelio.groupware.whiteboard.listeners.SelectionListener;
import com.dormelio.groupware.whiteboard.module.ui.ControllerPane;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.NoUIProgress;
import com.dormelio.groupware.whiteboard.xml.WhiteboardDataFile;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenu;
import com.dormelio.gui.Mnemonic;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.imageLoading.Palettes;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientListener;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.sun.jimi.core.Jimi;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

/**
 * This bean implements the whiteboard "module" for the Dormelio Live client.
 */
public class WhiteboardBean extends ApplicationBean implements ActivityDisplay,
        ChannelDataListener, ChannelListener, ClientListener,
        PropertyChangeListener, SelectionListener, StreamingMediaAPI,
        WhiteboardBeanInterface, WhiteboardChairListener, ActionListener
{
    private I18n i18n = I18n.create(this);

    private String originalTitle = null;
    private String titleText = null;

    // Used by the document handler to determine if there are unsaved changes.
    // It is set to true upon loading of a file, and is set false after saving.
    // There are no hooks in to the whiteboard at the appropriate places that
    // could be more accurate, so this will just work as close as possible.
    private boolean documentChanged = false;

    private boolean swingInitialized = false;

    private GroupListener groupListener = null;

    private WhiteboardModule module = null;
    WhiteboardContext context;
    private ControllerPane controller = null;

    // Attributes of the New Whiteboard panel
    private JCheckBoxMenuItem oneButtonOperation =
            new CCheckBoxMenuItem(i18n.getString("WhiteboardBean.oneButtonOperation"));
    private JCheckBoxMenuItem autoScale =
            new CCheckBoxMenuItem(i18n.getString("WhiteboardBean.autoScale"));
    private JCheckBoxMenuItem proprietaryContentCheckbox =
            new CCheckBoxMenuItem(i18n.getString("WhiteboardBean.proprietaryWhiteboard"));

    // the "show attendee screen position" menu
    private JCheckBoxMenuItem showPositionToAllCheckbox;
    private JCheckBoxMenuItem showPositionToModeratorsCheckbox;
    private JCheckBoxMenuItem showPositionToNoneCheckbox;
    private JMenu showPositionOfMenu =
            new CMenu(i18n.getString("WhiteboardBean.showPositionOfText"));

    private JCheckBox autoScaleStatusCheckbox =
            new JCheckBox(i18n.getString("WhiteboardBean.scaleWhiteboard"));
    private JMenuItem validateMenu = new JMenuItem();

    // this is the compound menu item that represents the participants submenu
    private JMenu participantMenuItem = null;

    private JMenuItem selectUserTools = new JMenuItem();
    private JMenuItem selectSelectedTools = new JMenuItem();
    private JMenuItem getSelectedToolInformation = new JMenuItem();
    JMenuItem showViewedScreens = new JMenuItem();

    private ParticipantSelector selector = null;

    // the media cache monitor component
    private CacheMonitor mediaCacheMonitor = null;

    // the content capture, and the whiteboard's image feed in it
    private ContentCapture contentCapture = null;
    private ContentCapture attendeeServer = null;

    // set of streaming media listeners that are interested in canvas updates
    private ArrayList canvasListeners = new ArrayList();

    // the screen viewed dialog
    private ScreenViewDialog screenViewDialog = null;

    // the image accept implementation
    private ImageAcceptAPI imageAccept = null;

    // preloaded file name, if any
    private File preloadFile = null;

    // change listener for preference settings (StarOffice application path)
    private PropertyChangeListener preferenceChangeListener;

    // 0 - show no one, 1 - show to moderators, 2 - show to all attendees
    private byte defaultShowScreenCounter = 1;

    // cached class objects used for the IMPS API registrations and lookups
    static Class protectedPolicyAPIClass;
    static Class streamingMediaAPIClass;
    static Class documentHandlingAPIClass;
    static Class whiteboardModelAPIClass;
    static Class imageAcceptAPIClass;
    static Class telephonyAPIClass;


    /**
     * Constructs a WhiteboardBean.
     */
    public WhiteboardBean()
    {
        // Bump the max size allowed when decoding images.
        // If the image is larger, it will not be loaded.
        try
        {
            // The limit is 4,000,000 pixels, so a 2000 x 2000 image still decodes and a 2001 x
            // 2000 image does not. Any Throwable from this call is only logged, so the bean is
            // still constructed if the limit cannot be set.
            Jimi.setMaxPixels(4000000);
        }
        catch (Throwable mised)
        {
            Debug.message(this, "Constructor",
                          "JIMI setMaxPixels: " + mised.getMessage());
        }

        // Enable key events
        enableEvents(AWTEvent.KEY_EVENT_MASK);

        setupKeyBindings();
    }


    /**
     * Called after client and other fields are set, but before a module start
     * call. A good place to fully complete bean initialization.
     */
    /**
     * @param contentCapture the program's content capture, that the whiteboard's canvas is a feed
     *            of; set before {@link #setClient}
     */
    public void setContentCapture(ContentCapture contentCapture)
    {
        this.contentCapture = contentCapture;
    }

    /**
     * @return the whiteboard module's preferences
     */
    public Preferences getPreferences()
    {
        return module.getPreferences();
    }

    /**
     * @return the prefix of the whiteboard module's preference keys
     */
    public String getOwnerPrefix()
    {
        return module.getPrefix();
    }

    /**
     * Protects or unprotects the whiteboard, as the chair's protect menu item does: a protected
     * whiteboard cannot be saved or printed, and everyone follows the chair's screen.
     *
     * @return false when the whiteboard cannot be protected now (only the chair may)
     */
    public boolean protectWhiteboardCmd(boolean protect)
    {
        if (context == null || !context.isChair())
            return false;
        proprietaryContentCheckbox.setSelected(protect);
        context.getClientList().setProperty("whitebordProprietaryContent", protect);
        if (context.getController() != null)
            ((ControllerPane) context.getController()).enableProprietaryWhiteboards(protect, true);
        return true;
    }

    public void setClient(Client theClient)
    {
        // This must run first. It creates context, which every following line uses.
        wbInit();   // initialize event processing and other
        // The player's client replays a recording: the board shows it and sends nothing.
        context.setPlayback(theClient.isPlayback());

        // Create the proper Managers
        WhiteboardProtocol proto = new WhiteboardProtocol(context, false);

        setClient(theClient, proto, this, this, this);
        changeClient(theClient);
        // This relies on the two calls above having run, so that the list handed over is the one
        // for theClient.
        context.setClientList(clients);

        // Create a ClientGroupListener and pass on to client object
        groupListener = new GroupListener(context);
        client.addClientGroupListener(groupListener);

        // Add this bean as appropriate listener for events fired by clients
        clients.addPropertyChangeListener("chair", this);
        clients.addPropertyChangeListener("Label.moderator", this);
        clients.addPropertyChangeListener("Label.Moderator", this);
        clients.addPropertyChangeListener("Label.participants", this);
        clients.addPropertyChangeListener("globalMediaBufferSize", this);
        clients.addPropertyChangeListener("globalMediaCacheSize", this);

        clients.addPropertyChangeListener("show.counter", this);
        clients.addPropertyChangeListener("defaultGroupName", this);
        clients.addPropertyChangeListener("defaultScreenName", this);
        // The bean follows chair changes both through the "chair" client property and through the
        // chair manager.
        context.getChairManager().addChairListener(this);
        clients.addClientListener(context.getIDProcessor());

        // Setup Selector Menu
        selectUserTools.setText(i18n.getString("WhiteboardBean.selectUserTools", LabelProps.get(clients, "Label.Participants")));
        selectUserTools.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    ClientInfo[] who = null;

                    // With no selector there is no participant list, so the menu item does
                    // nothing.
                    if (selector == null)
                    {
                        return;
                    }

                    who = selector.getSelectedParticipants();

                    // Without a controller there is no screen, so the selection request is
                    // ignored.
                    if (context.getController() != null)
                    {
                        ScreenModel screen = context.getController().getScreen();
                        screen.deSelectAllTools();

                        // The screen was cleared above, so after the loop exactly the tools of the
                        // chosen participants are selected, one participant at a time under the
                        // data model lock.
                        for (int i = 0; i < who.length; i++)
                        {
                            // The participant's network address is mapped to the whiteboard client
                            // id that tool ownership is recorded under.
                            Short clientId =
                                    context.getIDProcessor().getClientId(new Short(who[i].getAddress()));
                            synchronized(context.getDataModel())
                            {
                                ActionUtilities.selectParticipantsTools(screen,
                                                                        screen,
                                                                        clientId);
                            }
                        }
                    }
                }
            });

        Mnemonic.setTextAndMnemonic(selectSelectedTools, i18n.getString("WhiteboardBean.selectSelectedTools", LabelProps.get(clients, "Label.Participants")));
        selectSelectedTools.setEnabled(false);
        selectSelectedTools.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // A set, so a participant who owns many selected tools is reselected once, not
                    // once per tool.
                    HashSet originators = new HashSet();

                    ScreenModel screen = context.getController().getScreen();
                    synchronized(context.getDataModel())
                    {
                        Iterator iter = screen.getSelectedToolListIterator();
                        while (iter.hasNext()) {
                            WBNode node = (WBNode)iter.next();
                            // Tools without an object ID have no decodable originator and are
                            // skipped.
                            if (node.getObjectID() != null) {
                                Short clientId = new Short(ObjectUID.decodeClientId(node.getObjectID()));
                                originators.add(clientId);
                            }
                        }
                    }

                    // The old selection is cleared only after the originators have been collected
                    // from it. If this line moved before the loop above, the set would always be
                    // empty and nothing would be reselected.
                    screen.deSelectAllTools();
                    Iterator iter = originators.iterator();
                    while (iter.hasNext()) {
                        Short clientId = (Short)iter.next();
                        ActionUtilities.selectParticipantsTools(screen, screen, clientId);
                    }
                }
            });

        showViewedScreens.setText(i18n.getString("WhiteboardBean.showViewedScreens", LabelProps.get(clients, "Label.Participants")));
        showViewedScreens.setEnabled(true);
        showViewedScreens.setVisible(context.isChair());
        showViewedScreens.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    showViewedScreens();
                }
            });

        getSelectedToolInformation.setText(i18n.getString("WhiteboardBean.getSelectedInfo"));
        getSelectedToolInformation.setEnabled(false);
        getSelectedToolInformation.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    showSelectedToolInformation(e);
                }
            });

        // set up the participant menu item custom menu with the enabled
        // state set properly for the current selection
        participantMenuItem = new CMenu()
        {
            public boolean isEnabled()
            {
                // The submenu counts as enabled only if it is enabled itself and at least one of
                // the three tool items is enabled.
                return super.isEnabled()
                        && (selectSelectedTools.isEnabled()
                        || selectUserTools.isEnabled()
                        || getSelectedToolInformation.isEnabled());
            }
        };
        participantMenuItem.setText(i18n.getString("WhiteboardModule.contextMenu"));
        participantMenuItem.add(selectUserTools);
        participantMenuItem.add(showViewedScreens);

        context.addSelectionListener(this);

        // set up attendee service image module
        if (contentCapture != null && contentCapture.isCapturingData())
        {
            attendeeServer = contentCapture.registerImageModule(
                "Whiteboard", "Whiteboard",
                ((ControllerPane) context.getController()).getCanvas(),
                i18n.getIcon("WhiteboardBean.thinClientIcon"),
                (byte) 2, (byte) 20);
        }

        /* Set up the check boxes for the view menu Show Screen Counter */
        showPositionToAllCheckbox =
                new CCheckBoxMenuItem(i18n.getString("WhiteboardBean.showPositionToAll"),
                                      defaultShowScreenCounter == 2);
        showPositionToAllCheckbox.setToolTipText(
                i18n.getString("WhiteboardBean.showPositionToAllTooltip"));
        showPositionToModeratorsCheckbox =
                new CCheckBoxMenuItem(i18n.getString("WhiteboardBean.showPositionToModerators",
                                LabelProps.get(clients, "Label.Moderators")),
                                      defaultShowScreenCounter == 1);
        showPositionToModeratorsCheckbox.setToolTipText(i18n.getString("WhiteboardBean.showPositionToModeratorsTooltip", LabelProps.get(clients, "Label.moderators")));
        showPositionToNoneCheckbox =
                new CCheckBoxMenuItem(i18n.getString("WhiteboardBean.showPositionToNone"),
                                      defaultShowScreenCounter == 0);
        showPositionToNoneCheckbox.setToolTipText(
                i18n.getString("WhiteboardBean.showPositionToNoneTooltip"));

        /* To properly support group behavior for the checkboxes, they need to
         * be in a button group. Otherwise when one is checked, the others
         * will not automatically be unchecked. */
        ButtonGroup showPositionButtonGroup = new ButtonGroup();
        showPositionButtonGroup.add(showPositionToAllCheckbox);
        showPositionButtonGroup.add(showPositionToModeratorsCheckbox);
        showPositionButtonGroup.add(showPositionToNoneCheckbox);

        /* Place checkboxes in the submenu */
        showPositionOfMenu.add(showPositionToAllCheckbox);
        showPositionOfMenu.add(showPositionToModeratorsCheckbox);
        showPositionOfMenu.add(showPositionToNoneCheckbox);

        /* Register callbacks to handle selection changes */
        showPositionToAllCheckbox.addActionListener(this);
        showPositionToModeratorsCheckbox.addActionListener(this);
        showPositionToNoneCheckbox.addActionListener(this);
    }


    /**
     * A callback when any of the show position checkboxes have changed.
     *
     * @param e the action event that triggered this callback
     */
    public void actionPerformed(ActionEvent e)
    {
        // Only the box that became selected acts. Events from a box that is not selected are
        // ignored.
        if ((e.getSource() == showPositionToAllCheckbox)
                && showPositionToAllCheckbox.isSelected())
        {
            changeScreenCounterProperty((byte) 2);
        }
        else if ((e.getSource() == showPositionToModeratorsCheckbox)
                && showPositionToModeratorsCheckbox.isSelected())
        {
            changeScreenCounterProperty((byte) 1);
        }
        else if ((e.getSource() == showPositionToNoneCheckbox)
                && showPositionToNoneCheckbox.isSelected())
        {
            changeScreenCounterProperty((byte) 0);
        }
    }


    /**
     * Perform all the whiteboard specific initialization.
     */
    private void wbInit()
    {
        // A failure anywhere in jbInit is logged and not thrown. setClient then carries on with
        // whatever part of the context had been built.
        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            Debug.exception(this, "wbInit", ex, true);
        }
    }


    /**
     * Initialization utility called from wbInit. Creates the context,
     * registers the IMPS APIs and builds the controller pane.
     */
    private void jbInit() throws Exception
    {
        // The context must exist before anything else here. Every later step, and all of
        // setClient, reads it.
        context = new WhiteboardContext(true, false);
        context.setBean(this);

        // On first use each API class is looked up by name and cached in its static field.
        // classForName turns a missing class into a NoClassDefFoundError, which aborts jbInit.
        // module.getModuleName() requires setModule to have run before setClient.
        Imps.provideAPI(protectedPolicyAPIClass == null
                        ? (protectedPolicyAPIClass = classForName("com.dormelio.groupware.whiteboard.module.ProtectedPolicyAPI"))
                        : protectedPolicyAPIClass,
                        new ActiveProtectedPolicyImps(module.getModuleName()));

        // the whiteboard bean provides the streaming media API implementation
        Imps.provideAPI(streamingMediaAPIClass == null
                        ? (streamingMediaAPIClass = classForName("com.dormelio.groupware.imps.StreamingMediaAPI"))
                        : streamingMediaAPIClass,
                        this);

        // create the context impl
        Imps.createContext(module.getModuleName());

        // the whiteboard bean provides its own document handling API
        // implementation that is entirely within the context of the bean
        Imps.provideAPI(documentHandlingAPIClass == null
                        ? (documentHandlingAPIClass = classForName("com.dormelio.groupware.imps.DocumentHandlingAPI"))
                        : documentHandlingAPIClass,
                        new DocumentHandler(),
                        module.getModuleName());

        // the whiteboard bean provides its own whiteboard model API
        // implementation that is entirely within the context of the bean
        Imps.provideAPI(whiteboardModelAPIClass == null
                        ? (whiteboardModelAPIClass = classForName("com.dormelio.groupware.imps.WhiteboardModelAPI"))
                        : whiteboardModelAPIClass,
                        new ModelAPI());

        // the image accept implementation
        imageAccept = new ImageAcceptIMPS(context);
        Imps.provideAPI(imageAcceptAPIClass == null
                        ? (imageAcceptAPIClass = classForName("com.dormelio.groupware.imps.ImageAcceptAPI"))
                        : imageAcceptAPIClass,
                        imageAccept);

        context.setWBClipboard(new WBClipboard(context));

        this.setLayout(new BorderLayout());

        // Get and intialize the dataProcessor
        WhiteboardDataProcessor dataProcessor = new WhiteboardDataProcessor(context);
        // The processor starts with no channel. channelStateChanged supplies one when a channel
        // comes up.
        dataProcessor.setChannel(null);
        context.setDataProcessor(dataProcessor);

        // The bean starts offline with conference UID 0 until the channels come up.
        context.setRegistryOnline(false);
        context.setConferenceUID(0L);

        // Set up the base glyph types for IMPS
        InitializeWhiteboard.registerIntrinsicObjects(context);

        // Create the big controller pane that handles UI "glue" stuff
        controller = new ControllerPane(context);

        setDoubleBuffered(true);
        // The bean cannot be laid out smaller than 225 x 200 pixels.
        setMinimumSize(new Dimension(225, 200));
        add(controller, BorderLayout.CENTER);

        // Building the UI does not count as a document change.
        documentChanged = false;
    }


    /**
     * Binds the PgUp, PgDn, Home and End keys to navigation actions.
     */
    private void setupKeyBindings()
    {
        // Any failure while binding is ignored, and the bean works without the navigation keys.
        try
        {
            final NavAction pageUpAction = new NavAction(KeyEvent.VK_PAGE_UP);
            final NavAction pageDownAction = new NavAction(KeyEvent.VK_PAGE_DOWN);
            final NavAction homeAction = new NavAction(KeyEvent.VK_HOME);
            final NavAction endAction = new NavAction(KeyEvent.VK_END);

            // set the action and input maps
            ActionMap aMap = getActionMap();
            // Each action object is its own ActionMap key, so the InputMap entries below must use
            // these same objects.
            aMap.put(pageUpAction, pageUpAction);
            aMap.put(pageDownAction, pageDownAction);
            aMap.put(homeAction, homeAction);
            aMap.put(endAction, endAction);

            // The keys fire whenever this bean's window has focus, not only when the bean itself
            // does.
            InputMap iMap = getInputMap(WHEN_IN_FOCUSED_WINDOW);

            // Modifier 0 binds only the bare keys. Shift or Ctrl combinations are not bound.
            iMap.put(KeyStroke.getKeyStroke(pageUpAction.code, 0), pageUpAction);
            iMap.put(KeyStroke.getKeyStroke(pageDownAction.code, 0), pageDownAction);
            iMap.put(KeyStroke.getKeyStroke(homeAction.code, 0), homeAction);
            iMap.put(KeyStroke.getKeyStroke(endAction.code, 0), endAction);
        }
        catch (Throwable t)
        {
        }
    }


    /**
     * Set the default show attendee screen setting.
     *
     * @param whoShouldSee a constant code representing who can see the
     *                     attendee screen position:<br>
     *
     *                     <br>
     *                     0 - show no one<br>
     *                     1 - show to moderators<br>
     *                     2 - show to all attendees<br>
     */
    public void setScreenCounterDefault(byte whoShouldSee)
    {
        // unknown values fall back to showing moderators
        if ((whoShouldSee != 2)
                && (whoShouldSee != 1)
                && (whoShouldSee != 0))
        {
            // For example, 5 or -1 becomes 1.
            whoShouldSee = 1;
        }

        // Call this before setClient if the initial check mark should reflect it. The menu state
        // is read from this value when the checkboxes are built, and afterwards the value only
        // serves as the fallback when "show.counter" is unset.
        defaultShowScreenCounter = whoShouldSee;
    }


    /**
     * Start this whiteboard module. Used by the module to restore previous
     * state as appropriate. Modules can be starting up for the first time,
     * or restarting after an uninstall.
     * <code>loadPreferences()</code> will be called before the first call to
     * this method.
     *
     * @see #setClient
     * @see #loadPreferences
     */
    void start()
    {
        // The preloaded file goes into the private screens. Type 1 clears and type 2 sets the
        // proprietary flag. Any other result leaves the checkbox as it was.
        if (preloadFile != null)
        {
            int type = FileUtils.loadWhiteboardFile(preloadFile,
                    new ScreenRoot[] {context.getDataModel().getPrivateScreens()},
                    context);
            switch (type)
            {
                case 1:
                    proprietaryContentCheckbox.setSelected(false);
                    break;
                case 2:
                    proprietaryContentCheckbox.setSelected(true);
                    if (context.getController() != null)
                    {
                        ((ControllerPane) context.getController()).enableProprietaryWhiteboards(true,
                                                                                                false);
                    }
                    break;
            }
        }

        // Both start and stop tell the streaming listeners the current visibility.
        setStreamVisible(isVisible());
    }


    /**
     * Stop this whiteboard module. Used when quitting the application or
     * uninstalling this module.
     */
    void stop()
    {
        setStreamVisible(isVisible());
    }


    /**
     * Set the selector module for this whiteboard.
     *
     * @param selector the participant selector module.
     */
    public void setParticipantSelector(ParticipantSelector selector)
    {
        this.selector = selector;

    }


    /**
     * Callback indicating that the participant selection has changed.
     *
     * @param e info about the selection change
     */
    public void selectionNotification(ParticipantSelectionEvent e)
    {
        enableSelectionItems();
    }

    /**
     * Runs a whiteboard entity synchronization test, online or locally.
     */
    public void sendValidate()
    {
        // Online and not in playback, directive 8 makes every other client validate through
        // onChannelData. Otherwise the check runs only on this client.
        if (context.isOnline() && !context.isPlayback())
        {
            context.getDataProcessor().sendDirective((byte) 8);
        }
        else
        {
            Validator.validate("WhiteboardBean.localValidate", context);
        }
    }


    /**
     * Set the WhiteboardModule for this bean. This is called from the module
     * when this bean is installed on top of the WhiteboardModule.
     *
     * @param module the whiteboard module to associate with this bean.
     */
    void setModule(WhiteboardModule module)
    {
        this.module = module;
    }


    /**
     * Get the WhiteboardModule for this bean.
     * @return Module.
     */
    public WhiteboardModule getModule()
    {
        return module;
    }


    /**
     * Whether the screen explorer, which shows the screens as thumbnails, is posted.
     */
    public boolean areThumbnailsShowing()
    {
        return context.getController() instanceof ControllerPane
                && ((ControllerPane) context.getController()).getPostScreenNavigator();
    }

    /**
     * Return the context associated with this whiteboard.
     *
     * @return the context
     */
    public WhiteboardContext getContext()
    {
        return context;
    }


    /**
     * Set the state of whether a document has been changed.  This should be
     * called by any other objects that modify the whiteboard.
     *
     * @param documentChanged true if the document has changed.
     */
    public void setDocumentChanged(boolean documentChanged)
    {
        this.documentChanged = documentChanged;
    }


    /**
     * display viewed screens.
     */
    private void showViewedScreens()
    {
        ClientInfo[] who = null;

        if (selector == null)
        {
            return;
        }

        who = selector.getSelectedParticipants();
        if (screenViewDialog == null)
        {
            screenViewDialog = new ScreenViewDialog(getAppFrame(), clients, context);
        }

        screenViewDialog.setParticipants(who);
        screenViewDialog.show();
    }


    /**
     * Create the media cache monitor component. The component is lazily
     * allocated the first time it gets queried.
     *
     * @return the media cache monitor component
     */
    public Component getMediaCacheMonitor()
    {
        if (mediaCacheMonitor == null)
        {
            MediaCache cache = context.getMediaCache();
            mediaCacheMonitor = new CacheMonitor(cache);
        }

        return mediaCacheMonitor;
    }


    /**
     * Indicates that a client's Whiteboard chair state has changed (gained or
     * lost). When the local client loses the chair, the yellow and red
     * whiteboard status of all clients is cleared.
     *
     * @param clientId      uid of client that has been affected
     * @param jinxAddress   The Jinx address of the specified client
     * @param add           true if the client has chair, false if not
     * @param chairOfRecord true if the client is the chair of record
     */
    public void onWhiteboardChairChange(Short clientId, Short jinxAddress,
                                        boolean add, boolean chairOfRecord)
    {
        if (!add)
        {
            // Only when this client itself loses the chair are the yellow and red statuses of
            // every client cleared. Null entries in the list are skipped.
            if ((jinxAddress != null) &&
                jinxAddress.equals(context.getIDProcessor().getMyAddress()))
            {
                Iterator iter = context.getClientList().iterator();
                while (iter.hasNext())
                {
                    ClientInfo ci = (ClientInfo) iter.next();
                    if (ci != null)
                    {
                        ci.setProperty("whiteboardYellowStatus", false);
                        ci.setProperty("whiteboardRedStatus", false);
                    }
                }
            }
        }

        // things show on the UI only when the local user is granted chair
        if (clientId.equals(ClientIdentification.CLIENT_LOCAL))
        {
            proprietaryContentCheckbox.setEnabled(add);

            // A moderator draws on the whiteboard from the start: the moderator's own
            // whiteboard permission is turned on (the participants' stays with the moderator).
            ClientInfo me = clients == null ? null : clients.getMyClient();
            if (add && me != null && !me.getProperty(WhiteboardProtocol.AccessProperty, false))
                me.setProperty(WhiteboardProtocol.AccessProperty, true);
        }

        // the viewed screens item follows chair changes of the local client
        if (clientId.equals(ClientIdentification.CLIENT_LOCAL))
            showViewedScreens.setVisible(add);
    }


    /**
     * Whether the current screen (or its parent screen) can be loaded into.
     *
     * @return true if loading is allowed.
     */
    public boolean isLoadable()
    {
        // A screen whose parent is also a screen is governed by the parent's canLoad, not its own.
        ScreenModel screen = context.getController().getScreen();

        return (screen.getParent() instanceof ScreenModel
                ? ((ScreenModel) screen.getParent()).canLoad()
                : screen.canLoad());
    }


    /**
     * Saves the whiteboard document.
     */
    public void save()
    {
        controller.saveDocument();
    }


    /**
     * A re-implementation of the save as methods. We don't implement Save As,
     * so this does a plain save.
     */
    public void saveAs()
    {
        controller.saveDocument();
    }


    /**
     * Load a saved state for all loadable components in this module.
     *
     * @param prefix prefix to pick up specific settings
     * @param prefs  preferences manager source of previous state.
     *
     * @see #savePreferences
     */
    public void loadPreferences(String prefix, Preferences prefs)
    {
        boolean setting = false;
        int mode = 0;

        setting =
                prefs.getBooleanSetting(prefix + ".OneButtonOperation", false);
        oneButtonOperation.setSelected(setting);
        enableOneButtonOperation(oneButtonOperation);

        // only when scale transforms are supported
        if (CompatibleUIUtilities.supportScaleTransform())
        {
            // Update the aspectRatio indicator
            mode = prefs.getIntegerSetting(prefix + ".AspectMode", 0);
            // Only aspect modes 0 to 3 are accepted. A stored 7, for example, is reset to 0.
            switch (mode)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                break;
                default:
                    mode = 0;
                    break;
            }
            ((ControllerPane) context.getController()).setAspectMode(mode);

            // Update the autoScale indicator
            setting = prefs.getBooleanSetting(prefix + ".AutoScale", true);
            // With the attendee service on but not echoing, auto scale is forced off whatever the
            // preference says.
            if (contentCapture != null && contentCapture.isContentCaptureEnabled() &&
                    !contentCapture.isEchoingData())
            {
                setting = false;
            }

            setAutoScale(setting);
            autoScale.setSelected(setting);
            autoScaleStatusCheckbox.setSelected(autoScale.isSelected());
        }

        // Update the fileToLoad default
        String toLoad = "";
        if (context.fileToLoad != null)
        {
            toLoad = context.fileToLoad.getPath();
        }

        String value = prefs.getSetting(prefix + ".FileToLoad", toLoad);
        if (value != null)
        {
            File file = new File(value);
            // A stored path is kept only if it has a parent and the file or its parent directory
            // exists. A bare "notes.wbd" has no parent and is ignored.
            if (file.getParent() != null && (file.exists() ||
                                             new File(file.getParent()).exists()))
            {
                context.fileToLoad = file;
            }
        }

        // Update the fileToSave default
        String toSave = "";
        if (context.fileToSave != null)
        {
            toSave = context.fileToSave.getPath();
        }

        value = prefs.getSetting(prefix + ".FileToSave", toSave);
        if (value != null)
        {
            File file = new File(value);
            if (file.getParent() != null)
            {
                File parentFile = new File(file.getParent());
                // The same rule as for the load path: a parent is required, and the file or that
                // parent must exist.
                if (file.exists() || parentFile != null &&
                                      parentFile.exists())
                {
                    context.fileToSave = file;
                }
            }
        }

        // update palettes scanned from preference list
        WhiteboardModule.addedPalettesKey =
                prefix + ".addedPalettes";

        // The key is stored in a static field, so savePreferences writes the palettes under
        // whatever prefix was last loaded.
        value = prefs.getSetting(WhiteboardModule.addedPalettesKey, "");
        if (value != null)
        {

            ArrayList loadPendingPalettes = new ArrayList();

            // The debug lock markers bracket the synchronized block. The finally clause keeps them
            // paired even if palette loading throws.
            Debug.lockEnter(this, "whiteboardBean", "paletteLock",
                            WhiteboardModule.addedPalettes);
            try
            {
                synchronized (WhiteboardModule.addedPalettes)
                {
                    // let the palettes load their own preferences
                    if (WhiteboardModule.palettes != null)
                    {
                        WhiteboardModule.palettes.loadProperties(prefs.getStore(),
                        prefix + ".addedPalettes");
                    }

                    // This is a comma-separated list of palette files. Once palettes exist, each
                    // file is loaded now. Before that, each path is recorded once in
                    // addedPalettes.
                    StringTokenizer path = new StringTokenizer(value, ",");
                    while (path.hasMoreTokens())
                    {
                        String palettePath = path.nextToken();

                        // process added palettes
                        if (WhiteboardModule.palettes != null)
                        {
                            File file = new File(palettePath);
                            // A path that is not an existing regular file is skipped without a
                            // message.
                            if (file.isFile() && file.exists())
                            {
                                WhiteboardModule.palettes.loadPaletteFile(file, true);
                            }
                        }
                        else if (!WhiteboardModule.addedPalettes.contains(palettePath))
                        {
                            WhiteboardModule.addedPalettes.add(palettePath);
                        }
                    }
                }
            }
            finally
            {
                Debug.lockLeave(this, "whiteboardBean", "paletteLock",
                                WhiteboardModule.addedPalettes);
            }
        }

        // update the StarOffice application path
        try
        {
            StarOfficeInformation sinfo = StarOfficeInformation.instance();
            String path = prefs.getSetting(prefix +
            ".StarOfficeAppPath", "");

            // ignore a path that is not a valid application
            if (!StarOfficeInformation.isValidApp(path))
            {
                // An invalid stored path is treated like an empty one and triggers a search.
                path = "";
            }

            if (path.equals(""))
            {
                if (WhiteboardDebug.STAROFFICE.show())
                {
                    Debug.message(this, "loadPreferences", "Searching for StarOffice/OpenOffice");
                }

                StarOfficeImport.findStarOffice();

                // this triggers a change event on the preference
                if (sinfo.isValid())
                {
                    // This is written only when the search found a usable installation.
                    prefs.setSetting(
                            prefix + ".StarOfficeAppPath",
                            sinfo.getStarApplicationPath());
                }
            }
            else
            {
                StarOfficeInformation.instance().setStarOfficeApplicationPath(path);
            }
        }
        catch (Throwable t)
        {
            Debug.exception(this, "loadPreferences",
                            t, true,
                            "Error loading OpenOffice importer preference.");
            // After any failure the application path is set to null.
            StarOfficeInformation.instance().setStarOfficeApplicationPath(null);
        }
    }


    /**
     * Set the ControllerPane objects autoScale property.
     *
     * @param autoScaleflag set to if the objects scale to fit the screen
     */
    public void setAutoScale(boolean autoScaleflag)
    {
        ((ControllerPane) context.getController()).setAutoScale(autoScaleflag);
        // The controller, the menu item and the status checkbox are kept in step here.
        autoScale.setSelected(autoScaleflag);
        autoScaleStatusCheckbox.setSelected(autoScaleflag);
    }


    /**
     * Set the Scale Buttons in the ControllerPane.
     * @param scaleButtons
     */
    public void setScaleButtons(boolean scaleButtons)
    {
        context.setScaleButtons(scaleButtons);
        ((ControllerPane) context.getController()).setScaleButtons(scaleButtons);
        // When scale buttons are used, both auto scale controls are hidden.
        autoScale.setVisible(!scaleButtons);
        autoScaleStatusCheckbox.setVisible(!scaleButtons);
    }


    /**
     * When we set visible, we also need to notify registered listeners for
     * our canvas status.
     *
     * @see ApplicationBean#setVisible
     */
    public void setVisible(boolean aFlag)
    {
        // Listeners are told before the component's own visibility changes.
        setStreamVisible(aFlag);

        super.setVisible(aFlag);
    }


    /**
     * Command this module to preload the given file on the first start call.
     *
     * @param fileToLoad
     *
     * @return true if file could be pre-loaed.
     */
    boolean preload(String fileToLoad)
    {
        boolean success = true;

        // The file is kept even when this returns false, so start still attempts to load it.
        preloadFile = new File(fileToLoad);

        return preloadFile.isFile();
    }


    /**
     * Passes the follow-default setting on to the context.
     *
     * @param followDefault
     */
    void setFollowDefault(boolean followDefault)
    {
        context.setFollowDefault(followDefault);
    }


    /**
     * Save the state of all loadable components in this module.
     *
     * @param prefix prefix to store in specific settings
     * @param prefs  preferences manager target of persistent state
     *
     * @see #loadPreferences
     */
    public void savePreferences(String prefix,
                                Preferences prefs)
    {
        if (oneButtonOperation != null)
        {
            prefs.setSetting(prefix + ".OneButtonOperation", oneButtonOperation.isSelected());
        }

        prefs.setSetting(prefix + ".AutoScale", ((ControllerPane) context.getController()).getAutoScale());
        prefs.setSetting(prefix + ".AspectMode", ((ControllerPane) context.getController()).getAspectMode());

        if (context.fileToLoad != null)
        {
            String value;
            // Anything that is not a directory is saved as its parent directory, so /docs/a.wbd
            // saves /docs. A directory is saved as its own path. A null parent saves nothing.
            if (!context.fileToLoad.isDirectory())
            {
                value = context.fileToLoad.getParent();
            }
            else if (context.fileToLoad.exists() && context.fileToLoad.isFile())
            {
                value = context.fileToLoad.getParent();
            }
            else
            {
                value = context.fileToLoad.getPath();
            }

            if (value != null)
            {
                prefs.setSetting(prefix + ".FileToLoad", value);
            }
        }

        if (context.fileToSave != null)
        {
            prefs.setSetting(prefix + ".FileToSave", context.fileToSave.getPath());
        }

        // Palettes are saved only if they exist as a Palettes instance.
        if (WhiteboardModule.palettes instanceof Palettes)
        {
            WhiteboardModule.palettes.storeProperties(prefs.getStore(), WhiteboardModule.addedPalettesKey);
        }
    }


    /**
     * Registers for changes of the StarOffice application path preference.
     *
     * @param mod
     */
    void installHook(WhiteboardModule mod)
    {
        // register for StarOffice path change events
        preferenceChangeListener = new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                String path = Preferences.stringValue(e.getNewValue(), "");
                // An empty value starts a search for the application. Any other value is taken as
                // the path.
                if (path.equals(""))
                {
                    StarOfficeImport.findStarOffice();
                } else
                {
                    StarOfficeInformation.instance().setStarOfficeApplicationPath(path);
                }
            }
        };

        Preferences prefs = mod.getPreferences();
        String prefix = mod.getPrefix();

        prefs.addSettingChangeListener(
                prefix + ".StarOfficeAppPath",
                preferenceChangeListener);
    }


    /**
     * Unregisters the StarOffice application path preference listener.
     *
     * @param mod
     */
    void uninstallHook(WhiteboardModule mod)
    {
        Preferences prefs = mod.getPreferences();
        String prefix = mod.getPrefix();

        // This removes the listener stored by installHook. The module must report the same prefix
        // it reported at install time.
        prefs.removeSettingChangeListener(
                prefix + ".StarOfficeAppPath",
                preferenceChangeListener);
    }


    /**
     * changes the show screen counter property.
     */
    private void changeScreenCounterProperty(byte changeTo)
    {
        // only the chair can switch properties
        if (!ChairProtocol.getChair(clients).isMe())
        {
            return;
        }

        // An unset property falls back to the bean default.
        byte current =
                clients.getProperty("show.counter",
                                    defaultShowScreenCounter);

        // An unchanged value is not written back.
        if (changeTo == current)
        {
            return;
        }

        clients.setProperty("show.counter", new Byte(changeTo));
    }


    /**
     * Set the show attendee position menu item and enable the position text
     * as necessary based on the given settings. <code>whoShouldSee</code>
     * must be 0 (no one), 1 (moderators) or 2 (all), or <code>-1</code> to
     * indicate that no value has been set.
     *
     * @param whoShouldSee the setting to show the selection for.
     * @param iAmChair     if <code>true</code>, then thin clients should see
     *                     the currently viewed screen name.
     */
    private void showScreenCounter(byte whoShouldSee, boolean iAmChair)
    {
        // -1 means no value has been set, so the bean default is shown.
        if (whoShouldSee == -1)
        {
            whoShouldSee = defaultShowScreenCounter;
        }

        switch (whoShouldSee)
        {
            // The listener is detached while the box is selected in code, so a remote or default
            // value shown here cannot reach changeScreenCounterProperty through actionPerformed.
            case 1:
                showPositionToModeratorsCheckbox.removeActionListener(this);
                showPositionToModeratorsCheckbox.setSelected(true);
                ((ControllerPane) context.getController()).enablePositionOfText(iAmChair);
                showPositionToModeratorsCheckbox.addActionListener(this);
                break;
            // Showing to everyone turns the position text on for all users, not only the chair.
            case 2:
                showPositionToAllCheckbox.removeActionListener(this);
                showPositionToAllCheckbox.setSelected(true);
                ((ControllerPane) context.getController()).enablePositionOfText(true);
                showPositionToAllCheckbox.addActionListener(this);
                break;
            // This handles 0 and every other value except 1 and 2, so out-of-range settings show
            // the position to no one.
            default:
                showPositionToNoneCheckbox.removeActionListener(this);
                showPositionToNoneCheckbox.setSelected(true);
                ((ControllerPane) context.getController()).enablePositionOfText(false);
                showPositionToNoneCheckbox.addActionListener(this);
                break;
        }
    }


    /**
     * Callback to handle addition of a remote Client.
     *
     * @param e the ClientEvent for this event
     */
    public void onAddClient(ClientEvent e)
    {
        // Client bookkeeping runs later on the Swing thread. The menu state below is set right
        // away on the calling thread.
        Debug.swingInvokeLater(this.new addClient(e));

        // adjust the menu state for the current settings
        if (e.isMe())
        {
            byte counterSetting =
                    clients.getProperty("show.counter",
                                        defaultShowScreenCounter);

            // An explicit -1 in the property is treated like an unset one.
            if (counterSetting == -1)
            {
                counterSetting = defaultShowScreenCounter;
            }

            showScreenCounter(counterSetting, ChairProtocol.getChair(
                    clients).isMe());
        }
    }


    /**
     * Callback to handle removal of a remote Client.
     *
     * @param e the ClientEvent for this event
     */
    public void onRemoveClient(ClientEvent e)
    {
        Debug.swingInvokeLater(this.new removeClient(e));
    }


    /**
     * Callback to handle changes in Channel state.
     *
     * @param e the ChannelEvent for this event
     */
    public void channelStateChanged(ChannelEvent e)
    {
        switch (e.getState())
        {
            // State 1 stores the channel that came up. The registry goes online and the registry
            // request is sent only once every channel the processor needs is up.
            case 1:
            {
                if (e.getSource() instanceof Channel)
                {
                    context.getDataProcessor().setChannel(
                            (Channel) e.getSource());
                }

                // Until this is true the registry stays offline, which is how jbInit left it.
                if (context.getDataProcessor().areChannelsUp())
                {
                    context.setRegistryOnline(true);

                    // Now request current Client's view of the Whiteboard registry
                    context.getDataProcessor().sendDirective((byte) 2,
                                                             null);

                    // Labels are rebuilt here because the dynamic participant labels may differ
                    // once the conference is connected.
                    showViewedScreens.setText(i18n.getString("WhiteboardBean.showViewedScreens",
                            LabelProps.get(clients,
                                           "Label.Participant")));
                    participantMenuItem.setText(i18n.getString("WhiteboardModule.contextMenu"));
                    selectUserTools.setText(i18n.getString("WhiteboardBean.selectUserTools",
                                                           LabelProps.get(clients,
                            "Label.Participants")));
                    Mnemonic.setTextAndMnemonic(selectSelectedTools,
                                                i18n.getString("WhiteboardBean.selectSelectedTools",
                            LabelProps.get(clients, "Label.Participants")));
                }
                break;
            }
            case 2:
            {
                // assume that if we lose one channel we have lost all channels
                context.setChair(false);
                context.setRegistryOnline(false);
                // Even on loss, the event's channel is passed to the data processor.
                if (e.getSource() instanceof Channel)
                {
                    context.getDataProcessor().setChannel(
                            (Channel) e.getSource());
                }
                break;
            }
        }
    }


    /**
     * Handle client property change events and establish this bean as chair
     * or non-chair, depending on the client property value.
     *
     * @param e client property event
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        // All property handling is deferred to the Swing thread, so it runs after this call
        // returns and in event order.
        Debug.swingInvokeLater(
                new Runnable()
        {
            public void run()
            {
                String property = e.getPropertyName();
                Chair chair = ChairProtocol.getChair(client);

                if (GroupwareDebug.EVENTS.show())
                    Debug.message(this, "propertyChange", e.toString());

                // did we get a change in media cache size?
                if (property.equals("globalMediaCacheSize") &&
                    (e.getNewValue() instanceof Long))
                {
                    // Cache and buffer size events are consumed here. The early return means they
                    // are never forwarded to the controller's propertyChange at the end.
                    context.getMediaCache().setMaxImageCache(
                            ((Long) e.getNewValue()).longValue(), false);
                    return;
                }

                // did we get a change in media buffer size?
                if (property.equals("globalMediaBufferSize") &&
                    (e.getNewValue() instanceof Long))
                {
                    context.getMediaCache().setMaxImageInstance(
                            ((Long) e.getNewValue()).longValue(), false);
                    return;
                }

                // did we get a change in chair or dynamic labelling property?
                if (property.equals("chair"))
                {
                    // The chair manager is refreshed only while online. The labels and menu
                    // visibility below are updated in either case.
                    if (context.isOnline() && (context.getChairManager() != null))
                    {
                        context.getChairManager().updateChair();
                    }
                    showPositionToModeratorsCheckbox.setText(
                            i18n.getString("WhiteboardBean.showPositionToModerators",
                            LabelProps.get(clients, "Label.Moderators")));
                    showPositionToModeratorsCheckbox.setToolTipText(i18n.getString(
                            "WhiteboardBean.showPositionToModeratorsTooltip",
                            LabelProps.get(clients,
                                           "Label.moderators")));

                    // now show the menu item
                    module.showItem(chair.isMe(),
                                    1,
                                    3,
                                    showPositionOfMenu);

                    // Update the screen counter. Otherwise wait until we
                    // receive a property event
                    showScreenCounter(clients.getProperty(
                            "show.counter",
                            defaultShowScreenCounter), chair.isMe());
                }

                // did we get a change in the wb screen property
                if (property.equals("show.counter")
                    && (e.getNewValue() instanceof Byte) &&
                    (e.getOldValue() instanceof Byte) &&
                    ((Byte) e.getNewValue()).byteValue()
                    != ((Byte) e.getOldValue()).byteValue())
                {
                    // This is reached only when both the old and new values are Bytes and they
                    // differ. A first assignment, with a null old value, is left to the chair
                    // branch above.
                    showScreenCounter((Byte) e.getNewValue(), chair.isMe());
                }

                // did we get a change in the wb proprietary content
                if (property.equals("whitebordProprietaryContent")
                    && (e.getNewValue() instanceof Boolean))
                {
                    // The property name must match, letter for letter, the one written by the
                    // proprietary checkbox listener in setAppFrame. A true value means the content
                    // may not be saved.
                    boolean cannotSave = ((Boolean) e.getNewValue()).booleanValue();
                    proprietaryContentCheckbox.setSelected(cannotSave);
                    if (context.getController() != null)
                    {
                        ((ControllerPane) context.getController()).enableProprietaryWhiteboards(
                                cannotSave, false);
                    }
                }

                // Was changed to a new group?
                if (property.equals("defaultGroupName") &&
                    (e.getNewValue() instanceof String))
                {
                    context.setDefaultPublicGroupName((String) e.getNewValue());
                }
                else if (property.equals("defaultScreenName") &&
                         (e.getNewValue() instanceof String))
                {
                    context.setDefaultPublicScreenName((String) e.getNewValue());
                }

                ((ControllerPane) context.getController()).propertyChange(e);
            }
        });
    }


    /**
     * Handle receiving data from a remote client over channels.
     *
     * @param e data that has been received.
     */
    public void onChannelData(final ChannelDataEvent e)
    {
        // On the command channel only messages from a known client other than this one are
        // handled. Self-echoes and unknown senders are dropped.
        if (e.getChannel().equals("whiteboardCommand"))
        {
            try
            {
                ClientInfo ci = clients.get(e.getSourceAddress());

                // The server's whiteboard at address 0 is not a listed participant.
                if (((ci != null) && !ci.isMe()) || e.getSourceAddress() == 0)
                {
                    switch (e.getCommand())
                    {
                        case 1:
                        {
                            context.getDataProcessor().onChannelData(e);
                            break;
                        }
                        case 3:
                        {
                            // Command 3 is answered by sending this client's screen state back as
                            // directive 6, tagged with its id, conference UID and display name.
                            ClientSendsScreenSynch synch =
                                    new ClientSendsScreenSynch(context);

                            synch.setOnline(context.getIDProcessor().getMyId(),
                                            context.getConferenceUID(),
                                            getClientList().getMyDisplayName());
                            context.getDataProcessor().sendDirective((byte) 6,
                                                                     synch);
                            break;
                        }
                        case 8:
                        {
                            // Command 8 is the remote side of sendValidate. Each receiving client
                            // runs the validation locally.
                            Validator.validate("WhiteboardBean.onlineValidation", context);
                            break;
                        }
                        default:
                        {
                            context.getDataProcessor().onChannelData(e);
                            break;
                        }
                    }
                }
            }
            catch (Throwable t)
            {
                // Failures while handling a command are logged and not rethrown to the channel.
                Debug.exception(this, "OnChannelData", t, true);
            }
        }
        else
        {
            // Data on any other channel goes to the data processor without the sender check.
            context.getDataProcessor().onChannelData(e);
        }
    }



    /***** ACTION CALLBACKS *****/

    private void printWB_actionPerformed(ActionEvent e)
    {
    }


    /**
     * noteActivity Method for ActivityDisplay.
     *
     * @param clientId ID of client to register
     * @param node     Place holder, not used.
     */
    public void noteActivity(Short clientId, WBNode node)
    {
        try
        {
            // Whiteboard client id to network address to ClientInfo. An unknown id is skipped
            // silently.
            Short clientAddress =
                    context.getIDProcessor().getClientAddress(clientId);

            if (clientAddress != null)
            {
                ClientInfo ci = context.getClientList().get(clientAddress.shortValue());
                noteWhiteboardActivity(ci);
            }
        }
        catch (Exception ex)
        {
            Debug.exception(this, "noteActivity", ex, true);
        }
    }


    /**
     * Private method to trigger the update of a "pulse". This shows a short
     * signal to indicate activity. Uses a TimedExecution object to reset the
     * state after the pulse time.
     *
     * @param ci ClientInfo to associate with update
     */
    private void noteWhiteboardActivity(final ClientInfo ci)
    {
        if (!context.isOnline() || (ci == null))
        {
            return;
        }

        // mark the client as active
        ci.setProperty("whiteboardActive", true);

        // get the time for the pulse
        long activityPulseTime = clients.getProperty(
                "whiteboardActiveIndicatorTime", 0);

        // The active flag is reset after the pulse time. A setting of 500 ends the pulse half a
        // second later, and with the default of 0 the reset is due at once. The client info is
        // passed as the entry's key.
        context.getTimedExecution().addRunnable(
                new Date(System.currentTimeMillis() + activityPulseTime), ci,
                new NoteWhiteboardActivity(ci));
    }


    /**
     * Sets the title reported to the attendee service, if any.
     *
     * @param sTitle the title to use.
     */
    public void setScreenTitle(String sTitle)
    {
        if (attendeeServer != null)
        {
            attendeeServer.setTitle(sTitle);
        }

    }


    /**
     * Called by the whiteboard to have the currently viewed screen name
     * displayed in the module <em>title</em> of the dialog frame.
     *
     * @param sTitle the screen name to disply in the module title.
     */
    public void setTitleScreenName(String sTitle)
    {
        titleText = sTitle;
        displayTitleText();
    }


    /**
     * Shows the screen name, with the current scale if not 100%, as the
     * module display annotation.
     */
    public void displayTitleText()
    {
        // Nothing is shown before Swing initialization or while the frame is hidden. The text is
        // kept in titleText and shown from setAppFrame.
        if ((getAppFrame() != null) && swingInitialized &&
            getAppFrame().isVisible())
        {
            // The percentages are truncated, so a scale of 0.755 shows as 75 and 1.0 as 100.
            int scaleX = (int) (100.0 * context.getScaleX());
            int scaleY = (int) (100.0 * context.getScaleY());

            // Each axis that is not at 100 selects its own message. For example, 150 and 150 use
            // titleScaleSame, and 150 and 80 use titleScaleBoth.
            if (scaleX == 100 && scaleY == 100)
            {
                module.getApp().setModuleDisplayAnnotation(
                        module,
                        i18n.getString("WhiteboardBean.title",
                                       titleText));
            }
            else if (scaleX == 100 && scaleY != 100)
            {
                module.getApp().setModuleDisplayAnnotation(
                        module,
                        i18n.getString("WhiteboardBean.titleScaleY",
                                              titleText,
                                              new Integer(scaleY)));
            }
            else if (scaleX != 100 && scaleY == 100)
            {
                module.getApp().setModuleDisplayAnnotation(
                        module,
                        i18n.getString("WhiteboardBean.titleScaleX",
                                              titleText,
                                              new Integer(scaleX)));
            }
            else if (scaleX == scaleY)
            {
                module.getApp().setModuleDisplayAnnotation(
                        module,
                        i18n.getString("WhiteboardBean.titleScaleSame",
                                              titleText,
                                              new Integer(scaleX)));
            }
            else
            {
                module.getApp().setModuleDisplayAnnotation(
                        module,
                        i18n.getString("WhiteboardBean.titleScaleBoth",
                                              titleText,
                                              new Integer(scaleX),
                                              new Integer(scaleY)));
            }
        }
    }


    /**
     * Uses the given checkbox for the one button operation setting and
     * applies its state to the controller.
     */
    public void enableOneButtonOperation(JCheckBoxMenuItem checkbox)
    {
        // The caller's checkbox replaces the field, so savePreferences reads this box from now on.
        oneButtonOperation = checkbox;

        boolean setting = oneButtonOperation.isSelected();

        // Before setClient there is no context. The setting is only stored then, and
        // loadPreferences applies it again.
        if (context != null)
        {
            ((ControllerPane) context.getController()).enableOneButtonOperation(setting);
        }
    }


    /**
     * Sets the application frame, then completes the Swing initialization
     * of this bean and sets <code>swingInitialized</code> to <code>true</code>.
     *
     * @param f the application frame for this bean
     */
    public void setAppFrame(Frame f)
    {
        super.setAppFrame(f);

        // The menu setup and swingInitialized happen later on the Swing thread, not before this
        // method returns.
        Debug.swingInvokeLater(new Runnable()
        {
            public void run()
            {
                swingInitialized = true;

                // a title set before Swing was initialized is shown now
                if (titleText != null)
                {
                    // This shows a title that arrived before Swing was ready.
                    setTitleScreenName(titleText);
                }

                if (context.getController() != null)
                {
                    ((ControllerPane) context.getController()).onSwingInitialized(getAppFrame());
                }

                module.enablePalettes();

                // set up whiteboard menu
                module.showItem(true, 1, 2,
                                new JSeparator());

                module.showItem(true, 1, 2,
                                selectSelectedTools);

                module.showItem(true, 1, 3,
                                new JSeparator());

                // A local change is broadcast as a client property and applied with true. Remote
                // changes arrive through propertyChange and are applied with false.
                proprietaryContentCheckbox.addActionListener(
                        new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        context.getClientList().setProperty("whitebordProprietaryContent",
                                                            proprietaryContentCheckbox.isSelected());
                        if (context.getController() != null)
                        {
                            ((ControllerPane) context.getController())
                                    .enableProprietaryWhiteboards(proprietaryContentCheckbox.isSelected(), true);
                        }
                    }
                });

                module.showItem(true, 1, 3, proprietaryContentCheckbox);

                // it is not enabled until we get the chair
                proprietaryContentCheckbox.setEnabled(false);

                // only when scale transforms are supported
                if (CompatibleUIUtilities.supportScaleTransform())
                {
                    // Now add the listeners to the autoScale boxes
                    autoScale.addActionListener(
                            new ActionListener()
                            {
                                public void actionPerformed(ActionEvent e)
                                {
                                    boolean scaleSelected =
                                            ((ControllerPane) context.getController()).getAutoScale();

                                    // The controller changes only when the menu differs from it,
                                    // and the status checkbox is mirrored. This keeps the two
                                    // controls in step without feedback loops.
                                    if (autoScale.isSelected() != scaleSelected)
                                    {
                                        ((ControllerPane) context.getController()).setAutoScale(autoScale.isSelected());
                                        autoScaleStatusCheckbox.setSelected(autoScale.isSelected());
                                    }
                                }
                            });
                    autoScaleStatusCheckbox.addActionListener(
                            new ActionListener()
                            {
                                public void actionPerformed(ActionEvent e)
                                {
                                    boolean scaleSelected =
                                            ((ControllerPane) context.getController()).getAutoScale();

                                    // This mirrors the listener above, with the two controls
                                    // swapped.
                                    if (autoScaleStatusCheckbox.isSelected() != scaleSelected)
                                    {
                                        ((ControllerPane) context.getController()).setAutoScale(autoScaleStatusCheckbox.isSelected());
                                        autoScale.setSelected(autoScaleStatusCheckbox.isSelected());
                                    }
                                }
                            });
                    module.showItem(true, 1, 3, autoScale);
                }

                // now show the menu item
                module.showItem(ChairProtocol.getChair(clients).isMe(),
                                1,
                                3,
                                showPositionOfMenu);

                // now add the menu item
                module.getApp().addInterfaceItem(module,
                                                 3,
                                                 2,
                                                 participantMenuItem);

                ((ControllerPane) context.getController()).postScreenNavigator(false);

            }
        });

    }


    /**
     * Helper routine to clean up for uninstall processing: hides the bean,
     * removes its menu items and stops the context.
     */
    public void uninstall()
    {
        // Hiding first tells the streaming listeners the whiteboard is no longer visible before
        // the menus and context go away.
        setVisible(false);

        module.showItem(false, 1, 3,
                        selectSelectedTools);
        module.getApp().removeInterfaceItem(module,
                                            3,
                                            2,
                                            participantMenuItem);

        context.svcStop();
    }


    /**
     * Callback letting this bean know that a tool selection has changed.
     *
     * @param tool     the tool that triggered this event
     * @param accessed <code>true</code> if the tool was
     *                 selected, <code>false</code> if not.
     */
    public void onSelect(AbstractToolModel tool, boolean accessed)
    {
        enableSelectionItems();
    }


    /**
     * Make selection items visible and enabled as needed.
     */
    public void enableSelectionItems()
    {
        boolean isBridge = false;
        ControllerPane controller = (ControllerPane) context.getController();
        boolean enable = controller.getScreen().isAccessible();
        ClientInfo[] who = null;

        if (selector != null)
        {
            who = selector.getSelectedParticipants();
        }

        // The submenu needs a selector with at least one selected participant.
        boolean participants = (who != null) && (who.length > 0);

        TelephonyAPI telephony = (TelephonyAPI) Imps.findBest(
                telephonyAPIClass == null
                ? (telephonyAPIClass = classForName("com.dormelio.groupware.imps.TelephonyAPI"))
                : telephonyAPIClass);

        // isBridge stays true only if a telephony API exists and every selected participant is a
        // bridge. The submenu is hidden in that case.
        if (telephony != null && who != null)
        {
            isBridge = true;
            for (int i = 0; i < who.length; i++)
            {
                if (!telephony.isBridge(who[i].getAddress()))
                {
                    isBridge = false;
                    break;
                }
            }
        }

        // The visibility depends on the participant selection, while the three items below are
        // enabled by the screen's accessibility.
        participantMenuItem.setVisible(participants && !isBridge);

        selectUserTools.setEnabled(enable);
        selectSelectedTools.setEnabled(enable);
        getSelectedToolInformation.setEnabled(enable);
    }


    private void showSelectedToolInformation(ActionEvent e)
    {
    }


    /***** IMPS/StreamingMediaAPI related methods *****/

    /**
     * Accepts a streaming media listener as a registrant for canvas updates.
     *
     * @param l the listener
     */
    public void addStreamingMediaListener(StreamingMediaListener l)
    {
        synchronized (canvasListeners)
        {
            // Adding a listener twice has no effect. A new listener is told the current visibility
            // at once.
            if (!canvasListeners.contains(l))
            {
                canvasListeners.add(l);

                // An exception from the listener does not stop its registration.
                try
                {
                    l.setVisible(isVisible(), System.currentTimeMillis());
                }
                catch (Throwable t)
                {
                    // absorb this
                }
            }
        }
    }


    /**
     * Returns the provider string for this streaming media source.
     *
     * @return the provider string for this streaming media source
     */
    public String getProvider()
    {
        return i18n.getString("WhiteboardBean.StreamingMediaAPI.ProviderWhiteboard");
    }


    /**
     * Returns the source name for this streaming media source.
     *
     * @return the source name for this streaming media source
     */
    public String getSourceName()
    {
        return "Whiteboard";
    }


    /**
     * Returns the track name for this streaming media source. This method
     * always returns an empty string.
     *
     * @return the track name for this streaming media source
     */
    public String getTrackName()
    {
        return "";
    }


    /**
     * Returns the tier ranking of this streaming media source.
     *
     * @return the tier ranking of this streaming media source
     */
    public byte getTier()
    {
        return IMPS_TIER_FULL;
    }


    /**
     * Returns the media type of this source (2).
     *
     * @return the media type
     */
    public int getMediaType()
    {
        return 2;
    }


    /**
     * Removes a registered streaming media listener. Calling code must ensure
     * that the arguement represents an object that is halted from further
     * collection and presentation.
     *
     * @param l the registered listener
     */
    public void removeStreamingMediaListener(StreamingMediaListener l)
    {
        synchronized (canvasListeners)
        {
            canvasListeners.remove(l);
        }
    }


    /**
     * Pushes new image data to the registered canvas listeners. The clip
     * rectangle <code>r</code> is the region of interest in the
     * <code>comp</code> image.
     *
     * @param comp the image comp that contains the image buffer
     * @param r    the screen region clipping rectangle
     */
    public void paintToStream(ScalableComponent comp, Rectangle r)
    {
        // Listeners are called while the list lock is held. Each call gets its own timestamp, and
        // one failing listener does not stop the rest.
        synchronized (canvasListeners)
        {
            Iterator iter = canvasListeners.iterator();
            while (iter.hasNext())
            {
                StreamingMediaListener l = (StreamingMediaListener) iter.next();

                try
                {
                    l.imageUpdate(comp, r, System.currentTimeMillis());
                }
                catch (Throwable t)
                {
                    // absorb this
                }
            }
        }
    }


    /**
     * Sends a visibility message to all the registered listeners.
     *
     * @param visible the visibility of the Whiteboard module
     */
    public void setStreamVisible(final boolean visible)
    {
        // The same rules as paintToStream: called under the list lock, with exceptions absorbed
        // per listener.
        synchronized (canvasListeners)
        {
            Iterator iter = canvasListeners.iterator();
            while (iter.hasNext())
            {
                StreamingMediaListener l = (StreamingMediaListener) iter.next();

                try
                {
                    l.setVisible(visible, System.currentTimeMillis());
                }
                catch (Throwable t)
                {
                    // absorb this
                }
            }
        }
    }


    /**
     * Notifies the bean that the document was saved, to clear the background
     * dirty flag.
     */
    public void saveComplete()
    {
        documentChanged = false;
    }


    /**
     * Looks up a class object by name, turning a ClassNotFoundException
     * into a NoClassDefFoundError.
     *
     * @param className to search for
     *
     * @return Class object to use in an IMPS statement
     */
    static Class classForName(String className)
    {
        Class theClass = null;

        try
        {
            // A missing class becomes a NoClassDefFoundError, an Error rather than a checked
            // exception, so callers need no throws clause.
            theClass = Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }

        return theClass;
    }


    /***** INNER CLASSES *****/

    static class NavAction extends AbstractAction
    {
        public int code = 0;

        public NavAction(int code)
        {
            this.code = code;
        }

        public void actionPerformed(ActionEvent e)
        {
        }
    }


    /**
     * Callback interface class to support timer event processing.
     */
    class NoteWhiteboardActivity implements Runnable
    {
        ClientInfo ci = null;

        public NoteWhiteboardActivity(ClientInfo ciIn)
        {
            ci = ciIn;
        }


        public void run()
        {
            // This ends the activity pulse started by noteWhiteboardActivity.
            ci.setProperty("whiteboardActive", false);
        }
    }


    /**
     * A simple associative task to add a client at startup or reconnection
     * time.
     */
    class addClient implements Runnable
    {
        ClientEvent e;

        public addClient(ClientEvent e)
        {
            this.e = e;
        }


        public void run()
        {
            synchronized(context.getDataModel())
            {
                if (e.isMe())
                {
                    // If the client list has no entry for this name, the raw event name is used as
                    // the display name.
                    String displayName =
                            (clients != null &&
                             clients.get(e.getName()) != null ?
                             clients.get(e.getName()).getDisplayName() :
                             e.getName());
                    // The local address is set before the client goes online.
                    context.getIDProcessor().setMyAddress(e.getAddress());

                    // this is where the default screen name gets set
                    context.getDataModel().getPrivateScreens().setScreenNameLocal(
                            i18n.getString("DataModel.DefaultWorkGroupName")
                            + " (" + displayName + ")");
                    context.setClientOnline(true);
                }
            }
        }
    }


    /**
     * Simple protection task to clean up after a client goes away.
     */
    class removeClient implements Runnable
    {
        ClientEvent e;

        public removeClient(ClientEvent e)
        {
            this.e = e;
        }


        public void run()
        {
            synchronized (context.getDataModel())
            {
                // Access entries and exported data for the departing client are cleared for every
                // removal, not only for this client.
                context.getACLManager().removeClient(e);
                context.getDataExporter().offLineParticipant(
                        new Short(e.getAddress()));

                // When this client itself leaves, the proprietary checkbox is disabled again until
                // the chair is regained.
                if (e.isMe())
                {
                    context.setClientOnline(false);
                    if (proprietaryContentCheckbox != null)
                    {
                        proprietaryContentCheckbox.setEnabled(false);
                    }
                }
                // The chair state is refreshed after every removal, inside the data model lock.
                context.getChairManager().updateChair();
            }
        }
    }


    /**
     * Class used to maintain the media cache monitor label.
     */
    private static class CacheMonitor extends JLabel
            implements Runnable, PropertyChangeListener
    {
        /** the i18n instance */
        private I18n i18n = I18n.create(this);

        /** the model holding the data values */
        private MediaCache cache = null;


        /**
         * Constructs the media cache monitor label.
         *
         * @param cache the model associated with the label
         */
        CacheMonitor(MediaCache cache)
        {
            this.cache = cache;
            // The label shows zeros until the first refresh queued by addNotify.
            update(0, 0, 0, 0);
        }


        /**
         * Update the display to the given data values.
         *
         * @param curMedia  the current buffer storage use
         * @param maxMedia  the maximum allowed buffer storage
         * @param curImage  the current image cache size
         * @param maxImage  the maximum allowed image cache
         */
        void update(long curMedia, long maxMedia, long curImage, long maxImage)
        {
            // Half the divisor is added so the result rounds to the nearest percent. 3 of 8 gives
            // (300 + 4) / 8 = 38. A zero or negative maximum shows 0.
            int percentMedia = maxMedia > 0 ?
                    (int) (((100 * curMedia) + (maxMedia / 2)) / maxMedia) : 0;
            int percentImage = maxImage > 0 ?
                    (int) (((100 * curImage) + (maxImage / 2)) / maxImage) : 0;

            // The sizes are shown in units of 1024, rounded to nearest: 1536 gives (1536 + 512) /
            // 1024 = 2.
            String text = i18n.getString("WhiteboardBean.CacheMonitor.msg",
                                                new Long((curMedia + 512) / 1024),
                                                new Long((maxMedia + 512) / 1024),
                                                new Integer(percentMedia),
                                                new Long((curImage + 512) / 1024),
                                                new Long((maxImage + 512) / 1024),
                                                new Integer(percentImage));
            setText(text);
        }


        /**
         * Registers this component as a property change listener on the
         * cache for its size and buffer size changes.
         */
        public void addNotify()
        {
            super.addNotify();

            // The label listens only while it is displayed. removeNotify drops the same four
            // registrations.
            cache.addPropertyChangeListener("cacheSize", this);
            cache.addPropertyChangeListener("globalMediaCacheSize", this);
            cache.addPropertyChangeListener("mediaBufferSize", this);
            cache.addPropertyChangeListener("globalMediaBufferSize", this);
            // A refresh is queued so the label shows real values once it is displayed.
            Debug.swingInvokeLater(this);
        }


        /**
         * Unregisters this component as a property change listener on the
         * cache.
         */
        public void removeNotify()
        {
            cache.removePropertyChangeListener("cacheSize", this);
            cache.removePropertyChangeListener("globalMediaCacheSize", this);
            cache.removePropertyChangeListener("mediaBufferSize", this);
            cache.removePropertyChangeListener("globalMediaBufferSize", this);

            super.removeNotify();
        }


        /**
         * Updates the media cache statistics and texts.
         */
        public void run()
        {
            // The first pair fills the media figures and the instance pair fills the image figures
            // of the message.
            update(cache.getCacheSize(), cache.getMaxImageCache(),
                    cache.getInstanceSize(), cache.getMaxImageInstance());
        }


        /**
         * Queues up and update of the media cache status window.
         *
         * @param e the property change event to handle
         */
        public void propertyChange(PropertyChangeEvent e)
        {
            // Every change only queues run on the Swing thread. The event values themselves are
            // not read.
            Debug.swingInvokeLater(this);
        }
    }


    /**
     * Implments the DocumentHandlingAPI.  The functions will be implemented
     * based on the controller in the Whiteboard bean.
     */
    private class DocumentHandler
            implements DocumentHandlingAPI
    {
        /**
         * Return the provider name.
         */
        public String getProvider()
        {
            return module.getModuleName();
        }


        /**
         * Return an appropriate tier for this provider.
         */
        public byte getTier()
        {
            return IMPS_TIER_FULL;
        }


        /**
         * Create a new document.
         */
        public void newDocument()
        {
            // A new document counts as unsaved until a save clears the flag.
            documentChanged = true;
        }


        /**
         * Open a given document.
         *
         * @param file
         *
         * @return Boolean status of operation.
         */
        public boolean openDocument(File file)
        {
            boolean success = true;

            context.fileToLoad = file;
            ControllerPaneInterface ctrl = context.getController();

            // find the location of the current, selected screen
            ScreenModel currentScreen = ctrl.getScreen();

            ScreenModel parent;
            int currentIndex;

            // For a root screen the index is -1, and no navigation happens after the load.
            if (currentScreen instanceof ScreenRoot)
            {
                parent = currentScreen;
                currentIndex = -1;
            }
            else
            {
                parent = currentScreen.getScreenParent();
                currentIndex = parent.getIndex(currentScreen);
            }

            // create a mock path to the screen to load
            DisplayNode pathPeer = new DisplayNode();
            // The single-element path carries the parent screen as the load target.
            pathPeer.setUserObject(parent);
            TreePath path = new TreePath(pathPeer);

            success = FileUtils.loadWBD(context, file, false,
                                     1, currentScreen, new TreePath[] { path });

            if (success)
            {
                // if the current screen position was in the list of its
                // siblings, then try to go to the equivalent position in
                // the updated list of siblings
                if (currentIndex != -1)
                {
                    // After a successful load the view moves to the sibling just after the old
                    // position, if one exists. From index 2, screen 3 is shown only when the
                    // parent has more than 3 screens.
                    if ((currentIndex + 1) < parent.getScreenCount())
                    {
                        ScreenModel newScreen =
                                (ScreenModel) parent.getScreenAt(
                                                         currentIndex + 1);

                        ctrl.gotoUIScreen(newScreen.getObjectID(), false);
                    }
                }
            }

            return success;
        }


        /**
         * Close all open documents, asking whether to save unsaved changes.
         *
         * @return true if no unsaved changes remain.
         */
        public boolean closeDocuments()
        {
            if (documentChanged)
            {
                int save = ModalDialog.showConfirmDialog(WhiteboardBean.this,
                        i18n.getString("WhiteboardBean.promptChanged"),
                        i18n.getString("WhiteboardBean.promptChangedTitle"),
                        1, 3);

                // 0 saves and 1 discards the changes. Any other answer leaves the flag set, so the
                // method reports that unsaved changes remain.
                switch (save)
                {
                    case 0:
                        controller.saveDocument();
                        break;
                    case 1:
                        documentChanged = false;
                        break;
                }
            }
            // After choice 0 this is true only if documentChanged was cleared by the time the save
            // returned.
            return (!documentChanged);
        }


        /**
         * Check if a document is dirty.
         */
        public boolean isDocumentChanged()
        {
            return documentChanged;
        }

        /**
         * Set the state of whether a document has been changed.  This should
         * be called by any other objects that modify the whiteboard.
         *
         * @param docChanged true if the document has changed.
         */
        public void setDocumentChanged(boolean docChanged)
        {
            documentChanged = docChanged;
        }

    }


    /**
     * Whiteboard implementation of the whiteboard model API.
     * @see WhiteboardModelAPI
     */
    private class ModelAPI implements WhiteboardModelAPI
    {
        /**
         * Returns the provider mnemonic for this API implementation.
         * @return the provider mnemonic
         */
        public String getProvider()
        {
            return module.getModuleName();
        }


        /**
         * Returns the tier rating (narrowness of source) of this API
         * implementation.
         * @return the tier rating
         */
        public byte getTier()
        {
            return IMPS_TIER_FULL;
        }


        /**
         * Returns the root WhiteboardScreenNode of the whiteboard in file
         * <code>f</code>.
         * @param f the file to read
         * @return the root WhiteboardScreenNode (or <code>null</code> if
         * invalid)
         * @throws IOException if reading fails
         */
        public WhiteboardScreenNode readWhiteboard(File f) throws IOException
        {
            return readWhiteboard(f.toURL());
        }


        /**
         * Returns the root WhiteboardScreenNode of the whiteboard at the url
         * location <code>u</code>.
         * @param u the url to read
         * @return the root WhiteboardScreenNode (or <code>null</code> if
         * invalid)
         * @throws IOException if reading fails
         */
        public WhiteboardScreenNode readWhiteboard(URL u) throws IOException
        {
            // The dirty flag is captured here and put back in the finally block. Whatever the
            // parse does to documentChanged, a read through this API never leaves the open
            // document marked as changed.
            boolean docChanged = documentChanged;
            BufferedInputStream in = null;

            try
            {
                in = new BufferedInputStream(u.openStream());
                ScreenNode root = null;

                WhiteboardDataFile wbdf = new WhiteboardDataFile(context);
                if (wbdf.readDataStream(in))
                {
                    NoUIProgress progress = new NoUIProgress();
                    WhiteboardModel model = wbdf.processJDOM(wbdf, context, progress);
                    if (model != null)
                    {
                        root = makeScreenNode(model);
                    }
                }
                // This is null when the stream is not readable as whiteboard data or processing
                // yields no model.
                return root;
            }
            catch (Exception ex)
            {
                // Every failure, including parse errors, reaches the caller as an IOException that
                // carries only the original message.
                throw new IOException(ex.getMessage());
            }

            finally
            {
                // Restoring the flag here also applies when parsing fails.
                documentChanged = docChanged;
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException ioe)
                    {
                        // absorb this one
                    }
                }
            }
        }


        /**
         * Returns a ScreenNode for <code>m</code>.
         * @param m the ScreenModel to convert
         * @return a ScreenNode for the ScreenModel
         */
        private ScreenNode makeScreenNode(ScreenModel m)
        {
            // This copies names and nesting recursively, so the depth of recursion equals the
            // depth of screen nesting.
            ScreenNode node = new ScreenNode(m.getScreenName());

            for (int i = 0; i < m.getScreenCount(); i++)
            {
                ScreenModel scr = (ScreenModel) m.getScreenAt(i);
                node.add(makeScreenNode(scr));
            }

            return node;
        }


        /**
         * The ScreenNode class is a simple tree node implementation.
         */
        private class ScreenNode implements WhiteboardScreenNode
        {
            /** the node name */
            private String name;

            /** the parent node */
            private ScreenNode parent;

            /** the list of child nodes */
            private ArrayList children = new ArrayList();


            /**
             * Constructs a ScreenNode with name <code>name</code>.
             * @param name the node name
             */
            public ScreenNode(String name)
            {
                this.name = name;
            }


            /**
             * Returns the name of the node.
             * @return the node name
             */
            public String getName()
            {
                return name;
            }


            /**
             * Returns the parent node (or <code>null</code> if this is the
             * root node).
             * @return the parent node
             */
            public WhiteboardScreenNode getParent()
            {
                return parent;
            }


            /**
             * Adds a child node.
             * @param node the new child node
             */
            public void add(ScreenNode node)
            {
                synchronized (children)
                {
                    children.add(node);
                    // The child's parent link is set under the same lock as the list insert.
                    node.parent = this;
                }
            }


            /**
             * Returns the number of child nodes.
             * @return the child node count
             */
            public int getChildCount()
            {
                return children.size();
            }


            /**
             * Returns the child node at <code>index</code>.
             * @param index the index
             * @return the child node at the given position
             */
            public WhiteboardScreenNode getChild(int index)
            {
                return (WhiteboardScreenNode) children.get(index);
            }
        }
    }
}
