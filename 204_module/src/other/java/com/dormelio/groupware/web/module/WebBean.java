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
 * This module provides a limited web browser. It is used to provide 
 * co-browsing capability.
 *
 */
public class WebBean extends ApplicationBean
			implements ChannelListener, ChannelDataListener, 
				   NavigationListener, PropertyChangeListener, ActionListener {
    /** Constant indicates that the browser has problem (don't know what to do) */
    public static final byte INIT_FAILED  = -1;
    
    /** Constant indicates that the browser is still initializing */
    public static final byte INIT_UNKNOWN = 0;
    
    /** Constant indicates that the browser is ready to use */
    public static final byte INIT_OK      = 1;
    
    /** The web module is still closed */
    public static final int STATE_CLOSED = 0;
    /** The web module is getting the URL from the user */
    public static final int STATE_GET_URL = 1;
    /** The web module has succeeded and is now showing a browser page */
    public static final int STATE_OPEN   = 2;
    /** The web module acting as an external link */
    public static final int STATE_EXTERN   = 3;
	
    /** Property change: the title of the current web page was changed */
    public static final String TITLE_PROP = "title";
    
    /** Property change: the state of this module has been changed */
    public static final String STATE_PROP = "state";
    
    /** Separator for protocol and hostname in URLs */
    private static String SEPARATOR = "://";
    
    /** List of acceptable protocols */
    private static String[] PROTOCOLS = { "http", "https" };
    
    /** I18N support */
    I18n i18n = new I18n(this);
	
    /** The browser pane */
    BrowserPane pane = null;
	
    /** The browser component */
    private Component browser = null;
    
    /** The overall component panel */
    private JPanel panel = null;

    /** Controls for the browser */
    private JPanel controls = null;

    /** Back button */
    private JButton back = null;

    /** Forward button */
    private JButton forward = null;

    /** URL field */
    private JTextField urlField = null;
    /** Converts the URL to a published link. */
    private JButton publishURLButton = null;

    /** Tour guide checkbox */
    JCheckBox guide = new JCheckBox();

    /** The state of the application */
    private int state = WebBean.STATE_CLOSED;
	
    /** The title of the current page (changes during construction) */
    private String title = "";
    
    /** if set, then do not track the moderator's URL choices */
    private volatile boolean nonlinear = false;
    
    /** The tour guide is set to the local browser pane */
    volatile boolean amTourGuide = false;
    
    /** the guidee is in sync with the tour guide */
    private volatile boolean inSync = true;
    
    /** most recent browser content of tour guide */
    private BrowserState tourNow = new BrowserState();
    
    /** most recent browser content requested by tour guide */
    private BrowserState tourReq = new BrowserState();
    
    /** the page currently on the application's browser */
    private String pushNow = null;

    /** the page requested by moderator */
    private String pushReq = null;

    /** For publishing the current URL as a link */
    private PublishUrlAPI publishAPI = null;
        
    /**
     * Constructs a new WebBean
     */
    public WebBean() {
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
            back.setPreferredSize(new Dimension(20,20));
            back.setEnabled(false);
            RollOverBehavior.install(back);
            forward = new JButton(i18n.getIcon("WebBean.fwdIcon"));
            forward.addActionListener(this);
            forward.setPreferredSize(new Dimension(20,20));
            forward.setEnabled(false);
            RollOverBehavior.install(forward);
            urlField = new JTextField();
            urlField.addActionListener(this);
            // Any edit of the URL field disables publishing until the browser reports a page title
            // for a loaded page.
            urlField.getDocument().addDocumentListener(new DocumentListener() {
                    public void insertUpdate(DocumentEvent e){changedUpdate(e);}
                    public void removeUpdate(DocumentEvent e){changedUpdate(e);}
                    public void changedUpdate(DocumentEvent e){publishURLButton.setEnabled(false);} 
			});
            publishURLButton = new JButton(i18n.getString("WebBean.publishURL"));
            publishURLButton.addActionListener(this);
            guide.setText(i18n.getString("WebBean.tourGuide"));
            guide.addActionListener(this);
            controls.setBorder(BorderFactory.createCompoundBorder(
               BorderFactory.createMatteBorder(0,0,1,0,Color.gray),
               BorderFactory.createEmptyBorder(6,6,6,6)));
            controls.add(back, new GridBagConstraint(0, 0, 1, 1, 0.0, 0.0, 
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0,0,0,0), 0, 0));
            controls.add(forward, new GridBagConstraint(1, 0, 1, 1, 0.0, 0.0, 
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0,0,0,0), 0, 0));
            controls.add(urlField, new GridBagConstraint(2, 0, 1, 1, 1.0, 0.0, 
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0,6,0,0), 0, 0));
            controls.add(publishURLButton, new GridBagConstraint(3, 0, 1, 1, 0.0, 0.0, 
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0,6,0,0), 0, 0));
            controls.add(guide, new GridBagConstraint(4, 0, 1, 1, 0.0, 0.0, 
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0,6,0,0), 0, 0));
            panel.add(controls, BorderLayout.NORTH);
            panel.setVisible(true);
            // The controls stay hidden until propertyChange sees this client become the chair.
            controls.setVisible(false);
            pane.addNavigationListener(this);
            pane.addUIListener(new UIListener(){
                public void setPageTitle(String t) {
                    WebBean.this.setTitle(t);
                    Debug.swingInvokeLater(new EnableTask(publishURLButton,true));
                }
                public void setCurrentURL(String u) {
                    // The browser calls back off the Swing thread, so the text field is set
                    // through an invokeLater task.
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
                    Debug.swingInvokeLater(new EnableTask(forward,enabled));
                }
                public void setBackEnabled(boolean enabled) {
                    Debug.swingInvokeLater(new EnableTask(back,enabled));
                }
            }
                );
           } catch (InstantiationException ex) {
            // A browser that can't be made leaves pane and panel null; getInitState then reports
            // INIT_FAILED and getComponent returns null.
            pane = null;
            panel = null;
        }
    }

    /**
     * Dispose with this module.
     */
    public void dispose() {
	// Any failure while disposing the pane is logged and not passed on.
	try {
	    if (pane!=null) {
		pane.dispose();
	    }
	} catch (Throwable t) {
	    Debug.exception(this,"dispose", t, true);
	}
    }
    
    /**
     * Manage navigation events.  If application user is the chair and the
     * tour guide, then push all pages to participants.  Otherwise, record
     * the current page in local data structures.
     */
    public void onNavigate(NavigationEvent e) {
	Chair chair = ChairProtocol.getChair(clients);
	String tourNxt = e.getURL();
	String frm = e.getFrame();
	// Internal "about:" pages are never recorded or broadcast.
	if (tourNxt.startsWith("about:")) {
	    return;
	}
	// A null frame is treated as the top-level page, so both mean the same thing below.
	if (frm==null) {
	    frm = "";
	}
	if (frm.equals("")) {
	    // A top-level page already recorded in the tour state is ignored, which stops pages loaded
	    // from the tour from being sent back out.
	    if (!tourNxt.equals(tourNow.get())) {
		// Only the chair who is also the guide broadcasts; anyone else has left the tour page and
		// is marked out of sync for a later replay.
		if (chair.isMe() && amTourGuide) {
		    tourMove(tourNxt);
		} else {
		    inSync = false;
		}
		tourNow.navigate(tourNxt);
	    }
	} else {
	    // Frame changes are always recorded, even when the URL repeats, unlike top-level pages.
	    if (chair.isMe() && amTourGuide) {
		pushFrame(frm, tourNxt);
	    } else {
		inSync = false;
	    }
	    tourNow.navigate(frm, tourNxt);
	}
    }
    
    /**
     * do nothing
     */
    public void onStop() {
    }
    
    /**
     * Sets the web page title for this bean
     */
    public void setTitle(String newTitle) {
        String oldTitle = title;
        title = newTitle;
        firePropertyChange(TITLE_PROP, oldTitle, newTitle);
    }
    
    /**
     * Gets the web page title for this bean
     *
     * @return the web page document title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Enables or disables tracking the moderator's URL choices
     *
     * @param nl true to stop tracking moderator
     */
    public void setNonLinear(boolean nl) {
	nonlinear = nl;
	// Going back to following replays the last tour request into the local browser first, then any
	// pending push; the push runs last because doPush closes an open tour.
	if (!nonlinear) {
	    tourReq.update(tourNow, new BrowserStateListener() {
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
	    if (pushReq!=null && !pushReq.equals(pushNow)) {
		doPush(pushReq);
	    }
	}
    }

    /**
     * Sets the state of the application
     *
     * @param  newState  One of the <code>WebBean.STATE_XXX</code> constants.
     */
    public void setState(int newState) {
        int oldState = state;
        this.state = newState;
        firePropertyChange(STATE_PROP, oldState, newState);
    }

    /**
     * Retrieves the state of the application
     * 
     * @return  One of the <code>WebBean.STATE_XXX</code> constants.
     */
    public int getState() {
        return state;
    }

    /**
     * Sets a new client, adding the WebProtocol support and listeners
     */
    public void setClient(Client theClient) {
        setClient(theClient, new WebProtocol(), this, this, null);
        // Chair changes drive propertyChange, which shows the controls to the chair only.
        clients.addPropertyChangeListener("chair", this);
    }
    
    /**
     * Gets the visual component for this application bean
     */
    public Component getComponent() {
        return panel;
    }
    
    /**
     * Gets the initialization state of the browser pane
     *
     * @return special value: <code>INIT_OK</code>, <code>INIT_FAILED</code>,
     *    or <code>INIT_UNKNOWN</code>
     */
    public byte getInitState() {
	if (pane == null) {
	    return INIT_FAILED;
	} else {
	    return pane.getInitState();
	}
    }
    
    /**
     * Handle a channel state event
     */
    public void channelStateChanged(ChannelEvent e) {
	// State 2 resets every bit of tour and push bookkeeping and drops the guide role.
	switch(e.getState()) {
	    case 2:
		setState(STATE_CLOSED);
                tourNow.stop();
                tourReq.stop();
                pushNow = null;
                pushReq = null;
                amTourGuide = false;
                guide.setSelected(false);
		break;
	    default:
		break;
	}
    }
    
    /**
     * Handles channel data
     * @param e the channel data event
     */
    public void onChannelData(ChannelDataEvent e) {
        // Only messages from address 0 (the server) are acted on; anything else is logged and
        // dropped.
        if (e.getSourceAddress() != 0) {
            Debug.error(this, "onChannelData", 
                "Web message from source other than server:"+e.getSourceAddress());
	    return;
	}
	// Command codes from the server: 1 pushes a page outside the tour, 2 moves the tour to a page,
	// 3 ends the tour, 4 moves one frame of the tour, 5 names the tour guide by client address.
	switch (e.getCommand()) {
	case 1:
	    try {
		DataInputStream in = e.read();
		pushReq = in.readUTF();
		in.close();
                // A push ends any tour request and the guide role, even when this client isn't
                // following.
                tourReq.stop();
                amTourGuide = false;
                guide.setSelected(false);
		// With nonlinear set, the request is only stored in pushReq and shown later by
		// setNonLinear(false).
		if (!nonlinear) {
		    doPush(pushReq);
		}
	    } catch (java.io.IOException ex) {
		Debug.exception(this, "onChannelData", ex, true);
	    }
	    break;
	case 2:
	    try {
		DataInputStream in = e.read();
		String url = in.readUTF();
		// A tour move cancels any pending push, so leaving nonlinear mode won't show an outdated
		// pushed page.
		pushReq = null;
		in.close();
		tourReq.navigate(url);
		if (!nonlinear) {
		    doOpen(null, url, true);
		}
	    } catch (java.io.IOException ex) {
		Debug.exception(this, "onChannelData", ex, true);
	    }
	    break;
	case 3:
            tourReq.stop();
            amTourGuide = false;
            guide.setSelected(false);
	    if (!nonlinear) {
		doClose();
	    }
	    break;

	case 4:
	    try {
		DataInputStream in = e.read();
		String frm = in.readUTF();
		String url = in.readUTF();
		in.close();
		tourReq.navigate(frm, url);
		if (!nonlinear) {
		    doOpen(frm, url, true);
		}
	    } catch (Exception ex) {
		Debug.exception(this, "onChannelData", ex, true);
	    }
	    break;
	    
	case 5:
	    try {
		DataInputStream in = e.read();
		short addr = in.readShort();
		in.close();
		// This client is the guide only when the announced address equals its own; any other
		// address clears the flag and the checkbox.
		amTourGuide = (addr==client.getAddress());
		guide.setSelected(amTourGuide);
		// A guide that browsed on its own while following is out of sync, so its recorded browser
		// state is replayed to everyone as tour moves and frame pushes.
		if (amTourGuide && !inSync) {
		    tourNow.update(null, new BrowserStateListener() {
			public void onStop(){}
			public void onFrameNavigate(String frm, String url) {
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
        }
    }
    
    /**
     * operation: show a page pushed by the moderator
     *
     * @param url  the URL to navigate to
     */
    private void doPush(String url) {
	/** Shows the pushed page outside of the co-browsing tour */
	class PushThread extends Thread {
	    String target;
	    PushThread(String target) {
		this.target = target;
	    }
	    public void run() {
		setState(STATE_EXTERN);
		if (pane == null) {
		    return;
		}
		try {
		    pane.openURL(target);
		} catch (Exception ex) {
		    Debug.exception(WebBean.this, "PushThread.run", ex, true);
		}
	    }
	}
	// A push takes the place of an active tour, so the tour is closed before the pushed page is
	// recorded.
	if (!tourNow.isStopped()) {
	    doClose();
	}
	pushNow = url;
	(new PushThread(pushNow)).start();
    }
    
    /**
     * operation: open a page or frame in the local browser
     *
     * @param url  the URL to navigate to
     */
    private void doOpen(String frm, String url, boolean save) {
	/** Loads a tour page into the browser pane */
	class TourThread extends Thread {
	    String frame;
	    String target;
	    TourThread(String frame, String target) {
		this.frame = frame;
		this.target = target;
	    }
	    public void run() {
		if (pane == null) {
		    return;
		}
		setState(STATE_OPEN);
		try {
		    if (frame == null) {
			pane.openURL(target);
		    } else {
			pane.openURL(frame, target);
		    }
		} catch (Exception ex) {
		    Debug.exception(WebBean.this, "TourThread.run", ex, true);
		}
	    }
	}
	// Opening a page the tour state already shows for that frame does nothing; otherwise the
	// client counts as back in sync.
	if (!url.equals(tourNow.get(frm))) {
	    inSync = true;
	    if (save) {
		tourNow.navigate(frm, url);
	    }
	    (new TourThread(frm, url)).start();
	}
    }
    
    /**
     * operation: close web access and revert to local state
     */
    private void doClose() {
	// Only a page loaded by the tour (STATE_OPEN) is stopped; a pushed page in STATE_EXTERN stays
	// on screen.
	if (state == WebBean.STATE_OPEN && pane!=null) {
	    pane.stop();
	}
        amTourGuide = false;
        tourReq.stop();
        tourNow.stop();
        pushReq = null;
        pushNow = null;
        setState(STATE_CLOSED);
    }


    /**
     * Called by action-mediator to request a push
     */
    public void pushURL() {
        PresentationModeAPI presentationAPI =
            (PresentationModeAPI)Imps.findBest(PresentationModeAPI.class);
        // Pushing is refused while another module is being presented, with a message naming that
        // module.
        if (presentationAPI != null && presentationAPI.isPresenting()) {
            Module pm = presentationAPI.getPresentedModule();
            if (pm != null) {
                String msg = i18n.getString("WebBean.notWhilePresentingMsg",pm.getTitle());
                String title = i18n.getString("WebBean.notWhilePresentingTitle");
                ModalDialog.showMessageDialogAsync(15, getAppFrame(),
                                                   msg, title, 0);
                return;
            }
        }
        // A running tour or push is closed before asking for a new URL.
        if (state==STATE_OPEN || state==STATE_EXTERN) {
	    tourClose();
        }
        // STATE_GET_URL lasts only while the modal dialog is up; an empty or cancelled entry ends
        // here.
        setState(WebBean.STATE_GET_URL);
        String url = ModalDialog.showInputDialog(getAppFrame(),
                     i18n.getString("WebBean.EnterURLPlease"), 
                     i18n.getString("WebBean.EnterURLTitle"), 
                     3);
        setState(WebBean.STATE_CLOSED);
        if (url==null || url.trim().equals("")) {
            return;
        }
        pushURL(url);
    }
    
    /**
     * Called by action-mediator to request an open
     */
    public void openURL() {
	PresentationModeAPI presentationAPI =
	    (PresentationModeAPI)Imps.findBest(PresentationModeAPI.class);
	if (presentationAPI != null && presentationAPI.isPresenting()) {
	    Module pm = presentationAPI.getPresentedModule();
	    if (pm != null) {
		// The brief STATE_GET_URL lets listeners see the attempt; finally puts back STATE_CLOSED
		// even if the dialog throws.
		setState(WebBean.STATE_GET_URL);
		try {
		    String msg = i18n.getString("WebBean.notWhilePresentingMsg",
						pm.getTitle());
		    String title = i18n.getString("WebBean.notWhilePresentingTitle");
		    ModalDialog.showMessageDialogAsync(15,
			    getAppFrame(), msg, title, 0);
		} finally {
		    setState(WebBean.STATE_CLOSED);
		}
		return;
	    }
	}
	// With a failed browser, opening falls back to the push dialog, which does its own prompting.
	if (getInitState() == INIT_FAILED) {
	    pushURL();
	    return;
	}
        setState(WebBean.STATE_GET_URL);
        String url = ModalDialog.showInputDialog(getAppFrame(),
                     i18n.getString("WebBean.EnterURLPlease"), 
                     i18n.getString("WebBean.EnterURLTitle"), 
                     3);
        if (url==null || url.trim().equals("")) {
            setState(WebBean.STATE_CLOSED);
            return;
        }
	// Without a usable browser pane, fall back to pushing the URL
	if (pane == null) {
	    setState(WebBean.STATE_CLOSED);
	    pushURL(url);
	} else if (pane.getInitState() == INIT_FAILED) {
            setState(WebBean.STATE_CLOSED);
            pushURL(url);
        } else {
            openURL(url);
        }
    }
    
    /**
     * Called by the open-url mediator or by openURL method to request an open
     */
    public void openURL(String url) {
	// This client marks itself as guide before sending; the page isn't opened here but sent to the
	// server as command 2.
	if (!isModeratorPermissionCheck()) {
	    displayNotModerator();
	    setState(WebBean.STATE_CLOSED);
	    return;
	}
	try {
	    url = checkURL(url);
	} catch (MalformedURLException ex) {
	    ModalDialog.showMessageDialog(getAppFrame(),
				i18n.getString("WebBean.badURLMsg", url, ex.getMessage()),
				i18n.getString("WebBean.badURLTitle"), 0);
	    setState(WebBean.STATE_CLOSED);
	    return;
	}
	amTourGuide = true;
	guide.setSelected(true);
	ChannelDataEvent event = 
	    ChannelDataEvent.getInstance(this, (short) 0, (byte) 2);
	DataOutputStream out = event.write();
	try {
	    out.writeUTF(url);
	    out.close();
	    fireChannelData(event);
	} catch (Exception ex) {
	    Debug.exception(this, "openURL(String)", ex, true);
	}
    }
    
    /**
     * Called to push a new URL to the audience
     */
    public void pushURL(String url) {
        if (!isModeratorPermissionCheck()) {
            displayNotModerator();
            return;
        }

	try {
	    url = checkURL(url);
	} catch (MalformedURLException ex) {
	    ModalDialog.showMessageDialog(getAppFrame(),
				i18n.getString("WebBean.badURLMsg", url, ex.getMessage()),
				i18n.getString("WebBean.badURLTitle"), 0);
	    return;
	}
        ChannelDataEvent event = 
            ChannelDataEvent.getInstance(this, (short) 0, (byte) 1);
        DataOutputStream out = event.write();
        try {
            out.writeUTF(url);
            out.close();
            fireChannelData(event);
        } catch (Exception ex) {
            Debug.exception(this, "pushURL(String)", ex, true);
        }
    }
    
    /**
     * Called when mover-guide hits a page on its browser pane
     */
    private void tourMove(String url) {
        ChannelDataEvent event = 
            ChannelDataEvent.getInstance(this, (short) 0, (byte) 2);
        DataOutputStream out = event.write();
        try {
            out.writeUTF(url);
            out.close();
            fireChannelData(event);
        } catch (Exception ex) {
            Debug.exception(this, "push", ex, true);
        }
    }
    
    /**
     * Called when mover-guide changes page on its browser pane
     */
    private void pushFrame(String frm, String url) {
        ChannelDataEvent event = 
            ChannelDataEvent.getInstance(this, (short) 0, (byte) 4);
        DataOutputStream out = event.write();
        try {
            out.writeUTF(frm);
            out.writeUTF(url);
            out.close();
        } catch (Exception ex) {
            Debug.exception(this, "pushFrame", ex, true);
        }
        fireChannelData(event);
    }
    
    /**
     * Called by action-mediator to stop co-browsing
     */
    public void tourClose() {
	// Closing the tour is only sent to the server as command 3; local cleanup happens when that
	// command comes back through onChannelData.
	if (!isModeratorPermissionCheck()) {
	    displayNotModerator();
	    return;
	}
	ChannelDataEvent event = 
	    ChannelDataEvent.getInstance(this, (short) 0, (byte) 3);
	fireChannelData(event);
    }
    
    /**
     * This method checks to see if the user is the chair
     */
    private boolean isModeratorPermissionCheck() {
	Chair chair = ChairProtocol.getChair(clients);
	return chair.isMe();
    }
    
    /**
     * This method displays a message to the user indicating that
     * they need to be the moderator to perform that action
     */
    private void displayNotModerator() {
	ModalDialog.showMessageDialogAsync(-1,
	    getAppFrame(),i18n.getString("WebBean.notModeratorMessage"), 
	    i18n.getString("WebBean.notModeratorTitle"), 0);
    }
    
    /**
     * Checks the URL for minimum validity requirements
     */
    final String checkURL(String str) throws MalformedURLException {
        int sep = str.indexOf(SEPARATOR);
        if (sep < 0) {
            str = PROTOCOLS[0]+SEPARATOR+str;
        }
        URLString url = new URLString(str);
        if (url.getPath()==null || url.getPath().length()<1) {
            url.setPath("/");
        }
        String protocol = url.getProtocol();
        for (int i=0; i<PROTOCOLS.length; ++i) {
            if (protocol.equalsIgnoreCase(PROTOCOLS[i])) {
                return url.toString();
            }
        }
        throw new MalformedURLException(i18n.getString("WebBean.invalidProtocol", protocol));
    }
    
    /**
     * Watches the property changes on the chair model to 
     * show the browser controls only to the chair.
     */
    public void propertyChange(PropertyChangeEvent e) {
        // Nothing to show or hide when construction failed.
        if(panel == null) {
            return;
        }
        Chair oldChair = new Chair(client, e.getOldValue());
        Chair newChair = new Chair(client, e.getNewValue());
        // The controls only change when this client gains or loses the chair, not when the chair
        // moves between other clients.
        if (oldChair.isMe()==newChair.isMe()) {
            return;
        }
        controls.setVisible(newChair.isMe());
    }
    
    /**
     * handle button clicks and initiate corresponding browser actions
     */
    public void actionPerformed(ActionEvent e){
        Object src = e.getSource();
        if (src == urlField) {
	    String url = urlField.getText();
	    try {
		pane.openURL(checkURL(url));
	    } catch (MalformedURLException ex) {
		ModalDialog.showMessageDialogAsync(-1,
		    getAppFrame(),i18n.getString("WebBean.badURLMsg", url, ex.getMessage()),
		    i18n.getString("WebBean.badURLTitle"), 0);
	    }
        } else if (src == publishURLButton) {
            doPublishURL(); 
        } else if (src == back) {
            pane.goBack();
        } else if (src == forward){
            pane.goForward();
        } else if (src == guide) {
            // The checkbox is reset to the current flag; it only changes when the server answers
            // with command 5.
            guide.setSelected(amTourGuide);
            ChannelDataEvent cde = ChannelDataEvent.getInstance(this, (short) 0, (byte) 5);
            try {
                DataOutputStream ostr = cde.write();
                // When already the guide, a fixed value is sent in place of this client's address;
                // otherwise this client asks to become the guide.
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


    /**
     *  Publish the URL entered as a Publish Link
     */
    public void doPublishURL()
    {
        if (!isModeratorPermissionCheck()){
            displayNotModerator();
            return;
        }
        
        // The publish service is looked up until one is found, then kept.
        if (publishAPI == null){
            publishAPI = (PublishUrlAPI)Imps.findBest(PublishUrlAPI.class);
        }
        // A text that VClassURI rejects is only logged; the user gets no message.
        if (publishAPI != null && urlField.getText() != null){
            try{
                VClassURI uri = new VClassURI(urlField.getText());
                String urlText = uri.toString();
                publishAPI.publishURL(urlText);
            } catch (Exception ex){
                Debug.log("Attempted to publish invalid URI: "+urlField.getText());
            }
        }
    }
    
    /**
     * This runnable is used to change the enable status of the back/forward buttons.
     * The enable calls have to be done in Swing's thread
     */
    class EnableTask implements Runnable {
        Component component;
        boolean enabled;
        
        public EnableTask(Component comp, boolean enabled) {
            component = comp;
            this.enabled = enabled;
        }
        
        public void run() {
            component.setEnabled(enabled);
        }
    }

}
