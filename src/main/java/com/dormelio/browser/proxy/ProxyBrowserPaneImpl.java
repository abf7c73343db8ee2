package com.dormelio.browser.proxy;

import com.dormelio.browser.BrowserPaneImpl;
import com.dormelio.browser.BrowserPaneImplAdapter;
import com.dormelio.gui.GuiUtils;
import com.dormelio.platform.Platform;
import com.dormelio.util.Resource;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Browser pane backed by an external helper process.
 */
public class ProxyBrowserPaneImpl extends BrowserPaneImplAdapter implements BrowserPaneImpl, ProxyMsgHandler {

	private static final String HELPER = "eLiveBrowser.exe";

    static ProxyManager mgr;
    static boolean available = false;
    static {
        try {
        	Object context = new Object(){};
        	
			// Establish the temporary helper location:

			Resource rsrc = new Resource(context,HELPER);
			if (!rsrc.exists()) throw new RuntimeException();

			File tmpDir = Platform.getTempDir();
			File helper = null;
			File exeDir = null;

			// Attempt to clean up old helper files if they exist:
			
			for(int i=0;i<9;i++) {
				File subdir = new File(tmpDir,"eLiveBrowser"+i+".tmp");
				if(subdir.exists() && subdir.isDirectory()) {
					helper = new File(subdir,HELPER);
					helper.delete();
				}
				subdir.delete();
				if(exeDir==null && !subdir.exists()) { exeDir = subdir; }
			}

			exeDir.mkdir();
			helper = new File(exeDir,HELPER);
			try {
	            rsrc.save(helper.getPath());
				helper.deleteOnExit();
	        } catch(IOException ex) {
	            // If the save fails but a file of the resource's exact length is already there,
	            // that copy is used. Otherwise the failure propagates and available stays false.
	            if(helper.length()!=rsrc.length()) throw ex;
	        }

            mgr = new ProxyManager(helper);
        	available = mgr.isAvailable();
        } catch(Throwable t) { available = false; }
    }

    static class Pair {
        public String frm;
        public String url;

        public Pair(String f,String u) { frm=f; url=u; }
    }

    private Canvas canvas;
    
    private Object handle;
    /**
     * -1 means no helper slot. It is set in addNotify and reset in dispose, and every transmit
     * path checks it.
     */
    private short slot = -1;
    private boolean popupSuppression = true;

    /**
     * Number of constructed panes not yet disposed. Guarded by the class lock.
     */
    private static int openPanes = 0;
    private boolean disposed = false;

    /**
     * Guards slot, handle, popupSuppression and all st* fields.
     */
    private Object stateLock = new Object();
    private String stCurrent = null;
    private String stNavigatingTo = null;
    /**
     * Frame URLs loaded since the last main navigation. They are replayed on reconnect.
     */
    private LinkedList stFrameContents = new LinkedList();
    private LinkedList stPending = new LinkedList();
    private boolean stIsNavigating = false;

    public ProxyBrowserPaneImpl() {
    	// The static initializer sets available, so the constructor fails whenever the helper
    	// could not be prepared.
    	if (!available || !GuiUtils.hasWindowHandles()) {
    		throw new RuntimeException("ProxyBrowserPane is not available.");
    	}
    	synchronized(ProxyBrowserPaneImpl.class) {
    	    // The last pane disposed shut the helper down; the next pane starts it again.
    	    if(mgr.shutdown) mgr = new ProxyManager(mgr.path);
    	    openPanes++;
    	}
    	
        canvas = new Canvas() {
            // A slot is taken only once the canvas has a native peer, because the window handle is
            // needed. Then the current popup setting is sent and queued URLs are flushed.
            public void addNotify() {
                super.addNotify();
                synchronized(stateLock) {
                    if(slot<0) slot = mgr.acquireSlot(ProxyBrowserPaneImpl.this);
                    handle = GuiUtils.getWindowHandle(canvas);
                    if(ProxyDebug.POPUPS.show()) {
                        LogSupport.message(this,"canvas.addNotify",
                                "popupSuppression: "+popupSuppression);
                    }
                    // attach the helper's browser to this canvas
                    Message m = new Message((short) 257,slot,handle,
                            Boolean.valueOf(popupSuppression));
                    mgr.transmit(m);
                    sendPending();
                }
            }
        };

        canvas.addComponentListener(new ComponentListener() {
            public void componentResized(ComponentEvent e) {
                synchronized(stateLock) {
                    // Resizes before a slot is acquired are not sent.
                    if(slot>=0) {
                        Message m = new Message((short) 260,slot,
                                new Integer(canvas.getWidth()),
                                new Integer(canvas.getHeight()));

                        mgr.transmit(m);
                    }
                }
            }

            public void componentMoved(ComponentEvent e) { }
            public void componentShown(ComponentEvent e) { }
            public void componentHidden(ComponentEvent e) { }
        });

    }

    /**
     * Returns the component implementation for this browser.
     *
     * @return the component implementation for this browser.
     */
    public Component getComponent() {
        return(canvas);
    }

    /**
     * Returns whether this implementation supports frames.
     *
     * @return <code>true</code> if the browser supports frames.
     */
    public boolean hasFrameSupport()    {
        return(true);
    }

    // Control Methods:

    /**
     * Initiates loading the specified URL within the main frame.
     *
     * @param url the fully-formed URL to load.
     */
    public void openURL(String url) {
        openURL(null,url);
    }

    /**
     * Initiates loading the specified URL within the specified frame only. If the
     * specified frame doesn't exist, this method does nothing.
     *
     * @param frame the name of the frame to load the url into or <code>null</code> or
     *              <code>""</code> to load into the main content frame.
     * @param url the fully-formed URL to load.
     */
    public void openURL(String frame,String url) {
        // Both null and "" mean the main frame.
        if(frame==null) frame = "";

        boolean main = frame.equals("");
        synchronized(stateLock) {
            // Frame navigations are queued while a main navigation is in progress, and everything
            // is queued before a slot exists. A main navigation always replaces the queue. With a
            // slot, a main navigation is sent at once even mid-navigation.
            if( (stIsNavigating && !main) || slot<0 ) {
                // Navigation is not complete, or the canvas hasn't been added
                // to the display hierarchy. Stack the URL for later outputting
                // (clear whole stack if it is a main frame refresh)

                if(main) stPending.clear();
                if(ProxyDebug.NAVIGATION.show()) {
                    LogSupport.message(this,"openURL",
                            "Pending navigate to '"+url+"' in '"+frame+"'");
                }
                stPending.addLast(new Pair(frame,url));
            } else {
                // Navigation was idle inside this browser pane, open the URL
                // immediately (also clear the intermediate stuff for a main
                // frame navigation)

                if(main) {
                    stCurrent = url;
                    stFrameContents.clear();
                    stPending.clear();
                    stIsNavigating = true;
                    // The expected URL stays null until the helper reports the main-frame URL.
                    // Until then, no completion message can end the navigation.
                    stNavigatingTo = null;
                } else {
                    stInsert(stFrameContents,frame,url);
                }
                if(ProxyDebug.NAVIGATION.show()) {
                    LogSupport.message(this,"openURL",
                            "Navigate to '"+url+"' in '"+frame+"'");
                }
                Message m = new Message((short) 513,slot,frame,url);
                mgr.transmit(m);
            }
        }
    }

    /**
     * Navigates to the next URL in the history list.
     */
    public void goForward() {
        // Queued and per-frame state is discarded even when no slot exists.
        synchronized(stateLock) {
            if(slot>=0) {
                mgr.transmit(new Message((short) 515,slot));
                stIsNavigating = true;
            }
            stFrameContents.clear();
            stPending.clear();
            stNavigatingTo = null;
        }
    }

    /**
     * Navigates to the previous URL in the history list.
     */
    public void goBack() {
        synchronized(stateLock) {
            if(slot>=0) {
                mgr.transmit(new Message((short) 514,slot));
                stIsNavigating = true;
            }
            stFrameContents.clear();
            stPending.clear();
            stNavigatingTo = null;
        }
    }

    /**
     * Stops active content loading.
     */
    public void stop() {
        synchronized(stateLock) {
            if(slot>=0) {
                mgr.transmit(new Message((short) 516,slot));
                // After stopping, the main frame is loaded with about:blank. Unlike goBack and
                // goForward, stPending is kept.
                mgr.transmit(new Message((short) 513,slot,"",
                        "about:blank"));
                stIsNavigating = true;
            }
            stCurrent = null;
            stFrameContents.clear();
            stNavigatingTo = null;
        }
    }

    /**
     * Disposes of the resources held by this browser.
     */
    public void dispose() {
        synchronized(stateLock) {
            if(slot>=0) {
                mgr.transmit(new Message((short) 259,slot));
                mgr.releaseSlot(this,slot);
                slot = -1;
                stCurrent = null;
            }
        }
        // The last pane disposed shuts down the static manager, which all panes share.
        synchronized(ProxyBrowserPaneImpl.class) {
            if(!disposed) {
                disposed = true;
                if(--openPanes==0) shutdown();
            }
        }
    }

    private final Runnable repaintAction = new Runnable() {
        public void run() {
            if(canvas!=null) canvas.invalidate();
        }
    };


    /**
     * Asks the browser implementation to repaint (redisplay) the current browser document
     * by invalidating the canvas on the event thread.
     */
    public void repaintContent() {
        SwingRunnerSupport.invokeOnEventThread(repaintAction);
    }

    // Property Support:

    /**
     * Determines if the specified property is supported on this platform/configuration. The
     * <code>propName</code> value is of the form <i>category.name</i>.
     *
     * @param propName the fully qualified name of the property.
     * @return <code>true</code> if the named property is supported; <code>false</code> if not.
     */
    public boolean isPropertySupported(String propName) {
        if("browser.popups".equals(propName)) return true;
        return super.isPropertySupported(propName);
    }

    /**
     * Sets the property to the value specified. The <code>propName</code> value is of the
     * form <i>category.name</i>. Setting <code>browser.popups</code> also updates the
     * popup suppression of the helper browser.
     *
     * @param propName the fully qualified name of the property.
     * @param val the value to set
     */
    public void setProperty(String propName,Object val) {
        // The lock order is propsLock, then stateLock. For browser.popups, val must be a Boolean
        // or the cast throws.
        synchronized(propsLock) {
			if ("browser.popups".equals(propName)) {
				synchronized (stateLock) {
					setPopupSuppression(((Boolean) val).booleanValue());
				}
			}
			super.setProperty(propName, val);
		}
    }

    /**
     * Returns <code>-1</code> if the helper process is not available, or <code>1</code>
     * if it is.
     *
     * @return <code>-1</code> if the browser implementation is not available; <code>1</code>
     *          if available.
     */
    public byte getInitState() {
    	return(available ? (byte)1 : (byte)-1);
    }

    // Message handler:

    public void onMessage(Message msg) {
        switch(msg.getMessageID()) {
            case 255:
                // connection to the helper was lost
                available = false;
                break;
            case 258:
                // helper requests the current state
                Message m;

                // Resends the current main URL, if any, and then the canvas size.
                if(stCurrent!=null) {
                    m = new Message((short) 513,slot,"",stCurrent);
                    mgr.transmit(m);
                }
                m = new Message((short) 260,slot,
                        new Integer(canvas.getWidth()),
                        new Integer(canvas.getHeight()));
                mgr.transmit(m);
                break;
            case 769: {
                    // URL notification: frame, url
                    String frame = msg.getString(0);
                    String url = msg.getString(1);

                    if(url.startsWith("res:")) {
                        int index = url.indexOf("http");
                        if(index>0) {
                            url = url.substring(index);
                            fireSetCurrentURL(url);
                        } else fireSetCurrentURL(" ");

                        return;
                    } else if(url.startsWith("javascript:")) return;

                    if(frame==null || frame.equals("")) frame = null;
                    if(ProxyDebug.NAVIGATION.show()) {
                        LogSupport.message(this,"onMessage",
                                "Notify: '"+url+"' in '"+frame+"'");
                    }
                    if(frame==null) {
                        fireOnNavigate(url);
                        fireSetCurrentURL(url);
                        synchronized(stateLock) {
                            stNavigatingTo = url;
                            stCurrent = url;
                        }
                    } else {
                        fireOnNavigate(frame,url);
                    }
                }
                break;
            case 770:
                // load completed
                synchronized(stateLock) {
                    String url = msg.getString(0);
                    if(ProxyDebug.NAVIGATION.show()) {
                        LogSupport.message(this,"onMessage","Completed '"+url+"'");
                    }
                    // Completions for any other URL, such as frame loads, leave the navigation
                    // open and the queue unsent.
                    if(stIsNavigating) {
                        if(url.equals(stNavigatingTo)) {
                            stIsNavigating = false;
                            sendPending();
                        }
                    }
                }
                break;
            case 772:
                fireSetPageTitle(msg.getString(0));
                break;
            case 773:
                fireSetBackEnabled(msg.getBool(0));
                break;
            case 774:
                fireSetFwdEnabled(msg.getBool(0));
                break;
        }
        // Every message that reaches here schedules a clear of the global focus owner on the EDT.
        resetKeyboardFocus();
    }

    /**
     * Callers hold stateLock. Entries go out in FIFO order, and sending stops if the slot is
     * released. Frame navigations stay queued while a main navigation is in progress.
     */
    private void sendPending() {
        while(!stPending.isEmpty() && slot>=0) {
            Pair p = (Pair)stPending.getFirst();
            boolean main = p.frm.equals("");
            if(stIsNavigating && !main) break;
            stPending.removeFirst();
            if(ProxyDebug.NAVIGATION.show()) {
                LogSupport.message(this,"sendPending",
                        "navigate to '"+p.url+"' in '"+p.frm+"'");
            }
            if(main) {
                stCurrent = p.url;
                stFrameContents.clear();
                stIsNavigating = true;
                stNavigatingTo = null;
            } else {
                stInsert(stFrameContents,p.frm,p.url);
            }
            Message m = new Message((short) 513,slot,p.frm,p.url);
            mgr.transmit(m);
        }
    }

    public void onReconnect() {
        synchronized(stateLock) {
            // A null handle means addNotify never ran, so there is no canvas to reattach.
            if(handle==null) return;
            if(ProxyDebug.HELPER.show()) {
                LogSupport.message(this,"onReconnect","reconnecting slot "+slot);
            }
            Message msg = new Message((short) 257,slot,handle);
            mgr.transmit(msg);

            msg = new Message((short) 260,slot,
                    new Integer(canvas.getWidth()),
                    new Integer(canvas.getHeight()));
            mgr.transmit(msg);

            // The current main page is reloaded only when no main-frame navigation is queued
            // first. The recorded frame contents, merged with the queue, are then held until that
            // load completes.
            boolean pushContents = false;
            if(stPending.isEmpty()) pushContents = true;
            else {
                Pair p = (Pair)stPending.getFirst();
                pushContents = !p.frm.equals("");
            }
            pushContents &= stCurrent!=null;

            if(pushContents) {
                msg = new Message((short) 513,slot,"",stCurrent);
                mgr.transmit(msg);
                stIsNavigating = true;
                stNavigatingTo = null;

                LinkedList newPending = (LinkedList)stFrameContents.clone();
                for(Iterator i=stPending.iterator(); i.hasNext(); ) {
                    Pair p = (Pair)i.next();
                    stInsert(newPending,p.frm,p.url);
                }
                stPending = newPending;
            }
        }
    }

    /**
     * Keeps one entry per frame, ordered by last update. For example, inserting (a,3) into
     * [(a,1),(b,2)] gives [(b,2),(a,3)]. The existing Pair object is moved and mutated, not
     * replaced.
     */
    private static void stInsert(LinkedList l,String frm,String url) {
        for(Iterator i=l.iterator(); i.hasNext(); ) {
            Pair p = (Pair)i.next();
            if(frm.equals(p.frm)) {
                i.remove();
                p.url = url;
                l.addLast(p);
                return;
            }
        }
        l.addLast(new Pair(frm,url));
    }

    /**
     * Shuts down the proxy manager.
     */
    public static void shutdown() {
        mgr.shutdown();
    }

    private void setPopupSuppression(boolean p) {
        if(ProxyDebug.POPUPS.show()) {
            LogSupport.message(this,"setPopupSuppression","suppress="+p);
        }
        popupSuppression = p;
        // The flag is stored even without a slot, and addNotify sends it when a slot is acquired.
        if(slot>=0) {
            Message m = new Message((short) 261,slot,Boolean.valueOf(p));
            mgr.transmit(m);
        }
    }

    private void resetKeyboardFocus() {
       SwingRunnerSupport.invokeLater(new Runnable() {
          public void run() {
             KeyboardFocusManager mgr =
                 KeyboardFocusManager.getCurrentKeyboardFocusManager();
             mgr.clearGlobalFocusOwner();

             if(ProxyDebug.KEYBOARD_FOCUS.show()) {
                Component focusOwner = mgr.getFocusOwner();
                String focusOwnerStr = "(none)";
                if(focusOwner!=null) focusOwnerStr = focusOwner.toString();

                Window focusActiveWindow = mgr.getActiveWindow();
                String focusActiveWindowStr = "(none)";
                if(focusActiveWindow!=null)
                   focusActiveWindowStr = focusActiveWindow.toString();

                Window focusedWindow = mgr.getFocusedWindow();
                String focusedWindowStr = "(none)";
                if(focusedWindow!=null)
                   focusedWindowStr = focusedWindow.toString();

                Component permanentFocusOwner = mgr.getPermanentFocusOwner();
                String permanentFocusOwnerStr = "(none)";
                if(permanentFocusOwner!=null)
                   permanentFocusOwnerStr = permanentFocusOwner.toString();

                LogSupport.message(
                   "RESET KEYBOARD FOCUS:  FocusOwner["+focusOwnerStr+"]\n" +
                   "                               ActiveWindow["+focusActiveWindowStr+"]\n" +
                   "                               FocusedWindow["+focusedWindowStr+"]\n" +
                   "                               PermanentFocusOwner["+permanentFocusOwnerStr+"]");
             }
          }
       });
    }

}
