/*
 * Hosts a native WebKit view inside an AWT component and adapts its callbacks to the browser pane
 * contract: navigation events go to NavigationListeners, and URL, title and back/forward state go
 * to UIListeners. Page loads asked for before the component is first shown are held in targetURL
 * and sent from hierarchyChanged or addNotify. Most native callbacks only record a flag and pass
 * the real work to the serializer thread or the Swing thread. A load cancelled with code -999 is
 * retried once per URL after a short delay, and other load errors raise an asynchronous message
 * dialog. Pages that open new windows get secondary instances in their own JFrame with a small
 * navigation bar.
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This class implements the BrowserPaneImpl interface using the WebKit web browser
 * component from Apple.
 */
public class WebKitComponent extends DMWebKitView
    implements BrowserPaneImpl, HierarchyListener
{
    /** A dummy URL used in order to stop the browser while still on the current URL. */
    static final String BLANK_URL = "about:blank";

    /** The error code that <b>WebKit</b> reports when a page load is cancelled. */
    static final int LOAD_CANCELLED_ERR = -999;

    private static I18n i18n = I18n.create(WebKitComponent.class);
    /**
     * Static, so it is shared by every instance. It holds each reload URL that has already been
     * auto-retried once, and entries are only ever added.
     */
    private static HashMap reloadRequests = new HashMap();
    /**
     * Copy-on-write: add and remove swap in a modified clone, so the fire methods iterate a stable
     * snapshot without locking, even if a listener changes the list during a callback.
     */
    private ArrayList navListeners = new ArrayList();
    private ArrayList uiListeners = new ArrayList();
    /**
     * Set synchronously by the native start and finish callbacks so that pageLoadError and the
     * refresh timer see the current state at once. stop() also clears it.
     */
    private volatile boolean loading = false;
    /**
     * True once a non-null title has been reported for the current load. While it is false,
     * finishURLLoading uses the URL as the title.
     */
    private volatile boolean hasTitle = false;
    /**
     * The URL most recently asked for through openURL. It is loaded on first show or in addNotify
     * if the component is not yet visible, and stop() clears it.
     */
    private volatile String targetURL = null;
    /**
     * Guarded by this together with targetURL, so either openURL sees false and loads the page
     * itself, or hierarchyChanged sees the target and loads it.
     */
    private volatile boolean firstShow = true;
    /**
     * Runs refresh(true) once the view is showing and idle. It is first scheduled 250 ms after the
     * first show.
     */
    private LightweightTimer refreshTimer = null;
    /**
     * Set only for secondary views, to the JFrame built in createNewWebKitFrame. It receives title
     * updates and is disposed by closeWindow.
     */
    private Frame window = null;
    /**
     * Updated on the serializer thread from startURLLoading. It is the fallback reload URL and the
     * URL used as a title.
     */
    private String curPageURL = null;
    /**
     * Set by stop() and cleared by openURL or once the blank page finishes. While it is set, load
     * errors are ignored.
     */
    private boolean stopping = false;
    /**
     * True only for views made by createNewWebKitFrame. It enables closeWindow and createNavPanel.
     */
    private boolean secondary = false;
    private NavPanel nav = null;
    /**
     * The load-error dialog still open, if any. It is cancelled when a new URL is opened or a
     * newer error dialog replaces it.
     */
    private ModalDialogAsyncRequest pendingErrorRequest = null;

    /**
     * Records one auto-reload: the URL that failed, the URL being reloaded, whether the delayed
     * retry is still waiting, and when it was created.
     */
    private class ErrorInfo
    {
        private String faultingURL;
        private String reloadURL;
        private volatile boolean reloadPending;
        /**
         * Creation time in milliseconds. It is used only to report the age in toString.
         */
        private volatile long timestamp;

        ErrorInfo(String fault, String reload, boolean pending)
        {
            faultingURL = fault;
            reloadURL = reload;
            reloadPending = pending;
            timestamp = System.currentTimeMillis();
        }

        /**
         * Compares both URLs ignoring case. pageLoadError uses it to skip a second retry for the
         * same fault and reload pair.
         */
        boolean check(String fault, String reload)
        {
            return faultingURL.equalsIgnoreCase(fault) && reloadURL.equalsIgnoreCase(reload);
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
            return "[" + super.toString() + (reloadPending ? " reloading" : "") +
                " fault=" + faultingURL + " reload=" + reloadURL + " age=" + getAge() + "]";
        }
    }

    /**
     * The most recent auto-reload record. A pending record blocks new error handling until its
     * timer fires.
     */
    private volatile ErrorInfo errorInfo = null;

    // Turn off the Cocoa component compatibility mode for the WebKit view.
    static
    {
        System.getProperties().put("com.apple.eawt.CocoaComponent.CompatibilityMode", "false");

        // Create a frame factory responsible for creating multiple WebKit-based frames.
        setFrameFactory(new WebKitFrameFactory()
        {
            // WebKit calls this when a page asks for a new window. The new window is built around
            // the given native view.
            public void createNewFrameForView(String initURL, long nativeView, int creatingPolicy, int initX, int initY,
                                              int initWidth, int initHeight, boolean isResizable, boolean hasToolbars, boolean hasStatusBar) {
                createNewWebKitFrame(initURL, nativeView, creatingPolicy, initX, initY, initWidth, initHeight, isResizable,
                        hasToolbars, hasStatusBar);
            }
        });
    }

    public WebKitComponent()
    {
        // A zero native view marks a primary browser, which creates its own WebKit view.
        this(0L);
    }

    public WebKitComponent(long nativeView)
    {
        super(nativeView);
        addHierarchyListener(this);
        // Downloads go to a fixed subfolder of the platform temp directory, which is created on
        // demand.
        final File downloads = new File(Platform.getTempDir(), "eliveWebTourDownloads");
        if (!downloads.exists())
            downloads.mkdirs();
        // Checked after mkdirs, since creation can fail or the name can exist as a file. In either
        // case the download location is left unset.
        if (downloads.isDirectory())
        {
            clearStaleFiles(downloads);
            setDownloadLocation(downloads);
        }
        // The task checks its state each time it fires. It stops when the parent is gone or
        // hidden, and otherwise polls every 100 ms until no load is in progress and a current page
        // exists.
        refreshTimer = new LightweightTimer((byte) 2, new Runnable()
        {
            public void run()
            {
                Container p = getParent();
                if (p == null || !p.isShowing())
                    return;     // No one is watching the web kit component anymore...

                if (!loading && curPageURL != null)
                    refresh(true);
                else
                    refreshTimer.scheduleIn(100);
            }
        });
    }

    private static void clearStaleFiles(File dir)
    {
        String[] names = dir.list();
        // 24*60*60*1000 = 86,400,000 ms, so regular files last modified more than one day ago are
        // deleted. Subfolders are left alone.
        long staleTime = System.currentTimeMillis() - 24L*60L*60L*1000L;
        // dir.list() returns null when the folder cannot be read, so an unreadable or empty folder
        // is skipped.
        if (names == null || names.length < 1)
            return;
        for (int ix = 0; ix < names.length; ix++)
        {
            try
            {
                File f = new File(dir, names[ix]);
                if (f.isFile() && f.lastModified() < staleTime)
                    f.delete();
            }
            catch (Throwable t)
            {
                if (BrowserDebug.BROWSER.show())
                    LogSupport.message(WebKitComponent.class, "clearStaleFiles", "Error deleting file " +
                        names[ix] + " in " + dir + ": " + Debug.getStackTrace(t));
            }
        }
    }

    /**
     * Walks up the parent chain and returns the nearest enclosing Window, or null if the component
     * is not in one.
     */
    private java.awt.Window findWindow()
    {
        Container c = this.getParent();
        while (c != null)
        {
            if (c instanceof java.awt.Window)
                return (java.awt.Window)c;
            c = c.getParent();
        }
        return null;
    }

    @Override
    public void addNotify()
    {
        // The peer must exist before a page is sent. Any target still set is loaded again whenever
        // the component is added, unless stop() has cleared it.
        super.addNotify();
        if (targetURL != null)
        {
            if (BrowserDebug.BROWSER.show())
                LogSupport.message(this, "addNotify", "Performing deferred page load: " + targetURL);
            loadPage(targetURL);
        }
    }

    /**
     * Builds a secondary browser window: a WebKitComponent on the native view, placed in the
     * centre of a new JFrame, with a NavPanel along the top edge.
     */
    private static void createNewWebKitFrame(
        final String initURL,
        final long nativeView,
        final int creatingPolicy,
        final int initX,
        final int initY,
        final int initWidth,
        final int initHeight,
        final boolean isResizable,
        final boolean hasToolbars,
        final boolean hasStatusBar)
    {
        final WebKitComponent view = new WebKitComponent(nativeView);
        view.setNewWebViewCreatingPolicy(creatingPolicy);
        view.secondary = true;
        // Sizes of 32 or less are ignored and the view keeps its default preferred size. For
        // example, an initWidth of 800 becomes the preferred width, but 20 does not.
        if (initWidth > 32)
            view.prefWidth = initWidth;
        if (initHeight > 32)
            view.prefHeight = initHeight;
        final JFrame frame = new JFrame();
        view.window = frame;
        frame.setResizable(isResizable);
        frame.setLocation(initX, initY);
        final NavPanel navigator = view.createNavPanel(hasToolbars, initURL);
        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(view, BorderLayout.CENTER);
        frame.getContentPane().add(navigator, BorderLayout.NORTH);
        // Closing is handled by the listener below, so the view is disposed before the frame goes
        // away.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent ev)
            {
                // Hides the frame and detaches the view first, then disposes the native view. The
                // frame itself is disposed 2500 ms later on a timer.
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
                LightweightTimer timer = new LightweightTimer((byte) 2, disposer);
                timer.scheduleIn(2500);
            }
        });
        // Pack and show are run on the Swing thread. Focus is then requested and a resize is
        // flagged, even if showing threw.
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
                    // Ignore this.
                }
                view.requestFocusInWindow();
                view.needResize = true;
            }
        });
    }

    /**
     * <b>Method that will be called on a secondary <code>WebView</code> to close it.</b>
     */
    @Override
    public void closeWindow()
    {
        // Only a secondary view with its own frame closes, and the frame is disposed on the Swing
        // thread.
        if (!secondary)
            return;
        if (window == null)
            return;
        SwingRunnerSupport.invokeLater(new Runnable()
        {
            public void run()
            {
                window.dispose();
            }
        });
    }

    /**
     * Navigation bar for secondary windows: back and forward buttons, and a URL field that loads
     * the entered address. As a UIListener it mirrors the view's URL, title and history state.
     */
    private class NavPanel extends JPanel implements UIListener
    {
        JButton backBtn = new JButton(i18n.getIcon("WebKitComponent.backBtn"));
        JButton fwdBtn = new JButton(i18n.getIcon("WebKitComponent.fwdBtn"));
        JLabel urlLbl = new JLabel(i18n.getString(StringsProperties.WEBKITCOMPONENT_URLLABEL));
        JTextField urlFld = new JTextField();

        NavPanel()
        {
            super(new GridBagLayout());
            fwdBtn.setEnabled(false);
            backBtn.setEnabled(false);

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(2, 2, 2, 2);
            add(backBtn, gbc);
            add(fwdBtn, gbc);
            gbc.insets = new Insets(2, 4, 2, 2);
            add(urlLbl, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;
            add(urlFld, gbc);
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
            // Pressing Enter normalizes the text with checkURL. Any failure, including a malformed
            // URL, is shown as an asynchronous message dialog instead of being thrown.
            urlFld.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    String text = urlFld.getText();
                    try
                    {
                        loadPage(checkURL(text));
                    }
                    catch (Throwable t)
                    {
                        ModalDialog.showMessageDialogAsync(-1, WebKitComponent.this,
                            i18n.getString(StringsProperties.WEBKITCOMPONENT_BADURLMSG, new Object[] {text, t.getMessage()}),
                            i18n.getString(StringsProperties.WEBKITCOMPONENT_BADURLTITLE), 0);
                    }
                }
            });
        }

        /**
         * Disabling hides the history buttons and makes the URL field read-only. The field stays
         * visible.
         */
        public void setEnabled(boolean enabled)
        {
            super.setEnabled(enabled);
            backBtn.setVisible(enabled);
            fwdBtn.setVisible(enabled);
            urlFld.setEditable(enabled);
        }

        private String checkURL(String urlText)
            throws java.net.MalformedURLException
        {
            URL url = null;
            int pos = urlText.indexOf(URL_SEPARATOR);
            // A separator at index 0 leaves pos at 0. The text then reaches new URL unchanged,
            // which decides whether it is valid.
            if (pos > 0)
            {
                String protocol = urlText.substring(0, pos);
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
                    pos = -1;
            }
            if (pos < 0)
            {
                if (urlText.startsWith("/"))
                {
                    urlText = PROTOCOLS[0] + URL_SEPARATOR + urlText;
                }
                else
                {
                    urlText = PROTOCOLS[0] + URL_SEPARATOR + "//" + urlText;
                }
            }
            url = new URL(urlText);
            return url.toString();
        }

        public void setCurrentURL(String urlText)
        {
            urlFld.setText(urlText);
        }

        public void setPageTitle(String title)
        {
            // The title goes to the frame only for a secondary window. The primary view has no
            // window set.
            if (window != null)
                window.setTitle(i18n.getString(StringsProperties.WEBKITCOMPONENT_2NDTITLE, new Object[] {title}));
        }

        public void setBackEnabled(boolean enabled)
        {
            backBtn.setEnabled(enabled);
        }

        public void setFwdEnabled(boolean enabled)
        {
            fwdBtn.setEnabled(enabled);
        }
    } // class NavPanel.

    /**
     * Creates the panel once and reuses it afterwards. Registering it as a UIListener is what
     * keeps its URL field and buttons in step with the view.
     */
    private NavPanel createNavPanel(boolean showNavPanel, String initURL)
    {
        if (!secondary)
            throw new IllegalStateException("No internal nav for primary browser");
        if (nav == null)
            nav = this.new NavPanel();
        if (initURL != null)
            nav.setCurrentURL(initURL);
        addUIListener(nav);
        nav.setVisible(showNavPanel);
        return nav;
    }

    public void addNavigationListener(NavigationListener l)
    {
        synchronized (navListeners)
        {
            if (!navListeners.contains(l))
            {
                // A duplicate is ignored. The list is replaced rather than changed in place, so
                // iterations already in progress are not disturbed.
                ArrayList nlist = (ArrayList)navListeners.clone();
                nlist.add(l);
                navListeners = nlist;
            }
        }
    }

    public void removeNavigationListener(NavigationListener l)
    {
        synchronized (navListeners)
        {
            if (navListeners.contains(l))
            {
                ArrayList nlist = (ArrayList)navListeners.clone();
                // Removes the first element equal to l from the copy and then publishes the copy.
                nlist.remove(navListeners.indexOf(l));
                navListeners = nlist;
            }
        }
    }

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

    public Component getComponent()
    {
        return this;
    }

    /**
     * Any open error dialog from an earlier load is cancelled before the new target is recorded.
     */
    public void openURL(String url)
    {
        boolean send = false;
        stopping = false;
        if (BrowserDebug.BROWSER.show())
            LogSupport.message(this, "openURL", "Open URL: " + url);
        ModalDialogAsyncRequest prevReq = pendingErrorRequest;
        if (prevReq != null)
            prevReq.cancel();
        // Only the decision is made under the lock. loadPage runs outside it so the native call
        // does not hold the monitor.
        synchronized (this)
        {
            targetURL = url;
            if (!firstShow)
            {
                // Component has already been shown, so load the target URL now.
                send = true;
            }
            else
            {
                // Defer until the component is first shown.
            }
        }
        if (send)
            loadPage(targetURL);
    }

    /**
     * Frame loads go straight to the view. They do not touch targetURL and are not deferred until
     * first show.
     */
    public void openURL(String frame, String url)
    {
        stopping = false;
        ModalDialogAsyncRequest prevReq = pendingErrorRequest;
        if (prevReq != null)
            prevReq.cancel();
        super.loadFrame(frame, url);
    }

    public boolean hasFrameSupport()
    {
        return true;
    }

    public void goForward()
    {
        if (BrowserDebug.FWD_BACK.show())
            LogSupport.message(this, "goForward", "...");
        forwardPage();
    }

    public void goBack()
    {
        if (BrowserDebug.FWD_BACK.show())
            LogSupport.message(this, "goBack", "...");
        backPage();
    }

    /**
     * Flags are set first so that errors raised by the cancelled load are ignored. Clearing
     * targetURL keeps addNotify from loading it again.
     */
    public void stop()
    {
        stopping = true;
        loading = false;
        if (BrowserDebug.BROWSER.show())
            LogSupport.message(this, "stop", "Stopping URL: " + curPageURL);
        stopLoadingPage();
        clearPage();
        targetURL = null;
    }

    /**
     * Returns 1 when the native WebKit view is available, otherwise -1.
     */
    public byte getInitState()
    {
        if (isAvailable())
            return 1;
        else
            return -1;
    }

    public void dispose()
    {
        super.dispose();
    }

    public void repaintContent()
    {
        super.sendRepaintView();
    }

    /**
     * No properties are supported: setProperty ignores its input and getProperty returns null.
     */
    public boolean isPropertySupported(String prop)
    {
        return false;
    }

    public void setProperty(String prop, Object val)
    {
        // Unsupported.
    }

    public Object getProperty(String prop)
    {
        // Unsupported.
        return null;
    }

    private static final String[] PROTOCOLS = new String[] {"http", "https"};
    private static final String URL_SEPARATOR = ":";

    protected void fireOnNavigate(String url)
    {
        fireOnNavigate(new NavigationEvent(this, url));
    }

    protected void fireOnNavigate(String frame, String url)
    {
        fireOnNavigate(new NavigationEvent(this, frame, url));
    }

    /**
     * Each listener runs in its own try block, so an exception from one is logged and the others
     * are still notified.
     */
    protected void fireOnNavigate(NavigationEvent e)
    {
        if (e == null)
            return;

        if (navListeners == null)
            return;

        Iterator i = navListeners.iterator();
        while (i.hasNext())
        {
            NavigationListener l = (NavigationListener)i.next();
            try {
                l.onNavigate(e);
            } catch (Exception ex) {
                LogSupport.exception(this, "fireOnNavigate", ex, true, e.toString());
            }
        }
    }

    protected void fireOnStop()
    {
        if (navListeners == null)
            return;

        Iterator i = navListeners.iterator();
        while (i.hasNext())
        {
            NavigationListener l = (NavigationListener)i.next();
            try {
                l.onStop();
            } catch (Exception ex) {
                LogSupport.exception(this, "fireOnStop", ex, true);
            }
        }
    }

    /**
     * Iterates the current snapshot of UI listeners. Any Throwable from one listener is logged and
     * the loop continues.
     */
    protected void fireSetCurrentURL(String url)
    {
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
                LogSupport.exception(this, "fireSetCurrentURL", t, true);
            }
        }
    }

    protected void fireSetPageTitle(String title)
    {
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
                LogSupport.exception(this, "fireSetCurrentURL", t, true);
            }
        }
    }

    protected void fireSetBackEnabled(boolean enabled)
    {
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
                LogSupport.exception(this, "fireSetBackEnabled", t, true);
            }
        }
    }

    protected void fireSetFwdEnabled(boolean enabled)
    {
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
                LogSupport.exception(this, "fireSetFwdEnabled", t, true);
            }
        }
    }

    //*********************************************************************************//
    //*                              WebView events                                   *//
    //*********************************************************************************//

    public void errorOccurred(final String errorDesc, final String url)
    {
        if (BrowserDebug.ERRORS.show())
        {
            SwingRunnerSupport.invokeLater(new Runnable()
            {
                public void run()
                {
                    LogSupport.message(this, "errorOccurred", errorDesc + ": " + url);
                }
            });
        }
    }

    /**
     * Ignored while not loading or while stopping. With no target and no current page there is
     * nothing to retry, and about:blank is never retried.
     */
    public void pageLoadError(final String errorDesc, final String url, final int code)
    {
        if (BrowserDebug.ERRORS.show())
            LogSupport.message(this, "pageLoadError", "Error " + code + " (" + errorDesc + ") referencing URL " + url +
                "\ntargetURL=" + targetURL + " curPageURL=" + curPageURL + " prevError=" + errorInfo);
        if (!loading || stopping)
            return;
        final String reloadURL;
        if (targetURL != null)
            reloadURL = targetURL;
        else if (curPageURL != null)
            reloadURL = curPageURL;
        else
            return;
        if ("about:blank".equalsIgnoreCase(reloadURL))
            return;

        // While a delayed retry is waiting, further errors are ignored so they cannot stack more
        // dialogs or retries.
        ErrorInfo prevError = errorInfo;
        if (prevError != null && prevError.isPending())
            return;

        // Any code other than a cancelled load is reported to the user. The flag is cleared and
        // the dialog shown on the serializer thread, replacing any earlier dialog.
        if (code != LOAD_CANCELLED_ERR)
        {
            SerializerThread.threadInvokeLater(new Runnable()
            {
                public void run()
                {
                    loading = false;
                    ModalDialogAsyncRequest prevReq = pendingErrorRequest;
                    if (prevReq != null)
                        prevReq.cancel();
                    pendingErrorRequest = ModalDialog.showMessageDialogAsync(120, WebKitComponent.this,
                        i18n.getString(StringsProperties.WEBKITCOMPONENT_LOADFAILEDMSG, new Object[] {"" + code, errorDesc, url}),
                        i18n.getString(StringsProperties.WEBKITCOMPONENT_LOADFAILEDTITLE), 0);
                }
            });
            return;
        }

        // Check if this page has already been reloaded once.
        if (reloadRequests.containsKey(reloadURL))
        {
            if (BrowserDebug.ERRORS.show() || BrowserDebug.BROWSER.show())
            {
                LogSupport.message(this, "pageLoadError", "Discarding, already auto-reloaded page: " + reloadURL);
            }
            return;
        }
        // The URL is recorded before the retry is queued, so repeated cancel errors for it in any
        // instance return above and the page is auto-reloaded at most once.
        reloadRequests.put(reloadURL, reloadURL);

        // Schedule the reload on the serializer thread instead of running it
        // within this error event.
        SerializerThread.threadInvokeLater(new Runnable()
        {
            public void run()
            {
                // State is checked again on the serializer thread, since another retry may have
                // started after the error event.
                ErrorInfo err = WebKitComponent.this.errorInfo;
                if (err != null && err.isPending())
                    return;
                if (err != null && err.check(url, reloadURL))
                    return;
                if (BrowserDebug.ERRORS.show())
                    LogSupport.message(WebKitComponent.this, "pageLoadError", "Auto-reloading page: " + reloadURL);
                // Example: a page that fails with -999 while loading is retried 250 ms later,
                // unless the last retry was for the same failing URL and reload URL.
                retryPageLoad(reloadURL, url, 250);
            }
        });
    }

    /**
     * The record is published before the timer is scheduled, so pageLoadError sees a pending retry
     * at once and returns early.
     */
    private void retryPageLoad(final String reloadURL, final String faultURL, int delay)
    {
        final ErrorInfo ei = this.new ErrorInfo(faultURL, reloadURL, true);
        errorInfo = ei;
        LightweightTimer timer = new LightweightTimer(new Runnable()
        {
            public void run()
            {
                // Pending is cleared just before the page loads, so errors from the retried load
                // are handled again. The check() match then stops a second retry of the same pair.
                ei.clearPending();
                loadPage(reloadURL);
            }
        });
        timer.scheduleIn(delay);
    }

    public void startURLLoading(final String url)
    {
        // Set on the calling thread so the flags are current before the queued UI work runs.
        loading = true;
        hasTitle = false;
        SerializerThread.threadInvokeLater(new Runnable()
        {
            public void run()
            {
                if (BrowserDebug.BROWSER.show())
                    LogSupport.message(this, "startURLLoading", url);
                // A title that arrived before this task ran is kept. Otherwise the old title is
                // blanked.
                if (!hasTitle)
                    fireSetPageTitle("");
                if (url != null)
                {
                    // Listeners hear about the navigation before curPageURL and the URL field
                    // change.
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

    public void finishURLLoading()
    {
        loading = false;
        SerializerThread.threadInvokeLater(new Runnable()
        {
            public void run()
            {
                if (BrowserDebug.BROWSER.show())
                    LogSupport.message(this, "finishURLLoading", curPageURL);
                // A page that never reported a title shows its URL instead.
                if (!hasTitle && curPageURL != null)
                    fireSetPageTitle(curPageURL);
                // A stop is reported to navigation listeners only once a blank page has finished
                // loading, and the flag is then cleared.
                if (stopping && "about:blank".equalsIgnoreCase(curPageURL))
                {
                    fireOnStop();
                    stopping = false;
                }
            }
        });
    }

    public void startFrameLoading(final String frameName, final String url)
    {
        SerializerThread.threadInvokeLater(new Runnable()
        {
            public void run()
            {
                if (BrowserDebug.BROWSER.show())
                    LogSupport.message(this, "startFrameLoading", frameName + " => " + url);
                // Only named frames produce a frame navigation event.
                if (frameName != null)
                    fireOnNavigate(frameName, url);
            }
        });
    }

    public void finishFrameLoading(String frameName)
    {
        // Do nothing.
    }

    public void setURLTitle(final String title)
    {
        // Recorded at once so queued start and finish tasks see it. A null title leaves it false,
        // so the URL becomes the title when the load finishes.
        hasTitle = title != null;
        SwingRunnerSupport.invokeLater(new Runnable()
        {
            public void run()
            {
                if (BrowserDebug.BROWSER.show())
                    LogSupport.message(this, "setURLTitle", title);
                fireSetPageTitle(title);
            }
        });
    }

    public void setURLIcon(java.nio.ByteBuffer buffer)
    {
        Image img = null;
        if (buffer != null)
        {
            try
            {
                // Reads capacity() bytes and decodes them with ImageIO. Any failure, including too
                // few remaining bytes or an unreadable format, leaves the image null.
                byte[] data = new byte[buffer.capacity()];
                buffer.get(data);
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                img = javax.imageio.ImageIO.read(bis);
                bis.close();
            }
            catch (Throwable t)
            {
                img = null;
            }
        }
    }

    public void setStatusText(final String statusStr)
    {
        // Status text is only logged when browser debugging is on. It is not passed on.
        SwingRunnerSupport.invokeLater(new Runnable()
        {
            public void run()
            {
                if (BrowserDebug.BROWSER.show())
                    LogSupport.message(this, "setStatusText", statusStr);
            }
        });
    }

    public void setBackButtonEnable(final boolean v)
    {
        // Forwarded to UI listeners on the Swing thread, since those listeners update Swing
        // buttons.
        SwingRunnerSupport.invokeLater(new Runnable()
        {
            public void run()
            {
                if (BrowserDebug.FWD_BACK.show())
                    LogSupport.message(this, "setBackButtonEnable", "enabled = " + v);
                fireSetBackEnabled(v);
            }
        });
    }

    public void setForwardButtonEnable(final boolean v)
    {
        SwingRunnerSupport.invokeLater(new Runnable()
        {
            public void run()
            {
                if (BrowserDebug.FWD_BACK.show())
                    LogSupport.message(this, "setForwardButtonEnable", "enabled = " + v);
                fireSetFwdEnabled(v);
            }
        });
    }

    @Override
    public void mouseDidMoveOverElement(Object objInfo)
    {
        super.mouseDidMoveOverElement(objInfo);
    }

    //*********************************************************************************//
    //*                         End of WebKit Component functions                     *//
    //*********************************************************************************//

    public void hierarchyChanged(HierarchyEvent e)
    {
        boolean send = false;
        // SHOWING_CHANGED is reported for both showing and hiding. Only the first such event does
        // any work, because firstShow is then cleared.
        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0)
        {
            synchronized (this)
            {
                if (firstShow)
                {
                    setVisible(true);
                    // The first refresh comes 250 ms after the first show. After that the timer
                    // keeps rescheduling itself while the view is busy.
                    if (refreshTimer != null)
                        refreshTimer.scheduleIn(250);
                    firstShow = false;
                    if (targetURL != null)
                        send = true;
                }
            }
        }
        // A target set by openURL before the first show is loaded here, outside the lock.
        if (send)
            loadPage(targetURL);
    }
}
