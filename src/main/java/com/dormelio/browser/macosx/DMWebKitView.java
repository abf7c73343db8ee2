package com.dormelio.browser.macosx;

import com.apple.eawt.CocoaComponent;
import com.dormelio.browser.BrowserDebug;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.log.LogSupport;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * This class embeds a native WebKit view in a Java AWT component.<p>
 *
 * To work properly, this class requires the native <code>webkit</code>
 * library, which is loaded when the class is initialized.
 */
public abstract class DMWebKitView extends CocoaComponent
{

    //////////////////////////////////////////////////////////////////////////
    // Constants
    //////////////////////////////////////////////////////////////////////////

    /**
     * Message ID for registering a {@link DMWebKitView} with a native
     * <code>NSView</code> object.  The message arguments do contain a
     * reference to the <code>DMWebKitView</code> instance.
     */
    public static final int storeJavaObject = 1;

    /**
     * Message ID for requesting a document load in the
     * <code>DMWebKitView</code>.  The message arguments will contain a
     * string representing the URL at which to load the document.
     */
    public static final int loadURL = 2;

    /**
     * Message ID for requesting that the native <code>NSView</code> object
     * be resized to align with its peer {@link DMWebKitView} object.  The
     * message arguments do contain a reference to the
     * <code>DMWebKitView</code> instance.
     */
    public static final int resizeFrame = 3;

    /**
     * Message ID for requesting that the page load in the given
     * <code>DMWebKitView</code> stop.  The message arguments do not contain
     * any additional useful information.
     */
    public static final int stopLoading = 4;

    /**
     * Message ID for requesting that the given <code>DMWebKitView</code> go
     * back in its history.  The message arguments do not contain any
     * additional useful information.
     */
    public static final int goBack = 5;

    /**
     * Message ID for requesting that the given <code>DMWebKitView</code> go
     * forward in its history.  This is only applicable if the
     * <code>DMWebKitView</code> has already gone backward in its history.
     * The message arguments do not contain any additional useful information.
     */
    public static final int goForward = 6;

    /**
     * Message ID for requesting that the native <code>NSView</code> object
     * associated with the given <code>DMWebKitView</code> update its cursor
     * appearance.  The message arguments do not contain any additional
     * useful information.
     */
    public static final int updateCursor = 7;

    /**
     * Message ID for requesting that the given <code>DMWebKitView</code>
     * execute a JavaScript snippet.  The message arguments are an array
     * whose first element is the JavaScript code to be executed and whose
     * second element is a <code>StringBuffer</code> that receives the
     * result text.
     */
    public static final int runJS = 8;

    /**
     * Message ID for requesting that fonts in the given
     * <code>DMWebKitView</code> be made larger.  The message arguments do not
     * contain any additional useful information.
     */
    public static final int textLarger = 9;

    /**
     * Message ID for requesting that fonts in the given
     * <code>DMWebKitView</code> be made smaller.  The message arguments do
     * not contain any additional useful information.
     */
    public static final int textSmaller = 10;

    /**
     * Message ID for requesting that the given <code>DMWebKitView</code>
     * search for a text string.  The message will consist of the String to
     * be sought and an array of four booleans.  The first three elements
     * are flag inputs that indicate whether the search should go forward,
     * be case-sensitive, and wrap around.  The fourth element is an output
     * that is set to <code>false</code> on entry and set to
     * <code>true</code> if the text is found.
     */
    public static final int search = 11;

    /**
     * Message ID for requesting that the native <code>NSView</code> object
     * associated with the given <code>DMWebKitView</code> release most or all
     * of its resources.  The message arguments do not contain any additional
     * useful information.
     */
    public static final int dispose = 12;

    /**
     * Message ID for requesting that the given callback be called back
     * from the WebKit thread.
     */
    public static final int ordercallback = 13;

    /**
     * Message ID for requesting that the native <code>NSView</code> object
     * associated with the given <code>DMWebKitView</code> load a document
     * given as a string.
     */
    public static final int loadURLFromString = 14;

    /**
     * Message ID for requesting that the given <code>DMWebKitView</code>
     * reload the current page.  The message arguments do not contain any
     * additional useful information.
     */
    public static final int reload = 15;

    /**
     * Message ID for requesting that the native <code>NSView</code> object
     * associated with the given <code>DMWebKitView</code> download
     * downloadable content to the specified folder.
     *
     * <p>The single argument for this message is the path of the
     * download destination.
     */
    public static final int setDownloadDir = 16;

    /**
     * Message ID for requesting that the native <code>NSView</code> object
     * associated with the given <code>DMWebKitView</code> load a URL into
     * the frame with the given name.  The message arguments are the frame
     * name and the URL.
     */
    public static final int loadURLinFrame = 17;

    /**
     * Message ID for requesting that the page load in the given
     * <code>DMWebKitView</code> set to the empty state.  The message
     * arguments do not contain any additional useful information.
     */
    public static final int clear = 18;

    /**
    * Message ID for requesting that the first responder to be set to the native
    * <code>NSWindow</code> that contains the WebView.
    */
    public static final int makeFirstResponder = 19;

    /**
     * Message ID for requesting the native view redraw.
     */
    public static final int repaintView = 20;

    /**
     * Policy value for new WebView creation: no new WebView is created.
     *
     * @see #setNewWebViewCreatingPolicy(int)
     */
    public static final int WEB_VIEW_POLICY_NONE = 0;

    /**
     * Policy value for new WebView creation: the new WebView is shown in
     * the old window.
     *
     * @see #setNewWebViewCreatingPolicy(int)
     */
    public static final int WEB_VIEW_POLICY_IN_OLD_WINDOW = 1;

    /**
     * Policy value for new WebView creation: the new WebView is shown in a
     * new window created by the frame factory.
     *
     * @see #setNewWebViewCreatingPolicy(int)
     */
    public static final int WEB_VIEW_POLICY_IN_NEW_WINDOW = 2;


    /**
     * Flag indicating whether we are running on a Tiger-based system.
     * Tiger needs special handling.
     */
    protected static final boolean    IS_TIGER =
        Platform.checkOSVersion(202, "10.4+");

    /**
     * Starts as WEB_VIEW_POLICY_IN_NEW_WINDOW; setNewWebViewCreatingPolicy keeps it within 0..2.
     */
    protected int newWebViewCreatingPolicy =
        WEB_VIEW_POLICY_IN_NEW_WINDOW;


    //////////////////////////////////////////////////////////////////////////
    // Variables
    //////////////////////////////////////////////////////////////////////////

    /**
     * Shared structure for WebKit element information, created lazily by
     * {@link #getWebKitElementInfo()}.
     */
    static WebKitElementInfo        webKitElementInfo = null;


    /////////////////////////////////////////////////////////////////////////////
    // Class Variables
    /////////////////////////////////////////////////////////////////////////////

    private static boolean available = false;

    /**
     * Shared by every view. While this is null, createNewFrameForView drops new-window requests
     * without creating anything.
     */
    private static WebKitFrameFactory frameFactory = null;


    /////////////////////////////////////////////////////////////////////////////
    // Static
    /////////////////////////////////////////////////////////////////////////////

    static {
        // Catches Throwable because a missing library surfaces as UnsatisfiedLinkError, an Error
        // rather than an Exception. The class still loads, and each constructor then throws.
        try {
            System.loadLibrary("webkit");
            available = true;
        }
        catch( Throwable t ) {
            available = false;

            if (BrowserDebug.BROWSER.show()) {
                LogSupport.message(DMWebKitView.class, "<clinit>", Debug.getStackTrace(t));
            }
        }
    }

    /**
     * The native side calls this and the other notification methods below. They do nothing here,
     * apart from the two error reports written to standard error.
     */
    public void closeWindow(){ return; }

    public void errorOccurred(String errorDesc, String url) {
        System.err.println("ERROR: " + errorDesc + ": " + url);
    }
    public void pageLoadError(String errorDesc, String url, int errorCode) {
        System.err.println("ERROR: " + errorCode + " (" + errorDesc + "): " + url);
    }
    public void startURLLoading(String urlString) {}
    public void finishURLLoading() {}
    public void startFrameLoading(String frameName, String urlString) {}
    public void finishFrameLoading(String frameName) {}

    public void setURLTitle(String titleString) {}
    public void setURLIcon(ByteBuffer imageData) {}
    public void setStatusText(String statusStr) {}
    public void setBackButtonEnable(boolean v) {}
    public void setForwardButtonEnable(boolean v) {}


    //////////////////////////////////////////////////////////////////////////
    // Native Method Declarations
    //////////////////////////////////////////////////////////////////////////

    /**
     * Creates a native <code>NSView</code> object on the main thread.
     * @return
     *   a long representation of the created <code>NSView</code> object
     */
    private static native long createViewOnMainThreadNative();

    private native long createNSViewNative();

    /**
     * @return
     *   <code>true</code> if the JNI native library for WebKit has loaded,
     *   <code>false</code> otherwise.
     */
    public static boolean  isAvailable() {
        // This is false if loading the library failed in the static initializer. Construction is
        // refused in that case.
        return available;
    }

    /**
     * Runs the factory on the event dispatch thread.
     */
    public static void createNewFrameForView(final String initURL, final long nativeView,
            final int creatingPolicy, final int initX, final int initY,
            final int initWidth, final int initHeight, final boolean isResizable,
            final boolean hasToolbars, final boolean hasStatusBar) {

        // Reads the factory into a local once, so a concurrent setFrameFactory(null) cannot empty
        // it between the null check and the queued run.
        final WebKitFrameFactory factory = frameFactory;

        if (factory != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    factory.createNewFrameForView(initURL, nativeView, creatingPolicy,
                            initX, initY, initWidth, initHeight, isResizable,
                            hasToolbars, hasStatusBar);
                }
            });
        }
    }

    public static void setFrameFactory(WebKitFrameFactory factory) {
        frameFactory = factory;
    }

    /**
     * Refuses to run on the Swing event dispatch thread and throws there. Callers must create the
     * native view from some other thread.
     */
    static long createViewOnMainThread() {
        if (SwingUtilities.isEventDispatchThread()) {
            throw new RuntimeException("Cannot create WebKitView from Swing thread.");
        }

        return createViewOnMainThreadNative();
    }

    //////////////////////////////////////////////////////////////////////////
    // Variables
    //////////////////////////////////////////////////////////////////////////

    /**
     * Set when the next {@link #refresh()} should nudge the component size
     * to force a resize.
     */
    protected volatile boolean needResize = false;

    private Vector hyperlinkListeners = new Vector();

    private URL lastURL = null;

    private String lastURLString = null;

    /**
     * <code>true</code> while the component peer exists, i.e. between
     * <code>addNotify()</code> and <code>removeNotify()</code>; messages
     * are only sent to the native view while this is set.
     */
    protected boolean peerReady = false;

    /**
     * Pointer to the native <code>NSView</code> object.
     */
    protected long nsObject = 0;

    private File downloadDir = null;

    protected int prefWidth = 0;
    protected int prefHeight = 0;

    public DMWebKitView() {
        // Leaves nsObject at 0; createNSViewLong or setNativeView supplies the native view later.
        initialize();
    }

    public DMWebKitView(long nativeView) {
        nsObject = nativeView;
        initialize();
    }

    private void initialize() {
        // Fails fast, so a view never exists without the native library.
        if (!available) {
            throw new RuntimeException("Native webkit library is not available.");
        }

        // On systems other than Tiger, the mouse entering the component gives the native view
        // focus.
        if (!IS_TIGER) {
            addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent mev) {
                    sendFocus();
                }
            });
        }
    }

    /**
     * May be used only once. It throws if a pointer is already set, whether from the constructor,
     * from createNSViewLong, or from an earlier call.
     */
    void setNativeView(long nativeView) {
        if (nsObject != 0) {
            throw new RuntimeException("WebKitView already initialized.");
        }

        nsObject = nativeView;
    }

    /**
     * Callback method notifying this WebKitView about a change of its size.
     *
     * @param w the new preferred width
     * @param h the new preferred height
     */
    public void changedWebViewSize(final int w, final int h) {
        // Applies the size on the event dispatch thread, since the native side may call in from
        // another thread. invalidate makes the next layout pick up the new preferred size.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                prefWidth = w;
                prefHeight = h;

                invalidate();
                repaint();
            }
        });
    }

    public int createNSView() {
        return (int) createNSViewLong();
    }

    /**
     * Creates the native view at most once. A pointer passed to the constructor or to
     * setNativeView is returned as is.
     */
    public long createNSViewLong() {
        if (nsObject == 0) {
            nsObject = createNSViewNative();
        }

        return nsObject;
    }

    public Dimension getMaximumSize() {
        // Short.MAX_VALUE is 32767, the largest size offered in each direction.
        return new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
    }

    public Dimension getMinimumSize() {
        return new Dimension(96, 64);
    }

    public Dimension getPreferredSize() {
        return new Dimension(prefWidth, prefHeight);
    }

    public boolean isFocusable() {
        return true;
    }

    public void paint(Graphics g) {
        // No Java drawing happens; the native view repaints itself. Nothing is drawn before the
        // peer exists.
        sendRepaintView();
    }

    public void requestFocus() {
        // Besides Swing focus, this also makes the native view first responder. Tiger skips that
        // step, as sendFocus shows.
        super.requestFocus();
        sendFocus();
    }

    public int getNewWebViewCreatingPolicy() {
        return newWebViewCreatingPolicy;
    }

    public void setNewWebViewCreatingPolicy(int newWebViewCreatingPolicy) {
        this.newWebViewCreatingPolicy = newWebViewCreatingPolicy;

        // Out-of-range values fall back to WEB_VIEW_POLICY_IN_OLD_WINDOW, not to the initial
        // default. For example, -1 or 5 becomes 1.
        if (this.newWebViewCreatingPolicy < 0 ||
              this.newWebViewCreatingPolicy > WEB_VIEW_POLICY_IN_NEW_WINDOW) {
            this.newWebViewCreatingPolicy = WEB_VIEW_POLICY_IN_OLD_WINDOW;
        }
    }

    public void addHyperlinkListener(HyperlinkListener l) {
        // Null listeners are ignored, and adding the same listener twice registers it once.
        if (l == null) {
            return;
        }

        if (!hyperlinkListeners.contains(l)) {
            hyperlinkListeners.addElement(l);
        }
    }

    public void removeHyperlinkListener(HyperlinkListener l) {
        if (l == null) {
            return;
        }

        if (hyperlinkListeners.contains(l)) {
            hyperlinkListeners.removeElement(l);
        }
    }

    void notifyHyperlinkListeners(HyperlinkEvent e) {
        if ((hyperlinkListeners != null) && (hyperlinkListeners.size() >= 1)) {
            final HyperlinkEvent evt = e;
            // Listeners run on the event dispatch thread. One listener throwing does not stop the
            // others from being notified.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    for (int i = 0; i < hyperlinkListeners.size(); i++) {
                        HyperlinkListener l = (HyperlinkListener) hyperlinkListeners
                                .elementAt(i);

                        try {
                            l.hyperlinkUpdate(evt);
                        }
                        catch( Throwable t ) {
                            t.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    public Object getWebKitElementInfo() {
        // A single instance, created on first call, is shared by all views.
        if (webKitElementInfo == null) {
            webKitElementInfo = new WebKitElementInfo();
        }

        return webKitElementInfo;
    }

    public void addNotify() {
        super.addNotify();

        // Must be set before the download directory is reapplied, because setDownloadLocation
        // sends nothing while peerReady is false.
        peerReady = true;
        sendMessage(storeJavaObject, this);

        if (BrowserDebug.WEBKIT.show()) {
            LogSupport.message("Registered " + hashCode() +
                               " for native view " + nsObject);
        }

        // Resends a download directory chosen while no peer existed.
        if (downloadDir != null) {
            setDownloadLocation(downloadDir);
        }
    }

    public void removeNotify() {
        if (BrowserDebug.WEBKIT.show()) {
            LogSupport.message("Removed " + hashCode() +
                               " from its container, native view is " +
                               nsObject);
        }

        // Cleared before the peer goes away, so the methods gated on peerReady stop sending from
        // this point on.
        peerReady = false;
        super.removeNotify();
    }

    public void refresh(boolean forceResize) {
        if (forceResize) {
            needResize = true;
        }

        refresh();
    }

    public void refresh() {
        if (!peerReady) {
            return;
        }

        // Keeps the native frame aligned with this component's current bounds.
        sendMessage(resizeFrame, this);

        Container c = getParent();

        if (c != null) {
            c.repaint();
        }

        // Changing the size forces a real resize even when the bounds have not changed. For
        // example, 400x300 becomes 401x301 and then returns to 400x300.
        if (needResize) {
            needResize = false;

            Dimension cd = getSize();
            cd.width++;
            cd.height++;
            setSize(cd);

            cd.width--;
            cd.height--;
            setSize(cd);
        }
    }

    public void sendMessage(int messageID) {
        // Without a peer the message is dropped. Send failures are logged and never thrown to the
        // caller.
        if (!peerReady) {
            return;
        }

        try {
            sendMessage(messageID, null);
        }
        catch( Throwable t ) {
            LogSupport.exception(this, "sendMessage", t, true, "Sending " + messageID);
        }
    }

    /**
     * Runs a JavaScript snippet in this <CODE>DMWebKitView</CODE> and
     * returns the text reported back by the native view.
     *
     * @param
     *   js JavaScript code to be executed
     * @return
     *   a <CODE>String</CODE> report of what happened
     */
    public String runJS(String js) {
        // Without a peer no message is sent, so the result is an empty string.
        StringBuffer sb = new StringBuffer();
        Object[] args = { js, sb };

        if (peerReady) {
            sendMessage(runJS, args);
        }

        return sb.toString();
    }

    /**
     * Loads the page represented by the given URL into this web control
     * on a separate daemon thread.
     *
     * @param url
     *   the URL at which the page to be loaded is located
     */
    public void loadPage(final String url) {
        // The peer is checked once, here. The loader thread sends without checking again, so the
        // caller does not wait on the native load.
        if (!peerReady) {
            return;
        }

        Runnable r = new Runnable() {
            public void run() {
                sendMessage(loadURL, url);
            }
        };

        Thread t = new Thread(r, "WebKit Page Loader");
        // Daemon threads, so a pending load never keeps the JVM running.
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY);
        t.start();
    }

    public void loadFrame(final String frameName, final String url) {
        if (!peerReady) {
            return;
        }

        final String[] args = { frameName, url };
        Runnable r = new Runnable() {
            public void run() {
                sendMessage(loadURLinFrame, args);
            }
        };

        Thread t = new Thread(r, "WebKit Frame Loader");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY);
        t.start();
    }

    public void reload() {
        sendMessage(DMWebKitView.reload);
    }

    public void stopLoadingPage() {
        if (!peerReady) {
            return;
        }

        sendMessage(stopLoading);
    }

    public void forwardPage() {
        sendMessage(goForward);
    }

    public void backPage() {
        sendMessage(goBack);
    }

    public void updateCursor() {
        sendMessage(DMWebKitView.updateCursor);
    }

    public void makeTextLarger() {
        sendMessage(DMWebKitView.textLarger);
    }

    public void makeTextSmaller() {
        sendMessage(DMWebKitView.textSmaller);
    }

    /**
     * Growing and then shrinking the text by one step each leaves the text size where it was,
     * while the view renders the document again.
     */
    protected void reRenderDocument() {
        makeTextLarger();
        makeTextSmaller();
    }

    /**
     * Requests that the native <code>NSView</code> object associated with
     * this <code>DMWebKitView</code> download downloadable content to the
     * specified folder.  The directory is created if it does not exist and
     * is remembered so it can be sent again when the peer is created.
     *
     * @param f
     *   a <code>File</code> representing the download directory location
     * @exception
     *   IllegalArgumentException if the <code>File</code> is not a directory
     */
    public void setDownloadLocation(File f) {
        // The result of mkdirs is not checked. If creation failed, the isDirectory test below
        // rejects the path. A null argument throws NullPointerException.
        if (!f.exists()) {
            f.mkdirs();
        }

        if (!f.isDirectory()) {
            throw new IllegalArgumentException("Download location " +
                                               "must be a directory: " + f);
        }

        // Remembered before the peer check, so addNotify can send it once a peer exists.
        downloadDir = f;

        if (!peerReady) {
            return;
        }

        String path = null;
        // Falls back to the absolute path when the canonical path cannot be resolved.
        try {
            path = f.getCanonicalPath();
        }
        catch( Throwable t ) {
            path = f.getAbsolutePath();
        }

        if (path != null) {
            sendMessage(setDownloadDir, path);
        }
    }

    public void clearPage() {
        if (!peerReady) {
            return;
        }

        sendMessage(clear);
    }

    public void sendFocus() {
        if (!peerReady) {
            return;
        }

        // the first responder is not changed on Tiger
        if (!IS_TIGER) {
            sendMessage(makeFirstResponder);
        }
    }

    public void sendRepaintView() {
        if (!peerReady) {
            return;
        }

        sendMessage(repaintView);
    }

    public void validate() {
        super.validate();
    }

    /**
     * Removes this web view from its container and asks the native view to
     * release its resources.
     */
    public void dispose() {
        // Removing the view from its container can run removeNotify and clear peerReady.
        Container papa = getParent();

        if (papa != null) {
            papa.remove(this);
        }

        // Without a native view there is nothing to release.
        if (nsObject == 0L) {
            return;
        }

        try {
            // Calls the two-argument send directly, which is not gated on peerReady, so the
            // release still goes out after removal.
            super.sendMessage(dispose, null);
        } catch (NullPointerException npe) {
            // the superclass may fail here; this does not affect this class state
        }
        catch( Throwable t ) {
            if( BrowserDebug.BROWSER.show() ) {
                LogSupport.message(this, "dispose", Debug.getStackTrace(t));
            }
        }
    }


    /**
     * Sends the callback request message to the native view.
     */
    protected void orderCallback() {
        sendMessage(ordercallback);
    }

    /**
     * Runs the given callback, if any.
     * @param someImportantWork the callback to run
     */
    protected void callback(Runnable someImportantWork) {
        // A null callback is ignored. Otherwise it runs on whatever thread the native side calls
        // in on.
        if (someImportantWork == null) {
            return;
        }

        someImportantWork.run();
    }

    /**
     * Determines if the embedded web browser should show an alert panel.
     * @param message the text to be shown in the alert panel
     * @return always <code>true</code>
     */
    public boolean runJavaScriptAlertPanelWithMessage(String message) {
        return true;
    }

    /**
     * Asks the native view to call back the given {@link Runnable} from the
     * WebKit thread.
     * @param someImportantWork the callback to run
     */
    public void invokeFromWebKitThread(final Runnable someImportantWork) {
        // Without a peer the request is dropped, and the Runnable never runs.
        if (!peerReady) {
            return;
        }

        sendMessage(ordercallback, someImportantWork);
    }

    /**
     * Searches the present document for a given text string.  The native
     * view receives the string and an array of four booleans: the search
     * direction, the case sensitivity, the wrap-around flag, and an output
     * flag that is set to <code>true</code> when the string is found.
     *
     * @param stringToFind
     *   A string to search for.
     * @param forward
     *   Search direction, <code>true</code> for forward, <code>false</code> for
     *   backward.
     * @param caseFlag
     *   Case sensitivity, <code>true</code> for case sensitive, <code>false</code>
     *   for case insensitive.
     * @param wrapAroundFlag
     *   <code>true</code> to continue the search at the other end of the
     *   document.
     * @return
     *   <code>true</code> if the string was found in the document,
     *   <code>false</code> otherwise.
     */
    public boolean searchForString(String stringToFind, boolean forward,
                                   boolean caseFlag, boolean wrapAroundFlag) {
        // The native view reports the result by writing to the fourth boolean. Without a peer it
        // stays false, and the method returns false.
        Object[] args = new Object[2];
        args[0] = stringToFind;
        args[1] = new boolean[4];
        ((boolean[]) args[1])[0] = forward;
        ((boolean[]) args[1])[1] = caseFlag;
        ((boolean[]) args[1])[2] = wrapAroundFlag;
        ((boolean[]) args[1])[3] = false;

        if (peerReady) {
            sendMessage(DMWebKitView.search, args);
        }

        return ((boolean[]) args[1])[3];
    }


    /**
     * Called when the mouse moves over an element in the page.  Fires
     * hyperlink entered and exited events to the registered listeners when
     * the link under the mouse changes.
     * @param someObject the element information, a {@link WebKitElementInfo}
     */
    public void mouseDidMoveOverElement(final Object someObject) {
        if (!(someObject instanceof WebKitElementInfo)) {
            return;
        }

        // Tracks the link under the mouse in lastURL and lastURLString. Only transitions fire:
        // moving from link A to link B queues EXITED for A, then ENTERED for B. Staying on the
        // same link fires nothing.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                String urlString = ((WebKitElementInfo) someObject).linkURLString;
                HyperlinkEvent.EventType eventType = null;
                URL url = null;

                // The mouse has left a link for a spot with no link.
                if ((lastURL != null) && (urlString == null)) {
                    url = lastURL;
                    eventType = HyperlinkEvent.EventType.EXITED;
                    lastURL = null;
                    lastURLString = null;
                }
                else if ((lastURL == null) && (urlString != null)) {
                    // A string that does not parse as a URL is still remembered in lastURLString,
                    // but no ENTERED event is fired.
                    try {
                        url = new URL(urlString);
                    }
                    catch( Throwable t ) {
                        url = null;
                    }

                    lastURL = url;
                    lastURLString = urlString;

                    if (url != null) {
                        eventType = HyperlinkEvent.EventType.ENTERED;
                    }
                }
                else {
                    // This branch also covers having no link before or now. new URL(null) throws,
                    // url stays null, and the final check fires nothing.
                    try {
                        url = new URL(urlString);
                    }
                    catch( Throwable t ) {
                        url = null;
                    }

                    if (url == null) {
                        url = lastURL;
                        eventType = HyperlinkEvent.EventType.EXITED;
                        lastURL = null;
                        lastURLString = null;
                    }
                    else if (!urlString.equals(lastURLString)) {
                        // Both events go through invokeLater in this order, so listeners always
                        // see EXITED before ENTERED.
                        notifyHyperlinkListeners(
                            new HyperlinkEvent(this,
                                               HyperlinkEvent.EventType.EXITED,
                                               lastURL));

                        lastURL = url;
                        lastURLString = urlString;
                        eventType = HyperlinkEvent.EventType.ENTERED;
                    }
                }

                if ((url != null) && (eventType != null)) {
                    notifyHyperlinkListeners(
                        new HyperlinkEvent(this, eventType, url));
                }
            }
        });
    }
}
