package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ModularAppSizeNegotiator;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.AppShareMessage;
import com.dormelio.groupware.appshare.AppShareMessageHandler;
import com.dormelio.groupware.appshare.ProtocolWindow;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.ImageAcceptData;
import com.dormelio.gui.ModalDialog;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
 * Application sharing bean: hosts a shared area or observes and controls
 * the share of another participant in the same group.
 */
public final class AppShareBean
    extends ApplicationBean
    implements ChannelListener,
               ChannelDataListener,
               AppShareMessageHandler,
               TilesEncodingListener,
               CursorMoveListener,
               CursorDefinitionListener,
               CursorChangeListener,
               KeyInputListener,
               ButtonInputListener,
               MouseMoveListener,
               ScrollWheelListener,
               AOIChangeListener,
               ShutDownListener,
               RunningApplictaionListener,
               ModularAppSizeNegotiator
{
    /**
     * Indexed by state number, so the order must match the values passed to changeState. Entry 0
     * is never a reachable state.
     */
    private static final String[] STATE_NAME = {
        "Invalid State", "Idle", "Online", "In Control", "Selecting",
        "Host Pending", "Hosting", "Share Setup", "Sharing", "Paused"
    };

    // Static Data

    private static int vScrollBarWidth  = -1;
    private static int hScrollBarHeight = -1;

    // Instance data

    private int           state = 1;
    private volatile boolean flushing = false;
    private boolean       autoPresent = false;

    /** I18n text resource handler */
    I18n i18n = new I18n(this);

    AppShareModule appMod = null;                   // the app share module
    JScrollPane    appViewScroller                // used to display the appView
                   = new JScrollPane();
    AppSharingObserverPanel appView               // app sharing view output panel
                   = new AppSharingObserverPanel();
    AppSharingHost appHost = null;               // app sharing host/submit component

    ProtocolWindow xmitWindow                    // controls host send window
                   = new ProtocolWindow();
    WindowStats xmitShortAvg                     // used to track short term average
                   = new WindowStats(2000);
    WindowStats xmitLongAvg                      // used to track long term average
                   = new WindowStats(10000);

    volatile Rectangle aoiRect = null;           // records last known AOI (if hosting)
    volatile ShareSelectDialog selector = null;  // current selection dialog (or null)

    /**
     * When set, the next resizeObserver pass runs even if the size is unchanged.
     */
    volatile boolean initialSizing = false;

    /** Button for publishing images for markup. */
    private JButton markupTool = new JButton(
        i18n.getIcon("AppShareBean.markupToolIcon"));

    /** Auxiliary markup button. */
    private JButton auxMarkupBtn = new JButton(
        i18n.getIcon("AppShareBean.auxMarkupIcon"));

    /** Monitor for use with publishing. */
    MonitorPane monitor = null;

    /** Timer for implementing delayed snapshots. */
    private LightweightTimer delaySnap = null;

    /** Number of counts remaining in the delay countdown. */
    private int delaySnapCount = -1;

    /** Background state of the snap-to button before countdown started. */
    private Color snapToolBkg = null;

    /** Background state of the aux button before countdown started. */
    private Color snapAuxBkg = null;

    /** Flash color for the markup buttons on even countdown steps. */
    private Color delaySnapBkg0 = Color.red;

    /** Flash color for the markup buttons on odd countdown steps. */
    private Color delaySnapBkg1 = Color.yellow;

    /** ImageAccept API instance. */
    ImageAcceptAPI imageAcceptor = null;

    /** Number used to name the next snapshot image. */
    private int snapCount = 1;

    /**
     * Convenience method for interpreting changes in transmission window
     * status. Informs the AppShareHost of a change in the state of the
     * transmission window.
     *
     * @param       wasOpen the last state of the window
     * @param       isOpen the new state of the window
     * @param window the current state of the protocol window
     */
    private void setHostWindow(
        boolean wasOpen,
        boolean isOpen,
        ProtocolWindow window)
    {
        // Only a real open/closed transition reaches the host, so repeated transmits while the
        // window stays open or closed cause no extra resume or pause calls.
        if (wasOpen == isOpen) {
            return;
        } else if (appHost == null) {
            return;
        }

        // The statistics record the state that has just ended, so they are updated even when
        // hosting is paused or inactive and the host is not told.
        xmitShortAvg.setOpen(wasOpen);
        xmitLongAvg.setOpen(wasOpen);

        if (!isHosting() || isPaused()) {
            if (AppShareDebug.HOST_WIN.show()) {
                Debug.message(
                    "Window not changed due to state=" + state);
            }
            return;
        }

        if (isOpen) {
            if (AppShareDebug.HOST_WIN.show()) {
                Debug.message(
                    "Opened (b=" + window.getBytes()
                                         + ",a=" + window.getAcked()
                                         + ",s=" + window.getSpan()
                                         + ",w=" + window.getSize()
                                         + ",t=" + window.getCurrentTimeClosed()
                                         + ")");
            }
            appHost.resumeSending();
        } else {
            if (AppShareDebug.HOST_WIN.show()) {
                Debug.message(
                    "Closed (b=" + window.getBytes()
                                         + ",a=" + window.getAcked()
                                         + ",s=" + window.getSpan()
                                         + ",w=" + window.getSize()
                                         + ",t=" + window.getCurrentTimeClosed()
                                         + ")");
            }
            appHost.pauseSending();
        }
    }

    /**
     * Changes the cache size to the given size if it is larger than the
     * current cache size and sends a cache change message.
     *
     * @param       size the number of bytes to use in the cache
     */
    private void resizeObserverCache(int size)
    {
        // Only observers have a resizable cache here.
        if (isHosting()) {
            throw new IllegalStateException(
                "Cannot resize host cache.");
        } else if (appView == null) {
            throw new IllegalStateException(
                "AppSharing is not active.");
        }

        // The local cache only ever grows, but the message always carries the requested size, even
        // when it is smaller than the current cache.
        if (size > appView.getCacheSize()) {
            appView.setCacheSize(size);
        }

        AppShareMessage reply = new AppShareMessage.CacheChange(size);
        reply.send((short) 0, this);
    }

    /**
     * Records the specified message in the transmission window, updates the
     * host with any change of the window state and sends the message to
     * address 0.
     *
     * @param msg the message to be sent
     */
    private void sendWindowed(AppShareMessage msg)
    {
        Debug.lockEnter(this, "sendWindowed", null, this);
        // Window bookkeeping and the host notification are done under the bean lock, but the send
        // itself is done after releasing it.
        synchronized (this) {
            boolean wasOpen = xmitWindow.isOpen();
            boolean isOpen = xmitWindow.transmit(msg);
            setHostWindow(wasOpen, isOpen, xmitWindow);
        }
        Debug.lockLeave(this, "sendWindowed", null, this);

        msg.send((short) 0, this);
    }

    /**
     * Resizes the observer view on the swing event dispatch thread.
     */
    private void resizeObserver(final Dimension siz)
    {
        Debug.swingInvokeLater(new Runnable() {
            public void run()
            {
                Dimension prev = appView.getPreferredSize();
                int prevScale = appView.getScalePercent();

                // An unchanged size is skipped unless initialSizing is set, which forces one full
                // resize and property-change pass. The flag is cleared only after that pass.
                if (prev != null && prev.equals(siz) && !initialSizing) {
                    // Size is not changing
                    return;
                }

                appView.setPreferredSize(siz);
                appView.revalidate();
                appView.setScaleSize(
                    appViewScroller.getWidth(), appViewScroller.getHeight());
                appView.repaint();

                firePropertyChange("size", prev, siz);
                int scale = appView.getScalePercent();
                firePropertyChange("scale", prevScale, scale);
                initialSizing = false;
            }
        });
    }

    /**
     * Used to handle size change requests. The offer is accepted or
     * countered with a size that suits the area of interest.
     *
     * @param  offer the dimensions offered for the new size
     * @return the size that is best suited to this application
     */
    public Dimension negotiateResize(Dimension offer)
    {
        if (appView == null) {
            return offer;
        } else if (aoiRect == null) {
            // No AOI at the moment, no decisions made
            return offer;
        }

        Dimension req = aoiRect.getSize();
        Dimension result = offer;

        if (AppShareDebug.SIZE.show()) {
            Debug.message(this, "negotiateResize",
                "Offering " + offer + " for " + req);
        }

        if (appView.isScaling()) {
            // A zero offered dimension would divide by zero below, so the offer is accepted
            // unchanged.
            if (offer.width == 0 || offer.height == 0) {
                return offer;
            }

            double scaleX = ((double) req.width) / offer.width;
            double scaleY = ((double) req.height) / offer.height;

            // Keep the full offered size along whichever axis shrinks the area of interest more
            // and scale the other axis to keep its aspect. For example, AOI 1000x500 offered
            // 800x600 gives scaleX 1.25 and scaleY 0.83, so the result is 800 x (500 / 1.25 + 0.5)
            // = 800x400.
            if (scaleX > scaleY) {
                // The width must scale down more to fit
                // Try to keep it in width.
                result = new Dimension(offer.width,
                    (int) ((req.height / scaleX) + 0.5));
            } else {
                // The height must scale down more to fit
                // Try to keep it in height.
                result = new Dimension((int) ((req.width / scaleY) + 0.5),
                    offer.height);
            }
        } else {
            // Without scaling, a request bigger in both directions just takes the offer, since
            // scrollbars appear either way. One that fits in both keeps the offer too, because
            // result starts as offer.
            if (req.width > offer.width && req.height > offer.height) {
                result = offer;
            } else if (req.width > offer.width) {
                // Scrollbar sizes are measured once, on first need, and shared by all instances. A
                // value of -1 means not yet measured.
                if (hScrollBarHeight < 0) {
                    hScrollBarHeight = new JScrollBar(Adjustable.HORIZONTAL).
                        getPreferredSize().height;
                }

                // Only the width overflows, so the height grows to the AOI plus a horizontal
                // scrollbar.
                result = new Dimension(offer.width, req.height + hScrollBarHeight);
            } else if (req.height > offer.height) {
                if (vScrollBarWidth < 0) {
                    vScrollBarWidth = new JScrollBar(Adjustable.VERTICAL).
                        getPreferredSize().width;
                }

                result = new Dimension(req.width + vScrollBarWidth, offer.height);
            }
        }

        if (AppShareDebug.SIZE.show()) {
            Debug.message(this, "negotiateResize", (result.equals(offer)
                ? "Accepting "
                : "Countering ") + result);
        }

        return result;
    }

    /**
     * Passes a capability limit on to the host component.
     *
     * @param limit the capability limit
     */
    public void setCapabilityLimit(int limit)
    {
        // appHost must already be set, or this throws NullPointerException.
        appHost.setCapabilityLimit(limit);
    }

    /**
     * Sets whether the module should present automatically. The default
     * setting is false.
     * @param     autoPresent true to present automatically
     */
    public void setAutoPresent(boolean autoPresent)
    {
        this.autoPresent = autoPresent;
    }

    /**
     * Searches for the JINX address of a client in this group that has the
     * AppShare.host property set.
     *
     * @return the JINX address of a client in the group with this one or
     * -32,767 if none found
     */
    private short findHostAddress()
    {
        // With no local client info, no group can be matched, so the not-found sentinel is
        // returned.
        ClientInfo ci = clients.getMyClient();
        if (ci == null) {
            return -32767;
        }

        short myGrp = ci.getGroupID();
        Iterator it = clients.iterator();
        while (it.hasNext()) {
            ci = (ClientInfo) it.next();

            // The first matching host in iteration order wins, and only clients in this client's
            // own group are considered.
            if (ci.getGroupID() == myGrp
                && ci.getProperty("AppShare.host", false)) {
                return ci.getAddress();
            }
        }

        return -32767;     // none found
    }

    void changeState(int newState)
    {
        // Read before taking the lock and used only for the log message, so it may differ from
        // oldState under concurrent changes.
        int origState = state;

        Debug.lockEnter(this, "changeState", null, this);
        synchronized (this) {
            int oldState = state;
            // Only states 1 to 9 can be set. Other values, including 0 ("Invalid State"), are
            // silently ignored but still logged.
            if (newState > 0 && newState <= 9) {
                state = newState;

                // Returning to Idle always clears any flushing in progress.
                if (newState == 1) {
                    flushing = false;
                }

                firePropertyChange("state", oldState, newState);
            }
        }
        Debug.lockLeave(this, "changeState", null, this);

        if (AppShareDebug.STATE.show()) {
            Debug.message(this, "changeState",
                "State changed from " + getStateName(origState)
                + " to " + getStateName(state));
        }
    }

    boolean changeState(int fromState, int toState)
    {
        boolean changed = false;
        int origState = state;

        Debug.lockEnter(this, "changeState", null, this);
        synchronized (this) {
            // Compare-and-set: the change happens only if the current state equals fromState. The
            // nested changeState re-enters the same monitor, so the check and the change stay
            // atomic.
            if (fromState > 0 && fromState <= 9
                && toState > 0 && toState <= 9
                && state == fromState) {
                changeState(toState);
                changed = true;
            }
        }
        Debug.lockLeave(this, "changeState", null, this);

        if (AppShareDebug.STATE.show()) {
            Debug.message(this, "changeState",
                "State change " + (changed ? "successful" : "unsuccessful")
                + " from " + getStateName(origState)
                + " to " + getStateName(toState)
                + " if " + getStateName(fromState));
        }

        return changed;
    }

    String getStateName()
    {
        return getStateName(state);
    }

    static String getStateName(int st)
    {
        if (st < 0 || st >= STATE_NAME.length) {
            return "N/A(" + st + ")";
        }

        return STATE_NAME[st] + "(" + st + ")";
    }

    /**
     * Finds an image accept API implementation (via <code>Imps</code>) that
     * is appropriate for this bean.
     * @return  an appropriate <code>ImageAcceptAPI</code> instance or null
     */
    private ImageAcceptAPI getImageAcceptor()
    {
        if (imageAcceptor == null) {
            // A null result is not cached, so the lookup is repeated on later calls until an
            // implementation is found.
            imageAcceptor = (ImageAcceptAPI)Imps.findBest(ImageAcceptAPI.class);
        }

        return imageAcceptor;
    }

    /**
     * Takes a snapshot of the current hosted area and publishes it
     * to the image acceptor.
     */
    void snapImage()
    {
        if (!isHosting()) {
            return;
        } else if (imageAcceptor == null) {
            return;
        } else if (!imageAcceptor.isAccessible(1)) {
            String title = i18n.getString("AppShareBean.markupInaccessibleTitle");
            String msg = i18n.getString("AppShareBean.markupInaccessibleMsg");

            ModalDialog.showMessageDialogAsync(
                -1, null, msg, title,
                0);
            return;
        } else if (monitor != null) {
            Image image = monitor.getImage();
            if (image != null) {
                ImageAcceptData data = new ImageAcceptData(
                    (byte) 1,
                    (byte) 0,
                    (byte) 2);

                // snapCount advances even if publishing fails, so snapshot names can skip numbers.
                data = imageAcceptor
                    .setImage(image, i18n
                            .getString("AppShareBean.markupName", new Integer(
                                    snapCount++)),
                        data);

                // After a successful publish, hosting is paused and suspended. A failure without
                // an exception shows no message.
                if (data.success() && data.getException() == null) {
                    // Show the primary view of the auxiliary API, if any
                    if (appMod != null && appMod.getAuxAPI() != null) {
                        appMod.getAuxAPI().showPrimary();
                    }
                    // Pause host for now
                    setPaused(true);
                    suspendHosting(true);
                } else {
                    // A failure that carries no exception is not reported to the user.
                    if (data.getException() != null) {
                        ModalDialog.showMessageDialogAsync(
                                -1,
                                getAppFrame(),
                                i18n.getString(
                                        "AppShareBean.cantPublishMsg",
                                        data.getException().getMessage()),
                                i18n
                                        .getString("AppShareBean.cantPublishTitle"),
                                0);
                    }
                }
            }
        }
    }

    /**
     * Starts a timer that will cause a snapshot/markup after the specified
     * delay.
     * @param delay number of one second countdown steps
     */
    void snapImage(int delay)
    {
        delaySnapCount = delay;
        delaySnap.scheduleEvery(1000);
        // The first step runs at once rather than after the first one-second tick. A delay of 0
        // snaps immediately, and delaySnap must already exist.
        snapCountdown();
    }

    /**
     * Invoked as part of a delayed snapshot sequence to flash the buttons
     * used for initiation and eventually take the snapshot.
     */
    void snapCountdown()
    {
        if (delaySnapCount <= 0) {
            delaySnap.cancel();
            if (snapToolBkg != null) {
                markupTool.setBackground(snapToolBkg);
            }
            if (snapAuxBkg != null) {
                auxMarkupBtn.setBackground(snapAuxBkg);
            }
            snapToolBkg = null;
            snapAuxBkg = null;
            // Only a countdown that reaches exactly zero takes the snapshot. A negative count, as
            // set on reset, just cancels the timer and restores the buttons.
            if (delaySnapCount == 0) {
                snapImage();
            }
            // -1 marks that no countdown is running.
            delaySnapCount = -1;
            return;
        }

        // The original backgrounds are captured once, at the first step, so the flash colors are
        // never saved as the originals.
        if (snapToolBkg == null) {
            snapToolBkg = markupTool.getBackground();
        }
        if (snapAuxBkg == null) {
            snapAuxBkg = auxMarkupBtn.getBackground();
        }
        // Parity is tested before the decrement. With delay 3 the steps show yellow (3), red (2),
        // yellow (1), and the next tick sees 0 and takes the snapshot, about three seconds after
        // the start.
        if (delaySnapCount-- % 2 == 0) {
            markupTool.setBackground(delaySnapBkg0);
            auxMarkupBtn.setBackground(delaySnapBkg0);
        } else {
            markupTool.setBackground(delaySnapBkg1);
            auxMarkupBtn.setBackground(delaySnapBkg1);
        }
    }

    /** Returns the host component, even if we aren't hosting. */
    AppSharingHost getAppSharingHost()
    {
        return appHost;
    }

    public void cancelSelection()
    {
        if (selector != null) {
            selector.doCancel();
        }
    }

    private static class KeySendMenuItem
        extends JMenuItem
        implements ActionListener
    {
        SimulatedKeyStroke key;
        private final AppShareBean bean;

        KeySendMenuItem(AppShareBean bean, int code, int mods)
        {
            this(bean, new SimulatedKeyStroke(code, mods));
        }

        KeySendMenuItem(AppShareBean bean, SimulatedKeyStroke key)
        {
            // The menu label comes from the keystroke, and choosing the item sends that key and
            // its modifiers through the bean.
            super(key.getKeystroke());
            this.bean = bean;
            this.key = key;
            addActionListener(this);
        }

        public void actionPerformed(ActionEvent ev)
        {
            fireKey();
        }

        public void fireKey()
        {
            bean.simulateKey(this, key.getKeyCode(), key.getKeyModifiers());
        }
    }
}
