package com.dormelio.groupware.appshare.module;

import java.util.EventObject;

/**
 * Defines a mouse button input event.  This is a programmatic-generated event.
 * Instances are not maintained in queues by this package, but may be
 * collapsed to eliminate redundancies.  Instances are immutable.
 */
public final class ButtonInputEvent
        extends EventObject
{
  /**
   * Kept as a byte; the constructor's range check limits it to 1 through 3.
   */
  private byte button;
  private boolean pressed;

  /**
   * Creates a button input event.
   *
   * @param src     the source of the event
   * @param button  the button number (1-3)
   * @param pressed true if pressed, false if released
   */
  public ButtonInputEvent(Object src, int button, boolean pressed)
  {
    super(src);
    // The check runs before narrowing to byte, so only 1, 2 or 3 is ever stored and the cast
    // cannot change the value.
    if ((button < 1) || (button > 3))
      throw new IllegalArgumentException("Illegal button number: " + button);
    this.button = (byte)button;
    this.pressed = pressed;
  }

  /**
   * Gets the button number for this event.
   *
   * @return a value from 1 to 3 designating the button of this event
   */
  public byte getButton()
  {
    return button;
  }

  /**
   * Gets the press/release action.
   *
   * @return true if the button is pressed, otherwise false if released
   */
  public boolean getPressed()
  {
    return pressed;
  }
}
