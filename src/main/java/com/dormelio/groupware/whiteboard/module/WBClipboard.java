/*
 * Reads and writes plain text on the platform system clipboard. Each method fetches the clipboard
 * anew through clipboard(). Reads check for the string flavor before taking the text, and writes
 * wrap the text in a StringSelection.
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.interfaces.WBClipboardInterface;
import com.dormelio.util.Debug;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

/**
 * The text clipboard of the whiteboard's text tools: the system clipboard.
 */
public class WBClipboard implements WBClipboardInterface
{
    private WhiteboardContext context;

    public WBClipboard(WhiteboardContext context)
    {
        this.context = context;
    }

    public boolean clipboardHasText()
    {
        Transferable contents = clipboard().getContents(this);
        return contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor);
    }

    public boolean clipboardHasMultiLineText()
    {
        String text = getTextFromClipboard();
        // Either a line feed or a carriage return counts, so "a\r\nb" and "a\rb" are both
        // multi-line; a failed read gives null and so false.
        return text != null && (text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0);
    }

    /**
     * @return the text on the clipboard, or null when it holds none
     */
    public String getTextFromClipboard()
    {
        try
        {
            Transferable contents = clipboard().getContents(this);
            if (contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor))
                return (String) contents.getTransferData(DataFlavor.stringFlavor);
        }
        catch (Exception ex)
        {
            // A failure while reading, such as the contents changing after the flavor check, is
            // logged and falls through to return null.
            Debug.exception(this, "getTextFromClipboard", ex, true);
        }
        return null;
    }

    public void pasteTextToClipboard(String text)
    {
        StringSelection selection = new StringSelection(text);
        // The selection is passed as its own owner, so it is told when other content replaces it.
        clipboard().setContents(selection, selection);
    }

    private Clipboard clipboard()
    {
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }
}
