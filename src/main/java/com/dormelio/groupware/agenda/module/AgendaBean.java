package com.dormelio.groupware.agenda.module;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.CFileChooser;
import com.dormelio.compatibility.CFrame;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.agenda.Agenda;
import com.dormelio.groupware.agenda.AgendaAction;
import com.dormelio.groupware.agenda.AgendaFile;
import com.dormelio.groupware.agenda.AgendaItem;
import com.dormelio.groupware.agenda.AgendaLibrary;
import com.dormelio.groupware.agenda.AgendaNode;
import com.dormelio.groupware.agenda.AgendaProtocol;
import com.dormelio.groupware.agenda.AgendaText;
import com.dormelio.groupware.agenda.AgendaTopic;
import com.dormelio.groupware.agenda.AgendaUtils;
import com.dormelio.groupware.agenda.ChairEventSupport;
import com.dormelio.groupware.agenda.LoadAgendaOperation;
import com.dormelio.groupware.agenda.Operation;
import com.dormelio.groupware.agenda.SaveAgendaOperation;
import com.dormelio.groupware.agenda.SaveAgendaTextOperation;
import com.dormelio.groupware.agenda.Transfer;
import com.dormelio.groupware.agenda.event.AgendaLibraryEvent;
import com.dormelio.groupware.agenda.event.AgendaLibraryListener;
import com.dormelio.groupware.agenda.event.ChairEvent;
import com.dormelio.groupware.agenda.event.ChairListener;
import com.dormelio.groupware.agenda.event.ProgressAdapter;
import com.dormelio.groupware.agenda.event.ProgressEvent;
import com.dormelio.groupware.agenda.module.action.ActionGroup;
import com.dormelio.groupware.agenda.module.action.ActionInfo;
import com.dormelio.groupware.imps.OpenDocumentAPI;
import com.dormelio.groupware.imps.QuizModelAPI;
import com.dormelio.groupware.imps.WhiteboardModelAPI;
import com.dormelio.groupware.imps.quiz.Quiz;
import com.dormelio.groupware.imps.whiteboard.WhiteboardScreenNode;
import com.dormelio.gui.swing.CTree;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

/**
 * The main visual component of the Agenda module.
 */
class AgendaBean
    extends ApplicationBean
    implements ChannelListener, ChannelDataListener, ChairListener,
        PropertyChangeListener
{

    /**
     * The menu shortcut mask is Ctrl on most platforms and Command on Mac OS.
     */
    final KeyStroke newAccelerator = KeyStroke.getKeyStroke(KeyEvent.VK_N,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
    final KeyStroke openAccelerator = KeyStroke.getKeyStroke(KeyEvent.VK_O,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
    final KeyStroke saveAccelerator = KeyStroke.getKeyStroke(KeyEvent.VK_S,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
    final KeyStroke printAccelerator = KeyStroke.getKeyStroke(KeyEvent.VK_P,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
    final KeyStroke goToPreviousAccelerator = KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
    final KeyStroke goToNextAccelerator = KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());

    /** Property name used to detect changes in target agendas. */
    public static final String PROP_TARGETED_AGENDAS = "targetedAgendas";
    /** Property name used to detect changes in target agenda items. */
    public static final String PROP_TARGETED_ITEMS = "targetedItems";
    /** Property name used to detect changes in moderator status. */
    public static final String PROP_MODERATOR = "moderator";
    /** Property name used to detect changes in the current view. */
    public static final String PROP_VIEW = "view";
    /** Indicates that the agenda library should be displayed. */
    public static final int VIEW_LIBRARY = 1;
    /** Indicates that the agenda editor should be displayed. */
    public static final int VIEW_EDITOR = 2;
    /** Indicates that the agenda controller should be displayed. */
    public static final int VIEW_CONTROLLER = 3;

    /**
     * Size at which point the user is notified that an agenda file exceeds a
     * "safe" size.
     */
    private static final long FILE_SIZE_WARNING_THRESHOLD = 100 * 1024 * 1024;

    /** Window title property. */
    private static final String PROP_WINDOW_TITLE = "title";
    /** Library card name. */
    private static final String CARD_LIBRARY = "library";
    /** Editor card name. */
    private static final String CARD_EDITOR = "editor";

    /** Reference back to the Agenda module. */
    private AgendaModule module;

    /** Internationalization methods and constants. */
    private I18n i18n;
    /** The library of agendas available in this room. */
    private AgendaLibrary library = new AgendaLibrary();

    /** Responds to add/remove/activate events from the agenda library. */
    private AgendaLibraryListener libraryListener = new AgendaLibraryListener()
    {
        public void agendaAdded(AgendaLibraryEvent e)
        {
            try
            {
                String prefix = module.getPrefix();
                Preferences prefs = module.getPreferences();
                if (AgendaPreferences.isOpenFunctionDisplaysAgenda(prefix, prefs))
                {
                    Agenda ag = e.getAgenda();
                    // Offline, the agenda is loaded from its file. Online, only the requesting
                    // client asks the server to define it. While an upload is running,
                    // AgendaUpload.completed sends the define message instead.
                    if (!client.isConnected())
                    {
                        performDefineAgenda(ag);
                    }
                    else if (e.getRequester() == client.getAddress() &&
                            !ag.isTransferring(1))
                    {
                        sendDefineAgendaMessage(ag);
                    }
                }
            }
            catch (IOException ex)
            {
                ModalDialog.showMessageDialog(AgendaBean.this,
                        i18n.getString("AgendaBean.defineAgendaFailedMessage"),
                        i18n.getString("AgendaBean.defineAgendaFailedTitle"),
                        0);
            }
        }

        public void agendaRemoved(AgendaLibraryEvent e)
        {
            Agenda ag = e.getAgenda();
            // Leaves the editor before unloading, so the panel never shows an unloaded agenda.
            if (ag == editorPanel.getAgenda())
            {
                if (canViewLibrary())
                {
                    setView(VIEW_LIBRARY);
                }
                editorPanel.setAgenda(null);
            }
            ag.unload();
            // Remove any temporary file for this agenda
            File f = ag.getFile();
            // Only files under the temporary directory are deleted; files the user opened stay on
            // disk.
            if (f != null && f.getAbsolutePath().startsWith(System.getProperty("java.io.tmpdir")))
            {
                f.delete();
            }
        }

        public void agendaActivated(AgendaLibraryEvent e)
        {
            try
            {
                if (client.isConnected())
                {
                    Agenda ag = e.getAgenda();
                    // An agenda not yet loaded is requested from the server; a loaded one is shown
                    // directly.
                    if (!ag.isLoaded())
                    {
                        sendDefineAgendaMessage(ag);
                    }
                    else
                    {
                        performEditAgenda(ag);
                    }
                }
            }
            catch (IOException ex)
            {
                ModalDialog.showMessageDialog(AgendaBean.this,
                        i18n.getString("AgendaBean.defineAgendaFailedMessage"),
                        i18n.getString("AgendaBean.defineAgendaFailedTitle"),
                        0);
            }
        }

        public void agendaDeactivated(AgendaLibraryEvent e)
        {
            // Hide the window if the agenda goes away
            if (client.isConnected() && !isChair())
            {
                // Non-chairs lose the window when the agenda is deactivated; the chair keeps it.
                module.setVisible(false);
            }
        }

        public void agendaAutoloaded(AgendaLibraryEvent e)
        {
            // Only the client that requested the autoload runs the files, one after another on
            // this thread.
            if (e.getRequester() == client.getAddress())
            {
                String prefix = module.getPrefix();
                Preferences prefs = module.getPreferences();
                Agenda ag = e.getAgenda();
                for (int i = 0; i < ag.getFileCount(); i++)
                {
                    AgendaFile file = ag.getFile(i);
                    if (file.isAutoload())
                    {
                        ExecutableTask task = new ExecutableTask(module, i18n, ag,
                            file, AgendaPreferences.isSuppressActionErrors(prefix, prefs));
                        task.run();
                    }
                }
            }
        }
    };

    /** A list of uploads currently in progress, keyed by ID. */
    private HashMap uploads = new HashMap();
    /** The ID given to the next upload. */
    private long nextUploadID = 1;
    /** A list of downloads currently in progress, keyed by download ID. */
    private HashMap downloads = new HashMap();
    /** Destination paths of downloads requested by this client, keyed by download ID. */
    private HashMap requestedDownloads = new HashMap();

    /** Routes chair event messages. */
    private ChairEventSupport chairSupport;
    /** Allows the user to set viewer options if this is a local viewer. */
    private ViewerOptionsPrefsPanel viewerOptionsPrefsPanel;
    /** Allows the user to set editor options if this is a local editor. */
    private EditorOptionsPrefsPanel editorOptionsPrefsPanel;
    /** Allows the user to set display settings if this is a local viewer. */
    private DisplaySettingsPrefsPanel displaySettingsPrefsPanel;

    /** The bean's current view. */
    private int view;
    /** The module's menu bar. */
    private MenuBar menuBar;
    /** The module's tool bar. */
    private ToolBar toolBar;
    /** The module's main panel. */
    private JPanel center;
    /** Holds one of the main content panels. */
    private CardLayout cardLayout;
    /** The library content panel. */
    private LibraryPanel libraryPanel;
    /** The editor (and controller) content panel. */
    private EditorPanel editorPanel;

    /** The remembered size when showing a view that uses multiple panels. */
    private Dimension normalSize;

    /** Whether code is in the middle of setting the window title. */
    private boolean settingWindowTitle;

    /** The agendas targeted by the current view. */
    private Agenda[] targetedAgendas;
    /** The agenda items targeted by the current view. */
    private AgendaItem[] targetedItems;

    /** The remembered file browsing location. */
    private File lastDirectory;

    /** A cache of action icons, keyed by command name. */
    private HashMap cachedIcons = new HashMap();

    /**
     * The filter for agenda documents.
     * 
     * @see #doSaveAgenda(boolean)
     */
    private AgendaDocumentFilter agendaDocumentFilter = new AgendaDocumentFilter(this);

    /** The filter for text files. */
    private TextFileFilter textFileFilter = new TextFileFilter(this);

    /** The last saved-file filter applied by the user. */
    private FileFilter lastFilter = agendaDocumentFilter;

    /** Cached command class: LoadMultimediaCommand. */
    static Class loadMultimediaCommandClass;
    /** Cached command class: PlayMultimediaCommand. */
    static Class playMultimediaCommandClass;
    /** Cached command class: LoadQuizCommand. */
    static Class loadQuizCommandClass;
    /** Cached command class: StartQuizCommand. */
    static Class startQuizCommandClass;
    /** Cached command class: LoadFileCommand. */
    static Class loadFileCommandClass;
    /** Cached command class: LoadWhiteboardCommand. */
    static Class loadWhiteboardCommandClass;
    /** Cached IMPS class: WhiteboardModelAPI. */
    static Class whiteboardModelAPIClass;
    /** Cached IMPS class: OpenDocumentAPI. */
    static Class openDocumentAPIClass;
    /** Cached command class: ChangeWhiteboardScreenCommand. */
    static Class changeWhiteboardScreenCommandClass;

    /**
     * Instantiates a new bean.
     * 
     * @param module the agenda module
     * @param client the client with which to communicate
     * @param i18n internationalization aids
     */
    public AgendaBean(AgendaModule module, final Client client, I18n i18n)
    {
        this.module = module;
        this.i18n = i18n;

        // Establish client and protocol
        setClient(client, new AgendaProtocol(), this, this, null);

        // Adjust key bindings for menu items
        InputMap imap = getInputMap(WHEN_IN_FOCUSED_WINDOW);
        ActionMap amap = getActionMap();

        // Bindings use WHEN_IN_FOCUSED_WINDOW, so the shortcuts work from any component in the
        // window. The file shortcuts are bound only outside standalone mode; previous and next are
        // always bound.
        if (!module.isStandalone())
        {
            final String newAction = "new-agenda";
            imap.put(newAccelerator, newAction);
            amap.put(newAction, new AbstractAction(newAction)
            {
                public void actionPerformed(ActionEvent e)
                {
                    doNewAgenda();
                }
            });
            final String openAction = "open-agenda";
            imap.put(openAccelerator, openAction);
            amap.put(openAction, new AbstractAction(openAction)
            {
                public void actionPerformed(ActionEvent e)
                {
                    doOpenAgenda();
                }
            });
            final String saveAction = "save-agenda";
            imap.put(saveAccelerator, saveAction);
            amap.put(saveAction, new AbstractAction(saveAction)
            {
                public void actionPerformed(ActionEvent e)
                {
                    doSaveAgenda(false);
                }
            });
            final String printAction = "print-agenda";
            imap.put(printAccelerator, printAction);
            amap.put(printAction, new AbstractAction(printAction)
            {
                public void actionPerformed(ActionEvent e)
                {
                    doPrintAgenda();
                }
            });
        }

        final String goToPreviousAction = "go-to-previous-node";
        imap.put(goToPreviousAccelerator, goToPreviousAction);
        amap.put(goToPreviousAction, new AbstractAction(goToPreviousAction)
        {
            public void actionPerformed(ActionEvent e)
            {
                doPreviousNode();
            }
        });
        final String goToNextAction = "go-to-next-node";
        imap.put(goToNextAccelerator, goToNextAction);
        amap.put(goToNextAction, new AbstractAction(goToNextAction)
        {
            public void actionPerformed(ActionEvent e)
            {
                doNextNode();
            }
        });

        // Listen to library change events
        library.addAgendaLibraryListener(libraryListener);

        // Prepare the chair events handling
        chairSupport = new ChairEventSupport(client);
        chairSupport.addChairListener(this);

        // Viewability changes made by the chair reach every client through this property.
        clients.addPropertyChangeListener("agenda.viewability", this);

        // Set up the gui
        setLayout(new BorderLayout());

        toolBar = new ToolBar(this, library, i18n);
        add(toolBar, BorderLayout.NORTH);

        center = new JPanel(cardLayout = new CardLayout());
        add(center, BorderLayout.CENTER);

        // Display a list of agendas
        center.add(libraryPanel = new LibraryPanel(this, library, i18n), CARD_LIBRARY);

        // Display a tree of the highlighted agenda
        center.add(editorPanel = new EditorPanel(this, library, i18n), CARD_EDITOR);

        // Setting the view last means the panels and tool bar it uses already exist.
        setView(VIEW_LIBRARY);
    }

    /**
     * Adds appropriate listeners when connected to the container.
     */
    public void addNotify()
    {
        super.addNotify();

        // The title is computed once the bean has a window. Later title changes come back through
        // propertyChange.
        updateWindowTitle();

        // Listen to content changes that affect the window title
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w instanceof JDialog)
        {
            ((JDialog)w).addPropertyChangeListener(PROP_WINDOW_TITLE, this);
        }
        else if (w instanceof JFrame)
        {
            ((JFrame)w).addPropertyChangeListener(PROP_WINDOW_TITLE, this);
        }
    }

    /**
     * Removes appropriate listeners when disconnected from the container.
     */
    public void removeNotify()
    {
        // Stop listening to content changes that affect the window title
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w instanceof JDialog)
        {
            ((JDialog)w).removePropertyChangeListener(PROP_WINDOW_TITLE, this);
        }
        else if (w instanceof JFrame)
        {
            ((JFrame)w).removePropertyChangeListener(PROP_WINDOW_TITLE, this);
        }

        super.removeNotify();
    }

    /**
     * Hook which is called by the application to install the preferences
     * panels into the user interface.
     * 
     * @param app the application
     */
    void installHook(ModularApp app)
    {
        menuBar = new MenuBar(module, this, library, i18n);

        // When not in standalone, give viewer options.

        if (!module.isStandalone())
        {
            viewerOptionsPrefsPanel = new ViewerOptionsPrefsPanel(module, i18n);
            app.addInterfaceItem(module, 6, 3, viewerOptionsPrefsPanel);
        }

        if (module.isStandalone())
        {
            // Allow user to set editor options in standalone

            editorOptionsPrefsPanel = new EditorOptionsPrefsPanel(module, i18n);
            app.addInterfaceItem(module, 6, 3, editorOptionsPrefsPanel);

        }

        // Allow user to set the display settings.

        displaySettingsPrefsPanel = new DisplaySettingsPrefsPanel(module, i18n);
        app.addInterfaceItem(module, 6, 3, displaySettingsPrefsPanel);

    }

    /**
     * Hook which is called by the application to uninstall the preferences
     * panels from the user interface.
     * 
     * @param app the application
     */
    void uninstallHook(ModularApp app)
    {
        if (viewerOptionsPrefsPanel != null)
        {
            app.removeInterfaceItem(module, 1, 3, viewerOptionsPrefsPanel);
        }
        if (editorOptionsPrefsPanel != null)
        {
            app.removeInterfaceItem(module, 1, 3, editorOptionsPrefsPanel);
        }
        app.removeInterfaceItem(module, 1, 3, displaySettingsPrefsPanel);
    }

    /**
     * Loads preferences for this panel.
     * 
     * @param prefix the preference node for this client's settings
     * @param preferences the preferences tool
     */
    public void loadPreferences(String prefix, Preferences preferences)
    {
        editorPanel.loadPreferences(preferences, prefix);

        lastDirectory = AgendaPreferences.getLastDirectory(prefix, preferences);

        Rectangle b = preferences.getRectangleSetting(prefix + ".bounds", null);
        // With no stored bounds, the defaults are written so later size handling has a rectangle
        // to adjust.
        if (b == null)
        {
            AgendaPreferences.setBounds(prefix, preferences,
                AgendaPreferences.BOUNDS_DEFAULT);
        }
    }

    /**
     * Saves preferences for this panel.
     * 
     * @param prefix the preference node for this client's settings
     * @param preferences the preferences tool
     */
    public void savePreferences(String prefix, Preferences preferences)
    {
        editorPanel.savePreferences(preferences, prefix);

        AgendaPreferences.setLastDirectory(prefix, preferences, lastDirectory);

        // Remember the normal size of the window
        if (normalSize != null)
        {
            Rectangle b = preferences.getRectangleSetting(prefix + ".bounds", null);
            if (b != null)
            {
                b = b.getBounds();
                // While the controller view has shrunk the window, the stored bounds keep their
                // position but take the remembered full size.
                b.setSize(normalSize);
                AgendaPreferences.setBounds(prefix, preferences, b);
            }
        }
    }

    /**
     * Loads an agenda file.
     * 
     * @param file the file from which to load the agenda
     * @throws IOException if an error occurs while loading the agenda
     */
    void openAgenda(File file) throws IOException
    {
        String name = file.getName();
        // The suffix check is case-sensitive. Connected clients upload the file; offline clients
        // open it locally.
        if (name.endsWith(".elp"))
        {
            if (client.isConnected())
            {
                performUploadAgenda(file);
            }
            else
            {
                performOpenAgenda(file);
            }
        }
        else
        {
            throw new IOException("Unsupported file type: " + name);
        }
    }

    /**
     * Creates a new agenda.
     */
    void doNewAgenda()
    {
        // Don't allow this function to non-chair students
        if (isOnline() && !isChair())
        {
            return;
        }

        // Close the previous document if desired
        if (!doCloseAgenda())
        {
            return;
        }

        // Make up a name for this agenda
        try
        {
            int index = 1;
            String baseName = i18n.getString("AgendaBean.untitledName");
            String name = baseName;
            // Example: if baseName is taken, the candidates are baseName + " 2", then baseName + "
            // 3", until a free name is found.
            while (library.getAgenda(name) != null)
            {
                ++index;
                name = baseName + " " + index;
            }

            // Define the new empty agenda
            if (client.isConnected())
            {
                sendNewAgendaMessage(name);
            }
            else
            {
                performNewAgenda(-1, name, (short) -32767);
            }
        }
        catch (IOException ex)
        {
            ModalDialog.showMessageDialog(this,
                    i18n.getString("AgendaBean.newAgendaFailedMessage"),
                    i18n.getString("AgendaBean.newAgendaFailedTitle"),
                    0);
        }
    }

    /**
     * Opens an existing agenda.
     */
    void doOpenAgenda()
    {
        // Don't allow this function to non-chair students
        if (isOnline() && !isChair())
        {
            return;
        }

        // Close the previous document if desired
        if (!doCloseAgenda())
        {
            return;
        }

        CFileChooser ch = new CFileChooser();
        ch.removeChoosableFileFilter(ch.getAcceptAllFileFilter());
        ch.addChoosableFileFilter(agendaDocumentFilter);
        ch.setMultiSelectionEnabled(true);
        ch.setCurrentDirectory(lastDirectory);

        if (ch.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
        {
            return;
        }
        lastDirectory = ch.getCurrentDirectory();

        try
        {
            File[] fs = ch.getSelectedFiles();
            // Opening stops at the first file that fails; later selections are not opened.
            for (int i = 0; i < fs.length; i++)
            {
                openAgenda(fs[i]);
            }
        }
        catch (IOException ex)
        {
            ModalDialog.showMessageDialog(this,
                    i18n.getString("AgendaBean.openAgendaFailedMessage"),
                    i18n.getString("AgendaBean.openAgendaFailedTitle"),
                    0);
        }
    }

    /**
     * Saves the selected agenda.
     * 
     * @param newFile if true, prompt the user for where to save the file
     */
    void doSaveAgenda(boolean newFile)
    {
        doSaveAgenda(newFile, true);
    }

    /**
     * Saves the selected agenda.
     * 
     * @param newFile if true, prompt the user for where to save the file
     * @param asynchronous whether to run synchronously (on current thread) or
     *            asynchronously (on another thread)
     */
    void doSaveAgenda(boolean newFile, boolean asynchronous)
    {
        // Only relevant if the editor is showing an agenda
        if (view != VIEW_EDITOR && view != VIEW_CONTROLLER)
        {
            return;
        }

        Agenda ag = editorPanel.getAgenda();
        File f = ag.getFile();
        // Connected clients are always asked for a destination, because the agenda's own file
        // belongs to the server's copy.
        if (newFile || client.isConnected() || f == null)
        {
            f = getSaveFile(ag);
            if (f == null)
            {
                return;
            }
        }

        // In the native format, a connected client has the server stream the agenda into the
        // chosen file. The text format is always written locally.
        if (client.isConnected() && (lastFilter == agendaDocumentFilter))
        {
            try
            {
                // Request to download the agenda to the file
                sendDownloadAgendaRequestMessage(newDownloadID(), ag, f);
            }
            catch (IOException ex)
            {
                ModalDialog.showMessageDialog(this,
                        i18n.getString("AgendaBean.downloadAgendaFailedMessage"),
                        i18n.getString("AgendaBean.downloadAgendaFailedTitle"),
                        0);
            }
        }
        else
        {
            // Saving a file; use an operation for saving
            Operation op = null;
            if (lastFilter == agendaDocumentFilter)
            {
                op = new SaveAgendaOperation(ag, f, i18n.getString(
                        "AgendaBean.saveOperationName", f.getName()));
            }
            else if (lastFilter == textFileFilter)
            {
                SaveAgendaTextOperation sop = new SaveAgendaTextOperation(ag, f,
                        i18n.getString("AgendaBean.saveOperationName", f.getName()));
                // Compound actions are expanded only offline or for the chair.
                sop.setExpandCompoundActions(!client.isConnected() || isChair());
                op = sop;
            }

            if (asynchronous)
            {
                op.addProgressListener(new ProgressAdapter()
                {
                    public void progressFinished(ProgressEvent e)
                    {
                        Operation op = e.getOperation();
                        Agenda ag = (Agenda)op.getObject();
                        // 100 * 1024 * 1024 = 104,857,600 bytes. This fits in int arithmetic
                        // before widening to long.
                        if (ag.getFile().length() >= FILE_SIZE_WARNING_THRESHOLD)
                        {
                            ModalDialog.showMessageDialog(
                                    AgendaBean.this,
                                    i18n.getString("AgendaBean.safeSizeExceededMessage"),
                                    i18n.getString("AgendaBean.safeSizeExceededTitle"),
                                    2);
                        }
                    }

                    public void progressError(ProgressEvent e)
                    {
                        ModalDialog.showMessageDialog(AgendaBean.this,
                                i18n.getString("AgendaBean.saveAgendaFailedMessage"),
                                i18n.getString("AgendaBean.saveAgendaFailedTitle"),
                                0);
                    }
                });
                op.start();

                ProgressDialog.trackProgress(op, this);
            }
            else
            {
                // Runs on the calling thread with no progress dialog and no size warning.
                op.run();
            }
        }
    }

    /**
     * Decide where to save the file, possibly using a file chooser dialog.
     * 
     * @param agenda the agenda to store
     * @return the file into which the agenda should be stored, or null if the
     *         user cancels
     */
    private File getSaveFile(Agenda agenda)
    {
        File f = new File(lastDirectory, agenda.getName());
        CFileChooser ch = new CFileChooser(lastDirectory);

        // For tracking whether the Elp file is available (File>Save)
        boolean canSaveNative = false;

        // Don't use pull-down menu in chooser; rein in Save options
        ch.removeChoosableFileFilter(ch.getAcceptAllFileFilter());

        // Add the filter for the default/preferred file format and make it
        // selected (if this is a student, only offer plain text)
        if (!client.isConnected() || isChair())
        {
            ch.addChoosableFileFilter(agendaDocumentFilter);
            canSaveNative = true;
        }

        // Add the less desirable file format (a potential user choice)
        ch.addChoosableFileFilter(textFileFilter);

        if (canSaveNative)
        {
            // The last filter is restored only when the native format is offered. A connected
            // non-chair sees only the text filter.
            ch.setFileFilter(lastFilter);
        }

        ch.setSelectedFile(f);
        if (ch.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
        {
            return null;
        }

        lastDirectory = ch.getCurrentDirectory();
        lastFilter = ch.getFileFilter();
        f = ch.getSelectedFile();

        // Append required file extension if necessary
        final String name = f.getName();
        // The extension is added after the dialog, so the existence check below tests the final
        // name.
        if (lastFilter == agendaDocumentFilter && !(name.endsWith(".elp")))
        {
            f = new File(f.getParentFile(), name + ".elp");
        }
        else if (lastFilter == textFileFilter && !(name.endsWith(".txt")))
        {
            f = new File(f.getParentFile(), name + ".txt");
        }

        if (f.exists())
        {
            int answer = ModalDialog.showConfirmDialog(this,
                    i18n.getString("AgendaBean.agendaFileExistsQuestion", f.getName()),
                    i18n.getString("AgendaBean.agendaFileExistsTitle"),
                    0, 3);
            switch (answer)
            {
                case 0:
                    // Answer 0 replaces the file: the old one is deleted first, and if that fails
                    // nothing is saved.
                    if (!f.delete())
                    {
                        ModalDialog.showMessageDialog(this,
                                i18n.getString("AgendaBean.replaceAgendaFileFailedMessage", f.getName()),
                                i18n.getString("AgendaBean.replaceAgendaFileFailedTitle"),
                                0);
                        return null;
                    }
                    break;
                case 1:
                    return null;
                default:
                    return null;
            }
        }
        return f;
    }

    /**
     * Prints the agenda.
     */
    void doPrintAgenda()
    {
        // Only relevant if the editor is showing an agenda
        if (view != VIEW_EDITOR && view != VIEW_CONTROLLER)
        {
            return;
        }

        // Compute the printed pages
        PageFormat format = module.getApplication().getPageFormat();
        Book bk = editorPanel.getPrintingView(format);

        PrinterJob job = module.getApplication().getPrintJob();
        job.setPageable(bk);
        if (!job.printDialog())
        {
            return;
        }
        try
        {
            job.print();
        }
        catch (PrinterException ex)
        {
            ModalDialog.showMessageDialog(this,
                    i18n.getString("AgendaBean.printAgendaFailedMessage"),
                    i18n.getString("AgendaBean.printAgendaFailedTitle"),
                    0);
        }
    }

    /**
     * Deletes the selected agenda.
     */
    void doDeleteAgenda()
    {
        // Only relevant if the library is being shown
        if (view != VIEW_LIBRARY)
        {
            return;
        }

        // Ignore requests if nothing is selected
        Agenda[] ags = getTargetedAgendas();
        if (ags == null || ags.length == 0)
        {
            return;
        }

        // Ask the user (always) if they want to delete the agenda
        int answer = ModalDialog.showConfirmDialog(this,
                i18n.getString("AgendaBean.confirmDeleteAgendaQuestion"),
                i18n.getString("AgendaBean.confirmDeleteAgendaTitle"),
                0, 3);
        if (answer != 0)
        {
            return;
        }

        try
        {
            for (int i = 0; i < ags.length; i++)
            {
                // First cancel any file transfers in progress
                Transfer[] tfrs = ags[i].getTransfers(1);
                // An agenda with a transfer in progress is not deleted here; its transfers are
                // canceled. AgendaUpload.canceled then removes the agenda from the library.
                if (tfrs == null || tfrs.length == 0)
                {
                    if (client.isConnected())
                    {
                        // Send a message indicating that the agenda should be
                        // deleted
                        sendDeleteAgendaMessage(ags[i]);
                    }
                    else
                    {
                        library.removeAgenda(ags[i], (short) -32767);
                    }
                }
                else
                {
                    for (int j = 0; j < tfrs.length; j++)
                    {
                        tfrs[j].cancel();
                    }
                }
            }
        }
        catch (IOException ex)
        {
            ModalDialog.showMessageDialog(this,
                    i18n.getString("AgendaBean.deleteAgendaFailedMessage"),
                    i18n.getString("AgendaBean.deleteAgendaFailedTitle"),
                    0);
        }
    }

    /**
     * Renames the selected agenda.
     */
    void doRenameAgenda()
    {
        // Only relevant if the library is being shown
        if (view != VIEW_LIBRARY)
        {
            return;
        }

        try
        {
            // Ignore requests if not just one is selected
            Agenda[] ags = getTargetedAgendas();
            if (ags == null || ags.length != 1)
            {
                return;
            }

            Agenda ag = ags[0];

            String name = ModalDialog.showInputDialog(this,
                    i18n.getString("AgendaBean.renameAgendaPrompt"),
                    i18n.getString("AgendaBean.renameAgendaTitle"),
                    3, ag.getName());
            // A canceled or empty answer leaves the name unchanged.
            if (name != null && name.length() != 0)
            {
                if (client.isConnected())
                {
                    sendChangeAgendaMessage(ag, "filename", name);
                }
                else
                {
                    performChangeAgenda(ag, "filename", name);
                }
            }
        }
        catch (IOException ex)
        {
            ModalDialog.showMessageDialog(this,
                    i18n.getString("AgendaBean.renameAgendaFailedMessage"),
                    i18n.getString("AgendaBean.renameAgendaFailedTitle"),
                    0);
        }
    }

    /**
     * Activate the selected agenda.
     */
    void doActivateAgenda()
    {
        try
        {
            // Only relevant if connected
            if (!client.isConnected())
            {
                return;
            }

            // Ignore requests if not just one is selected
            Agenda[] ags = getTargetedAgendas();
            if (ags == null || ags.length != 1)
            {
                return;
            }

            // Confirm replacing the currently active agenda, if any
            Agenda ag = library.getActiveAgenda();
            if (ag != null)
            {
                // Confirmation is asked whenever any agenda is already active.
                int answer = ModalDialog.showConfirmDialog(
                        this,
                        i18n.getString("AgendaBean.confirmActivateAgendaQuestion",
                                ag.getName(), ags[0].getName()),
                        i18n.getString("AgendaBean.confirmActivateAgendaTitle"),
                        0, 3);
                if (answer != 0)
                {
                    return;
                }
            }

            // Send a request to activate the agenda
            sendActivateAgendaMessage(ags[0]);
        }
        catch (IOException ex)
        {
            ModalDialog.showMessageDialog(this,
                    i18n.getString("AgendaBean.activateAgendaFailedMessage"),
                    i18n.getString("AgendaBean.activateAgendaFailedTitle"),
                    0);
        }
    }

    /**
     * Deactivate the selected agenda.
     */
    void doDeactivateAgenda()
    {
        try
        {
            // Only relevant if connected
            if (!client.isConnected())
            {
                return;
            }

            // Ignore requests if not just one is selected
            Agenda[] ags = getTargetedAgendas();
            if (ags == null || ags.length != 1)
            {
                return;
            }

            // Don't bother if the agenda isn't active
            if (!library.isActiveAgenda(ags[0]))
            {
                return;
            }

            // Send a request to deactivate the agenda
            sendDeactivateAgendaMessage(ags[0]);
        }
        catch (IOException ex)
        {
            ModalDialog.showMessageDialog(this,
                    i18n.getString("AgendaBean.deactivateAgendaFailedMessage"),
                    i18n.getString("AgendaBean.deactivateAgendaFailedTitle"),
                    0);
        }
    }

    /**
     * Views the selected agenda.
     */
    void doViewAgenda()
    {
        // Only relevant if the library is showing
        if (view != VIEW_LIBRARY)
        {
            return;
        }

        try
        {
            Agenda[] ags = libraryPanel.getSelectedAgendas();
            if (ags.length != 1)
            {
                return;
            }
            Agenda ag = ags[0];
            if (client.isConnected())
            {
                // While this agenda is being uploaded, the define request is left to the upload's
                // completion.
                if (!ag.isTransferring(1))
                {
                    sendDefineAgendaMessage(ag);
                }
            }
            else
            {
                performDefineAgenda(ag);
            }
        }
        catch (IOException ex)
        {
            ModalDialog.showMessageDialog(this,
                    i18n.getString("AgendaBean.defineAgendaFailedMessage"),
                    i18n.getString("AgendaBean.defineAgendaFailedTitle"),
                    0);
        }
    }

    /**
     * Requests editing of the currently selected agenda.
     */
    void doEditAgenda()
    {
        // Only relevant if the editor is showing an agenda
        if (view != VIEW_EDITOR && view != VIEW_CONTROLLER)
        {
            return;
        }

        try
        {
            Agenda ag = editorPanel.getAgenda();
            if (ag == null)
            {
                return;
            }

            if (client.isConnected())
            {
                sendRequestEditAgendaMessage(ag);
            }
        }
        catch (IOException ex)
        {
            ModalDialog.showMessageDialog(this,
                    i18n.getString("AgendaBean.editAgendaFailedMessage"),
                    i18n.getString("AgendaBean.editAgendaFailedTitle"),
                    0);
        }
    }

    /**
     * Releases editing of the currently selected agenda.
     */
    void doUneditAgenda()
    {
        // Only relevant if the editor is showing an agenda
        if (view != VIEW_EDITOR && view != VIEW_CONTROLLER)
        {
            return;
        }

        try
        {
            Agenda ag = editorPanel.getAgenda();
            if (ag == null)
            {
                return;
            }

            int answer = ModalDialog.showConfirmDialog(this,
                    i18n.getString("AgendaBean.confirmUneditAgendaQuestion", ag.getName()),
                    i18n.getString("AgendaBean.confirmUneditAgendaTitle"),
                    0, 3);
            if (answer != 0)
            {
                return;
            }

            if (client.isConnected())
            {
                sendEditAgendaMessage(ag, (short) -32767);
            }
        }
        catch (IOException ex)
        {
            ModalDialog.showMessageDialog(this,
                    i18n.getString("AgendaBean.uneditAgendaFailedMessage"),
                    i18n.getString("AgendaBean.uneditAgendaFailedTitle"),
                    0);
        }
    }

    /**
     * Closes the currently selected agenda.
     * 
     * @return true if the agenda was closed or none was open, false if the
     *         user canceled or an error occurred
     */
    boolean doCloseAgenda()
    {
        // Only relevant if the editor is showing an agenda
        if (view != VIEW_EDITOR && view != VIEW_CONTROLLER)
        {
            return true;
        }

        try
        {
            Agenda ag = editorPanel.getAgenda();
            if (ag == null)
            {
                return true;
            }

            // When not connected, ask the user to save if modified
            if (!client.isConnected())
            {
                if (ag.isModified())
                {
                    // Ask the user if they want to save the agenda
                    int answer = ModalDialog.showConfirmDialog(this, i18n.getString(
                            "AgendaBean.saveAgendaQuestion", ag.getName()),
                            i18n.getString("AgendaBean.saveAgendaTitle"),
                            1,
                            3);
                    switch (answer)
                    {
                        case 0:
                            // The save runs synchronously so that it finishes while the editor
                            // still holds this agenda; the panel is cleared just below.
                            doSaveAgenda(false, false);
                            break;
                        case 1:
                            // Discard a new agenda that was never saved
                            if (ag.isNew())
                            {
                                library.removeAgenda(ag, (short) -32767);
                            }
                            break;
                        default:
                            // Any answer other than save or discard cancels the close.
                            return false;
                    }
                }
                else
                {
                    // Don't needlessly hang on to a never-modified agenda
                    if (ag.isNew())
                    {
                        // A new agenda that was never modified is dropped from the library.
                        library.removeAgenda(ag, (short) -32767);
                    }
                }
            }

            // Go to the library view if allowed
            if (canViewLibrary())
            {
                setView(VIEW_LIBRARY);
            }

            editorPanel.setAgenda(null);

            // When connected, release editing and undefine the agenda
            if (client.isConnected())
            {
                // Editing is released before undefining, and only if this client holds it.
                if (ag.getEditor() == client.getAddress())
                {
                    sendEditAgendaMessage(ag, (short) -32767);
                }
                sendUndefineAgendaMessage(ag);
            }
            return true;
        }
        catch (IOException ex)
        {
            ModalDialog.showMessageDialog(this,
                    i18n.getString("AgendaBean.closeAgendaFailedMessage"),
                    i18n.getString("AgendaBean.closeAgendaFailedTitle"),
                    0);
            return false;
        }
    }

    /**
     * Adds a new topic item.
     */
    void doAddTopic()
    {
        // Create the new topic
        AgendaTopic top = new AgendaTopic();
        top.setName(i18n.getString("AgendaBean.defaultTopicName"));
        doAddTopic(top);
    }

    /**
     * Adds a new topic item.
     * 
     * @param topic the topic to add
     */
    void doAddTopic(AgendaTopic topic)
    {
        // Only relevant if the editor is showing an agenda
        if (view != VIEW_EDITOR)
        {
            return;
        }

        Agenda ag = editorPanel.getAgenda();
        InsertionLocation loc = getInsertionLocation(ag, topic);

        editorPanel.clearNodeSelection();
        editorPanel.requestFocusInAgenda();
        addItem(ag, topic, loc);
    }

    /**
     * Adds a new action item.
     */
    void doAddAction()
    {
        final EasyDialog d = new EasyDialog(this,
                i18n.getString("AgendaBean.addActionDialogTitle"));
        d.setResizable(true);
        final JButton okButton = d.makeButton(i18n.getString("AgendaBean.addActionDialogButton"));
        d.addActionButton(okButton, true);
        d.addCancelButton(d.makeButton(0));
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        ActionGroup[] grps = Actions.getGroups();
        for (int i = 0; i < grps.length; i++)
        {
            ActionGroup grp = grps[i];
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(grp);
            root.add(node);

            ActionInfo[] acts = grp.getActions();
            for (int j = 0; j < acts.length; j++)
            {
                ActionInfo act = acts[j];
                node.add(new DefaultMutableTreeNode(act));
            }
        }
        // Terribly hacky way of adding a compound action node
        root.add(new DefaultMutableTreeNode(null));
        final CTree t = new CTree(root);
        t.setRootVisible(false);
        t.setShowsRootHandles(true);
        t.setRowHeight(18);
        t.setCellRenderer(new ActionRenderer(this));
        t.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        t.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                boolean en = false;
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)t.getLastSelectedPathComponent();
                if (node != null)
                {
                    Object obj = node.getUserObject();
                    // A null user object marks the compound action entry
                    en = (obj == null) || (obj instanceof ActionInfo);
                }
                okButton.setEnabled(en);
            }
        });
        t.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // Double-clicking a selectable entry activates OK
                if (e.getClickCount() == 2 && okButton.isEnabled())
                {
                    okButton.doClick();
                }
            }
        });
        JScrollPane sp = new JScrollPane(t,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setPreferredSize(new Dimension(300, 300));
        if (Platform.getLAF() == Platform.LAF_AQUA)
        {
            sp.setBackground(null);
            sp.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(2, 2, 2, 2),
                    sp.getBorder()));
        }
        d.setContent(sp);

        // OK stays disabled until an action or the compound entry is selected; group nodes never
        // enable it.
        okButton.setEnabled(false);
        d.show();
        if (d.wasCanceled())
        {
            return;
        }

        // Get the command associated with the current selection
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)t.getLastSelectedPathComponent();
        if (node == null)
        {
            return;
        }

        Class cmd = null;
        Object obj = node.getUserObject();
        if (obj instanceof ActionInfo)
        {
            // The compound-action entry has a null user object, so cmd stays null and a compound
            // action is created.
            cmd = ((ActionInfo)obj).getCommandInterface();
        }
        doAddAction(cmd);
    }

    /**
     * Adds a new action item.
     * 
     * @param commandInterface the command's interface (used to instantiate the
     *            executable), or null to create a compound action item
     */
    void doAddAction(Class commandInterface)
    {
        // Only relevant if the editor is showing an agenda
        if (view != VIEW_EDITOR)
        {
            return;
        }

        // Create the new action
        AgendaAction act = new AgendaAction();
        act.setDescription(commandInterface == null ? i18n.getString("AgendaBean.defaultCompoundActionDescription")
                                                   : i18n.getString("AgendaBean.defaultActionDescription"));
        if (commandInterface != null)
        {
            Actions.setupExecutable(act, commandInterface);
            Actions.setupActionDescription(act);
        }
        doAddAction(act);
    }

    /**
     * Adds actions that can load a given file.
     * 
     * @param file the file for which to add actions
     * @param referenceNode if non-null, the agenda node after which the
     *            actions will be inserted
     */
    void doAddFileActions(AgendaFile file, AgendaNode referenceNode)
    {
        File f = new File(file.getPath());
        String[] parts = AgendaUtils.parseFileName(f);
        ActionInfo info = Actions.getBestLoadAction(parts[1]);

        AgendaNode node = null;
        // The first matching command type wins. A command that matches none of them adds nothing.
        Class cmd = info.getCommandInterface();
        // Class references are loaded only when needed
        if ((loadMultimediaCommandClass == null
                ? (loadMultimediaCommandClass = classForName("com.dormelio.engine.command.LoadMultimediaCommand"))
                : loadMultimediaCommandClass).isAssignableFrom(cmd))
        {
            AgendaAction act = new AgendaAction();
            if (playMultimediaCommandClass == null)
                playMultimediaCommandClass = classForName("com.dormelio.engine.command.PlayMultimediaCommand");
            Actions.setupExecutable(act, playMultimediaCommandClass);
            Actions.setupActionDescription(act, file.getName());
            act.setCommandParameter("fileName", file.getName());
            // A loadable media file gets a play action that refers to the file by name.
            node = act;
        }
        else if ((loadQuizCommandClass == null
                ? (loadQuizCommandClass = classForName("com.dormelio.engine.command.LoadQuizCommand"))
                : loadQuizCommandClass).isAssignableFrom(cmd))
        {
            AgendaAction act = new AgendaAction();
            if (startQuizCommandClass == null)
                startQuizCommandClass = classForName("com.dormelio.engine.command.StartQuizCommand");
            Actions.setupExecutable(act, startQuizCommandClass);
            Actions.setupActionDescription(act);
            node = act;
        }
        else if ((loadFileCommandClass == null
                ? (loadFileCommandClass = classForName("com.dormelio.engine.command.LoadFileCommand"))
                : loadFileCommandClass).isAssignableFrom(cmd))
        {
            AgendaAction act = new AgendaAction();
            Actions.setupExecutable(act, loadFileCommandClass);
            Actions.setupActionDescription(act, file.getName());
            act.setCommandParameter("file", file.getName());
            node = act;
            // Turn off auto-loading for the file
            file.setAutoload(false);
            // The new action loads the file, so the file no longer loads by itself.
            file.setCommandName(null);
        }
        else if ((loadWhiteboardCommandClass == null
                ? (loadWhiteboardCommandClass = classForName("com.dormelio.engine.command.LoadWhiteboardCommand"))
                : loadWhiteboardCommandClass).isAssignableFrom(cmd))
        {
            AgendaTopic top = new AgendaTopic();
            // The topic is named after the file's base name.
            top.setName(AgendaUtils.parseFileName(file.getName())[0]);
            node = top;
        }

        if (node != null)
        {
            Agenda ag = editorPanel.getAgenda();
            InsertionLocation loc = getFollowingLocation(ag, node, referenceNode);
            addItem(ag, node, loc);

            // For whiteboards, add items for each screen within the whiteboard
            if (loadWhiteboardCommandClass == null)
                loadWhiteboardCommandClass = classForName("com.dormelio.engine.command.LoadWhiteboardCommand");
            if (loadWhiteboardCommandClass.isAssignableFrom(cmd))
            {
                try
                {
                    if (whiteboardModelAPIClass == null)
                        whiteboardModelAPIClass = classForName("com.dormelio.groupware.imps.WhiteboardModelAPI");
                    WhiteboardModelAPI api = (WhiteboardModelAPI)Imps.findBest(whiteboardModelAPIClass);
                    if (api != null)
                    {
                        WhiteboardScreenNode root = api.readWhiteboard(new File(file.getPath()));
                        if (root != null)
                        {
                            for (int i = 0; i < root.getChildCount(); i++)
                            {
                                // Each screen goes after the previously added action, so all
                                // screens come out in pre-order after the whiteboard's topic.
                                node = addWhiteboardScreenActions(root.getChild(i), node);
                            }
                        }
                    }
                }
                catch (IOException ex)
                {
                    ModalDialog.showMessageDialog(this,
                            i18n.getString("AgendaBean.addWhiteboardScreenActionsFailedMessage"),
                            i18n.getString("AgendaBean.addWhiteboardScreenActionsFailedTitle"),
                            0);
                }
            }
        }
    }

    /**
     * Adds a new action item.
     * 
     * @param action the action to add
     */
    void doAddAction(AgendaAction action)
    {
        Agenda ag = editorPanel.getAgenda();
        InsertionLocation loc = getInsertionLocation(ag, action);

        editorPanel.clearNodeSelection();
        editorPanel.requestFocusInAgenda();
        addItem(ag, action, loc);
    }

    /**
     * Adds a new text item.
     */
    void doAddText()
    {
        // Create the new text
        AgendaText txt = new AgendaText();
        txt.setText(i18n.getString("AgendaBean.defaultTextItem"));
        doAddText(txt);
    }

    /**
     * Adds a new text item.
     */
    void doAddText(AgendaText text)
    {
        // Only relevant if the editor is showing an agenda
        if (view != VIEW_EDITOR)
        {
            return;
        }

        Agenda ag = editorPanel.getAgenda();
        InsertionLocation loc = getInsertionLocation(ag, text);

        editorPanel.clearNodeSelection();
        editorPanel.requestFocusInAgenda();
        addItem(ag, text, loc);
    }

    /**
     * Adds a new file item.
     */
    void doAddFile()
    {
        // Only relevant if the editor is showing an agenda
        if (view != VIEW_EDITOR)
        {
            return;
        }

        CFileChooser ch = new CFileChooser();
        ch.setMultiSelectionEnabled(true);
        ch.setCurrentDirectory(lastDirectory);

        if (ch.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
        {
            return;
        }
        lastDirectory = ch.getCurrentDirectory();

        doAddFiles(ch.getSelectedFiles());
    }

    /**
     * Adds a list of files.
     * 
     * @param files the files to add
     */
    void doAddFiles(File[] files)
    {
        doAddFiles(files, false, null);
    }

    /**
     * Adds a list of files.
     * 
     * @param files the files to add
     * @param referenceNode if non-null, the node after which the files should
     *            be added
     */
    void doAddFiles(File[] files, AgendaNode referenceNode)
    {
        doAddFiles(files, true, referenceNode);
    }

    /**
     * Adds a list of files.
     * 
     * @param files the files to add
     * @param withActions whether any actions tied to the filetype should be
     *            added
     * @param referenceNode if non-null, the node after which the files should
     *            be added
     */
    private void doAddFiles(File[] files, boolean withActions, AgendaNode referenceNode)
    {
        Agenda ag = editorPanel.getAgenda();
        editorPanel.clearFileSelection();

        for (int i = 0; i < files.length; i++)
        {
            File file = files[i];

            String ext = AgendaUtils.parseFileName(file)[1];

            // Look for an existing item for this file in the agenda
            AgendaFile f = null;
            for (int j = 0; j < ag.getFileCount(); j++)
            {
                // Paths are matched case-insensitively against the absolute path, so re-adding the
                // same file reuses its item.
                if (ag.getFile(j).getPath().equalsIgnoreCase(file.getAbsolutePath()))
                {
                    f = ag.getFile(j);
                    break;
                }
            }

            // If none was found, create one
            if (f == null)
            {
                if (ext != null &&
                        (ext.equals("ppt") || ext.equals("pptx") ||
                        ext.equals("png") || ext.equals("jpg") || ext.equals("gif")))
                {
                    // It's a PPT or an image; see whether the user wants it
                    // converted into a whiteboard
                    if (openDocumentAPIClass == null)
                        openDocumentAPIClass = classForName("com.dormelio.groupware.imps.OpenDocumentAPI");
                    OpenDocumentAPI api = (OpenDocumentAPI)Imps.findBest(openDocumentAPIClass);
                    if (api != null)
                    {
                        int optionType = (i == files.length - 1) ? 0 : 1;
                        // The same option type is currently used for every file
                        optionType = 0;
                        int answer = ModalDialog.showConfirmDialog(this,
                                i18n.getString("AgendaBean.convertFileToWhiteboardQuestion",
                                        file.getName()),
                                i18n.getString("AgendaBean.convertFileToWhiteboardTitle"),
                                optionType, 3);
                        switch (answer)
                        {
                            case 0:
                                // A converted file gets no file item and no actions; the remaining
                                // files are still processed.
                                api.openDocument(file);
                                continue;
                            case 2:
                                // Stop adding the remaining files
                                return;
                            default:
                                break;
                        }
                    }
                }

                // Create the new file item
                f = new AgendaFile();
                f.setName(file.getName());
                f.setPath(file.getAbsolutePath());

                // Set up a reasonable action for the file
                ActionInfo act = Actions.getBestLoadAction(ext);
                Actions.setupExecutable(f, act.getCommandInterface());

                if (!withActions)
                {
                    editorPanel.requestFocusInFiles();
                }
                // Without a location the file item is appended. A failed add stops all remaining
                // files.
                if (!addItem(ag, f, null))
                {
                    return;
                }
            }

            // If desired, add file actions
            if (withActions)
            {
                // Actions are added for an existing file item as well as for a new one.
                doAddFileActions(f, referenceNode);
            }
        }
    }

    /**
     * Adds a screen-change action for a whiteboard screen and, recursively,
     * for its child screens.
     * 
     * @param screenNode the whiteboard screen
     * @param referenceNode the node after which the action is inserted
     * @return the last action added
     */
    private AgendaAction addWhiteboardScreenActions(WhiteboardScreenNode screenNode, AgendaNode referenceNode)
    {
        AgendaAction act = new AgendaAction();
        if (changeWhiteboardScreenCommandClass == null)
            changeWhiteboardScreenCommandClass = classForName("com.dormelio.engine.command.ChangeWhiteboardScreenCommand");
        Actions.setupExecutable(act, changeWhiteboardScreenCommandClass);
        String screenName = screenNode.getName();
        act.setCommandParameter("screen", screenName);
        Actions.setupActionDescription(act, screenName);

        Agenda ag = editorPanel.getAgenda();
        InsertionLocation loc = getFollowingLocation(ag, act, referenceNode);
        addItem(ag, act, loc);

        for (int i = 0; i < screenNode.getChildCount(); i++)
        {
            act = addWhiteboardScreenActions(screenNode.getChild(i), act);
        }

        // Returns the last action of the whole subtree, so the next sibling screen is placed after
        // all of this screen's descendants.
        return act;
    }

    /**
     * Adds an item to an agenda.
     * 
     * @param agenda the agenda to modify
     * @param item the item to add to the agenda
     * @param location the desired insertion location for the new item, or null
     *            to add to the end of the agenda
     * @return boolean whether the operation was successful
     */
    private boolean addItem(Agenda agenda, AgendaItem item, InsertionLocation location)
    {
        try
        {
            // If an item will be reparented during addition, continue to
            // place its children after itself in the agenda
            if (location != null && location.nodeLosingChildren != null)
            {
                // The adopted children are moved under the new item before the item itself is
                // placed.
                AgendaItem parent = item;
                AgendaNode[] children = null;
                AgendaNode grievingNode = location.nodeLosingChildren;
                if (grievingNode instanceof AgendaTopic)
                {
                    children = ((AgendaTopic)grievingNode).getNodes();
                }
                else if (grievingNode instanceof AgendaAction)
                {
                    children = ((AgendaAction)grievingNode).getActions();
                }

                // The children array is taken before any move. Appending each one with -1 keeps
                // their original order under the new parent.
                for (int i = location.firstReparentedChildIndex; i < children.length; i++)
                {
                    AgendaNode child = children[i];
                    if (client.isConnected())
                    {
                        // -1 as an index reflects placement at the end
                        sendNewItemMessage(agenda, child, parent, -1);
                    }
                    else
                    {
                        // -1 as an index reflects placement at the end
                        performNewItem(agenda, child, parent, -1);
                    }
                }
            }

            // Add the item at the provided location, if any
            AgendaItem parent = null;
            int index = -1;
            if (location != null)
            {
                parent = location.parent;
                index = location.index;
            }
            if (client.isConnected())
            {
                sendNewItemMessage(agenda, item, parent, index);
            }
            else
            {
                performNewItem(agenda, item, parent, index);
            }
            return true;
        }
        catch (IOException ex)
        {
            ModalDialog.showMessageDialog(this,
                    i18n.getString("AgendaBean.newItemFailedMessage"),
                    i18n.getString("AgendaBean.newItemFailedTitle"),
                    0);
            return false;
        }
    }

    /**
     * Removes the selected item.
     */
    void doRemoveItem()
    {
        // Only relevant if the editor is showing an agenda
        if (view != VIEW_EDITOR)
        {
            return;
        }

        Agenda ag = editorPanel.getAgenda();
        AgendaItem[] its = editorPanel.getSelectedItems();
        if (its == null || its.length == 0)
        {
            return;
        }

        // Ask the user (always) if they want to delete the item
        int answer = ModalDialog.showConfirmDialog(this,
                i18n.getString("AgendaBean.confirmDeleteItemQuestion"),
                i18n.getString("AgendaBean.confirmDeleteItemTitle"),
                0, 3);
        if (answer != 0)
        {
            return;
        }

        doRemoveItems(its);
    }

    /**
     * Removes the given items without asking, as when they have been moved elsewhere.
     *
     * @param its the items to remove
     */
    void doRemoveItems(AgendaItem[] its)
    {
        // Only relevant if the editor is showing an agenda
        if (view != VIEW_EDITOR)
        {
            return;
        }

        Agenda ag = editorPanel.getAgenda();
        try
        {
            if (client.isConnected())
            {
                // Send a message indicating that the item should be deleted
                for (int i = its.length - 1; i >= 0; i--)
                {
                    sendDeleteItemMessage(ag, its[i]);
                }
            }
            else
            {
                for (int i = its.length - 1; i >= 0; i--)
                {
                    performDeleteItem(ag, its[i]);
                }
            }
        }
        catch (IOException ex)
        {
            ModalDialog.showMessageDialog(this,
                    i18n.getString("AgendaBean.deleteItemFailedMessage"),
                    i18n.getString("AgendaBean.deleteItemFailedTitle"),
                    0);
        }
    }

    /**
     * Opens the selected files of the agenda in the applications that edit them.
     */
    void doEditFiles()
    {
        AgendaItem[] its = editorPanel.getSelectedItems();
        for (int i = 0; its != null && i < its.length; i++)
        {
            if (its[i] instanceof AgendaFile &&
                !Platform.openFile(new File(((AgendaFile)its[i]).getPath())))
            {
                ModalDialog.showMessageDialog(this,
                        i18n.getString("AgendaBean.editFileFailedMessage", ((AgendaFile)its[i]).getName()),
                        i18n.getString("AgendaBean.editFileFailedTitle"),
                        0);
            }
        }
    }

    /**
     * Saves copies of the selected files of the agenda in a folder that the user chooses.
     */
    void doSaveFiles()
    {
        AgendaItem[] its = editorPanel.getSelectedItems();
        if (its == null || its.length == 0)
        {
            return;
        }

        CFileChooser ch = new CFileChooser(lastDirectory);
        ch.setDialogTitle(i18n.getString("AgendaBean.saveFilesDialogTitle"));
        ch.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (ch.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
        {
            return;
        }
        File dir = ch.getSelectedFile();
        lastDirectory = dir;

        for (int i = 0; i < its.length; i++)
        {
            if (!(its[i] instanceof AgendaFile))
            {
                continue;
            }
            AgendaFile file = (AgendaFile)its[i];
            try
            {
                java.nio.file.Files.copy(new File(file.getPath()).toPath(),
                        new File(dir, file.getName()).toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            catch (IOException ex)
            {
                ModalDialog.showMessageDialog(this,
                        i18n.getString("AgendaBean.saveFileFailedMessage", file.getName()),
                        i18n.getString("AgendaBean.saveFileFailedTitle"),
                        0);
            }
        }
    }

    /**
     * Reads the quizzes of a quiz library file through the quiz module.
     *
     * @param file the quiz library
     * @return the quizzes in it
     * @throws IOException if the file cannot be read, or no quiz module reads it
     */
    Quiz[] getQuizzes(File file) throws IOException
    {
        QuizModelAPI api = module.getImps().findBest(QuizModelAPI.class);
        if (api == null)
        {
            throw new IOException("No quiz reader for " + file);
        }
        return api.readQuizLibrary(file);
    }

    /**
     * Reads the screens of a whiteboard file through the whiteboard module.
     *
     * @param file the whiteboard file
     * @return the root of its screens
     * @throws IOException if the file cannot be read, or no whiteboard module reads it
     */
    WhiteboardScreenNode getWhiteboard(File file) throws IOException
    {
        if (whiteboardModelAPIClass == null)
            whiteboardModelAPIClass = classForName("com.dormelio.groupware.imps.WhiteboardModelAPI");
        WhiteboardModelAPI api = (WhiteboardModelAPI)Imps.findBest(whiteboardModelAPIClass);
        if (api == null)
        {
            throw new IOException("No whiteboard reader for " + file);
        }
        return api.readWhiteboard(file);
    }

    /**
     * Moves the selected items up.
     */
    void doMoveItemUp()
    {
        // Only relevant if the editor is showing an agenda
        if (view != VIEW_EDITOR)
        {
            return;
        }

        Agenda ag = editorPanel.getAgenda();
        AgendaItem[] its = getTargetedItems();
        if (its == null)
        {
            return;
        }

        List list = pruneDescendants(its);
        while (list.size() != 0)
        {
            AgendaItem it = (AgendaItem)list.remove(0);

            if (it instanceof AgendaFile)
            {
                AgendaFile file = (AgendaFile)it;
                continue;
            }

            if (!(it instanceof AgendaNode))
            {
                continue;
            }

            AgendaNode node = (AgendaNode)it;

            // Find the node before the current one
            AgendaNode prev = ag.getNodeBefore(node, (node instanceof AgendaAction));
            // Actions may step into compound actions when looking backwards; other nodes skip over
            // compound contents.
            if (prev != null)
            {
                // Figure out the location where it will be moved
                InsertionLocation loc = getPrecedingLocation(ag, node, prev);

                // Okay to move the node; stop if an error occurs
                if (!addItem(ag, node, loc))
                    break;
            }
            else
            {
                // Stop if top of agenda is reached
                break;
            }
        }
    }

    /**
     * Moves the selected items down.
     */
    void doMoveItemDown()
    {
        // Only relevant if the editor is showing an agenda
        if (view != VIEW_EDITOR)
        {
            return;
        }

        Agenda ag = editorPanel.getAgenda();
        AgendaItem[] its = getTargetedItems();
        if (its == null)
        {
            return;
        }

        List list = pruneDescendants(its);
        while (list.size() != 0)
        {
            // Items are taken from the end of the pruned list here. Moving up takes them from the
            // front.
            AgendaItem it = (AgendaItem)list.remove(list.size() - 1);

            if (it instanceof AgendaFile)
            {
                AgendaFile file = (AgendaFile)it;
                continue;
            }

            if (!(it instanceof AgendaNode))
            {
                continue;
            }

            AgendaNode node = (AgendaNode)it;

            // Find the next node after the current one that isn't
            // a descendant of the current one
            boolean intoCompound = (node instanceof AgendaAction);
            AgendaNode next = ag.getNodeAfter(node, intoCompound);
            // Skips the node's own subtree, so a topic is moved past the node that follows its
            // last descendant, not into its own children.
            while (next != null && node.isAncestorOf(next))
            {
                next = ag.getNodeAfter(next, intoCompound);
            }
            if (next != null)
            {
                // Figure out the location where it will be moved
                InsertionLocation loc = getFollowingLocation(ag, node, next);

                // Okay to move the node; stop if an error occurs
                if (!addItem(ag, node, loc))
                    break;
            }
            else
            {
                // Stop if bottom of agenda is reached
                break;
            }
        }
    }

    /**
     * Moves the selected items left.
     */
    void doMoveItemLeft()
    {
        // Only relevant if the editor is showing an agenda
        if (view != VIEW_EDITOR)
        {
            return;
        }

        Agenda ag = editorPanel.getAgenda();
        AgendaItem[] its = getTargetedItems();
        if (its == null)
        {
            return;
        }

        List list = pruneDescendants(its);
        while (list.size() != 0)
        {
            AgendaItem it = (AgendaItem)list.remove(list.size() - 1);

            if (!(it instanceof AgendaNode))
            {
                continue;
            }

            AgendaNode node = (AgendaNode)it;

            // Figure out the location where the item will end up if demoted
            InsertionLocation loc = getDemotedLocation(ag, node);

            // Okay to move the node; stop if an error occurs
            if (loc != null && !addItem(ag, node, loc))
                break;
        }
    }

    /**
     * Moves the selected items right.
     */
    void doMoveItemRight()
    {
        // Only relevant if the editor is showing an agenda
        if (view != VIEW_EDITOR)
        {
            return;
        }

        Agenda ag = editorPanel.getAgenda();
        final AgendaItem[] its = getTargetedItems();
        if (its == null)
        {
            return;
        }

        List list = pruneDescendants(its);
        while (list.size() != 0)
        {
            AgendaItem it = (AgendaItem)list.remove(0);

            if (!(it instanceof AgendaNode))
            {
                continue;
            }

            AgendaNode node = (AgendaNode)it;

            // Figure out the location where the item will end up if promoted
            InsertionLocation loc = getPromotedLocation(ag, node);

            // Okay to move the node; stop if an error occurs
            if (loc != null && !addItem(ag, node, loc))
                break;
        }
    }

    /**
     * Remove any items that are descendants of any items in an array.
     * 
     * @param items the list of items for which to prune descendants
     * @return a new list of the provided items with the descendants removed
     */
    static List pruneDescendants(AgendaItem[] items)
    {
        // Save a copy of each item whose ancestor isn't in the list
        ArrayList list = new ArrayList();
        // An item is dropped only if one of its ancestors appears earlier in the array. A
        // descendant listed before its ancestor is kept. Files are never dropped.
        for (int i = 0; i < items.length; i++)
        {
            // If the item's ancestor is in the list, discard it
            AgendaItem it = items[i];
            boolean descendant = false;
            if (it instanceof AgendaNode)
            {
                Iterator itr = list.iterator();
                while (itr.hasNext())
                {
                    AgendaItem p = (AgendaItem)itr.next();
                    if (p instanceof AgendaNode)
                    {
                        if (((AgendaNode)p).isAncestorOf((AgendaNode)it))
                        {
                            descendant = true;
                            break;
                        }
                    }
                }
            }
            if (!descendant)
            {
                list.add(it);
            }
        }
        return list;
    }

    /**
     * Moves the set to the previous node.
     */
    void doPreviousNode()
    {
        // Only relevant if the editor is showing an agenda
        if (view != VIEW_EDITOR && view != VIEW_CONTROLLER)
        {
            return;
        }

        Agenda ag = editorPanel.getAgenda();
        AgendaNode prev = ag.getPreviousNode(false);
        try
        {
            // Update the current node on other clients
            if (client.isConnected())
            {
                int id = prev != null ? prev.getID() : -1;
                sendChangeAgendaMessage(ag, "currentitem",
                        String.valueOf(id));

                String prefix = module.getPrefix();
                Preferences prefs = module.getPreferences();
                // Going backwards never changes timers. Marking covered and executing happen only
                // when this preference is set.
                if (AgendaPreferences.isProgressingBackwardExecutesNodes(prefix, prefs))
                {
                    // Mark the node as covered
                    if (prev != null && !prev.isCovered() &&
                            (!(prev instanceof AgendaTopic) ||
                             ((AgendaTopic)prev).getNodeCount() == 0))
                    {
                        sendChangeItemMessage(ag, prev,
                                "covered", "true");
                    }

                    // If an action, execute it
                    if (prev instanceof AgendaAction)
                    {
                        // Now execute the node
                        ExecutableTask task = new ExecutableTask(module, i18n,
                            ag, (AgendaAction)prev, AgendaPreferences.isSuppressActionErrors(prefix,
                                prefs));
                        Debug.swingInvokeLater(task);
                    }
                }
            }
        }
        catch (IOException ex)
        {
            ModalDialog.showMessageDialog(this,
                    i18n.getString("AgendaBean.previousNodeFailedMessage"),
                    i18n.getString("AgendaBean.previousNodeFailedTitle"),
                    0);
        }
    }

    /**
     * Moves the set to the next node. If time is being tracked; running nodes
     * will be stopped, and the next one will be set to run.
     */
    void doNextNode()
    {
        // Only relevant if the editor is showing an agenda
        if (view != VIEW_EDITOR && view != VIEW_CONTROLLER)
        {
            return;
        }

        Agenda ag = editorPanel.getAgenda();
        AgendaNode next = ag.getNextNode(false);
        try
        {
            // Update the current node on other clients
            if (client.isConnected())
            {
                int id = next != null ? next.getID() : -1;
                sendChangeAgendaMessage(ag, "currentitem",
                        String.valueOf(id));

                // Stop the current node unless the next node is part of it
                AgendaNode rnode = ag.getRunningNode();
                // The running timer is left alone when the new current node lies inside it.
                if (rnode != null && (next == null || !rnode.isAncestorOf(next)))
                {
                    sendStopTimerMessage(ag, rnode);
                }

                if (next != null)
                {
                    // Mark the node as covered
                    if (!next.isCovered() &&
                            (!(next instanceof AgendaTopic) ||
                             ((AgendaTopic)next).getNodeCount() == 0))
                    {
                        // A topic with children is never marked covered itself; only leaf topics
                        // and other nodes are.
                        sendChangeItemMessage(ag, next,
                                "covered", "true");
                    }

                    // Start the next node if timing, not already timing, and
                    // not part of a running node
                    if (ag.isTimeTrackingAutomatic() && next.getDuration() != 0 &&
                            (rnode == null || !rnode.isAncestorOf(next)))
                    {
                        // A timer starts only with automatic tracking, a non-zero duration, and no
                        // running ancestor already timing it.
                        sendStartTimerMessage(ag, next);
                    }

                    // If an action, execute it
                    if (next instanceof AgendaAction)
                    {
                        String prefix = module.getPrefix();
                        Preferences prefs = module.getPreferences();
                        // Now execute the node
                        ExecutableTask task = new ExecutableTask(module, i18n,
                            ag, (AgendaAction)next, AgendaPreferences.isSuppressActionErrors(prefix,
                                prefs));
                        Debug.swingInvokeLater(task);
                    }
                }
                else
                {
                    // At the end of the agenda, currentitem has already been sent as -1 and any
                    // running timer stopped.
                    ModalDialog.showMessageDialogTimeout(30, this,
                            i18n.getString("AgendaBean.nextNodeEndReachedMessage"),
                            i18n.getString("AgendaBean.nextNodeEndReachedTitle"),
                            1);
                }
            }
        }
        catch (IOException ex)
        {
            ModalDialog.showMessageDialog(this,
                    i18n.getString("AgendaBean.nextNodeFailedMessage"),
                    i18n.getString("AgendaBean.nextNodeFailedTitle"),
                    0);
        }
    }

    /**
     * Moves the set to the specified node. If time is being tracked; running
     * nodes will be stopped, and the next one will be set to run.
     * 
     * @param agenda the selected agenda
     * @param node the node to show
     */
    void doCurrentNode(Agenda agenda, AgendaNode node)
    {
        // Execute nodes if setting progressing randomly 
        String prefix = module.getPrefix();
        Preferences prefs = module.getPreferences();
        boolean execute = AgendaPreferences.isProgressingRandomlyExecutesNodes(prefix, prefs);
        
        makeNodeCurrent(agenda, node, execute);
    }

    private void makeNodeCurrent(Agenda agenda, AgendaNode node, boolean execute)
    {
        // Only relevant if the editor is showing an agenda
        if (view != VIEW_EDITOR && view != VIEW_CONTROLLER)
        {
            return;
        }

        agenda.getCurrentNode();
        AgendaNode next = node;
        try
        {
            // Update the current node on other clients
            if (client.isConnected())
            {
                int id = next != null ? next.getID() : -1;
                sendChangeAgendaMessage(agenda, "currentitem",
                        String.valueOf(id));

                // Stop the current node unless the next node is part of it
                AgendaNode rnode = agenda.getRunningNode();
                if (rnode != null && (next == null || !rnode.isAncestorOf(next)))
                {
                    sendStopTimerMessage(agenda, rnode);
                }

                // Without execute, the node still becomes current and a running timer still stops,
                // but nothing is marked, timed or run.
                if (execute && next != null)
                {
                    // Mark the node as covered
                    if (!next.isCovered() &&
                            (!(next instanceof AgendaTopic) ||
                             ((AgendaTopic)next).getNodeCount() == 0))
                    {
                        sendChangeItemMessage(agenda, next,
                                "covered", "true");
                    }

                    // Start the next node if timing, not already timing, and
                    // not part of a running node
                    if (agenda.isTimeTrackingAutomatic() && next.getDuration() != 0 &&
                            (rnode == null || !rnode.isAncestorOf(next)))
                    {
                        sendStartTimerMessage(agenda, next);
                    }

                    // If an action, execute it
                    if (next instanceof AgendaAction)
                    {
                        String prefix = module.getPrefix();
                        Preferences prefs = module.getPreferences();
                        // Now execute the node
                        ExecutableTask task = new ExecutableTask(module, i18n,
                            agenda, (AgendaAction)next, AgendaPreferences.isSuppressActionErrors(prefix,
                                prefs));
                        Debug.swingInvokeLater(task);
                    }
                }
            }
        }
        catch (IOException ex)
        {
            ModalDialog.showMessageDialog(this,
                    i18n.getString("AgendaBean.currentNodeFailedMessage"),
                    i18n.getString("AgendaBean.currentNodeFailedTitle"),
                    0);
        }
    }

    /**
     * Reacts to a mouse click on a node.
     * 
     * @param agenda the selected agenda
     * @param node the node that was clicked
     */
    void doNodeClick(Agenda agenda, AgendaNode node)
    {
        String prefix = module.getPrefix();
        Preferences prefs = module.getPreferences();
        if (AgendaPreferences.isClickingNodeMarksAsCurrent(prefix, prefs))
        {
            makeNodeCurrent(agenda, node, true);
        }
        else if (node instanceof AgendaAction)
        {
            // Only clicking on an action node should have an effect
            clickAction(agenda, (AgendaAction)node);
        }
    }

    private void clickAction(Agenda agenda, AgendaAction action)
    {
        try
        {
            // Execute the node
            String prefix = module.getPrefix();
            Preferences prefs = module.getPreferences();
            ExecutableTask task = new ExecutableTask(module, i18n,
                agenda, action, AgendaPreferences.isSuppressActionErrors(prefix,
                    prefs));
            Debug.swingInvokeLater(task);

            // Mark the action as covered
            sendChangeItemMessage(agenda, action, "covered", "true");
        }
        catch (IOException ex)
        {
            ModalDialog.showMessageDialog(this,
                    i18n.getString("AgendaBean.itemCoveredFailedMessage"),
                    i18n.getString("AgendaBean.itemCoveredFailedTitle"),
                    0);
        }
    }

    /**
     * Reacts to a mouse click on an agenda node duration label.
     * 
     * @param agenda the selected agenda
     * @param node the node that was clicked
     */
    void doDurationClick(Agenda agenda, AgendaNode node)
    {
        try
        {
            // Timers are only controlled when connected
            if (client.isConnected())
            {
                AgendaNode rnode = agenda.getRunningNode();
                // Clicking the running node stops it. Clicking a node inside the running node does
                // nothing. Any other node replaces the running one.
                if (node == rnode)
                {
                    // Only stop the node that was clicked
                    sendStopTimerMessage(agenda, node);
                }
                else if (rnode == null || !rnode.isAncestorOf(node))
                {
                    // Only start a different node if the node isn't
                    // part of the running nodes
                    if (rnode != null)
                    {
                        sendStopTimerMessage(agenda, rnode);
                    }
                    sendStartTimerMessage(agenda, node);
                }
            }
        }
        catch (IOException ex)
        {
            ModalDialog.showMessageDialog(this,
                    i18n.getString("AgendaBean.timerFailedMessage"),
                    i18n.getString("AgendaBean.timerFailedTitle"),
                    0);
        }
    }

    /**
     * Reacts to a click on an agenda node check-box.
     * 
     * @param agenda the agenda to change
     * @param node the node whose covered property should be toggled
     */
    void doToggleCovered(Agenda agenda, AgendaNode node, boolean all)
    {
        try
        {
            // Toggle the covered property
            if (client.isConnected())
            {
                // Offline, clicks on the check box change nothing. With all, every node of the
                // agenda takes the clicked node's new state.
                String covered = node.isCovered() ? "false" : "true";
                for (int i = 0; all && i < agenda.getNodeCount(); i++)
                {
                    sendChangeItemMessage(agenda, agenda.getNode(i), "covered", covered);
                }
                if (!all)
                {
                    sendChangeItemMessage(agenda, node, "covered", covered);
                }
            }
        }
        catch (IOException ex)
        {
            ModalDialog.showMessageDialog(this,
                    i18n.getString("AgendaBean.itemCoveredFailedMessage"),
                    i18n.getString("AgendaBean.itemCoveredFailedTitle"),
                    0);
        }
    }

    /**
     * Toggles whether the agenda is viewable by all, or only the moderator.
     * 
     * @param viewableByEveryone whether all attendees can observe the agenda
     */
    void doViewability(boolean viewableByEveryone)
    {
        // Only moderators can change agenda viewability
        if (!isChair())
        {
            return;
        }

        // Only change the property if it needs changing
        byte view = clients.getProperty("agenda.viewability", (byte) -1);
        // The 2 and 1 written here are the values that isViewableByEveryone treats as everyone and
        // as moderator only. The -1 default makes the first call always write a value.
        if (viewableByEveryone && view != 2)
        {
            clients.setProperty("agenda.viewability", (byte) 2);
        }
        else if (!viewableByEveryone && view != 1)
        {
            clients.setProperty("agenda.viewability", (byte) 1);
        }
    }

    /**
     * Sets or clears whether time is being tracked automatically.
     * 
     * @param automatic if true, time is tracked automatically
     */
    void doTimeTracking(boolean automatic)
    {
        // Only relevant if the editor is showing an agenda
        if (view != VIEW_EDITOR && view != VIEW_CONTROLLER)
        {
            return;
        }

        // When connected, students can't change agenda time tracking
        if (client.isConnected() && !isChair())
        {
            return;
        }

        Agenda[] ags = getTargetedAgendas();
        if (ags == null || ags.length != 1)
        {
            return;
        }

        // When connected, only the agenda's editor can do this
        if (client.isConnected() && ags[0].getEditor() != client.getAddress())
        {
            return;
        }

        try
        {
            if (client.isConnected())
            {
                // The change is sent to the server; offline it is set directly on the agenda.
                sendChangeAgendaMessage(ags[0], "autotimetracking",
                    automatic ? "true" : "false");
            }
            else
            {
                ags[0].setTimeTrackingAutomatic(automatic);
            }
        }
        catch (IOException ex)
        {
            ModalDialog.showMessageDialog(this,
                    i18n.getString("AgendaBean.agendaTimeTrackingFailedMessage"),
                    i18n.getString("AgendaBean.agendaTimeTrackingFailedTitle"),
                    0);
        }
    }

    /**
     * Sets the way that item labels are rendered.
     * 
     * @param labelType the label type
     */
    void doSetLabelType(int labelType)
    {
        // Only relevant if the editor is showing an agenda
        if (view != VIEW_EDITOR && view != VIEW_CONTROLLER)
        {
            return;
        }

        // When connected, students can't change agenda display settings
        if (client.isConnected() && !isChair())
        {
            return;
        }

        Agenda[] ags = getTargetedAgendas();
        if (ags == null || ags.length != 1)
        {
            return;
        }

        // When connected, only the agenda's editor can do this
        if (client.isConnected() && ags[0].getEditor() != client.getAddress())
        {
            return;
        }

        try
        {
            if (client.isConnected())
            {
                String type;
                switch (labelType)
                {
                    case Agenda.LABEL_LEADER:
                        type = "leader";
                        break;
                    case Agenda.LABEL_BULLET:
                        type = "bullet";
                        break;
                    case Agenda.LABEL_NUMBER:
                        type = "number";
                        break;
                    case Agenda.LABEL_LEGAL:
                        type = "legal";
                        break;
                    case Agenda.LABEL_LETTER_LOWERCASE:
                        type = "lowercaseletter";
                        break;
                    case Agenda.LABEL_LETTER_UPPERCASE:
                        type = "uppercaseletter";
                        break;
                    default:
                        // Label types outside 1 to 6 are sent as "none". Offline, the raw number
                        // is stored instead.
                        type = "none";
                        break;
                }
                sendChangeAgendaMessage(ags[0], "labeltype",
                    type);
            }
            else
            {
                ags[0].setLabelType(labelType);
            }
        }
        catch (IOException ex)
        {
            ModalDialog.showMessageDialog(this,
                    i18n.getString("AgendaBean.agendaLabelTypeFailedMessage"),
                    i18n.getString("AgendaBean.agendaLabelTypeFailedTitle"),
                    0);
        }
    }

    /**
     * Sets whether nodes should have qualifying icons displayed.
     * 
     * @param visible if true; display icons
     */
    void doShowIcons(boolean visible)
    {
        // Only relevant if the editor is showing an agenda
        if (view != VIEW_EDITOR && view != VIEW_CONTROLLER)
        {
            return;
        }

        // When connected, students can't change agenda display settings
        if (client.isConnected() && !isChair())
        {
            return;
        }

        Agenda[] ags = getTargetedAgendas();
        if (ags == null || ags.length != 1)
        {
            return;
        }

        // When connected, only the agenda's editor can do this
        if (client.isConnected() && ags[0].getEditor() != client.getAddress())
        {
            return;
        }

        try
        {
            if (client.isConnected())
            {
                sendChangeAgendaMessage(ags[0], "showicons",
                    visible ? "true" : "false");
            }
            else
            {
                ags[0].setShowingIcons(visible);
            }
        }
        catch (IOException ex)
        {
            ModalDialog.showMessageDialog(this,
                    i18n.getString("AgendaBean.agendaShowIconsFailedMessage"),
                    i18n.getString("AgendaBean.agendaShowIconsFailedTitle"),
                    0);
        }
    }

    /**
     * Computes the window title and sets it.
     */
    void updateWindowTitle()
    {
        if (settingWindowTitle)
        {
            return;
        }
        // setTitle fires a "title" property change back into propertyChange, which calls this
        // method again. The flag stops that loop.
        settingWindowTitle = true;

        String title = null;
        if (libraryPanel.isVisible())
        {
            title = i18n.getString("AgendaBean.libraryWindowTitle");
        }
        else if (toolBar.getView() != ToolBar.VIEW_CONTROLLER)
        {
            title = i18n.getString("AgendaBean.agendaWindowTitle");

            Agenda ag = editorPanel.getAgenda();
            if (ag != null)
            {
                title += " - " + ag.getName();
            }
        }
        else
        {
            Agenda ag = editorPanel.getAgenda();
            if (ag != null)
            {
                title = ag.getName();
            }
        }
        if (title != null)
        {
            Window w = SwingUtilities.getWindowAncestor(this);
            if (w instanceof JDialog)
            {
                ((JDialog)w).setTitle(title);
            }
            else if (w instanceof JFrame)
            {
                ((JFrame)w).setTitle(title);
            }
        }
        settingWindowTitle = false;
    }

    /**
     * Updates the "modified" state in the window title.
     */
    void updateWindowModified()
    {
        // Don't support modified in collaborative mode
        if (client.isConnected())
        {
            return;
        }

        boolean mod = false;
        if (view != VIEW_LIBRARY)
        {
            Agenda ag = editorPanel.getAgenda();
            mod = (ag != null && ag.isModified());
        }
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w instanceof CDialog)
        {
            ((CDialog)w).setModified(mod);
        }
        else if (w instanceof CFrame)
        {
            ((CFrame)w).setModified(mod);
        }
        else if (w instanceof RootPaneContainer)
        {
            JRootPane root = ((RootPaneContainer)w).getRootPane();
            // Windows that are not CDialog or CFrame get the modified state as a root-pane client
            // property.
            root.putClientProperty("windowModified", mod);
        }
    }

    /**
     * Computes the location where a node should be inserted to demote it.
     * 
     * @param agenda the layout of the agenda that needs to be changed
     * @param node the node to be moved
     * @return the desired resulting location, or null if no change can be made
     */
    private InsertionLocation getDemotedLocation(Agenda agenda, AgendaNode node)
    {
        // Nodes that have no parent can't be demoted
        AgendaNode p = node.getParent();
        if (p == null)
        {
            return null;
        }

        // Determine the existing node's properties
        int nodeIndex = -1;
        int nodeCount = 0;
        if (p instanceof AgendaTopic)
        {
            // A node whose parent cannot contain it is treated as having no siblings to adopt.
            nodeIndex = ((AgendaTopic)p).getNodeIndex(node);
            nodeCount = ((AgendaTopic)p).getNodeCount();
        }
        else if (p instanceof AgendaAction && ((AgendaAction)p).isCompoundAction() &&
                node instanceof AgendaAction)
        {
            nodeIndex = ((AgendaAction)p).getActionIndex((AgendaAction)node);
            nodeCount = ((AgendaAction)p).getActionCount();
        }

        // Ensure that the node can actually be demoted
        if (nodeIndex < nodeCount - 1)
        {
            // A last child adopts no siblings, so it can always be demoted. Otherwise a topic may
            // adopt any siblings, while a compound action may adopt only actions.
            boolean canDemote = false;
            // Topics can be demoted; topics can have nested subgroups
            if (node instanceof AgendaTopic)
            {
                canDemote = true;
            }
            // Compound actions can only be demoted if all following siblings
            // are actions
            else if (node instanceof AgendaAction && ((AgendaAction)node).isCompoundAction())
            {
                boolean allActions = true;
                if (p instanceof AgendaTopic)
                {
                    AgendaTopic top = (AgendaTopic)p;
                    // Any non-action sibling after the compound action blocks the demotion.
                    for (int i = nodeIndex + 1; i < nodeCount; i++)
                    {
                        if (!(top.getNode(i) instanceof AgendaAction))
                        {
                            allActions = false;
                            break;
                        }
                    }
                }
                canDemote = allActions;
            }

            // Otherwise the node can't be demoted
            if (!canDemote)
            {
                return null;
            }
        }

        // Compute the destination index of the existing node
        InsertionLocation loc = new InsertionLocation();
        loc.parent = p.getParent();
        if (loc.parent == null)
        {
            // After the old parent; if the old parent is last, the index stays -1 and the node is
            // appended.
            int idx = agenda.getNodeIndex(p) + 1;
            if (idx < agenda.getNodeCount())
            {
                loc.index = idx;
            }
        }
        else if (loc.parent instanceof AgendaTopic)
        {
            AgendaTopic topic = (AgendaTopic)loc.parent;
            int idx = topic.getNodeIndex(p) + 1;
            if (idx < topic.getNodeCount())
            {
                loc.index = idx;
            }
        }
        else if (loc.parent instanceof AgendaAction && p instanceof AgendaAction)
        {
            AgendaAction action = (AgendaAction)loc.parent;
            int idx = action.getActionIndex((AgendaAction)p) + 1;
            if (idx < action.getActionCount())
            {
                loc.index = idx;
            }
        }

        // The nodes following the demoted node become its children
        if (nodeIndex < nodeCount - 1)
        {
            // Example: topic T holds A, B, C and B is demoted. B is placed right after T in T's
            // parent, and C, starting at index 2, moves under B. If B is the last child, nothing
            // is reparented.
            loc.nodeLosingChildren = p;
            loc.firstReparentedChildIndex = nodeIndex + 1;
        }

        return loc;
    }

    /**
     * Computes the location where a node should be inserted to make it a
     * child of its preceding sibling.
     * 
     * @param agenda the layout of the agenda that needs to be changed
     * @param node the node to be moved
     * @return the desired resulting location, or null if no change can be made
     */
    private InsertionLocation getPromotedLocation(Agenda agenda, AgendaNode node)
    {
        // Find the sibling preceding the current node
        AgendaNode sibling = null;
        AgendaNode p = node.getParent();
        if (p == null)
        {
            int idx = agenda.getNodeIndex(node);
            if (idx > 0)
            {
                sibling = agenda.getNode(idx - 1);
            }
        }
        else if (p instanceof AgendaTopic)
        {
            AgendaTopic topic = (AgendaTopic)p;
            int idx = topic.getNodeIndex(node);
            if (idx > 0)
            {
                sibling = topic.getNode(idx - 1);
            }
        }
        else if (p instanceof AgendaAction && node instanceof AgendaAction)
        {
            AgendaAction action = (AgendaAction)p;
            int idx = action.getActionIndex((AgendaAction)node);
            if (idx > 0)
            {
                sibling = action.getAction(idx - 1);
            }
        }

        if (sibling instanceof AgendaAction && node instanceof AgendaAction)
        {
            // An action can only become the child of a compound action.
            if (!((AgendaAction)sibling).isCompoundAction())
            {
                sibling = null;
            }
        }

        // If no sibling (above the current node), the node can't be promoted
        if (sibling == null)
        {
            return null;
        }

        InsertionLocation loc = new InsertionLocation();
        // The node becomes the last child of its preceding sibling. A non-compound action cannot
        // hold an action, so in that case nothing is promoted.
        loc.parent = sibling;

        // Find the sibling's child that precedes the node, and place the node
        // after it
        AgendaNode prev = agenda.getNodeBefore(node, true);
        // Starts from the node just before this one, descending into compounds, and climbs until
        // it reaches the sibling's direct child. The node is placed after that child. If the
        // sibling has no children, the loop does not run and the index stays -1, which appends.
        while (prev != sibling)
        {
            p = prev.getParent();
            if (p != sibling)
            {
                prev = p;
                continue;
            }

            // Use the insertion method that matches the parent type
            if (sibling instanceof AgendaTopic)
            {
                // Place the node following the preceding node; if not the last node
                AgendaTopic topic = (AgendaTopic)sibling;
                int idx = topic.getNodeIndex(prev) + 1;
                if (idx < topic.getNodeCount())
                {
                    loc.index = idx;
                }
            }
            else if (sibling instanceof AgendaAction && prev instanceof AgendaAction)
            {
                // Place the node following the preceding node; if not the last node
                AgendaAction action = (AgendaAction)sibling;
                int idx = action.getActionIndex((AgendaAction)prev) + 1;
                if (idx < action.getActionCount())
                {
                    loc.index = idx;
                }
            }
            break;
        }

        return loc;
    }

    /**
     * Computes the location where a node should be inserted to make it appear
     * immediately before a node.
     * 
     * @param agenda the layout of the agenda that will change
     * @param node the node to be inserted
     * @param referenceNode if non-null, the node that defines the location for
     *            the insertion
     * @return the desired resulting location
     */
    private InsertionLocation getPrecedingLocation(Agenda agenda, AgendaNode node,
                                                   AgendaNode referenceNode)
    {
        // Inserting at the reference node's own index places the node just above it.
        if (referenceNode == null)
        {
            return null;
        }

        InsertionLocation loc = new InsertionLocation();
        loc.parent = referenceNode.getParent();
        if (loc.parent == null)
        {
            loc.index = agenda.getNodeIndex(referenceNode);
        }
        else if (loc.parent instanceof AgendaTopic)
        {
            loc.index = ((AgendaTopic)loc.parent).getNodeIndex(referenceNode);
        }
        else if (loc.parent instanceof AgendaAction && referenceNode instanceof AgendaAction)
        {
            loc.index = ((AgendaAction)loc.parent).getActionIndex((AgendaAction)referenceNode);
        }
        return loc;
    }

    /**
     * Computes the location where a node should be inserted to make it appear
     * immediately below a reference node.
     * 
     * @param agenda the layout of the agenda that will change
     * @param node the node to be inserted
     * @param referenceNode if non-null, the node that defines the location for
     *            the insertion
     * @return the desired resulting location
     */
    private InsertionLocation getFollowingLocation(Agenda agenda, AgendaNode node,
                                                   AgendaNode referenceNode)
    {
        // If there isn't a good reference node, don't do anything
        if (referenceNode == null)
        {
            return null;
        }

        // In some cases, the new node will be placed into a reference node
        AgendaTopic grievingTopic = null;

        // If the selected node is a compound action, the new node lives
        // inside that compound action, as the first child
        AgendaNode sibling;
        AgendaNode parent;
        if (referenceNode instanceof AgendaAction &&
                ((AgendaAction)referenceNode).isCompoundAction() &&
                node instanceof AgendaAction)
        {
            sibling = null;
            parent = referenceNode;
        }
        // If the selected node is a non-empty topic, the new node lives
        // inside that topic, as the first child
        else if (referenceNode instanceof AgendaTopic &&
                ((AgendaTopic)referenceNode).getNodeCount() != 0)
        {
            sibling = null;
            parent = referenceNode;
        }
        else
        {
            sibling = referenceNode;
            parent = referenceNode.getParent();

            // Remember that the reference node will lose its children
            if (referenceNode instanceof AgendaTopic && node instanceof AgendaTopic)
            {
                grievingTopic = (AgendaTopic)referenceNode;
            }
        }

        InsertionLocation loc = new InsertionLocation();
        loc.nodeLosingChildren = grievingTopic;

        // Place the new node somewhere inside the parent node
        while (true)
        {
            // A topic or the top level accepts any node, and a compound action accepts only
            // actions. Otherwise the search climbs one level, and the container just left becomes
            // the sibling to follow.
            if (parent == null)
            {
                break;
            }

            if (parent instanceof AgendaTopic)
            {
                break;
            }

            if (parent instanceof AgendaAction)
            {
                // Only actions can be placed inside a compound action
                if (((AgendaAction)parent).isCompoundAction() && node instanceof AgendaAction)
                {
                    break;
                }
            }

            // Try the next level up
            sibling = parent;
            parent = parent.getParent();
        }

        loc.parent = parent;
        if (loc.parent == null)
        {
            // Example: with five top-level nodes, a sibling at index 2 gives 3, and one at index 4
            // gives -1, which appends.
            int index = agenda.getNodeIndex(sibling);
            if (index >= agenda.getNodeCount() - 1)
            {
                loc.index = -1;
            }
            else
            {
                loc.index = index + 1;
            }
        }
        else if (loc.parent instanceof AgendaTopic)
        {
            // If the parent was the reference, the node goes at the beginning
            if (loc.parent == referenceNode)
            {
                // The reference is a non-empty topic here, so index 0 places the node as its first
                // child.
                if (((AgendaTopic)loc.parent).getNodeCount() == 0)
                {
                    loc.index = -1;
                }
                else
                {
                    loc.index = 0;
                }
            }
            else
            {
                // Both the parent and reference are the same level
                int index = ((AgendaTopic)loc.parent).getNodeIndex(sibling);
                if (index >= ((AgendaTopic)loc.parent).getNodeCount() - 1)
                {
                    loc.index = -1;
                }
                else
                {
                    loc.index = index + 1;
                }
            }
        }
        else if (loc.parent instanceof AgendaAction && referenceNode instanceof AgendaAction)
        {
            // If the parent was the reference, the node goes at the beginning
            if (loc.parent == referenceNode)
            {
                if (((AgendaAction)loc.parent).getActionCount() == 0)
                {
                    loc.index = -1;
                }
                else
                {
                    loc.index = 0;
                }
            }
            else
            {
                // Both the parent and reference are the same level
                int index = ((AgendaAction)loc.parent).getActionIndex((AgendaAction)referenceNode);
                if (index >= ((AgendaAction)loc.parent).getActionCount() - 1)
                {
                    loc.index = -1;
                }
                else
                {
                    loc.index = index + 1;
                }
            }
        }

        // When the node already sits before the insertion point in the same
        // parent, its removal shifts the target index down by one
        if (node.getParentAgenda() == agenda &&
                loc.parent == node.getParent() &&
                ((loc.parent == null &&
                    agenda.getNodeIndex(node) < loc.index) ||
                    (loc.parent instanceof AgendaTopic &&
                        ((AgendaTopic)loc.parent).getNodeIndex(node) < loc.index) ||
                    (loc.parent instanceof AgendaAction &&
                        ((AgendaAction)loc.parent).getActionIndex((AgendaAction)node) < loc.index)))
        {
            // Example: the node sits at index 1 and the target was computed as 3. Removing the
            // node first shifts later siblings up, so the insertion index becomes 2.
            loc.index--;
        }

        return loc;
    }

    /**
     * Computes the location to insert a node when the node is part of an
     * agenda.
     * 
     * @param agenda the layout of the agenda that will change
     * @param node the node to be inserted
     * @return the desired resulting location
     */
    private InsertionLocation getInsertionLocation(Agenda agenda, AgendaNode node)
    {
        // Figure out what node is selected
        AgendaNode selectedNode = null;
        AgendaItem[] its = getTargetedItems();
        if (its != null && its.length != 0 && its[0] instanceof AgendaNode)
        {
            selectedNode = (AgendaNode)its[0];
        }

        // If none was selected; insert the item into the agenda
        if (selectedNode == null)
        {
            // An empty location means parent null with index -1: append at the top level of the
            // agenda.
            return new InsertionLocation();
        }
        return getFollowingLocation(agenda, node, selectedNode);
    }

    /**
     * Whether the agenda library can be viewed in this room.
     * 
     * @return true if the agenda library can be used in this room
     */
    private boolean canViewLibrary()
    {
        return isChair();
    }

    /**
     * Whether an individual agenda can be edited in this room.
     * 
     * @return true if an agenda can be edited
     */
    private boolean canEditAgenda()
    {
        return (!client.isConnected() || isChair());
    }

    /**
     * Whether the current agenda can be viewed by all, or only moderators.
     * 
     * @return true if the agenda is viewable by everyone
     */
    boolean isViewableByEveryone()
    {
        // clients can be null, and then the agenda counts as moderator only.
        if (clients == null)
        {
            return false;
        }
        // An unset property counts as moderator only.
        byte view = clients.getProperty("agenda.viewability", (byte) 1);
        return (view == 2);
    }

    /**
     * Generates a new download ID.
     * 
     * @return long a new download ID
     */
    private static long newDownloadID()
    {
        return System.currentTimeMillis();
    }

    /**
     * Generates a new upload ID.
     * 
     * @return long a new upload ID
     */
    private synchronized long newUploadID()
    {
        // IDs start at 1 and are unique within this bean.
        long id = nextUploadID;
        ++nextUploadID;
        return id;
    }

    /**
     * Generates a "comparable" key for use in a hashmap.
     * 
     * @param downloadID the download's ID
     * @return Object a hashmap key based on the download ID
     */
    private static Object makeDownloadKey(long downloadID)
    {
        // Both requestedDownloads and downloads use this string form of the ID as their key.
        return String.valueOf(downloadID);
    }

    /**
     * Provides the user display name of an attendee.
     * 
     * @param address the client's address
     * @return String the user's name, or null if the user was not recorded
     */
    String getClientName(short address)
    {
        ClientInfo ci = clients.get(address);
        return ci != null ? ci.getDisplayName() : null;
    }

    /**
     * Whether this client is connected.
     * 
     * @return boolean whether the client is connected
     */
    boolean isOnline()
    {
        return client.isConnected();
    }

    /**
     * Determines whether a client corresponds with this computer.
     * 
     * @param address the client's network address
     * @return boolean whether the client corresponds to this computer
     */
    boolean isMe(short address)
    {
        // Offline, every address counts as this client.
        return (!client.isConnected() || client.getAddress() == address);
    }

    /**
     * Determines whether this client is the chair.
     * 
     * @return boolean whether this client is the chair
     */
    boolean isChair()
    {
        return ChairProtocol.getChair(clients).isMe();
    }

    /**
     * Obtains the icon for an agenda item.
     * 
     * @param item the agenda item related to the icon desired
     * @return Icon the item's iconic representation, or null
     */
    Icon getIcon(AgendaItem item)
    {
        if (item instanceof AgendaAction)
        {
            AgendaAction act = (AgendaAction)item;
            String cmdName = act.getCommandName();
            Icon icon = (Icon)cachedIcons.get(cmdName);
            if (icon != null)
            {
                return icon;
            }

            if (act.isCompoundAction())
            {
                icon = i18n.getIcon("AgendaBean.compoundActionIcon");
            }
            else
            {
                ActionInfo info = Actions.getAction(cmdName);
                if (info != null)
                {
                    icon = info.getIcon();
                }
            }
            // Null results are cached too, so an unknown command name is looked up only once.
            cachedIcons.put(cmdName, icon);
            return icon;
        }
        return null;
    }

    /**
     * Changes the bean's current view/mode.
     * 
     * @param view one of VIEW_*
     */
    void setView(int view)
    {
        int oldView = this.view;
        this.view = view;
        switch (view)
        {
            case VIEW_LIBRARY:
                showLibrary();
                break;
            case VIEW_EDITOR:
                showEditor();
                break;
            case VIEW_CONTROLLER:
                showController();
                break;
        }
        updateWindowModified();
        firePropertyChange(PROP_VIEW, oldView, view);
    }

    /**
     * Retrieves the current view/mode.
     * 
     * @return one of VIEW_*
     */
    int getView()
    {
        return view;
    }

    /**
     * Switches to the library display.
     */
    private void showLibrary()
    {
        // Stop listening to browsing changes
        if (editorPanel.isVisible())
        {
            // Only one panel feeds the targeted agendas at a time: its listeners are removed here
            // and the library's are added below.
            editorPanel.removePropertyChangeListener("agenda", this);
            editorPanel.removePropertyChangeListener("selectedItems", this);
        }

        // Display the library
        if (!libraryPanel.isVisible())
        {
            cardLayout.show(center, CARD_LIBRARY);
        }

        // Adjust tool bar
        if (toolBar.getView() != ToolBar.VIEW_LIBRARY)
        {
            toolBar.setView(ToolBar.VIEW_LIBRARY);
        }

        // Restore the normal window size
        if (!center.isVisible())
        {
            center.setVisible(true);

            Window w = SwingUtilities.getWindowAncestor(this);
            if (w != null)
            {
                // The center is hidden only by showController, which always stores normalSize
                // first.
                w.setSize(normalSize);
                normalSize = null;
            }
            if (w instanceof JDialog)
            {
                ((JDialog)w).setResizable(true);
            }
            else if (w instanceof JFrame)
            {
                ((JFrame)w).setResizable(true);
            }
        }

        // Functions now impact selections in the library list
        libraryPanel.addPropertyChangeListener("selectedAgendas", this);
        setTargetedAgendas(libraryPanel.getSelectedAgendas());

        updateWindowTitle();
    }

    /**
     * Switches to the editor display.
     */
    private void showEditor()
    {
        boolean switchingToEditor = false;
        if (libraryPanel.isVisible())
        {
            // Stop listening to library selection changes
            libraryPanel.removePropertyChangeListener("selectedAgendas", this);
            switchingToEditor = true;
        }

        // Display the editor
        if (!editorPanel.isVisible())
        {
            cardLayout.show(center, CARD_EDITOR);
        }

        // Adjust tool bar
        if (toolBar.getView() != ToolBar.VIEW_EDITOR)
        {
            toolBar.setView(ToolBar.VIEW_EDITOR);
        }

        // Restore the normal window size
        if (!center.isVisible())
        {
            center.setVisible(true);

            Window w = SwingUtilities.getWindowAncestor(this);
            if (w instanceof JDialog)
            {
                ((JDialog)w).setResizable(true);
            }
            else if (w instanceof JFrame)
            {
                ((JFrame)w).setResizable(true);
            }

            if (w != null)
            {
                // The window is restored only if a size was remembered.
                if (normalSize != null)
                {
                    w.setSize(normalSize);
                }
                normalSize = null;
            }
        }

        if (switchingToEditor)
        {
            // Functions now impact selections in the agenda
            editorPanel.addPropertyChangeListener("agenda", this);
            editorPanel.addPropertyChangeListener("selectedItems", this);
            Agenda ag = editorPanel.getAgenda();
            Agenda[] ags = (ag != null ? new Agenda[] {ag} : null);
            setTargetedAgendas(ags);
        }

        updateWindowTitle();
    }

    /**
     * Switches to the controller display.
     */
    private void showController()
    {
        boolean switchingToEditor = false;
        if (libraryPanel.isVisible())
        {
            // Stop listening to library selection changes
            libraryPanel.removePropertyChangeListener("selectedAgendas", this);
            switchingToEditor = true;
        }

        // Display the controller
        if (!editorPanel.isVisible())
        {
            cardLayout.show(center, CARD_EDITOR);
        }

        // Adjust tool bar
        if (toolBar.getView() != ToolBar.VIEW_CONTROLLER)
        {
            toolBar.setView(ToolBar.VIEW_CONTROLLER);
        }

        // Let modal window resize itself down
        if (center.isVisible())
        {
            center.setVisible(false);

            Window w = SwingUtilities.getWindowAncestor(this);
            if (w instanceof JDialog)
            {
                ((JDialog)w).setResizable(false);
            }
            else if (w instanceof JFrame)
            {
                ((JFrame)w).setResizable(false);
            }

            if (w != null)
            {
                // The full size is kept before pack() shrinks the window to the tool bar.
                // showLibrary and showEditor restore it, and savePreferences stores it instead of
                // the shrunken size.
                normalSize = w.getSize();
                w.pack();
            }
        }

        if (switchingToEditor)
        {
            // Functions now impact selections in the agenda
            editorPanel.addPropertyChangeListener("agenda", this);
            editorPanel.addPropertyChangeListener("selectedItems", this);
            Agenda ag = editorPanel.getAgenda();
            Agenda[] ags = (ag != null ? new Agenda[] {ag} : null);
            setTargetedAgendas(ags);
        }

        updateWindowTitle();
    }

    /**
     * Retrieves the agendas targeted by the user, which changes depending on
     * what part of the user-interface is showing.
     * 
     * @return the agendas on which the user wants to take actions
     */
    Agenda[] getTargetedAgendas()
    {
        if (libraryPanel != null && libraryPanel.isVisible())
        {
            return libraryPanel.getSelectedAgendas();
        }
        else if (editorPanel != null)
        {
            Agenda ag = editorPanel.getAgenda();
            if (ag != null)
            {
                return new Agenda[] {ag};
            }
        }
        return null;
    }

    /**
     * Adjusts the agendas targeted by the user.
     * 
     * @param agendas the agendas on which the user wants to take actions
     */
    private void setTargetedAgendas(Agenda[] agendas)
    {
        boolean same = true;
        if (agendas != null || targetedAgendas != null)
        {
            if ((agendas == null && targetedAgendas != null) ||
                    (agendas != null && targetedAgendas == null) ||
                    (agendas.length != targetedAgendas.length))
            {
                same = false;
            }
            else
            {
                for (int i = 0; i < agendas.length; i++)
                {
                    for (int j = 0; j < targetedAgendas.length; j++)
                    {
                        if (agendas[i] != targetedAgendas[j])
                        {
                            same = false;
                            break;
                        }
                    }
                }
            }
        }
        if (!same)
        {
            Agenda[] oldAgendas = targetedAgendas;
            targetedAgendas = agendas;
            firePropertyChange(PROP_TARGETED_AGENDAS, oldAgendas, agendas);
        }
    }

    /**
     * Retrieves the agenda items targeted by the user, which changes depending
     * on what part of the user-interface is showing.
     * 
     * @return the agenda items on which the user wants to take actions
     */
    AgendaItem[] getTargetedItems()
    {
        if (editorPanel != null && editorPanel.isVisible())
        {
            return editorPanel.getSelectedItems();
        }
        return null;
    }

    /**
     * Adjusts the agenda items targeted by the user.
     * 
     * @param targetedItems the agenda items on which the user wants to take
     *            actions
     */
    private void setTargetedItems(AgendaItem[] targetedItems)
    {
        AgendaItem[] oldItems = this.targetedItems;
        this.targetedItems = targetedItems;
        firePropertyChange(PROP_TARGETED_ITEMS, oldItems, targetedItems);
    }

    /**
     * Listens to key properties in other objects.
     * 
     * @param e the event describing the property that changed
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        String prop = e.getPropertyName();
        if (prop.equals("agenda"))
        {
            Agenda ag = (Agenda)e.getNewValue();
            Agenda[] ags = (ag != null ? new Agenda[] {ag} : null);
            setTargetedAgendas(ags);
        }
        else if (prop.equals("selectedItems"))
        {
            setTargetedItems((AgendaItem[])e.getNewValue());
        }
        else if (prop.equals("selectedAgendas"))
        {
            setTargetedAgendas((Agenda[])e.getNewValue());
        }
        else if (prop.equals(PROP_WINDOW_TITLE))
        {
            updateWindowTitle();
        }
        else if (prop.equals("agenda.viewability"))
        {
            // During playback, and live for non-chairs, viewability decides whether the active
            // agenda is shown or the module is hidden.
            if (client.isPlayback() || !isChair())
            {
                if (isViewableByEveryone())
                {
                    Agenda ag = library.getActiveAgenda();
                    if (ag != null)
                    {
                        performEditAgenda(ag);
                    }
                }
                else
                {
                    module.setVisible(false);
                }
            }
        }
    }

    /**
     * Called when a chair has been added somewhere in the room.
     * 
     * @param e the event that describes the chair change
     */
    public void chairAdded(ChairEvent e)
    {
        if (e.clientIsMe())
        {
            // Display the library when the moderator starts
            if (editorPanel.getAgenda() == null)
            {
                setView(VIEW_LIBRARY);
            }
            // The library is shown only when no agenda is already open in the editor.
            firePropertyChange(PROP_MODERATOR, false, true);
        }
    }

    /**
     * Called when a chair has been removed.
     * 
     * @param e the event that describes the chair change
     */
    public void chairRemoved(ChairEvent e)
    {
        if (e.clientIsMe())
        {
            // Hide the module when the moderator stops
            if (!isViewableByEveryone())
            {
                // A former moderator keeps the window only while the agenda is viewable by
                // everyone.
                module.setVisible(false);
            }
            firePropertyChange(PROP_MODERATOR, true, false);
        }
    }

    /**
     * Called when the state of the channel has changed.
     * 
     * @param e describes the state of the channel
     */
    public void channelStateChanged(ChannelEvent e)
    {
        // Cancel any uploads in progress
        synchronized (uploads)
        {
            Iterator itr = uploads.keySet().iterator();
            while (itr.hasNext())
            {
                Long id = (Long)itr.next();

                AgendaUpload ul = (AgendaUpload)uploads.get(id);
                ul.cancel();
            }
            // All uploads are canceled when the channel state changes, and the map is emptied.
            uploads.clear();
        }

        // Cancel any downloads in progress
        synchronized (downloads)
        {
            Iterator itr = downloads.values().iterator();
            while (itr.hasNext())
            {
                try
                {
                    Download dl = (Download)itr.next();
                    dl.halt();
                    // A download that fails to halt stays in the map, and the error is logged.
                    itr.remove();
                }
                catch (IOException ex)
                {
                    Debug.error(this, "channelStateChanged", ex.toString()); //$NON-NLS-1$
                }
            }
        }

        // Notify the library of the loss of the server
        library.removeAllAgendas((short) -32767);

        // Update the active view if connected
        if (e.getState() == 1)
        {
            // All agendas are dropped before the view changes, since the previous server's agendas
            // no longer apply.
            setView(VIEW_EDITOR);
        }
    }

    /**
     * Called when data is received from the channel.
     * 
     * @param evt an event describing the data received
     */
    public void onChannelData(ChannelDataEvent evt)
    {
        DataInputStream in = null;
        try
        {
            in = evt.read();
            // Command numbers match the byte each send method passes to
            // ChannelDataEvent.getInstance. Unknown commands are ignored.
            switch (evt.getCommand())
            {
                case 1:
                    receiveNewAgendaMessage(in);
                    break;
                case 2:
                    receiveChangeAgendaMessage(in);
                    break;
                case 3:
                    receiveDeleteAgendaMessage(in);
                    break;
                case 4:
                    receiveNewItemMessage(in);
                    break;
                case 5:
                    receiveChangeItemMessage(in);
                    break;
                case 6:
                    receiveDeleteItemMessage(in);
                    break;
                case 7:
                    receiveUploadAgendaMessage(in);
                    break;
                case 8:
                    receiveDownloadAgendaMessage(in);
                    break;
                case 9:
                    receiveDefineAgendaMessage(in);
                    break;
                case 11:
                    receiveActivateAgendaMessage(in);
                    break;
                case 12:
                    receiveDeactivateAgendaMessage(in);
                    break;
                case 13:
                    receiveAutoloadAgendaMessage(in);
                    break;
                case 14:
                    receiveRequestEditAgendaMessage(in);
                    break;
                case 15:
                    receiveRespondEditAgendaMessage(in);
                    break;
                case 16:
                    receiveEditAgendaMessage(in);
                    break;
                case 17:
                    receiveStartTimerMessage(in);
                    break;
                case 18:
                    receiveStopTimerMessage(in);
                    break;
            }
        }
        catch (IOException ex)
        {
            Debug.error(this, "onChannelData", ex.toString()); //$NON-NLS-1$
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    // Closing the stream is best effort. A failure here cannot undo a message that
                    // was already handled.
                    in.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
    }

    /**
     * Sends a "new agenda" message.
     * 
     * @param agendaName the name of the new agenda
     * @throws IOException if a streaming problem occurs
     */
    private void sendNewAgendaMessage(String agendaName) throws IOException
    {
        ChannelDataEvent e = ChannelDataEvent.getInstance(this,
            (short) 0, (byte) 1);
        DataOutputStream out = null;
        try
        {
            out = e.write();
            out.writeUTF(agendaName);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        fireChannelData(e);
    }

    /**
     * Sends a "change agenda" message.
     * 
     * @param agenda the agenda being changed
     * @param property the property to be changed
     * @param value the value of the property being changed
     * @throws IOException if a streaming problem occurs
     */
    private void sendChangeAgendaMessage(Agenda agenda, String property, String value)
        throws IOException
    {
        ChannelDataEvent e = ChannelDataEvent.getInstance(this,
            (short) 0, (byte) 2);
        DataOutputStream out = null;
        try
        {
            out = e.write();
            out.writeInt(agenda.getID());
            out.writeUTF(AgendaProtocol.formatProperty(property, value));
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        fireChannelData(e);
    }

    /**
     * Sends a "delete agenda" message.
     * 
     * @param agenda the agenda to delete
     * @throws IOException if a streaming problem occurs
     */
    private void sendDeleteAgendaMessage(Agenda agenda) throws IOException
    {
        ChannelDataEvent e = ChannelDataEvent.getInstance(this,
            (short) 0, (byte) 3);
        DataOutputStream out = null;
        try
        {
            out = e.write();
            out.writeInt(agenda.getID());
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        fireChannelData(e);
    }

    /**
     * Sends a "new item" message.
     * 
     * @param agenda the agenda into which the new item is being inserted
     * @param item the agenda item being added
     * @param parent the parent of the of the item
     * @param index the insertion index within the parent group, or -1 to insert
     *            at the end
     * @throws IOException if a streaming problem occurs
     */
    private void sendNewItemMessage(Agenda agenda, AgendaItem item,
                                    AgendaItem parent, int index)
        throws IOException
    {
        ChannelDataEvent e = ChannelDataEvent.getInstance(this,
            (short) 0, (byte) 4);
        DataOutputStream out = null;
        try
        {
            out = e.write();
            out.writeInt(agenda.getID());
            // -1 stands for the top level of the agenda, as receiveNewItemMessage expects.
            out.writeInt(parent != null ? parent.getID() : -1);
            out.writeInt(index);
            if (item instanceof AgendaFile)
            {
                out.writeUTF("file");
            }
            else if (item instanceof AgendaTopic)
            {
                out.writeUTF("topic");
            }
            else if (item instanceof AgendaText)
            {
                out.writeUTF("text");
            }
            else if (item instanceof AgendaAction)
            {
                out.writeUTF("action");
            }

            if (item instanceof AgendaFile)
            {
                sendNewItemProperty(item, "autoload", out);
                sendNewItemProperty(item, "autoload", out);
                sendNewItemProperty(item, "command", out);
                sendNewItemProperty(item, "name", out);
                sendNewItemProperty(item, "path", out);
                String[] names = ((AgendaFile)item).getCommandParameterNames();
                for (int i = 0; i < names.length; i++)
                {
                    String prop = AgendaProtocol.formatParameterName("parameter",
                        names[i]);
                    sendNewItemProperty(item, prop, out);
                }
            }
            else if (item instanceof AgendaTopic)
            {
                sendNewItemProperty(item, "name", out);
                sendNewItemProperty(item, "covered", out);
                sendNewItemProperty(item, "note", out);
                sendNewItemProperty(item, "duration", out);
            }
            else if (item instanceof AgendaAction)
            {
                sendNewItemProperty(item, "command", out);
                sendNewItemProperty(item, "covered", out);
                sendNewItemProperty(item, "description", out);
                sendNewItemProperty(item, "note", out);
                sendNewItemProperty(item, "duration", out);
                String[] names = ((AgendaAction)item).getCommandParameterNames();
                for (int i = 0; i < names.length; i++)
                {
                    String prop = AgendaProtocol.formatParameterName("parameter",
                        names[i]);
                    sendNewItemProperty(item, prop, out);
                }
            }
            else if (item instanceof AgendaText)
            {
                sendNewItemProperty(item, "covered", out);
                sendNewItemProperty(item, "duration", out);
                sendNewItemProperty(item, "text", out);
            }
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        fireChannelData(e);
    }

    /**
     * Sends a single new agenda item property. Skips the property if the
     * property is not found in the item.
     * 
     * @param item the item whose property should be sent
     * @param property the property to send
     * @param out the stream in which to write the property
     * @throws IOException if a streaming problem occurs
     */
    private void sendNewItemProperty(AgendaItem item, String property,
                                     DataOutputStream out)
        throws IOException
    {
        String value = AgendaProtocol.getProperty(item, property);
        // Null or empty values are not written at all. The receiving side leaves those properties
        // at the new item's defaults.
        if (value != null && value.length() != 0)
        {
            out.writeUTF(AgendaProtocol.formatProperty(property, value));
        }
    }

    /**
     * Sends a "change item" message.
     * 
     * @param agenda the agenda whose item is being changed
     * @param item the agenda item being changed
     * @param property the property being changing
     * @param value the new value of the property being changed
     * @throws IOException if a streaming problem occurs
     */
    private void sendChangeItemMessage(Agenda agenda, AgendaItem item, String property,
                                       String value)
        throws IOException
    {
        ChannelDataEvent e = ChannelDataEvent.getInstance(this,
            (short) 0, (byte) 5);
        DataOutputStream out = null;
        try
        {
            out = e.write();
            out.writeInt(agenda.getID());
            out.writeInt(item.getID());
            out.writeUTF(AgendaProtocol.formatProperty(property, value));
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        fireChannelData(e);
    }

    /**
     * Sends a "delete item" message.
     * 
     * @param agenda the agenda whose item is being deleted
     * @param item the item to delete
     * @throws IOException if a streaming problem occurs
     */
    private void sendDeleteItemMessage(Agenda agenda, AgendaItem item)
        throws IOException
    {
        ChannelDataEvent e = ChannelDataEvent.getInstance(this,
            (short) 0, (byte) 6);
        DataOutputStream out = null;
        try
        {
            out = e.write();
            out.writeInt(agenda.getID());
            out.writeInt(item.getID());
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        fireChannelData(e);
    }

    /**
     * Sends an "upload agenda" request message.
     * 
     * @param uploadID the transfer ID returned by newUploadID()
     * @param agendaName the name of the agenda
     * @param size the size of the file
     * @throws IOException if a streaming problem occurs
     */
    private void sendUploadAgendaRequestMessage(long uploadID, String agendaName,
                                                long size)
        throws IOException
    {
        ChannelDataEvent e = ChannelDataEvent.getInstance(this,
            (short) 0, (byte) 7);
        DataOutputStream out = null;
        try
        {
            out = e.write();
            out.writeLong(uploadID);
            // Upload sub-messages: 1 requests, 3 carries data, 4 asks for an acknowledgement, 5
            // completes with a checksum, and 6 cancels.
            out.writeByte(1);
            out.writeUTF(agendaName);
            out.writeLong(size);
            // The size is written last; the server uses it for the transfer.
            out.flush();
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        fireChannelData(e);
    }

    /**
     * Sends an "upload agenda" data message.
     * 
     * @param uploadID the transfer ID returned by newUploadID()
     * @param buffer the data to send
     * @param offset the buffer offset of the data to send
     * @param length the amount of data, in bytes, to send
     * @throws IOException if a streaming problem occurs
     */
    private void sendUploadAgendaDataMessage(long uploadID, byte[] buffer,
                                             int offset, int length)
        throws IOException
    {
        ChannelDataEvent e = ChannelDataEvent.getInstance(this,
            (short) 0, (byte) 7);
        DataOutputStream out = null;
        try
        {
            out = e.write();
            out.writeLong(uploadID);
            out.writeByte(3);
            out.write(buffer, offset, length);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        // Data, acknowledgement, complete and cancel messages all use this four-argument
        // fireChannelData form; the request uses the plain one.
        fireChannelData(0, e, true, (byte) -2);
    }

    /**
     * Sends an "upload agenda" acknowledgement request message.
     * 
     * @param uploadID the transfer ID returned by newUploadID()
     * @throws IOException if a streaming problem occurs
     */
    private void sendUploadAgendaAckMessage(long uploadID)
        throws IOException
    {
        ChannelDataEvent e = ChannelDataEvent.getInstance(this,
            (short) 0, (byte) 7);
        DataOutputStream out = null;
        try
        {
            out = e.write();
            out.writeLong(uploadID);
            out.writeByte(4);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        fireChannelData(0, e, true, (byte) -2);
    }

    /**
     * Sends an "upload agenda" complete message.
     * 
     * @param uploadID the transfer ID returned by newUploadID()
     * @param crc32 the CRC32 checksum of the transfer
     * @throws IOException if a streaming problem occurs
     */
    private void sendUploadAgendaCompleteMessage(long uploadID, long crc32)
        throws IOException
    {
        ChannelDataEvent e = ChannelDataEvent.getInstance(this,
            (short) 0, (byte) 7);
        DataOutputStream out = null;
        try
        {
            out = e.write();
            out.writeLong(uploadID);
            out.writeByte(5);
            out.writeLong(crc32);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        fireChannelData(0, e, true, (byte) -2);
    }

    /**
     * Sends an "upload agenda" cancel message.
     * 
     * @param uploadID the transfer ID returned by newUploadID()
     * @throws IOException if a streaming problem occurs
     */
    private void sendUploadAgendaCancelMessage(long uploadID)
        throws IOException
    {
        ChannelDataEvent e = ChannelDataEvent.getInstance(this,
            (short) 0, (byte) 7);
        DataOutputStream out = null;
        try
        {
            out = e.write();
            out.writeLong(uploadID);
            out.writeByte(6);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        fireChannelData(0, e, true, (byte) -2);
    }

    /**
     * Sends a "download agenda" request message.
     * 
     * @param downloadID the download ID returned by newDownloadID()
     * @param agenda the agenda to download
     * @param file the file to which the agenda should be downloaded
     * @throws IOException if a streaming problem occurs
     */
    private void sendDownloadAgendaRequestMessage(long downloadID, Agenda agenda,
                                                  File file)
        throws IOException
    {
        ChannelDataEvent e = ChannelDataEvent.getInstance(this,
            (short) 0, (byte) 8);
        DataOutputStream out = null;
        String requestedPath = file.getAbsolutePath();
        synchronized (requestedDownloads)
        {
            // The destination is recorded before the request goes out, so the server's start reply
            // always finds it.
            requestedDownloads.put(makeDownloadKey(downloadID), requestedPath);
        }
        try
        {
            out = e.write();
            out.writeLong(downloadID);
            out.writeByte(1);
            out.writeInt(agenda.getID());
            out.writeUTF(requestedPath);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        fireChannelData(e);
    }

    /**
     * Sends a "download agenda" cancel message.
     * 
     * @param downloadID the download ID returned by newDownloadID()
     * @throws IOException if a streaming problem occurs
     */
    private void sendDownloadAgendaCancelMessage(long downloadID)
        throws IOException
    {
        ChannelDataEvent e = ChannelDataEvent.getInstance(this,
            (short) 0, (byte) 8);
        DataOutputStream out = null;
        try
        {
            out = e.write();
            out.writeLong(downloadID);
            out.writeByte(6);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        fireChannelData(e);
    }

    /**
     * Sends a "define agenda" message.
     * 
     * @param agenda the agenda to load
     * @throws IOException if a streaming problem occurs
     */
    private void sendDefineAgendaMessage(Agenda agenda) throws IOException
    {
        ChannelDataEvent e = ChannelDataEvent.getInstance(this,
            (short) 0, (byte) 9);
        DataOutputStream out = null;
        try
        {
            out = e.write();
            out.writeInt(agenda.getID());
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        fireChannelData(e);
    }

    /**
     * Sends a "undefine agenda" message.
     * 
     * @param agenda the agenda to unload
     * @throws IOException if a streaming problem occurs
     */
    private void sendUndefineAgendaMessage(Agenda agenda) throws IOException
    {
        ChannelDataEvent e = ChannelDataEvent.getInstance(this,
            (short) 0, (byte) 10);
        DataOutputStream out = null;
        try
        {
            out = e.write();
            out.writeInt(agenda.getID());
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        fireChannelData(e);
    }

    /**
     * Sends an "activate agenda" message.
     * 
     * @param agenda the agenda to activate
     * @throws IOException if a streaming problem occurs
     */
    private void sendActivateAgendaMessage(Agenda agenda) throws IOException
    {
        ChannelDataEvent e = ChannelDataEvent.getInstance(this,
            (short) 0, (byte) 11);
        DataOutputStream out = null;
        try
        {
            out = e.write();
            out.writeInt(agenda.getID());
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        fireChannelData(e);
    }

    /**
     * Sends an "deactivate agenda" message.
     * 
     * @param agenda the agenda to deactivate
     * @throws IOException if a streaming problem occurs
     */
    private void sendDeactivateAgendaMessage(Agenda agenda) throws IOException
    {
        ChannelDataEvent e = ChannelDataEvent.getInstance(this,
            (short) 0, (byte) 12);
        DataOutputStream out = null;
        try
        {
            out = e.write();
            out.writeInt(agenda.getID());
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        fireChannelData(e);
    }

    /**
     * Sends an autoload agenda message.
     * 
     * @param agenda the agenda to autoload
     * @throws IOException if a streaming problem occurs
     */
    private void sendAutoloadAgendaMessage(Agenda agenda) throws IOException
    {
        ChannelDataEvent e = ChannelDataEvent.getInstance(this,
            (short) 0, (byte) 13);
        DataOutputStream out = null;
        try
        {
            out = e.write();
            out.writeInt(agenda.getID());
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        fireChannelData(e);
    }

    /**
     * Sends a request edit agenda message.
     * 
     * @param agenda the agenda to request editing of
     * @throws IOException if a streaming problem occurs
     */
    private void sendRequestEditAgendaMessage(Agenda agenda) throws IOException
    {
        ChannelDataEvent e = ChannelDataEvent.getInstance(this,
            (short) 0, (byte) 14);
        DataOutputStream out = null;
        try
        {
            out = e.write();
            out.writeInt(agenda.getID());
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        fireChannelData(e);
    }

    /**
     * Sends a respond edit agenda message.
     * 
     * @param agenda the agenda whose editing was requested
     * @param granted if editing is allowed for the requester
     * @param requester the client that requested editing
     * @throws IOException if a streaming problem occurs
     */
    private void sendRespondEditAgendaMessage(Agenda agenda, boolean granted,
                                              short requester)
        throws IOException
    {
        ChannelDataEvent e = ChannelDataEvent.getInstance(this,
            (short) 0, (byte) 15);
        DataOutputStream out = null;
        try
        {
            out = e.write();
            out.writeInt(agenda.getID());
            out.writeBoolean(granted);
            // The requester is echoed back so the reply reaches the client that asked.
            out.writeShort(requester);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        fireChannelData(e);
    }

    /**
     * Sends a "start node timer" message.
     * 
     * @param agenda the node's agenda
     * @param node the node to start
     * @throws IOException if a streaming problem occurs
     */
    private void sendStartTimerMessage(Agenda agenda, AgendaNode node)
        throws IOException
    {
        ChannelDataEvent e = ChannelDataEvent.getInstance(this,
            (short) 0, (byte) 17);
        DataOutputStream out = null;
        try
        {
            out = e.write();
            out.writeInt(agenda.getID());
            out.writeInt(node.getID());
            // The node's duration is sent along, and receivers pass it to startTimer.
            out.writeInt(node.getDuration());
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        fireChannelData(e);
    }

    /**
     * Sends a "stop node timer" message.
     * 
     * @param agenda the node's agenda
     * @param node the node to stop
     * @throws IOException if a streaming problem occurs
     */
    private void sendStopTimerMessage(Agenda agenda, AgendaNode node)
        throws IOException
    {
        ChannelDataEvent e = ChannelDataEvent.getInstance(this,
            (short) 0, (byte) 18);
        DataOutputStream out = null;
        try
        {
            out = e.write();
            out.writeInt(agenda.getID());
            out.writeInt(node.getID());
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        fireChannelData(e);
    }

    /**
     * Sends an "edit agenda" message.
     * 
     * @param agenda the agenda to loan
     * @param editor the client that will borrow it
     * @throws IOException if a streaming problem occurs
     */
    private void sendEditAgendaMessage(Agenda agenda, short editor)
        throws IOException
    {
        ChannelDataEvent e = ChannelDataEvent.getInstance(this,
            (short) 0, (byte) 16);
        DataOutputStream out = null;
        try
        {
            out = e.write();
            out.writeInt(agenda.getID());
            out.writeShort(editor);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        fireChannelData(e);
    }

    /**
     * Receives a "new agenda" message.
     * 
     * @param in the data being received
     * @throws IOException if an error occurs while parsing from the stream
     */
    private void receiveNewAgendaMessage(DataInputStream in) throws IOException
    {
        int agendaID = in.readInt();
        String agendaName = in.readUTF();
        // The incoming layout differs from what sendNewAgendaMessage writes: an agenda ID precedes
        // the name and a requester address follows it.
        short requester = in.readShort();
        performNewAgenda(agendaID, agendaName, requester);
    }

    /**
     * Receives a "change agenda" message.
     * 
     * @param in the data being received
     * @throws IOException if an error occurs while parsing from the stream
     */
    private void receiveChangeAgendaMessage(DataInputStream in) throws IOException
    {
        int agendaID = in.readInt();
        String property = in.readUTF();

        // Reject changes to agendas that aren't known to this client
        Agenda ag = library.getAgendaByID(agendaID);
        if (ag == null)
        {
            return;
        }

        String[] pair = AgendaProtocol.parseProperty(property);
        if (pair == null)
        {
            return;
        }
        String name = pair[0];
        String value = pair[1];

        performChangeAgenda(ag, name, value);
    }

    /**
     * Receives a "delete agenda" message.
     * 
     * @param in the data being received
     * @throws IOException if an error occurs while parsing from the stream
     */
    private void receiveDeleteAgendaMessage(DataInputStream in) throws IOException
    {
        int agendaID = in.readInt();
        // Unlike the outgoing message, the incoming one carries a requester address after the
        // agenda ID.
        short requester = in.readShort();
        performDeleteAgenda(agendaID, requester);
    }

    /**
     * Receives a "new item" message.
     * 
     * @param in the data being received
     * @throws IOException if an error occurs while parsing from the stream
     */
    private void receiveNewItemMessage(DataInputStream in) throws IOException
    {
        int agendaID = in.readInt();
        int parentID = in.readInt();
        int index = in.readInt();
        int itemID = in.readInt();
        String itemType = in.readUTF();

        // Capture all of the properties to ensure they'll all be loaded
        ArrayList properties = new ArrayList();
        try
        {
            while (true)
            {
                // Properties have no count. The end of the message data is the only terminator, so
                // this loop must run last and read to EOF.
                String property = in.readUTF();
                properties.add(property);
            }
        }
        catch (EOFException ex)
        {
            // All done reading properties
        }

        // Reject changes to agendas that aren't known to this client
        Agenda ag = library.getAgendaByID(agendaID);
        if (ag == null)
        {
            return;
        }

        // Get the parent node (none means the top level of the agenda)
        AgendaItem parent = null;
        if (parentID != -1)
        {
            parent = ag.getItemByID(parentID);
            if (parent == null)
            {
                return;
            }
        }

        // Create and initialize the new node
        synchronized (ag)
        {
            AgendaItem item;
            if (itemType.equals("file"))
            {
                item = new AgendaFile();
            }
            else if (itemType.equals("topic"))
            {
                item = new AgendaTopic();
            }
            else if (itemType.equals("text"))
            {
                item = new AgendaText();
            }
            else if (itemType.equals("action"))
            {
                item = new AgendaAction();
            }
            else
            {
                return;
            }

            item.setID(itemID);
            Iterator itr = properties.iterator();
            while (itr.hasNext())
            {
                String property = (String)itr.next();
                String[] pair = AgendaProtocol.parseProperty(property);
                if (pair == null)
                {
                    continue;
                }
                AgendaProtocol.setProperty(item, pair[0], pair[1]);
            }
            performNewItem(ag, item, parent, index);
        }
    }

    /**
     * Receives a "change item" message.
     * 
     * @param in the data being received
     * @throws IOException if an error occurs while parsing from the stream
     */
    private void receiveChangeItemMessage(DataInputStream in) throws IOException
    {
        int agendaID = in.readInt();
        int itemID = in.readInt();
        String property = in.readUTF();

        String[] pair = AgendaProtocol.parseProperty(property);
        if (pair == null)
        {
            return;
        }
        String name = pair[0];
        String value = pair[1];

        performChangeItem(agendaID, itemID, name, value);
    }

    /**
     * Receives a "delete item" message.
     * 
     * @param in the data being received
     * @throws IOException if an error occurs while parsing from the stream
     */
    private void receiveDeleteItemMessage(DataInputStream in) throws IOException
    {
        int agendaID = in.readInt();
        int itemID = in.readInt();

        // Reject changes to agendas that aren't known to this client
        Agenda ag = library.getAgendaByID(agendaID);
        if (ag == null)
        {
            return;
        }

        AgendaItem it = ag.getItemByID(itemID);
        if (it == null)
        {
            return;
        }

        performDeleteItem(ag, it);
    }

    /**
     * Receives an "upload agenda" message.
     * 
     * @param in the data being received
     * @throws IOException if an error occurs while parsing from the stream
     */
    private void receiveUploadAgendaMessage(DataInputStream in)
        throws IOException
    {
        // Obtain the upload's ID
        long uploadID = in.readLong();
        byte messageType = in.readByte();
        // The key must be a Long, matching the key stored by performUploadAgenda and cleanup.
        Object key = new Long(uploadID);

        AgendaUpload ul;
        switch (messageType)
        {
            // Reply to the request: the server assigns the agenda ID and the data transfer begins.
            case 2:
                // Obtain the confirmed agenda ID, and start transfer
                int agendaID = in.readInt();
                ul = (AgendaUpload)uploads.get(key);
                if (ul != null)
                {
                    ul.start(agendaID);
                }
                break;
            // Reply to an acknowledgement request; wakes the thread waiting in
            // AgendaUpload.waitFor.
            case 4:
                // Obtain the number of bytes received
                long receivedSize = in.readLong();
                ul = (AgendaUpload)uploads.get(key);
                if (ul != null)
                {
                    ul.ack(receivedSize);
                }
                break;
        }
    }

    /**
     * Receives a "download agenda" message.
     * 
     * @param in the data being received
     * @throws IOException if an error occurs while parsing from the stream
     */
    private void receiveDownloadAgendaMessage(DataInputStream in)
        throws IOException
    {
        // Obtain the download's ID
        long downloadID = in.readLong();
        byte messageType = in.readByte();
        Object key = makeDownloadKey(downloadID);

        Download dl;
        switch (messageType)
        {
            // Download sub-messages: 1 starts, 3 carries data, 5 finishes with a checksum, and 6
            // cancels.
            case 1:
                // Obtain the download file information
                int agendaID = in.readInt();
                String path = in.readUTF();
                long size = in.readLong();

                // Only accept downloads this client asked for, into the file it chose
                String requestedPath;
                synchronized (requestedDownloads)
                {
                    // Removing the entry means each request can start at most one download. A
                    // start message with an unknown or already used ID is ignored.
                    requestedPath = (String)requestedDownloads.remove(key);
                }
                if (requestedPath == null)
                {
                    return;
                }

                // Reject startup of agendas that aren't known to this client
                Agenda ag = library.getAgendaByID(agendaID);
                if (ag == null)
                {
                    return;
                }

                // The path read from the message only advances the stream. The file written is
                // always the one recorded when this client sent the request.
                dl = new Download(ag, requestedPath, size);

                downloads.put(key, dl);
                break;

            case 3:
                dl = (Download)downloads.get(key);
                if (dl != null)
                {
                    dl.receive(in);
                }
                break;

            // The checksum is read only when the download is known.
            case 5:
                dl = (Download)downloads.remove(key);
                if (dl != null)
                {
                    long crc32 = in.readLong();
                    dl.finish(crc32);
                }
                break;

            case 6:
                dl = (Download)downloads.remove(key);
                if (dl != null)
                {
                    dl.halt();
                }
                break;
        }
    }

    /**
     * Receives a "define agenda" message.
     * 
     * @param in the data being received
     * @throws IOException if an error occurs while parsing from the stream
     */
    private void receiveDefineAgendaMessage(DataInputStream in) throws IOException
    {
        int agendaID = in.readInt();

        // Reject changes to agendas that aren't known to this client
        Agenda ag = library.getAgendaByID(agendaID);
        if (ag == null)
        {
            return;
        }

        performDefineAgenda(ag, in);
    }

    /**
     * Receives an "activate agenda" message.
     * 
     * @param in the data being received
     * @throws IOException if an error occurs while parsing from the stream
     */
    private void receiveActivateAgendaMessage(DataInputStream in)
        throws IOException
    {
        int agendaID = in.readInt();
        short requester = in.readShort();

        // Ensure that a known agenda is being activated
        Agenda ag = library.getAgendaByID(agendaID);
        if (ag == null)
        {
            return;
        }

        // Ensure that the agenda is not already active
        if (library.isActiveAgenda(ag))
        {
            return;
        }

        // Activation is skipped when the agenda is already active, so a repeated message changes
        // nothing.
        library.activateAgenda(ag, requester);
    }

    /**
     * Receives an "deactivate agenda" message.
     * 
     * @param in the data being received
     * @throws IOException if an error occurs while parsing from the stream
     */
    private void receiveDeactivateAgendaMessage(DataInputStream in)
        throws IOException
    {
        int agendaID = in.readInt();
        short requester = in.readShort();

        // Ensure that a known agenda is being deactivated
        Agenda ag = library.getAgendaByID(agendaID);
        if (ag == null)
        {
            return;
        }

        library.deactivateAgenda(ag, requester);
    }

    /**
     * Receives an "autoload agenda" message.
     * 
     * @param in the data being received
     * @throws IOException if an error occurs while parsing from the stream
     */
    private void receiveAutoloadAgendaMessage(DataInputStream in)
        throws IOException
    {
        int agendaID = in.readInt();
        short requester = in.readShort();

        // Ensure that a known agenda is being autoloaded
        Agenda ag = library.getAgendaByID(agendaID);
        if (ag == null)
        {
            return;
        }

        // Ensure that the agenda is not already autoloaded
        if (library.isAgendaAutoloaded(ag))
        {
            // A repeated autoload message is ignored, so autoload files run once.
            return;
        }

        library.autoloadAgenda(ag, requester);
    }

    /**
     * Receives a "request edit agenda" message.
     * 
     * @param in the data being received
     * @throws IOException if an error occurs while parsing from the stream
     */
    private void receiveRequestEditAgendaMessage(DataInputStream in)
        throws IOException
    {
        int agendaID = in.readInt();
        short requester = in.readShort();

        // Ensure that the agenda is known
        Agenda ag = library.getAgendaByID(agendaID);
        if (ag == null)
        {
            return;
        }

        // Learn the name of the requester
        ClientInfo ci = clients.get(requester);
        if (ci == null)
        {
            return;
        }

        // Ask the user if they'll allow for the edit
        boolean granted = true;
        // Only an answer of 1 refuses. Any other result grants editing.
        int resp = ModalDialog.showConfirmDialogTimeout(10, this,
            i18n.getString("AgendaBean.controlRequestQuestion", ci.getDisplayName()),
            i18n.getString("AgendaBean.controlRequestTitle"),
            0, 3, null);
        if (resp == 1)
        {
            granted = false;
        }
        sendRespondEditAgendaMessage(ag, granted, requester);
    }

    /**
     * Receives a "respond edit agenda" message.
     * 
     * @param in the data being received
     * @throws IOException if an error occurs while parsing from the stream
     */
    private void receiveRespondEditAgendaMessage(DataInputStream in)
        throws IOException
    {
        int agendaID = in.readInt();
        boolean granted = in.readBoolean();
        short editor = in.readShort();

        // Learn the name of the responder
        ClientInfo ci = clients.get(editor);
        if (ci == null)
        {
            return;
        }

        // Let the user know if there was a refusal
        if (!granted)
        {
            ModalDialog.showMessageDialog(this,
                i18n.getString("AgendaBean.controlRequestRefusedMessage", ci.getDisplayName()),
                i18n.getString("AgendaBean.controlRequestRefusedTitle"),
                2);
        }
    }

    /**
     * Receives a "edit agenda" message.
     * 
     * @param in the data being received
     * @throws IOException if an error occurs while parsing from the stream
     */
    private void receiveEditAgendaMessage(DataInputStream in)
        throws IOException
    {
        int agendaID = in.readInt();
        short editor = in.readShort();

        // Ensure that the agenda whose editor is being updated is known
        Agenda ag = library.getAgendaByID(agendaID);
        if (ag == null)
        {
            return;
        }
        // Every client records the same editor. The editor gates in doTimeTracking and its
        // neighbours compare against this value.
        ag.setEditor(editor);
    }

    /**
     * Receives a "start timer" message.
     * 
     * @param in the data being received
     * @throws IOException if an error occurs while parsing from the stream
     */
    private void receiveStartTimerMessage(DataInputStream in)
        throws IOException
    {
        int agendaID = in.readInt();
        int nodeID = in.readInt();
        int duration = in.readInt();

        // Ignore timer events for unloaded agendas
        Agenda ag = library.getAgendaByID(agendaID);
        if (ag == null)
        {
            return;
        }

        // Ignore timer events for missing nodes
        AgendaItem it = ag.getItemByID(nodeID);
        // instanceof also rejects a null lookup and non-node items such as files.
        if (!(it instanceof AgendaNode))
        {
            return;
        }

        // Signal the timer to start
        ag.startTimer((AgendaNode)it, duration);
    }

    /**
     * Receives a "stop timer" message.
     * 
     * @param in the data being received
     * @throws IOException if an error occurs while parsing from the stream
     */
    private void receiveStopTimerMessage(DataInputStream in)
        throws IOException
    {
        int agendaID = in.readInt();
        int nodeID = in.readInt();

        // Ignore timer events for unloaded agendas
        Agenda ag = library.getAgendaByID(agendaID);
        if (ag == null)
        {
            return;
        }

        // Ignore timer events for missing nodes
        AgendaItem it = ag.getItemByID(nodeID);
        if (!(it instanceof AgendaNode))
        {
            return;
        }

        // Signal the timer to stop
        ag.stopTimer((AgendaNode)it);
    }

    /**
     * Creates a brand new empty agenda.
     * 
     * @param agendaID the agenda ID to use
     * @param agendaName the agenda name to use
     * @param requester the ID of the client that requested the new agenda
     * @throws IOException if a streaming problem occurred
     */
    private void performNewAgenda(int agendaID, String agendaName, short requester)
        throws IOException
    {
        // Don't duplicate an agenda that was already added
        if (agendaID != -1 && library.getAgendaByID(agendaID) != null)
        {
            return;
        }

        // Local agendas arrive with ID -1 and skip the duplicate check, so several local agendas
        // can exist side by side.
        Agenda ag = new Agenda(agendaName);
        ag.setID(agendaID);
        library.addAgenda(ag, requester);
    }

    /**
     * Uploads an agenda file to the server.
     * 
     * @param file the file to load as an agenda
     * @throws IOException if a streaming problem occurred
     */
    private void performUploadAgenda(File file) throws IOException
    {
        // Determine the name of the agenda
        String[] parts = AgendaUtils.parseFileName(file);

        // Upload the new agenda from the file
        Agenda ag = new Agenda(parts[0]);
        AgendaUpload ul = new AgendaUpload(ag, file);

        // Keep track of the upload
        uploads.put(new Long(ul.getID()), ul);

        // The agenda joins the library only when the server answers with its ID; see start(int).
        sendUploadAgendaRequestMessage(ul.getID(), ag.getName(), file.length());
    }

    /**
     * Opens an agenda from a local file.
     * 
     * @param file the file from which to read the agenda
     */
    private void performOpenAgenda(File file)
    {
        // Determine the name of the agenda
        String[] parts = AgendaUtils.parseFileName(file);

        // Load the new agenda from the file
        Agenda ag = new Agenda(parts[0], file);
        // Only the file is attached here. Loading happens through agendaAdded when the open
        // preference is set.
        library.addAgenda(ag, (short) -32767);
    }

    /**
     * Modifies a property in an agenda.
     * 
     * @param agenda the agenda to change
     * @param propertyName the name of the property to change
     * @param propertyValue the value to put into the property
     */
    private void performChangeAgenda(Agenda agenda, String propertyName,
                                     String propertyValue)
    {
        AgendaProtocol.setProperty(agenda, propertyName, propertyValue);
    }

    /**
     * Removes an agenda from this client.
     * 
     * @param agendaID the ID of the agenda to remove
     * @param requestor the user that desired the removal
     */
    private void performDeleteAgenda(int agendaID, short requestor)
    {
        // Remove it from the agenda library
        Agenda ag = library.getAgendaByID(agendaID);
        if (ag == null)
        {
            return;
        }
        library.removeAgenda(ag, requestor);
    }

    /**
     * Adds a node to the agenda.
     * 
     * @param agenda the agenda in which to add the new node
     * @param item the agenda item child that should be added
     * @param parent the parent group where the agenda item will be added
     * @param index the node's location within the parent group
     */
    private void performNewItem(Agenda agenda, AgendaItem item, AgendaItem parent,
                                int index)
    {
        if (item instanceof AgendaFile)
        {
            // An index of -1 appends, both for files and for nodes.
            agenda.addFile((AgendaFile)item, index);
        }
        else if (item instanceof AgendaNode)
        {
            AgendaNode node = (AgendaNode)item;
            // A node whose parent is neither a topic nor, for an action, an action is not added
            // anywhere.
            if (parent != null)
            {
                if (parent instanceof AgendaTopic)
                {
                    ((AgendaTopic)parent).addNode(node, index);
                }
                else if (parent instanceof AgendaAction && node instanceof AgendaAction)
                {
                    ((AgendaAction)parent).addAction((AgendaAction)node, index);
                }
            }
            else
            {
                agenda.addNode(node, index);
            }
        }
    }

    /**
     * Modifies a property in an agenda item.
     * 
     * @param agendaID the ID of the agenda to change
     * @param itemID the ID of the item in the agenda to change
     * @param propertyName the name of the property to change
     * @param propertyValue the value to put into the property
     */
    private void performChangeItem(int agendaID, int itemID, String propertyName,
                                   String propertyValue)
    {
        // Find the agenda and agenda item
        Agenda ag = library.getAgendaByID(agendaID);
        if (ag == null)
        {
            return;
        }
        AgendaItem it = ag.getItemByID(itemID);
        if (it == null)
        {
            return;
        }

        // Change the item
        AgendaProtocol.setProperty(it, propertyName, propertyValue);
    }

    /**
     * Removes an agenda item from an agenda.
     * 
     * @param agenda the agenda from which the node should be removed
     * @param item the agenda item to remove from the agenda
     */
    private void performDeleteItem(Agenda agenda, AgendaItem item)
    {
        if (item instanceof AgendaFile)
        {
            agenda.removeFile((AgendaFile)item);
        }
        else if (item instanceof AgendaNode)
        {
            // Figure out what node to select once removed
            AgendaNode node = (AgendaNode)item;
            AgendaItem parent = node.getParent();
            // The neighbour to select must be found before removal, while the node still has a
            // position. The node before is preferred, then the node after.
            AgendaNode sel = agenda.getNodeBefore(node, true);
            if (sel == null)
            {
                sel = agenda.getNodeAfter(node, true);
            }
            if (parent != null)
            {
                if (parent instanceof AgendaTopic)
                {
                    ((AgendaTopic)parent).removeNode(node);
                }
                else if (parent instanceof AgendaAction && node instanceof AgendaAction)
                {
                    ((AgendaAction)parent).removeAction((AgendaAction)node);
                }
            }
            else
            {
                agenda.removeNode(node);
            }

            // If selection needs to change, do it now
            if (sel != null)
            {
                editorPanel.setSelectedNode(sel);
            }
        }
    }

    /**
     * Loads an agenda from its file.
     * 
     * @param agenda the agenda to load
     */
    private void performDefineAgenda(Agenda agenda)
    {
        // Load the agenda on another thread
        Operation op = new LoadAgendaOperation(agenda,
                i18n.getString("AgendaBean.openOperationName", agenda.getName()));
        op.addProgressListener(new ProgressAdapter()
        {
            public void progressFinished(ProgressEvent e)
            {
                Operation op = e.getOperation();
                performEditAgenda((Agenda)op.getObject());
            }

            public void progressError(ProgressEvent e)
            {
                ModalDialog.showMessageDialog(AgendaBean.this,
                        i18n.getString("AgendaBean.openAgendaFailedMessage"),
                        i18n.getString("AgendaBean.openAgendaFailedTitle"),
                        0);
            }
        });
        op.start();

        ProgressDialog.trackProgress(op, this);
    }

    /**
     * Loads an agenda from the server.
     * 
     * @param agenda the agenda to load
     * @param in the stream providing the agenda's information
     * @throws IOException if a streaming problem occurred
     */
    private void performDefineAgenda(Agenda agenda, InputStream in)
        throws IOException
    {
        agenda.load(in);

        // During playback an agenda is shown only if it is viewable by everyone. Otherwise it is
        // loaded but not shown.
        if (!client.isPlayback() || isViewableByEveryone())
        {
            // Use the agenda if user is being displayed agendas
            performEditAgenda(agenda);
        }
    }

    /**
     * Views an agenda.
     * 
     * @param agenda the agenda to view
     */
    private void performEditAgenda(final Agenda agenda)
    {
        // In a session, someone who does not lead sees an agenda only when it is viewable by everyone
        if (client.isConnected() && !isChair() && !isViewableByEveryone())
        {
            return;
        }

        // Runs on the Swing thread because it is reached from channel and loading callbacks. When
        // a different agenda replaces the shown one, editing of the old one is released and, when
        // connected, the old one is undefined.
        Debug.swingInvokeLater(new Runnable()
        {
            public void run()
            {
                Agenda ag = editorPanel.getAgenda();
                if (ag != agenda)
                {
                    editorPanel.setAgenda(agenda);
                    updateWindowTitle();
                    if (ag != null && client.isConnected())
                    {
                        // Release editing and undefine the previous agenda
                        try
                        {
                            if (ag.getEditor() == client.getAddress())
                            {
                                sendEditAgendaMessage(ag, (short) -32767);
                            }
                            sendUndefineAgendaMessage(ag);
                        }
                        catch (IOException ex)
                        {
                            ModalDialog.showMessageDialog(AgendaBean.this,
                                    i18n.getString("AgendaBean.closeAgendaFailedMessage"),
                                    i18n.getString("AgendaBean.closeAgendaFailedTitle"),
                                    0);
                        }
                    }
                }
                if (getView() == VIEW_LIBRARY)
                {
                    setView(VIEW_EDITOR);
                }
                module.setVisible(true);
            }
        });
    }

    static Class classForName(String className)
    {
        try
        {
            // Turns the checked exception into an Error, so the lazy class fields can be filled
            // inside expressions.
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Cell renderer for use in the actions list.
     */
    private static class ActionRenderer
        extends DefaultTreeCellRenderer
    {
        private final AgendaBean agendaBean;

        private ActionRenderer(AgendaBean agendaBean)
        {
            this.agendaBean = agendaBean;
        }

        /**
         * @see javax.swing.tree.DefaultTreeCellRenderer#getTreeCellRendererComponent
         */
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                      boolean selected, boolean expanded,
                                                      boolean leaf, int row, boolean focused)
        {
            super.getTreeCellRendererComponent(tree, value, selected, expanded,
                    leaf, row, focused);

            DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
            Object obj = node.getUserObject();
            if (obj == null)
            {
                // Compound action has null user object
                setText(agendaBean.i18n.getString("AgendaToolBar.compoundActionItem"));
                setIcon(agendaBean.i18n.getIcon("AgendaBean.compoundActionIcon"));
            }
            else if (obj instanceof ActionGroup)
            {
                ActionGroup grp = (ActionGroup)obj;
                setText(agendaBean.i18n.getString("AgendaToolBar.actionGroupName", grp.getDisplayName()));
                setIcon(grp.getIcon());
            }
            else if (obj instanceof ActionInfo)
            {
                ActionInfo act = (ActionInfo)obj;
                setText(act.getDisplayName());
                setIcon(null);
            }

            return this;
        }
    }

    /**
     * Allows agenda document files into the file-browsing dialog.
     */
    private static class AgendaDocumentFilter
        extends FileFilter
    {
        private final AgendaBean agendaBean;

        private AgendaDocumentFilter(AgendaBean agendaBean)
        {
            this.agendaBean = agendaBean;
        }

        /**
         * @see javax.swing.filechooser.FileFilter#getDescription
         */
        public String getDescription()
        {
            return agendaBean.i18n.getString("AgendaBean.agendaDocumentFilter");
        }

        /**
         * @see javax.swing.filechooser.FileFilter#accept
         */
        public boolean accept(File file)
        {
            // Directories are accepted so the user can navigate into them.
            if (Platform.isTraversableDirectory(file))
            {
                return true;
            }

            String filename = file.getName();
            int pos = filename.lastIndexOf('.');
            if (pos == -1)
            {
                return false;
            }
            // Example: "plan.ELP" gives ".ELP", which matches because the comparison ignores case.
            // "plan" has no dot and is rejected.
            String ext = filename.substring(pos);

            return ext.equalsIgnoreCase(".elp");
        }
    }

    /**
     * Provides a transfer record for uploading agendas.
     */
    private class AgendaUpload
        extends Transfer
    {
        private File file;
        private long id;
        private InputStream inputStream;
        private long ackSize;

        /**
         * Standard constructor.
         * 
         * @param agenda the agenda to upload
         * @param file the file on disk to read from
         */
        public AgendaUpload(Agenda agenda, File file)
        {
            super(agenda, 1);
            this.file = file;
            this.id = AgendaBean.this.newUploadID();
            // Each data message carries at most 400 bytes of the file.
            setBufferSize(400);
            setTransferSize(file.length());
        }

        /**
         * Retrieves the upload ID
         * 
         * @return the ID used to identify this upload
         */
        public long getID()
        {
            return id;
        }

        /**
         * Retrieves the agenda being uploaded.
         * 
         * @return the agenda being uploaded
         */
        public Agenda getAgenda()
        {
            return (Agenda)getObject();
        }

        /**
         * Starts the transfer.
         * 
         * @param agendaID the ID assigned to the agenda being uploaded
         */
        public void start(int agendaID)
            throws IOException
        {
            inputStream = new BufferedInputStream(new FileInputStream(file));

            Agenda ag = getAgenda();
            // The server-assigned ID and the transfer are attached before the agenda enters the
            // library, so agendaAdded already sees isTransferring(1) and leaves the define message
            // to completed().
            ag.setID(agendaID);
            ag.addTransfer(this);
            library.addAgenda(ag, client.getAddress());
            module.setVisible(true);
            start();
        }

        public int read(byte[] buffer)
            throws IOException
        {
            return inputStream.read(buffer);
        }

        public void write(byte[] buffer, int offset, int length)
            throws IOException
        {
            AgendaBean.this.sendUploadAgendaDataMessage(id, buffer, offset, length);
        }

        public synchronized long waitFor()
        {
            try
            {
                ackSize = 0;
                // The monitor is held from before the acknowledgement request goes out until
                // wait() releases it, so ack() cannot run in between and a quick reply is not
                // lost. A failed send or an interrupt returns 0.
                AgendaBean.this.sendUploadAgendaAckMessage(id);
                wait();
            }
            catch (IOException ex)
            {
            }
            catch (InterruptedException ex)
            {
            }
            return ackSize;
        }

        public synchronized void ack(long ackSize)
        {
            this.ackSize = ackSize;
            notifyAll();
        }

        public void close()
            throws IOException
        {
            inputStream.close();
        }

        public void completed(long crc32)
            throws IOException
        {
            // The server's copy is defined only after the last data and the checksum are sent.
            // agendaAdded skipped the define while this upload was in progress.
            AgendaBean.this.sendUploadAgendaCompleteMessage(id, crc32);

            try
            {
                // Ask the server to pass the newly-delivered agenda data to all
                // attendees if appropriate
                String prefix = module.getPrefix();
                Preferences prefs = module.getPreferences();
                if (AgendaPreferences.isOpenFunctionDisplaysAgenda(prefix, prefs))
                {
                    Agenda ag = getAgenda();
                    AgendaBean.this.sendDefineAgendaMessage(ag);
                }
            }
            catch (IOException ex)
            {
                ModalDialog.showMessageDialog(AgendaBean.this,
                        i18n.getString("AgendaBean.defineAgendaFailedMessage"),
                        i18n.getString("AgendaBean.defineAgendaFailedTitle"),
                        0);
            }
        }

        public void canceled()
            throws IOException
        {
            AgendaBean.this.sendUploadAgendaCancelMessage(id);

            Agenda ag = getAgenda();
            ag.removeTransfer(this);
            // Removes the agenda that start(int) added, so a canceled upload leaves no entry in
            // the library.
            library.removeAgenda(ag, client.getAddress());
        }

        public void error(IOException ex)
        {
        }

        public void cleanup()
        {
            getAgenda().removeTransfer(this);
            // Drops the upload from the map, so later acknowledgements for this ID are ignored.
            uploads.remove(new Long(id));
        }
    }

    /**
     * Helper class used to track per-agenda-download transfers.
     */
    private class Download
    {

        private Agenda agenda;
        private String path;
        private long size;
        private File file;
        private OutputStream outputStream;
        private CRC32 crc32 = new CRC32();
        private long bytesReceived;

        /**
         * Constructor
         * 
         * @param agenda the agenda being downloaded to a file
         * @param path the path of the file into which the agenda should be
         *            streamed
         * @param size the size of the file being downloaded, in bytes
         */
        public Download(Agenda agenda, String path, long size)
            throws IOException
        {
            this.agenda = agenda;
            this.path = path;
            this.size = size;

            // Open the file for writing
            try
            {
                file = new File(path);
                outputStream = new BufferedOutputStream(new FileOutputStream(file));
            }
            catch (IOException ex)
            {
                // On failure, close the stream then delete the file
                if (outputStream != null)
                {
                    try
                    {
                        outputStream.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
                // On failure the half-created file is removed and the exception propagates. No
                // Download is then registered for the key.
                if (file.exists())
                    file.delete();
                throw ex;
            }
        }

        /**
         * Receives data from the stream.
         * 
         * @param inputStream the stream from which data should be read
         */
        public void receive(InputStream inputStream)
            throws IOException
        {
            byte[] buf = new byte[1024];
            int bytesRead;

            // Read the stream, compute the CRC32, and determine progress
            while ((bytesRead = inputStream.read(buf)) != -1)
            {
                // The checksum and byte count cover exactly the bytes written to the file.
                outputStream.write(buf, 0, bytesRead);
                crc32.update(buf, 0, bytesRead);
                bytesReceived += bytesRead;
            }
        }

        /**
         * Marks the end of the transfer.
         * 
         * @param crc32 the expected checksum of the data received
         */
        public void finish(long crc32)
            throws IOException
        {
            // The stream is closed before the checksum is compared, so a mismatch can delete the
            // complete file. An expected value of 0 skips the check and keeps the file.
            outputStream.close();

            // Confirm the CRC32 check for the data transferred
            if (crc32 == 0)
            {
                Debug.log("No checksum to check against"); //$NON-NLS-1$
            }
            else if (this.crc32.getValue() != crc32)
            {
                Debug.log("Checksums do not match for downloaded agenda: " + //$NON-NLS-1$
                        agenda.getName());
                file.delete();
            }
        }

        /**
         * Halts the download.
         */
        public void halt()
            throws IOException
        {
            try
            {
                outputStream.close();
            }
            finally
            {
                // The partial file is deleted even if closing the stream fails.
                file.delete();
            }
        }
    }

    /**
     * Describes where a node should be inserted.
     */
    private static class InsertionLocation
    {
        /** The parent element to serve as the parent. */
        public AgendaNode parent = null;
        /**
         * The child index within the parent where the element should be
         * inserted.
         */
        public int index = -1;
        /** A topic or action whose children will move to a new parent. */
        public AgendaNode nodeLosingChildren = null;
        /**
         * The child index within the losing node where child reparenting should
         * start.
         */
        public int firstReparentedChildIndex = 0;
    }

    /**
     * Allows text files into the file-browsing dialog.
     */
    private static class TextFileFilter
        extends FileFilter
    {
        private final AgendaBean agendaBean;

        private TextFileFilter(AgendaBean agendaBean)
        {
            this.agendaBean = agendaBean;
        }

        /**
         * @see javax.swing.filechooser.FileFilter#getDescription
         */
        public String getDescription()
        {
            return agendaBean.i18n.getString("AgendaBean.textFileFilter");
        }

        /**
         * @see javax.swing.filechooser.FileFilter#accept
         */
        public boolean accept(File file)
        {
            if (Platform.isTraversableDirectory(file))
            {
                return true;
            }

            String filename = file.getName();
            int pos = filename.lastIndexOf('.');
            if (pos == -1)
            {
                return false;
            }
            String ext = filename.substring(pos);

            return ext.equalsIgnoreCase(".txt");
        }
    }
}
