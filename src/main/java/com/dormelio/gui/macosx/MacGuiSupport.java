package com.dormelio.gui.macosx;

import com.dormelio.gui.GUIDebug;
import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.HotKey;
import com.dormelio.gui.StringsProperties;
import com.dormelio.platform.Platform;
import com.dormelio.util.log.LogSupport;

import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;

/**
 * Macintosh OS X specific implementation of GuiUtils.PlatformGuiSupport.
 *
 * @see com.dormelio.gui.GuiUtils
 */
public class
    MacGuiSupport
    extends GuiUtils.PlatformGuiSupport
{
    /** True on Mac OS X 10.5 and later */
    private boolean HAS_GLYPHS =
        Platform.checkOSVersion(202, "10.5+");
    /** System control to translate filenames into icons */
    private JFileChooser fChooser = null;

    /**
     * Platform specific method to return the Icon associated with a given
     * file.
     *
     * @param f The file to get the icon for.
     * @return An Icon for the file, or null if no icon is available.
     */
    public Icon
        getFileIcon(File f)
    {
        // We need a real file to go on
        if (f == null) {
            // A null or nonexistent file returns null without creating the chooser.
            return (null);
        } else if (!f.exists()) {
            return (null);
        }

        // Go looking for Mac filetype thing via JFileChooser
        Icon result = null;
        try {
            // The chooser is created lazily on first use and shared by later calls. Synchronizing
            // on this keeps two threads from creating or using it at the same time.
            synchronized(this) {
                if (this.fChooser == null) {
                    this.fChooser = new JFileChooser();
                }
                result = this.fChooser.getIcon(f);
            }
        } catch (Throwable t) {
            LogSupport.exception(this, "getFileIcon", t, true, f.getAbsolutePath());
            // On any failure the generic implementation's icon is returned instead of null.
            return (super.getFileIcon(f));
        }

        return (result);
    }

    /**
     * Obtain localized text describing a particular keystroke (as a
     * set of keys being held).
     *
     * @param keyCode The Java AWT KeyEvent KeyCode to be captured.
     * @param keyMod The Java AWT KeyEvent KeyModifiers mask for the
     *  modifier keys to also require.  A value of 0 means no modification
     *  is required and acceptable.
     * @return The text describing this keystroke.
     */
    public String
        getKeystrokeText(int keyCode, int keyMod)
    {
        // Pretty straight-forward for Mac OS X
        return (getKeyModifierString(keyMod) + getKeyName(keyCode));
    }

    /**
     * Get the text string for the modifiers supplied; based on Java AWT
     * {@link KeyEvent#getKeyModifiersText}, but uses internal translations
     * before 10.5.
     *
     * @param javaKeyMod The Java AWT KeyEvent modifier mask.
     * @return The localized String associated with the set of modifiers
     *  specified.
     */
    private String
        getKeyModifierString(int javaKeyMod)
    {
        // If there are really no modifiers, we're done
        if (javaKeyMod == 0) {
            // No modifiers gives an empty string, so getKeystrokeText yields the key name alone.
            return ("");
        }

        // Going to have to work a little harder in pre-10.5 days
        if (HAS_GLYPHS) {
            // On 10.5 and later the AWT text is used directly, without the translations below.
            return (KeyEvent.getKeyModifiersText(javaKeyMod));
        }

        // Yuck...
        StringBuilder result = new StringBuilder();
        // The pieces are joined with no separator in a fixed order: meta, control, alt, shift. For
        // example, META_MASK | SHIFT_MASK gives the meta text followed by the shift text. Bits
        // other than these four add nothing.
        if ((javaKeyMod & KeyEvent.META_MASK) != 0)
            result.append(i18n.getString(StringsProperties.GUISUPPORT_MACMETAMODKEY));
        if ((javaKeyMod & KeyEvent.CTRL_MASK) != 0)
            result.append(i18n.getString(StringsProperties.GUISUPPORT_MACCTRLMODKEY));
        if ((javaKeyMod & KeyEvent.ALT_MASK) != 0)
            result.append(i18n.getString(StringsProperties.GUISUPPORT_MACALTMODKEY));
        if ((javaKeyMod & KeyEvent.SHIFT_MASK) != 0)
            result.append(i18n.getString(StringsProperties.GUISUPPORT_MACSHIFTMODKEY));
        return (result.toString());
    }

    /**
     * Get the text string for the KeyCode supplied from the localized
     * key names, falling back to the generic implementation.
     *
     * @param keyCode The Java AWT key code.
     * @return The localized String associated with the keyCode specified.
     */
    public String
        getKeyName(int keyCode)
    {
        try {
            // The resource name is built from the numeric key code; for VK_A (65) it is
            // "MacGuiSupport.macKeyName65". Any Throwable from the lookup falls back to the
            // generic name.
            return (i18n.getStringLegacy("MacGuiSupport.macKeyName" + keyCode));
        } catch (Throwable ignored) {
            return (super.getKeyName(keyCode));
        }
    }

    /**
     * Tests whether the current platform has HotKeys support of any sort.
     *
     * @return True if the current platform has HotKey support; false if
     *  not.
     */
    public boolean
        hasHotKeys()
    {
        return (CarbonHotKey.isLoadedOK());
    }

    /**
     * Create a HotKey that runs the given action whenever this keystroke
     * combination is detected.
     *
     * @param keyCode The keycode for the key we want captured.
     * @param keyModifiers The Java modifier keys bitmask that may be combined
     *  with the keycode for this action to be run.
     * @param action The Runnable object to be executed whenever the keystroke
     *  combination is detected by the system.
     * @return The HotKey object created, or null if it couldn't be.
     */
    public HotKey
        createHotKey(int keyCode, int keyModifiers, Runnable action)
    {
        // Some kinda hot key
        if (!CarbonHotKey.isLoadedOK()) {
            // Returns null when native hot-key support did not load, so callers must check for
            // null.
            return (null);
        }

        // Create Carbon one
        try {
            // Any construction failure also yields null. It is logged only when hot-key debugging
            // is on.
            return (new CarbonHotKey(keyCode, keyModifiers, action));
        } catch (Throwable t) {
            if (GUIDebug.HOT_KEYS.show()) {
                LogSupport.message(this, "createHotKey", "Failed to create hot key " +
                    keyCode + "/" + keyModifiers + ":\n" + t);
            }
            return (null);
        }
    }

    /**
     * A key code translation method.  Supplies any special cases and
     * multi-keyboard type mappings needed.
     *
     * @param javaKeyCode The Java AWT key code to be translated.
     * @return The specified key's virtual key code value, or -1 if no
     *  mapping exists for it on this platform.
     */
    public static int
        translateKeyCode(int javaKeyCode)
    {
        // -1 is returned for every code not listed, and also for the keys mapped to -1 explicitly
        // below.
        int result = -1; // If we can't find it, it doesn't exist

        // Virtual key codes do not follow the Java codes' order; digits and letters are not
        // consecutive (VK_0 is 29, VK_1 is 18). Each key must therefore be listed on its own, with
        // no arithmetic shortcut.
        switch (javaKeyCode) {
        case KeyEvent.VK_0:           result = 29;    break;
        case KeyEvent.VK_1:           result = 18;    break;
        case KeyEvent.VK_2:           result = 19;    break;
        case KeyEvent.VK_3:           result = 20;    break;
        case KeyEvent.VK_4:           result = 21;    break;
        case KeyEvent.VK_5:           result = 23;    break;
        case KeyEvent.VK_6:           result = 22;    break;
        case KeyEvent.VK_7:           result = 26;    break;
        case KeyEvent.VK_8:           result = 28;    break;
        case KeyEvent.VK_9:           result = 25;    break;

        // Function keys 1..12 used for other things in Mac land
        case KeyEvent.VK_F1:          result = 122;   break;
        case KeyEvent.VK_F2:          result = 120;   break;
        case KeyEvent.VK_F3:          result = 99;    break;
        case KeyEvent.VK_F4:          result = 118;   break;
        case KeyEvent.VK_F5:          result = 96;    break;
        case KeyEvent.VK_F6:          result = 97;    break;
        case KeyEvent.VK_F7:          result = 98;    break;
        case KeyEvent.VK_F8:          result = 100;   break;
        case KeyEvent.VK_F9:          result = 101;   break;
        case KeyEvent.VK_F10:         result = 109;   break;
        case KeyEvent.VK_F11:         result = 103;   break;
        case KeyEvent.VK_F12:         result = 111;   break;

        // ijk
        case KeyEvent.VK_I:           result = 34;    break;
        case KeyEvent.VK_J:           result = 38;    break;
        case KeyEvent.VK_K:           result = 40;    break;

        // xyz
        case KeyEvent.VK_X:           result = 7;     break;
        case KeyEvent.VK_Y:           result = 16;    break;
        case KeyEvent.VK_Z:           result = 6;     break;

        // Somewhat hokey dup of pre-InputEvent/KeyEvent code partitions...
        case KeyEvent.VK_ENTER:       result = 36;    break;
        case KeyEvent.VK_SPACE:       result = 49;    break;
        case KeyEvent.VK_BACK_SPACE:  result = 51;    break;
        case KeyEvent.VK_TAB:         result = 48;    break;
        case KeyEvent.VK_CLEAR:       result = 71;    break;
        case KeyEvent.VK_SHIFT:       result = 56;    break;
        case KeyEvent.VK_CONTROL:     result = 59;    break;
        case KeyEvent.VK_ALT:         result = 58;    break;
        case KeyEvent.VK_META:        result = 55;    break; // Apple/COMMAND key

        // Locking keys
        case KeyEvent.VK_CAPS_LOCK:   result = 57;    break;
        case KeyEvent.VK_KANA:        result = 104;   break;
        // Listed only to record that there is no mapping; the result matches an unlisted key.
        case KeyEvent.VK_SCROLL_LOCK: result = -1;    break;

        // Punctuation
        case KeyEvent.VK_COMMA:       result = 43;    break;
        case KeyEvent.VK_MINUS:       result = 27;    break;
        case KeyEvent.VK_PERIOD:      result = 47;    break;
        case KeyEvent.VK_SLASH:       result = 44;    break;

        // More punctuation - go on and break them down until I puke...
        case KeyEvent.VK_SEMICOLON:   result = 41;    break;
        case KeyEvent.VK_EQUALS:      result = 24;    break;
        case KeyEvent.VK_OPEN_BRACKET: result = 33;   break;
        case KeyEvent.VK_BACK_SLASH:  result = 42;    break;
        case KeyEvent.VK_CLOSE_BRACKET: result = 30;  break;

        // Do it all again for quoting marks...
        case KeyEvent.VK_QUOTE:       result = 39;    break;
        case KeyEvent.VK_BACK_QUOTE:  result = 50;    break;

        // Alphabetics
        case KeyEvent.VK_A:           result = 0;     break;
        case KeyEvent.VK_B:           result = 11;    break;
        case KeyEvent.VK_C:           result = 8;     break;
        case KeyEvent.VK_D:           result = 2;     break;
        case KeyEvent.VK_E:           result = 14;    break;
        case KeyEvent.VK_F:           result = 3;     break;
        case KeyEvent.VK_G:           result = 5;     break;
        case KeyEvent.VK_H:           result = 4;     break;
        case KeyEvent.VK_L:           result = 37;    break;
        case KeyEvent.VK_M:           result = 46;    break;
        case KeyEvent.VK_N:           result = 45;    break;
        case KeyEvent.VK_O:           result = 31;    break;
        case KeyEvent.VK_P:           result = 35;    break;
        case KeyEvent.VK_Q:           result = 12;    break;
        case KeyEvent.VK_R:           result = 15;    break;
        case KeyEvent.VK_S:           result = 1;     break;
        case KeyEvent.VK_T:           result = 17;    break;
        case KeyEvent.VK_U:           result = 32;    break;
        case KeyEvent.VK_V:           result = 9;     break;
        case KeyEvent.VK_W:           result = 13;    break;

        // Misc
        case KeyEvent.VK_DELETE:      result = 117;   break;
        case KeyEvent.VK_PAUSE:       result = -1;    break;     // Known no support
        case KeyEvent.VK_ESCAPE:      result = 53;    break;

        case KeyEvent.VK_PAGE_UP:     result = 116;   break;
        case KeyEvent.VK_PAGE_DOWN:   result = 121;   break;
        case KeyEvent.VK_UP:          result = 126;   break;
        case KeyEvent.VK_DOWN:        result = 125;   break;
        case KeyEvent.VK_LEFT:        result = 123;   break;
        case KeyEvent.VK_RIGHT:       result = 124;   break;
        case KeyEvent.VK_HOME:        result = 115;   break;
        case KeyEvent.VK_END:         result = 119;   break;

        // Special keypad variants of common keys
        case KeyEvent.VK_NUMPAD0:     result = 82;    break;
        case KeyEvent.VK_NUMPAD1:     result = 83;    break;
        case KeyEvent.VK_NUMPAD2:     result = 84;    break;
        case KeyEvent.VK_NUMPAD3:     result = 85;    break;
        case KeyEvent.VK_NUMPAD4:     result = 86;    break;
        case KeyEvent.VK_NUMPAD5:     result = 87;    break;
        case KeyEvent.VK_NUMPAD6:     result = 88;    break;
        case KeyEvent.VK_NUMPAD7:     result = 89;    break;
        case KeyEvent.VK_NUMPAD8:     result = 91;    break;
        case KeyEvent.VK_NUMPAD9:     result = 92;    break;
        case KeyEvent.VK_DECIMAL:     result = 65;    break;
        case KeyEvent.VK_DIVIDE:      result = 75;    break;
        case KeyEvent.VK_MULTIPLY:    result = 67;    break;
        case KeyEvent.VK_SUBTRACT:    result = 78;    break;
        case KeyEvent.VK_ADD:         result = 69;    break;

        // What's left?  Onward to funky function keys...
        case KeyEvent.VK_HELP:        result = 114;   break;
        // Extended function keys F13..F20
        case KeyEvent.VK_F13:         result = 105;   break;
        case KeyEvent.VK_F14:         result = 107;   break;
        case KeyEvent.VK_F15:         result = 113;   break;
        case KeyEvent.VK_F16:         result = 106;   break;
        case KeyEvent.VK_F17:         result = 64;    break;
        case KeyEvent.VK_F18:         result = 79;    break;
        case KeyEvent.VK_F19:         result = 80;    break;
        case KeyEvent.VK_F20:         result = 90;    break;

        // The rest are Dead Keys and other fun accents, which we
        // currently do not support
        // AMPERSAND   COLON
        // ASTERISK    STARTSKEY
        // DOLLAR      STOP
        // EXCLAMATION_MARK
        // GREATER
        // LEFT_PARENTHESIS
        // LESS
        // NEXTKEY
        // NUMBER_SIGN
        // PLUS
        // PREVKEY
        // PROPS
        // QUOTEDBL
        // RIGHT_PARENTHESIS
        // SEPARATER
        // UNDERSCORE
        // VK_KANJI (, others?)
        // Actually, some of these may be obtainable via other more
        // complicated schemes; e.g. some would look like
        // META+SHIFT+0 for RIGHT_PARENTHESIS and others look like
        // META+SHIFT+1 for EXCLAMATION_MARK, etc.
        }

        return (result);
    }


    /**
     * A Swing-modifier-mask-to-virtual-modifier translation method.
     * Supplies any special cases and multi-keyboard type mappings
     * needed.
     *
     * @param javaKeyMod The Swing Java keystroke modifier mask.
     * @return The virtual modifier bitmask for the specified java
     *  modifier keys, or -1 if none of them is set.
     */
    public static int
        translateModifier(int javaKeyMod)
    {
        // Recognized modifier bits are OR-ed together; any other bits in the mask are ignored.
        int result = 0;

        // Alter bits as we find them...
        if ((javaKeyMod & KeyEvent.META_MASK) != 0) {
            // Apple == PC/AT ALT-key
            result |= 0x00000100; // mmApple
        }
        if ((javaKeyMod & KeyEvent.SHIFT_MASK) != 0) {
            result |= 0x00000200; // mmShift
        }
        if ((javaKeyMod & KeyEvent.ALT_MASK) != 0) {
            // Option == PC/AT CONTROL-key
            result |= 0x00000800; // mmOption
        }
        if ((javaKeyMod & KeyEvent.CTRL_MASK) != 0) {
            result |= 0x00001000; // mmControl
        }

        // Never returns 0. For example, META_MASK | SHIFT_MASK gives 0x100 | 0x200 = 0x300, while
        // 0, or a mask with none of the four bits, gives -1.
        return ((result != 0) ? result : -1);
    }
}
