package com.dormelio.groupware.appshare.module;

import java.awt.event.KeyEvent;
import java.util.EventObject;

/**
 * An instance of this object contains the key code and/or unicode character
 * that identify a particular key (can be unknown), as well as the key press
 * state (down or up).
 */
public final class KeyInputEvent
  extends EventObject
{
  private int keyCode;
  private boolean pressed;
  private char unicode;

  /**
   * Create a key input event for the specified key and pressed state.
   *
   * @param source source object for this event.
   * @param unicode unicode character for this event, or
   *        <CODE>KeyEvent.CHAR_UNDEFINED</CODE>.
   * @param keyCode key code for this event (0 to 0xFFFF), or
   *        <CODE>KeyEvent.VK_UNDEFINED</CODE> for undefined. Values above
   *        <CODE>Short.MAX_VALUE</CODE> are stored as negative shorts.
   * @param pressed the pressed state for this event, true for key down &
   *        false for key up.
   * @throws IllegalArgumentException if <CODE>keyCode</CODE> is out of range.
   */
  public KeyInputEvent(Object source, char unicode, int keyCode,
                       boolean pressed)
  {
    super(source);

    // Only 16-bit key codes are accepted. VK_UNDEFINED is 0, so it passes the check.
    if ((keyCode < 0) || (keyCode > 0xFFFF)) {
      throw new IllegalArgumentException("Illegal keyCode: "
          + String.valueOf(keyCode));
    }

    this.unicode = (unicode == KeyEvent.CHAR_UNDEFINED)
        ? KeyEvent.CHAR_UNDEFINED
        : unicode;

    // Codes above Short.MAX_VALUE wrap to negative shorts. For example 0x8000 becomes -32768 and
    // 0xFFFF becomes -1, so getKeyCode may return a negative value.
    this.keyCode = (keyCode == KeyEvent.VK_UNDEFINED)
        ? KeyEvent.VK_UNDEFINED
        : ((keyCode > Short.MAX_VALUE) ? (short)keyCode : keyCode);

    this.pressed = pressed;
  }

  /**
   * Return the key code for this key input event.
   */
  public int getKeyCode()
  {
    return this.keyCode;
  }

  /**
   * Return the pressed state for this key input event. Boolean true
   * means key down, false means key up.
   */
  public boolean getPressed()
  {
    return this.pressed;
  }

  /**
   * Return the unicode character for this key input event. May be
   * <CODE>KeyEvent.CHAR_UNDEFINED</CODE> if not known.
   */
  public char getUnicode()
  {
    return this.unicode;
  }
}
