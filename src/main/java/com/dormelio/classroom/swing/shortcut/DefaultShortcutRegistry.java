/*
 * Keeps one shortcut text per action constant, filled once in the constructor with an OS-chosen
 * modifier, and returns it by lookup; writes and reads both lock the map itself.
 */
package com.dormelio.classroom.swing.shortcut;

import com.dormelio.platform.Platform;

import java.util.HashMap;
import java.util.Map;

public class DefaultShortcutRegistry
        {
    private Map<SHORTCUT, String> reg = new HashMap<SHORTCUT, String>();

    public enum SHORTCUT
            {
        mode_whiteboard,
        mode_appshare,
        mode_webtour,
        move_to_chat_box
            }

    public DefaultShortcutRegistry()
            {
        // OS id 202 takes "meta" as the shortcut modifier, every other OS "ctrl".
        String platform = 202 == Platform.getOS() ? "meta" : "ctrl";

        synchronized (reg)
            {
            // On OS 202 this stores "meta M", elsewhere "ctrl M"; the three mode shortcuts add
            // alt.
            reg.put(SHORTCUT.move_to_chat_box, platform + " M");
            reg.put(SHORTCUT.mode_whiteboard, platform + " alt W");
            reg.put(SHORTCUT.mode_appshare, platform + " alt A");
            reg.put(SHORTCUT.mode_webtour, platform + " alt U");
            }
            }

    public String getShortcut(SHORTCUT shortCutName)
            {
        synchronized (reg)
            {
            // All four constants get an entry in the constructor, so null comes back only for a
            // null argument.
            return reg.get(shortCutName);
            }
    }
}
