package com.dormelio.platform;

/**
 * A system-wide keystroke that runs an action whenever it is pressed, even
 * while the application does not have the keyboard focus.
 */
public interface HotKey
{
    /** The Java AWT key code of this hot key. */
    int getKeyCode();

    /** The Java AWT modifier mask of this hot key. */
    int getModifiers();

    /** Localized text describing the keystroke. */
    String getKeyDesc();

    /** True when an action is set. */
    boolean hasAction();

    /** Set the action to run when the key is pressed. */
    void setAction(Runnable run);

    /** Run the action, if one is set and the key is enabled. */
    void runAction();

    /** True when pressing the key runs the action. */
    boolean isEnabled();

    /** Enable or disable the action of this key. */
    void setEnabled(boolean enable);

    /** True while the key is registered with the system. */
    boolean isValid();

    /** Unregister the key; it is no longer valid afterwards. */
    void dispose();

    /** True once the key has been disposed. */
    boolean isDisposed();
}
