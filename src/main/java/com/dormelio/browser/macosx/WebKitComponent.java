/*
 * Embeds a native WebKit view as a browser pane and adapts it to the BrowserPaneImpl interface.
 * Native delegate callbacks update volatile loading and title state at once, then queue the rest
 * of their work on SerializerThread or the Swing thread, where it notifies the copy-on-write
 * navigation and UI listener lists. A URL given to openURL is held in targetURL until the
 * component is first shown, and hierarchyChanged or addNotify then loads it. A failed load shows
 * an asynchronous error dialog, but a cancelled load is retried once after 250 ms, tracked through
 * the static reloadRequests map and ErrorInfo. A static frame factory turns native requests for
 * new windows into secondary JFrames, each with its own NavPanel.
 */
package com.dormelio.browser.macosx;

import com.dormelio.browser.BrowserDebug;
import com.dormelio.browser.BrowserPaneImpl;
import com.dormelio.browser.NavigationEvent;
import com.dormelio.browser.NavigationListener;
import com.dormelio.browser.UIListener;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.event.ModalDialogAsyncRequest;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SerializerThread;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class WebKitComponent
    extends DMWebKitView
    implements BrowserPaneImpl, HierarchyListener
{
    /**
     * pageLoadError never retries or reports a reload target equal to this URL, and
     * finishURLLoading treats a finished load of it while stopping is set as the end of a stop.
     */
    static final String BLANK_URL = "about:blank";
    /**
     * Error code that pageLoadError treats as a cancelled load; only this code leads to an
     * automatic retry, and any other code shows the load-failed dialog.
     */
    static final int LOAD_CANCELLED_ERR = -999;
    
    private static I18n i18n = I18n.create(WebKitComponent.class);
    /**
     * Shared by every instance: keys are reload URLs that have already been auto-retried, and the
     * values just repeat the keys. The shown code only adds entries, so each URL is auto-reloaded
     * at most once while the class stays loaded.
     */
    private static HashMap reloadRequests = new HashMap();
    /**
     * Copy-on-write: add and remove swap in a modified clone instead of changing the list in
     * place, so the fire methods can iterate without holding a lock while listeners are being
     * added or removed.
     */
    private ArrayList navListeners = new ArrayList();
    private ArrayList uiListeners = new ArrayList();
    /**
     * True from startURLLoading until finishURLLoading, stop, or a non-cancel load error; native
     * callbacks and the refresh timer read it on different threads, hence volatile.
     */
    private volatile boolean loading = false;
    /**
     * Set by setURLTitle so that the start and finish runnables know whether a real title has
     * arrived and should not be overwritten with an empty string or the page URL.
     */
    private volatile boolean hasTitle = false;
    /**
     * URL most recently requested through openURL; it is held until first show, then serves as the
     * preferred reload target in pageLoadError, and stop clears it.
     */
    private volatile String targetURL = null;
    /**
     * Stays true until the first SHOWING_CHANGED event; it is read and written under
     * synchronized(this) together with targetURL, so openURL and hierarchyChanged agree on which
     * of them issues the deferred load.
     */
    private volatile boolean firstShow = true;
    /**
     * Created in the constructor and first scheduled from hierarchyChanged; it triggers a single
     * refresh once the first page has settled.
     */
    private LightweightTimer refreshTimer = null;
    /**
     * Only set for secondary frames built by createNewWebKitFrame; closeWindow and the NavPanel
     * title update do nothing while it is null.
     */
    private Frame window = null;
    /**
     * URL last reported by startURLLoading; it is the fallback reload target when targetURL is
     * null.
     */
    private String curPageURL = null;
    /**
     * Set by stop so that pageLoadError ignores the errors the stop causes; openURL clears it, and
     * so does finishURLLoading once the blank page finishes.
     */
    private boolean stopping = false;
    /**
     * Marks components created for native new-window requests; only these may own a NavPanel or
     * close their window.
     */
    private boolean secondary = false;
    private NavPanel nav = null;
    /**
     * The load-failed dialog currently open, cancelled before each new open and before a newer
     * error dialog is shown, so stale dialogs from this component are dismissed.
     */
    private ModalDialogAsyncRequest pendingErrorRequest = null;
    /**
     * Describes the latest auto-reload: the URL that failed, the URL being reloaded, whether the
     * retry timer has still to fire, and when the record was created.
     */
    private class ErrorInfo
    {
        private String faultingURL;
        private String reloadURL;
        private volatile boolean reloadPending;
        private volatile long timestamp;
        
        ErrorInfo(String fault,String reload,boolean pending)
        {
            faultingURL = fault;
            reloadURL = reload;
            reloadPending = pending;
            timestamp = System.currentTimeMillis();
        }
        /**
         * Compares both URLs case-insensitively; pageLoadError uses this to drop repeated errors
         * for the same fault and reload pair.
         */
        boolean check(String fault,String reload)
        {
            return faultingURL.equalsIgnoreCase(fault)
                && reloadURL.equalsIgnoreCase(reload);
        }
        boolean isPending()
        {
            return reloadPending;
        }
        void clearPending()
        {
            reloadPending = false;
        }
        long getAge()
        {
            return System.currentTimeMillis() - timestamp;
        }
        public String toString()
        {
            return "["+super.toString()+
                (reloadPending ? " reloading" : "")+
                " fault="+faultingURL+
                " reload="+reloadURL+
                " age="+getAge()+
                "]";
        }
    };
    /**
     * Replaced by each retryPageLoad; while its pending flag is set, pageLoadError ignores all
     * further errors.
     */
    private volatile ErrorInfo errorInfo = null;
    

    /**
     * Runs once when the class loads, so the factory is installed before any native view can ask
     * for a new window.
     */
    static
    {
        // Turn off the Cocoa component compatibility mode.
        System.getProperties().put(
            "com.apple.eawt.CocoaComponent.CompatibilityMode","false");
        // Every new-window request from the native layer is routed here and becomes a secondary
        // WebKitComponent frame.
        DMWebKitView.setFrameFactory(new WebKitFrameFactory() {
            public void createNewFrameForView(
                String initURL,long nativeView,int creatingPolicy,
                int initX,int initY,int initWidth,int initHeight,
                boolean isResizable,boolean hasToolbars,
                boolean hasStatusBar)
            {
                createNewWebKitFrame(initURL,nativeView,creatingPolicy,
                    initX,initY,initWidth,initHeight,
                    isResizable,hasToolbars,hasStatusBar);
            }
        });
    }
    
    /**
     * <p>Creates a <code>WebKitComponent</code> object.</p>
     */
    public WebKitComponent()
    {
        // Zero means no existing native view is wrapped, so the superclass builds its own, per the
        // javadoc of the other constructor.
        this(0);
    }

    /**
     * <p>Creates a <code>WebKitComponent</code> object with a
     * pre-existing native page peer...used when generating browser
     * windows in response to page events.</p>
     * @param nativeView nativeView object owned by a WebView.  Only
     *    non-zero if we're building a sub-window or sub-view in response
     *    to a page event in progress.
     */
    public WebKitComponent(long nativeView)
    {
        super(nativeView);
        // The component listens to its own hierarchy, so hierarchyChanged can perform the deferred
        // first load.
        addHierarchyListener(this);
        // Downloads go to a fixed folder under the platform temp dir; it is created if missing,
        // and it is cleaned and set as the download location only if it then exists as a
        // directory, since mkdirs can fail.
        File downloads = new File(Platform.getTempDir(),
            "eliveWebTourDownloads");

        if (!downloads.exists())
        {
            downloads.mkdirs();
        }
        if (downloads.isDirectory())
        {
            clearStaleFiles(downloads);
            setDownloadLocation(downloads);
        }
        // Runs in the Swing context. It returns without rescheduling while there is no parent or
        // the parent is not showing; while a load is in progress or no page URL is known it polls
        // again every 100 ms; otherwise it calls refresh(true) once.
        refreshTimer = new LightweightTimer(LightweightTimer.CONTEXT_SWING,
            new Runnable() {
                public void run()
                {
                    Container p = getParent();
                    
                    if ((p == null) || !p.isShowing())
                    {
                        return;
                    }
                    if (loading || (curPageURL == null))
                    {
                        refreshTimer.scheduleIn(100);
                    }
                    else
                    {
                        refresh(true);
                    }
                }
            });
    }

    private static void clearStaleFiles(File dir)
    {
        String[] names = dir.list();
        // 3600000 * 24 is 86,400,000 ms, one day, which still fits in an int; files last modified
        // before this cutoff are deleted.
        long staleTime = (System.currentTimeMillis() - (3600000 * 24));

        // File.list returns null when the path is not a directory or cannot be read, so this also
        // covers a folder that vanished.
        if ((names == null) || (names.length < 1))
        {
            return;
        }
        for (int ix = 0; ix < names.length; ix++)
        {
            try
            {
                File f = new File(dir,names[ix]);

                // Only plain files are considered; subdirectories are left alone.
                if (f.isFile())
                {
                    if (f.lastModified() < staleTime)
                    {
                        f.delete();
                    }
                }
            }
            catch (Throwable t)
            {
                // A failure on one entry is logged only when browser debugging is on, and the loop
                // carries on with the remaining names.
                if (BrowserDebug.BROWSER.show())
                {
                    LogSupport.message(
                        WebKitComponent.class,"clearStaleFiles",
                        "Error deleting file "+names[ix]+" in "+dir+": "+
                        Debug.getStackTrace(t));
                }
            }
        }
    }

    private Window findWindow()
    {
        // Walks up the parent chain and returns the first Window it finds, or null if the
        // component is not inside one.
        for (Container c = getParent(); c != null; c = c.getParent())
        {
            if (c instanceof Window)
            {
                return (Window)c;
            }
        }
        return null;
    }
    
    public void addNotify()
    {
        // The superclass runs first so the native peer exists before a deferred targetURL is
        // loaded into it.
        super.addNotify();
        if (targetURL != null)
        {
            if (BrowserDebug.BROWSER.show())
            {
                LogSupport.message(
                    this,"addNotify","Performing deferred page load: "+
                    targetURL);
            }
            loadPage(targetURL);
        }
    }
    
    private static void createNewWebKitFrame(
        String initURL,long nativeView,
        int creatingPolicy,int initX,int initY,int initWidth,int initHeight,
        boolean isResizable,boolean hasToolbars,boolean hasStatusBar)
    {
        // Called from the static frame factory with the native view the page event supplied; the
        // new component is marked secondary so that it may own a NavPanel and close its frame.
        final WebKitComponent view = new WebKitComponent(nativeView);
        
        view.setNewWebViewCreatingPolicy(creatingPolicy);
        view.secondary = true;
        // Sizes of 32 or less are ignored and the default preferred size is kept; for example an
        // initWidth of 0 leaves prefWidth unchanged, while 800 sets it.
        if (initWidth > 32)
        {
            view.prefWidth = initWidth;
        }
        if (initHeight > 32)
        {
            view.prefHeight = initHeight;
        }

        final JFrame frame = new JFrame();

        view.window = frame;
        frame.setResizable(isResizable);
        frame.setLocation(initX,initY);

        // The NavPanel is always built and registered as a UI listener so that title and URL
        // updates reach the frame; hasToolbars only controls whether it is visible.
        NavPanel navigator = view.createNavPanel(hasToolbars,initURL);

        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(view,BorderLayout.CENTER);
        frame.getContentPane().add(navigator,BorderLayout.NORTH);
        // Closing is handled by the listener below rather than by Swing's default, so the view can
        // be torn down before the frame.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter()
        {
            // The frame is hidden and emptied and the view disposed at once, but the frame itself
            // is only disposed 2500 ms later by a timer.
            public void windowClosing(WindowEvent ev)
            {
                frame.hide();
                frame.getContentPane().removeAll();
                view.dispose();
                Runnable disposer = new Runnable()
                {
                    public void run()
                    {
                        frame.dispose();
                    }
                };
                LightweightTimer timer = new LightweightTimer(
                    (byte) 2,disposer);
                timer.scheduleIn(2500);
            }
        });
        // Packing and showing run on the Swing thread; any failure there is swallowed, and focus
        // and needResize are still applied afterwards.
        SwingRunnerSupport.invokeLater(new Runnable()
        {
            public void run()
            {
                try
                {
                    frame.pack();
                    frame.show();
                }
                catch (Throwable t)
                {
                }
                view.requestFocusInWindow();
                view.needResize = true;
            }
        });
    }

    /**(non-Javadoc)
     * @see com.dormelio.browser.BrowserPaneImpl#closeWindow()
     */
    public void closeWindow()
    {
        // Only secondary components with a window of their own can close it; for the primary pane
        // this call does nothing.
        if (!secondary)
        {
            return;
        }
        if (window == null)
        {
            return;
        }
        // Disposal is queued on the Swing thread, so it happens after the current call returns.
        SwingRunnerSupport.invokeLater(new Runnable()
        {
            public void run()
            {
                window.dispose();
            }
        });
        return;
    }

    /**
     * Toolbar for secondary windows, holding back and forward buttons and an editable URL field.
     * As a UIListener it receives URL, title and history-state updates from the fire methods.
     */
    private class NavPanel
        extends JPanel
        implements UIListener
    {
        JButton backBtn = new JButton(i18n.getIcon("WebKitComponent.backBtn"));
        JButton fwdBtn = new JButton(i18n.getIcon("WebKitComponent.fwdBtn"));
        JLabel urlLbl = 
            new JLabel(i18n.getString(StringsProperties.WEBKITCOMPONENT_URLLABEL));
        JTextField urlFld = new JTextField();
        
        NavPanel()
        {
            super(new GridBagLayout());
            // Both buttons stay disabled until the native layer reports that history is available.
            fwdBtn.setEnabled(false);
            backBtn.setEnabled(false);
            
            GridBagConstraints gbc = new GridBagConstraints();
            
            gbc.insets = new Insets(2,2,2,2);
            add(backBtn,gbc);
            add(fwdBtn,gbc);
            gbc.insets = new Insets(2,4,2,2);
            add(urlLbl,gbc);
            // REMAINDER together with horizontal fill and weight 1 gives the URL field the row's
            // remaining width.
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1;
            add(urlFld,gbc);
            // Button listeners
            backBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    backPage();
                }
            });
            fwdBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    forwardPage();
                }
            });
            // Text field listener
            urlFld.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    // Pressing Enter normalizes the text with checkURL and loads it; malformed
                    // text brings up an asynchronous message dialog that shows the text and the
                    // exception message.
                    String text = urlFld.getText();
                    
                    try
                    {
                        loadPage(checkURL(text));
                    }
                    catch (Throwable t)
                    {
                        ModalDialog.showMessageDialogAsync(
                            -1,WebKitComponent.this,
                            i18n.getString(StringsProperties.WEBKITCOMPONENT_BADURLMSG,
                                new Object[]{text,t.getMessage()}),
                            i18n.getString(StringsProperties.WEBKITCOMPONENT_BADURLTITLE),
                            0);
                    }
                }
            });
        }
        public void setEnabled(boolean enabled)
        {
            // Disabling hides the history buttons instead of greying them out and makes the URL
            // field read-only.
            super.setEnabled(enabled);
            backBtn.setVisible(enabled);
            fwdBtn.setVisible(enabled);
            urlFld.setEditable(enabled);
        }
        private String checkURL(String urlText)
            throws MalformedURLException
        {
            URL url = null;
            int pos = urlText.indexOf(URL_SEPARATOR);
            
            if (pos > 0)
            {
                String protocol = urlText.substring(0,pos);
                boolean allowed = false;
                
                for (int ix = 0; ix < PROTOCOLS.length; ix++)
                {
                    if (protocol.equalsIgnoreCase(PROTOCOLS[ix]))
                    {
                        allowed = true;
                        break;
                    }
                }
                if (!allowed)
                {
                    pos = -1;
                }
            }
            if (pos < 0)
            {
                if (urlText.startsWith("/"))
                {
                    urlText = PROTOCOLS[0]+URL_SEPARATOR+urlText;
                }
                else
                {
                    urlText = PROTOCOLS[0]+URL_SEPARATOR+
                        "//"+urlText;                        
                }
            }
            // The URL constructor throws MalformedURLException for text it cannot parse, and the
            // caller reports that in a dialog.
            url = new URL(urlText);
            return url.toString();
        }
        public void setCurrentURL(String urlText)
        {
            urlFld.setText(urlText);
        }
        public void setPageTitle(String title)
        {
            // Only secondary frames have a window, so the title format is applied to the frame and
            // never to the primary pane's container.
            if (window != null)
            {
                String frameTitle = 
                    i18n.getString(StringsProperties.WEBKITCOMPONENT_2NDTITLE,
                        new Object[]{title});
                
                window.setTitle(frameTitle);
            }
        }
        public void setBackEnabled(boolean enabled)
        {
            backBtn.setEnabled(enabled);
        }
        public void setFwdEnabled(boolean enabled)
        {
            fwdBtn.setEnabled(enabled);
        }
    };
    /**
     * PROTOCOLS[0] is the scheme that checkURL prepends when none is accepted.
     */
    private static final String[] PROTOCOLS = { "http","https" };
    private static final String URL_SEPARATOR = ":";
    
    private NavPanel createNavPanel(boolean showNavPanel,String initURL)
    {
        // Only secondary components may build an internal NavPanel.
        if (!secondary)
        {
            throw new IllegalStateException("No internal nav for primary browser");
        }
        // One panel is reused per component; addUIListener skips a panel that is already
        // registered, so calling this again does not double its updates.
        if (nav == null)
        {
            nav =  new NavPanel();
        }
        if (initURL != null)
        {
            nav.setCurrentURL(initURL);
        }
        addUIListener(nav);
        nav.setVisible(showNavPanel);
        return nav;
    }

    /**
     * @see com.dormelio.browser.BrowserPaneImpl#addNavigationListener
     */
    public void addNavigationListener(NavigationListener l)
    {
        // The check and the clone happen under the lock, so a listener already present is not
        // added twice.
        synchronized (navListeners)
        {
            if (!navListeners.contains(l))
            {
                ArrayList nlist = (ArrayList)navListeners.clone();
                
                nlist.add(l);
                navListeners = nlist;
            }
        }
    }
    
    /**
     * @see com.dormelio.browser.BrowserPaneImpl#removeNavigationListener
     */
    public void removeNavigationListener(NavigationListener l)
    {
        synchronized (navListeners)
        {
            if (navListeners.contains(l))
            {
                ArrayList nlist = (ArrayList)navListeners.clone();
                
                // Removal by index drops the first equal element from the clone.
                nlist.remove(navListeners.indexOf(l));
                navListeners = nlist;
            }
        }
    }

    /**(non-Javadoc)
     * @see com.dormelio.browser.BrowserPaneImpl#addUIListener
     */
    public void addUIListener(UIListener l)
    {
        synchronized (navListeners)
        {
            if (!uiListeners.contains(l))
            {
                ArrayList nlist = (ArrayList)uiListeners.clone();
                
                nlist.add(l);
                uiListeners = nlist;
            }
        }
    }
    
    /**(non-Javadoc)
     * @see com.dormelio.browser.BrowserPaneImpl#removeUIListener
     */
    public void removeUIListener(UIListener l)
    {
        synchronized (navListeners)
        {
            if (uiListeners.contains(l))
            {
                ArrayList nlist = (ArrayList)uiListeners.clone();
                
                nlist.remove(uiListeners.indexOf(l));
                uiListeners = nlist;
            }
        }
    }

    /**(non-Javadoc)
     * @see com.dormelio.browser.BrowserPaneImpl#getComponent()
     */
    public Component getComponent()
    {
        return this;
    }

    /**(non-Javadoc)
     * @see com.dormelio.browser.BrowserPaneImpl#openURL(java.lang.String)
     */
    public void openURL(String url)
    {
        boolean send = false;
        
        // A new open clears stopping so that errors from this load are handled again.
        stopping = false;
        if (BrowserDebug.BROWSER.show())
        {
            LogSupport.message(this,"openURL","Open URL: "+url);
        }
        // Cancelling the previous load-failed dialog keeps an old error from staying on screen
        // over the new page.
        ModalDialogAsyncRequest prevReq = pendingErrorRequest;
        
        if (prevReq != null)
        {
            prevReq.cancel();
        }
        // Setting targetURL and reading firstShow under the same lock as hierarchyChanged means a
        // URL given before first show is loaded there, and one given afterwards is loaded here.
        synchronized (this)
        {
            targetURL = url;
            if (!firstShow)
            {
                send = true;
            }
        }
        if (send)
        {
            loadPage(targetURL);
        }
    }

    /**(non-Javadoc)
     * @see com.dormelio.browser.BrowserPaneImpl#openURL
     */
    public void openURL(String frame,String url)
    {
        // Frame loads go straight to the native view: they are neither deferred until first show
        // nor recorded in targetURL.
        stopping = false;
        ModalDialogAsyncRequest prevReq = pendingErrorRequest;
        
        if (prevReq != null)
        {
            prevReq.cancel();
        }
        super.loadFrame(frame,url);
    }

    /**(non-Javadoc)
     * @see com.dormelio.browser.BrowserPaneImpl#hasFrameSupport()
     */
    public boolean hasFrameSupport()
    {
        return true;
    }
    
    /**(non-Javadoc)
     * @see com.dormelio.browser.BrowserPaneImpl#goForward()
     */
    public void goForward()
    {
        if (BrowserDebug.FWD_BACK.show())
        {
            LogSupport.message(this,"goForward","...");
        }
        forwardPage();
    }

    /**(non-Javadoc)
     * @see com.dormelio.browser.BrowserPaneImpl#goBack()
     */
    public void goBack()
    {
        if (BrowserDebug.FWD_BACK.show())
        {
            LogSupport.message(this,"goBack","...");
        }
        backPage();
    }

    /**(non-Javadoc)
     * @see com.dormelio.browser.BrowserPaneImpl#stop()
     */
    public void stop()
    {
        // Flags are set before the native stop so that errors raised by stopping are ignored;
        // fireOnStop is sent later by finishURLLoading, once a load ends on about:blank while
        // stopping is still set.
        stopping = true;
        loading = false;
        if (BrowserDebug.BROWSER.show())
        {
            LogSupport.message(this,"stop","Stopping URL: "+curPageURL);
        }
        stopLoadingPage();
        clearPage();
        targetURL = null;
    }

    /**(non-Javadoc)
     * @see com.dormelio.browser.BrowserPaneImpl#getInitState()
     */
    public byte getInitState()
    {
        // Returns 1 when the native view reports it is available, otherwise -1.
        if (isAvailable())
        {
            return 1;
        }
        return -1;
    }

    /**(non-Javadoc)
     * @see com.dormelio.browser.BrowserPaneImpl#dispose()
     */
    public void dispose()
    {
        super.dispose();
    }

    /**(non-Javadoc)
     * @see com.dormelio.browser.BrowserPaneImpl#repaintContent()
     */
    public void repaintContent()
    {
        super.sendRepaintView();
    }

    /**(non-Javadoc)
     * @see com.dormelio.browser.BrowserPaneImpl#isPropertySupported(String)
     */
    public boolean isPropertySupported(String prop)
    {
        // No properties are supported; setProperty ignores everything, and getProperty always
        // returns null.
        return false;
    }
    
    /**(non-Javadoc)
     * @see com.dormelio.browser.BrowserPaneImpl#setProperty(String,Object)
     */
    public void setProperty(String prop,Object val)
    {
    }

    /**(non-Javadoc)
     * @see com.dormelio.browser.BrowserPaneImpl#getProperty(String)
     */
    public Object getProperty(String prop)
    {
        return null;
    }

    protected void fireOnNavigate(String url)
    {
        fireOnNavigate(new NavigationEvent(this,url));
    }

    protected void fireOnNavigate(String frame,String url)
    {
        fireOnNavigate(new NavigationEvent(this,frame,url));
    }

    protected void fireOnNavigate(NavigationEvent e)
    {
        // A null event is ignored. Iteration uses the current list, so a listener added meanwhile
        // is not called this time, and an Exception from one listener is logged without stopping
        // the others.
        if (e == null)
        {
            return;
        }
        if (navListeners == null)
        {
            return;
        }

        Iterator i = navListeners.iterator();

        while (i.hasNext())
        {
            NavigationListener l = (NavigationListener)i.next();

            try
            {
                l.onNavigate(e);
            }
            catch (Exception ex)
            {
                LogSupport.exception(this,"fireOnNavigate",ex,true,e.toString());
            }
        }
    }

    protected void fireOnStop()
    {
        // Like fireOnNavigate, each listener is called in turn, and an Exception from one is
        // logged and does not stop the rest.
        if (navListeners == null)
        {
            return;
        }

        Iterator i = navListeners.iterator();

        while (i.hasNext())
        {
            NavigationListener l = (NavigationListener)i.next();

            try
            {
                l.onStop();
            }
            catch (Exception ex)
            {
                LogSupport.exception(this,"fireOnStop",ex,true);
            }
        }
    }

    protected void fireSetCurrentURL(String url)
    {
        // The UI fire methods catch Throwable rather than Exception, so even an Error from one
        // listener does not stop delivery to the others.
        Iterator i = uiListeners.iterator();
        
        while (i.hasNext())
        {
            UIListener l = (UIListener)i.next();
            
            try
            {
                l.setCurrentURL(url);
            }
            catch (Throwable t)
            {
                LogSupport.exception(this,"fireSetCurrentURL",t,true);
            }
        }
    }

    protected void fireSetPageTitle(String title)
    {
        // Receives an empty string at load start, the page URL at load end when no title arrived,
        // or the native title.
        Iterator i = uiListeners.iterator();
        
        while (i.hasNext())
        {
            UIListener l = (UIListener)i.next();
            
            try
            {
                l.setPageTitle(title);
            }
            catch (Throwable t)
            {
                LogSupport.exception(this,"fireSetCurrentURL",t,true);
            }
        }
    }

    protected void fireSetBackEnabled(boolean enabled)
    {
        // Reached through setBackButtonEnable, which always calls it on the Swing thread.
        Iterator i = uiListeners.iterator();
        
        while (i.hasNext())
        {
            UIListener l = (UIListener)i.next();
            
            try
            {
                l.setBackEnabled(enabled);
            }
            catch (Throwable t)
            {
                LogSupport.exception(this,"fireSetBackEnabled",t,true);
            }
        }
    }

    protected void fireSetFwdEnabled(boolean enabled)
    {
        // Reached through setForwardButtonEnable, which always calls it on the Swing thread.
        Iterator i = uiListeners.iterator();
        
        while (i.hasNext())
        {
            UIListener l = (UIListener)i.next();
            
            try
            {
                l.setFwdEnabled(enabled);
            }
            catch (Throwable t)
            {
                LogSupport.exception(this,"fireSetFwdEnabled",t,true);
            }
        }
    }

    /**
     * Delegate method to handle notifications sent from the native layer
     * of the error conditions.
     * @param errorDesc - the error type.
     * @param url - the invalid url that generated the error.
     */
    public void errorOccurred(final String errorDesc, final String url)
    {
        // This callback only logs, on the Swing thread, when error debugging is on; it changes no
        // state.
        if (BrowserDebug.ERRORS.show())
        {
            SwingRunnerSupport.invokeLater(new Runnable()
            {
                public void run()
                {
                    LogSupport.message(this,"errorOccurred",errorDesc+": "+url);
                }
            });
        }
    }

    /**
     * Delegate method to handle notifications sent from the native layer
     * of pageLoadError condition.
     * @param errorDesc - the error type.
     * @param url - the invalid url that caused the pageLoadError condition.
     * @param code - the error code.
     */
    public void pageLoadError(final String errorDesc, final String url,
        final int code)
    {
        if (BrowserDebug.ERRORS.show())
        {
            LogSupport.message(this,"pageLoadError",
                "Error "+code+" ("+errorDesc+") referencing URL "+url+
                "\ntargetURL="+targetURL+
                " curPageURL="+curPageURL+
                " prevError="+errorInfo);
        }
        // Errors arriving while nothing is loading, or after stop, are dropped without a dialog or
        // a retry.
        if (!loading || stopping)
        {
            return;
        }
        
        final String reloadURL;
        
        // The reload target prefers the URL asked for through openURL and falls back to the last
        // started page; with neither known there is nothing to retry or report.
        if (targetURL != null)
        {
            reloadURL = targetURL;
        }
        else if (curPageURL == null)
        {
            return;
        }
        else
        {
            reloadURL = curPageURL;
        }

        // A blank page is never retried or reported.
        if (BLANK_URL.equalsIgnoreCase(reloadURL))
        {
            return;
        }

        final ErrorInfo prevError = errorInfo;
        
        // While a scheduled retry has yet to fire, further errors are ignored so that the retry is
        // not raced by a dialog or a second retry.
        if ((prevError != null) && prevError.isPending())
        {
            return;
        }
        // Any code other than the cancel code ends the load: on the serializer thread the previous
        // dialog is cancelled and a new one is shown with the code, description and failing URL.
        if (code != LOAD_CANCELLED_ERR)
        {
            SerializerThread.threadInvokeLater(new Runnable()
            {
                public void run()
                {
                    loading = false;

                    ModalDialogAsyncRequest prevReq = pendingErrorRequest;

                    if (prevReq != null)
                    {
                        prevReq.cancel();
                    }
                    pendingErrorRequest =
                        ModalDialog.showMessageDialogAsync(
                            120,
                            WebKitComponent.this,
                                i18n.getString(StringsProperties.WEBKITCOMPONENT_LOADFAILEDMSG,
                                    new Object[]{ code+"",errorDesc,url }),
                                i18n.getString(StringsProperties.WEBKITCOMPONENT_LOADFAILEDTITLE),
                                0);
                }
            });
            return;
        }

        // The load was cancelled.  Retry the page load operation,
        // but only once per URL.

        if (reloadRequests.containsKey(reloadURL))
        {
            if (BrowserDebug.ERRORS.show() || BrowserDebug.BROWSER.show())
            {
                LogSupport.message(this,"pageLoadError",
                    "Discarding, already auto-reloaded page: "+
                    reloadURL);
            }
            return;
        }
        
        // The URL is recorded before the retry is queued, so a second cancel error that arrives
        // before the runnable runs is already discarded.
        reloadRequests.put(reloadURL,reloadURL);
        SerializerThread.threadInvokeLater(new Runnable()
        {
            public void run()
            {
                // State is checked again on the serializer thread because another retry may have
                // started after the first check.
                ErrorInfo err = errorInfo;

                if ((err != null) && err.isPending())
                {
                    // Ignore while a reload is still pending.
                    return;
                }
                // Ignore follow-up errors for the same fault and
                // reload URLs.
                if (err != null)
                {
                    // An error with the same fault and reload URLs as the last retry is a
                    // follow-up to it and is not retried again.
                    if (err.check(url,reloadURL))
                    {
                        return;
                    }
                }
                if (BrowserDebug.ERRORS.show())
                {
                    LogSupport.message(WebKitComponent.this,
                        "pageLoadError",
                        "Auto-reloading page: "+
                        reloadURL);
                }
                // The retry runs 250 ms later through retryPageLoad.
                retryPageLoad(reloadURL,url,250);
            }
        });
    }
    
    private void retryPageLoad(final String reloadURL,final String faultURL,
        int delay)
    {
        // The pending record is published before the timer starts, so pageLoadError ignores errors
        // until the timer fires.
        final ErrorInfo ei = new ErrorInfo(faultURL,reloadURL,true);
        
        errorInfo = ei;
        LightweightTimer timer = new LightweightTimer(new Runnable()
        {
            public void run()
            {
                // The flag is cleared before loadPage, so errors from the retried load itself are
                // handled again.
                ei.clearPending();
                loadPage(reloadURL);
            }
        });
        timer.scheduleIn(delay);
    }

    /**
     * Delagate method to handle notifications sent from the native layer
     * of the start of loading of a new url.
     * @param url - the url being loaded.
     */
    public void startURLLoading(final String url)
    {
        // loading and hasTitle change at once on the calling thread so error handling and the
        // refresh timer see the new load; the listener work is queued on the serializer thread,
        // after work queued earlier there.
        loading = true;
        hasTitle = false;
        SerializerThread.threadInvokeLater(new Runnable()
        {
            public void run()
            {
                if (BrowserDebug.BROWSER.show())
                {
                    LogSupport.message(this,"startURLLoading",url);
                }
                // The previous page's title is cleared unless setURLTitle has already reported one
                // for this load.
                if (!hasTitle)
                {
                    fireSetPageTitle("");
                }
                if (url != null)
                {
                    // Navigation listeners hear about the URL before curPageURL changes and before
                    // UI listeners get it; a null URL just clears curPageURL.
                    fireOnNavigate(url);
                    curPageURL = url;
                    fireSetCurrentURL(url);
                }
                else
                {
                    curPageURL = null;
                }
            }
        });
    }

    /**
     * Delegate method to handle notifications sent from the native layer
     * of the completion of URL loading.
     */
    public void finishURLLoading()
    {
        loading = false;
        SerializerThread.threadInvokeLater(new Runnable()
        {
            public void run()
            {
                if (BrowserDebug.BROWSER.show())
                {
                    LogSupport.message(this,"finishURLLoading",curPageURL);
                }
                // With no native title, the page URL is shown as the title.
                if (!hasTitle && (curPageURL != null))
                {
                    fireSetPageTitle(curPageURL);
                }
                // A stop is reported as complete only when the finished page is the blank URL
                // while stopping is set, and stopping is then cleared for the next load.
                if (stopping && BLANK_URL.equalsIgnoreCase(curPageURL))
                {
                    fireOnStop();
                    stopping = false;
                }
            }
        });
    }

    /**
     * Delegate method to handle notifications sent from the native layer
     * of the start of loading a new frame.
     * @param frameName - the name of the frame.
     * @param url - the new frame's url.
     */
    public void startFrameLoading(final String frameName, final String url)
    {
        SerializerThread.threadInvokeLater(new Runnable()
        {
            public void run()
            {
                if (BrowserDebug.BROWSER.show())
                {
                    LogSupport.message(this,"startFrameLoading",
                        frameName+" => "+url);
                }
                // Events with no frame name are not forwarded.
                if (frameName != null)
                {
                    fireOnNavigate(frameName,url);
                }
            }
        });
    }

    /**
     * Delegate method to handle notifications sent from the native layer
     * of the completion of loading of a new frameName.
     * @param frameName - the name of the frame completing the loading
     * process.
     */
    public void finishFrameLoading(String frameName)
    {
    }

    /**
     * Delagate method to handle notifications sent from the native layer
     * of the set url title value.
     * @param title - the title value.
     */
    public void setURLTitle(final String title)
    {
        // hasTitle is set at once so the queued start and finish runnables leave a real title
        // alone; a null title leaves it false, so finishURLLoading falls back to the URL.
        hasTitle = (title != null);
        SwingRunnerSupport.invokeLater(new Runnable()
        {
            public void run()
            {
                if (BrowserDebug.BROWSER.show())
                {
                    LogSupport.message(this,"setURLTitle",title);
                }
                fireSetPageTitle(title);
            }
        });
    }

    /**
     * Delagate method to handle notifications sent from the native layer
     * of the set url icon image.
     * @param buffer - <code>java.nio.ByteBuffer</code> holding
     * the icon's image data.
     */
    public void setURLIcon(ByteBuffer buffer)
    {
        Image img = null;
        
        // The buffer is copied in full, sized by its capacity, and decoded with ImageIO;
        // ImageIO.read returns null for formats it cannot read, and any exception also leaves img
        // null.
        if (buffer != null)
        {
            try
            {
                byte[] data = new byte[buffer.capacity()];
                
                buffer.get(data);
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                
                img = ImageIO.read(bis);
                bis.close();
            }
            catch (Throwable t)
            {
                img = null;
            }
        }
    }

    /**
     * Delegate method to handle notifications sent from the native layer
     * of the status text.
     * @param statusStr - the status value.
     */
    public void setStatusText(final String statusStr)
    {
        // Status text is only logged, on the Swing thread, when browser debugging is on.
        SwingRunnerSupport.invokeLater(new Runnable()
        {
            public void run()
            {
                if (BrowserDebug.BROWSER.show())
                {
                    LogSupport.message(this,"setStatusText",statusStr);
                }
            }
        });
    }
    
    /**
     * Delegate method to handle notifications sent from the native layer
     * of the enable state of the back button.
     * @param v - if true, the back button should be enabled; disabled if
     * false.
     */    
    public void setBackButtonEnable(final boolean v)
    {
        // The native state is relayed to UI listeners on the Swing thread, where the NavPanel
        // buttons are updated.
        SwingRunnerSupport.invokeLater(new Runnable()
        {
            public void run()
            {
                if (BrowserDebug.FWD_BACK.show())
                {
                    LogSupport.message(this,"setBackButtonEnable","enabled = "+v);
                }
                fireSetBackEnabled(v);
            }
        });
    }

    /**
     * Delegate method to handle notifications sent from the native layer
     * of the enable state of the forward button.
     * @param v - if true, the forward button should be enabled; disabled
     * if false.
     */
    public void setForwardButtonEnable(final boolean v)
    {
        // Same pattern as setBackButtonEnable, but for the forward button.
        SwingRunnerSupport.invokeLater(new Runnable()
        {
            public void run()
            {
                if (BrowserDebug.FWD_BACK.show())
                {
                    LogSupport.message(this,"setForwardButtonEnable","enabled = "+v);
                }
                fireSetFwdEnabled(v);
            }
        });
    }

    /**
     * Delegate method to handle notifications sent from the native layer
     * of the mouse moving.
     * @param elementInfoObject - the element info object.
     */
    public void mouseDidMoveOverElement(Object elementInfoObject)
    {
        // Passes the event to the superclass unchanged.
        super.mouseDidMoveOverElement(elementInfoObject);
    }

    /**
     * Called to notify the WebKitComponent of hierarchy changes; the first
     * time its showing state changes, the pending page load is performed.
     * @param e the HierarchyEvent.
     */
    public void hierarchyChanged(HierarchyEvent e)
    {
        boolean send = false;
        
        // The showing bit may come with others, such as the displayability bit when the view is
        // added to a window that is already showing.
        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0)
        {
            synchronized (this)
            {
                // Only the first showing change counts: it makes the view visible, starts the
                // refresh timer after 250 ms and clears firstShow under the lock shared with
                // openURL.
                if (firstShow)
                {
                    setVisible(true);
                    if (refreshTimer != null)
                    {
                        refreshTimer.scheduleIn(250);
                    }
                    firstShow = false;
                    if (targetURL != null)
                    {
                        send = true;
                    }
                }
            }
        }
        if (send)
        {
            // The deferred load runs outside the lock once the first show has been recorded.
            loadPage(targetURL);
        }
    }
}
