/*
 * Defines the shared view.mode property, whose text joins a view mode name and a client address as
 * MODE:address, with static helpers to build and read it; the default encodes WHITEBOARD at
 * address 0 as WHITEBOARD:0.
 */
package com.dormelio.groupware.view;

import com.dormelio.groupware.imps.view.ViewMode;
import com.dormelio.jinx.JinxProtocolAdapter;

/**
 * The View Protocol
 * 
 */
public class ViewProtocol extends JinxProtocolAdapter
{
  public static final String MODE_PROPERTY = "view.mode";

  public ViewProtocol()
  {
    defineProperty(
      MODE_PROPERTY,
      (byte) 2,
      encode(ViewMode.WHITEBOARD, (short) 0));
  }

  public static ViewMode getMode(String value)
  {
    int brk = value.indexOf(':');
    if (brk < 0)
      throw new IllegalArgumentException("Missing ':' in view mode value '"
        + value + "'");

    String mode = value.substring(0, brk);
    try
    {
      return ViewMode.valueOf(mode);
    }
    catch (Throwable t)
    {
      // Every valueOf failure, including an unknown or differently cased name, becomes
      // IllegalArgumentException, the one type isValid catches.
      throw new IllegalArgumentException("Unknown mode value '" + mode + "'");
    }
  }

  public static short getAddress(String value)
  {
    int brk = value.indexOf(':');
    if (brk < 0)
      throw new IllegalArgumentException("Missing ':' in view mode value '"
        + value + "'");

    // For WHITEBOARD:0 this gives 0; with a second colon the part keeps it and parseShort rejects
    // it.
    String part = value.substring(brk + 1);
    try
    {
      return Short.parseShort(part);
    }
    catch (NumberFormatException nfx)
    {
      throw new IllegalArgumentException("Invalid address value '" + part
        + "'");
    }
  }

  public static boolean isValid(String value, short address)
  {
    try
    {
      short addr = getAddress(value);
      // The address is checked first, so a different address gives false even when the mode text
      // is invalid.
      if (addr != address)
        return false;
      // Throws if the mode part is not a known view mode
      getMode(value);
      return true;
    }
    catch (IllegalArgumentException iax)
    {
      return false;
    }
  }

  public static String encode(ViewMode mode, short address)
  {
    return mode.name() + ":" + address;
  }
}
