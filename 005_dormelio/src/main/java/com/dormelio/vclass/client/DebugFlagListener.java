package com.dormelio.vclass.client;

import com.dormelio.gui.ManagedHotKey;
import com.dormelio.vclass.VClassFlags;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A <code>PropertyChangeListener</code> that registers the thread dump hot
 * key and enables or disables it depending on the state of the
 * VClassFlags.DEBUG flag.
 */
class DebugFlagListener
    implements PropertyChangeListener
{
    private final VClass owner;

    DebugFlagListener(VClass owner)
    {
        this.owner = owner;
    }

    public void propertyChange(PropertyChangeEvent e)
    {
        if (VClassFlags.DEBUG.show()) {
            // The hot key is registered as Ctrl+Alt+T, once, on the first change seen with debug
            // on.
            if (owner.dumpHotKey == null) {
                owner.dumpHotKey = ( ManagedHotKey )
                    owner.hotKeyMgr.register("Thread Dump", "Write thread stack traced to the log.",
                    new ThreadDumpHotKeyTask(), java.awt.event.KeyEvent.VK_T,
                    java.awt.event.KeyEvent.CTRL_MASK | java.awt.event.KeyEvent.ALT_MASK);
            }
        }
        // Later changes only enable or disable that key; it is never unregistered here.
        if (owner.dumpHotKey != null) {
            owner.dumpHotKey.setEnabled(VClassFlags.DEBUG.show());
        }
    }
}
