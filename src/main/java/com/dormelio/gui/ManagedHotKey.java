package com.dormelio.gui;

import com.dormelio.platform.HotKey;
import com.dormelio.platform.Platform;

import java.awt.event.KeyEvent;

/**
* Provides a hot key that can be accessed directly and retain values across
* manager changes.  Its key assignment can only be changed, and the key
* disposed, by the package hot key manager.
*
*/
public class ManagedHotKey implements HotKey
{
    /**
     * Null when the platform could not create a hot key, or after mgrDispose(). The fields below
     * then keep the last key, modifiers, action and enabled flag, so getters and a later
     * mgrChangeKey() still work.
     */
    private HotKey    actual  = null;
    private int       keyCode = -1;
    private int       keyMod  = -1;
    private Runnable  action  = null;
    private boolean   enabled = true;

    /**
    * Reserved for package use by the hot key manager.
    *
    * @param   key converted key code for this hot key.
    * @param   mod converted modifier flags for this hot key.
    * @param   run action to run when this key is pressed.
    */
    ManagedHotKey(int key, int mod, Runnable run) {
        keyCode = key;
        keyMod = mod;
        action = run;

        // A null result is allowed. The object then only stores values, and isValid() reports
        // false.
        actual = Platform.createHotKey(keyCode, keyMod, action);
        if (actual != null) {
            enabled = actual.isEnabled();
        }
    }

    /**
    * Changes the key code and modifiers for this hot key.  The action
    * associated with the key is preserved.  The new key settings must have
    * already been translated according to platform rules.  This method is
    * given package visibility, so only the package hot key manager can call
    * it.
    *
    * @param   key new key code.
    * @param   mod new modifier flags.
    * @return <code>false</code> if the new key and modifier combination could
    * not be used.
    */
    boolean mgrChangeKey(int key, int mod) {
        HotKey tmp;

        // The field is cleared before dispose(), so it never points at a disposed key. The old key
        // is always released before the new one is created.
        if (actual != null) {
            tmp = actual;
            actual = null;
            tmp.dispose();
        }

        // Key and modifiers are stored even when creation fails, so a failed change still updates
        // what getKeyCode() and getKeyDesc() report.
        tmp = Platform.createHotKey(key, mod, action);
        actual = tmp;
        keyCode = key;
        keyMod = mod;

        if (actual != null) {
            // The cached flag is carried over, not the old key's own state, so a platform-side
            // disable of the old key is not inherited.
            actual.setEnabled(enabled);
        }

        return (tmp != null);
    }

    /**
    * Called when this manager is disposing the hot key, allowing final
    * cleanup.
    */
    void mgrDispose() {
        HotKey  tmp;

        // Skips a key that is already disposed. Afterwards the getters fall back to the cached
        // values.
        if ((actual != null) && !actual.isDisposed()) {
            tmp = actual;
            actual = null;
            tmp.dispose();
        }
    }

    // HotKey Interface
    // ================

    /**
    * If there is an actual hot key currently in place, this method returns
    * its value.  Otherwise, this method returns the last key code value for
    * the hot key.
    *
    * @return    the key code value of this hot key.
    */
    public int getKeyCode() {
        if (actual != null) {
            return actual.getKeyCode();
        }
        return keyCode;
    }

    /**
    * If there is an actual hot key currently in place, this method returns
    * its value.  Otherwise, this method returns the last modifiers value for
    * the hot key.
    *
    * @return  the modifier flags of this hot key.
    */
    public int getModifiers() {
        if (actual != null) {
            return actual.getModifiers();
        }
        return keyMod;
    }

    /**
    * Returns the description of the actual hot key if there is one;
    * otherwise shows the assigned key code and modifier flags in human
    * readable form.
    *
    * @return    the current key assignment in human-readable form.
    */
    public String getKeyDesc() {
        if (actual != null) {
            return actual.getKeyDesc();
        }

        // Example: modifiers 0 give just the key text. Otherwise the result is the modifier text,
        // "+", then the key text.
        return ((keyMod != 0)
            ? (KeyEvent.getKeyModifiersText(keyMod) + "+")
            : "") + KeyEvent.getKeyText(keyCode);
    }

    /**
    * Returns whether this hot key has an assigned action or not.
    *
    * @return  <code>true</code> if this hot key has an assigned action.
    */
    public boolean hasAction() {
        if (actual != null) {
            return actual.hasAction();
        }
        return (action != null);
    }

    /**
    * Assigns an action to this hot key, or clears the key action by passing
    * <code>null</code>.
    *
    * @param   run the action to assign, or <code>null</code>.
    */
    public void setAction(Runnable run) {
        // Both are updated so the action survives when actual is replaced in mgrChangeKey().
        if (actual != null) {
            actual.setAction(run);
        }
        action = run;
    }

    /**
    * If this hot key has an action and it enabled, this method will run the
    * action.  This method can be used by listeners on platforms that have no
    * native support for hot keys.
    */
    public void runAction() {
        // With an actual key, the enabled check is left to it. Only the fallback path checks the
        // local flag.
        if (actual != null) {
            actual.runAction();
        }
        else if ((action != null) && enabled) {
            action.run();
        }
    }

    /**
    * Returns whether this hot key is enabled at the moment or not.
    *
    * <p>On platforms providing native support for hot key assignments, it is
    * possible to assign a key to it and request that it be enabled, but still
    * be disabled due to use elsewhere in the system.  </p>
    *
    * @return    <code>true</code> if this hot key is enabled.
    * @see   #setEnabled(boolean)
    */
    public boolean isEnabled() {
        if (actual != null) {
            return actual.isEnabled();
        }
        return enabled;
    }

    /**
    * Enables this hot key when <tt>enable</tt> is <code>true</code> and
    * disables the hot key otherwise.  If disabled, the assigned value is
    * preserved but will not be acted upon.
    *
    * @param   enable  <code>true</code> to enable this hot key.
    */
    public void setEnabled(boolean enable) {
        if (actual != null) {
            actual.setEnabled(enable);
        }
        enabled = enable;
    }

    /**
    * Returns whether this hot key represents a valid hot key combination on
    * the current platform, or whether it exists only as a value storage
    * element.
    *
    * @return  <code>true</code> if this hot key is valid.
    */
    public boolean isValid() {
        if (actual != null) {
            return actual.isValid();
        }
        return false;
    }

    /**
    * Reports whether this hot key has been disposed or not.  If disposed,
    * this hot key cannot be made active and no action will ever be taken.
    *
    * @return    <code>true</code> if this hot key has been disposed.
    */
    public boolean isDisposed() {
        if (actual != null) {
            return actual.isDisposed();
        }
        return false;
    }

    /**
    * Managed hot keys may only be disposed by the hot key manager, so this
    * method always throws <code>RuntimeException</code>.
    */
    public void dispose() {
        // Only mgrDispose() releases the platform key.
        throw new RuntimeException("Managed hot keys may only be disposed by the hot key manager.");
    }

}
