/*
 * Holds Swing keystrokes that callers assign to action constants; the map starts empty and each
 * access goes through one private lock.
 */
package com.dormelio.classroom.swing.shortcut;

import java.util.HashMap;
import java.util.Map;

import javax.swing.KeyStroke;

public class ShortcutKey
        {
    public enum SHORTCUT
            {
        close_tab,
            }

    private final Object lock = new Object();

    private Map<SHORTCUT, KeyStroke> shortcutMap = new HashMap<SHORTCUT, KeyStroke>();

    public ShortcutKey()
            {
            }

    public void setShortcut(SHORTCUT s, KeyStroke k)
            {
        synchronized (lock)
            {
            // A later call for the same constant replaces the earlier keystroke.
            shortcutMap.put(s, k);
            }
            }

    public KeyStroke getKeyStrokeFor(SHORTCUT s)
            {
        synchronized (lock)
            {
            // Null until setShortcut has stored a keystroke for s.
            return shortcutMap.get(s);
            }
    }
}
