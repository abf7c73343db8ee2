/*
 * A tool bar whose buttons can be switched in and out of keyboard focus with Alt+F8, bound for the
 * whole window at construction. The keystroke maps to an action key in the input map, and the
 * action map ties that key to toggleButtonFocus. disableDefaultKeyBinding and
 * enableDefaultKeyBinding remove and restore both entries.
 */
package com.dormelio.gui.component;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public class AccessibleToolBar
   extends JToolBar
{
   KeyStroke                  toggleFocusKeystroke;
   static final String        TOGGLE_FOCUS_ACTION_KEY = "toggle.focus.action";

   public AccessibleToolBar()
   {
      this(null, SwingConstants.HORIZONTAL);
   }

   public AccessibleToolBar(int orientation)
   {
      this(null, orientation);
   }

   public AccessibleToolBar(String name)
   {
      this(name, SwingConstants.HORIZONTAL);
   }

   public AccessibleToolBar(String name,
                            int orientation)
      throws IllegalArgumentException
   {
      super(name, orientation);
      // Must be assigned before enableDefaultKeyBinding runs, because that method uses it as the
      // input map key.
      toggleFocusKeystroke = KeyStroke.getKeyStroke(KeyEvent.VK_F8,
                                                    KeyEvent.ALT_DOWN_MASK);
      enableDefaultKeyBinding();
   }

   /**
    * Flips each button's own focusable flag rather than setting one shared state, so buttons that
    * differed before still differ afterwards. Components that are not AbstractButton are left
    * untouched.
    */
   public void toggleButtonFocus()
   {
      Component[] componentList = getComponents();
      for (Component component : componentList)
      {
         if (component instanceof AbstractButton)
         {
            AbstractButton btn = (AbstractButton) component;
            btn.setFocusable(!btn.isFocusable());
         }
      }
   }

   public void disableDefaultKeyBinding()
   {
      // Removes each entry only when it is present, undoing both halves of
      // enableDefaultKeyBinding.
      InputMap imap = getInputMap(WHEN_IN_FOCUSED_WINDOW);
      if (imap.get(toggleFocusKeystroke) != null)
         imap.remove(toggleFocusKeystroke);
      ActionMap amap = getActionMap();
      if (amap.get(TOGGLE_FOCUS_ACTION_KEY) != null)
         amap.remove(TOGGLE_FOCUS_ACTION_KEY);
   }

   public void enableDefaultKeyBinding()
   {
      InputMap imap = getInputMap(WHEN_IN_FOCUSED_WINDOW);
      // The window-wide condition makes the keystroke work while focus is anywhere in the
      // containing window, not only on the tool bar.
      imap.put(toggleFocusKeystroke, TOGGLE_FOCUS_ACTION_KEY);

      ActionMap amap = getActionMap();
      // Each call installs a new action object under the same key, replacing any earlier one.
      amap.put(TOGGLE_FOCUS_ACTION_KEY, new AbstractAction()
      {
         public void actionPerformed(ActionEvent e)
         {
            toggleButtonFocus();
         }
      });
   }
}
