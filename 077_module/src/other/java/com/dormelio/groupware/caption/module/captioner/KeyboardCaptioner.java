/*
 * Lets a user type captions into a JTextPane while each edit is mirrored into a CaptionBuffer.
 * setup builds a private keymap once; start installs it and makes the pane editable. Under that
 * keymap Enter, Tab, Backspace and typed characters edit the pane and also update the buffer
 * passed to start, and every other bound keystroke beeps. getKeyStrokes reads the existing
 * bindings, by reflection on the input map or from the keymap chain, and records the state that
 * stop restores before dropping the buffer.
 */
package com.dormelio.groupware.caption.module.captioner;

import com.dormelio.groupware.caption.CaptionDebug;
import com.dormelio.groupware.caption.module.CaptionBuffer;
import com.dormelio.groupware.caption.module.Captioner;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.EditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

public class KeyboardCaptioner implements Captioner
{
    private I18n                i18n = new I18n(this);

    /**
     * Bindings for stop to put back; while it is null, restoreKeyState does nothing.
     */
    private Object              savedState = null;
    /**
     * Built once and reused by every later start call.
     */
    private Keymap              inputKeymap;
    private CaptionBuffer       buffer;


    /**
     * Forwards every Action method to the wrapped action, so subclasses override only
     * actionPerformed to add a buffer update after the normal edit.
     */
    class ActionWrapper implements Action
    {
        protected Action actual;

        public ActionWrapper(Action real)
        {
            actual = real;
        }

        public void actionPerformed(ActionEvent e)
        {
            actual.actionPerformed(e);
        }

        public Object getValue(String nm)
        {
            return actual.getValue(nm);
        }

        public void putValue(String nm, Object value)
        {
            actual.putValue(nm, value);
        }

        public void addPropertyChangeListener(PropertyChangeListener lst)
        {
            actual.addPropertyChangeListener(lst);
        }

        public void removePropertyChangeListener(PropertyChangeListener lst)
        {
            actual.removePropertyChangeListener(lst);
        }

        public boolean isEnabled()
        {
            return actual.isEnabled();
        }

        public void setEnabled(boolean on)
        {
            actual.setEnabled(on);
        }
    }


    public KeyboardCaptioner()
    {
    }


    public String getName()
    {
        return i18n.getString("KeyboardCaptioner.name");
    }


    public boolean isDefaultCaptioner()
    {
        return true;
    }


    /**
     * Keymaps are built only on the first call; later calls keep the first pane's bindings.
     */
    public void setup(Component parent, JTextPane text)
    {
        buildKeymaps(text);
    }


    public void start(JTextPane text, CaptionBuffer buf)
    {
        buffer = buf;
        // buffer is set before the keymap goes in, so the first keystroke already has a target.
        text.setKeymap(inputKeymap);
        text.setEditable(true);
    }


    public void stop(JTextPane text)
    {
        restoreKeyState(text);
        text.setEditable(false);
        buffer = null;
    }


    private void buildKeymaps(JTextPane c)
    {
        // Don't set up more than once
        if (inputKeymap != null) {
            return;
        }

        // Unnamed keymap whose resolve parent is the pane's current keymap, so keystrokes it does
        // not bind fall through to the original bindings.
        inputKeymap = JTextPane.addKeymap(null, c.getKeymap());
        
        // Save current key bindings:
        HashMap bindings = getKeyStrokes(c);
 
       // Build a map of the actions the editor kit supports:
       EditorKit kit = c.getEditorKit();
       Action[] actions = kit.getActions();
       HashMap actionMap = new HashMap();

       // Indexes the kit's actions by Action.NAME so binding names such as "insert-break" find
       // their actions; if two actions share a name, the later one wins.
       for (int i = 0; i < actions.length; i++) {
           actionMap.put(actions[i].getValue(Action.NAME), actions[i]);
       }

       // Now deal with each keystroke we found:
       Iterator i = bindings.keySet().iterator();

      // For each KeyStroke that has an established binding, deal with it:
      while (i.hasNext())
      {
          KeyStroke k = (KeyStroke)i.next();
          String binding = (String)bindings.get(k);
          Action action = null;

          if (CaptionDebug.BINDINGS.show()) {
            Debug.message(this, "setKeyMap", "Rebinding " + k + " (" + binding + ")");
          }

          // Enter keeps its normal edit, then appends '\n' if a buffer is attached.
          if (binding.equals("insert-break")) {
              action = new ActionWrapper((Action)actionMap.get(binding)) {
                  public void actionPerformed(ActionEvent e) {
                      super.actionPerformed(e);
                      if (buffer != null) {
                          buffer.append('\n');
                      }
                  }
              };
          }
          else if (binding.equals("insert-tab")) {
              action = new ActionWrapper((Action)actionMap.get(binding)) {
                  public void actionPerformed(ActionEvent e) {
                      super.actionPerformed(e);
                      if (buffer != null) {
                          buffer.append('\t');
                      }
                  }
              };
          }
          else if (binding.equals("delete-previous")) {
              action = new ActionWrapper((Action)actionMap.get(binding)) {
                  public void actionPerformed(ActionEvent e) {
                      super.actionPerformed(e);
                      if (buffer != null) {
                          buffer.backspace();
                      }
                  }
              };
          }
          else {
              // Any other binding, such as caret movement, is replaced with beep, so only these
              // three edits and plain typing change the text.
              action = (Action)actionMap.get("beep");
          }

          inputKeymap.addActionForKeyStroke(k, action);
      }

      // Handles keys with no binding, which means ordinary typed characters; the normal insert
      // runs first, then the character is mirrored.
      inputKeymap.setDefaultAction(new ActionWrapper
                                   ((Action)actionMap.get("default-typed")) {
        public void actionPerformed(ActionEvent e)
        {
            super.actionPerformed(e);

            JTextComponent target = null;

            try {
                // A source that is not a text component ends the action here.
                target = (JTextComponent)e.getSource();
            }
            catch (Throwable t) {
                // We failed to get the source, so do nothing now
                return;
            }

            if (target == null || e == null) {
                return;
            }
            if (!(target.isEditable()) || !(target.isEnabled())) {
                return;
            }

            String content = e.getActionCommand();
            int mod = e.getModifiers();

            /* The masks are different bits, so they are equal only when
             * neither Alt nor Ctrl is held; a key typed with either marks a
             * shortcut, not text.  We also throw away any control characters.
             */
            if(content != null && content.length() > 0 &&
               (mod & ActionEvent.ALT_MASK)
               == (mod & ActionEvent.CTRL_MASK))
            {
                // Only the first character of the command is mirrored; 'a' (0x61) is appended,
                // while Tab (0x09) and DEL (0x7F) are dropped because they are below 0x20 or equal
                // 0x7F.
                char c = content.charAt(0);
                if ((c >= 0x20) && (c != 0x7F)) {
                    buffer.append(c);
                }
            }
        }
      });
    }


    private void restoreKeyState(JTextComponent c)
    {
        if (savedState == null) {
            return;
        }

        // A saved Keymap is reinstalled directly; any other saved object is passed by reflection
        // to setInputMap as the WHEN_FOCUSED map, and any failure is only logged.
        if (savedState instanceof Keymap) {
            c.setKeymap((Keymap)savedState);
            return;
        }

        try {
            // Looks up InputMap by name at run time, so a missing class is caught below instead of
            // failing when the class loads.
            Class inputMapCls = Class.forName("javax.swing.InputMap");
            Class[] sig = {Integer.TYPE, inputMapCls};
            Object[] args = {new Integer(JComponent.WHEN_FOCUSED), savedState};
            Method setInputMap = c.getClass().getMethod("setInputMap", sig);
            setInputMap.invoke(c, args);
        }
        catch (Throwable t) {
            Debug.exception(this, "restoreKeyState", t, true);
        }
    }


    /**
     * Maps each bound KeyStroke to a binding name. String values are kept as they are, Action
     * values are replaced by their "Name" value, and anything else is skipped. The state to
     * restore is recorded in savedState.
     */
    private HashMap getKeyStrokes(JTextComponent c)
    {
        HashMap map = new HashMap();

        try {
            Class[] getSig = {KeyStroke.class};
            Object[] getArgs = new Object[1];
            // The no-argument getInputMap returns the WHEN_FOCUSED map, and its allKeys includes
            // keys bound in parent maps.
            Method getInputMap = c.getClass().getMethod("getInputMap", null);
            Object inputMap = getInputMap.invoke(c, null);
            Method allKeys = inputMap.getClass().getMethod("allKeys", null);
            KeyStroke[] ks = (KeyStroke[])allKeys.invoke(inputMap, null);
            Method get = inputMap.getClass().getMethod("get", getSig);

            for (int i = 0; i < ks.length; i++) {
                getArgs[0] = ks[i];

                Object value = get.invoke(inputMap, getArgs);
                if (value instanceof String) {
                    map.put(ks[i], (String)value);
                }
                else if (value instanceof Action) {
                    map.put(ks[i], ((Action)value).getValue("Name"));
                }
            }

            savedState = c.getKeymap();
        }
        catch (Throwable t) {
            // If the input map isn't available, draw keystrokes from the
            // keymap hierarchy:
            Keymap keymap = JTextPane.addKeymap(null, c.getKeymap());

            // Walks from the keymap up its resolve parents; the first binding seen for a keystroke
            // wins, so a child's binding overrides its parent's.
            for (Keymap m = keymap; m != null; m = m.getResolveParent()) {
                KeyStroke[] keystrokes = m.getBoundKeyStrokes();

                for (int i = 0; i < keystrokes.length; i++) {
                    KeyStroke k = keystrokes[i];
                    Action action = keymap.getAction(k);

                    if (!map.containsKey(k)) {
                        map.put(k, action.getValue(Action.NAME));
                    }
                }
            }

            // Saves the new wrapper keymap, whose parent is the pane's original keymap, so
            // restoring it keeps the original bindings reachable.
            savedState = keymap;
        }

        return map;
    }
}
