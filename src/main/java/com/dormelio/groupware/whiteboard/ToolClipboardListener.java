package com.dormelio.groupware.whiteboard;

/**
 * Told when the tool clipboard changes.
 */
public interface ToolClipboardListener
{
    /**
     * @param clipboard the tools now on the clipboard
     */
    void onToolClipboard(Object[] clipboard);
}
