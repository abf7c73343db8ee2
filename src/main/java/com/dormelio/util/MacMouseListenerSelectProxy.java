package com.dormelio.util;

import com.dormelio.platform.Platform;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
* Mouse listener proxy that discards popup trigger events and, unless the
* wrapped listener belongs to Apple's look-and-feel classes, translates
* command-clicks into control-clicks before passing them on to the wrapped
* listener.
*
*/
public class MacMouseListenerSelectProxy implements MouseListener
{
    private MouseListener   peer         = null;
    private boolean         xlateCmdClick = false;

    /**
    * This listener becomes a proxy in front of the passed listener.  Unless
    * the listener is one of Apple's look-and-feel mouse listeners,
    * "command+click" mouse events will be translated to "control+click"
    * events.
    *
    * @param   target the real mouse listener to which events are forwarded.
    */
    protected MacMouseListenerSelectProxy(MouseListener target) {
        peer = target;
        // The class name is checked only once. Listeners from the apple.laf and
        // com.apple.mrj.swing packages get command-clicks unchanged. target must not be null, or
        // getClass() throws NullPointerException.
        String  clsNm = (peer.getClass()).getName();

        xlateCmdClick = !(clsNm.startsWith("apple.laf.") ||
                          clsNm.startsWith("com.apple.mrj.swing"));
    }

    /**
    * Returns the mouse listener wrapped by this proxy.
    *
    * @return    the peer mouse listener that this listener proxy is wrapping.
    */
    protected MouseListener getPeer() {
        return peer;
    }

    /**
    * Detaches the peer, so no further events are forwarded.
    */
    protected void forgetPeer() {
        // Events after this are dropped. Popup triggers are still checked and logged.
        peer = null;
    }

    // MouseListener Interface
    // =======================

    /**
    * If the peer is not null, this method passes the event to it untouched.
    *
    * @param   e the mouse event.
    */
    @Override
    public void mouseClicked(MouseEvent e) {
        if (peer != null) {
            peer.mouseClicked(e);
        }
    }

    /**
    * If the peer is not null, this method passes the event to it untouched.
    *
    * @param   e the mouse event.
    */
    @Override
    public void mouseEntered(MouseEvent e) {
        if (peer != null) {
            peer.mouseEntered(e);
        }
    }

    /**
    * If the peer is not null, this method passes the event to it untouched.
    *
    * @param   e the mouse event.
    */
    @Override
    public void mouseExited(MouseEvent e) {
        if (peer != null) {
            peer.mouseExited(e);
        }
    }

    /**
    * Calls {@link #checkPopupTrigger(MouseEvent)} to filter out popup trigger
    * events, then passes a (potentially translated) version of the event to
    * the peer (if the peer is not null.)
    *
    * @param   e the mouse event.
    */
    @Override
    public void mousePressed(MouseEvent e) {
        // Popup triggers are dropped before any translation, even when there is no peer.
        if (checkPopupTrigger(e)) {
            return;
        }
        if (peer != null) {
            // Only events with the meta (command) modifier are rebuilt. All others pass through as
            // the same object.
            if (xlateCmdClick && e.isMetaDown()) {
                e = xlateCmdClickEvent(e);
            }
            peer.mousePressed(e);
        }
    }

    /**
    * Calls {@link #checkPopupTrigger(MouseEvent)} to filter out popup trigger
    * events, then passes a (potentially translated) version of the event to
    * the peer (if the peer is not null.)
    *
    * @param   e the mouse event.
    */
    @Override
    public void mouseReleased(MouseEvent e) {
        if (checkPopupTrigger(e)) {
            return;
        }
        if (peer != null) {
            if (xlateCmdClick && e.isMetaDown()) {
                e = xlateCmdClickEvent(e);
            }
            peer.mouseReleased(e);
        }
    }

    // Event Processing
    // ================

    /**
    * Filters out popup trigger events so they are not passed to the peer.
    *
    * @param   e the mouse event.
    * @return  <code>true</code> if the event is a popup trigger.
    */
    private boolean checkPopupTrigger(MouseEvent e) {

        if (Platform.isPopupTrigger(e)) {
            if (UtilDebug.MOUSE_PATCH.show()) {
                Debug.message(this, "checkPopupTrigger",
                    "Discarding popup trigger event: " + e.paramString());
            }
            return true;
        }
        return false;
    }

    /**
    * Returns a new MouseEvent based on the original, except that
    * <tt>InputEvent.META_MASK</tt> is replaced by
    * <tt>InputEvent.CTRL_MASK</tt>.
    *
    * @param   e the original event.
    * @return    new mouse event with translated modifier bits.
    */
    private MouseEvent xlateCmdClickEvent(MouseEvent e) {
        int          mods = e.getModifiers();

        // Example: meta plus button 1 becomes control plus button 1. All other modifier bits are
        // kept.
        mods = (mods & ~InputEvent.META_MASK) | InputEvent.CTRL_MASK;
        // The event source must be a Component, or the cast fails. The copy is built with
        // popupTrigger false; popup triggers were already filtered out above.
        MouseEvent result =
            new MouseEvent((Component) e.getSource(), e.getID(), e.getWhen(), mods,
                e.getX(), e.getY(), e.getClickCount(), false);

        if (UtilDebug.MOUSE_PATCH.show()) {
            Debug.message(this, "xlateCmdClickEvent",
                "Translated: " + e.paramString() + " to: " + result.paramString());
        }

        return result;
    }
}
