package com.dormelio.groupware.appshare.module;

import java.awt.event.KeyEvent;
import java.util.EventObject;

/**
 * An event representing remotely generated key input.  Unlike a {@link
 * java.awt.event.KeyEvent KeyEvent}, this event is not tied to a source
 * component; it carries a Unicode value and a key code along with the
 * press/release state of the associated key.
 */
public final class KeyInputEvent
extends EventObject
{
    /** the unicode represented by this event */
    private char unicode;

    /** the key that this event represents */
    private int keyCode;

    /** the direction of key travel that this event represents */
    private boolean pressed;

    /**
     * Creates a key input event.
     *
     * @param    source    the object triggering this event
     * @param    unicode   the Unicode value
     * @param    keyCode   the key code value, from 0 to 65535
     * @param    pressed   <code>true</code> if key motion is forward or down,
     *                     <code>false</code> if motion is backward or up
     */
    public KeyInputEvent (Object source, char unicode, int keyCode,
                          boolean pressed)
    {
        // A keyCode outside 0 to 65535 is rejected before any field is set, so an event never
        // holds an out-of-range code.
        super (source);

        if (keyCode < 0 || keyCode > 65535) {
            throw new IllegalArgumentException ("Illegal keyCode: " + keyCode);
        }

        this.unicode = (unicode == '\uFFFF') ? KeyEvent.CHAR_UNDEFINED : unicode;
        // A key code of zero is stored as KeyEvent.VK_UNDEFINED, so callers can test getKeyCode
        // against that constant.
        this.keyCode = (keyCode == 0) ? KeyEvent.VK_UNDEFINED : keyCode;
        this.pressed = pressed;
    }

    /**
     * Gets the key code value that this event represents.
     *
     * @return    the key code value that this event represents
     */
    public int getKeyCode (){
      return keyCode;
    }
    /**
     * Gets the movement state for the key that this event represents.
     *
     * @return    <code>true</code> if key motion is forward or down,
     *            <code>false</code> if motion is backward or up
     */
    public boolean getPressed (){
      return pressed;
    }
    /**
     * Gets the Unicode value that this event represents.
     *
     * @return    the Unicode value that this event represents
     */
    public char getUnicode (){
      return unicode;
    }
}
