package com.dormelio.groupware.multimedia.module;

import com.dormelio.browser.BrowserPane;
import com.dormelio.browser.NavigationEvent;
import com.dormelio.browser.NavigationListener;
import com.dormelio.browser.UIListener;
import com.dormelio.compatibility.CFileChooser;
import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.imps.PlaybackTimeAPI;
import com.dormelio.groupware.imps.PresentationModeAPI;
import com.dormelio.groupware.multimedia.MediaLibraryEntry;
import com.dormelio.groupware.multimedia.MultimediaDebug;
import com.dormelio.groupware.multimedia.MultimediaProtocol;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.platform.Platform;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.URLString;
import com.dormelio.util.WorkerThread;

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
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class MultimediaBean extends ApplicationBean implements
        ChannelListener, ChannelDataListener, PropertyChangeListener,
        MediaIDListener
{

    /**
     * These values match the byte states returned by the browser's getInitState().
     */
    public static final byte INIT_FAILED = -1;
    public static final byte INIT_UNKNOWN = 0;
    public static final byte INIT_OK = 1;

    public static final String MODULE_VISIBLE_PROP = "moduleVisible";
    public static final String LIBRARY_VISIBLE_PROP = "libraryVisible";

    /**
     * The order of these values matches the option list offered by getPlayer() in debug mode.
     */
    public static final int UNKNOWN_PLAYER = 0;
    public static final int WINDOWS_MEDIA_PLAYER = 1;
    public static final int REAL_PLAYER = 2;
    public static final int QUICKTIME_PLAYER = 3;
    public static final int FLASH_PLAYER = 4;

    private static final String WHITESPACE = "\n\t ";

    private static String SEPARATOR = "://";
    /**
     * The first entry is the protocol that checkURL() prefixes when none is given.
     */
    private static String[] PROTOCOLS = new String[]{
        "agenda", "http", "https"
    };

    /** MultimediaModule internalizable strings. */
    private I18n i18n = new I18n(this);

    private ClientMediaLibrary lib;

    private IDClient idMgr;

    private MultimediaProtocol proto;

    /** The last directory that was looked in to open files. */
    private String lastDir = System.getProperty("user.home");

    /**
     * Maps media-ID request numbers (Integer) to the local File awaiting an ID. Guarded by
     * synchronizing on the map itself.
     */
    private HashMap pending = new HashMap();

    private boolean isModVisible = false;

    private BrowserPane browser;

    private MediaServer mServer;

    private boolean disposed = false;

    private boolean nonlinear = false;

    /**
     * -1 means nothing is playing. In nonlinear mode this may differ from requested until linear
     * mode resumes.
     */
    private int nowPlaying = -1;

    private int requested = -1;

    private LibraryDialog libraryDialog = null;

    private AbstractButton button = null;

    private MultimediaModule module = null;

    /**
     * The id most recently sent in a play command by this bean.
     */
    private int playingIds = -1;

    private URL lastURL;

    private Boolean doNotWarn = Boolean.FALSE;

    private ImageIcon warnIcon = i18n.getIcon("MultimediaWarnDialog.warnIcon");

    /**
     * Constructs a new <code>MultimediaBean</code> for a particular
     * multimedia module.  This initializes the communications protocol as
     * well as the embedded browser object, if it is available.  The
     * {@link #hasEmbeddedViewer} method may be used to determine if an
     * embedded browser is available in this environment.
     * @param module the multimedia module this data class is an "overlay"
     * for.
     */
    public MultimediaBean(MultimediaModule module)
    {
        this.module = module;
        proto = new MultimediaProtocol();
        try {
            browser = new BrowserPane();
            browser.addUIListener(new UIListener() {
                public void setCurrentURL(String url)
                {
                    // nothing to do when the current document changes
                }

                public void setPageTitle(String title)
                {
                    // Page titles from the browser become the module title.
                    MultimediaBean.this.module.setTitle(title);
                }

                public void setBackEnabled(boolean tf)
                {
                    // nothing to do when the back button is enabled or not
                }

                public void setFwdEnabled(boolean tf)
                {
                    // nothing to do when the forward button is enabled or not
                }
            });
            browser.addNavigationListener(new NavigationListener() {
                public void onNavigate(NavigationEvent event)
                {
                    // nothing to do upon navigation
                }

                public void onStop()
                {
                    // The library dialog may not exist yet when the browser stops.
                    if (libraryDialog != null) {
                        libraryDialog.onStop();
                    }
                }
            });
            setLayout(new BorderLayout());
            add(browser.getComponent(), BorderLayout.CENTER);
        } catch (InstantiationException ie) {
            // Without an embedded browser no layout is set up. hasEmbeddedViewer() then returns
            // false, getComponent() returns null and getInitState() returns INIT_FAILED.
            browser = null;
        }
    }

    /**
     * Sets up the client that will be associated with this bean and calls
     * the super class implementation. This creates the client media library,
     * the media ID client and the media server; the server is given the
     * browser component as its AWT <code>Component</code> when an embedded
     * browser is available.
     * @param theClient the client that new bean is associated with
     */
    public void setClient(Client theClient)
    {
        setClient(theClient, proto, this, this, this);
        Component parent = getAppFrame();
        // Falls back to this bean as the dialog parent when there is no application frame.
        if (parent == null) {
            parent = this;
        }
        lib = new ClientMediaLibrary(getChannel(), parent);
        idMgr = new IDClient(getChannel());
        idMgr.addMediaIDListener(this);
        mServer = new MediaServer(lib);
        if (browser != null) {
            mServer.setComponent(browser.getComponent());
        }
        // Creates the library dialog hidden; later calls to setupLibraryDialog() do nothing.
        setupLibraryDialog(false);
    }

    /**
     * Releases system resources associated with this module data handler.
     */
    public void dispose()
    {
        // Set first so channel callbacks that arrive during teardown are dropped.
        disposed = true;
        if (idMgr != null) {
            idMgr.removeMediaIDListener(this);
        }
        if (browser != null) {
            browser.stop();
            browser.dispose();
        }
        // mServer and lib are created by setClient(), which must have run before dispose().
        mServer.stop();
        lib.dispose();
    }

    /**
     * Determines whether an embedded browser is available for this
     * multimedia presentation. The browser's initialization state should be
     * checked by invoking {@link #getInitState()} before performing any
     * actions that might be inappropriate when the browser is still starting
     * up.
     * @return <code>true</code> if this is a browser capable environment,
     *         <code>false</code> otherwise
     */
    public boolean hasEmbeddedViewer()
    {
        return browser != null;
    }

    /**
     * Determines whether there is data currently playing in the browser or
     * not. A presentation in progress can be ended with
     * {@link #stopPlaying(Component, boolean)}.
     * @return <code>true</code> if there is data playing,
     *         <code>false</code> otherwise
     */
    public boolean isPlaying()
    {
        if (libraryDialog == null) {
            return false;
        }
        return libraryDialog.isPlaying();
    }

    /**
     * Returns the component holding the embedded media browser, if
     * available.
     * @return this bean if an embedded browser exists, <code>null</code>
     *         otherwise
     */
    public Component getComponent()
    {
        return browser != null ? this : null;
    }

    /**
     * Sets whether this is a nonlinear playback environment. In nonlinear
     * mode play and stop requests are only recorded; switching back to
     * linear mode carries out the last recorded request.
     * @param nonLinear <code>true</code> if this is a nonlinear playback
     *     environment, <code>false</code> for linear (the default)
     */
    public void setNonLinear(boolean nonLinear)
    {
        // Assigned before the replay so that stopMedia() and playMedia() below take their linear
        // branches instead of only recording again.
        nonlinear = nonLinear;

        if (!nonlinear) {
            // Copies are taken because stopMedia() resets both requested and nowPlaying to -1;
            // without them the play step below would see -1 and never replay the recorded request.
            int req = requested;
            int now = nowPlaying;
            if (requested != nowPlaying) {
                // Ids of 0 or less count as "nothing", so -1 (the idle value) never triggers a
                // stop or a play.
                if (now > 0) stopMedia();
                if (req > 0) {
                    try {
                        playMedia(req);
                    } catch (IOException ex) {
                        Debug.exception(this, "setNonLinear", ex, true);
                        nowPlaying = -1;
                        requested = -1;
                    }
                }
            }
        }
    }

    /**
     * Returns the multimedia library dialog box.
     * @return the multimedia library dialog
     */
    public LibraryDialog getLibraryDialog()
    {
        return libraryDialog;
    }

    /**
     * Handles multimedia channel data. This forwards the data to the
     * appropriate helper class. This also handles multimedia control data.
     * @param e the channel data event
     */
    public void onChannelData(ChannelDataEvent e)
    {
        if (disposed) return;

        // Only messages from source address 0 are acted on; all other senders are dropped
        // silently.
        if (e.getSourceAddress() != 0) return;

        // the command's upper bits select the handler
        switch (e.getCommand() & ~0xf) {
            // The low four bits are masked off, so commands 16-31 go to the library, 32-47 to
            // handleEvent and 48-63 to the ID client. For example, play (33) and stop (34) both
            // mask to 32.
            case 16:
                lib.onChannelData(e);
                break;
            case 32:
                handleEvent(e);
                break;
            case 48:
                idMgr.onChannelData(e);
                break;
            default:
                Debug.error(this, "onChannelData",
                        "Unknown multimedia message - " +
                        e.getCommand());
                break;
        }
    }

    /**
     * Handles channel state events. This manages starting up the proxy
     * attached to the channel as well as shutting down the proxy. This also
     * unloads the current media display in the browser component, if any.
     * @param e the channel event
     */
    public void channelStateChanged(ChannelEvent e)
    {
        if (disposed) return;

        switch (e.getState()) {
            case 1:
                // State 1 registers proxy 0 and starts the local media server. A start failure
                // only shows an error dialog; other states are ignored.
                lib.addProxy((short) 0);
                try {
                    mServer.start();
                } catch (IOException ex) {
                    ModalDialog.showMessageDialogAsync(-1, this,
                            i18n.getString("MultimediaBean.mediaServerMsg"),
                            i18n.getString("MultimediaBean.mediaServerTitle"),
                            JOptionPane.ERROR_MESSAGE);
                }
                break;
            case 2:
                // On channel state 2 playback is stopped first, then the proxy removed, the module
                // hidden, the browser and media server stopped and the toolbar button unselected.
                stopMedia();
                lib.removeProxy((short) 0);
                if (isModuleVisible()) {
                    setModuleVisible(false);
                }
                if (browser != null) {
                    browser.stop();
                }
                mServer.stop();

                if (button != null && button.isSelected()) {
                    button.setSelected(false);
                }
                break;
        }
    }

    /**
     * Sets whether the multimedia library window is visible or not. Before
     * showing it, a warning dialog is presented unless the user has asked
     * not to be warned again.
     * @param show <code>true</code> if the media library is to be displayed,
     *        <code>false</code> otherwise
     */
    public void setLibraryVisible(boolean show)
    {
        // The warning appears only when showing. Each show request warns again until the dialog's
        // result sets doNotWarn to true.
        if (show && !doNotWarn.booleanValue()) {
            MultimediaWarnDialog warnDialog =
                    new MultimediaWarnDialog(getAppFrame(), Boolean.TRUE,
                                             clients);
            warnDialog.show();
            doNotWarn = new Boolean(warnDialog.warnAgain());
        }
        // Requires the dialog created by setClient().
        libraryDialog.setVisible(show);
    }

    /**
     * Constructs and initializes the library dialog and associated actions
     * for the moderator controls.
     * @param visible <code>true</code> if the dialog should be initially
     *        visible, <code>false</code> otherwise
     */
    void setupLibraryDialog(boolean visible)
    {
        // Built only once, so the visible argument has effect only on the first call.
        if (libraryDialog == null) {
            libraryDialog = new LibraryDialog(getAppFrame(),
                    i18n.getString("MultimediaModule.windowTitle"),
                    lib);
            libraryDialog.setBean(this);
            libraryDialog.setLoadFileAction(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    open(libraryDialog);
                }
            });
            libraryDialog.setLoadURLAction(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    load(libraryDialog);
                }
            });
            libraryDialog.setRemoveMediaAction(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    Chair chair = ChairProtocol.getChair(clients);
                    Component c = libraryDialog;
                    if (e.getSource() instanceof Component) {
                        c = (Component) e.getSource();
                    }

                    // Only the chair may remove media. Others get an asynchronous error and
                    // nothing is removed.
                    if (!chair.isMe()) {
                        ModalDialog.showMessageDialogAsync(-1, c,
                                i18n.getString("MultimediaBean.notChairMsg",
                                        LabelProps.get(clients, "Label.moderator")),
                                i18n.getString("MultimediaBean.notChairTitle"),
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    int result = ModalDialog.showConfirmDialog(c,
                            i18n.getString("MultimediaBean.validateDelete"),
                            i18n.getString("MultimediaBean.validateDeleteTitle"),
                            JOptionPane.YES_NO_OPTION);
                    if (result == JOptionPane.YES_OPTION) {
                        int[] ids = libraryDialog.getIDSelection();
                        // Each selected id is removed in turn, after a single confirmation.
                        for (int i = 0; i < ids.length; i++) {
                            lib.remove(ids[i]);
                        }
                    }
                }
            });
            libraryDialog.setStopMediaAction(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    if (e.getSource() instanceof Component) {
                        stopPlaying((Component) e.getSource(), false);
                    }
                    else {
                        stopPlaying(libraryDialog, false);
                    }
                }
            });
            libraryDialog.setPlayMediaAction(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    if (libraryDialog.requestPlay()) {
                        playSelectedMedia();
                    }
                    else {
                        int[] ids = libraryDialog.getIDSelection();
                        Component c = e.getSource() instanceof Component ?
                            (Component) e.getSource() : libraryDialog;
                        // The stop is silent only when exactly one item is selected and it is the
                        // one this bean last asked to play.
                        stopPlaying(c, ids.length == 1 &&
                            ids[0] == playingIds);
                    }
                }
            });

            libraryDialog.setVisible(visible);
        }
    }

    /**
     * Handles a request to play the item currently selected in the media
     * library. This checks to see if the selected file is incomplete,
     * asking the user before playing if that is the case. It also checks to
     * see if a data module is already being presented, telling the user if
     * that is the case.
     */
    void playSelectedMedia()
    {
        PresentationModeAPI presentationAPI =
                (PresentationModeAPI) Imps.findBest(PresentationModeAPI.class);
        // No media starts while another module is being presented.
        if (presentationAPI != null && presentationAPI.isPresenting()) {
            Module pm = presentationAPI.getPresentedModule();
            if (pm != null) {
                String msg = i18n.getString(
                    "MultimediaBean.notWhilePresentingMsg", pm.getTitle());
                String title = i18n.getString(
                    "MultimediaBean.notWhilePresentingTitle");
                ModalDialog.showMessageDialogAsync(
                    15, getAppFrame(),
                    msg, title,
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        int[] ids = libraryDialog.getIDSelection();
        // Plays only when exactly one item is selected and nothing is already playing.
        if (ids.length == 1 && !libraryDialog.isPlaying()) {
            if (mediaNotComplete(ids)) {
                int result = ModalDialog.showConfirmDialog(getAppFrame(),
                        i18n.getString("MultimediaBean.notComplete"),
                        i18n.getString("MultimediaBean.notCompleteTitle"),
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        warnIcon);
                if (result == JOptionPane.CANCEL_OPTION) {
                    return;
                }
            }
            fireEventToPlayMultimediaId(ids[0]);
        }
    }

    public void fireEventToPlayMultimediaId(int id){
        // Command 33 carries the media id as one int; handleEvent() reads it back and plays it.
        ChannelDataEvent cde = ChannelDataEvent.getInstance(this, (short) 0,
                (byte) 33);
        DataOutputStream ostr;
        try {
            ostr = cde.write();
            ostr.writeInt(id);
            ostr.close();
        } catch (IOException ex) {
            Debug.exception(this, "play", ex, true);
            // On a write failure the event is released unsent and playingIds keeps its old value.
            cde.dispose();
            return;
        }
        fireChannelData(cde);
        // Recorded only after the event has been handed to the channel.
        playingIds = id;
    }

    /**
     * Adds a multimedia URL to the media library database. This handles
     * URL's that are not fully qualified, adding the "agenda://" protocol in
     * that case.
     * @param fileURL the URL string to add to the collection
     * @throws MalformedURLException if the URL string cannot be interpreted
     */
    void addURL(String fileURL) throws MalformedURLException
    {
        lib.add(new URL(checkURL(fileURL)));
    }

    /**
     * Checks whether any of the selected files is in an incomplete transfer
     * state or not.
     * @param ids the database ID numbers of the selected files
     * @return <code>true</code> if there are incomplete transfers,
     *         <code>false</code> otherwise
     */
    private boolean mediaNotComplete(int[] ids)
    {
        Iterator iter = lib.iterator();
        while (iter.hasNext()) {
            MediaLibraryEntry entry = (MediaLibraryEntry)iter.next();
            for (int i = 0; i < ids.length; i++) {
                if (entry.getID() == ids[i]) {
                    // Every status bucket except the last counts as incomplete. Any entry in those
                    // buckets for a selected id returns true.
                    for (int j = 0;
                         j < MultimediaProtocol.STATUS_PCT.length - 1;
                         j++)
                    {
                        if (entry.getStatusCount(j) > 0) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Presents a dialog asking the user for confirmation first, then
     * informs all clients that they can stop the current multimedia item
     * playing.
     * @param c the Component to use for the asking and reporting dialog
     * @param silent if <code>true</code> then if this stop can result in an
     *        error dialog due to the caller not being the chair then just
     *        return with no dialog posted and if the caller is the chair
     *        then go right into stopping the presentation without posting
     *        the confirmation dialog
     * @return <code>true</code> if some multimedia item was playing and it
     *         was allowed to stop (even if it has stopped already),
     *         <code>false</code> otherwise
     */
    public boolean stopPlaying(Component c, boolean silent)
    {
        if (libraryDialog != null && libraryDialog.isPlaying()) {
            // A null parent forces silent mode, so no dialog is posted without a parent.
            if (c == null) {
                silent = true;
            }

            Chair chair = ChairProtocol.getChair(clients);
            // Only the chair may stop playback. Others get an error (unless silent) and false.
            if (!chair.isMe()) {
                if (!silent) {
                    ModalDialog.showMessageDialog(c,
                            i18n.getString("MultimediaBean.notChairMsg",
                                LabelProps.get(clients, "Label.moderator")),
                            i18n.getString("MultimediaBean.notChairTitle"),
                            JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }

            if (silent ||
                ModalDialog.showConfirmDialog(c,
                    i18n.getString("MultimediaBean.queryStop"),
                    i18n.getString("MultimediaBean.queryStopTitle"),
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            {
                // Pending deferred play is cleared before the stop is broadcast.
                libraryDialog.clearDeferredPlay();
                // Command 34 carries no payload; handleEvent() maps it to stopMedia().
                ChannelDataEvent cde =  ChannelDataEvent.getInstance(this,
                        (short) 0,
                        (byte) 34);
                fireChannelData(cde);
                return true;
            }
        }
        return false;
    }

    /**
     * Presents a dialog asking for a multimedia URL and loads it into the
     * media library.
     * @param c the Component to use for the asking and reporting
     */
    public void load(Component c)
    {
        Chair chair = ChairProtocol.getChair(clients);
        if (!chair.isMe()) {
            ModalDialog.showMessageDialog(c,
                    i18n.getString("MultimediaBean.notChairMsg",
                        LabelProps.get(clients, "Label.moderator")),
                    i18n.getString("MultimediaBean.notChairTitle"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        String urlStr = null;
        // With no earlier URL the input dialog starts empty.
        if (lastURL != null) {
            urlStr = lastURL.toString();
        }
        String input = ModalDialog.showInputDialog(c,
                i18n.getString("MultimediaBean.enterURLMsg"),
                i18n.getString("MultimediaBean.enterURLTitle"),
                JOptionPane.INFORMATION_MESSAGE, urlStr);
        // A null result means the dialog was cancelled, and nothing is added.
        if (input == null) return;
        try {
            URL url = new URL(checkURL(input));
            lib.add(url);
            // Remembered only after a successful add, so the next prompt is pre-filled with the
            // last URL accepted.
            lastURL = url;
        } catch (MalformedURLException ex) {
            ModalDialog.showMessageDialog(getAppFrame(),
                    i18n.getString("MultimediaBean.badURLMsg", input,
                            ex.getMessage()),
                    i18n.getString("MultimediaBean.badURLTitle"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Constructs and displays a dialog for opening local files.
     * @param c the parent component
     */
    public void open(Component c)
    {
        Chair chair = ChairProtocol.getChair(client);
        if (!chair.isMe()) {
            ModalDialog.showMessageDialog(c,
                    i18n.getString("MultimediaBean.notChairMsg",
                        LabelProps.get(clients, "Label.moderator")),
                    i18n.getString("MultimediaBean.notChairTitle"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        CFileChooser fc = new CFileChooser(lastDir);
        // The accept-all filter is removed, and the general media filter is made the default
        // below.
        fc.removeChoosableFileFilter(fc.getAcceptAllFileFilter());

        Filter swfFilter = new Filter("FilterSWF");
        Filter mpgFilter = new Filter("FilterMPG");
        Filter qtFilter = new Filter("FilterQT");
        Filter mediaFilter = new Filter("FilterMedia");
        Filter m4vFilter = new Filter("FilterM4V");
        Filter audioFilter = new Filter("FilterAudio");

        fc.addChoosableFileFilter(mediaFilter);
        fc.addChoosableFileFilter(swfFilter);
        fc.addChoosableFileFilter(mpgFilter);
        fc.addChoosableFileFilter(qtFilter);
        fc.addChoosableFileFilter(m4vFilter);
        fc.addChoosableFileFilter(audioFilter);
        fc.setFileFilter(mediaFilter);

        fc.setMultiSelectionEnabled( // multiple selection only on Java 1.2 and later
            Platform.checkJavaVersion("1.2+"));

        int answer = fc.showOpenDialog(c);
        if (answer != JFileChooser.APPROVE_OPTION) return;
        // With multiple selection off, the selected-files array may be empty, so the single-file
        // branch below reads getSelectedFile() instead.
        File[] files = fc.getSelectedFiles();
        if (files != null && files.length > 0) {
            // lastDir ends up as the parent of the last file in the list. An invalid file is
            // reported and skipped while the others are still queued.
            for (int i = 0; i < files.length; i++) {
                // Save the last directory only
                lastDir = files[i].getParent();

                // Is this a supported file format?
                if (!isFileValidMediaFile(files[i])) {
                    ModalDialog.showMessageDialog(c,
                            i18n.getString("MultimediaBean.badFileType",
                                    files[i]),
                            i18n.getString("MultimediaBean.badFileTitle"),
                            JOptionPane.ERROR_MESSAGE);
                } else {
                    addFileToPendingWithMediaId(files[i]);
                }
            }
        } else {
            File f = fc.getSelectedFile();

            // Save the last directory
            lastDir = f.getParent();

            // Is this a supported file format?
            if (!isFileValidMediaFile(f)) {
                ModalDialog.showMessageDialog(c,
                        i18n.getString("MultimediaBean.badFileType", f),
                        i18n.getString("MultimediaBean.badFileTitle"),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            addFileToPendingWithMediaId(f);
        }
    }

    private void addFileToPendingWithMediaId(File f)
    {
        // The ID request and the map insert share one lock so that mediaIDAssigned(), which takes
        // the same lock, cannot look up this request ID before its file has been stored.
        synchronized(pending) {
            int req = idMgr.requestMediaID();
            pending.put(new Integer(req), f);
        }
    }

    private boolean isFileValidMediaFile(File f)
    {
        Filter mediaFilter = new Filter("FilterMedia");
        return mediaFilter.accept(f);
    }

    /**
     * Notification that the program has obtained a media ID for an item.
     * This <code>MediaIDEvent</code> should contain the ID number and the
     * request ID number, which is matched to the pending requests from
     * local files for more information.
     * @param e the media ID event
     */
    public void mediaIDAssigned(MediaIDEvent e)
    {
        File f;
        synchronized(pending) {
            f = (File) pending.get(new Integer(e.getRequestID()));
        }
        // A request ID not in the map was not made by open(), so the event is ignored.
        if (f == null) return;

        try {
            lib.add(f, e.getMediaID(), e.getAuthCode());
        } catch (Exception ex) {
            ModalDialog.showMessageDialog(getAppFrame(),
                    i18n.getString("MultimediaBean.addFailedMsg", f.toString(),
                            ex.toString()),
                    i18n.getString("MultimediaBean.addFailedTitle"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Presents the dialog that allows users to display and delete pending
     * and completed media library items.
     */
    public void delete()
    {
        Chair chair = ChairProtocol.getChair(client);
        if (!chair.isMe()) {
            ModalDialog.showMessageDialog(getAppFrame(),
                    i18n.getString("MultimediaBean.notChairMsg",
                        LabelProps.get(clients, "Label.moderator")),
                    i18n.getString("MultimediaBean.notChairTitle"),
                    JOptionPane.ERROR_MESSAGE);
            // Only the chair can open the library for deletion.
            return;
        }
        libraryDialog.setVisible(true);
    }

    /**
     * Handles multimedia control events.
     * @param e the channel data event containing the control message
     */
    private void handleEvent(ChannelDataEvent e)
    {
        if (disposed) return;

        switch (e.getCommand()) {
            case 33:
                try {
                    // The play payload is exactly one int, the media id.
                    DataInputStream istr = e.read();
                    int id = istr.readInt();
                    istr.close();
                    playMedia(id);
                } catch (IOException ex) {
                    Debug.exception(this, "handleEvent", ex, true);
                    return;
                }
                break;
            case 34:
                stopMedia();
                break;
        }
    }

    /**
     * Plays a multimedia item in a browser window, directing it to the
     * wrapper associated with the item type. Nothing happens unless data is
     * being echoed; in a non-linear environment the request is only
     * recorded.
     * @param id the database ID number of the multimedia item within the
     *        library
     * @throws IOException if there is a problem loading the library data or
     *         playing the file
     */
    private void playMedia(int id) throws IOException
    {
        // Checked before the nonlinear test, so when data is not being echoed even the request is
        // not recorded.
        if (!AttendeeService.isEchoingData()) return;

        if (nonlinear) {
            requested = id;
        } else {
            // The URL is built before the library is told to start playing, so an unknown id
            // throws FileNotFoundException before any library or playing state changes.
            String url = buildURL(id);

            lib.startPlaying(id);

            requested = id;
            nowPlaying = id;

            PlaybackTimeAPI timeAPI = null;
            timeAPI = (PlaybackTimeAPI) Imps.findBest(
                PlaybackTimeAPI.class);
            if (timeAPI != null) {
                timeAPI.suspendTimeCompression(this);
            }
            new URLWorker(this, url).start();
        }
    }

    /**
     * Unloads whatever page is currently loaded into the browser.
     */
    private void stopMedia()
    {
        // In nonlinear mode only the request is cleared. nowPlaying is kept, so a later
        // setNonLinear(false) sees the mismatch and stops the item for real.
        if (nonlinear) {
            requested = -1;
        } else {
            lib.stopPlaying(nowPlaying);
            setModuleVisible(false);
            new StopWorker(this).start();
            nowPlaying = -1;
            requested = -1;

            // Requires the library dialog, which setClient() creates.
            libraryDialog.setPlaying(false, 0);
        }
    }

    /**
     * Generates a URL that can be used to display a media item from the
     * library in the embedded browser component.
     * @param id the database ID number of the multimedia item
     * @return the URL to display
     * @throws IOException if there is a problem locating the multimedia
     *         item specified by <code>id</code>
     */
    private String buildURL(int id) throws IOException
    {
        MediaLibraryEntry ent = lib.get(id);
        // A missing library entry is reported as FileNotFoundException, which playMedia() passes
        // on to its caller.
        if (ent == null) throw new FileNotFoundException();
        String mime = ent.getMimeType();

        int player = getPlayer(ent.getName(), mime);

        String host;
        // One OS value gets the numeric loopback address; every other OS uses the name localhost.
        if (Platform.getOS() == 201) {
            host = "127.0.0.1";
        } else {
            host = "localhost";
        }

        switch (player) {
            case FLASH_PLAYER:
                return "http://" + host + ":" + mServer.getPort() +
                        "/swf_wrapper.html?id=" + id;
            case QUICKTIME_PLAYER:
                return "http://" + host + ":" + mServer.getPort() +
                        "/qt_wrapper.html?id=" + id;
            case REAL_PLAYER:
                return "http://" + host + ":" + mServer.getPort() +
                        "/real_wrapper.html?id=" + id;
            case WINDOWS_MEDIA_PLAYER:
                return "http://" + host + ":" + mServer.getPort() +
                        "/wmp_wrapper.html?id=" + id;
            default:
                return "http://" + host + ":" + mServer.getPort() +
                        "/id" + id + "." + Platform.getSuffix(mime);
        }
    }

    /**
     * Finds a local player based on the mime type passed in.  Tests to see
     * whether the file can be opened by a Microsoft player or RealPlayer or
     * a QuickTime player or Flash. If none of the above can be found, the
     * method returns 0 (zero).  If wrapper-ask debugging has been enabled
     * the function will display a dialog which will ask the user to select
     * a player and will return the number they selected no matter what the
     * mime type.
     * @param mediaName the name of the media item
     * @param mime the mime type to which a player is desired
     * @return the platform's appropriate player
     */
    private int getPlayer(String mediaName, String mime)
    {
        // mime must not be null, because every rule below calls equalsIgnoreCase on it.
        int platform = Platform.getPlatform();

        // In debug mode the index of the chosen option is returned. The option order matches the
        // player constants 0 to 4. With no selection, the mime-type rules below apply.
        if (MultimediaDebug.WRAPPER_ASK.isEnabled()) {
            String[] options = {"Unknown",
                "Windows Media", "Realplayer", "QuickTime", "Flash"};
            JComboBox cb = new JComboBox(options);
            EasyDialog d = new EasyDialog(this, "Wrapper Selector", true);
            cb.setEditable(false);
            d.addPassiveComponent(new JLabel ("Select the player to play " +
                mediaName + "(" + mime + ")?"));
            d.addPassiveComponent(cb);
            d.addActionButton(d.makeButton(1));
            d.setVisible(true);
            try {
                for (int i=0; i<options.length; i++) {
                    if (options[i].equals(cb.getSelectedItem())) {
                        return i;
                    }
                }
            } finally {
                d.dispose();
            }
        }
        // This case is tested first, so on platform 2 audio/mpeg goes to QuickTime without looking
        // up the associated application.
        if (mime.equalsIgnoreCase("audio/mpeg") && platform == 2)
        {
            return QUICKTIME_PLAYER;
        }
        if (mime.equalsIgnoreCase("video/mpeg") ||
            mime.equalsIgnoreCase("audio/mpeg") ||
            mime.equalsIgnoreCase("video/x-msvideo"))
        {
            // For these types the player is chosen by the file name of the application registered
            // for the type. With no registered application, or an unrecognised name, the result is
            // UNKNOWN_PLAYER.
            File file = Platform.findAppByMIME(mime);
            if (file == null) return UNKNOWN_PLAYER;

            String name = file.getName();

            if (name.equalsIgnoreCase("mplayer.exe") ||
                    name.equalsIgnoreCase("wmplayer.exe") ||
                    name.equalsIgnoreCase("Windows Media Player.app") ||
                    name.equalsIgnoreCase("Windows Media Player 7.app"))
            {
                return WINDOWS_MEDIA_PLAYER;

            } else if ((name.equalsIgnoreCase("realplay.exe") ||
                    name.equalsIgnoreCase("realplayer") ||
                    name.equalsIgnoreCase("RealOne Player.app") ||
                    name.equalsIgnoreCase("RealPlayer.app")) &&
                    platform != 2)
            {
                return REAL_PLAYER;

            } else if (name.equalsIgnoreCase("QuickTimePlayer.exe") ||
                    name.equalsIgnoreCase("QuickTime Player.app")) {
                return QUICKTIME_PLAYER;
            }
        } else if (mime.equalsIgnoreCase("application/vnd.ms-asf") ||
                    mime.equalsIgnoreCase("video/x-ms-asf") ||
                    mime.equalsIgnoreCase("video/x-ms-asf-plugin") ||
                    mime.equalsIgnoreCase("video/x-ms-wma") ||
                    mime.equalsIgnoreCase("video/x-ms-wmv"))
        {
            if (platform != 3) {
                return WINDOWS_MEDIA_PLAYER;
            }
        } else if (mime.equalsIgnoreCase("audio/x-realaudio") ||
                mime.equalsIgnoreCase("audio/x-pn-realaudio") ||
                mime.equalsIgnoreCase("audio/x-pn-realaudio") ||
                mime.equalsIgnoreCase("audio/x-pn-realaudio-plugin") ||
                mime.equalsIgnoreCase("application/vnd.rn-realmedia")) {
            if (platform != 2) {
                return REAL_PLAYER;
            }
        } else if (mime.equalsIgnoreCase("video/quicktime") ||
                    mime.equalsIgnoreCase("video/x-m4v") ||
                    mime.equalsIgnoreCase("video/mp4")) {
                    if (platform != 3) {
                        return QUICKTIME_PLAYER;
                    }
        }  else if (mime.equalsIgnoreCase("application/x-shockwave-flash") &&
                    platform == 1) {
                    return FLASH_PLAYER;
        }
        return UNKNOWN_PLAYER;
    }


    /**
     * Called to activate/deactivate the module for state changing
     * @param state <code>true</code> to make the module visible,
     *        <code>false</code> to hide it
     */
    public void setModuleVisible(boolean state)
    {
        // Returning on an unchanged value means repeated calls neither suspend nor resume time
        // compression again and fire no event.
        if (isModVisible == state) return;
        boolean was = isModVisible;

        PlaybackTimeAPI timeAPI = null;
        timeAPI = (PlaybackTimeAPI) Imps.findBest(PlaybackTimeAPI.class);
        if (timeAPI != null) {
            if (state) {
                timeAPI.suspendTimeCompression(this);
            } else {
                timeAPI.resumeTimeCompression(this);
            }
        }

        isModVisible = state;
        // The field is updated before the event fires, so listeners calling isModuleVisible() see
        // the new state.
        firePropertyChange(MODULE_VISIBLE_PROP, was, state);
    }

    /**
     * Returns whether the module has been set visible.
     * @return the module set visible state
     */
    public boolean isModuleVisible()
    {
        // Reports false whenever there is no browser or its initialisation failed, even if the
        // flag is set.
        return isModVisible && getInitState() != INIT_FAILED;
    }

    /**
     * Handles Java module property changes in a general way. This currently
     * does nothing.
     * @param e the Java property change event
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        // nothing to do
    }

    /**
     * Checks to see if a multimedia URL is valid and returns it, converted
     * to a form usable by internal classes if necessary.
     * @param urlText the URL string to fix up
     * @return the usable URL
     * @throws MalformedURLException if a valid URL cannot be constructed
     */
    public String checkURL(String urlText) throws MalformedURLException
    {
        // Every newline, tab and space is removed wherever it occurs, not only at the ends.
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < urlText.length(); i++) {
            if (WHITESPACE.indexOf(urlText.charAt(i)) < 0) {
                buf.append(urlText.charAt(i));
            }
        }
        urlText = buf.toString();
        int sep = urlText.indexOf(SEPARATOR);
        if (sep < 0) {
            urlText = PROTOCOLS[0] + SEPARATOR + urlText;
        }
        URLString url = new URLString(urlText);
        String protocol = url.getProtocol();
        // The protocol is compared case-insensitively against agenda, http and https. The
        // whitespace-stripped text is returned as is; anything else throws with the offending
        // protocol in the message.
        for (int i = 0; i < PROTOCOLS.length; i++) {
            if (protocol.equalsIgnoreCase(PROTOCOLS[i])) {
                return urlText;
            }
        }
        throw new MalformedURLException(i18n.getString(
                "MultimediaBean.invalidProtocol", protocol));
    }

    /**
     * Returns the current state of the initialization of the module. These
     * states can be:<ul>
     * <li><code>INIT_OK</code>, indicating the module is fully usable</li>
     * <li><code>INIT_FAILED</code>, indicating that the module initialization
     *     has failed and that the module cannot be used</li>
     * <li><code>INIT_UNKNOWN</code>, indicating that initialization may be
     *     progress or may not have started at all - this might need special
     *     handling before using the module, but will probably work</li>
     *     </ul>
     * @return the initialization value
     */
    public byte getInitState()
    {
        // With no embedded browser the module is always reported as failed.
        if (browser == null) return INIT_FAILED;
        return browser.getInitState();
    }

    /**
     * Loads the preference settings from the supplied <code>Preferences</code>
     * object. This implementation does nothing.
     * @param instancePrefix the prefix string added to all keys for this
     *      module instance
     * @param preferences the preferences object to load from
     */
    public void loadPreferences(String instancePrefix,
            Preferences preferences)
    {
        // nothing to do
    }

    /**
     * Saves the preference settings to the supplied <code>Preferences</code>
     * object. This implementation does nothing.
     * @param instancePrefix the prefix string added to all keys for this
     *      module instance
     * @param preferences the preferences object to save to
     */
    public void savePreferences(String instancePrefix,
            Preferences preferences)
    {
        // nothing to do
    }

    static class StopWorker extends WorkerThread
    {
        private final MultimediaBean bean;

        public StopWorker(MultimediaBean mmb)
        {
            super("StopWorker");
            bean = mmb;
        }

        public void run()
        {
            try {
                // Stopping the browser happens on this worker thread rather than on the caller's
                // thread. Exceptions are only logged.
                if (bean.browser != null) bean.browser.stop();
            } catch (Exception ex) {
                Debug.exception(this, "run", ex, true);
            }
        }
    }

    static class URLWorker extends WorkerThread
    {
        String url;
        private final MultimediaBean bean;

        public URLWorker(MultimediaBean mmb, String u)
        {
            super("URLWorker");
            bean = mmb;
            this.url = u;
        }

        public void run()
        {
            try {
                // The state is sampled once before opening. The wait below runs only if the
                // browser was still starting at that moment.
                byte initState = bean.getInitState();
                if (bean.browser != null && initState != INIT_FAILED) {
                    // call the browser pane's foundation to open the url
                    bean.browser.openURL(url);
                } else {
                    // we can't run the page in this bean, use local app
                    BrowserUtil.gotoURL(url);
                }

                // Reads nowPlaying when the worker runs, not when it was created.
                bean.libraryDialog.setPlaying(true, bean.nowPlaying);

                bean.setModuleVisible(true);

                // if the browser is starting up, then wait 10 seconds then
                // double check it is truly not working (INIT_FAILED state) and if
                // it is, then open the browser externally so the user can at
                // least do something
                if (initState == INIT_UNKNOWN) {
                    // Polls for up to 10 seconds, sleeping at most 1000 ms at a time, and stops
                    // early once the state leaves INIT_UNKNOWN. For example, with 2500 ms left it
                    // sleeps 1000, 1000 and then 500.
                    long limit = System.currentTimeMillis() + 10000;
                    long now;
                    long delay;
                    do {
                        now = System.currentTimeMillis();
                        delay = limit - now;
                        if (delay <= 0) break;
                        try {
                            Thread.sleep(Math.min(1000, delay));
                        } catch (InterruptedException ie) {
                            // who cares? try to sleep again
                        }
                    } while (bean.getInitState() == INIT_UNKNOWN);
                    // Only a confirmed failure falls back to the external browser. The module is
                    // hidden and then shown again around the external open, which fires both
                    // property changes.
                    if (bean.getInitState() == INIT_FAILED) {
                        bean.setModuleVisible(false);
                        BrowserUtil.gotoURL(url);
                        bean.setModuleVisible(true);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                ModalDialog.showMessageDialog(bean.getAppFrame(),
                        bean.i18n.getString("MultimediaBean.cantPushMsg",
                                url, ex.getMessage()),
                        bean.i18n.getString("MultimediaBean.cantPushTitle"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
