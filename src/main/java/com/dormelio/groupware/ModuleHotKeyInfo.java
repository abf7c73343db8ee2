/*
 * A plain data holder that pairs a named, described action with its default key and modifier
 * codes, all set by the constructor.
 */
package com.dormelio.groupware;

import com.dormelio.gui.ManagedHotKey;

/**
 * Holds one hotkey registration; hotKey stays null until ModuleAdapter.install fills it.
 */
class ModuleHotKeyInfo
{
    public String   name = null;
    public String   desc = null;
    public Runnable action = null;
    public int      defaultKey = 0;
    public int      defaultMod = 0;
    public ManagedHotKey hotKey = null;

    /**
     * Stores the arguments without checks, so null or zero values are kept as passed.
     */
    public ModuleHotKeyInfo(String n, String d, Runnable a,
        int key, int mod)
    {
        name         = n;
        desc         = d;
        action       = a;
        defaultKey   = key;
        defaultMod   = mod;
    }
}
