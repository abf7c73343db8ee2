// Stand-in for the JxBrowser WebKit engine (commercial, served by no registry): a plain stand-in
// with only the members that parts 219-221 call. No WebKit engine runs here, so it fails.
package com.teamdev.jxbrowser.webkit.event;

public interface BrowserListener
{
    void onTitleChange(BrowserEvent event);

    void onStatusChange(BrowserEvent event);

    void onDownloadBegin(BrowserEvent event);

    void onDownloadComplete(BrowserEvent event);

    void onNavigationErrorOccurred(BrowserEvent event);

    void onProgressChanged(long currentValue);
}
