package com.dormelio.groupware.appshare.module;

import com.dormelio.gui.component.KeyConfigPanel;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.IntKeyedCollection;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

/**
 * Defines a keystroke to be filtered. This class handles configuring and
 * storing the individual keystroke filters.
 */
class FilteredKeyStroke
        implements IntKeyedCollection.Element, Cloneable
{
   /** Master internationalization object */
   private static I18n i18n = new I18n(FilteredKeyStroke.class);

   /** keycode of the filtered key */
   private int keycode = 0;

   /** key modifiers of the filtered key */
   private int keymods = 0;

   /**
    * Instantiate an empty keystroke filter.
    */
   public FilteredKeyStroke()
   {
   }

   /**
    * Instantiate a keystroke filter
    *
    * @param   code    keycode to filter
    * @param   mods    key modifiers to filter
    */
   public FilteredKeyStroke(int code, int mods)
   {
      keycode = code;
      keymods = mods;
   }

   /**
    * Create a copy of this keystroke filter.
    *
    * @return  copy
    */
   public Object clone()
   {
      // Builds a fresh instance through the constructor, so clone never throws
      // CloneNotSupportedException and copies only keycode and keymods.
      return new FilteredKeyStroke(keycode, keymods);
   }

   /**
    * Return a key for this element, composed of the keycode and the key
    * modifiers.
    *
    * @return int      keycode and key modifiers, packed as follows:
    *                  <BR>low 16 bits:  keycode
    *                  <BR>upper bits: key modifiers
    */
   public int getKey()
   {
      // The keycode is assumed to fit in 16 bits; a larger code would overlap the modifier bits.
      // Example: keycode 127 with CTRL_MASK|ALT_MASK (2|8 = 10) gives (10 << 16) | 127 = 655487.
      return (keymods << 16) | keycode;
   }

   /**
    * Return the keystroke string for this keystroke filter.
    *
    * @return  keystroke string
    */
   public String getKeystroke()
   {
      return Platform.getKeystrokeText(keycode, keymods);
   }

   /**
    * Return the keystroke value.
    *
    * @return  keystroke string
    */
   public String toString()
   {
      return Platform.getKeystrokeText(keycode, keymods);
   }

   /**
    * Report back whether this is a valid filter.
    *
    * @return  true for valid
    */
   public boolean isValid()
   {
      // A keycode of 0 marks a filter that was never configured or a property that did not decode.
      return keycode != 0;
   }

   /**
    * Encode the keystroke for storing as a preference property.
    *
    * @return  preference property
    */
   public String encodeProperty()
   {
      // The format is "code|mods", e.g. "127|10"; decodeProperty reverses it.
      return keycode + "|" + keymods;
   }

   /**
    * Updates this keystroke from the given preference property.
    *
    * @param   prop    preference property
    */
   public void decodeProperty(String prop)
   {
      // Both fields are cleared first, so a value with no bar, or with the bar as its first
      // character, leaves an invalid key.
      keycode = 0;
      keymods = 0;
      int pos = prop.indexOf("|");
      if (pos > 0) {
         // A non-numeric part throws NumberFormatException to the caller; parseSet catches it and
         // drops that token.
         keycode = Integer.parseInt(prop.substring(0, pos));
         keymods = Integer.parseInt(prop.substring(pos + 1));
      }
   }

   /**
    * Show the configuration dialog and update this keystroke from the user's
    * changes.
    *
    * @param   parent  dialog parent
    *
    * @return  true if the user pressed OK
    */
   public boolean showConfigureDialog(Component parent)
   {
      KeyConfigPanel content = new KeyConfigPanel(keycode, keymods);
      int which = ModalDialog.showOptionDialog(
         parent,
         content,
         i18n.getString("AppShareBean.FilterKey.configTitle"),
         JOptionPane.OK_CANCEL_OPTION,
         JOptionPane.DEFAULT_OPTION,
         null,
         null,
         null,
         content.getPrimaryComponent()
      );

      // 0 is the OK choice. Cancelling or closing the dialog leaves both fields untouched.
      if (which != 0) {
         return false;
      }

      keycode = content.getKeyCode();
      keymods = content.getKeyModifiers();
      return true;
   }

   /**
    * Encode the set of keystrokes for storing as a preference property.
    *
    * @param  keys  keystrokes to format
    *
    * @return  preference property
    */
   public static String formatSet(ArrayList keys)
   {
      StringBuffer b = new StringBuffer(256);
      for (Iterator it = keys.iterator(); it.hasNext();) {
         FilteredKeyStroke key = (FilteredKeyStroke)it.next();
         // Entries are joined with commas and no trailing comma; an empty list yields an empty
         // string.
         if (b.length() > 0) {
            b.append(",");
         }
         b.append(key.encodeProperty());
      }
      return b.toString();
   }

   /**
    * Parse a preference property and reconstruct the keystrokes.
    *
    * @param   data    preference property
    *
    * @return  keystrokes
    */
   public static ArrayList parseSet(String data)
   {
      ArrayList keys = new ArrayList();
      // StringTokenizer skips empty tokens, so an empty string or repeated commas give no entries.
      // A token without a bar still adds a key, with keycode 0.
      StringTokenizer parser = new StringTokenizer(data, ",");
      while (parser.hasMoreTokens()) {
         String encoded = parser.nextToken();
         try {
            FilteredKeyStroke key = new FilteredKeyStroke();
            key.decodeProperty(encoded);
            keys.add(key);
         }
         catch (Throwable t) {
            // A token that fails to parse is logged and skipped, and the remaining tokens are
            // still read.
            Debug.exception(
               FilteredKeyStroke.class,
               "parseSet",
               t,
               true,
               "KeyStroke=" + encoded);
         }
      }
      return keys;
   }

   /**
    * Make the default set of keystroke filters for the current platform.
    *
    * @return  ArrayList of FilteredKeyStrokes
    */
   public static ArrayList makeDefaultSet()
   {
      ArrayList keys = new ArrayList();
      // Platform codes other than 1, 2 and 3 get an empty default set.
      switch (Platform.getPlatform()) {
         case 1:
            keys.add(new FilteredKeyStroke(KeyEvent.VK_DELETE, InputEvent.CTRL_MASK | InputEvent.ALT_MASK));
            break;

         case 2:
            keys.add(new FilteredKeyStroke(KeyEvent.VK_ESCAPE, InputEvent.META_MASK | InputEvent.ALT_MASK));
            keys.add(new FilteredKeyStroke(KeyEvent.VK_Q, InputEvent.SHIFT_MASK | InputEvent.META_MASK));
            keys.add(new FilteredKeyStroke(KeyEvent.VK_Q,
                  InputEvent.SHIFT_MASK | InputEvent.META_MASK | InputEvent.ALT_MASK));
            break;

         case 3:
            keys.add(new FilteredKeyStroke(KeyEvent.VK_DELETE, InputEvent.CTRL_MASK | InputEvent.ALT_MASK));
            keys.add(new FilteredKeyStroke(KeyEvent.VK_BACK_SPACE, InputEvent.CTRL_MASK | InputEvent.ALT_MASK));
            break;
      }
      return keys;
   }
}
