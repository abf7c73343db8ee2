/*
 * Embeds a browser pane with back and forward buttons, a URL field, a publish button and a
 * tour-guide checkbox, and keeps the browser in step with a shared tour run through a server
 * channel. Local navigation reaches onNavigate: when this client is both chair and guide, it is
 * sent to the server as a tour move (command 2) or frame (command 4); otherwise the view is only
 * marked out of sync. Server commands arrive in onChannelData and are recorded in tourReq or
 * pushReq. Unless non-linear mode holds them back, they are applied through doOpen, doPush or
 * doClose, which start presentation requests on new threads and update the state property. tourNow
 * holds what the browser shows, and BrowserState.update replays the differences between the two
 * states.
 */
package com.dormelio.groupware.web.module;

import com.dormelio.browser.BrowserPane;
import com.dormelio.browser.NavigationEvent;
import com.dormelio.browser.NavigationListener;
import com.dormelio.browser.UIListener;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.imps.PresentationModeAPI;
import com.dormelio.groupware.imps.PublishUrlAPI;
import com.dormelio.groupware.web.BrowserState;
import com.dormelio.groupware.web.BrowserStateListener;
import com.dormelio.groupware.web.WebProtocol;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.URLString;
import com.dormelio.util.VClassURI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Wrapper to provide the bean interface for the web module.
 */
public class WebBean extends ApplicationBean implements ChannelListener,
        ChannelDataListener, NavigationListener, PropertyChangeListener,
        ActionListener {

    //**********************************************************************
    // Public Constants
    //**********************************************************************

    public static final byte INIT_FAILED = -1;
    /**
     * The INIT values are what getInitState returns; INIT_FAILED is also returned when no pane
     * could be built.
     */
    public static final byte INIT_UNKNOWN = 0;
    public static final byte INIT_OK = 1;
    public static final String TITLE_PROP = "title";
    public static final String STATE_PROP = "state";
    /**
     * The STATE values are held in state and announced under STATE_PROP: STATE_GET_URL while a URL
     * prompt is up, STATE_OPEN after a tour presentation starts, and STATE_EXTERN after a pushed
     * one starts.
     */
    public static final int STATE_CLOSED = 0;
    public static final int STATE_GET_URL = 1;
    public static final int STATE_OPEN = 2;
    public static final int STATE_EXTERN = 3;

    //**********************************************************************
    // State
    //**********************************************************************

    I18n i18n = new I18n(this);
    /**
     * Null when the constructor failed to create the browser; every later use of the pane must
     * allow for that.
     */
    BrowserPane pane = null;
    private Component browser = null;
    private JPanel panel = null;
    private JPanel controls = null;
    private JButton back = null;
    private JButton forward = null;
    private JTextField urlField = null;
    private JButton publishURLButton = null;
    /**
     * Its selection is reset from amTourGuide on every click, so it only changes for real when the
     * server answers.
     */
    JCheckBox guide = new JCheckBox();
    private int state = STATE_CLOSED;
    private String title = "";
    /**
     * When true, server commands are only recorded in tourReq and pushReq and are not applied;
     * setNonLinear(false) catches up from them.
     */
    private volatile boolean nonlinear = false;
    /**
     * Set from server command 5 and by openURL, and cleared by a push, a close or channel state 2.
     * Only a chair who is also the guide sends navigation to the server.
     */
    volatile boolean amTourGuide = false;
    /**
     * Cleared when the local browser moves without sending the move, and set again by doOpen. If
     * it is false when this client becomes guide, the local tourNow is replayed to the server.
     */
    private volatile boolean inSync = true;
    /**
     * What the local browser is showing: the main URL plus the latest URL for each frame.
     */
    private BrowserState tourNow = new BrowserState();
    /**
     * The latest tour state the server asked for, applied later by setNonLinear when non-linear
     * mode was on.
     */
    private BrowserState tourReq = new BrowserState();
    /**
     * pushNow is the URL last handed to doPush; pushReq is the last push the server asked for,
     * cleared by a tour command or a close.
     */
    private String pushNow = null;
    private String pushReq = null;
    /**
     * Looked up lazily on the first publish click, and looked up again on each click while none is
     * found.
     */
    private PublishUrlAPI publishAPI = null;

    //**********************************************************************
    // Public constructor and initialization
    //**********************************************************************

    /**
     * Creates a new WebBean object.
     */
    public WebBean() {
        super();

        // If BrowserPane throws InstantiationException, both pane and panel end up null, so
        // getComponent returns null, getInitState returns INIT_FAILED and openURL falls back to
        // pushURL.
        try {
            pane = new BrowserPane();

            Component browser = pane.getComponent();

            panel = new JPanel();
            panel.setLayout(new BorderLayout());
            panel.add(browser, BorderLayout.CENTER);

            controls = new JPanel();
            controls.setLayout(new GridBagLayout());

            back = new JButton(i18n.getIcon("WebBean.backIcon"));
            back.addActionListener(this);
            back.setPreferredSize(new Dimension(20, 20));
            // Both arrows start disabled; the UIListener below enables them as the browser reports
            // history.
            back.setEnabled(false);

            RollOverBehavior.install(back);

            forward = new JButton(i18n.getIcon("WebBean.fwdIcon"));
            forward.addActionListener(this);
            forward.setPreferredSize(new Dimension(20, 20));
            forward.setEnabled(false);

            RollOverBehavior.install(forward);

            urlField = new JTextField();
            urlField.addActionListener(this);
            // Any edit to the field disables publishing until the browser reports a page title
            // again through setPageTitle, so only a loaded page can be published.
            urlField.getDocument().addDocumentListener(
                    new DocumentListener() {

                        public void insertUpdate(DocumentEvent e) {
                            changedUpdate(e);
                        }

                        public void removeUpdate(DocumentEvent e) {
                            changedUpdate(e);
                        }

                        public void changedUpdate(DocumentEvent e) {
                            publishURLButton.setEnabled(false);
                        }
                    });

            publishURLButton = new JButton(i18n.getString("WebBean.publishURL"));
            publishURLButton.addActionListener(this);

            guide.setText(i18n.getString("WebBean.tourGuide"));
            guide.addActionListener(this);

            // A one-pixel gray line under the controls separates them from the browser, with six
            // pixels of padding inside.
            controls.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, Color.gray),
                    BorderFactory.createEmptyBorder(6, 6, 6, 6)));

            controls.add(back, new GridBagConstraint(0, 0, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 0), 0, 0));
            controls.add(forward, new GridBagConstraint(1, 0, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 0), 0, 0));
            // Only the URL field has weightx 1, so it takes up all the extra width of the row.
            controls.add(urlField, new GridBagConstraint(2, 0, 1, 1, 1, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 6, 0, 0), 0, 0));
            controls.add(publishURLButton, new GridBagConstraint(3, 0, 1, 1, 0,
                    0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 6, 0, 0), 0, 0));
            controls.add(guide, new GridBagConstraint(4, 0, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 6, 0, 0), 0, 0));

            panel.add(controls, BorderLayout.NORTH);
            panel.setVisible(true);
            // The controls stay hidden until propertyChange sees this client become chair.
            controls.setVisible(false);
            pane.addNavigationListener(this);
            // Each Swing change from these callbacks is wrapped in a Runnable for
            // Debug.swingInvokeLater. The title is the one exception: it is set directly, and the
            // publish button is re-enabled afterwards.
            pane.addUIListener(
                    new UIListener() {

                        public void setPageTitle(String t) {
                            setTitle(t);
                            Debug.swingInvokeLater(new EnableTask(publishURLButton, true));
                        }

                        public void setCurrentURL(String u) {
                            // Captures the URL string so the deferred task sets the value that was
                            // reported.
                            class TextUpdate implements Runnable {

                                String content;

                                public TextUpdate(String value) {
                                    content = value;
                                }

                                public void run() {
                                    urlField.setText(content);
                                }

                            }

                            Debug.swingInvokeLater(new TextUpdate(u));
                        }

                        public void setFwdEnabled(boolean enabled) {
                            Debug.swingInvokeLater(new EnableTask(forward, enabled));
                        }

                        public void setBackEnabled(boolean enabled) {
                            Debug.swingInvokeLater(new EnableTask(back, enabled));
                        }
                    });
        } catch (InstantiationException ex) {
            pane = null;
            panel = null;
        }
    }

    /**
     * Deferred setter for one component's enabled flag, queued through Debug.swingInvokeLater by
     * the UIListener callbacks.
     */
    class EnableTask implements Runnable {

        Component c;
        boolean e;

        public EnableTask(Component comp, boolean enabled) {
            c = comp;
            e = enabled;
        }

        public void run() {
            c.setEnabled(e);
        }

    }

    /**
     * Cleanup the object.  Gets rid of the browser.
     */
    @Override
    public void dispose() {
        // Failures in pane.dispose are logged, not passed on, so callers can dispose without
        // handling errors.
        try {
            if (pane != null) {
                pane.dispose();
            }
        } catch (Throwable t) {
            Debug.exception(this, "dispose", t, true);
        }
    }

    //**********************************************************************
    // NavigationListener support
    //**********************************************************************
    /**
     * Handle browser navigation event based on protocol state.
     *
     * @param e the navigation event from the browser pane
     */
    public void onNavigate(NavigationEvent e) {
        // Main-frame moves are compared against tourNow, so the echo of a tour that doOpen already
        // saved is not sent again. Example: openURL calls doOpen with save false, so tourNow does
        // not yet hold the URL. When the browser reports it, the URL differs, this chair is guide,
        // and tourMove broadcasts it.
        Chair chair = ChairProtocol.getChair(clients);
        String tourNxt = e.getURL();
        String frm = e.getFrame();

        // Internal about: pages are neither tracked nor broadcast.
        if (tourNxt.startsWith("about:")) {
            return;
        }

        // A null frame name is treated like an empty one, meaning the main window.
        if (frm == null) {
            frm = "";
        }

        if (frm.equals("")) {
            if (!tourNxt.equals(tourNow.get())) {
                if (chair.isMe() && amTourGuide) {
                    tourMove(tourNxt);
                } else {
                    inSync = false;
                }

                // Recorded whether or not it was sent, so tourNow always mirrors the local
                // browser.
                tourNow.navigate(tourNxt);
            }
        } else {
            // Frame moves are not compared against tourNow; every one reported while this client
            // is chair and guide is sent.
            if (chair.isMe() && amTourGuide) {
                pushFrame(frm, tourNxt);
            } else {
                inSync = false;
            }

            tourNow.navigate(frm, tourNxt);
        }
    }

    /**
     * We don't normally initiate stop.
     */
    public void onStop() {
    }

    //**********************************************************************
    // Property management
    //**********************************************************************
    /**
     * Sets the title for the web module.
     *
     * @param newTitle the new title.
     */
    public void setTitle(String newTitle) {
        String oldTitle = title;
        title = newTitle;

        firePropertyChange(TITLE_PROP, oldTitle, newTitle);
    }

    /**
     * Returns the title, or the empty string if one isn't set.
     *
     * @return the panel title
     */
    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Controls the treatment of URLs that pop up from the backend.  By default,
     * this value is false, and the server push URLs immediately.
     *
     * @param nl the new value for non-linear
     */
    public void setNonLinear(boolean nl) {
        // Clearing the flag, even when it was already false, applies what the server asked for
        // while held back: the requested tour, then any push not yet shown.
        nonlinear = nl;

        if (!nonlinear) {
            // tourReq is compared against tourNow. If tourReq has stopped but the browser has not,
            // doClose runs. If the main URLs match, only frames that differ are reopened.
            // Otherwise the main URL is opened and every requested frame follows in order.
            tourReq.update(tourNow,
                    new BrowserStateListener() {

                        public void onNavigate(String url) {
                            doOpen(null, url, true);
                        }

                        public void onFrameNavigate(String frm, String url) {
                            doOpen(frm, url, true);
                        }

                        public void onStop() {
                            doClose();
                        }
                    });

            // A push is replayed only when it differs from the last one handed to doPush.
            if (pushReq != null && !pushReq.equals(pushNow)) {
                doPush(pushReq);
            }
        }
    }

    /**
     * Sets the state of the web module and fires a property change.
     *
     * @param newState the new state.
     */
    public void setState(int newState) {
        int oldState = state;
        state = newState;

        firePropertyChange(STATE_PROP, oldState, newState);
    }

    /**
     * Returns the current state.
     *
     * @return the state
     */
    public int getState() {
        return state;
    }

    /**
     * Sets the client, then attaches to the needed channel and listeners.
     *
     * @param theClient the parent Client object
     */
    @Override
    public void setClient(Client theClient) {
        setClient(theClient, new WebProtocol(), this, this, null);

        // Chair changes drive propertyChange, which shows the controls only while this client is
        // chair.
        clients.addPropertyChangeListener("chair", this);
    }

    /**
     * This method returns the panel showing the browser control.
     *
     * @return the Component associated with the browser pane
     */
    public Component getComponent() {
        // Null when the browser could not be created.
        return panel;
    }

    /**
     * Return the pane's init state if we have a pane, otherwise
     * returns INIT_FAILED
     *
     * @return the init state
     */
    public byte getInitState() {
        if (pane == null) {
            return INIT_FAILED;
        } else {
            return pane.getInitState();
        }
    }

    //**********************************************************************
    // ChannelListener support
    //**********************************************************************
    /**
     * Clears the tourguide state when the channel switches.
     *
     * @param e the state change event for the channel
     */
    public void channelStateChanged(ChannelEvent e) {
        // Channel state 2 drops all tour and push state and reports STATE_CLOSED; the pane itself
        // is not stopped here, unlike in doClose. Other states are ignored.
        switch (e.getState()) {
            case 2:
                setState(STATE_CLOSED);

                tourNow.stop();
                tourReq.stop();

                pushNow = null;
                pushReq = null;
                amTourGuide = false;
                guide.setSelected(false);
                break;
        }
    }

    //**********************************************************************
    // ChannelDataListener support
    //**********************************************************************
    /**
     * Handle event from server based on command code.
     *
     * @param e the incoming ChannelDataEvent
     */
    public void onChannelData(ChannelDataEvent e) {
        // Only the server (address 0) may send web commands
        if (e.getSourceAddress() != 0) {
            Debug.error(this, "onChannelData",
                    "Web message from source other than server:"
                    + e.getSourceAddress());
            return;
        }

        // The command codes match what this class sends: 1 from pushURL, 2 from tourMove, 3 from
        // tourClose, 4 from pushFrame and 5 from the guide checkbox.
        switch (e.getCommand()) {
            case 1: // push
                try {
                    DataInputStream str = e.read();

                    // The push is stored before the nonlinear check so that setNonLinear(false)
                    // can replay it later.
                    pushReq = str.readUTF();
                    str.close();
                    // A push ends any tour: the requested tour is cleared and this client is no
                    // longer guide.
                    tourReq.stop();
                    amTourGuide = false;
                    guide.setSelected(false);

                    if (!nonlinear) {
                        doPush(pushReq);
                    }
                } catch (IOException ex) {
                    Debug.exception(this, "onChannelData", ex, true);
                }
                break;
            case 2: // tour
                try {
                    DataInputStream str = e.read();

                    String url = str.readUTF();

                    // A tour cancels the pending push, so setNonLinear(false) will not replay it.
                    pushReq = null;
                    str.close();
                    tourReq.navigate(url);

                    if (!nonlinear) {
                        doOpen(null, url, true);
                    }
                } catch (IOException ex) {
                    Debug.exception(this, "onChannelData", ex, true);
                }
                break;
            case 3: // close
                tourReq.stop();
                amTourGuide = false;
                guide.setSelected(false);

                if (!nonlinear) {
                    doClose();
                }
                break;
            case 4: // tour frame
                try {
                    DataInputStream str = e.read();

                    // The frame name is read before the URL, the same order pushFrame writes them.
                    String frm = str.readUTF();
                    String url = str.readUTF();

                    str.close();
                    tourReq.navigate(frm, url);

                    if (!nonlinear) {
                        doOpen(frm, url, true);
                    }
                } catch (Exception ex) {
                    Debug.exception(this, "onChannelData", ex, true);
                }
                break;
            case 5: // tour guide
                try {
                    DataInputStream str = e.read();
                    short addr = str.readShort();

                    str.close();

                    // Any address other than this client's, including the value the checkbox sends
                    // when the guide gives up the role, clears amTourGuide.
                    amTourGuide = (addr == client.getAddress());
                    guide.setSelected(amTourGuide);

                    // A new guide that drifted from the tour sends its own view out: update(null)
                    // compares against an empty state, so the main URL goes out through tourMove
                    // and every frame follows through pushFrame. A stopped tourNow sends nothing.
                    if (amTourGuide && !inSync) {
                        tourNow.update(null,
                                new BrowserStateListener() {

                                    public void onStop() {
                                    }

                                    public void onFrameNavigate(String frm,
                                            String url) {
                                        pushFrame(frm, url);
                                    }

                                    public void onNavigate(String url) {
                                        tourMove(url);
                                    }
                                });
                    }
                } catch (Exception ex) {
                    Debug.exception(this, "onChannelData", ex, true);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Handle push here in its own thread.
     *
     * @param url the URL to be pushed
     */
    private void doPush(String url) {
        // An active tour is closed first. doClose also clears pushNow, so pushNow must be set
        // after this step.
        if (!tourNow.isStopped()) {
            doClose();
        }

        pushNow = url;

        // The presentation request runs on its own thread so the caller is not blocked.
        // STATE_EXTERN is set only if reqExclusivePresentation returns true.
        class PushThread extends Thread {

            String pushUrl;

            PushThread(String value) {
                pushUrl = value;
            }

            @Override
            public void run() {
                PresentationModeAPI.PresentParams p =
                        new PresentationModeAPI.PresentParams(Module.WEB, pane);

                p.allowMemberSwitch = false;
                p.allowClose = true;

                if (reqExclusivePresentation(p, pushUrl)) {
                    setState(STATE_EXTERN);
                }
            }
        }

        new PushThread(pushNow).start();
    }

    /**
     * Handle open command here in its own thread.
     *
     * @param frm the frame to open within
     * @param url the URL to be opened
     * @param save whether the URL should be recorded in the current tour state
     */
    private void doOpen(String frm, String url, boolean save) {
        // Nothing happens if tourNow already shows this URL in that frame; a null frame means the
        // main window, through tourNow.get(null). With save false, tourNow is left for onNavigate
        // to update, which lets a guide's own open be broadcast.
        if (!url.equals(tourNow.get(frm))) {
            // Following the server's tour again, so a later grant of the guide role will not
            // replay the local view.
            inSync = true;

            if (save) {
                tourNow.navigate(frm, url);
            }

            class TourThread extends Thread {

                String tourFrame;
                String tourUrl;

                TourThread(String frame, String value) {
                    tourFrame = frame;
                    tourUrl = value;
                }

                @Override
                public void run() {
                    PresentationModeAPI.PresentParams p =
                            new PresentationModeAPI.PresentParams(Module.WEB, pane);

                    p.allowMemberSwitch = false;
                    p.allowClose = true;

                    // STATE_OPEN is set only when the presentation is granted.
                    if (reqExclusivePresentation(p, tourFrame, tourUrl)) {
                        setState(STATE_OPEN);
                    }
                }
            }

            new TourThread(frm, url).start();
        }
    }

    /**
     * Handle close command
     */
    private void doClose() {
        // The pane is stopped only for a tour (STATE_OPEN); in STATE_EXTERN the pane is not
        // stopped here.
        if (state == STATE_OPEN && pane != null) {
            pane.stop();
        }

        amTourGuide = false;
        tourReq.stop();
        tourNow.stop();

        pushReq = null;
        pushNow = null;

        setState(STATE_CLOSED);
    }

    //**********************************************************************
    // Imps Actions
    //**********************************************************************
    /**
     * Requests (on behalf of local client) that an external URL be presented.
     * Unlike {@link #openURL() openURL()}, this method always pushes the URL
     * the user enters.
     */
    public void pushURL() {
        // Prompts for a URL and sends it as push command 1. This is refused while another module
        // is being presented or when this client is not chair, and a blank entry is ignored.
        PresentationModeAPI presentationAPI =
                (PresentationModeAPI) Imps.findBest(PresentationModeAPI.class);
        Module pm;
        Chair chair;
        String url;

        if ((presentationAPI != null) && presentationAPI.isPresenting()) {
            pm = presentationAPI.getPresentedModule();

            if (pm != null) {
                String msg = i18n.getString("WebBean.notWhilePresentingMsg",
                        pm.getTitle());
                String title = i18n.getString("WebBean.notWhilePresentingTitle");

                ModalDialog.showMessageDialogAsync(15,
                        getAppFrame(), msg, title, 0);

                return;
            }
        }

        // Only asks the server to close; the local close happens when command 3 comes back.
        if ((state == STATE_OPEN) || (state == STATE_EXTERN)) {
            tourClose();
        }

        // STATE_GET_URL covers the modal prompt, and the state returns to STATE_CLOSED right after
        // the prompt whatever was entered.
        setState(STATE_GET_URL);

        url = ModalDialog.showInputDialog(getAppFrame(),
                i18n.getString("WebBean.EnterURLPlease"),
                i18n.getString("WebBean.EnterURLTitle"),
                3);

        setState(STATE_CLOSED);
        chair = ChairProtocol.getChair(clients);

        // The chair check comes after the prompt, so a non-chair user is refused only after typing
        // a URL.
        if (!chair.isMe()) {
            ModalDialog.showMessageDialogAsync(-1,
                    getAppFrame(), i18n.getString("WebBean.notModeratorMessage"),
                    i18n.getString("WebBean.notModeratorTitle"),
                    0);
            setState(STATE_CLOSED);

            return;
        }

        // If the user didn't specify a string, just return.
        if ((url == null) || url.trim().equals("")) {
            return;
        }

        try {
            // checkURL adds the default protocol when the separator is missing and rejects
            // protocols other than http and https.
            pushURL(checkURL(url));
        } catch (MalformedURLException ex) {
            ModalDialog.showMessageDialog(getAppFrame(), i18n.getString("WebBean.badURLMsg",
                            url, ex.getMessage()),
                    i18n.getString("WebBean.badURLTitle"),
                    0);
        }
    }

    /**
     * Open the specified URL.
     */
    public void openURL() {
        // Like pushURL, but when the browser works the URL is opened locally with this client as
        // guide, and onNavigate then broadcasts it. A failed browser falls back to pushURL.
        PresentationModeAPI presentationAPI =
                (PresentationModeAPI) Imps.findBest(PresentationModeAPI.class);
        Module pm;
        Chair chair;
        String url;

        if ((presentationAPI != null) && presentationAPI.isPresenting()) {
            pm = presentationAPI.getPresentedModule();

            if (pm != null) {
                // The state briefly passes through STATE_GET_URL, and the finally block returns it
                // to STATE_CLOSED even if the dialog throws.
                setState(STATE_GET_URL);

                try {
                    String msg = i18n.getString("WebBean.notWhilePresentingMsg",
                            pm.getTitle());
                    String title = i18n.getString("WebBean.notWhilePresentingTitle");

                    ModalDialog.showMessageDialogAsync(15,
                            getAppFrame(), msg, title, 0);
                } finally {
                    setState(STATE_CLOSED);
                }

                return;
            }
        }

        // pushURL shows its own prompt, so this method returns without prompting.
        if (getInitState() == WebBean.INIT_FAILED) {
            pushURL();
            return;
        }

        setState(STATE_GET_URL);

        url = ModalDialog.showInputDialog(getAppFrame(),
                i18n.getString("WebBean.EnterURLPlease"),
                i18n.getString("WebBean.EnterURLTitle"),
                3);

        chair = ChairProtocol.getChair(clients);

        if (!chair.isMe()) {
           ModalDialog.showMessageDialogAsync(-1,
                   getAppFrame(), i18n.getString("WebBean.notModeratorMessage"),
                   i18n.getString("WebBean.notModeratorTitle"),
                   0);
           setState(STATE_CLOSED);

           return;
        }

        // If the user didn't specify a string, just return.
        if ((url == null) || url.trim().equals("")) {
            setState(STATE_CLOSED);

            return;
        }

        try {
            // These two branches send the input as typed, through pushURL(String), without calling
            // checkURL.
            if (pane == null) {
                setState(STATE_CLOSED);
                pushURL(url);

                return;
            } else if (pane.getInitState() == WebBean.INIT_FAILED) {
                setState(STATE_CLOSED);
                pushURL(url);

                return;
            } else {
                url = checkURL(url);
                // This client becomes guide before opening. doOpen is called with save false so
                // that onNavigate sees a new URL and broadcasts it through tourMove.
                amTourGuide = true;
                guide.setSelected(true);
                doOpen(null, url, false);
            }
        } catch (MalformedURLException ex) {
            ModalDialog.showMessageDialog(getAppFrame(), i18n.getString("WebBean.badURLMsg",
                            url, ex.getMessage()),
                    i18n.getString("WebBean.badURLTitle"),
                    0);
            setState(STATE_CLOSED);
        }
    }

    /**
     * Sends push command 1 to the server; it is package-visible and can't be overridden.
     */
    final void pushURL(String url) {
        push(url, (byte) 1);
    }

    /**
     * Move the tourguided browser to the indicated URL.  Only works if we're the
     * chair.
     *
     * @param url the URL to tour
     */
    private void tourMove(String url) {
        push(url, (byte) 2);
    }

    /**
     * Push a URL using the command.
     *
     * @param url the URL to push
     * @param cmd the command to push the URL with
     */
    private void push(String url, byte cmd) {
        // The event goes to address 0, the server, and carries one UTF string. If writing fails,
        // the error is logged and the event is not fired.
        ChannelDataEvent event =
                ChannelDataEvent.getInstance(this, (short) 0, cmd);
        DataOutputStream str = event.write();

        try {
            str.writeUTF(url);
            str.close();
            fireChannelData(event);
        } catch (Exception ex) {
            Debug.exception(this, "push", ex, true);
        }
    }

    /**
     * Push the frame
     *
     * @param frm the frame to push
     * @param url the URL to push
     */
    private void pushFrame(String frm, String url) {
        // Writes the frame name and then the URL, the order in which case 4 of onChannelData reads
        // them.
        ChannelDataEvent event =
                ChannelDataEvent.getInstance(this, (short) 0, (byte) 4);
        DataOutputStream str = event.write();

        try {
            str.writeUTF(frm);
            str.writeUTF(url);
            str.close();
        } catch (Exception ex) {
            Debug.exception(this, "pushFrame", ex, true);
        }

        fireChannelData(event);
    }

    /**
     * Tell server to tell everyone to close the browser.
     */
    public void tourClose() {
        // Command 3 carries no payload.
        ChannelDataEvent event =
                ChannelDataEvent.getInstance(this, (short) 0, (byte) 3);

        fireChannelData(event);
    }

    //**********************************************************************
    // Utility functions
    //**********************************************************************
    /**
     * Validates and defaults the URL string passed in.  Invalid URL's result
     * in a MalformedURLException being thrown.
     *
     * @param str the URL string to check the format of
     *
     * @return the URL string, prefixed with the default protocol if it had none
     *
     * @throws MalformedURLException if the URL cannot be successfully parsed
     */
    public String checkURL(String str)
            throws MalformedURLException {
        // A string without the separator gets the first protocol and the separator put in front of
        // it. A string that has one keeps its protocol, and that protocol is checked.
        int sep = str.indexOf(SEPARATOR);

        if (sep < 0) {
            str = PROTOCOLS[0] + SEPARATOR + str;
        }

        URLString url = new URLString(str);
        String protocol = url.getProtocol();

        // The match ignores case, and the string is returned as given rather than rebuilt from the
        // parsed URLString.
        for (int i = 0; i < PROTOCOLS.length; i++) {
            if (protocol.equalsIgnoreCase(PROTOCOLS[i])) {
                return str;
            }
        }

        throw new MalformedURLException(i18n.getString("WebBean.invalidProtocol",
                protocol));
    }

    //*********************************************************************
    // PropertyChangeListener
    //*********************************************************************
    /**
     * Shows the browser controls only while the local client is the chair.
     *
     * @param e the chair change event
     */
    public void propertyChange(PropertyChangeEvent e) {
        // panel is null when the browser failed, and the controls are then not shown.
        if (panel == null) {
            return;
        }

        // Only a change in whether this client is chair toggles the controls; a switch between two
        // other chairs is ignored.
        Chair oldChair = new Chair(client, e.getOldValue());
        Chair newChair = new Chair(client, e.getNewValue());

        if (oldChair.isMe() == newChair.isMe()) {
            return;
        }

        controls.setVisible(newChair.isMe());
    }

    //**********************************************************************
    // ActionListener Support
    //**********************************************************************
    /**
     * Respond to user actions from the URL field.
     *
     * @param e the action event
     */
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();

        // Pressing Enter loads the URL only in the local pane; onNavigate decides whether the move
        // is broadcast.
        if (src == urlField) {
            String url = urlField.getText();

            try {
                pane.openURL(checkURL(url));
            } catch (MalformedURLException ex) {
                ModalDialog.showMessageDialogAsync(
                        -1, getAppFrame(),
                        i18n.getString("WebBean.badURLMsg", url, ex.getMessage()),
                        i18n.getString("WebBean.badURLTitle"),
                        0);
            }
        } else if (src == publishURLButton) {
            if (publishAPI == null) {
                publishAPI = (PublishUrlAPI)Imps.findBest(PublishUrlAPI.class);
            }

            if (publishAPI != null && urlField.getText() != null) {
                try {
                    // Any parse or publish failure is only logged.
                    VClassURI uri = new VClassURI(urlField.getText());

                    String urlText = uri.toString();
                    publishAPI.publishURL(urlText);
                } catch (Exception ex) {
                    Debug.log("Attempted to publish invalid URI: " +
                        urlField.getText());
                }
            }
        } else if (src == back) {
            pane.goBack();
        } else if (src == forward) {
            pane.goForward();
        } else if (src == guide) {
            // The click's own toggle is undone, and the box changes only when the server's command
            // 5 arrives. The current guide sends -32767; anyone else sends its own address.
            guide.setSelected(amTourGuide);

            ChannelDataEvent cde =
                    ChannelDataEvent.getInstance(this, (short) 0, (byte) 5);

            try {
                DataOutputStream ostr = cde.write();

                if (amTourGuide) {
                    ostr.writeShort(-32767);
                } else {
                    ostr.writeShort(client.getAddress());
                }

                ostr.close();
            } catch (IOException iox) {
                Debug.exception(this, "actionPerformed", iox, true);

                return;
            }

            fireChannelData(cde);
        }
    }

    //**********************************************************************
    // Constants
    //**********************************************************************
    private static String SEPARATOR = "://";
    /**
     * The first entry is the default protocol that checkURL adds.
     */
    private static String[] PROTOCOLS =
    {
        "http", "https"
    };
}
