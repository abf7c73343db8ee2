package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ModularAppSizeNegotiator;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.AppShareMessage;
import com.dormelio.groupware.appshare.AppShareMessageHandler;
import com.dormelio.groupware.appshare.AppShareTileDecoder;
import com.dormelio.groupware.appshare.ProtocolWindow;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SerializerThread;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import javax.swing.JLabel;

public final class AppShareBean extends ApplicationBean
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
    private DebugFlag NO_TILE_DELAY = Debug.getDebugFlag("appShare.noTileDelay");

    /** Module state */
    private int state = 1;
    /** Client with control of desktop (-32767 when none) */
    private short controller = -32767;
    /** The client which is currently being viewed (-32767 when none) */
    private short host = -32767;
    /** Which client has remote-started or is remote-starting */
    private short remoteStarter = -32767;
    /** Whether to automatically start presenting upon hosting */
    private boolean autoPresent = false;

    /** Local internationalization handler */
    I18n i18n = new I18n(this);
    /** Apps share client view panel */
    AppSharingObserverPanel appView = new AppSharingObserverPanel();
    /** Apps share volatile host object (when presenting) */
    AppSharingHost appHost = null;

    /** Window controlling data transmission */
    ProtocolWindow xmitWindow = new ProtocolWindow();
    /** Thread for asynchronous work */
    SerializerThread asyncHelper = new SerializerThread("AppSharing Async Helper");
    /** Thread for redrawing invalidated regions */
    SerializerThread resendHelper = new SerializerThread("AppSharing Resend Helper");

    /** Last cursor position */
    short lastX = 0, lastY = 0;

    /** AOI id associated with last known bounds */
    volatile byte aoiID = -1;
    /** Last known AOI bounds */
    volatile Rectangle aoiRect = null;
    /** Most recently sent AOI */
    volatile Rectangle aoiPrev = null;
    /** Time of last AOI change request */
    volatile long aoiTime = 0;
    /** Time session started */
    long startTime = 0;

    /** Screen tile assembly buffer */
    byte[] assemblyBuf = new byte[600];
    /** # of valid bytes in assembly buffer */
    int nAssembled = 0;
    /** Timer for sending assembled tiles */
    LightweightTimer tileTask = null;
    /** Timer for sending the AOI */
    LightweightTimer aoiTask = null;

    /** Last reported visible region */
    Rectangle region = null;

    /** Description of the shared application(s) */
    private JLabel hostInfoLbl = new JLabel("");

    /**
     * A remote start was requested by another client.
     * @param msg RemoteStart message.
     **/
    final void performRemoteStart(AppShareMessage.RemoteStart msg) {
        try {
            // The menu-bar exclusion comes from flag 2 and is applied before hosting starts.
            if (appHost.isExcludeMenuBarSupported()) {
                appHost.setExcludeMenuBar(msg.checkFlag(2));
            }

            // On failure the requester gets response 101 and remoteStarter is left unchanged.
            if (!startHosting(msg.getApps(), msg.getRegion())) {
                AppShareMessage reply =
                    new AppShareMessage.RemoteReply(
                        msg.getCommand(),
                        101,
                        i18n.getMessage("AppShareBean.remoteStartError", ""));
                reply.send(msg.getSender(), this);
                return;
            }

            if (autoPresent) {
                startPresenting();
            }
            // remoteStarter is recorded only after hosting started successfully.
            remoteStarter = msg.getSender();
        } catch (Exception ex) {
            // Any exception is also answered with 101, carrying the exception text.
            AppShareMessage reply =
                new AppShareMessage.RemoteReply(
                    msg.getCommand(),
                    101,
                    i18n.getMessage("AppShareBean.remoteStartError", ex.toString()));
            reply.send(msg.getSender(), this);
            Debug.exception(this, "performRemoteStart", ex, true);
            return;
        }
    }

    /**
     * A reply to a remote start request was received.
     * @param msg RemoteReply message.
     **/
    public void handleRemoteReply(final AppShareMessage.RemoteReply msg) {
        final short sender = msg.getSender();
        // Only replies to a remote-start request (29) are handled.
        if (msg.getRequest() != 29) {
            return;
        }

        // If the receiving client has already granted the request...
        if (msg.getResponse() == 1) {
            ClientInfo ci = clients.get(sender);
            // A grant is accepted only if the sender advertises the AppShare.host property.
            if (ci != null && ci.getProperty("AppShare.host", false)) {
                host = sender;
                ci = clients.getMyClient();
                if (ci != null) {
                    // remoteStarter becomes this client's own address, marking the local client as
                    // the one that started the session.
                    remoteStarter = ci.getAddress();
                }
                firePropertyChange("remoteStarter", false, true);
            }
            return;
        }

        // Prompt the user for the remote start's password.
        if (msg.getResponse() == 105) {
            byte[] seed = msg.getInfo(1);
            if (seed != null) {
                final String title =
                    i18n.getString("AppShareBean.remoteStartPasswordTitle");
                final String prompt =
                    i18n.getString("AppShareBean.remoteStartPasswordPrompt");

                // The password dialog is modal, so it runs on asyncHelper rather than on the
                // thread delivering this message.
                Runnable authorizer = new Runnable() {
                    public void run() {
                        char[] pwChars =
                            ModalDialog.showPasswordDialog(getAppFrame(), prompt, title);
                        // A cancelled dialog sends nothing.
                        if (pwChars == null) return;

                        byte[] password = RemoteControl.encodePassword(pwChars, seed);
                        if (password == null || password.length == 0) {
                            Debug.message(this, "handleRemoteReply",
                                          "Could not encode password.");
                        }
                        else {
                            // The mode comes from info 2 and defaults to 1.
                            int mode = msg.getInfoInt(2, 1);

                            sendRemoteStart(sender, mode, 0, password);
                            // The encoded password is zeroed once it has been sent.
                            RemoteControl.zeroArray(password);
                        }
                    }
                };
                asyncHelper.invokeLater(authorizer);
                return;
            }
        }

        // A 105 reply without a seed reaches here and gets the remote-start-failed title, because
        // the request is always 29 at this point.
        String title;
        if (msg.getResponse() == 102) {
            title = i18n.getString("AppShareBean.remoteStartRefusedTitle");
        }
        else if (msg.getResponse() == 101) {
            title = i18n.getString("AppShareBean.remoteStartFailedTitle");
        }
        else if (msg.getResponse() == 104) {
            title = i18n.getString("AppShareBean.remoteControlRefusedTitle");
        }
        else if (msg.getResponse() == 103) {
            title = i18n.getString("AppShareBean.remoteControlFailedTitle");
        }
        else if (msg.getRequest() == 29) {
            title = i18n.getString("AppShareBean.remoteStartFailedTitle");
        }
        else {
            title = i18n.getString("AppShareBean.remoteControlFailedTitle");
        }
        ModalDialog.showMessageDialogAsync(120,
                                      getAppFrame(),
                                      msg.getMessage(),
                                      title,
                                      0);
    }

    /**
     * Scroll wheel event received.
     * @param msg ScrollWheelEvent message.
     **/
    public void handleScrollWheel(AppShareMessage.ScrollWheel msg)
    {
        // Scroll input is applied only in state 8 and only from the controlling client.
        if (state != 8) return;   // must be controlled
        if (msg.getSender() != controller) return; // ...by the client we heard from
        if (appHost == null) return;

        if (AppShareDebug.SCROLL.show())
            Debug.message(this, "handleScrollWheel", msg.toString());

        // A zero distance is dropped.
        if (msg.getDistance() == 0) {
            return;
        }

        appHost.scrollWheelMoved(new ScrollWheelEvent(this, msg.getDistance()));
    }

    /**
     * Resolution changed on host.
     * @param msg ResolutionChange message.
     **/
    public void handleResolutionChange(AppShareMessage.ResolutionChange msg)
    {
        if (msg.getSender() != 0) return;
        if (!isViewing()) return;  // must be viewing
    }

    /**
     * Tile encoding received.
     * @param e TilesEncoding event.
     **/
    public void tilesEncoded(TilesEncodingEvent e)
    {
        if (!isHosting()) return;  // must be hosting

        byte[] encoded = e.getEncoding();

        Debug.lockEnter(this, "tilesEncoded", "assemblyBuf", assemblyBuf);
        synchronized(assemblyBuf) {
            // Flush first when this encoding would push the buffer past 500 bytes, so one
            // ScreenData message stays within 500 bytes unless a single encoding is larger. A
            // single encoding starts in an empty buffer, so it must fit the 600-byte assemblyBuf.
            if (nAssembled + encoded.length > 500 && nAssembled > 0) {
                tileTask.cancel();
                sendAssembled();
            }

            System.arraycopy(encoded, 0, assemblyBuf, nAssembled, encoded.length);
            nAssembled += encoded.length;

            // Small batches wait up to 10 ms for more tiles. A pending timer is left alone, so the
            // first tile's deadline holds. Otherwise the buffer is sent at once.
            if (nAssembled <= 500 && !NO_TILE_DELAY.isEnabled())
                { if (!tileTask.isScheduled()) tileTask.scheduleIn(10L); }
            else sendAssembled();
        }
        Debug.lockLeave(this, "tilesEncoded", "assemblyBuf", assemblyBuf);
    }

    /**
     * Flush all buffered tiles received from the tile encoding thread, and
     * acknowledge the flush if requested.
     * @param e TilesEncoding event.
     **/
    public void flushBufferedTiles(TilesEncodingEvent e)
    {
        Debug.lockEnter(this, "tilesEncoded", "assemblyBuf", assemblyBuf);
        synchronized(assemblyBuf) {
            // Buffered tiles are discarded, not sent.
            nAssembled = 0;
            tileTask.cancel();

            if (e.getAcknowledge()) {
                AppShareMessage msg = new AppShareMessage.FlushAck();
                // The acknowledgement goes to client 0.
                msg.send((short) 0, this);
            }
        }
        Debug.lockLeave(this, "tilesEncoded", "assemblyBuf", assemblyBuf);
    }

    /*
     * Send previously assembled data.
     */
    private void sendAssembled()
    {
        Debug.lockEnter(this, "sendAssembled", "assemblyBuf", assemblyBuf);
        synchronized(assemblyBuf) {
            // The pending tile timer is cancelled so it cannot send the same data again.
            tileTask.cancel();
            if (nAssembled > 0) { // only if something was assembled
                AppShareMessage msg;
                msg = new AppShareMessage.ScreenData(assemblyBuf, 0, nAssembled);
                sendWindowed(msg);

                // The buffer is reset only after the data has been handed to sendWindowed.
                nAssembled = 0;
            }
        }
        Debug.lockLeave(this, "sendAssembled", "assemblyBuf", assemblyBuf);
    }

    /**
     * Cursor moved on host.
     **/
    public void cursorMoved(CursorMoveEvent e)
    {
        if (!isHosting()) return;  // must be hosting

        lastX = e.getX();
        lastY = e.getY();

        if (AppShareDebug.CURSOR.show())
            Debug.message(this, "cursorMoved", " => " + lastX + "," + lastY);

        AppShareMessage cur = new AppShareMessage.Cursor(lastX, lastY);
        sendWindowed(cur);
    }

    /**
     * Cursor defined on host.
     **/
    public void cursorDefined(CursorDefinitionEvent e)
    {
        if (!isHosting()) return;  // must be hosting

        if (AppShareDebug.CURSOR.show()) {
            Debug.message(this,
                "cursorDefined",
                "#" + e.getIndex() + " " + e.getWidth() + "x" + e.getHeight() +
                    " @ " + e.getHotspotX() + "," + e.getHotspotY());
        }

        if (AppShareDebug.ADORN_CURSOR.show()) {
            // The adorned event replaces e, so the enlarged raster and shifted hotspot are what
            // get sent.
            e = adornCursor(e);
        }

        AppShareMessage msg = null;
        // 16-bit pixels take precedence when an event carries both.
        if (e.has16BitPixels()) {
            msg = new AppShareMessage.Cursor(
                    lastX, lastY, e.getIndex(), e.getWidth(), e.getHeight(),
                    e.getHotspotX(), e.getHotspotY(), e.getPixels16());
        }
        else if (e.has32BitPixels()) {
            msg = new AppShareMessage.Cursor(
                    lastX, lastY, e.getIndex(), e.getWidth(), e.getHeight(),
                    e.getHotspotX(), e.getHotspotY(), e.getPixels32());
        }
        if (msg != null) sendWindowed(msg);
        else Debug.message(this, "cursorDefined", "Cursor definition w/o pixels.");
    }

    /**
     * Adorn the cursor with a semi-transparent magenta ring around it, for
     * debugging.
     * @param e CursorDefinitionEvent.
     **/
    private CursorDefinitionEvent adornCursor(CursorDefinitionEvent e) {
        int w = e.getWidth();
        int h = e.getHeight();

        // For a 32x32 cursor, half the diagonal is 22.6 and rounds to 23, so radius is 30, newSize
        // is 65 and the original is offset by 16 on each axis.
        int radius = 7 + (int)(Math.sqrt(w*w + h*h) / 2.0 + 0.5);
        int newSize = 2 * radius + 5;

        int dW = newSize - w;
        int dH = newSize - h;

        // Get the original 16 or 32 bit raster in an int array.
        int[] is;
        if (e.has16BitPixels()) {
            is = convertCursorRaster(e.getPixels16());
        }
        else if (e.has32BitPixels()) {
            is = e.getPixels32();
        }
        else {
            return e;
        }

        // Create a new array to hold the adorned cursor.
        int[] pixels = new int[newSize * newSize];
        Arrays.fill(pixels, 0x00000000);

        // Paint the original cursor raster onto the center of the adorned cursor.
        for (int r=0; r < h; r++) {
            // Row r of the original lands dH/2 rows down and dW/2 columns in.
            System.arraycopy(is, r*w, pixels, (r+(dH/2))*newSize + (dW/2), w);
        }

        // Paint semi-transparent magenta pixels in a ring around the original
        // cursor.
        for (int r=0; r < newSize; r++) {
            int y = newSize/2 - r;
            for (int c=0; c < newSize; c++) {
                int x = newSize/2 - c;
                // Alpha peaks at the ring radius and falls to 0 three pixels either side. The cap
                // of 0.66 keeps the ring semi-transparent.
                double a = Math.max(0, 1.5 - Math.abs(Math.sqrt(x*x + y*y) - radius) / 2);
                int ix = r*newSize + c;
                pixels[ix] = composite(pixels[ix], 0xff, 0, 0xff, Math.min(a, 0.66));
            }
        }

        // The hotspot moves by the same offset as the raster, so the click point stays on the
        // original cursor pixel.
        return new CursorDefinitionEvent(
            this, e.getIndex(),
            newSize, newSize, e.getHotspotX() + (dW/2), e.getHotspotY() + (dH/2),
            pixels);
    }

    /**
     * Expand the 16-bit cursor pixels to 32-bits.
     * @param pixels 16-bit pixels.
     * @return 32-bit pixels.
     **/
    private int[] convertCursorRaster(short[] pixels)
    {
        // The output has the same length as the input, one expanded pixel per 16-bit pixel.
        int[] result = new int[pixels.length];
        for (int ix=0; ix < pixels.length; ix++) {
            result[ix] = AppShareTileDecoder.expandColor(pixels[ix]);
        }

        return result;
    }

    /**
     * Alpha composite a color over the bottom component.
     * @param orig Bottom color as int (ARGB).
     * @param r Composite red (0-255)
     * @param g Composite green (0-255)
     * @param b Composite blue (0-255)
     * @param alpha Composite alpha (0.0 - 1.0)
     * @return The composite color as an int (ARGB).
     **/
    private int composite(int orig, int r, int g, int b, double alpha)
    {
        // Alpha of 0 or less leaves the pixel unchanged, and 1 or more replaces it with an opaque
        // colour.
        if (alpha <= 0.0) return orig;
        if (alpha >= 1.0) return 0xff000000 | (r << 16) | (g << 8) | b;

        int a0 = ((orig >> 24) & 0xff);
        int r0 = ((orig >> 16) & 0xff);
        int g0 = ((orig >> 8) & 0xff);
        int b0 = (orig & 0xff);

        double alphaPrime = (1.0 - alpha) * (a0 / 255.0);

        // The result is never less opaque than the bottom pixel. Magenta at 0.66 over 0x00000000
        // gives a=168 and r=b=168, so 0xA8A800A8.
        int a = Math.max((int) (alpha * 255 + 0.5), a0);
        r = (int) (r * alpha + r0 * alphaPrime  + 0.5);
        g = (int) (g * alpha + g0 * alphaPrime  + 0.5);
        b = (int) (b * alpha + b0 * alphaPrime  + 0.5);

        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Cursor changed on host.
     **/
    public void cursorChanged(CursorChangeEvent e)
    {
        if (!isHosting()) return;  // must be hosting

        if (AppShareDebug.CURSOR.show())
            Debug.message(this, "cursorChanged", "#" + e.getIndex());

        // The cursor change reuses the last reported position.
        AppShareMessage msg = new AppShareMessage.Cursor(lastX, lastY, e.getIndex());
        sendWindowed(msg);
    }

    /**
     * Key down or up event received by local bean.  Transmit protocol message to
     * host.
     **/
    public void keyInput(KeyInputEvent e)
    {
        // Local input is forwarded only in state 3, and only once the host is known.
        if (state != 3) return;
        if (host == -32767) return;        // must know who's hosting

        if (AppShareDebug.KEYS.show())
        {
            Debug.message(this, "keyInput", "Key #" + e.getKeyCode() + " " +
                KeyEvent.getKeyText(e.getKeyCode()) + " pressed=" + e.getPressed());
        }

        // Send through network
        AppShareMessage msg = new AppShareMessage.Key(e.getKeyCode(),
                                                      e.getUnicode(), e.getPressed());
        msg.send(host, this);
    }

    /**
     * Simulate a key event on the view panel from the Swing event thread.
     **/
    private void simulateKey(final Component src, final int code, final int mods) {
        if (state != 3) return;
        if (host == -32767) return;        // must know who's hosting

        Debug.swingInvokeLater(new Runnable() {
            public void run() { appView.simulateKey(src, code, mods); }
        });

    }

    /**
     * Button event received by local bean.  Transmit protocol message to
     * host.
     **/
    public void buttonInput(ButtonInputEvent e)
    {
        if (state != 3) return;
        if (host == -32767) return;        // must know who's hosting

        if (AppShareDebug.BUTTON.show())
            Debug.message(this, "buttonInput", "Button #" + e.getButton() +
                    " pressed=" + e.getPressed());

        AppShareMessage msg;
        // No modifier flags are ever sent with button events.
        if (e.getPressed())
            msg = new AppShareMessage.MouseDown(e.getButton(), false, false, false, false, lastX, lastY);
        else
            msg = new AppShareMessage.MouseUp(e.getButton(), false, false, false, false, lastX, lastY);

        // Send through network
        msg.send(host, this);
    }

    /**
     * Mouse moved event received by local bean.  Transmit protocol message to
     * host.
     **/
    public void mouseMoved(MouseMoveEvent e)
    {

        if (state != 3) return;

        if (host == -32767) return;  // must know who's hosting

        // buttonInput reuses these coordinates, because button messages carry the last known mouse
        // position.
        lastX = e.getX(); lastY = e.getY();

        if (AppShareDebug.CURSOR.show())
            Debug.message(this, "mouseMoved", lastX + "," + lastY);

        AppShareMessage msg = new AppShareMessage.MouseMove(lastX, lastY);
        msg.send(host, this);
    }

    /**
     * ScrollWheel event received by local bean.  Transmit protocol message to
     * host.
     **/
    public void scrollWheelMoved(ScrollWheelEvent ev) {
        if (state != 3) return;
        if (host == -32767) return;  // must know who's hosting

        int amount = ev.getAmount();
        if (AppShareDebug.SCROLL.show() ) {
            Debug.message(this, "scrollWheelMoved", amount + "");
        }

        AppShareMessage msg = new AppShareMessage.ScrollWheel(amount);
        msg.send(host, this);
    }

    /**
     * AOI changed; schedule the new bounds to be reported after a quiet time.
     **/
    public void AOIChanged(AOIChangeEvent e)
    {
        // AOI changes are tracked only in states 6, 8 and 9.
        if (state != 6 &&
            state != 8 &&
            state != 9) return;

        Rectangle bounds = e.getBounds();
        if (bounds.equals(region))
            return;

        aoiID = e.getID();
        aoiRect = bounds;
        Rectangle prev = aoiPrev;

        region.setBounds(bounds);

        // Report new bounds after quiet time
        aoiTime = System.currentTimeMillis();
        aoiTask.scheduleIn(250L);
    }

    /**
     * Coalesce and actually transmit the AOI.
     **/
    void sendAOI()
    {
        Rectangle aoiNew = aoiRect;

        if (aoiNew.equals(aoiPrev)) return;    // nothing to send, nothing has changed

        Rectangle intersection = aoiPrev.intersection(aoiNew);
        // dt is the time left until 6 s after the last change request. With the request at t and
        // now at t+250, dt is 5750.
        long dt = 6000L - (System.currentTimeMillis() - aoiTime);
        long dtFromStart = aoiTime - startTime;

        // Send now during the first second of the session, once the 6 s window has nearly run out,
        // or when the new AOI is not wholly inside the previous one. Only a shrink that falls
        // inside the old area is deferred.
        if (dtFromStart <= 1000L
                || dt <= 100L
                || !intersection.equals(aoiNew))
        {
            // The usual case, update the AOI immediately
            sendAssembled();


            AppShareMessage msg = new AppShareMessage.AOIMove(
                                                          aoiID,
                                                          (short)aoiNew.x,
                                                          (short)aoiNew.y,
                                                          (short)aoiNew.width,
                                                          (short)aoiNew.height
                                                          );
            msg.send((short) 0, this);

            if (AppShareDebug.AOI.show())
                Debug.message(this, "sendAOI", "Sending AOI Change: " + msg);

            // Redraw the areas exposed by the change

            ArrayList resend = new ArrayList(8);
            // Both directions: areas that left the AOI and areas newly exposed by it.
            computeExcludedRects(aoiPrev, aoiNew, resend);
            computeExcludedRects(aoiNew, aoiPrev, resend);
            resendRects(resend);

            aoiPrev = aoiNew;
        }
        else
        {
            // The case where we can lazily update the AOI
            // Queue up the redraw of the exposed areas from the last update to
            // the previous AOI change request...but don't modify aoiPrev

            aoiTask.scheduleIn(dt);

            if (AppShareDebug.AOI.show())
                Debug.message(this, "sendAOI", "Queuing lazy AOI: " + aoiNew);

            ArrayList resend = new ArrayList(8);
            computeExcludedRects(aoiPrev, aoiNew, resend);
            computeExcludedRects(aoiNew, aoiPrev, resend);
            resendRects(resend);
        }
    }

    /*
     * Asynchronously resend/redraw all rectangles in the array.
     * @param v ArrayList containing the rectangles.
     */
    private void resendRects(final ArrayList v)
    {
        resendHelper.invokeLater(new Runnable() { public void run() {
            // This runs later on resendHelper, so hosting is checked again when it runs.
            if (!isHosting()) return;

            Iterator it = v.iterator();
            while (it.hasNext()) {
                // Each rectangle has its own catch, so one failed resend does not stop the rest.
                try {
                    Rectangle r = (Rectangle)it.next();

                    if (AppShareDebug.AOI.show())
                        Debug.message(this, "resendRects",
                            "[" + r.x + "," + r.y + " " + r.width + "x" + r.height + "]");

                    appHost.resend(r);
                } catch(Throwable t) {
                    Debug.exception(this, "resendRects", t, true);
                }
            }
        }});
    }

    /**
     * Compute rects in original that are not in the new and add them into an
     * array.
     * @param oldRect original.
     * @param newRect new.
     * @param list where to add the new rectangles.
     **/
    private void computeExcludedRects(Rectangle oldRect, Rectangle newRect,
                                      ArrayList list)
    {
        // The top and bottom bands span the full old width. The left and right bands cover only
        // the vertical overlap, so no area is listed twice. Old (0,0,100,100) and new
        // (20,10,50,50) give (0,0,100,10), (0,60,100,40), (0,10,20,50) and (70,10,30,50).
        if (oldRect.intersects(newRect)) {
            int px1 = oldRect.x;
            int px2 = oldRect.x + oldRect.width;
            int py1 = oldRect.y;
            int py2 = oldRect.y + oldRect.height;

            int ax1 = newRect.x;
            int ax2 = newRect.x + newRect.width;
            int ay1 = newRect.y;
            int ay2 = newRect.y + newRect.height;

            if (ay1 > py1)
                list.add(new Rectangle(px1, py1, px2 - px1, ay1 - py1));
            if (ay2 < py2)
                list.add(new Rectangle(px1, ay2, px2 - px1, py2 - ay2));

            if (ax1 > px1) {
                int y1 = Math.max(py1, ay1), y2 = Math.min(py2, ay2);
                list.add(new Rectangle(px1, y1, ax1 - px1, y2 - y1));
            }
            if (ax2 < px2) {
                int y1 = Math.max(py1, ay1), y2 = Math.min(py2, ay2);
                list.add(new Rectangle(ax2, y1, px2 - ax2, y2 - y1));
            }
        }
        else {
            // With no overlap the whole old rectangle is exposed, unless it is empty.
            if (!oldRect.isEmpty())
                list.add(oldRect);
        }
    }

    /**
     * A shutdown was signalled. Stop hosting.
     **/
    public void shutDown(ShutDownEvent e) {
        final int reason = e.getReason();

        Runnable r = new Runnable() {
                public void run() {
                    stopHosting(reason);
                }
        };

        // stopHosting is queued rather than run on the caller's thread.
        queueAction(r, true, true);
    }


    /**
     * Update the host info display with the new application info.
     **/
    public void runningApplicationsChanged(RunningApplicationEvent ev) {
        // The description is built on the caller's thread; only the label update runs on the Swing
        // thread.
        final String infoMsg = getShareDescription(ev.getAppList());
        Runnable r = new Runnable() { public void run() { hostInfoLbl.setText(infoMsg); } };

        Debug.swingInvokeLater(r);
    }

    /*
     * Get the special key description string for a virtual keycode and modifier
     * mask combination.
     * @param code Virtual keycode.
     * @param mask Modifiers bit mask.
     * @return The special descriptive text if any.
     */
    public String getKeyDescription(int code, int mask) {
        return Platform.getKeystrokeText(code, mask);
    }

    /**
     * Resize the sender transmit window to the specified new size, and notify
     * the receiver.
     * @param size New window size.
     **/
    private void resizeXmitWindow(int size)
    {
        // Throws IllegalStateException when not hosting.
        if (!isHosting())
            throw new IllegalStateException("Must be hosting to resize host xmit window.");

        Debug.lockEnter(this, "resizeXmitWindow", null, this);
        synchronized(this) {
            boolean wasOpen = xmitWindow.isOpen();
            // The window is forced closed and reinstalled with its previous open state. The new
            // size goes only in the WindowChange message to client 0.
            xmitWindow.forceClose();
            setHostWindow(wasOpen, false, xmitWindow);
        }
        Debug.lockLeave(this, "resizeXmitWindow", null, this);

        AppShareMessage msg = new AppShareMessage.WindowChange(size);
        msg.send((short) 0, this);
    }
}
