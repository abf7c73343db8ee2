/*
 * Mirrors what a user types into a Swing text pane into a caption buffer. setup builds a keymap
 * once: it reads the pane's existing key bindings by name, wraps the Enter, Tab and backspace
 * editing actions so they also update the buffer, and binds every other bound key to the editor
 * kit's beep action. A default action copies printable typed characters into the buffer. start
 * installs that keymap and makes the pane editable. stop restores the key state saved while the
 * bindings were read and clears the buffer.
 */
package com.dormelio.groupware.caption.module.captioner;

import com.dormelio.groupware.caption.CaptionDebug;
import com.dormelio.groupware.caption.module.CaptionBuffer;
import com.dormelio.groupware.caption.module.Captioner;
import com.dormelio.util.I18n;
import com.dormelio.util.log.LogSupport;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.EditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

/**
 * Implements the Captioner interface for a keyboard driven user.  The
 * caption buffer is updated on key events in the input textpane.
 *
 */
public class KeyboardCaptioner implements Captioner
{
    /**
     * These shared empty arrays serve the reflective zero-argument lookups and calls in
     * getKeyStrokes.
     */
    private static final Object[] EMPTY_ARGS = new Object[0];
    private static final Class[] EMPTY_SIG = new Class[0];

    private I18n   i18n       = I18n.create(this);
    /**
     * This holds the key state captured by getKeyStrokes for restoreKeyState; while it is null,
     * stop leaves the pane's keys as they are.
     */
    private Object savedState = null;

    /**
     * The keymap is built once by buildKeymaps and reused by every later start.
     */
    private Keymap inputKeymap;
    /**
     * The buffer is set by start and cleared by stop; the wrapped editing actions check it for
     * null before writing.
     */
    private CaptionBuffer buffer;

    /**
     * Delegates every Action method to the wrapped editor-kit action. The anonymous subclasses
     * below override only actionPerformed to add a buffer update.
     */
    class ActionWrapper implements Action
    {
        protected Action actual;

        public ActionWrapper(Action actual) {
            this.actual = actual;
        }

        public void actionPerformed(ActionEvent evt) {
            actual.actionPerformed(evt);
        }

        public Object getValue(String key) {
            return actual.getValue(key);
        }
        public void putValue(String key, Object value) {
            actual.putValue(key, value);
        }

        public void addPropertyChangeListener(PropertyChangeListener listener) {
            actual.addPropertyChangeListener(listener);
        }

        public void removePropertyChangeListener(PropertyChangeListener listener) {
            actual.removePropertyChangeListener(listener);
        }

        public boolean isEnabled() {
            return actual.isEnabled();
        }

        public void setEnabled(boolean value) {
            actual.setEnabled(value);
        }
    }

    public String getName() {
        return i18n.getString(StringsProperties.KEYBOARDCAPTIONER_NAME);
    }

    public boolean isDefaultCaptioner() {
        return true;
    }

    public void setup(Component parent, JTextPane pane) {
        buildKeymaps(pane);
    }

    /**
     * setup must already have run, because only buildKeymaps creates inputKeymap.
     */
    public void start(JTextPane pane, CaptionBuffer buffer) {
        this.buffer = buffer;
        pane.setKeymap(inputKeymap);
        pane.setEditable(true);
    }

    public void stop(JTextPane pane) {
        restoreKeyState(pane);
        pane.setEditable(false);
        buffer = null;
    }

    private void buildKeymaps(JTextPane pane) {

        // Check to see if our keymaps have been built already.  If so,
        // skip setting the keybindings.

        if(inputKeymap != null)
            return;

        // The new unnamed keymap resolves to the pane's current keymap, so any keystroke not bound
        // here falls back to the original bindings.
        inputKeymap = JTextComponent.addKeymap(null, pane.getKeymap());

        // Besides returning keystroke-to-name pairs, getKeyStrokes records savedState, which stop
        // later restores.
        HashMap bindings = getKeyStrokes(pane);
        EditorKit kit = pane.getEditorKit();
        Action[] actions = kit.getActions();
        HashMap actionMap = new HashMap();

        // Editor-kit actions are indexed by their NAME so that the binding names gathered above
        // can be turned back into actions.
        for(int i = 0; i < actions.length; i++) {
            actionMap.put(actions[i].getValue(Action.NAME), actions[i]);
        }

        for(Iterator i = bindings.keySet().iterator(); i.hasNext(); ) {
            KeyStroke k = (KeyStroke) i.next();
            String    s = (String) bindings.get(k);
            Action    a = null;

            if(CaptionDebug.BINDINGS.show())
                LogSupport.message(this, "setKeyMap",
                                   "Rebinding " + k + " (" +s+")");

            // Only these three editing commands are rebound to wrappers that touch the buffer, so
            // caret moves and other bound commands beep instead of acting.
            if(s.equals("insert-break")) {
                a = new ActionWrapper((Action) actionMap.get(s)) {
                        public void actionPerformed(ActionEvent evt) {
                            // The wrapped action runs first, so the pane is edited before the
                            // buffer mirrors the change.
                            super.actionPerformed(evt);
                            if(buffer != null)
                                buffer.append('\n');
                        }
                    };
            }
            else if(s.equals("insert-tab")) {
                a = new ActionWrapper((Action) actionMap.get(s)) {
                        public void actionPerformed(ActionEvent evt) {
                            super.actionPerformed(evt);
                            if(buffer != null)
                                buffer.append('\t');
                        }
                    };
            }
            else if(s.equals("delete-previous")) {
                a = new ActionWrapper((Action) actionMap.get(s)) {
                        public void actionPerformed(ActionEvent evt) {
                            super.actionPerformed(evt);
                            if(buffer != null)
                                buffer.backspace();
                        }
                    };
            }
            else {
                a = (Action) actionMap.get("beep");
            }

            inputKeymap.addActionForKeyStroke(k, a);
        }

        // The default action handles keys with no binding, which means ordinary typed characters.
        // The kit's default-typed action inserts the text, and then this override appends the same
        // character to the buffer.
        inputKeymap.setDefaultAction(new ActionWrapper(
            (Action) actionMap.get("default-typed")) {
                public void actionPerformed(ActionEvent evt) {
                    super.actionPerformed(evt);

                    JTextComponent component = null;

                    // If the event source is not a text component, the buffer is not updated.
                    try {
                        component = (JTextComponent) evt.getSource();
                    } catch(Throwable t) {
                        return;
                    }
                    if(component == null || evt == null)
                        return;

                    if(!component.isEditable() || !component.isEnabled())
                        return;

                    String content = evt.getActionCommand();
                    int    mod     = evt.getModifiers();

                    if(content == null || content.length() <= 0)
                        return;

                    // The masks are different bits, so they are equal only when neither Alt nor
                    // Ctrl is held; a key typed with either marks a shortcut, not text.
                    if((mod & ActionEvent.ALT_MASK) !=
                       (mod & ActionEvent.CTRL_MASK))
                        return;

                    char ch = content.charAt(0);

                    // Control characters below 32 and DEL (127) are skipped; a typed Tab (9) or
                    // Enter (10), for example, never reaches the buffer by this path.
                    if(ch < 32 || ch == 127)
                        return;

                    buffer.append(ch);
                }
            });
    }

    /**
     * savedState holds whatever getKeyStrokes captured: the component's keymap, or the keymap copy
     * from the fallback path.
     */
    private void restoreKeyState(JTextComponent component) {
        if(savedState == null)
            return;

        // Both paths in getKeyStrokes store a Keymap, and this branch puts it back on the
        // component.
        if(savedState instanceof Keymap) {
            component.setKeymap((Keymap) savedState);
            return;
        }

        // Any other saved value is passed by reflection to setInputMap with condition 0, Swing's
        // WHEN_FOCUSED.
        try {
            Class inputMapCls = Class.forName("javax.swing.InputMap");
            Class[] sig = new Class[] {int.class, inputMapCls};
            Object[] args = new Object[] {new Integer(0), savedState};

            Method setInputMap = component.getClass().getMethod(
                "setInputMap", sig);
            setInputMap.invoke(component, args);
        } catch(Throwable t) {
            LogSupport.exception(this, "restoreKeyState", t, true);
        }
    }

    /**
     * Maps each keystroke bound on the component to its action name. The input map is read by
     * reflection, and its get call resolves through parent maps. When a value is an Action rather
     * than a name, the Action's NAME is used.
     */
    private HashMap getKeyStrokes(JTextComponent component) {
        HashMap map = new HashMap();

        try {
            Class[] getSig = new Class[] {KeyStroke.class};
            Object[] getArgs = new Object[1];

            Method getInputMap = component.getClass().getMethod(
                "getInputMap", EMPTY_SIG);
            Object inputMap = getInputMap.invoke(component, EMPTY_ARGS);

            Method allKeys = inputMap.getClass().getMethod(
                "allKeys", EMPTY_SIG);
            KeyStroke[] strokes = (KeyStroke[])
                allKeys.invoke(inputMap, EMPTY_ARGS);
            Method get = inputMap.getClass().getMethod("get", getSig);

            for(int i = 0; i < strokes.length; i++) {
                getArgs[0] = strokes[i];

                Object value = get.invoke(inputMap, getArgs);

                if(value instanceof String)
                    map.put(strokes[i], value);
                else if(value instanceof Action)
                    map.put(strokes[i], ((Action) value).getValue(Action.NAME));
            }

            // On this path the component's own keymap is saved unchanged.
            savedState = component.getKeymap();
        } catch(Throwable t) {

            // Come here if the input map cannot be read by reflection;
            // fall back to walking the keymap chain.

            Keymap km = JTextComponent.addKeymap(null, component.getKeymap());
            // The walk starts at a fresh child of the component's keymap and climbs through the
            // resolve parents.
            for(Keymap k = km; k != null; k = k.getResolveParent()) {
                KeyStroke[] strokes = k.getBoundKeyStrokes();

                for(int i = 0; i < strokes.length; i++) {
                    KeyStroke key = strokes[i];
                    // The lookup always goes through km, which resolves across the whole chain.
                    // Because containsKey keeps only the first keystroke found, a child's binding
                    // wins over a parent's binding for the same key.
                    Action    act = km.getAction(key);

                    if(!map.containsKey(key))
                        map.put(key, act.getValue(Action.NAME));
                }
            }

            // On this path the saved state is the copy km, whose resolve parent is the component's
            // keymap.
            savedState = km;
        }

        return map;
    }
}
