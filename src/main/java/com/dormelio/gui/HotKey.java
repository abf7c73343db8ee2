package com.dormelio.gui;

/**
 * A hot key created by the GUI support of the current platform.
 *
 * @see GuiUtils#createHotKey(int, int, Runnable)
 */
public interface HotKey
    extends com.dormelio.platform.HotKey
{
}
