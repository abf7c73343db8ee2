/*
 * Lets a user pick one key code plus Shift, Control, Alt and Meta modifier flags for a keyboard
 * shortcut, using a text field, a button that opens a key menu, and four checkboxes. The key can
 * be set by pressing it while the field has focus, by choosing it from the popup menu, or by
 * calling setKeyCode. The modifiers come from the checkboxes and are read and written as legacy
 * java.awt.Event mask bits. The popup menu is built once from static key-code tables. Codes looked
 * up by name become 0 when the running KeyEvent class lacks that constant, and those entries are
 * dropped. The current key is held in the keyCode field, and every input path updates it through
 * setKeyCode so the field text stays in step with it.
 */
package com.dormelio.gui;

import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.awt.Event;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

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
 * JPanel providing fields, buttons, and widgets to configure the modifiers and
 * key for a key accelerator.
 * <p>
 * This class does not have any upfront knowledge of what actions it may configure.
 * It just provides a way to select any key <i>other than</i> SHIFT, CONTROL, ALT,
 * and META, which are provided as modifiers.
 */

public class KeyConfigPanel extends JPanel
{
    // key codes looked up by name are skipped when unavailable (0)
    private static final int[] KEY_CODES =
    {
	findKeyCode("VK_ACCEPT"),
	findKeyCode("VK_AGAIN"),
	KeyEvent.VK_BACK_SPACE,
	KeyEvent.VK_CANCEL,
	KeyEvent.VK_CLEAR,
	findKeyCode("VK_COPY"),
	findKeyCode("VK_CUT"),
	KeyEvent.VK_DELETE,
	KeyEvent.VK_END,
	KeyEvent.VK_ENTER,
	KeyEvent.VK_ESCAPE,
	KeyEvent.VK_FINAL,
	KeyEvent.VK_HELP,
	KeyEvent.VK_HOME,
	KeyEvent.VK_INSERT,
	KeyEvent.VK_PAGE_DOWN,
	KeyEvent.VK_PAGE_UP,
	findKeyCode("VK_PASTE"),
	KeyEvent.VK_PAUSE,
	KeyEvent.VK_PRINTSCREEN,
	KeyEvent.VK_SCROLL_LOCK,
	KeyEvent.VK_TAB,
	findKeyCode("VK_UNDO"),
	KeyEvent.VK_UP,
	KeyEvent.VK_DOWN,
	KeyEvent.VK_LEFT,
	KeyEvent.VK_RIGHT,
    };

    /**
     * Function keys F1 to F24 for the function-key submenu; F13 and above are looked up by name,
     * so on a runtime without them the entries are 0 and no menu item is made for them.
     */
    private static final int[] PF_KEY_CODES =
    {
        KeyEvent.VK_F1, KeyEvent.VK_F2, KeyEvent.VK_F3, KeyEvent.VK_F4,
        KeyEvent.VK_F5, KeyEvent.VK_F6, KeyEvent.VK_F7, KeyEvent.VK_F8,
	KeyEvent.VK_F9, KeyEvent.VK_F10, KeyEvent.VK_F11, KeyEvent.VK_F12,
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

    /**
     * Numeric keypad keys for the keypad submenu; the separator and the keypad arrow keys are
     * looked up by name and dropped when they come back as 0.
     */
    private static final int[] NUMPAD_KEY_CODES =
    {
	KeyEvent.VK_NUMPAD0,
	KeyEvent.VK_NUMPAD1,
	KeyEvent.VK_NUMPAD2,
	KeyEvent.VK_NUMPAD3,
	KeyEvent.VK_NUMPAD4,
	KeyEvent.VK_NUMPAD5,
	KeyEvent.VK_NUMPAD6,
	KeyEvent.VK_NUMPAD7,
	KeyEvent.VK_NUMPAD8,
	KeyEvent.VK_NUMPAD9,
        KeyEvent.VK_ADD,
        KeyEvent.VK_SUBTRACT,
        KeyEvent.VK_MULTIPLY,
        KeyEvent.VK_DIVIDE,
        KeyEvent.VK_DECIMAL,
	findKeyCode("VK_SEPARATOR"),
	findKeyCode("VK_KP_DOWN"),
	findKeyCode("VK_KP_LEFT"),
	findKeyCode("VK_KP_RIGHT"),
	findKeyCode("VK_KP_UP"),
	KeyEvent.VK_NUM_LOCK,
    };

    /**
     * Keys offered in the modifier submenu, which is built only when the panel is constructed with
     * includeModKeys true; choosing one stores the modifier key itself as the key code.
     */
    private static final int[] MODIFIER_KEY_CODES =
    {
        KeyEvent.VK_ALT,
        KeyEvent.VK_ALT_GRAPH,
        KeyEvent.VK_CONTROL,
        KeyEvent.VK_META,
        KeyEvent.VK_SHIFT,
    };

    /**
     * Reads the named public static int constant of KeyEvent by reflection and caches the Class in
     * keyEventClass on the first call. Any failure, including an unknown field name, yields 0,
     * which the menu builders treat as "skip". It runs while the tables above are statically
     * initialized, before keyEventClass's declaration is reached. This works because that field
     * has no initializer, so it keeps the value the first call stored.
     */
    private static final int findKeyCode(String name)
    {
	try
	{
	    Field f = keyEventClass == null ?
		(keyEventClass =
		 classForName("java.awt.event.KeyEvent")).getField(name) :
		keyEventClass.getField(name);
	    
	    return f.getInt(null);
	}
	catch (Throwable ignored)
	{
	    return 0;
	}
    }

    /**
     * True only for Shift, Control, Alt and Meta; other codes, Alt Graph included, return false.
     * The key listener uses this to ignore presses of these keys, so holding a modifier while
     * pressing a key records only the non-modifier key.
     */
    public static boolean isModifierKey(int keyCode)
    {
        if (keyCode == KeyEvent.VK_SHIFT) return true;
        if (keyCode == KeyEvent.VK_CONTROL) return true;
        if (keyCode == KeyEvent.VK_ALT) return true;
        if (keyCode == KeyEvent.VK_META) return true;
        return false;
    }
    
    /**
     * Must stay declared above keyMenuBtn, because field initializers run in order and the
     * button's icon is fetched through i18n.
     */
    protected I18n i18n = I18n.create(this);

    protected JTextField keyField = new JTextField();
    protected JButton keyMenuBtn = new JButton(i18n.getIcon("KeyConfigPanel.keyMenuIcon"));
    /**
     * Filled by initKeyConfigPanel with the top-level keys and the submenus, and shown by
     * keyMenuBtn's action listener.
     */
    protected JPopupMenu keyPopupMenu = new CPopupMenu("Select Key");

    // modifiers
    protected JCheckBox metaKey = null;
    /**
     * All four checkboxes are created in initKeyConfigPanel and stay null until then, so
     * getKeyModifiers and setKeyMods depend on it having run.
     */
    protected JCheckBox shiftKey = null;
    protected JCheckBox controlKey = null;
    protected JCheckBox altKey = null;
    
    /**
     * Current key, with 0 meaning no key; it is assigned only inside setKeyCode, and the modifiers
     * are kept in the checkboxes rather than folded into this value.
     */
    protected int keyCode = 0;

    // construct with null shortcut
    public KeyConfigPanel()
    {
        // Zero key and zero modifiers give an empty shortcut, shown with the localized no-key
        // label, and no modifier submenu is built.
        this(0, 0, false);
    }

    // construct with null shortcut
    public KeyConfigPanel(boolean includeModKeys)
    {
        this(0, 0, includeModKeys);
    }

    // construct with provided code and modifiers
    public KeyConfigPanel(int keyCode, int keyMods)
    {
        this(keyCode, keyMods, false);
    }
    
    /**
     * The components must exist before the setters run, since setKeyMods writes to checkboxes that
     * initKeyConfigPanel creates.
     */
    public KeyConfigPanel(int keyCode, int keyMods, boolean includeModKeys)
    {
	super.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        initKeyConfigPanel(includeModKeys);
        setKeyCode(keyCode);
        setKeyMods(keyMods);
    }

    /**
     * The key field, for callers that want to give the panel focus; key presses are captured only
     * while this field has focus, because the key listener is attached only to it.
     */
    public Component getPrimaryComponent() { return keyField; }

    // provide shortcut access to the panel's values
    public int getKeyCode() { return keyCode; }
    
    /**
     * Builds the mask from the checkbox states using the same Event bits that setKeyMods reads, so
     * a set followed by a get round-trips. For example, with Shift and Control ticked the result
     * is SHIFT_MASK | CTRL_MASK, and the unticked Meta and Alt add nothing.
     */
    public int getKeyModifiers()
    {
        // build keymods
        int keyMods = 0;

        if (metaKey.isSelected()) keyMods |= Event.META_MASK;
        if (shiftKey.isSelected()) keyMods |= Event.SHIFT_MASK;
        if (controlKey.isSelected()) keyMods |= Event.CTRL_MASK;
        if (altKey.isSelected()) keyMods |= Event.ALT_MASK;

        return keyMods;
    }

    // provide shortcut access to change the panel's values
    public void setKeyCode(int keyCode)
    {
	this.keyCode = keyCode;

	String keyName = null;

	// Zero shows the localized no-key label instead of asking KeyEvent for the text of code 0.
	if (keyCode == 0)
	    keyName = i18n.getString("KeyConfigPanel.noKeyName");
	else
	    keyName = KeyEvent.getKeyText(keyCode);

        keyField.setText(keyName);

        // Puts the caret after the last character of the new name, so a name wider than the
        // 12-column field scrolls to its end.
        keyField.setCaretPosition(keyName.length());
    }
    
    public void setKeyMods(int keyMods)
    {
        // Each checkbox follows its own mask bit and other bits are ignored. For example,
        // META_MASK | ALT_MASK ticks Meta and Alt and clears Shift and Control.
        metaKey.setSelected((keyMods & Event.META_MASK) != 0);
        shiftKey.setSelected((keyMods & Event.SHIFT_MASK) != 0);
        controlKey.setSelected((keyMods & Event.CTRL_MASK) != 0);
        altKey.setSelected((keyMods & Event.ALT_MASK) != 0);
    }

    // initialize components
    private void initKeyConfigPanel(boolean includeModKeys)
    {
	// create the modifier checkboxes
        shiftKey = new JCheckBox(i18n.getString("KeyConfigPanel.shiftKeyCheckbox"));
        shiftKey.setToolTipText(i18n.getString("KeyConfigPanel.shiftKeyCheckboxTip"));

        controlKey = new JCheckBox(i18n.getString("KeyConfigPanel.controlKeyCheckbox"));
        controlKey.setToolTipText(i18n.getString("KeyConfigPanel.controlKeyCheckboxTip"));

        // Macintosh labels
        if (Platform.getPlatform() == Platform.PLATFORM_MACINTOSH)
        {
            // Mac uses its own meta and alt labels; Windows uses its own meta label with the
            // generic alt label; other platforms use the generic labels for both. The Shift and
            // Control labels are the same everywhere.
            metaKey = new JCheckBox(i18n.getString("KeyConfigPanel.Mac.metaKeyCheckbox"));
            metaKey.setToolTipText(i18n.getString("KeyConfigPanel.Mac.metaKeyCheckboxTip"));

            altKey = new JCheckBox(i18n.getString("KeyConfigPanel.Mac.altKeyCheckbox"));
            altKey.setToolTipText(i18n.getString("KeyConfigPanel.Mac.altKeyCheckboxTip"));            
        }
        // Windows labels
        else if (Platform.getPlatform() == Platform.PLATFORM_WINDOWS)
        {
            metaKey = new JCheckBox(i18n.getString("KeyConfigPanel.Win.metaKeyCheckbox"));
            metaKey.setToolTipText(i18n.getString("KeyConfigPanel.Win.metaKeyCheckboxTip"));

            altKey = new JCheckBox(i18n.getString("KeyConfigPanel.altKeyCheckbox"));
            altKey.setToolTipText(i18n.getString("KeyConfigPanel.altKeyCheckboxTip"));
        }
        // labels for other platforms
        else
        {
            metaKey = new JCheckBox(i18n.getString("KeyConfigPanel.metaKeyCheckbox"));
            metaKey.setToolTipText(i18n.getString("KeyConfigPanel.metaKeyCheckboxTip"));

            altKey = new JCheckBox(i18n.getString("KeyConfigPanel.altKeyCheckbox"));
            altKey.setToolTipText(i18n.getString("KeyConfigPanel.altKeyCheckboxTip"));
        }
        
        // The Aqua look and feel gets a larger margin around the icon (7 by 6 pixels) than other
        // looks and feels (1 pixel).
        if (Platform.getLAF() == Platform.LAF_AQUA)
	{
            keyMenuBtn.setMargin(new Insets(7, 6, 7, 6));
	}
        else
	{
            keyMenuBtn.setMargin(new Insets(1, 1, 1, 1));
	}

        keyMenuBtn.setFocusPainted(true);
        keyMenuBtn.setToolTipText(i18n.getString("KeyConfigPanel.KeyMenuTip"));
        keyMenuBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    // Shows the menu only while the button's model is armed and the menu is not
                    // already visible. The menu opens at the button's right edge, half way down;
                    // for a 24 by 20 button that is (22, 10).
                    ButtonModel mod = keyMenuBtn.getModel();
                    if (mod.isArmed() && ! keyPopupMenu.isVisible())
                    {
                        int x = keyMenuBtn.getWidth() - 2;
                        int y = keyMenuBtn.getHeight() / 2;

                        keyPopupMenu.show(keyMenuBtn, x, y);
                    }
                }
            }
        );

	KeyListener keyHandler = new KeyListener()
	    {
		public void keyPressed(KeyEvent ev)
		{
		    processKeyEvent(ev);
		}

                public void keyReleased(KeyEvent ev) {}
		public void keyTyped(KeyEvent ev) {}

		private void processKeyEvent(KeyEvent ev)
		{
		    // Consumed so the text field does not act on the key itself; VK_UNDEFINED, 0 and the
		    // four modifier keys leave the current key unchanged.
		    ev.consume();

		    int keycode = ev.getKeyCode();

		    if (
                        keycode != KeyEvent.VK_UNDEFINED &&
                        keycode != 0 &&
                        ! isModifierKey(keycode)
                    )
		    {
			setKeyCode(keycode);
		    }
		}

	    };

        // Removes the field's key bindings so pressed keys do not trigger its editing actions; the
        // text is changed only through setKeyCode.
        keyField.setKeymap(null);
        keyField.setColumns(12);
        keyField.setToolTipText(i18n.getString("KeyConfigPanel.keyFieldTip"));
        keyField.addKeyListener(keyHandler);

        // pressing on the key field acts like pressing the key menu button
        keyField.addMouseListener(new MouseAdapter()
            {
                public void mousePressed(MouseEvent ev)
                {
                    // Re-targets the press to keyMenuBtn and dispatches it there, so the button's
                    // own mouse handling runs as for a direct press and a press on the field leads
                    // to the same popup path.
                    ev.setSource(keyMenuBtn);

                    keyMenuBtn.dispatchEvent(ev);
                }
            }
        );
        
	// Top-level menu items; each listener captures its own final itemKeyCode, so choosing an item
	// sets exactly that code. Codes of 0 and codes whose name lookup throws are skipped.
	for (int ix = 0; ix < KEY_CODES.length; ix++)
	{
            final int itemKeyCode = KEY_CODES[ix];
	    
	    if (itemKeyCode == 0) continue;

            String nm;
            
            try
	    {
                nm = KeyEvent.getKeyText(itemKeyCode);
            }
            catch (Throwable ignored)
	    {
                continue; // in case one is missing
            }

	    JMenuItem item = keyPopupMenu.add(nm);

            item.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent ev)
                    {
                        setKeyCode(itemKeyCode);
                    }
                }
            );
        }

        // hasSep ensures a single separator sits between the top-level keys and the first submenu
        // that has entries, with none between submenus.
        boolean hasSep = false;
        boolean hasPFs = false;

        JMenu pfKeyMenu = new CMenu(i18n.getString("KeyConfigPanel.functionKeyMenu"));

	for (int ix = 0; ix < PF_KEY_CODES.length; ix++)
	{
            final int itemKeyCode = PF_KEY_CODES[ix];

	    if (itemKeyCode == 0) continue;

            String nm;
            
            try
	    {
                nm = KeyEvent.getKeyText(itemKeyCode);
            }
            catch (Throwable ignored)
	    {
                continue; // in case one is missing
            }

	    JMenuItem item = pfKeyMenu.add(nm);

            item.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent ev)
                    {
                        setKeyCode(itemKeyCode);
                    }
                }
            );

            hasPFs = true;
        }

        // A function-key submenu with no entries is never added, so a runtime lacking every entry
        // shows neither that submenu nor a separator for it.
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

        JMenu padKeyMenu = new CMenu(i18n.getString("KeyConfigPanel.numPadKeyMenu"));
        
	for (int ix = 0; ix < NUMPAD_KEY_CODES.length; ix++)
	{
            final int itemKeyCode = NUMPAD_KEY_CODES[ix];

	    if (itemKeyCode == 0) continue;

            String nm;
            
            try
	    {
                nm = KeyEvent.getKeyText(itemKeyCode);
            }
            catch (Throwable ignored)
	    {
                continue; // in case one is missing
            }

	    JMenuItem item = padKeyMenu.add(nm);

            item.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent ev)
                    {
                        setKeyCode(itemKeyCode);
                    }
                }
            );

            hasPadKeys = true;
        }

        // The same rule as for the function keys: the submenu is added, along with the one shared
        // separator, only when at least one keypad item was made.
        if (hasPadKeys)
        {
            if (! hasSep)
            {
                keyPopupMenu.addSeparator();
                hasSep = true;
            }

            keyPopupMenu.add(padKeyMenu);
        }

        if (includeModKeys)
        {
            boolean hasModKeys = false;

            JMenu modKeyMenu = new CMenu(i18n.getString("KeyConfigPanel.modKeyMenu"));

            for (int ix = 0; ix < MODIFIER_KEY_CODES.length; ix++)
            {
                final int itemKeyCode = MODIFIER_KEY_CODES[ix];

                if (itemKeyCode == 0) continue;

                String nm;
            
                try
                {
                    // Labels come from Platform.getKeystrokeText rather than KeyEvent.getKeyText.
                    // Choosing an item stores the modifier as the main key code, which the key
                    // listener itself would refuse.
                    nm = Platform.getKeystrokeText(itemKeyCode, 0);
                }
                catch (Throwable ignored)
                {
                    continue; // in case one is missing
                }

                JMenuItem item = modKeyMenu.add(nm);

                item.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent ev)
                        {
                            setKeyCode(itemKeyCode);
                        }
                    }
                );

                hasModKeys = true;
            }

            if (hasModKeys)
            {
                if (! hasSep)
                {
                    keyPopupMenu.addSeparator();
                    hasSep = true;
                }

                keyPopupMenu.add(modKeyMenu);
            }
        }

	// build layout
        JPanel keyPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gridBag = new GridBagConstraints();

        gridBag.fill = GridBagConstraints.HORIZONTAL;
        gridBag.insets = new Insets(8, 3, 12, 3);
        gridBag.anchor = GridBagConstraints.WEST;
        gridBag.weightx = 0.0;

        // The menu button sits first in the row at its natural width, because its weightx is 0.
        keyPanel.add(keyMenuBtn, gridBag);

        // The field ends the row and takes all extra width through weightx 1.0. REMAINDER stays
        // set afterwards, so each checkbox below fills its own row, with the tighter insets set
        // next.
        gridBag.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.weightx = 1.0;
        keyPanel.add(keyField, gridBag);

        gridBag.insets = new Insets(0, 3, 0, 3);
        keyPanel.add(metaKey, gridBag);
        keyPanel.add(shiftKey, gridBag);
        keyPanel.add(controlKey, gridBag);
        keyPanel.add(altKey, gridBag);

	// add keyPanel to this
        add(keyPanel);
    }
    
    /**
     * Cache for the KeyEvent Class used by findKeyCode, set on its first call.
     */
    static Class keyEventClass;

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, which findKeyCode catches as a
     * Throwable and turns into 0.
     */
    static Class classForName(String name)
    {
	try
	{
	    return Class.forName(name);
	}
	catch (ClassNotFoundException e)
	{
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

}
