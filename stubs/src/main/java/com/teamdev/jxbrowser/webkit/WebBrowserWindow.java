// Stand-in for the JxBrowser WebKit engine (commercial, served by no registry): a plain stand-in
// with only the members that parts 219-221 call. No WebKit engine runs here, so it fails.
package com.teamdev.jxbrowser.webkit;

import java.awt.Rectangle;

public interface WebBrowserWindow
{
    void createWindow(WebBrowser newWindow);

    void disposeWindow();

    void setVisible(boolean visible);

    void setBounds(Rectangle bounds);
}
