package com.dormelio.groupware.multimedia.module;

import com.dormelio.browser.BrowserPane;
import com.dormelio.browser.NavigationEvent;
import com.dormelio.browser.NavigationListener;
import com.dormelio.browser.UIListener;
import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.moduleloading.Module;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.imps.PlaybackTimeAPI;
import com.dormelio.groupware.imps.module.PresentationModeAPI;
import com.dormelio.groupware.module.JinxTerminal;
import com.dormelio.groupware.multimedia.MediaLibraryEntry;
import com.dormelio.groupware.multimedia.MultimediaDebug;
import com.dormelio.groupware.multimedia.MultimediaProtocol;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.swing.CFileChooser;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.Bytes;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.io.FileSysUtils;
import com.dormelio.util.log.LogSupport;
import com.dormelio.util.net.URLString;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This is the main multimedia bean that manages the media library, the
 * presentation UI, and the media player. 
 * 
 * Multimedia state is currently handled as follows:
 * <ul>
 * <li><b>nonlinear</b> - this boolean indicates
 * that the current mode of the client allows for state save and restoration.
 * When the mode is nonlinear this indicates that all state save/restore
 * activity is to take place through the <b>requested</b> field instead
 * of the <b>nowPlaying</b> field.
 * <li><b>requested</b> - this field contains the media id that is either
 * being requested of the multimedia module or has been requested of the
 * module.  When the multimedia module is running by default in linear mode
 * this field will always contain either -1 (no media or stop) or the media id
 * that was actually requested of the media module (whether or not the user
 * actually has an active media player window open).  When the mode is
 * set to non-linear through the {@link MultimediaBean#setNonLinear} method
 * call then and only then this requested field may actually become
 * different from the <b>nowPlaying</b> id value.
 * <li><b>nowPlaying</b> - this field contains the media id of the last media 
 * object requested to be played (so that further "play" requests can be 
 * properly ignored if duplicated, etc.)
 * </ul>
 *
 */
@Singleton
public class MultimediaBean extends JPanel implements ChannelListener,
    ChannelDataListener, PropertyChangeListener, MediaIDListener
{
    /**
     * getInitState returns these values. INIT_UNKNOWN makes URLWorker wait up to 10 seconds for a
     * final state.
     */
    public static final byte  INIT_FAILED  = -1;
    public static final byte  INIT_UNKNOWN = 0;
    public static final byte  INIT_OK      = 1;
    
    public static final String MODULE_VISIBLE_PROP = "moduleVisible";
    public static final String LIBRARY_VISIBLE_PROP = "libraryVisible";
    
    private I18n i18n = I18n.create(this);
    
    private ClientMediaLibrary lib;
    private IDClient idMgr;
    private MultimediaProtocol proto;
    private String lastDir = System.getProperty("user.home");
    /** files waiting for a media ID, keyed by the ID request number */
    private HashMap<Integer, File> pending = new HashMap<Integer, File>();
    private boolean isModVisible = false;
    private BrowserPane browser;
    private MediaServer mServer;
    private boolean disposed = false;
    private boolean nonlinear = false;
    private int nowPlaying = -1;
    private int requested = -1;
    private LibraryPanel libraryPanel = null;
    private AbstractButton button = null;
    /**
     * This holds the id last sent in a play request and is -1 until one is sent.
     */
    private int playingIds = -1;
    private URL lastURL;
    private MultimediaPublisher msgPublisher;
    private ImageIcon warnIcon = i18n.getIcon("MultimediaWarnDialog.warnIcon");
    
    private JinxTerminal terminal;
    private ClientList clients;
    private Imps imps;
    private DialogParentProvider parentProvider;
    private ContentCaptureProvider contentCaptureProvider;

    /*-- Constants ---------------------------------------------------------*/

    public static final int UNKNOWN_PLAYER = 0;
    public static final int WINDOWS_MEDIA_PLAYER = 1;
    public static final int REAL_PLAYER = 2;
    public static final int QUICKTIME_PLAYER = 3;
    public static final int FLASH_PLAYER = 4;
    /**
     * This array is indexed by the player constants, so its order must match them and the option
     * list in getPlayer.
     */
    private static final String[] PLAYER_NAME = 
    {
        "Unknown",
        "WindowsMedia",
        "Real",
        "QuickTime",
        "Flash"
    };

    /**
     * checkURL removes each of these characters wherever it appears.
     */
    private static final String WHITESPACE = "\n\t "; // characters to elide

    /*-- Members -----------------------------------------------------------*/
    
    private static String SEPARATOR = "://";
    /**
     * checkURL adds the first entry as the default prefix to input without "://".
     */
    private static String[] PROTOCOLS = new String[] {"agenda", "http", "https"};

    /*-- Bean APIs ---------------------------------------------------------*/

    /**
     * Default CTOR.
     */
    public MultimediaBean()
    {
        super();
        
        proto = new MultimediaProtocol();
        
        try
        {
            // If BrowserPane cannot be created the bean stays an empty panel with browser null.
            // getComponent then returns null and getInitState reports INIT_FAILED.
            browser = new BrowserPane();

            browser.addUIListener(new UIListener()
            {
                public void setCurrentURL(String url)
                {
                    // we don't care for this event
                }

                public void setPageTitle(String title)
                {
                    // we don't care for this event
                }

                public void setBackEnabled(boolean enabled)
                {
                    // we don't care for this event
                }

                public void setFwdEnabled(boolean enabled)
                {
                    // we don't care for this event
                }
            });

            browser.addNavigationListener(new NavigationListener()
            {
                public void onNavigate(NavigationEvent ev)
                {
                    // we don't care for this event
                }

                // onStop may arrive before the library panel exists.
                public void onStop()
                {
                    // let the library panel know the browser stopped
                    if (libraryPanel != null) libraryPanel.onStop();
                }
            });

            setLayout(new BorderLayout());
            add(browser.getComponent(), BorderLayout.CENTER);
        }
        catch (InstantiationException ie)
        {
            // browser was unable to be created - no presentation then
            browser = null;
        } 
    }

    @Inject public void initMultimediaPublisher(MultimediaPublisher pub)
    {
        this.msgPublisher = pub;
    }
    
    @Inject public void initJinxTerminal(JinxTerminal terminal)
    {
        this.terminal = terminal;
        this.clients = terminal.getClientList();
    }
    
    @Inject public void initImps(Imps imps)
    {
        this.imps = imps;
    }
    
    @Inject protected void initParentProvider(DialogParentProvider dpp)
    {
        this.parentProvider = dpp;
    }
    
    @Inject protected void initContentCaptureProvider(ContentCaptureProvider provider)
    {
        this.contentCaptureProvider = provider;
    }

    /**
     * Sets up all the client-server style subsystems in the multimedia
     * bean.  This method should be called before any activity on the
     * multimedia bean is permitted but after the bean has been created
     * and attached.  The most common pattern of use of the bean is to create
     * the bean, attach it to a client, and call this method to initialize
     * the multimedia bean for use on that client.
     */
    public void setClient()
    {
        // This uses the injected terminal and parent provider, so it must run after injection.
        terminal.setProtocolAndListeners(proto, this, this, this);
        
        // set it up ...
        Component parent = parentProvider.getDialogParent();
        // Without a dialog parent the bean itself parents the library's dialogs.
        if (parent == null) parent = this;
        lib = new ClientMediaLibrary(terminal.getChannel(), parent);
        idMgr = new IDClient(terminal.getChannel());
        idMgr.addMediaIDListener(this);
        mServer = new MediaServer(lib);
        // Without a browser the media server gets no component.
        if(browser != null) 
            mServer.setComponent(browser.getComponent());
    }

    public void dispose()
    {
        // The flag is set first so that onChannelData, channelStateChanged and handleEvent ignore
        // anything arriving during teardown.
        disposed = true;
        if (idMgr != null) idMgr.removeMediaIDListener(this);
        if (browser != null)
        {
            browser.stop();
            browser.dispose();
        }
        mServer.stop();
        lib.dispose();
    }
    
    public boolean hasEmbeddedViewer()
    {
        return browser != null;
    }

    /**
     * Determines whether the media is currently playing with playback state
     * taken as independent of the requested state and strictly based on
     * whether or not the media is actually playing.
     * @return true if media is currently being played
     */
    public boolean isPlaying()
    {
        if (libraryPanel == null) return false;
        return libraryPanel.isPlaying();
    }

    /**
     * Returns the component representing the multimedia bean interface which
     * may be embedded in the UI.
     *
     * @return the component if it is to be embedded, null otherwise
     */
    public Component getComponent()
    {
        return browser != null ? this : null;
    }

    /**
     * Set whether linear or non-linear media playback/requests are allowed
     * at the current moment.  Non-linear playback causes the current
     * media requests to be handled in a different manner as the requests to
     * manage the media playback are distinct from the actual playback of media.
     * 
     * @param nl true if non-linear playback and request handling is allowed
     *      false otherwise
     */
    public void setNonLinear(boolean nl)
    {
        // save current state
        nonlinear = nl;

        if (!nonlinear)
        {
            // we're going into linear mode let the existing request process
            // (if there is one) go through the request processing method to
            // make sure that it is handled
            int req = requested;
            // Copies are taken first because stopMedia resets both requested and nowPlaying to -1
            // in linear mode, which would otherwise lose the pending id before playMedia runs. For
            // example, requested 5 and nowPlaying 3 stop media 3 and then play 5.
            int now = nowPlaying;
            // Work is done only when a difference is left over from non-linear mode. Ids of 0 or
            // less are treated as nothing to stop or play.
            if (requested != nowPlaying)
            {
                if (now > 0) stopMedia();
                if (req > 0)
                {
                    try
                    {
                        playMedia(req);
                    }
                    catch (IOException ex)
                    {
                        LogSupport.exception(this, "setNonLinear", ex, true); //$NON-NLS-1$
                        // A failed replay leaves no media recorded, so both fields go back to -1.
                        nowPlaying = -1;
                        requested = -1;
                    }
                }
            }
        }
    }

    /**
     * Returns the panel used to manage the content of the
     * presentation library.  This panel is a reusable panel and
     * may be combined with other panels or used in arbitrary areas
     * of a user interface.
     * 
     * @return The panel representing the library itself and the operations
     * that may be performed upon it.
     */
    public LibraryPanel getLibraryPanel()
    {
        setupLibraryDialog();
        
        libraryPanel.setVisible(true);
        
        return libraryPanel;
    }

    /*-- Channel Handlers --------------------------------------------------*/
    
    /** 
     * Handles data received from the media library/manager server.
     * 
     * @param e the data we recieved
     */
    public void onChannelData(ChannelDataEvent e)
    {
        if (disposed) return;
        // Only messages from address 0 are processed; data from any other client is dropped
        // silently.
        if (e.getSourceAddress() != 0) return; // only accept server messages

        // The low four bits are masked off so that each block of 16 commands goes to one handler.
        // For example, 33 & ~0x0f = 32, so command 33 reaches handleEvent, which then switches on
        // the full value.
        switch (e.getCommand() & ~0x0f)
        {
        case 16:
            lib.onChannelData(e);       // lib handles all media data
            break;
            
        case 32:
            handleEvent(e); // client handles the presentation
            break;
        
        case 48:
            idMgr.onChannelData(e);     // IDClient handles all id management
            break;
        
        default:
            // unknown
            LogSupport.error(this, "onChannelData", "Unknown multimedia message - "  //$NON-NLS-1$ //$NON-NLS-2$
                + e.getCommand()); 
        }
    }
    
    /**
     * Sets up the OS property in the client info block for this client.
     *
     * @param client this client
     */
    private void setOsProperty(ClientInfo client)
    {
        // OS values not listed keep code 0. areClientsAllWindows accepts only code 2, which OS
        // values 400 through 406 map to here.
        byte osCode = 0;
        int os = Platform.getOS();
        switch (os)
        {
            case 202 :
            {
                osCode = 1;
                break;
            }
            case 250 :
            {
                osCode = 4;
                break;
            }  
            case 300 :
            {
                osCode = 3;
                break;
            }
            case 400 :
            case 401 :
            case 402 :
            case 403 :
            case 404 :
            case 405 :
            case 406 :
            {   
                osCode = 2;
                break;
            }
        }
        // areClientsAllWindows reads this property back with a Byte cast.
        client.setProperty("multimedia.os", Bytes.get(osCode));
    }

    /**
     * Receives channel state change from the channel.
     * 
     * @param e the new channel state
     */
    public void channelStateChanged(ChannelEvent e)
    {
        if (disposed) return;
        
        switch (e.getState())
        {
        case 1:
            // current state is OPEN
            lib.addProxy((short) 0); // set's up server-client pointers
            // Proxy 0 is registered before the server starts. A start failure only shows a
            // message, and the OS property is still set below.
            try
            {
                mServer.start();
            }
            catch (IOException ex)
            {
                ModalDialog.showMessageDialogAsync(-1, this,
                    i18n.getString(StringsProperties.MULTIMEDIABEAN_MEDIASERVERMSG),
                    i18n.getString(StringsProperties.MULTIMEDIABEAN_MEDIASERVERTITLE), 
                    0);
            }
            
            // Set the user's OS
            setOsProperty(clients.getMyClient()); 
            break;

        case 2:
            // current state is CLOSED
            stopMedia();
            // Media is stopped before proxy 0 is removed, and the toggle button is cleared so it
            // does not stay selected after close.
            lib.removeProxy((short) 0);
            // isModuleVisible is false when init failed, so setModuleVisible is skipped in that
            // case even if the flag is set.
            if (isModuleVisible()) setModuleVisible(false);
            if (browser != null) browser.stop();
            mServer.stop();
            if (button != null && button.isSelected()) button.setSelected(false);
            break;
        }
    }
    
    /*-- Menu items --------------------------------------------------------*/
    
    /**
     * Sets up the library dialog if it has not yet been created
     */
    void setupLibraryDialog()
    {
        // The panel is created once; later calls reuse it and its actions.
        if (libraryPanel == null)
        {
            libraryPanel = new LibraryPanel(lib);
            libraryPanel.setBean(this);
            libraryPanel.setLoadFileAction(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    open();
                }
            });
            
            libraryPanel.setLoadURLAction(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    load();
                }
            });
            
            libraryPanel.setRemoveMediaAction(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    // check to see who's asking
                    Chair chair = ChairProtocol.getChair(clients);
                    Component c = libraryPanel;
                    // Dialogs are parented on the component that fired the action when there is
                    // one, and on the library panel otherwise.
                    if (ev.getSource() instanceof Component) 
                        c = (Component) ev.getSource();

                    // Only the chair may remove media; anyone else gets a message dialog and
                    // nothing is removed.
                    if (!chair.isMe())
                    {
                        ModalDialog.showMessageDialogAsync(
                            -1, c,
                            i18n.getString(StringsProperties.MULTIMEDIABEAN_NOTCHAIRMSG,
                            new Object[] { LabelProps.get(clients, "Label.moderator") }), //$NON-NLS-1$
                            i18n.getString(StringsProperties.MULTIMEDIABEAN_NOTCHAIRTITLE),
                            0);
                        return;
                    }
                    
                    // I'm the chair - remove the entries
                    int[] ids = libraryPanel.getIDSelection();
                    int result;
                    if (ids.length > 1)
                    {
                        result = ModalDialog.showConfirmDialog(c, 
                            i18n.getString(StringsProperties.MULTIMEDIABEAN_VALIDATEDELETES),
                            i18n.getString(StringsProperties.MULTIMEDIABEAN_VALIDATEDELETETITLE),
                            0);
                    }
                    else
                    {
                        result = ModalDialog.showConfirmDialog(c, 
                            i18n.getString(StringsProperties.MULTIMEDIABEAN_VALIDATEDELETE),
                            i18n.getString(StringsProperties.MULTIMEDIABEAN_VALIDATEDELETETITLE),
                            0);
                    }
                    // Only a result of 0 removes anything; ids are removed one at a time in
                    // selection order.
                    if (result != 0) return;

                    for(int i = 0; i < ids.length; i++)
                    {
                        lib.remove(ids[i]);
                    }
                }
            });

            libraryPanel.setStopMediaAction(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    if (ev.getSource() instanceof Component)
                    {
                        stopPlaying((Component) ev.getSource(), false);
                    }
                    else
                    {
                        stopPlaying(libraryPanel, false);
                    }
                }
            });
            
            libraryPanel.setPlayMediaAction(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    if(libraryPanel.requestPlay())
                    {
                        playSelectedMedia();
                    }
                    else
                    {
                        int[] ids = libraryPanel.getIDSelection();
                        Component c;
                        if(ev.getSource() instanceof Component)
                            c = (Component) ev.getSource();
                        else
                            c = libraryPanel;
                        
                        // Stopping is silent only when the single selected id is the one last sent
                        // for play. With playingIds 12, a selection of {12} stops without asking,
                        // and {12, 13} asks first.
                        stopPlaying(c, ids.length == 1 && ids[0] == playingIds);
                    }
                }
            });
        }
    }
    

    /**
     * Asks the user whether to disconnect while uploads are unfinished.
     *
     * @return 0 if nothing is pending, 1 if the user agreed to disconnect,
     *      -1 otherwise
     */
    protected byte disconnectQuery()
    {
        boolean aTransferIsNotComplete = false;
        StringBuffer uList = new StringBuffer();
        for (Iterator<?> iter = lib.iterator(); iter.hasNext();)
        {
            MediaLibraryEntry entry = (MediaLibraryEntry) iter.next();
            // Only entries still loading with a source other than 0 are listed, each on its own
            // indented line of the message.
            if (entry.isLoading() && entry.getSource() != 0)
            {
                aTransferIsNotComplete = true;
                uList.append("    ").append(entry.getName()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        if (aTransferIsNotComplete)
        {
            String message = i18n.getString(StringsProperties.MULTIMEDIABEAN_ULDISCONNECTQUERY,
                new Object[] { uList.toString() }); 
            
            int result = ModalDialog.showConfirmDialog(
                    parentProvider.getDialogParent(), message, 
                    i18n.getString(StringsProperties.MULTIMEDIABEAN_DISCONNECTTITLE),
                    0);
            // Only a dialog result of 0 counts as agreement; every other answer returns -1.
            if (result == 0)
                return 1;
            else
                return -1;
        }

        return 0;
    }
    
    /**
     * Called to play the currently selected media in the library
     */
    void playSelectedMedia()
    {
        PresentationModeAPI presentationAPI = 
            imps.findBest(
                PresentationModeAPI.class);
        // Play is refused only when a presented module exists; presenting with no presented module
        // still allows it.
        if (presentationAPI != null && presentationAPI.isPresenting())
        {
            // then a module is presenting
            Module pm = (Module) presentationAPI.getPresentedModule();
            if (pm != null)
            {
                // a module is presenting
                String msg = i18n.getString(
                        StringsProperties.MULTIMEDIABEAN_NOTWHILEPRESENTINGMSG);
                String title = i18n.getString(
                        StringsProperties.MULTIMEDIABEAN_NOTWHILEPRESENTINGTITLE);

                ModalDialog.showMessageDialogAsync(
                    15, parentProvider.getDialogParent(), msg, title, 
                    0);

                return; // don't allow play while presentation is occurring
            }
        }

        int[] ids = libraryPanel.getIDSelection();
        // Play needs exactly one selected id and nothing playing; otherwise the call does nothing.
        if(ids.length == 1 && !libraryPanel.isPlaying())
        {
            if (mediaNotComplete(ids))
            {
                int result = ModalDialog.showConfirmDialog(
                        parentProvider.getDialogParent(), 
                        i18n.getString(StringsProperties.MULTIMEDIABEAN_NOTCOMPLETE), 
                        i18n.getString(StringsProperties.MULTIMEDIABEAN_NOTCOMPLETETITLE), 
                        2, 
                        2, warnIcon);

                // A result of 2 abandons the play; any other answer goes ahead with the incomplete
                // media.
                if (result == 2) return; 
            }
            fireEventToPlayMultimediaId(ids[0]);
        }
    }

    /**
     * Sends a play request for the given media id to the server and
     * remembers it as the id being played.
     * 
     * @param id the media id to play
     */
    public void fireEventToPlayMultimediaId(int id)
    {
        // The request goes to address 0 as command 33 with the id as a single int. Playback only
        // starts when command 33 arrives from address 0 through handleEvent.
        ChannelDataEvent cde = ChannelDataEvent.getInstance(this, (short) 0,
            (byte) 33);
        try
        {
            DataOutputStream ostr = cde.write();
            ostr.writeInt(id);
            ostr.close();
        }
        catch (IOException ex)
        {
            LogSupport.exception(this, "play", ex, true); //$NON-NLS-1$
            // On a write failure the event is disposed without being sent, and playingIds keeps
            // its old value.
            cde.dispose();
            return;
        }
        
        terminal.fireChannelData(cde);
        
        // This is set when the request is sent, not when playback starts. The play action uses it
        // to decide whether a stop is silent.
        playingIds = id;
    }

    /**
     * Adds the given URL to the available media.
     *
     * @param fileURL the URL to add to the available media
     * @throws MalformedURLException if the url cannot be parsed/understood
     */
    void addURL(String fileURL) throws MalformedURLException
    {
        lib.add(new URL(checkURL(fileURL)));
    }
    
    /**
     * 
     * @param ids of the entry(s) to check
     * @return True if any of the entries are not complete.
     */
    private boolean mediaNotComplete(int[] ids)
    {
        for (Iterator<?> iter = lib.iterator(); iter.hasNext();)
        {
            MediaLibraryEntry entry = (MediaLibraryEntry) iter.next();
            for(int i = 0; i < ids.length; i++)
            {
                if(entry.getID() == (ids[i]))
                {
                    // The last STATUS_PCT bucket is not checked. A non-zero count in any earlier
                    // bucket marks the entry incomplete; with 4 buckets, buckets 0 to 2 are
                    // checked.
                    for(int j = 0; 
                        j < MultimediaProtocol.STATUS_PCT.length - 1; j++)
                    {
                        if (entry.getStatusCount(j) > 0) return true; 
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Asks (unless silent) and, if this client is the chair, sends the
     * stop event for the media that is playing.
     * 
     * @param c component with focus
     * @param silent if true, do not pop any dialogs, just send the stop.
     * @return true if the stop event was sent.
     */
    public boolean stopPlaying(Component c, boolean silent)
    {
        // Nothing is sent unless a library panel exists and reports playing; otherwise false is
        // returned.
        if (libraryPanel != null && libraryPanel.isPlaying())
        {
            // if c is null, do not pop-up
            // any dialogs
            if (c == null) silent = true;
            
            // check to see who's asking to stop
            Chair chair = ChairProtocol.getChair(clients);
            // A non-chair never sends the stop and sees a dialog only when not silent.
            if (!chair.isMe())
            {
                if (!silent) ModalDialog.showMessageDialog(c,
                        i18n.getString(StringsProperties.MULTIMEDIABEAN_NOTCHAIRMSG, 
                                new Object[] { LabelProps.get(clients, "Label.moderator") }),
                        i18n.getString(StringsProperties.MULTIMEDIABEAN_NOTCHAIRTITLE),   
                        0);
                return false;
            }
            
            // I'm the chair - so if confirm stop, send the stop event
            if (silent || ModalDialog.showConfirmDialog(c,
                    i18n.getString(StringsProperties.MULTIMEDIABEAN_QUERYSTOP),
                    i18n.getString(StringsProperties.MULTIMEDIABEAN_QUERYSTOPTITLE), 
                    0) == 0)
            {
                // The local browser is stopped and any deferred play cleared before command 34
                // goes out with no payload.
                if (browser != null) browser.stop();
                libraryPanel.clearDeferredPlay();
                ChannelDataEvent cde = ChannelDataEvent.getInstance(this, 
                    (short) 0, (byte) 34);
                terminal.fireChannelData(cde);
                return true;
            }
        }
        
        return false;
    }

    /**
     * Loads a new URL into the media server.
     */
    public void load()
    {
        // check to see who's asking
        Chair chair = ChairProtocol.getChair(clients);
        if (!chair.isMe())
        {
            ModalDialog.showMessageDialog(parentProvider.getDialogParent(),
                i18n.getString(StringsProperties.MULTIMEDIABEAN_NOTCHAIRMSG, 
                        new Object[] { LabelProps.get(clients, "Label.moderator") }),
                i18n.getString(StringsProperties.MULTIMEDIABEAN_NOTCHAIRTITLE),   
                0);
            return;
        }
        
        // we're the chair - proceed
        String urlStr = null;
        // The dialog is prefilled with the last URL added successfully; lastURL changes only after
        // lib.add returns.
        if (lastURL != null) urlStr = lastURL.toString();
        String input = ModalDialog.showInputDialog(
            parentProvider.getDialogParent(),
            i18n.getString(StringsProperties.MULTIMEDIABEAN_ENTERURLMSG),
            i18n.getString(StringsProperties.MULTIMEDIABEAN_ENTERURLTITLE), 
            1, urlStr);
        // A null input ends without changes.
        if (input == null) return;

        try
        {
            URL url = new URL(checkURL(input));
            // warn client if WMV file is pushed and clients aren't all
            // windows
            boolean containsWMV = false;
            if (isUrlWMV(url.toString()))
                containsWMV = true;

            // The warning does not stop the add.
            if (containsWMV && !areClientsAllWindows())
                ModalDialog.showMessageDialog(parentProvider.getDialogParent(),
                    i18n.getString(StringsProperties.MULTIMEDIABEAN_WMVFILETYPE),
                    i18n.getString(StringsProperties.MULTIMEDIABEAN_WMVFILETITLE),
                    2);

            lib.add(url);
            lastURL = url;
        }
        catch (MalformedURLException ex)
        {
            ModalDialog.showMessageDialog(parentProvider.getDialogParent(),
                i18n.getString(StringsProperties.MULTIMEDIABEAN_BADURLMSG,
                    new Object[] { input, ex.getMessage() }),
                i18n.getString(StringsProperties.MULTIMEDIABEAN_BADURLTITLE),
                0);
        }
    }

    /**
     * Allows the user to open and add media to the multimedia library.
     */
    public void open()
    {
        // check to see who's asking
        Chair chair = ChairProtocol.getChair(terminal.getClient());
        if (!chair.isMe())
        {
            ModalDialog.showMessageDialog(parentProvider.getDialogParent(),
                    i18n.getString(StringsProperties.MULTIMEDIABEAN_NOTCHAIRMSG,
                            new Object[] { LabelProps.get(clients, "Label.moderator") }), //$NON-NLS-1$
                    i18n.getString(StringsProperties.MULTIMEDIABEAN_NOTCHAIRTITLE),
                    0);
            return;
        }
        
        // I'm the chair - so proceed
        CFileChooser fc = new CFileChooser(lastDir);
        // The accept-all filter is removed so only the media filters are offered, with the media
        // filter selected.
        fc.removeChoosableFileFilter(fc.getAcceptAllFileFilter());
        Filter swfFilter = new Filter("FilterSWF");
        Filter mpgFilter = new Filter("FilterMPG");
        Filter qtFilter = new Filter("FilterQT");
        Filter mediaFilter = new Filter("FilterMedia");
        Filter m4vFilter = new Filter("FilterM4V");
        Filter wmvFilter = new Filter("FilterWMV");
        Filter audioFilter = new Filter("FilterAudio");
        fc.addChoosableFileFilter(mediaFilter); // "All Media" is default mask
        fc.addChoosableFileFilter(swfFilter);
        fc.addChoosableFileFilter(mpgFilter);
        fc.addChoosableFileFilter(qtFilter);
        fc.addChoosableFileFilter(m4vFilter);
        fc.addChoosableFileFilter(wmvFilter);
        fc.addChoosableFileFilter(audioFilter);
        fc.setFileFilter(mediaFilter);
        // don't allow multi-select on old Java VMs
        fc.setMultiSelectionEnabled(Platform.checkJavaVersion("1.2+")); //$NON-NLS-1$
        
        int answer = fc.showOpenDialog(parentProvider.getDialogParent());
        if (answer != 0) return; // anything but approve cancels

        File[] files = fc.getSelectedFiles();
        boolean containsWMV = false;
        // An empty array from getSelectedFiles falls back to the single selection; no selection at
        // all ends without changes.
        if (files == null || files.length <= 0)
        {
            // fall-thru if not using MultiSelect
            File f = fc.getSelectedFile();
            if (f == null) return;
            files = new File[1];
            files[0] = f;
        }

        for (int i = 0; i < files.length; i++)
        {
            // lastDir follows every chosen file, including ones rejected below, so the next
            // chooser opens in the last file's folder.
            lastDir = files[i].getParent();
            if(!isFileValidMediaFile(files[i]))
            {
                ModalDialog.showMessageDialog(parentProvider.getDialogParent(),
                    i18n.getString(StringsProperties.MULTIMEDIABEAN_BADFILETYPE, new Object[] { files[i] }),
                    i18n.getString(StringsProperties.MULTIMEDIABEAN_BADFILETITLE), 
                    0);
            }
            else
            {
                // Valid files are not added yet; each waits in pending until mediaIDAssigned
                // receives its id.
                addFileToPendingWithMediaId(files[i]);

                if (isFileWMV(files[i])) 
                    containsWMV = true;
            }
        }
        // The warning is shown once after the loop, and only when at least one accepted file has a
        // wmv extension.
        if (containsWMV && !areClientsAllWindows())
            ModalDialog.showMessageDialog(parentProvider.getDialogParent(),
                    i18n.getString(StringsProperties.MULTIMEDIABEAN_WMVFILETYPE), 
                    i18n.getString(StringsProperties.MULTIMEDIABEAN_WMVFILETITLE), 
                    2); 
    }
    
    /**
     * 
     * @param file the file to check
     * @return true if the file is a wmv file
     */
    private boolean isFileWMV(File file)
    {
        String suffix = FileSysUtils.getExtension(file);
        return isStringWMV(suffix);
    }
    
    /**
     * 
     * @param suffix a file extension
     * @return true if the extension is "wmv" (in any case)
     */
    private boolean isStringWMV(String suffix)
    {
        if (suffix == null) return false;
        
        suffix = suffix.toLowerCase();
        if(suffix != null && suffix.equals("wmv")) 
            return true;
        
        return false;
    }

    
    /**
     * @param file a string containing a url
     * @return true if the url names a wmv file
     */
    private boolean isUrlWMV(String file)
    {
        String suffix = FileSysUtils.getExtensionString(file);
        return isStringWMV(suffix);
    }
    
    /**
     * Checks and returns true, if all of the visible clients are windows.
     * If one of them is not windows returns false.
     * @return true if all of the visible clients on the server are windows
     *          false if any of the clients are not windows
     */
    private boolean areClientsAllWindows()
    {
        for (Iterator<?> iter = clients.visibleIterator(); iter.hasNext() ;)
        {
            ClientInfo client = (ClientInfo) iter.next();
            Byte os = (Byte)client.getProperty("multimedia.os");
            // A client without the property counts as not matching. With no visible clients the
            // method returns true.
            if(os == null || os.byteValue() != 2)
                return false;
            
        }
        return true;
    }

    /**
     * This function is used to add a file to the pending files
     * by using a synchronize block.
     * @param f the file waiting for a media id
     */
    protected void addFileToPendingWithMediaId(File f)
    {
        synchronized(pending)
        {
            // The request and the put share the lock that mediaIDAssigned also takes. An
            // assignment arriving on another thread before the put finishes therefore waits for it
            // instead of finding no file.
            int req = idMgr.requestMediaID();
            pending.put(new Integer(req), f);
        }
    }
    
    /**
     * 
     * @param f the file to check
     * @return true if the file is a valid media file
     */
    private boolean isFileValidMediaFile(File f)
    {
        Filter mediaFilter = new Filter("FilterMedia");
        return mediaFilter.accept(f);
    }

    /*-- MediaIDListener ---------------------------------------------------*/
    
    /**
     * Called when a media id has been assigned; adds the pending file for it.
     * @param e the MediaID event that is being used.
     */
    public void mediaIDAssigned(MediaIDEvent e)
    {
        // find the file
        File f;
        // Only the lookup holds the lock; the library add below runs outside it.
        synchronized(pending)
        {
            f = pending.get(new Integer(e.getRequestID()));
        }
        
        if(f == null) 
            return; // some other client requested this id.
        try
        {
            lib.add(f, e.getMediaID(), e.getAuthCode());
        }
        catch (Exception ex)
        {
            // something failed-- tell the user
            ModalDialog.showMessageDialog(parentProvider.getDialogParent(),
                i18n.getString(StringsProperties.MULTIMEDIABEAN_ADDFAILEDMSG,
                    new Object[] { f.toString(), ex.toString() }),
                i18n.getString(StringsProperties.MULTIMEDIABEAN_ADDFAILEDTITLE),
                0);
        }
    }
    
    
    
    /**
     * Shows the deletion dialog.
     */
    public void delete()
    {
        // check to see who's asking
        Chair chair = ChairProtocol.getChair(terminal.getClient());
        if (!chair.isMe())
        {
            ModalDialog.showMessageDialog(parentProvider.getDialogParent(),
                    i18n.getString(StringsProperties.MULTIMEDIABEAN_NOTCHAIRMSG,
                            new Object[] { LabelProps.get(clients, "Label.moderator") }), //$NON-NLS-1$
                    i18n.getString(StringsProperties.MULTIMEDIABEAN_NOTCHAIRTITLE),
                0);
            return;
        }
        
        libraryPanel.setVisible(true);
    }

    /*-- Event Handling ----------------------------------------------------*/

    /**
     * Handles the client-side event messages
     */
    private void handleEvent(ChannelDataEvent e)
    {
        // ignore messages when we're not here
        if (disposed) return;

        // decode
        switch (e.getCommand())
        {
        case 33: // play
            try
            {
                // A short or unreadable payload is logged and the play is dropped without changing
                // state.
                DataInputStream istr = e.read();
                int id = istr.readInt();
                istr.close();
                playMedia(id);
            }
            catch (IOException ex)
            {
                LogSupport.exception(this, "handleEvent", ex, true); //$NON-NLS-1$
                return;
            }
            break;
            
        case 34: // stop
            stopMedia();
            break;

        default:
            break; // all other events aren't important right now
        }
    }
    
    /*-- Media Handling APIs ---------------------------------------------------*/

    /**
     * If the bean is in linear mode then this method is the first of two
     * steps in actually bringing up and running a new player session (possibly
     * kicking out an old session to make room for the new one).  It is used
     * by the event handler to react to remote player requests and will
     * attempt to exactly (or as closely as possible) duplicate the remote
     * request.
     * <p>
     * If the bean is in nonlinear mode then this has different behavior as
     * it will not attempt to alter the current player state at all but will
     * instead set the value of the <b>requested</b> field so that the incoming
     * request is remembered and may be handled properly with respect to
     * player state later.
     * <p>
     * Nothing happens unless the content capture provider is echoing data.
     * 
     * @param id the id of the media to play
     * @throws IOException on mmedia library I/O error
     */
    private void playMedia(int id) throws IOException
    {
        // determine if echo mode is on first - if not then return
        if (!contentCaptureProvider.get().isEchoingData())
        {
            // Returning here leaves requested and nowPlaying unchanged in both modes.
            return;
        }
        
        // In linear mode buildURL runs before any field changes. A missing entry throws
        // FileNotFoundException and leaves requested and nowPlaying as they were.
        if (nonlinear)
        {
            // non-linear mode - just change the request
            requested = id;
        }
        else
        {
            // linear-mode the normal case  -- strive to replicate
            String url = buildURL(id);
            
            if (MultimediaDebug.URL.show())
            {
                LogSupport.message(this, "playMedia", url); //$NON-NLS-1$
            }

 
            // current entry playback changes
            lib.startPlaying(id);

            // flags ID we're playing
            requested = id;
            // In linear mode both fields are set together, so they stay equal; setNonLinear relies
            // on this to spot a left-over request.
            nowPlaying = id;
            
        
            PlaybackTimeAPI timeAPI = null; 
            timeAPI = imps.findBest(PlaybackTimeAPI.class);
            // Time compression is suspended before the worker starts, and setModuleVisible(true)
            // in the worker suspends it again. Within this class only setModuleVisible(false)
            // resumes it.
            if (timeAPI != null) timeAPI.suspendTimeCompression(this);
            // launch the URL
            new URLWorker(url).start(); 
            // The playing message goes out as soon as the worker is started, without waiting for
            // the player to open.
            msgPublisher.sendMultimediaPlayingMessage(lib.get(id).getName(), 
                false);
        }
    }
    
    /**
     * If the bean is in linear mode then this is the first of two steps used
     * to actually stop playback.  This method will attempt to replicate the
     * remote stop requests that are received by the event handler.
     * <p>
     * If the bean is in non-linear mode then this method has a different 
     * behavior as it will not alter the current player state but will
     * instead reset the <b>requested</b> field indicating that there is no
     * active player configuration expected currently.
     */
    private void stopMedia()
    {
        if (nonlinear)
        {
            // non-linear mode - just change request
            requested = -1;
        }
        else
        {
            // in linear mode - do as much as possible
            String mediaName = "";

            // This is captured before nowPlaying is reset, so the stopped message is sent only
            // when something was playing. A stop with nothing playing sends none.
            int previouslyPlaying = nowPlaying;
            
            try
            {
                // With nowPlaying at -1 the lookup can fail; the exception is caught and the name
                // stays empty.
                mediaName = lib.get(nowPlaying).getName();
            }
            catch (Exception e)
            {
                // keep the media name blank if there was a problem
            }
            lib.stopPlaying(nowPlaying);
            
            // Hiding the module resumes time compression if it was visible. The browser stop runs
            // on StopWorker, so this thread does not wait for it.
            setModuleVisible(false);
            new StopWorker().start();
            nowPlaying = -1;
            requested = -1;

            // reset the library GUI
            if (libraryPanel != null) libraryPanel.setPlaying(false, 0);
            
            if (previouslyPlaying != -1)
            {
                msgPublisher.sendMultimediaStoppedMessage(mediaName, false);
            }
        }
    }
    
    /*-- Player Handling APIs ----------------------------------------------*/
    
    /**
     * Builds the URL needed to contact the proxy that we'll use to play media.
     * This also checks the MIME type to see what kind of object we are and
     * let's that determine the proxy.
     */
    private String buildURL(int id) throws IOException
    {
        MediaLibraryEntry ent = lib.get(id);
        // A missing entry stops here, before playMedia changes any state.
        if (ent == null) throw new FileNotFoundException();

        // determine the player
        String mime = ent.getMimeType();
        int player = getPlayer(ent.getName(), mime);
        
        if (MultimediaDebug.PLAYER.show())
        {
            String playerName = null;
            
            try
            {
                // An index outside PLAYER_NAME is caught and logged as "#" plus the number, so
                // debug output never breaks the build of the URL.
                playerName = PLAYER_NAME[player];
            }
            catch (Throwable t)
            {
                playerName = "#" + player; //$NON-NLS-1$
            }
            
            File app = null;
            
            try
            {
                // Any failure is ignored because app is only logged.
                app = Platform.findAppByMIME(mime);
            }
            catch (Throwable t)
            {
                // ignore: app is only logged
            }
            
            LogSupport.message(this, "buildURL",  //$NON-NLS-1$
                "MIME=" + mime + " player=" + playerName + " app=" + app ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        // build the player
        String host = "localhost"; //$NON-NLS-1$
        switch (player)
        {
        // Each wrapper page is served by the local media server. Id 7 with WINDOWS_MEDIA_PLAYER
        // gives the path /wmp_wrapper.html?id=7 on localhost at mServer's port.
        case WINDOWS_MEDIA_PLAYER: // wrapper
            return "http://" + host + ":" + mServer.getPort() + "/wmp_wrapper.html?id=" + id; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        case REAL_PLAYER: // wrapper
            return "http://" + host + ":" + mServer.getPort() + "/real_wrapper.html?id=" + id; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        case QUICKTIME_PLAYER: // wrapper
            return "http://" + host + ":" + mServer.getPort() + "/qt_wrapper.html?id=" + id; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        case FLASH_PLAYER: // wrapper
            return "http://" + host + ":" + mServer.getPort() + "/swf_wrapper.html?id=" + id; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        default: // all others default to this
            // Other players get a direct path built from the id and the MIME suffix, e.g. /id7.
            // followed by Platform.getSuffix(mime).
            return "http://" + host + ":" + mServer.getPort() +  //$NON-NLS-1$ //$NON-NLS-2$
                "/id" + id + "." + Platform.getSuffix(mime); //$NON-NLS-1$ //$NON-NLS-2$

        }
    }

    /**
     * Obtains a playback id for a given name and mime type, asking the
     * user (if the debug option is enabled) for a preference. 
     * 
     * @param nm file name
     * @param mime MIME name
     * @return playback id
     */
    private int getPlayer(String nm, String mime)
    {
        // test for players
        int platform = Platform.getPlatform();
        
        //if preference is set, show wrapper selector dialog.
        if(MultimediaDebug.WRAPPER_ASK.isEnabled())
        {
            // The order of these options must match the player constants, because the chosen index
            // is returned as the player: index 4 returns FLASH_PLAYER. The combo box is not
            // editable and selects its first item by default, so closing without a choice returns
            // UNKNOWN_PLAYER.
            String[] options = new String[]{
                    "Unknown",  //$NON-NLS-1$
                    "Windows Media", //$NON-NLS-1$ // Windows Media Player
                    "Realplayer", //$NON-NLS-1$// Realplayer
                    "QuickTime", //$NON-NLS-1$// QuickTime Player
                    "Flash"};  //$NON-NLS-1$ // Flashplayer
            
            JComboBox cb = new JComboBox(options);
            EasyDialog d = new EasyDialog(this, "Wrapper Selector", true); //$NON-NLS-1$
            cb.setEditable(false);
            d.addPassiveComponent(new JLabel
                ("Select the player to play " + nm + "(" + mime + ")?")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            d.addPassiveComponent(cb);
            d.addActionButton(d.makeButton(1));

            d.setVisible(true);
            try
            {
                for(int i = 0; i < options.length; i++)
                {
                    if(options[i].equals(cb.getSelectedItem()))
                        return i;
                }
            }
            finally
            {
                d.dispose();
            }
        }
        

        // MPEG audio on platform 2 goes to QuickTime
        if (mime.equalsIgnoreCase("audio/mpeg") 
            && platform == 2) //$NON-NLS-1$
        {
            // This check must stay ahead of the MPEG branch below, which would otherwise take
            // audio/mpeg on platform 2 and look up the registered application.
            return QUICKTIME_PLAYER;
        }

        // MPEG and AVI: pick the player from the application registered
        // for the MIME type
        if (mime.equalsIgnoreCase("video/mpeg") //$NON-NLS-1$
             || mime.equalsIgnoreCase("audio/mpeg") //$NON-NLS-1$
             || mime.equalsIgnoreCase("video/x-msvideo")) //$NON-NLS-1$
        {   
            File file = Platform.findAppByMIME(mime);
            // No registered application gives UNKNOWN_PLAYER, which buildURL turns into a plain id
            // URL. An application name that matches none of the lists below ends at UNKNOWN_PLAYER
            // as well.
            if (file == null) return UNKNOWN_PLAYER;
            String name = file.getName();
            if (  name.equalsIgnoreCase("mplayer.exe") //$NON-NLS-1$
                  || name.equalsIgnoreCase("wmplayer.exe") //$NON-NLS-1$
                  || name.equalsIgnoreCase("Windows Media Player.app") //$NON-NLS-1$
                  || name.equalsIgnoreCase("Windows Media Player 7.app") //$NON-NLS-1$
               )
            {
                return WINDOWS_MEDIA_PLAYER;
            }
            else if ((name.equalsIgnoreCase("realplay.exe") //$NON-NLS-1$
                     || name.equalsIgnoreCase("realplayer") //$NON-NLS-1$
                     || name.equalsIgnoreCase("RealOne Player.app") //$NON-NLS-1$
                     || name.equalsIgnoreCase("RealPlayer.app") //$NON-NLS-1$
                     ) 
                     && platform != 2)
            {
                // On platform 2 these names are not mapped here and fall through to
                // UNKNOWN_PLAYER.
                return REAL_PLAYER;
            }
            else if (   name.equalsIgnoreCase("QuickTimePlayer.exe") //$NON-NLS-1$
                     || name.equalsIgnoreCase("QuickTime Player.app") //$NON-NLS-1$
                    )
            {
                return QUICKTIME_PLAYER;
            }
        }

        // Windows Media formats use the Windows Media wrapper
        else if (mime.equalsIgnoreCase("application/vnd.ms-asf") //$NON-NLS-1$
             || mime.equalsIgnoreCase("video/x-ms-asf") //$NON-NLS-1$
             || mime.equalsIgnoreCase("video/x-ms-asf-plugin") //$NON-NLS-1$
             || mime.equalsIgnoreCase("video/x-ms-wma") //$NON-NLS-1$
             || mime.equalsIgnoreCase("video/x-ms-wmv") //$NON-NLS-1$
                )
        {
            // except on platform 3, which falls through to a plain link
            if (platform != 3)
            {
                // On platform 3 these types get UNKNOWN_PLAYER.
                return WINDOWS_MEDIA_PLAYER;
            }
        }
        
        // RA,RAM, and RM files will only work with RealPlayer
        else if (mime.equalsIgnoreCase("audio/x-realaudio") //$NON-NLS-1$
              || mime.equalsIgnoreCase("audio/x-pn-realaudio") //$NON-NLS-1$
              || mime.equalsIgnoreCase("audio/x-pn-realaudio") //$NON-NLS-1$
              || mime.equalsIgnoreCase("audio/x-pn-realaudio-plugin") //$NON-NLS-1$
              || mime.equalsIgnoreCase("application/vnd.rn-realmedia")) //$NON-NLS-1$
        {
            // not used on platform 2
            if (platform != 2)
            {
                return REAL_PLAYER;
            }            
        }
        
        // QuickTime and MPEG-4 video
        else if (mime.equalsIgnoreCase("video/quicktime") //$NON-NLS-1$
              || mime.equalsIgnoreCase("video/x-m4v") //$NON-NLS-1$
              || mime.equalsIgnoreCase("video/mp4") //$NON-NLS-1$
              )
        {
            // Platform 1 always gets a wrapper, and other platforms except 3 get QUICKTIME_PLAYER.
            // Platform 3 falls through to UNKNOWN_PLAYER.
            if (platform == 1)
            {
                // OS 407 uses the Flash wrapper instead
                if (Platform.getOS() == 407) 
                {
                    return FLASH_PLAYER;
                }
                return QUICKTIME_PLAYER;
            }
            else if (platform != 3)
                return QUICKTIME_PLAYER;
        }
        else if (mime.equalsIgnoreCase("application/x-shockwave-flash")  //$NON-NLS-1$
                && platform == 1)
        {
            // On any platform other than 1 this type becomes UNKNOWN_PLAYER.
            return FLASH_PLAYER;            
        }

        return UNKNOWN_PLAYER; // everything else just appears as a link
    }
    

    /*-- Module Visibility ------------------------------------------------*/
    
    /**
     * Called to place the entire module into the visible state automatically
     * or to return the module to the background but still running state.
     * This changes the visibility state of the presenter panes in the main
     * window.
     * 
     * @param state the state of the container: true if visible 
     *      (in front-of mode) false otherwise (in background mode)
     */
    public void setModuleVisible(boolean state)
    {
        // determine if a state change is requested
        if (isModVisible == state) return;
        
        
        // The early return keeps suspend and resume calls paired with real transitions.
        boolean was = isModVisible;
        
        // pause or resume time compression if a module transition occurs
        PlaybackTimeAPI timeAPI = null;
        timeAPI = imps.findBest(PlaybackTimeAPI.class);
        if(timeAPI != null)
            if (state) // if now visible, suspend time comp
                timeAPI.suspendTimeCompression(this);
            else       // if now not visible, resume
                timeAPI.resumeTimeCompression(this);
        
        
        // now change state
        isModVisible = state;
        
        // The early return guarantees old and new values differ, so every call that gets here
        // fires.
        firePropertyChange(MODULE_VISIBLE_PROP, was, state);
    }
    
    /**
     * Determines whether the module is visible.
     * 
     * @return true if the module is currently visible, false if it is
     *          in the backgrounded state.
     */
    public boolean isModuleVisible()
    {
        // The flag counts only when the browser has not failed; with no browser this is always
        // false.
        return (isModVisible && getInitState() != INIT_FAILED);
    }

    /**
     * No action.
     * 
     * @param e the state change
     */
    public void propertyChange(PropertyChangeEvent e)
    {   
    }
    
    /**
     * This function strips whitespace from the string, adds the default
     * protocol if none is given, and makes sure the protocol is supported. 
     * 
     * @param str String URL to be checked
     * @return A parsed version of the string URL
     * @throws MalformedURLException if the protocol is not agenda, http
     *      or https.
     */
    public String checkURL(String str) throws MalformedURLException
    {
        // clean the url
        StringBuffer buf = new StringBuffer();
        // Every newline, tab and space is removed, even inside the text, so "my clip" becomes
        // "myclip".
        for (int i = 0; i < str.length(); i++)
        {
            if (WHITESPACE.indexOf(str.charAt(i)) < 0) buf.append(str.charAt(i));
        }
        str = buf.toString();
        
        // check the user's input to determine whether a protocol is included
        int sep = str.indexOf(SEPARATOR);
        if (sep < 0) str = PROTOCOLS[0] + SEPARATOR + str;
        
        
        // validate the input
        URLString url = new URLString(str);
        String protocol = url.getProtocol();
        for (int i = 0; i < PROTOCOLS.length; i++)
        {
            if (protocol.equalsIgnoreCase(PROTOCOLS[i])) return str;
        }
        
        // complain about an unsupported protocol
        throw new MalformedURLException(
            i18n.getString(StringsProperties.MULTIMEDIABEAN_INVALIDPROTOCOL,
                new Object[] { protocol }));
    }
    
    /**
     *
     * @return A byte value indicating whether or not this module is fully
     * initialized.  The return values may be compared with the constants
     * <code>INIT_*</code> (in each case initially the state is
     * INIT_UNKNOWN and when that value no longer applies they are either in
     * a final INIT_OK or INIT_FAILED state which is ultimately immutable).
     */   
    public byte getInitState()
    {
        // No browser means INIT_FAILED; otherwise the browser's own state is passed on.
        if (browser == null)
        {
            // if it failed to set up don't show anything
            return INIT_FAILED;
        }
        else return browser.getInitState();
    }

    /* -- Configuration Code ---------------------------------------------*/
    
    /**
     * Reload the module preferences-- no action in the multi-media module
     * @param pref the prefix used to load preferences
     * @param prefs the Preferences to load from
     */
    public void loadPreferences(String pref, Preferences prefs)
    {
    }
    
    /**
     * Save the module preferences-- no action in multi-media module
     * @param pref the prefix used to stored preferences
     * @param prefs the Preferences to save to
     */
    public void savePreferences(String pref, Preferences prefs)
    {
    }


    /*-- Inner Classes -----------------------------------------------------*/

    /**
     * Launched by the multimedia module to start the player.
     */
    class URLWorker extends WorkerThread
    {
        String url;

        /**
         * CTOR for worker.
         * @param url the URL to connect to when this thread is started.
         */
        public URLWorker(String url)
        {
            super("URLWorker"); //$NON-NLS-1$
            this.url = url;
        }

        /**
         * Opens the URL in the embedded browser or, failing that, in the
         * external browser.
         */
        @Override
        public void run()
        {
            try
            {
                // The state is read once and used for both the branch choice and the poll below.
                // INIT_UNKNOWN opens the embedded browser now, and the state is checked again
                // afterwards.
                byte initState = getInitState();
                if (browser == null || initState == INIT_FAILED)
                {
                    // if the format is fully external and/or there's no
                    // browser, then just try to open the browser
                    BrowserUtil.gotoURL(url);
                }
                else
                {
                    // open the URL in the embedded view
                    browser.openURL(url);
                }
                
                // getLibraryPanel creates the panel if needed and makes it visible. nowPlaying is
                // read when this line runs, not when the worker was created.
                getLibraryPanel().setPlaying(true, nowPlaying);
                
                setModuleVisible(true);
                if(initState == INIT_UNKNOWN)
                {
                    // try to determine what the state is in 10 seconds
                    long limit = System.currentTimeMillis() + 10000;
                    // This polls for at most 10 seconds, sleeping no more than 1000 ms at a time
                    // so the last sleep ends at the deadline. An interrupt does not extend the
                    // wait because the deadline is fixed.
                    do
                    {
                        long now = System.currentTimeMillis();
                        long delay = limit - now;
                        if (delay <= 0) break;
                        try { Thread.sleep(Math.min(1000, delay)); }
                        catch (InterruptedException ignore) { }
                    }
                    while (getInitState() == INIT_UNKNOWN);
                    
                    if (getInitState() == INIT_FAILED)
                    {
                        // if we fail to initialize the browser then try
                        // to use the default now
                        setModuleVisible(false);
                        BrowserUtil.gotoURL(url);
                        setModuleVisible(true);
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                
                ModalDialog.showMessageDialog(parentProvider.getDialogParent(),
                    i18n.getString(StringsProperties.MULTIMEDIABEAN_CANTPUSHMSG,
                        new Object[] { url, ex.getMessage() }),
                    i18n.getString(StringsProperties.MULTIMEDIABEAN_CANTPUSHTITLE),
                    0);
            }
        }
    }

    class StopWorker extends WorkerThread
    {
        public StopWorker()
        {
            super("StopWorker"); //$NON-NLS-1$
        }

        @Override
        public void run()
        {
            try
            {
                // This runs on its own thread; an exception is logged rather than passed to the
                // caller.
                if (browser != null) browser.stop();
            }
            catch (Exception ex)
            {
                LogSupport.exception(this, "run", ex, true); //$NON-NLS-1$
            }
        }
    }
}
