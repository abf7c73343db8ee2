package com.dormelio.groupware.whiteboard;

/**
 * Told when the screen clipboard changes.
 */
public interface ScreenClipboardListener
{
    /**
     * @param clipboard the screens now on the clipboard
     */
    void onScreenClipboard(Object[] clipboard);
}
