package com.dormelio.gui;

import com.dormelio.gui.swing.DialogParentProvider;
import com.google.inject.Inject;

import java.awt.AWTEvent;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;

/**
 * This is a utility class that handles the binding of keys for use as shortcuts
 * in our windows and dialogs.  The binding is added to the root pane of each
 * window when it opens and removed when it closes.
 */
public class KeyBindingAdapter
{
    private static final String PLATFORM = "PLATFORM";

    private String platformMask = "";
    private KeyStroke binding;
    private String keystroke;
    private String actionName;
    private AbstractAction action;
    private AWTEventListener windowEventListener;
    private DialogParentProvider parentProvider;
    /**
     *This method determines what the platform menu shortcut modifiers are.
     */
    public KeyBindingAdapter()
    {
        // Builds platformMask in the order control, shift, meta, alt, e.g. "control" when the menu
        // shortcut key is Ctrl, so "PLATFORM S" later becomes "control S".
        Toolkit toolkit = Toolkit.getDefaultToolkit();

        //the PLATFORM token in a keystroke is replaced by these modifiers
        int mask = toolkit.getMenuShortcutKeyMask();
        if( (mask & InputEvent.CTRL_MASK) != 0 ){
            platformMask += "control";
        }
        if( (mask & InputEvent.SHIFT_MASK) != 0 ){
            if(platformMask.length() > 0){
                platformMask += " ";
            }
            platformMask += "shift";
        }
        if( (mask & InputEvent.META_MASK) != 0 ){
            if(platformMask.length() > 0){
                platformMask += " ";
            }
            platformMask += "meta";
        }
        if( (mask & InputEvent.ALT_MASK) != 0 ){
            if(platformMask.length() > 0){
                platformMask += " ";
            }
            platformMask += "alt";
        }
    }

    /**
     * Must run, normally through Guice, before bind; bindKeystroke dereferences parentProvider.
     */
    @Inject
    public void initDialogParentProvider(DialogParentProvider dpp)
    {
        this.parentProvider = dpp;
    }

    /**
     * This method is called to bind a keystroke to a swing Abstract Action object
     * @param actionName  required name of the action being bound.
     * @param absAction   required AbstractAction reference used to call performAction()
     * @param keystroke   required key binding String. The text must be of the format
     * accepted by the KeyStroke.getKeyStroke() method, except that the token
     * PLATFORM is replaced by the platform menu shortcut modifiers and any
     * bracketed part, e.g. "[47]", is removed.
     */

    public void bind(String actionName, AbstractAction absAction, String keystroke)
    {
        // Any null argument throws RuntimeException before any state changes.
        doArgCheck(actionName, absAction, keystroke);
        this.actionName = actionName;
        bind(keystroke, absAction);
    }

    /**
     * This method will throw a runtime exception if any of its passed in
     * arguments are null
     * @param args the arguments to check
     */
    private void doArgCheck(Object... args)
    {
        for(Object arg : args){
            if(arg == null){
                throw new RuntimeException("None of the passed in arguments " +
                    "can be null");
            }
        }
    }

    /**
     * This method does the real work of binding a keystroke to the root pane
     * of the dialog parent frame and of windows opened later.
     * @param keystroke  required key binding String, see the public bind method
     * @param action     required AbstractAction reference used to call performAction()
     */
    private void bind(String keystroke,
                      AbstractAction action)
    {
        // Stored in fields that the window listener reads on every later open and close.
        this.keystroke = keystroke;
        this.action = action;
        // The dialog parent is bound directly because it may already be open, and its
        // WINDOW_OPENED event would not reach a listener added afterwards.
        bindKeystroke();
        //Now lets add an WindowEvent AWT Event listener to the application
        //so we can track  opening and closing
        setupWindowsListener();
    }


    /**
     * Adds an AWTEventListener to the application to track when a window is opened and closed.  Then
     * deals with these events to maintain the bindings on each window's root pane.
     */
    private void setupWindowsListener()
    {
        windowEventListener = new AWTEventListener()
        {

            public void eventDispatched(AWTEvent event)
            {

                // The cast holds because the listener is registered only for window events.
                handleWindowEvent((WindowEvent)event);
            }
        };
        // Listens to windows across the whole application, not only the dialog parent.
        Toolkit.getDefaultToolkit().addAWTEventListener(windowEventListener, AWTEvent.WINDOW_EVENT_MASK);
    }

    private void bindKeystroke()
    {
        binding = generateKeyStroke(keystroke);
        Frame f = parentProvider.getDialogParent();

        // Only a JFrame parent is bound now; any other Frame is bound only if it later opens.
        if (f instanceof JFrame) {
            JFrame jf = (JFrame) f;
            setupBinding(jf.getRootPane(), action);
        }
    }

    /**
     * This method just handles the event that is coming in.
     * @param event the window event
     */
    private void handleWindowEvent(WindowEvent event)
    {
        Window w = event.getWindow();
        if(w!=null && w instanceof RootPaneContainer){
            // Only open and close matter; other window events pass through.
            if(event.getID() == WindowEvent.WINDOW_OPENED){
                //add the bindings..
                setupBinding(((RootPaneContainer)w).getRootPane(), action);
            }else if(event.getID() == WindowEvent.WINDOW_CLOSED){
                //remove the bindings here so we don't bloat the system
                removeBinding(((RootPaneContainer)w).getRootPane());
            }
        }
    }

    /**
     * Binds the action to the keystroke in the component's input and
     * action maps.
     *
     * @param comp   the component to bind on
     * @param action the action object
     */
    private void setupBinding(JComponent comp, AbstractAction action)
    {
        // WHEN_IN_FOCUSED_WINDOW fires the shortcut wherever focus is inside the window.
        // actionName links the input map entry to the action map entry, so both must use the same
        // name.
        comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(binding, actionName);
        comp.getActionMap().put(actionName, action);
    }

    /**
     * Removes the binding from the both associated maps for the component.
     * We do this to clean up after things get closed.
     * @param comp  component to remove the keyBinding and action from map.
     */
    private void removeBinding(JComponent comp)
    {
        // Putting null removes the entry from each map.
        comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(binding, null);
        comp.getActionMap().put(actionName, null);
    }

    /**
     * This method converts the string formatted keystroke to the KeyStroke
     * object the is used to set the application's keyBinding mapping.
     * @param keystroke  string formatted keystroke to be used in bind operation.
     * @return KeyStroke object a binding component
     */
    private KeyStroke generateKeyStroke(String keystroke)
    {
        // Example: "PLATFORM S [47]" becomes "PLATFORM S", then "control S" where the menu key is
        // Ctrl. The first "[" must come before the first "]", or substring throws.
        if(keystroke.contains("[") && keystroke.contains("]")){
            //find the bracketed part
            String key = keystroke.substring(keystroke.indexOf("[")+1,
                                             keystroke.indexOf("]"));

            //strip it from the keystroke
            keystroke = keystroke.replace("[" + key + "]", "");
            keystroke = keystroke.trim();
        }
        // KeyStroke.getKeyStroke returns null when the text cannot be parsed.
        return KeyStroke.getKeyStroke(replacePlatformKey(keystroke));
    }

    /**
     * Replaces the platform relative mask as contained in the shortcut key
     * with the actual  and correct shortcut name
     *
     * @param keystroke the keystroke text
     * @return the keystroke text with the platform modifiers
     */
    private String replacePlatformKey(String keystroke)
    {
        // The token is matched case-sensitively and every occurrence is replaced.
        return keystroke.replace(PLATFORM, platformMask);
    }


}
