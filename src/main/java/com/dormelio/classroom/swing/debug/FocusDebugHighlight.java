package com.dormelio.classroom.swing.debug;

import com.dormelio.util.log.LogSupport;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * Makes the focus traversal logic visible during the transition from one focus component to
 * another.  The class makes it easy to see which components are gaining focus and which
 * components are losing focus, by highlighting each component while it holds focus.
 *
 */
public class FocusDebugHighlight
{
    // remember the previous component border so we can restore it when we're finished
    private Border previousBorder;

    /**
     * Starts with no saved border; the first FOCUS_GAINED fills it in.
     */
    public FocusDebugHighlight()
    {
        previousBorder = null;
    }


    /**
     * Adds an AWTEventListener for FocusEvents, delegating to debugging methods depending on
     * which ShadeUiDebugFlags are activated.
     * @see ShadeUiDebugFlags
     * @see #handleFocusHighlighting(java.awt.event.FocusEvent)
     * @see #handleFocusLogging(java.awt.event.FocusEvent)
     * @see #handleKeyboardFocusLogging(java.awt.event.FocusEvent)
     */
    public void registerGlobalFocusListener()
    {
        // register an AWTEventListener to receive all focus events
        AWTEventListener focusEventListener = new AWTEventListener()
        {

            @Override
            public void eventDispatched(AWTEvent event)
            {
                // The listener is registered for FOCUS_EVENT_MASK only, but eventDispatched
                // receives plain AWTEvents, so the type is still checked before casting.
                if (event instanceof FocusEvent)
                {
                    FocusEvent evt = (FocusEvent) event;

                    // The flags are read on every event rather than once at registration, so each
                    // handler runs only while its flag shows at that moment.
                    if (ShadeUiDebugFlags.FOCUS_HIGHLIGHT.show())
                    {
                        handleFocusHighlighting(evt);
                    }
                    if (ShadeUiDebugFlags.FOCUS_LOGGING.show())
                    {
                        handleFocusLogging(evt);
                    }
                    if (ShadeUiDebugFlags.KEYBOARD_FOCUS_LOGGING.show())
                    {
                        handleKeyboardFocusLogging(evt);
                    }

                }
            }
        };

        // focus events are broadcast for all components, make sure we only watch for
        // FocusEvent MASK specifically.
        Toolkit.getDefaultToolkit().addAWTEventListener(focusEventListener,
                                                        AWTEvent.FOCUS_EVENT_MASK);
    }

    /**
     * Apply highlighting to the component receiving focus and restore the previous border after
     * it loses focus.
     *
     * @param evt
     * @see #registerGlobalFocusListener()
     */
    private void handleFocusHighlighting(FocusEvent evt)
    {
        if (evt.getID() == FocusEvent.FOCUS_GAINED)
        {
            Component comp = evt.getComponent();
            if (comp instanceof JComponent)
            {
                // The border must be read before the highlight is set, or the red border itself
                // would be saved. Only one border is held, so a restore on FOCUS_LOST uses
                // whatever the latest FOCUS_GAINED stored. A component with no border saves null,
                // and restoring null removes the highlight.
                previousBorder = ((JComponent) comp).getBorder();

                // activate highlighting
                ((JComponent) comp).setBorder(BorderFactory.createLineBorder(Color.RED, 2));
            }
        }
        else if (evt.getID() == FocusEvent.FOCUS_LOST)
        {
            // Components that are not JComponents have no border to restore and are left alone,
            // just as they were never highlighted.
            Component comp = evt.getComponent();
            if (comp instanceof JComponent)
            {
                // on focus lost, restore the previous border on the focus owner
                ((JComponent) comp).setBorder(previousBorder);
            }
        }
    }

    /**
     * Simple log messages when a component is gaining or losing focus.
     *
     * @param evt
     * @see #registerGlobalFocusListener()
     */
    private void handleFocusLogging(FocusEvent evt)
    {
        // FocusEvent IDs are only FOCUS_GAINED or FOCUS_LOST, so every other value is reported as
        // LOST.
        String focusType = (evt.getID() == FocusEvent.FOCUS_GAINED) ? "GAINED" : "LOST";
        LogSupport.message("FOCUS " + focusType + " [ Event: " + evt.toString() + "]");
    }

    /**
     * Logs the state of the keyboard focus manager, rather than the event, as debugging info.
     *
     * @param evt ignored
     * @see #registerGlobalFocusListener()
     */
    private void handleKeyboardFocusLogging(FocusEvent evt)
    {
        // The manager is queried when the event is dispatched, so the logged state may already
        // differ from what the event describes.
        KeyboardFocusManager mgr = KeyboardFocusManager.getCurrentKeyboardFocusManager();

        // Each getter may return null, for example when no window of this application has focus.
        // "(none)" is logged in its place so the message never shows a bare null.
        Component focusOwner = mgr.getFocusOwner();
        String focusOwnerStr = "(none)";
        if (focusOwner != null)
        {
            focusOwnerStr = focusOwner.toString();
        }
        Window focusActiveWindow = mgr.getActiveWindow();
        String focusActiveWindowStr = "(none)";
        if (focusActiveWindow != null)
        {
            focusActiveWindowStr = focusActiveWindow.toString();
        }
        Window focusedWindow = mgr.getFocusedWindow();
        String focusedWindowStr = "(none)";
        if (focusedWindow != null)
        {
            focusedWindowStr = focusedWindow.toString();
        }
        Component permanentFocusOwner = mgr.getPermanentFocusOwner();
        String permanentFocusOwnerStr = "(none)";
        if (permanentFocusOwner != null)
        {
            permanentFocusOwnerStr = permanentFocusOwner.toString();
        }

        // The continuation lines are indented to line up under the first label.
        LogSupport.message("KEYBOARD FOCUS:  FocusOwner[" + focusOwnerStr + "]\n"
                            + "                 ActiveWindow[" + focusActiveWindowStr + "]\n"
                            + "                 FocusedWindow[" + focusedWindowStr + "]\n"
                            + "                 PermanentFocusOwner[" + permanentFocusOwnerStr + "]");
    }
}
