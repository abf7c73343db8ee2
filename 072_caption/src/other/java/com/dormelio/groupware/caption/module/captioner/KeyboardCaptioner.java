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
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.EditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

/**
 * <p>Title: KeyboardCaptioner </p> <p>Description: This captioner dumps
 * whatever is typed into the CaptionBuffer as captioning data. <b>Note:
 * </b>This is the captioner that is selected by default.</p>
 *
 */
public class KeyboardCaptioner implements Captioner {
   private static final Object[] EMPTY_ARGS = new Object[0];
   private static final Class[] EMPTY_SIG = new Class[0];

   private I18n i18n = new I18n(this);

   private Keymap inputKeymap;
   private Object savedState = null;

   private CaptionBuffer buffer;

   /**
    * This small subclass is used to make it easy to wrap the regular handlers
    * of default Actions in subclasses that post-process the results of those
    * actions or otherwise add to them.
    *
    */
   class ActionWrapper implements Action {
      /**
       * Every Action method delegates here; subclasses override only actionPerformed.
       */
      protected Action actual;


      public ActionWrapper(Action real) {
         actual = real;
      }

      public void actionPerformed(ActionEvent e) {
         actual.actionPerformed(e);
      }

      public Object getValue(String nm) {
         return actual.getValue(nm);
      }

      public void putValue(String nm, Object value) {
         actual.putValue(nm, value);
      }

      public void addPropertyChangeListener(PropertyChangeListener lst) {
         actual.addPropertyChangeListener(lst);
      }

      public void removePropertyChangeListener(PropertyChangeListener lst) {
         actual.removePropertyChangeListener(lst);
      }

      public boolean isEnabled() {
         return actual.isEnabled();
      }

      public void setEnabled(boolean on) {
         actual.setEnabled(on);
      }
   }

   /**
    * @return the localized name of this captioner.
    */
   public String getName() {
      return i18n.getString(StringsProperties.KEYBOARDCAPTIONER_NAME);
   }

   public boolean isDefaultCaptioner() {
      return true;
   }

   /**
    * Setup JTextPane to use the basic edit keyset.
    */
   public void setup(Component parent, JTextPane text) {
      buildKeymaps(text);
   }

   /**
    * During start, this component makes sure its keymaps are set and the text
    * comp is editable.
    */
   public void start(JTextPane text, CaptionBuffer buf) {
      buffer = buf;
      text.setKeymap(inputKeymap);
      text.setEditable(true);
   }

   /**
    * Upon stop, we'll restore the text pane to its original key bindings.
    */
   public void stop(JTextPane text) {
      // Bindings go back before the pane turns read-only; the buffer is released last so wrapped
      // actions stop appending.
      restoreKeyState(text);
      text.setEditable(false);
      buffer = null;
   }

   /**
    * Set up a keymap from the current keymap to handle normal typing.  This
    * method uses a simple default action which handles any printable character
    * passed to it.  Any non-printable characters (other than the catch-ALL keys
    * such as enter/delete/etc.) should be implemented in the bindings.
    *
    * @param c to extract the keymap off of.
    */
   private void buildKeymaps(JTextPane c) {
      // Built once per instance; later setup calls reuse the first pane's bindings.
      if (inputKeymap != null) {
         return;
      }

      // An unnamed child of the current keymap. Every keystroke read below is rebound here,
      // shadowing the parent's binding.
      inputKeymap = JTextComponent.addKeymap(null, c.getKeymap());

      HashMap bindings = getKeyStrokes(c);
      EditorKit kit = c.getEditorKit();

      Action[] actions = kit.getActions();
      HashMap actionMap = new HashMap();
      for (int i = 0; i < actions.length; i++) {
         actionMap.put(actions[i].getValue(Action.NAME), actions[i]);
      }

      for (Iterator i = bindings.keySet().iterator(); i.hasNext();) {
         KeyStroke k = (KeyStroke)i.next();
         String a = (String)bindings.get(k);
         Action action = null;

         if (CaptionDebug.BINDINGS.show()) {
            Debug.message(this, "setKeyMap", "Rebinding " + k +
                          " (" + a + ")");
         }

         if (a.equals(DefaultEditorKit.insertBreakAction)) {
            // Runs the standard editor action first, then mirrors it into the buffer. The null
            // check covers keys arriving after stop cleared the buffer.
            action = new ActionWrapper((Action)actionMap.get(a)) {
                  public void actionPerformed(ActionEvent e) {
                     super.actionPerformed(e);
                     if (buffer != null) {
                        buffer.append('\n');
                     }
                  }
               };
         } else if (a.equals(DefaultEditorKit.insertTabAction)) {
            action = new ActionWrapper((Action)actionMap.get(a)) {
                  public void actionPerformed(ActionEvent e) {
                     super.actionPerformed(e);
                     if (buffer != null) {
                        buffer.append('\t');
                     }
                  }
               };
         } else if (a.equals(DefaultEditorKit.deletePrevCharAction)) {
            action = new ActionWrapper((Action)actionMap.get(a)) {
                  public void actionPerformed(ActionEvent e) {
                     super.actionPerformed(e);
                     if (buffer != null) {
                        buffer.backspace();
                     }
                  }
               };
         } else {
            // Only break, tab and backspace have buffer equivalents. Every other bound keystroke,
            // including caret movement, is rebound to beep so the pane cannot be edited in ways
            // the buffer never sees.
            action = (Action)actionMap.get("beep");
         }

         inputKeymap.addActionForKeyStroke(k, action);
      }

      // Handles every keystroke with no explicit binding, which is where ordinary printable typing
      // arrives.
      inputKeymap.setDefaultAction(new ActionWrapper((Action)actionMap.get("default-typed")) {
            public void actionPerformed(ActionEvent e) {
               super.actionPerformed(e);

               JTextComponent target = null;
               try {
                  // The event source may not be a text component; any failure here just skips
                  // captioning.
                  target = (JTextComponent)e.getSource();
               } catch (Throwable t) {
                  return;
               }

               if ((target == null) || (e == null)) {
                  return;
               }

               if (!target.isEditable() || !target.isEnabled()) {
                  return;
               }

               String content = e.getActionCommand();
               int mod = e.getModifiers();
               if ((content != null) && (content.length() > 0) &&
                   ((mod & ActionEvent.ALT_MASK) == (mod & ActionEvent.CTRL_MASK))) {
                  char c = content.charAt(0);
                  // Drops control characters below 32 and DEL (127); Enter, Tab and Backspace
                  // reach the buffer through their own bindings instead.
                  if ((c >= 32) && (c != 127)) {
                     buffer.append(c);
                  }
               }
            }
         });
   }

   /**
    * Restore the text pane's keymaps to the saved state.
    *
    * @param c to restore keymaps on.
    */
   private void restoreKeyState(JTextComponent c) {
      // Nothing to restore until getKeyStrokes has run during setup.
      if (savedState == null) {
         return;
      }

      // The keymap fallback saved a Keymap rather than an InputMap.
      if (savedState instanceof Keymap) {
         c.setKeymap((Keymap)savedState);
         return;
      }

      try {
         Class inputMapCls = Class.forName("javax.swing.InputMap");
         Class[] sig = new Class[] { int.class, inputMapCls };
         Object[] args = new Object[] { new Integer(JComponent.WHEN_FOCUSED), savedState };

         Method setInputMap = c.getClass().getMethod("setInputMap", sig);
         setInputMap.invoke(c, args);
         c.setKeymap(inputKeymap.getResolveParent());
      } catch (Throwable t) {
         Debug.exception(this, "restoreKeyState", t, true);
      }
   }

   /**
    * This method is used to extract all the keystrokes and their values so that
    * we can rebind them.
    *
    * @param c to extract the keymap off of.
    *
    * @return a HashMap containing key/value pairs, of the form KeyStroke
    *         (key), and a String (value).
    */
   private HashMap getKeyStrokes(JTextComponent c) {
      HashMap map = new HashMap();

      try {
         // Look up the component's InputMap via reflection
         Class[] getSig = new Class[] { KeyStroke.class };
         Object[] getArgs = new Object[1];

         // The no-argument getInputMap returns the WHEN_FOCUSED map, the same condition
         // restoreKeyState uses when putting it back.
         Method getInputMap = c.getClass().getMethod("getInputMap", EMPTY_SIG);
         Object inputMap = getInputMap.invoke(c, EMPTY_ARGS);

         Method allKeys = inputMap.getClass().getMethod("allKeys", EMPTY_SIG);
         KeyStroke[] ks = (KeyStroke[])allKeys.invoke(inputMap, EMPTY_ARGS);

         Method get = inputMap.getClass().getMethod("get", getSig);
         for (int i = 0; i < ks.length; i++) {
            getArgs[0] = ks[i];
            Object a = get.invoke(inputMap, getArgs);
            // Input map values are normally action names. Action values are reduced to their NAME
            // so both forms key into the editor kit's actions.
            if (a instanceof String) {
               map.put(ks[i], a);
            } else if (a instanceof Action) {
               map.put(ks[i], ((Action)a).getValue(Action.NAME));
            }
         }

         // Recorded only after every key was read, so a failure part way leaves the keymap
         // fallback to set it.
         savedState = inputMap;
      } catch (Throwable t) {
         // Fall back to walking the keymap chain
         Keymap keymap = JTextComponent.addKeymap(null, c.getKeymap());
         // Walks from the child up through its parents. containsKey keeps the nearest binding, and
         // getAction resolves through the chain to the effective action.
         for (Keymap m = keymap; m != null; m = m.getResolveParent()) {
            KeyStroke[] strokes = m.getBoundKeyStrokes();
            for (int i = 0; i < strokes.length; i++) {
               KeyStroke k = strokes[i];
               Action a = keymap.getAction(k);
               if (!map.containsKey(k)) {
                  map.put(k, a.getValue(Action.NAME));
               }
            }
         }

         savedState = keymap;
      }

      return map;
   }
}
