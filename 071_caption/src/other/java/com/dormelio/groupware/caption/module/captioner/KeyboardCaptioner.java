/*
 * Lets the user type captions straight into the text pane and mirrors each change into a caption
 * buffer. setup builds, only once, a keymap from the pane's current key bindings: Enter, Tab and
 * backspace run their normal editor action and then append '\n', append '\t' or backspace the
 * buffer, every other bound key just beeps, and printable typed characters are inserted and
 * appended. start installs that keymap and makes the pane editable, so setup must run first. stop
 * puts back the input map or keymap that getKeyStrokes saved and makes the pane read-only.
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
  private I18n i18n = new I18n(this);

  private static final Object[] EMPTY_ARGS = new Object[0];
  private static final Class[] EMPTY_SIG = new Class[0];

  /**
   * Holds either the InputMap object read through reflection or, on the fallback path, a Keymap;
   * restoreKeyState branches on which one it is.
   */
  private Object savedState = null;
  private Keymap inputKeymap;
  private CaptionBuffer buffer;

  public KeyboardCaptioner()
  {
  }

  /**
   * Forwards every Action call to the wrapped action; the anonymous subclasses below override
   * actionPerformed to update the buffer after the real action has changed the pane.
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

  public String getName()
  {
    return i18n.getString("KeyboardCaptioner.name");
  }

  public boolean isDefaultCaptioner()
  {
    return true;
  }

  public void setup(Component parent, JTextPane text)
  {
    buildKeymaps(text);
  }

  public void start(JTextPane text, CaptionBuffer buf)
  {
    buffer = buf;
    text.setKeymap(inputKeymap);
    text.setEditable(true);
  }

  public void stop(JTextPane text)
  {
    restoreKeyState(text);
    text.setEditable(false);
    // Cleared so the wrapped Enter, Tab and backspace actions skip the buffer if fired after
    // stopping.
    buffer = null;
  }

  @SuppressWarnings("unchecked")
  private void buildKeymaps(JTextPane c)
  {
    // Built once; later setup calls keep the first keymap.
    if (inputKeymap != null)
    {
      return;
    }

    // Build the input keymap
    inputKeymap = JTextComponent.addKeymap(null, c.getKeymap());

    // Get the key bindings for the editor component.
    HashMap bindings = getKeyStrokes(c);

    // Get the editor kit actions
    EditorKit kit = c.getEditorKit();
    Action[] actions = kit.getActions();

    // Build a lookup table for the actions
    HashMap actionMap = new HashMap();

    // Indexes the kit's actions by their NAME so bindings, which are stored as names, can be
    // resolved; a later action with the same name replaces an earlier one.
    for (int i = 0; i < actions.length; i++)
    {
      actionMap.put(actions[i].getValue(Action.NAME), actions[i]);
    }

    // Rebind the keymap to use our own versions of some actions
    for (Iterator i = bindings.keySet().iterator(); i.hasNext() ;)
    {
      KeyStroke k = (KeyStroke)i.next();
      String a = (String)bindings.get(k);
      Action action = null;

      if (CaptionDebug.BINDINGS.show())
      {
        Debug.message(this, "setKeyMap", "Rebinding " + k +
          " (" + a + ")");
      }

      if (a.equals("insert-break"))
      {
        action = new ActionWrapper((Action)actionMap.get(a))
          {
            public void actionPerformed(ActionEvent e)
            {
              super.actionPerformed(e);

              if (buffer != null)
              {
                buffer.append('\n');
              }
            }
          };
      }
      else if (a.equals("insert-tab"))
      {
        action = new ActionWrapper((Action)actionMap.get(a))
          {
            public void actionPerformed(ActionEvent e)
            {
              super.actionPerformed(e);

              if (buffer != null)
              {
                buffer.append('\t');
              }
            }
          };
      }
      else if (a.equals("delete-previous"))
      {
        action = new ActionWrapper((Action)actionMap.get(a))
          {
            public void actionPerformed(ActionEvent e)
            {
              super.actionPerformed(e);

              if (buffer != null)
              {
                buffer.backspace();
              }
            }
          };
      }
      else
      {
        // Unmapped actions we'll just beep and forget about
        action = (Action)actionMap.get("beep");
      }

      inputKeymap.addActionForKeyStroke(k, action);
    }

    // Default action for unmapped keys
    inputKeymap.
      setDefaultAction(new ActionWrapper((Action)actionMap.get("default-typed"))
        {
          public void actionPerformed(ActionEvent e)
          {
            super.actionPerformed(e);

            JTextComponent target = null;

            try
            {
              target = (JTextComponent)e.getSource();
            }
            catch (Throwable t)
            {
              return;
            }

            if ((target != null) && (e != null))
            {
              if (!target.isEditable() || !target.isEnabled())
              {
                return;
              }

              String content = e.getActionCommand();
              int mod = e.getModifiers();

              // The ALT and CTRL bits are equal only when both or neither are set, so Ctrl+C alone
              // is skipped while a Ctrl+Alt combination still types.
              if ((content != null) && (content.length() > 0) &&
                ((mod & ActionEvent.ALT_MASK) ==
                  (mod & ActionEvent.CTRL_MASK)))
              {
                char c = content.charAt(0);

                // Skips control characters below 32 and DEL (127).
                if ((c >= 32) && (c != 127))
                {
                  buffer.append(c);
                }
              }
            }
          }
        });
  }

  private void restoreKeyState(JTextComponent c)
  {
    // Nothing was recorded, so there is nothing to restore.
    if (savedState == null)
    {
      return;
    }

    if (savedState instanceof Keymap)
    {
      c.setKeymap((Keymap)savedState);
    }
    else
    {
      try
      {
        // Calls setInputMap(WHEN_FOCUSED, savedState) through reflection, then resets the keymap
        // to the one that was current when inputKeymap was built.
        Class inputMapCls = Class.forName("javax.swing.InputMap");
        Class[] sig = { int.class, inputMapCls };
        Object[] args = { new Integer(JComponent.WHEN_FOCUSED), savedState };

        Method setInputMap = c.getClass().getMethod("setInputMap", sig);
        setInputMap.invoke(c, args);
        c.setKeymap(inputKeymap.getResolveParent());
      }
      catch (Throwable t)
      {
        Debug.exception(this, "restoreKeyState", t, true);
      }
    }
  }

  private static Class keyStrokeClass;
  /**
   * Returns a map from each KeyStroke to its action name, read from the pane's focused InputMap
   * through reflection, and saves that InputMap for restoring. Any failure on that path switches
   * to walking the keymap chain instead.
   */
  private HashMap getKeyStrokes(JTextComponent c)
  {
    HashMap map = new HashMap();

    try
    {
      // The KeyStroke class is looked up once and cached in a static field for the get(KeyStroke)
      // signature.
      Class[] getSig =
        new Class[] { (keyStrokeClass == null) ?
          (keyStrokeClass = classForName("javax.swing.KeyStroke")) :
          keyStrokeClass };
      Object[] getArgs = new Object[1];

      // Get the input map
      Method getInputMap = c.getClass().getMethod("getInputMap", EMPTY_SIG);
      Object inputMap = getInputMap.invoke(c, EMPTY_ARGS);

      // Get all the keys and their bindings
      Method allKeys = inputMap.getClass().getMethod("allKeys", EMPTY_SIG);
      KeyStroke[] ks = (KeyStroke[])allKeys.invoke(inputMap, EMPTY_ARGS);
      Method get = inputMap.getClass().getMethod("get", getSig);

      for (int i = 0; i < ks.length; i++)
      {
        getArgs[0] = ks[i];

        Object a = get.invoke(inputMap, getArgs);

        // Bindings that are neither a String nor an Action are left out of the map.
        if (a instanceof String)
        {
          // The binding may be either an action name or an Action object.
          map.put(ks[i], a);
        }
        else if (a instanceof Action)
        {
          map.put(ks[i], ((Action)a).getValue(Action.NAME));
        }
      }

      savedState = inputMap;
    }
    catch (Throwable t)
    {
      // Fall back to the keymap bindings
      Keymap keymap = JTextComponent.addKeymap(null, c.getKeymap());
      Keymap m = keymap;

      while (m != null)
      {
        KeyStroke[] keystrokes = m.getBoundKeyStrokes();

        for (int i = 0; i < keystrokes.length; i++)
        {
          KeyStroke k = keystrokes[i];
          Action a = keymap.getAction(k);

          // Keymaps nearer the pane are walked first, so a key keeps the name from its nearest
          // binding.
          if (!map.containsKey(k))
          {
            map.put(k, a.getValue(Action.NAME));
          }
        }

        m = m.getResolveParent();
      }

      // Restoring this keymap brings back the original bindings, because its only content is the
      // pane's old keymap as parent.
      savedState = keymap;
    }

    return map;
  }

  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError, which getKeyStrokes still
   * catches as a Throwable and answers with its keymap fallback.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
