package com.dormelio.groupware.whiteboard.interfaces;

/**
 * The text clipboard that the text tools cut, copy and paste through.
 */
public interface WBClipboardInterface
{
    boolean clipboardHasText();

    boolean clipboardHasMultiLineText();

    String getTextFromClipboard();

    void pasteTextToClipboard(String text);
}
