package com.dormelio.gui.component;

import com.dormelio.gui.GUIDebug;
import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.swing.CMenu;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BoxLayout;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

/**
 * A panel to set a particular key and modifiers.  The panel includes a text
 * field which displays the interpreted key name and checkboxes to indicate the
 * presence of common modifier keys.  A menu button is offered next to the text
 * field which contains names of keys that might not be convenient to type.
 */
@SuppressWarnings("UnusedDeclaration")
public class KeyConfigPanel
   extends
      JPanel
{
////////
// Normal key code names:
//
   private static final int[] KEY_CODES = {
      findKeyCode("VK_ACCEPT"),
      findKeyCode("VK_AGAIN"),
      KeyEvent.VK_BACK_SPACE,          /*    8   0x08   */
      KeyEvent.VK_CANCEL,              /*    3   0x03   */
      KeyEvent.VK_CLEAR,               /*   12   0x0C   */
      findKeyCode("VK_COPY"),
      findKeyCode("VK_CUT"),
      KeyEvent.VK_DELETE,              /*  127   0x7F   */
      KeyEvent.VK_END,                 /*   35   0x23   */
      KeyEvent.VK_ENTER,               /*   10   0x0A   */
      KeyEvent.VK_ESCAPE,              /*   27   0x1B   */
      KeyEvent.VK_FINAL,               /*   24   0x18   */
      KeyEvent.VK_HELP,                /*  156   0x9C   */
      KeyEvent.VK_HOME,                /*   36   0x24   */
      KeyEvent.VK_INSERT,              /*  155   0x9B   */
      KeyEvent.VK_PAGE_DOWN,           /*   34   0x22   */
      KeyEvent.VK_PAGE_UP,             /*   33   0x21   */
      findKeyCode("VK_PASTE"),
      KeyEvent.VK_PAUSE,               /*   19   0x13   */
      KeyEvent.VK_PRINTSCREEN,         /*  154   0x9A   */
      KeyEvent.VK_SCROLL_LOCK,         /*  145   0x91   */
      KeyEvent.VK_TAB,                 /*    9   0x09   */
      findKeyCode("VK_UNDO"),
      KeyEvent.VK_UP,                  /*   38   0x26   */
      KeyEvent.VK_DOWN,                /*   40   0x28   */
      KeyEvent.VK_LEFT,                /*   37   0x25   */
      KeyEvent.VK_RIGHT,               /*   39   0x27   */
   };

//////////
// Function keys:
//
   private static final int[] PF_KEY_CODES = {
      KeyEvent.VK_F1,                  /*  112  0x70   */
      KeyEvent.VK_F2,                  /*  113  0x71   */
      KeyEvent.VK_F3,                  /*  114  0x72   */
      KeyEvent.VK_F4,                  /*  115  0x73   */
      KeyEvent.VK_F5,                  /*  116  0x74   */
      KeyEvent.VK_F6,                  /*  117  0x75   */
      KeyEvent.VK_F7,                  /*  118  0x76   */
      KeyEvent.VK_F8,                  /*  119  0x77   */
      KeyEvent.VK_F9,                  /*  120  0x78   */
      KeyEvent.VK_F10,                 /*  121  0x79   */
      KeyEvent.VK_F11,                 /*  122  0x7A   */
      KeyEvent.VK_F12,                 /*  123  0x7B   */
      findKeyCode("VK_F13"),
      findKeyCode("VK_F14"),
      findKeyCode("VK_F15"),
      findKeyCode("VK_F16"),
      findKeyCode("VK_F17"),
      findKeyCode("VK_F18"),
      findKeyCode("VK_F19"),
      findKeyCode("VK_F20"),
      findKeyCode("VK_F21"),
      findKeyCode("VK_F22"),
      findKeyCode("VK_F23"),
      findKeyCode("VK_F24"),
   };

//////////
// Number pad keys:
//
   private static final int[] NUMPAD_KEY_CODES = {
      KeyEvent.VK_NUMPAD0,             /*   96   0x60   */
      KeyEvent.VK_NUMPAD1,             /*   97   0x61   */
      KeyEvent.VK_NUMPAD2,             /*   98   0x62   */
      KeyEvent.VK_NUMPAD3,             /*   99   0x63   */
      KeyEvent.VK_NUMPAD4,             /*  100   0x64   */
      KeyEvent.VK_NUMPAD5,             /*  101   0x65   */
      KeyEvent.VK_NUMPAD6,             /*  102   0x66   */
      KeyEvent.VK_NUMPAD7,             /*  103   0x67   */
      KeyEvent.VK_NUMPAD8,             /*  104   0x68   */
      KeyEvent.VK_NUMPAD9,             /*  105   0x69   */
      KeyEvent.VK_ADD,                 /*  107   0x6B   */
      KeyEvent.VK_SUBTRACT,            /*  109   0x6D   */
      KeyEvent.VK_MULTIPLY,            /*  106   0x6A   */
      KeyEvent.VK_DIVIDE,              /*  111   0x6F   */
      KeyEvent.VK_DECIMAL,             /*  110   0x6E   */
      findKeyCode("VK_SEPARATOR"),
      findKeyCode("VK_KP_DOWN"),
      findKeyCode("VK_KP_LEFT"),
      findKeyCode("VK_KP_RIGHT"),
      findKeyCode("VK_KP_UP"),

//////////
// Additional number pad keys:
//
      KeyEvent.VK_NUM_LOCK             /*  144   0x90   */
   };

//////////
// Modifier keys (not normally configured):
//
   private static final int[] MODIFIER_KEY_CODES = {
      KeyEvent.VK_ALT,                 /*   18   0x12   */
      KeyEvent.VK_ALT_GRAPH,           /* 65406  0xFF7E   */
      KeyEvent.VK_CONTROL,             /*   17   0x11   */
      KeyEvent.VK_META,                /*  157   0x9D   */
      KeyEvent.VK_SHIFT,               /*   16   0x10   */
   };

   /**
    * Looks up a KeyEvent constant by name at run time, so names this runtime lacks leave no
    * compile-time reference. Any failure, such as a missing field, gives 0. Entries of 0 are
    * skipped when the menus are built.
    */
   private static final int findKeyCode(final String name)
   {
      try
      {
         return KeyEvent.class.getField(name).getInt(null);
      }
      catch (Throwable t)
      {
         return 0;
      }
   }

   /**
    * Only Shift, Control, Alt and Meta count here. Alt Graph is not checked, so a key press of Alt
    * Graph is taken as the key itself.
    */
   public static boolean isModifierKey(final int code)
   {
      if (code == KeyEvent.VK_SHIFT)
      {
         return true;
      }
      else if (code == KeyEvent.VK_CONTROL)
      {
         return true;
      }
      else if (code == KeyEvent.VK_ALT)
      {
         return true;
      }
      else if (code == KeyEvent.VK_META)
      {
         return true;
      }
      else
      {
         return false;
      }
   }

// Instance data

   /** Internationalized strings. */
   protected static I18n i18n = I18n.create(new Object(){});

   /** The field where the key is displayed. */
   protected JTextField keyField = new JTextField();

   /** The button to pop up the special key configuration menu. */
   protected JButton keyMenuBtn =
      new JButton(i18n.getIcon("KeyConfigPanel.keyMenuIcon"));

   /** The popup menu to define special keys. */
   protected JPopupMenu keyPopupMenu =
      new CPopupMenu(i18n.getString(StringsProperties.KEYCONFIGPANEL_KEYMENU));

   /** The meta key modifier. */
   protected JCheckBox metaKey = null;

   /** The shift key modifier. */
   protected JCheckBox shiftKey = null;

   /** The control key modifier. */
   protected JCheckBox controlKey = null;

   /** The alternate menu modifier. */
   protected JCheckBox altKey = null;

   /** The current key code. */
   protected int keyCode = 0;

// Constructors
   /**
    * Creates a new KeyConfigPanel object.
    *
    * @param  code                Defines the initial key code
    * @param  mods                Defines the initial key modifiers
    * @param  includeModifierKeys Indicates whether the extended menu should be
    *                             offered to define modifier key shortcuts
    */
   public KeyConfigPanel(final int code, final int mods,
                         final boolean includeModifierKeys)
   {
      super();
      // Stacks the single key panel vertically. The layout is set directly on the superclass
      // instance.
      super.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

      // Must run before setKeyCode and setKeyMods, because those use the text field and the
      // checkboxes, which stay null until this call creates them.
      initKeyConfigPanel(includeModifierKeys);
      setKeyCode(code);
      setKeyMods(mods);
   }

   /**
    * Creates a new KeyConfigPanel object.
    *
    * @param  code Defines the initial key code
    * @param  mods Defines the initial key modifiers
    */
   public KeyConfigPanel(final int code, final int mods)
   {
      this(code, mods, false);
   }

   /**
    * Creates a new KeyConfigPanel object.
    *
    * @param  includeModifierKeys Indicates whether the extended menu should be
    *                             offered to define modifier key shortcuts
    */
   public KeyConfigPanel(final boolean includeModifierKeys)
   {
      // Code 0 with no modifiers shows the "no key" name.
      this(0, 0, includeModifierKeys);
   }

   /**
    * Creates a new KeyConfigPanel object.
    */
   public KeyConfigPanel()
   {
      this(0, 0, false);
   }

// Operations

   /**
    * Returns the component required to receive the initial focus.
    *
    * @return  The primary component for this panel
    */
   public Component getPrimaryComponent()
   {
      return keyField;
   }

   /**
    * Returns the current key code.
    *
    * @return  The current key code represented in this panel
    * @see     KeyStroke
    */
   public int getKeyCode()
   {
      return keyCode;
   }

   /**
    * Returns the current key modifiers.
    *
    * @return  The current key modifiers represented in this panel
    * @see     KeyStroke
    */
   public int getKeyModifiers()
   {
      // Builds the same *_MASK bits that setKeyMods reads, so a value read here can be set back
      // unchanged.
      int mods = 0;

      if (metaKey.isSelected())
      {
         mods |= KeyEvent.META_MASK;
      }

      if (shiftKey.isSelected())
      {
         mods |= KeyEvent.SHIFT_MASK;
      }

      if (controlKey.isSelected())
      {
         mods |= KeyEvent.CTRL_MASK;
      }

      if (altKey.isSelected())
      {
         mods |= KeyEvent.ALT_MASK;
      }

      return mods;
   }

   /**
    * Changes the displayed key code.
    *
    * @param  code The code to set
    */
   public void setKeyCode(final int code)
   {
      keyCode = code;

      String keyName = null;

      // Code 0 (VK_UNDEFINED) shows the localized "no key" text instead of asking GuiUtils for a
      // name.
      if (code == 0)
      {
         keyName = i18n.getString(StringsProperties.KEYCONFIGPANEL_NOKEYNAME);
      }
      else
      {
         keyName = GuiUtils.getKeyName(code);
      }

      keyField.setText(keyName);

      // Puts the caret after the last character of the name. The text length is always a valid
      // caret position.
      keyField.setCaretPosition(keyName.length());
   }

   /**
    * Changes the displayed key modifiers.
    *
    * @param  mods The modifiers to set
    */
   public void setKeyMods(final int mods)
   {
      // Tests only the older *_MASK bits. A value carrying only *_DOWN_MASK bits selects no
      // checkbox.
      metaKey.setSelected((mods & KeyEvent.META_MASK) != 0);
      shiftKey.setSelected((mods & KeyEvent.SHIFT_MASK) != 0);
      controlKey.setSelected((mods & KeyEvent.CTRL_MASK) != 0);
      altKey.setSelected((mods & KeyEvent.ALT_MASK) != 0);
   }

   /**
    * Performs the UI initialization.
    */
   private void initKeyConfigPanel(final boolean includeModKeys)
   {
      shiftKey = new JCheckBox(i18n.getString(StringsProperties.KEYCONFIGPANEL_SHIFTKEYCHECKBOX));
      shiftKey.setToolTipText(i18n.getString(StringsProperties.KEYCONFIGPANEL_SHIFTKEYCHECKBOXTIP));

      controlKey = new JCheckBox(i18n.getString(StringsProperties.KEYCONFIGPANEL_CONTROLKEYCHECKBOX));
      controlKey.setToolTipText(i18n
                                   .getString(StringsProperties.KEYCONFIGPANEL_CONTROLKEYCHECKBOXTIP));

      // Platform 2 gets the MAC_ meta and alt labels, platform 1 the WIN_ meta label, and any
      // other value the generic labels. Each branch must create both metaKey and altKey, because
      // later code uses both without null checks.
      if (Platform.getPlatform() == Platform.PLATFORM_MACINTOSH)
      {
         metaKey = new JCheckBox(i18n.getString(StringsProperties.KEYCONFIGPANEL_MAC_METAKEYCHECKBOX));
         metaKey.setToolTipText(i18n.getString(StringsProperties.KEYCONFIGPANEL_MAC_METAKEYCHECKBOXTIP));

         altKey = new JCheckBox(i18n.getString(StringsProperties.KEYCONFIGPANEL_MAC_ALTKEYCHECKBOX));
         altKey.setToolTipText(i18n.getString(StringsProperties.KEYCONFIGPANEL_MAC_ALTKEYCHECKBOXTIP));
      }
      else if (Platform.getPlatform() == Platform.PLATFORM_WINDOWS)
      {
         metaKey = new JCheckBox(i18n.getString(StringsProperties.KEYCONFIGPANEL_WIN_METAKEYCHECKBOX));
         metaKey.setToolTipText(
            i18n.getString(StringsProperties.KEYCONFIGPANEL_WIN_METAKEYCHECKBOXTIP));

         altKey = new JCheckBox(i18n.getString(StringsProperties.KEYCONFIGPANEL_ALTKEYCHECKBOX));
         altKey.setToolTipText(i18n.getString(StringsProperties.KEYCONFIGPANEL_ALTKEYCHECKBOXTIP));
      }
      else
      {
         metaKey = new JCheckBox(i18n.getString(StringsProperties.KEYCONFIGPANEL_METAKEYCHECKBOX));
         metaKey.setToolTipText(i18n.getString(StringsProperties.KEYCONFIGPANEL_METAKEYCHECKBOXTIP));

         altKey = new JCheckBox(i18n.getString(StringsProperties.KEYCONFIGPANEL_ALTKEYCHECKBOX));
         altKey.setToolTipText(i18n.getString(StringsProperties.KEYCONFIGPANEL_ALTKEYCHECKBOXTIP));
      }

      // Look-and-feel 502 gets a wider button margin. All others get 1 pixel on each side.
      if (Platform.getLAF() == Platform.LAF_AQUA)
      {
         keyMenuBtn.setMargin(new Insets(7, 6, 7, 6));
      }
      else
      {
         keyMenuBtn.setMargin(new Insets(1, 1, 1, 1));
      }

      keyMenuBtn.setFocusPainted(true);
      keyMenuBtn.setToolTipText(i18n.getString(StringsProperties.KEYCONFIGPANEL_KEYMENUTIP));
      keyMenuBtn.addActionListener(new ActionListener()
      {
         public void actionPerformed(final ActionEvent ev)
         {
            ButtonModel mod = keyMenuBtn.getModel();

            // Opens only while the model is armed and the menu is not already showing, so a
            // repeated action does not show it again.
            if (mod.isArmed() && !keyPopupMenu.isVisible())
            {
               // Shows the menu near the button's right edge at mid-height. For a 24x20 button
               // this is (22, 10).
               int x = keyMenuBtn.getWidth() - 2;
               int y = keyMenuBtn.getHeight() / 2;

               keyPopupMenu.show(keyMenuBtn, x, y);
            }
         }
      });

      // Records each pressed key as the configured key, together with the modifiers held at the
      // time.
      KeyListener keyHandler =
         new KeyAdapter()
         {
            public void keyPressed(final KeyEvent e)
            {
               if (GUIDebug.KEY_CFG_EVENT.show())
               {
                  LogSupport.message(this, "keyPressed", e.paramString());
               }

               final int key = e.getKeyCode();
               // getModifiers returns the older *_MASK bits, which matches what setKeyMods
               // expects.
               final int mod = e.getModifiers();

               // A key the toolkit cannot identify clears both the key and the modifiers.
               if (key == KeyEvent.VK_UNDEFINED)
               {
                  // Reset to no key
                  setKeyCode(KeyEvent.VK_UNDEFINED);
                  setKeyMods(0);
               }
               else if (key == KeyEvent.VK_ENTER && mod == 0)
               {
                  // Reject ENTER key
                  return;
               }
               else if (key == KeyEvent.VK_ESCAPE && mod == 0)
               {
                  // Reject ESCAPE key
                  return;
               }
               else if (!isModifierKey(key)) // Don't handle modifier keys
               {
                  // The new key and modifiers are applied in a later event-thread task, not inside
                  // this key event. key and mod are final so the task can capture them.
                  SwingRunnerSupport.invokeLater(new Runnable()
                  {
                     public void run()
                     {
                        setKeyCode(key);
                        setKeyMods(mod);
                     }
                  });
               }

               // Modifier-only presses reach here as well, so they are consumed without being
               // recorded.
               e.consume();
            }
         };

      // With no keymap the field has no key bindings, so typing does not edit the text. The shown
      // name comes only from setKeyCode.
      keyField.setKeymap(null);
      keyField.setColumns(12);
      keyField.setToolTipText(i18n.getString(StringsProperties.KEYCONFIGPANEL_KEYFIELDTIP));
      keyField.addKeyListener(keyHandler);
      // The popup trigger is checked on both press and release because platforms differ on which
      // one reports it. The menu opens at the menu button, not at the mouse position.
      keyField.addMouseListener(new MouseAdapter()
      {
         /**
          * Invoked when a mouse button has been pressed on a component.
          *
          * @param  ev The mouse event that invoked the method
          */
         public void mousePressed(final MouseEvent ev)
         {
            checkPopup(ev);
         }

         /**
          * Invoked when a mouse button has been released on a component.
          *
          * @param  ev The mouse event that invoked the method
          */
         public void mouseReleased(final MouseEvent ev)
         {
            checkPopup(ev);
         }

         private void checkPopup(final MouseEvent ev)
         {
            if (ev.isPopupTrigger() && !keyPopupMenu.isVisible())
            {
               int x = keyMenuBtn.getWidth() - 2;
               int y = keyMenuBtn.getHeight() / 2;

               keyPopupMenu.show(keyMenuBtn, x, y);
            }
         }
      });

      // The first entry is the "no key" item, code 0, which clears the key when chosen.
      addMenuKey(keyPopupMenu, 0);

      // Zero entries are names this runtime's KeyEvent does not define.
      for (int i = 0; i < KEY_CODES.length; i++)
      {
         final int itemKeyCode = KEY_CODES[i];

         if (itemKeyCode != 0)
         {
            addMenuKey(keyPopupMenu, itemKeyCode);
         }
      }

      // Only one separator is added, placed before whichever submenu comes first. Later submenus
      // follow with no separator between them.
      boolean hasSep = false;

      boolean hasPFs = false;

      JMenu pfKeyMenu =
         new CMenu(i18n.getString(StringsProperties.KEYCONFIGPANEL_FUNCTIONKEYMENU));

      for (int i = 0; i < PF_KEY_CODES.length; i++)
      {
         final int itemKeyCode = PF_KEY_CODES[i];

         // A submenu is attached only if at least one of its keys produced a name, so an empty
         // submenu is never shown.
         if ((itemKeyCode != 0) && addMenuKey(pfKeyMenu, itemKeyCode))
         {
            hasPFs = true;
         }
      }

      if (hasPFs)
      {
         if (!hasSep)
         {
            keyPopupMenu.addSeparator();
            hasSep = true;
         }

         keyPopupMenu.add(pfKeyMenu);
      }

      boolean hasPadKeys = false;

      JMenu padKeyMenu =
         new CMenu(i18n.getString(StringsProperties.KEYCONFIGPANEL_NUMPADKEYMENU));

      for (int i = 0; i < NUMPAD_KEY_CODES.length; i++)
      {
         final int itemKeyCode = NUMPAD_KEY_CODES[i];

         if ((itemKeyCode != 0) && addMenuKey(padKeyMenu, itemKeyCode))
         {
            hasPadKeys = true;
         }
      }

      if (hasPadKeys)
      {
         if (!hasSep)
         {
            keyPopupMenu.addSeparator();
            hasSep = true;
         }

         keyPopupMenu.add(padKeyMenu);
      }

      // The modifier-key submenu is built only when the constructor asked for it.
      if (includeModKeys)
      {
         boolean hasModKeys = false;

         JMenu modKeyMenu = new CMenu(i18n.getString(StringsProperties.KEYCONFIGPANEL_MODKEYMENU));

         for (int i = 0; i < MODIFIER_KEY_CODES.length; i++)
         {
            final int itemKeyCode = MODIFIER_KEY_CODES[i];

            if ((itemKeyCode != 0) && addMenuKey(modKeyMenu, itemKeyCode))
            {
               hasModKeys = true;
            }
         }

         if (hasModKeys)
         {
            if (!hasSep)
            {
               keyPopupMenu.addSeparator();
               hasSep = true;
            }

            keyPopupMenu.add(modKeyMenu);
         }
      }

      // The menu button and the text field share the first row, and the field takes all spare
      // width. gridwidth stays REMAINDER after that, so each checkbox gets its own full-width row.
      JPanel keyPanel = new JPanel(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();

      gbc.fill = GridBagConstraints.HORIZONTAL;
      // 8 pixels above and 12 below separate the key row from the checkboxes, which are then
      // packed with no vertical inset.
      gbc.insets = new Insets(8, 3, 12, 3);
      gbc.anchor = GridBagConstraints.WEST;
      gbc.weightx = 0.0;
      keyPanel.add(keyMenuBtn, gbc);

      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.weightx = 1.0;
      keyPanel.add(keyField, gbc);

      gbc.insets = new Insets(0, 3, 0, 3);
      keyPanel.add(metaKey, gbc);
      keyPanel.add(shiftKey, gbc);
      keyPanel.add(controlKey, gbc);
      keyPanel.add(altKey, gbc);

      add(keyPanel);
   }

   /**
    * Adds the key code to the menu.
    *
    * @param  menu        The menu to receive the menu item
    * @param  itemKeyCode The key code to add
    *
    * @return  true if the key code was added successfully
    */
   private boolean addMenuKey(final JPopupMenu menu, final int itemKeyCode)
   {
      // JPopupMenu and JMenu do not share an add(String) method, hence two overloads with the same
      // body. A key with no name is left out and reported as false.
      final String keyName = getKeyName(itemKeyCode);

      if (keyName == null)
      {
         return false;
      }

      final JMenuItem item = menu.add(keyName);

      addListener(item, itemKeyCode);

      return true;
   }

   /**
    * Adds the key code to the menu.
    *
    * @param  menu        The menu to receive the menu item
    * @param  itemKeyCode The key code to add
    *
    * @return  true if the key code was added successfully
    */
   private boolean addMenuKey(final JMenu menu, final int itemKeyCode)
   {
      final String keyName = getKeyName(itemKeyCode);

      if (keyName == null)
      {
         return false;
      }

      final JMenuItem item = menu.add(keyName);

      addListener(item, itemKeyCode);

      return true;
   }

   /**
    * Returns the human readable key name for the specified key code.
    *
    * @param   itemKeyCode The key code to get the name from
    *
    * @return  The key name for the code, or null if it cannot be determined
    */
   private static String getKeyName(final int itemKeyCode)
   {
      // Returns the "no key" text for code 0, or the keystroke text with no modifiers for any
      // other code. Anything thrown while getting the name yields null.
      String keyName = null;

      try
      {
         if (itemKeyCode == KeyEvent.VK_UNDEFINED)
         {
            keyName = i18n.getString(StringsProperties.KEYCONFIGPANEL_NOKEYNAME);
         }
         else
         {
            keyName = GuiUtils.getKeystrokeText(itemKeyCode, 0);
         }
      }
      catch (Throwable ignored)
      {
         // No name available; the key is left out of the menu
      }

      return keyName;
   }

   /**
    * Add the action listener to the menu item.
    *
    * @param  item The menu item to receive the action
    * @param  code The key code that the item represents
    */
   private void addListener(final JMenuItem item, final int code)
   {
      // Choosing a menu item changes only the key code. The modifier checkboxes keep their state.
      item.addActionListener(new ActionListener()
      {
         public void actionPerformed(final ActionEvent ev)
         {
            setKeyCode(code);
         }
      });
   }
}
