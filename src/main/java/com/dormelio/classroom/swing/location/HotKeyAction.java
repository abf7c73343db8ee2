/*
 * Contract for a keyboard-shortcut action whose keystroke can be read, stored and reset through
 * Preferences, with a description and a validity check.
 */
package com.dormelio.classroom.swing.location;

import com.dormelio.util.Preferences;

import javax.swing.KeyStroke;

public interface HotKeyAction
{
    String getDescription();

    KeyStroke getPreference(Preferences prefs);

    void setPreference(Preferences prefs, KeyStroke keyStroke);

    void resetPreference(Preferences prefs);

    KeyStroke getKeyStroke();

    boolean isValid();
}
